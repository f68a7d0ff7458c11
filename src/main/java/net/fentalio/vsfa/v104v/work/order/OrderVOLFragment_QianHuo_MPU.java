/*
 * Builds and binds the list section of owed goods in the order page, which is a header entity
 * whose children are the owed rows. rebuildList merges the customer-warehouse stock counts with
 * the return-sales and reserve details into one map of owed counts. It then fills the section
 * either with one row per SKU and status, or with one row per product group, depending on a lessee
 * setting read at construction. While rows are bound, edits to return counts go through each
 * group's ProductGroupInfo, and every text view registered for that info is refreshed. initAdapter
 * must run before any convert method, and onSave writes the section's rows back to the order
 * manager.
 */
package net.fentalio.vsfa.v104v.work.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.HashMVListMap;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity_MPU;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS292_ProductGroupSettingEntity;
import net.fentalio.vsfa.v104v.work.reserve.ReserveManager_MPU;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesManager_MPU;
import net.fentalio.vsfa.v104v.work.sell.SellFragment_QianHuo_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.WebApi4CouldSelectProduct;

/**
 * 订单页面中欠货（还货）部分的数据处理及界面逻辑
 */
public class OrderVOLFragment_QianHuo_MPU{
    private static final String TAG = "OrderVOLFragment_QianHuo_MPU";

    /**
     * Owning fragment. It supplies the customer ID, price group IDs, state managers and the
     * context used for dialogs and database access.
     */
    private final OrderVOLFragment_MPU mFragment;

    /**
     * Read once in the constructor, so it stays fixed for this object's life. It chooses between
     * product-group mode and per-product detail mode in rebuildList and in how the count map is
     * filtered.
     */
    private final boolean isEnableQianHuoWithProductGroup ;//是否启用欠货的产品按产品组来管理
    /**
     * Header entity of this section; its sub-items are the owed rows shown under it and are saved
     * back through onSave.
     */
    private final SellGroupEntity_MPU oweGroupEntity = new SellGroupEntity_MPU(SellGroupEntity_MPU.GROUP_TAG_OWE);

    /**
     * Stays null until initAdapter is called; every bind, add and delete path dereferences it.
     */
    private OrderVOLAdapter_MPU mAdapter;

    /**
     * Registers each text view showing the owed total under the ProductGroupInfo it displays, so a
     * count edit in one row can refresh every visible view of the same group.
     */
    private final HashMVListMap<TextView,SellFragment_QianHuo_MPU.ProductGroupInfo> mQianHuoViewAndProductGroupInfoMap = new HashMVListMap<>();
    /**
     * Same registry for the views that show the already-returned total. It is refreshed together
     * with the owed-total map after each accepted count change.
     */
    private final HashMVListMap<TextView,SellFragment_QianHuo_MPU.ProductGroupInfo> mHuanHuoViewAndProductGroupInfoMap = new HashMVListMap<>();

    public OrderVOLFragment_QianHuo_MPU(OrderVOLFragment_MPU orderFragment) {
        this.mFragment = orderFragment;
        // The lessee setting is captured here and not re-read, so later changes to it only take
        // effect in a new instance.
        isEnableQianHuoWithProductGroup = CM01_LesseeCM.isEnableQianHuoWithProductGroup();
    }

    //region 产品组的ItemView的初始化
    public void convertProductGroup(BaseViewHolder helper, final MultiItemEntity item) {
        // Binds a product-group header row. The top line is shown only when this row sits directly
        // after its parent, i.e. it is the first child. Both info views are registered under the
        // group's ProductGroupInfo so later count edits can rewrite them.
        OrderDetailProductEntity_MPU groupEntity = (OrderDetailProductEntity_MPU)item;

        SellFragment_QianHuo_MPU.ProductGroupInfo productGroupInfo = groupEntity.getProductGroupInfo();

        helper.setGone(R.id.topLine,helper.getAdapterPosition() != mAdapter.getParentPosition(item) + 1);
        helper.setText(R.id.txvName, groupEntity.getSKUName());
        helper.getView(R.id.btnAddProduct2).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                LogEx.i(TAG, "用户点击了添加还货产品功能");
                convertProductGroup_onAddProductClick(groupEntity, productGroupInfo);
            }
        });
        helper.getView(R.id.layoutInfo).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                // Tapping the info area shows the group's per-unit owed breakdown in a message box
                // titled with the group name.
                MessageUtils.showOkMessageBox(mFragment, TextUtils.getString(R.string.info_qian_huo_detail,groupEntity.getSKUName()),productGroupInfo.getTotalUnitAndCountDetailListDisplayText());
            }
        });

        mQianHuoViewAndProductGroupInfoMap.bindView((TextView) helper.getView(R.id.txvInfo1),productGroupInfo);
        helper.setText(R.id.txvInfo1,convertProductGroup_getQianHuoInfo(productGroupInfo));

        mHuanHuoViewAndProductGroupInfoMap.bindView((TextView) helper.getView(R.id.txvInfo2),productGroupInfo);
        helper.setText(R.id.txvInfo2,convertProductGroup_getHuanHuoInfo(productGroupInfo));

    }

    /**
     * Binds one SKU-and-status row inside a product group. Owed and returned totals come from the
     * parent group's ProductGroupInfo, not from this row, so every row of the same group shows the
     * same two totals.
     */
    public void convertProductGroupItem(final BaseViewHolder helper, final MultiItemEntity item) {
        final OrderUseTypeDetailProduct_MPU useTypeEntity = (OrderUseTypeDetailProduct_MPU)item;
        // The parent is looked up through the adapter position, so this item must already be in
        // the adapter data under its group.
        final OrderDetailProductEntity_MPU groupEntity = (OrderDetailProductEntity_MPU)mAdapter.getItem(mAdapter.getParentPosition(item));

        helper.setGone(R.id.topLine,helper.getAdapterPosition() != mAdapter.getParentPosition(item) + 1);
        StockStatusEnum.initTextView((TextView) helper.getView(R.id.tvProductStatus), useTypeEntity.getStockStatus());
        helper.setText(R.id.tvProductName, TextUtils.valueOfNoNull(useTypeEntity.getSKUName()));

        helper.getView(R.id.ivDelete).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                // Deletion only runs after the user confirms in the dialog; cancelling leaves both
                // the counts and the list unchanged.
                new AlertDialog.Builder(mFragment.requireContext()).setTitle(useTypeEntity.getSKUName()).setMessage(R.string.label_info_DeleteEnsure).setNegativeButton(R.string.label_cancel, null).
                        setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() { @Override public void onClickEx(DialogInterface dialog, int which) {
                            convertProductGroupItem_onDeleteClick(groupEntity,useTypeEntity);
                        } }).show();
            }
        });

        mQianHuoViewAndProductGroupInfoMap.bindView((TextView) helper.getView(R.id.txvInfo1),groupEntity.getProductGroupInfo());
        helper.setText(R.id.txvInfo1,convertProductGroup_getQianHuoInfo(groupEntity.getProductGroupInfo()));
        helper.getView(R.id.txvInfo1).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                MessageUtils.showOkMessageBox(mFragment, TextUtils.getString(R.string.info_qian_huo_detail,useTypeEntity.getSKUName()),groupEntity.getProductGroupInfo().getTotalUnitAndCountDetailListDisplayText());
            }
        });

        mHuanHuoViewAndProductGroupInfoMap.bindView((TextView) helper.getView(R.id.txvInfo2),groupEntity.getProductGroupInfo());
        helper.setText(R.id.txvInfo2,convertProductGroup_getHuanHuoInfo(groupEntity.getProductGroupInfo()));
        helper.getView(R.id.txvInfo2).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                MessageUtils.showOkMessageBox(mFragment, TextUtils.getString(R.string.info_qian_huo_detail,useTypeEntity.getSKUName()),groupEntity.getProductGroupInfo().getTotalUnitAndCountDetailListDisplayText());
            }
        });

        //region Items
        convertProductGroupItem_Units(helper, groupEntity, useTypeEntity);
        //endregion

        //region Remark
        convertProductGroupItem_Remark(helper, useTypeEntity);
        //endregion

    }

    /**
     * Shows or hides the remark editor by lessee setting and keeps the edited remark on the row's
     * entity.
     */
    private void convertProductGroupItem_Remark(BaseViewHolder helper, OrderUseTypeDetailProduct_MPU useTypeEntity) {
        if(!CM01_LesseeCM.isNeedShowRemark4SellDetail()){
            helper.getView(R.id.layoutRemark).setVisibility(View.GONE);
            return;
        }
        helper.getView(R.id.layoutRemark).setVisibility(View.VISIBLE);

        TextView tvRemark = (TextView)helper.getView(R.id.etRemark);
        // Recycled views keep the previous row's watcher in their tag. It is removed before
        // setText so that loading this row's remark does not write it into the previous row's
        // entity.
        TextWatcher textWatcher = (TextWatcher)tvRemark.getTag();
        if(textWatcher != null){
            tvRemark.removeTextChangedListener(textWatcher);
        }
        tvRemark.setText(useTypeEntity.getRemark());

        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                useTypeEntity.setRemark(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // The tag stores the new watcher so the next rebind of this recycled view can detach it.
        tvRemark.setTag(textWatcher);
        tvRemark.addTextChangedListener(textWatcher);
    }

    /**
     * There are exactly three unit slots. Units past the third are not shown, and slots without a
     * unit are hidden. For example, a row with two units shows slots 0 and 1 and hides slot 2.
     */
    private void convertProductGroupItem_Units(final BaseViewHolder helper, final OrderDetailProductEntity_MPU groupEntity, final OrderUseTypeDetailProduct_MPU useTypeEntity) {
        View[] itemUnitViews = {helper.getView(R.id.layoutProductUnit0), helper.getView(R.id.layoutProductUnit1), helper.getView(R.id.layoutProductUnit2)};
        for (int i = 0; i < itemUnitViews.length; i++) {
            View itemUnitView = itemUnitViews[i];
            if(useTypeEntity.getUnits().size() > i){
                convertProductGroupItem_Units_initUnitView(helper, itemUnitView, groupEntity, useTypeEntity, useTypeEntity.getUnits().get(i));
                itemUnitView.setVisibility(View.VISIBLE);
            } else {
                itemUnitView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets up one unit slot for return entry: hides the total and price parts, shows the
     * current-stock text, and wires the count editor and the plus and minus buttons.
     */
    private void convertProductGroupItem_Units_initUnitView(BaseViewHolder helper, View itemUnitView, final OrderDetailProductEntity_MPU groupEntity, final OrderUseTypeDetailProduct_MPU useTypeEntity, final ProductUnit unitInfo) {
        //合计
        itemUnitView.findViewById(R.id.layoutInfo1).setVisibility(View.GONE);
        itemUnitView.findViewById(R.id.txvLabel1).setVisibility(View.GONE);
        itemUnitView.findViewById(R.id.edtPrice).setVisibility(View.GONE);

        //当前库存
        View layoutInfo3 = itemUnitView.findViewById(R.id.layoutInfo3);
        layoutInfo3.setVisibility(View.VISIBLE);
        // Switching the stock area to weight 1 with zero width makes it take the space freed by
        // the hidden total and price views.
        LinearLayout.LayoutParams layoutInfo3LayoutParams = (LinearLayout.LayoutParams) layoutInfo3.getLayoutParams();
        layoutInfo3LayoutParams.weight = 1.0f;
        layoutInfo3LayoutParams.width = 0;
        layoutInfo3.setLayoutParams(layoutInfo3LayoutParams);
        ((TextView) itemUnitView.findViewById(R.id.txvLabel3)).setText(TextUtils.getString(R.string.s1280));
        TextView txvInfo3 = (TextView) itemUnitView.findViewById(R.id.txvInfo3);
        txvInfo3.setMinEms(3);//最少3个字符宽度
        txvInfo3.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        // The stock text comes from OrderVOLPriceManager only when it is enabled; otherwise null
        // is set, which leaves the view empty.
        txvInfo3.setText(OrderVOLPriceManager.isEnable()?OrderVOLPriceManager.getStockDisplayHtmlInfo(mFragment.getCustomerID(),unitInfo.getProductID(),unitInfo.getProductUnit(),useTypeEntity.getStockStatus(),true):null);

        //数量
        EditTextEx2 edtCount = (EditTextEx2) itemUnitView.findViewById(R.id.edtCount);
        edtCount.setTag(OrderUseTypeDetailProduct_MPU.getPidStatusUseTypeAsKey(useTypeEntity));
        // Recycled editors still carry the previous row's watcher. It is cleared before setText so
        // loading this unit's count does not post a change against another row's unit.
        edtCount.clearAllTextChangedListener();
        edtCount.setText(OrderVOLPriceManager.NumberUtils.getInt(TextUtils.valueOfNoNull(unitInfo.getProductCount())));
        edtCount.addTextChangedListener(convertProductGroupItem_Units_initUnitView_getCountTextWatcher(helper, groupEntity, useTypeEntity, unitInfo, edtCount));
        // When the editor gains focus with a value of 0 (or text that does not parse), the text is
        // emptied so the user can type at once. That empty text passes through the count watcher
        // as a new count of 0.
        edtCount.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus) {
                return;
            }
            EditTextEx2 editText = (EditTextEx2)v;
            if(Utils.obj2int(editText.getText().toString().trim(), 0) == 0){
                editText.setText("");
            }
        });

        //-号
        itemUnitView.findViewById(R.id.btnMinus).setOnClickListener(v1 -> {
            // The keyboard is hidden and focus cleared first, so the focus handler does not
            // interfere with the value set by the button.
            SoftKeyboardUtils.hideAndClearFocus(mFragment.requireContext(), helper.getConvertView());
            int value = Utils.obj2int(edtCount, 0);
            // The minus button stops at 0 and never writes a negative count.
            if(value > 0) {
                value--;
                edtCount.setText(String.valueOf(value));
                edtCount.setSelection(edtCount.getText().toString().length());
            }
        });

        //+号
        itemUnitView.findViewById(R.id.btnPlus).setOnClickListener(v1 -> {
            SoftKeyboardUtils.hideAndClearFocus(mFragment.requireContext(), helper.getConvertView());
            // The plus button has no upper bound here. The count watcher rejects a value the
            // group's ProductGroupInfo will not accept and restores the old count.
            edtCount.setText(String.valueOf(Utils.obj2int(edtCount, 0) + 1));
            edtCount.setSelection(edtCount.getText().toString().length());
        });

    }

    /**
     * Builds the watcher that turns a typed count into a change of the group's used amount. Only
     * accepted values are stored on the unit, and each accepted change refreshes the totals and
     * the stock text.
     */
    @NonNull
    private TextWatcher convertProductGroupItem_Units_initUnitView_getCountTextWatcher(BaseViewHolder helper, OrderDetailProductEntity_MPU groupEntity, OrderUseTypeDetailProduct_MPU useTypeEntity, ProductUnit unitInfo, EditTextEx2 edtCount) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that does not parse, including an empty field, counts as 0.
                int newCount = Utils.obj2int(s.toString(),0);

                SellFragment_QianHuo_MPU.ProductGroupInfo productGroupInfo = groupEntity.getProductGroupInfo();
                // The change is checked against the group's owed amount using the unit's stored
                // count as the old value. For example, going from 3 to 5 asks the info to move 2
                // more into use. A refusal keeps both the unit and the info unchanged.
                boolean isSuccess = productGroupInfo.changeUseCount(unitInfo.getProductUnit(), unitInfo.getProductCountAsInt(), newCount);
                if (!isSuccess) {
                    // On refusal this watcher is detached while the previous count is written
                    // back, so the rollback does not re-enter this method. It is then re-attached
                    // and the user is warned.
                    edtCount.clearAllTextChangedListener();
                    edtCount.setText(unitInfo.getProductCount());
                    edtCount.setSelection(edtCount.getText().toString().length());
                    edtCount.addTextChangedListener(this);
                    ToastEx.show(mFragment.getString(R.string.label_info_ExceedGuantityGoods));
                    return;
                }

                // The unit's count is updated only after the group info has accepted it. This
                // keeps the two in step for the next change, which passes this value as the old
                // count.
                unitInfo.setProductCount(String.valueOf(newCount));

                // Rewrites every registered owed-total view of this group. A null view handed back
                // is skipped.
                mQianHuoViewAndProductGroupInfoMap.requestViewList(productGroupInfo,(TextView view)-> {
                    if(view == null) return;
                    view.setText(convertProductGroup_getQianHuoInfo(productGroupInfo));
                });

                mHuanHuoViewAndProductGroupInfoMap.requestViewList(productGroupInfo,(TextView view)-> {
                    if(view == null) return;
                    view.setText(convertProductGroup_getHuanHuoInfo(productGroupInfo));
                });

                // Other rows show totals from the same group info, so the adapter is asked to
                // refresh, with this row's position passed to it.
                mAdapter.notifyDataSetChangedExceptMe(helper.getAdapterPosition());

                // Walks up from the editor until an ancestor contains the stock text view, which
                // is the unit slot, and then updates that slot's stock text.
                View unitLayout = (View) edtCount.getParent();
                while (unitLayout.findViewById(R.id.txvInfo3) == null)
                    unitLayout = (View) unitLayout.getParent();
                ((TextView) unitLayout.findViewById(R.id.txvInfo3)).setText(OrderVOLPriceManager.isEnable()?OrderVOLPriceManager.getStockDisplayHtmlInfo(mFragment.getCustomerID(),unitInfo.getProductID(),unitInfo.getProductUnit(),useTypeEntity.getStockStatus(),true):null);
            }
        };
    }

    /**
     * Removes a row from its group. It first drops its SKU-and-status key from the group's
     * selection, then returns each unit's used count to 0 in the group info before zeroing the
     * unit. Both must happen before the row leaves the adapter, or the group would keep counting
     * amounts that no row shows.
     */
    private void convertProductGroupItem_onDeleteClick(OrderDetailProductEntity_MPU groupEntity, OrderUseTypeDetailProduct_MPU useTypeEntity) {
        SellFragment_QianHuo_MPU.ProductGroupInfo productGroupInfo = groupEntity.getProductGroupInfo();

        groupEntity.removeSubItem(useTypeEntity);
        // The selection key is the SKU followed by the stock status, the same form the picker
        // returns.
        productGroupInfo.removeSelectedSkuStatus(useTypeEntity.getSKU() + useTypeEntity.getStockStatus());
        for (ProductUnit unit : useTypeEntity.getUnits()) {
            productGroupInfo.changeUseCount(unit.getProductUnit(),unit.getProductCountAsInt(),0);
            unit.setProductCount("0");
        }

        mAdapter.remove(mAdapter.getData().indexOf(useTypeEntity));
        mAdapter.notifyDataSetChangedSafety();
    }

    /**
     * Returns null for a missing group info, which clears the view; otherwise the returned-total
     * label followed by the per-unit used amounts.
     */
    private CharSequence convertProductGroup_getHuanHuoInfo(SellFragment_QianHuo_MPU.ProductGroupInfo productGroupInfo) {
        if(productGroupInfo == null) return null;
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append("合计已还货数量：");
        spannableStringBuilder.append(productGroupInfo.getTotalUnitAndUseCountDisplayText());
        return spannableStringBuilder;
    }

    /**
     * Same as the returned-total text, but with the group's owed per-unit amounts.
     */
    private CharSequence convertProductGroup_getQianHuoInfo(SellFragment_QianHuo_MPU.ProductGroupInfo productGroupInfo) {
        if(productGroupInfo == null) return null;
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append("合计欠货数量：");
        spannableStringBuilder.append(productGroupInfo.getTotalUnitAndCountDisplayText());
        return spannableStringBuilder;
    }

    /**
     * Opens the picker for SKU-and-status entries the group has not selected yet. The first
     * callback may shrink the candidate list in place, and only when the lessee limits owed goods
     * to selectable products. The second callback records the picked keys and adds their rows; an
     * empty or null pick changes nothing.
     */
    private void convertProductGroup_onAddProductClick(final OrderDetailProductEntity_MPU groupEntity, SellFragment_QianHuo_MPU.ProductGroupInfo productGroupInfo) {
            productGroupInfo.reqeustUnSelectedSkuStatusList(mFragment, false, (List<String> selectedList)-> {
            if(CM01_LesseeCM.isEnableOrderVOLQianHuoOnlyShowCouldSelectProduct()){
                convertProductGroup_onAddProductClick_removeAllCanNotSelectItem(mFragment.requireContext(), selectedList);
            }
        }, (List<String> newSelectedSkuStatusList)-> {
            if(newSelectedSkuStatusList == null || newSelectedSkuStatusList.isEmpty()){
                return;
            }
            productGroupInfo.addSelectedSkuStatusList(newSelectedSkuStatusList);
            convertProductGroup_onAddProductClick_onNewSkuStatusListSelected_add2UiView(groupEntity, newSelectedSkuStatusList);
        });
    }

    /**
     * Adds a return row under the group header for each picked key. Each row is inserted right
     * after the header, so later picks land above earlier ones. For keys [A, B], B ends up first
     * under the header.
     */
    private void convertProductGroup_onAddProductClick_onNewSkuStatusListSelected_add2UiView(OrderDetailProductEntity_MPU groupEntity, List<String> newSelectedSkuStatusList) {
        int groupIndex = mAdapter.getData().indexOf(groupEntity);
        OrderUseTypeDetailProduct_MPU useTypeEntity = null;
        String sku;
        String stockStatus;
        ProductSKUEntity skuEntity;
        Set<String> unitIdList = new HashSet<>();
        for (String skuStatus : newSelectedSkuStatusList) {
            // Each key is the SKU followed by a two-character stock status. For a key "X01" the
            // SKU is "X" and the status is "01".
            sku = skuStatus.substring(0,skuStatus.length() - 2);
            stockStatus = skuStatus.substring(sku.length());
            skuEntity = getProductSkuAndProductEntityMap().get(sku);
            // Keys whose SKU is missing from the product map are logged and skipped, so fewer rows
            // than picks may be added.
            if(skuEntity == null){
                LogEx.w(TAG,"将新增加的欠货数据添加上时,从MS06获取不到对应的SKU信息,skuEntity == null","skuStatus",skuStatus);
                continue;
            }
            useTypeEntity = OrderUseTypeDetailProduct_MPU.newInstance4ProductGroup4VOL("07", OrderDetailProductEntity_MPU.newInstance4VOL(skuEntity,stockStatus,mFragment.getCustomerID(),mFragment.getProductPriceCustomerGroupdIdFinal()), mFragment.getCustomerID());
            groupEntity.addSubItem(useTypeEntity);
            mAdapter.getData().add(1+groupIndex,useTypeEntity);
            unitIdList.addAll(ProductUnitEntity.Dao.getUnitIdListBySku(sku));
        }
        mAdapter.notifyDataSetChangedSafety();
        // Scrolls to the last row created in the loop.
        mAdapter.scrollToPositionWithOffsetSafety(useTypeEntity);
    }

    /**
     * Narrows the picker's candidates to products the customer may take, using whichever online
     * source is enabled. The price manager is checked first. When neither source is enabled, the
     * list is left unchanged.
     */
    private void convertProductGroup_onAddProductClick_removeAllCanNotSelectItem(Context context, @Nullable List<String> selectedList) {
        //移除所有的不可选择的产品
        if(selectedList == null || selectedList.isEmpty()) return;

        if(OrderVOLPriceManager.isEnable()){
            OrderVOLPriceManager.requestPriceOnlineWithDialog(context,mFragment.getCustomerID(),mFragment.getProductPriceCustomerGroupdIdFinal(),mFragment.getWorkTemplateID(),()->{
                // This callback passes null, which makes removeNow empty the whole candidate list.
                convertProductGroup_onAddProductClick_removeAllCanNotSelectItem_removeNow(selectedList, null);
            },()-> {
                // This callback passes the product IDs the price manager holds for this customer,
                // and candidates are filtered against them.
                List<String> returnProductIDList = OrderVOLPriceManager.getProductIdList(mFragment.getCustomerID());
                LogEx.i(TAG, "从接口获取到的大客户大老板产品数量=" , returnProductIDList.size());
                convertProductGroup_onAddProductClick_removeAllCanNotSelectItem_removeNow(selectedList, returnProductIDList);
            });
        } else if(WebApi4CouldSelectProduct.isEnable()){
            WebApi4CouldSelectProduct.refreshOnlineWithDialog(context,returnProductIDList -> {
                convertProductGroup_onAddProductClick_removeAllCanNotSelectItem_removeNow(selectedList, returnProductIDList);
            });
        }
    }

    /**
     * Filters the list in place. A key stays only if at least one unit of its SKU has a product ID
     * in the returned collection. For example, an SKU with units P1 and P2 stays when the
     * collection holds P2. A null or empty collection removes every candidate.
     */
    private void convertProductGroup_onAddProductClick_removeAllCanNotSelectItem_removeNow(@NonNull List<String> selectedList, Collection<String> returnProductIDList) {
        if(returnProductIDList == null || returnProductIDList.isEmpty()){
            LogEx.w(TAG,"因为没有在线获取到可选择的产品范围,所以强制置为空");
            selectedList.clear();
            return;
        }
        int selectListOldSize = selectedList.size();
        for (Iterator<String> it = selectedList.iterator(); it.hasNext(); ) {
            String skuAndStatus = it.next();
            // The last two characters of each key are the stock status, so they are cut off to get
            // the SKU.
            String sku = skuAndStatus.substring(0,skuAndStatus.length() - 2);
            boolean isCouldSelect = false;
            for (ProductUnit productUnit : ProductUnit.getUnitList(sku)) {
                if(returnProductIDList.contains(productUnit.getProductID())){
                    isCouldSelect = true;
                    break;
                }
            }
            if(!isCouldSelect){
                it.remove();
            }
        }
        LogEx.i(TAG,"从接口获取到的可供选择的产品ID数量=",returnProductIDList.size(),"未剔除前可选择的数量=",selectListOldSize,"最终可供选择的数量=",selectedList.size());
    }

    //endregion

    private void delete(OrderDetailProductEntity_MPU groupItem) {
        // Zeroes the counts of every sub-row of the given row. For sub-rows without a plan count,
        // it also removes from the section every row whose SKU-and-status key equals the given
        // row's. Matches are collected first and removed afterwards, because the loop is iterating
        // over the section's list.
        if ((groupItem.getSubItems() != null) && !groupItem.getSubItems().isEmpty()) {
            List<OrderDetailProductEntity_MPU> removeProductGroupList = new ArrayList<>();
            for (OrderUseTypeDetailProduct_MPU useTypeInfo : groupItem.getSubItems()) {
                for(ProductUnit unitInfo: useTypeInfo.getUnits()){
                    unitInfo.setProductCount("0");
                }
                if(useTypeInfo.isHadNoPlanCount()){
                    if(!isEmpty()){
                        for (OrderDetailProductEntity_MPU groupItemOwe : oweGroupEntity.getSubItems()) {
                            if(groupItemOwe.getSKUAndStatusAsKey().equals(groupItem.getSKUAndStatusAsKey())){
                                removeProductGroupList.add(groupItemOwe);
                            }
                        }
                    }
                }
            }
            if(!removeProductGroupList.isEmpty() && !isEmpty()){
                for (OrderDetailProductEntity_MPU item : removeProductGroupList) {
                    oweGroupEntity.getSubItems().remove(item);
                }
            }
        }
    }

    /**
     * Gives the section header, so the caller can place it and read its rows.
     */
    public SellGroupEntity_MPU getGroupEntity() {
        return oweGroupEntity;
    }

    /**
     * Cache of SKU to product entity. It is filled on first use and kept for this object's life.
     */
    private Map<String,ProductSKUEntity> mProductSkuAndProductEntityMap;

    /**
     * Fills the cache lazily. When the lessee limits owed goods to selectable products, the
     * fragment's map is shared; otherwise all SKUs are loaded for this customer and downloaded
     * customer group. Later calls return the same map even if the setting changes.
     */
    @NonNull
    public Map<String, ProductSKUEntity> getProductSkuAndProductEntityMap() {
        if(mProductSkuAndProductEntityMap == null){
            if(CM01_LesseeCM.isEnableOrderVOLQianHuoOnlyShowCouldSelectProduct()){
                mProductSkuAndProductEntityMap = mFragment.getProductSkuAndProductEntityMap();
            } else {
                mProductSkuAndProductEntityMap = new ProductSKUEntity.Dao(mFragment.requireContext()).getAllSkuAndEntityMap(mFragment.getCustomerID(), mFragment.getProductCustomerGroupIdDownloaded());
            }
        }
        return mProductSkuAndProductEntityMap;
    }

    /**
     * Must be called before any bind or add path, since those use the adapter directly.
     */
    public void initAdapter(OrderVOLAdapter_MPU adapter) {
        mAdapter = adapter;
    }


    /**
     * Seeds the section's rows from the order manager's stored owed-goods detail.
     */
    public void initData(OrderVOLManager_MPU orderManager) {
        oweGroupEntity.setSubItems(orderManager.getAlsoDataAndDetail());
    }

    /**
     * True when the section has no rows or its row list is null. onPageSelected uses it to decide
     * whether to show the section at all.
     */
    public boolean isEmpty() {
        return oweGroupEntity.getSubItems() == null || oweGroupEntity.getSubItems().isEmpty();
    }

    /**
     *
     * @param adapter 列表适配器
     * @param isForceClear 强制清除原来的状态
     */
    public void onPageSelected(OrderVOLAdapter_MPU adapter, boolean isForceClear) {
        // Captured before the list is rebuilt so that an expanded section can be shown expanded
        // again afterwards.
        boolean isOldExpanded = oweGroupEntity.isExpanded();

        List<MultiItemEntity> listData = adapter.getData();
        if(listData.size() > 0){
            // Removes the section header and every item after it. This relies on the section being
            // the last block in the adapter data; a position of -1 means it is not present and
            // nothing is removed.
            int parentPosition = adapter.getParentPosition(oweGroupEntity);
            if( parentPosition != -1){
                List<MultiItemEntity> copy = new ArrayList<>();
                for(int i = parentPosition; i< adapter.getData().size();i++){
                    copy.add(adapter.getData().get(i));
                }
                adapter.getData().removeAll(copy);
            }
        }

        // The rows are recomputed from current stock and details before the section is added back.
        // An empty result leaves the section out of the list.
        rebuildList();
        if (!isEmpty()) {
            adapter.getData().add(oweGroupEntity);
            if(isOldExpanded || isForceClear){
                // The header is marked collapsed first so that expandAll inserts its children
                // again. expandAll runs when the section was expanded before or when isForceClear
                // is set.
                oweGroupEntity.setExpanded(false);
                adapter.expandAll(adapter.getParentPosition(oweGroupEntity), false, false);
            }
        }
    }

    /**
     * Hands the section's current rows back to the order manager, keeping edited counts and
     * remarks.
     */
    public void onSave(OrderVOLManager_MPU orderManager) {
        orderManager.setAlsoDataAndDetail(oweGroupEntity.getSubItems());
    }

    /**
     * Recomputes the owed counts, then updates the state manager's stored rows in place by the
     * active mode. The detail mode also refills the section header from that list; the group mode
     * fills the header from a list it builds itself.
     */
    private void rebuildList() {
        Map<String,String> totalQianHuoSkuStatusUPidAndCountMap = rebuildList_getTotalQianHuoSkuStatusUPidAndCountMap();

        List<OrderDetailProductEntity_MPU> groupEntityList = mFragment.getStateManager().getAlsoDataAndDetail();

        if(isEnableQianHuoWithProductGroup){
            rebuildList_ProductGroupMode(totalQianHuoSkuStatusUPidAndCountMap, groupEntityList);
        } else {
            rebuildList_ProductDetailMode(totalQianHuoSkuStatusUPidAndCountMap, groupEntityList);
        }
    }

    /**
     * Detail mode. It first updates existing rows and removes the keys they use from the count
     * map, so the loop below only creates rows for SKU-and-status pairs not yet shown.
     */
    private void rebuildList_ProductDetailMode(Map<String, String> totalQianHuoSkuStatusUPidAndCountMap, List<OrderDetailProductEntity_MPU> groupEntityList) {
        rebuildList_clearInvalidProductDetail(totalQianHuoSkuStatusUPidAndCountMap, groupEntityList);
        List<String> processedSkuList = new ArrayList<>();

        String skuStatus;

        // The prefix length is the length of a random UUID string plus two. Each key's first
        // skuLength characters are taken as the SKU plus its two-character status, which
        // rebuildList_addNewItems_getNewItem splits again.
        final int skuLength = (RandomUtils.getRrandomUUID()+"01").length();
        String sku;
        OrderDetailProductEntity_MPU dataItem;
        for (Map.Entry<String, String> entry : totalQianHuoSkuStatusUPidAndCountMap.entrySet()) {
            skuStatus = entry.getKey();
            sku = skuStatus.substring(0,skuLength);
            // Several unit keys share one SKU-and-status prefix, so processedSkuList makes sure
            // only one row is created per prefix.
            if(!processedSkuList.contains(sku)){
                processedSkuList.add(sku);
                dataItem = rebuildList_addNewItems_getNewItem(totalQianHuoSkuStatusUPidAndCountMap, sku);
                if(dataItem != null) {
                    groupEntityList.add(dataItem);
                }
            }
        }

        //刷入欠货订单
        if(oweGroupEntity.getSubItems() != null) oweGroupEntity.getSubItems().clear();

        for (OrderDetailProductEntity_MPU item : groupEntityList) {
            // Rows with a blank stock status stay in the manager's list but are logged and left
            // out of the section.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(item.getStockStatus())){
                LogEx.e(TAG,"产品 StockStatus 为null","ID="+item.getSKU()+";名称="+item.getSKUName());
            } else {
                oweGroupEntity.addSubItem(item);
            }
        }
    }

    /**
     * Group mode. It builds one ProductGroupInfo per product group from the count map, keeps
     * existing group rows that are still valid, and creates header rows for groups that appear for
     * the first time. These lookups only match if KeyValueEntity compares by content, since each
     * key is a new object.
     */
    private void rebuildList_ProductGroupMode(Map<String, String> totalQianHuoSkuStatusUPidAndCountMap, List<OrderDetailProductEntity_MPU> groupEntityList) {
        ArrayList<String> allSkuAndStatusList = new ArrayList<>();
        HashMap<KeyValueEntity,SellFragment_QianHuo_MPU.ProductGroupInfo> allGroupKeyAndCountMap = new HashMap<>();

        rebuildList_ProductGroupMode_initData(totalQianHuoSkuStatusUPidAndCountMap, allSkuAndStatusList, allGroupKeyAndCountMap);

        List<OrderDetailProductEntity_MPU> dataList = new ArrayList<>();
        HashMap<KeyValueEntity,SellFragment_QianHuo_MPU.ProductGroupInfo> newGroupKeyAndCountMap = new HashMap<>();
        rebuildList_clearInvalidProductGroup(groupEntityList, allGroupKeyAndCountMap, dataList, newGroupKeyAndCountMap);

        //生成新增的组
        for (Map.Entry<KeyValueEntity, SellFragment_QianHuo_MPU.ProductGroupInfo> entry : newGroupKeyAndCountMap.entrySet()) {
            KeyValueEntity keyName = entry.getKey();
            SellFragment_QianHuo_MPU.ProductGroupInfo countInfo = entry.getValue();
            // New groups are inserted at index 0, so they come before the kept groups, in reverse
            // order of the map's iteration.
            dataList.add(0,OrderDetailProductEntity_MPU.newInstanceAsProductGroup(keyName.getKey(), keyName.getValue(), countInfo));
        }
        if(oweGroupEntity.getSubItems() != null){
            oweGroupEntity.getSubItems().clear();
        }
        for (OrderDetailProductEntity_MPU item : dataList) {
            oweGroupEntity.addSubItem(item);
        }
    }

    /**
     * Resolves the product group of a SKU-and-status key. When the lessee's mode equals
     * "ProductBelongKey", ignoring case, the group is the SKU's belong key and name, looked up in
     * the cached map and then in the database. Any other mode uses the group settings table.
     * Returns null when the SKU cannot be found.
     */
    @Nullable
    private KeyValueEntity rebuildList_ProductGroupMode_getGroupKeyAndName(String skuAndStatus) {
        String sku = skuAndStatus.substring(0,skuAndStatus.length()-2);
        if("ProductBelongKey".equalsIgnoreCase(CM01_LesseeCM.isEnableQianHuoWithProductGroup_getQianHuoMode())){
            ProductSKUEntity skuEntity = getProductSkuAndProductEntityMap().get(sku);
            if(skuEntity == null){
                skuEntity = new ProductSKUEntity.Dao().getEntity(sku);
                if(skuEntity == null){
                    LogEx.w(TAG,"将新增加的欠货数据添加上时,从MS06获取不到对应的SKU信息,skuEntity == null","skuStatus",skuAndStatus);
                    return null;
                }
            }
            return new KeyValueEntity(skuEntity.getProductBelongKey(),skuEntity.getProductBelongName());
        } else {
            return MS292_ProductGroupSettingEntity.DAO.getGroupKeyAndNameBySku(sku);
        }
    }

    /**
     * Sums the count map into one ProductGroupInfo per group key. Keys without a group, or with a
     * blank group key, are skipped. Groups whose isTotalHadCount reports false are dropped at the
     * end.
     */
    private void rebuildList_ProductGroupMode_initData(Map<String, String> totalQianHuoSkuStatusUPidAndCountMap, List<String> allSkuAndStatusList, Map<KeyValueEntity, SellFragment_QianHuo_MPU.ProductGroupInfo> allGroupKeyAndCountMap) {
        final int skuLength = (RandomUtils.getRrandomUUID()+"01").length();
        String skuAndStatus;
        String skuOnly;
        KeyValueEntity groupKeyAndName;
        SellFragment_QianHuo_MPU.ProductGroupInfo groupCountInfo;
        for (Map.Entry<String, String> entry : totalQianHuoSkuStatusUPidAndCountMap.entrySet()) {
            skuAndStatus = entry.getKey();
            // Takes the key's first skuLength characters, which hold the SKU and the two-character
            // status and exclude the unit product ID.
            skuOnly = skuAndStatus.substring(0,skuLength);
            if(!allSkuAndStatusList.contains(skuOnly)){
                allSkuAndStatusList.add(skuOnly);
            }

            groupKeyAndName = rebuildList_ProductGroupMode_getGroupKeyAndName(skuOnly);
            if(groupKeyAndName == null || TextUtils.isEmptyOrOnlyWhiteSpace(groupKeyAndName.getKey())){
                continue;
            }
            groupCountInfo = allGroupKeyAndCountMap.get(groupKeyAndName);
            if(groupCountInfo == null){
                groupCountInfo = new SellFragment_QianHuo_MPU.ProductGroupInfo(groupKeyAndName);
                allGroupKeyAndCountMap.put(groupKeyAndName,groupCountInfo);
            }
            // Each count entry is added with its prefix and its full key, so the info can track
            // several units and statuses under one group.
            groupCountInfo.addCount(skuOnly,skuAndStatus,entry.getValue());
        }

        //移除空的组
        for (Iterator<Map.Entry<KeyValueEntity, SellFragment_QianHuo_MPU.ProductGroupInfo>> it = allGroupKeyAndCountMap.entrySet().iterator(); it.hasNext(); ){
                Map.Entry<KeyValueEntity, SellFragment_QianHuo_MPU.ProductGroupInfo> entry = it.next();
                if(!entry.getValue().isTotalHadCount()){
                    it.remove();
                }
        }
    }

    /**
     * Creates one detail row and a single use-type child for a SKU-and-status prefix, or returns
     * null when the SKU cannot be found in the cached map or the database.
     */
    private OrderDetailProductEntity_MPU rebuildList_addNewItems_getNewItem(Map<String, String> totalQianHuoSkuStatusUPidAndCountMap, String skuStatus) {
        String sku = skuStatus.substring(0, skuStatus.length() - 2);
        ProductSKUEntity skuEntity = getProductSkuAndProductEntityMap().get(sku);
        if (skuEntity == null) {
            skuEntity = new ProductSKUEntity.Dao().getEntity(sku);
            if (skuEntity == null) {
                LogEx.w(TAG, "将新增加的欠货数据添加上时,从MS06获取不到对应的SKU信息,skuEntity == null", "skuStatus", skuStatus);
                return null;
            }
        }
        // The new row takes the status from the key passed in, and its plan counts are read with
        // that full key, status included.
        OrderDetailProductEntity_MPU dataItem = OrderDetailProductEntity_MPU.newInstance4VOL(skuEntity,skuStatus.substring(sku.length()),mFragment.getCustomerID(),mFragment.getProductPriceCustomerGroupdIdFinal());
        OrderUseTypeDetailProduct_MPU seciondInfo = OrderUseTypeDetailProduct_MPU.newInstance4VOL("07",dataItem,mFragment.getCustomerID());
        dataItem.addSubItem(seciondInfo);

        for (ProductUnit unitInfo : dataItem.getUnits()) {
            // A unit with no entry in the map gets a null plan count.
            unitInfo.setProductPlanCount(totalQianHuoSkuStatusUPidAndCountMap.get(skuStatus + unitInfo.getProductID()));
        }
        for (ProductUnit unitInfo : seciondInfo.getUnits()) {
            unitInfo.setProductPlanCount(totalQianHuoSkuStatusUPidAndCountMap.get(skuStatus + unitInfo.getProductID()));
        }
        return dataItem;
    }

    /**
     * 清除已经没有欠货数量的数据，并同步计划数量
     */
    private void rebuildList_clearInvalidProductDetail(Map<String, String> totalQianHuoSkuStatusUPidAndCountMap, List<OrderDetailProductEntity_MPU> groupEntityList) {
        // Plan counts are compared per unit, and keys from the map, built as SKU, status and unit
        // product ID, are removed as they are seen. What remains in the map after this call is
        // only the pairs that have no row yet. Rows whose units all end with a new plan count of 0
        // are collected and removed after the loop.
        List<OrderDetailProductEntity_MPU> removeGroupList = new LinkedList<>();
        boolean isPlanCountChange = false;
        for (OrderDetailProductEntity_MPU groupItem : groupEntityList) {
            List<OrderUseTypeDetailProduct_MPU> useTypeList = groupItem.getSubItems();
            if (useTypeList == null || useTypeList.isEmpty()) {
                continue;
            }
            boolean isNoPlanCount = true;
            for (OrderUseTypeDetailProduct_MPU useTypeInfo : useTypeList) {
                String skuStatus = useTypeInfo.getSKU()+useTypeInfo.getStockStatus();
                List<ProductUnit> unitList = useTypeInfo.getUnits();
                for (int processedUnitCount = unitList.size(), unitIndex = 0; unitIndex < processedUnitCount; unitIndex++) {
                    ProductUnit unitInfo = unitList.get(unitIndex);
                    String antecedentKey = skuStatus + unitInfo.getProductID();
                    int originalPlanCount = Utils.obj2int(unitInfo.getProductPlanCount(), 0);
                    int newPlanCount = Utils.obj2int(totalQianHuoSkuStatusUPidAndCountMap.get(antecedentKey), 0);
                    if(newPlanCount != 0){
                        isNoPlanCount = false;
                    }
                    if (originalPlanCount != newPlanCount) {
                            unitInfo.setProductPlanCount(OrderVOLPriceManager.NumberUtils.getInt(newPlanCount));
                            // The parent row's unit at the same index gets the same plan count.
                            // This relies on the parent's unit list being in the same order and at
                            // least as long as the child's.
                            groupItem.getUnits().get(unitIndex).setProductPlanCount(OrderVOLPriceManager.NumberUtils.getInt(newPlanCount));
                        int productCount = Utils.obj2int(unitInfo.getProductCount(), 0);
                        if(productCount != 0){
                            // The entered count is cut down only when the plan shrank below it.
                            // For example, plan 10 becoming 6 with 8 entered sets the count to 6,
                            // while plan 10 becoming 12 leaves 8. Any change in plan on a unit
                            // with a non-zero count triggers the notice below.
                            if(newPlanCount< originalPlanCount){
                                if(newPlanCount<productCount){
                                    unitInfo.setProductCount(OrderVOLPriceManager.NumberUtils.getInt(Integer.valueOf(newPlanCount)));
                                }
                            }
                            isPlanCountChange = true;
                        }
                    }
                    totalQianHuoSkuStatusUPidAndCountMap.remove(antecedentKey);
                }
            }
            if(isNoPlanCount){
                removeGroupList.add(groupItem);
            }
        }

        // Rows are removed after the loop because the loop above was iterating over this same
        // list.
        for (OrderDetailProductEntity_MPU item : removeGroupList) {
            delete(item);
            groupEntityList.remove(item);
        }

        if(isPlanCountChange){
            ToastEx.show(R.string.info_OweGgoodsDataSubjectChange);
        }
    }

    /**
     * Checks existing group rows against the newly summed groups. Groups that disappeared are
     * deleted and dropped. A kept group takes its new owed counts, and its key is removed from
     * newGroupKeyAndCountMap, so that map ends up holding only groups that need new rows.
     */
    private void rebuildList_clearInvalidProductGroup(List<OrderDetailProductEntity_MPU> groupEntityList, Map<KeyValueEntity, SellFragment_QianHuo_MPU.ProductGroupInfo> allGroupKeyAndCountMap, List<OrderDetailProductEntity_MPU> dataList, Map<KeyValueEntity, SellFragment_QianHuo_MPU.ProductGroupInfo> newGroupKeyAndCountMap) {
        newGroupKeyAndCountMap.putAll(allGroupKeyAndCountMap);
        KeyValueEntity oldGroupKeyName;
        SellFragment_QianHuo_MPU.ProductGroupInfo newCountInfo;
        boolean isFindNewGroup;
        SellFragment_QianHuo_MPU.ProductGroupInfo oldCountInfo;
        boolean isQianHuoCountChange = false;//有产品组被删除了
        for (Iterator<OrderDetailProductEntity_MPU> it = groupEntityList.iterator(); it.hasNext(); ) {
            OrderDetailProductEntity_MPU oldProductGroup = it.next();

            // Group rows hold the group key in the SKU field and the group name in the SKU name
            // field, as set when they were created with newInstanceAsProductGroup.
            oldGroupKeyName = new KeyValueEntity(oldProductGroup.getSKU(),oldProductGroup.getSKUName());

            isFindNewGroup =  allGroupKeyAndCountMap.containsKey(oldGroupKeyName);
            if(!isFindNewGroup){
                delete(oldProductGroup);
                it.remove();
                isQianHuoCountChange = true;
            } else {
                newGroupKeyAndCountMap.remove(oldGroupKeyName);
                dataList.add(oldProductGroup);
                //到这里就要校验数量了
                oldCountInfo = oldProductGroup.getProductGroupInfo();
                newCountInfo = allGroupKeyAndCountMap.get(oldGroupKeyName);
                oldCountInfo.setCount(newCountInfo);
                //已还货数量大于新的欠货数量时，删除这个组的数据
                for (Map.Entry<String, Integer> entry : oldCountInfo.getTotalUnitNameAndUseCountMap().entrySet()) {
                    String unitName = entry.getKey();
                    int oldCount = Utils.obj2int(entry.getValue());
                    int newCount = newCountInfo == null ? 0 : newCountInfo.getQianHuoCountByUnitName(unitName);
                    // A group is dropped when any unit's returned amount is above its new owed
                    // amount. For example, 5 returned against 3 now owed gives 3 - 5 < 0. Its used
                    // counts are cleared and the loop stops at the first such unit.
                    if((newCount - oldCount) < 0){
                        delete(oldProductGroup);
                        it.remove();
                        oldCountInfo.getTotalUnitNameAndUseCountMap().clear();
                        isQianHuoCountChange = true;
                        break;
                    }
                }
            }
        }
        if(isQianHuoCountChange) {
            ToastEx.makeTextAndShowLong(R.string.info_OweGgoodsDataSubjectChange);
        }
    }

    /**
     *
     * @return <SKU+StockStatus+UPID,Count>
     */
    private Map<String,String> rebuildList_getTotalQianHuoSkuStatusUPidAndCountMap() {
        // Starts from the customer-warehouse stock counts, then adds the matching return-sales and
        // reserve amounts. Both additions only sum, so their order does not change the result.
        // Product-group mode keeps entries of 0 or below for the groups to sum; detail mode drops
        // them, so only positive owed amounts create rows.
        final Map<String,String> totalQianHuoSkuStatusUPidAndCountMap = ProductSKUStockEntity.Dao.getSkuStatusUPidAndCountMapInCustomerWarehouse(mFragment.getCustomerID());
        rebuildList_getTotalQianHuoSkuStatusUPidAndCountMap_ReturnSales(totalQianHuoSkuStatusUPidAndCountMap);
        rebuildList_getTotalQianHuoSkuStatusUPidAndCountMap_DingHuo(totalQianHuoSkuStatusUPidAndCountMap);

        if(isEnableQianHuoWithProductGroup) {
            //产品组模式下保留数量<=0的项
            return totalQianHuoSkuStatusUPidAndCountMap;
        } else {
            //剔除数量<=0的项
            for (Iterator<Map.Entry<String, String>> it = totalQianHuoSkuStatusUPidAndCountMap.entrySet().iterator(); it.hasNext(); ) {
                if (Utils.obj2int(it.next().getValue(), 0) <= 0) {
                    it.remove();
                }
            }
            return totalQianHuoSkuStatusUPidAndCountMap;
        }
    }

    /**
     * Adds every reserve detail unit count to the entry for its SKU, the fixed status "01" and its
     * unit product ID. For example, an existing "3" plus a reserved 2 becomes "5". A missing entry
     * or unparsable text counts as 0.
     */
    private void rebuildList_getTotalQianHuoSkuStatusUPidAndCountMap_DingHuo(Map<String, String> totalQianHuoSkuStatusUPidAndCountMap) {
        List<OrderDetailProductEntity_MPU> alsoDataAndDetail = mFragment.getStateManager(ReserveManager_MPU.class).getDetailList();
        if(alsoDataAndDetail != null && alsoDataAndDetail.size()>0) {
            for (OrderDetailProductEntity_MPU childGoodsDetails : alsoDataAndDetail) {
                String skuStatus;
                List<OrderUseTypeDetailProduct_MPU> useTypeDetailProductList = childGoodsDetails.getSubItems();
                if (useTypeDetailProductList == null || useTypeDetailProductList.isEmpty()) {
                    continue;
                }

                for (OrderUseTypeDetailProduct_MPU useTypeInfo : useTypeDetailProductList) {
                    skuStatus = useTypeInfo.getSKU() + "01";
                    for (ProductUnit unitInfo : useTypeInfo.getUnits()) {
                        int count = Utils.obj2int(totalQianHuoSkuStatusUPidAndCountMap.get(skuStatus + unitInfo.getProductID()), 0) + Utils.obj2int(unitInfo.getProductCount(), 0);
                        totalQianHuoSkuStatusUPidAndCountMap.put(skuStatus + unitInfo.getProductID(), OrderVOLPriceManager.NumberUtils.getInt(count));
                    }
                }
            }
        }
    }

    /**
     * Like the reserve pass, but only use-type rows whose key is "02" are added. All of them are
     * added under the fixed status "01".
     */
    private void rebuildList_getTotalQianHuoSkuStatusUPidAndCountMap_ReturnSales(Map<String, String> totalQianHuoSkuStatusUPidAndCountMap) {
        List<OrderDetailProductEntity_MPU> alsoDataAndDetail = mFragment.getStateManager(ReturnSalesManager_MPU.class).getDetailList();
        if(alsoDataAndDetail != null && alsoDataAndDetail.size()>0) {
            for (OrderDetailProductEntity_MPU childGoodsDetails : alsoDataAndDetail) {
                String skuStatus;
                List<OrderUseTypeDetailProduct_MPU> useTypeDetailProductList = childGoodsDetails.getSubItems();
                if (useTypeDetailProductList == null || useTypeDetailProductList.isEmpty()) {
                    continue;
                }

                for (OrderUseTypeDetailProduct_MPU useTypeInfo : useTypeDetailProductList) {
                    if(!"02".equals(useTypeInfo.getUseTypeKey())){
                        continue;
                    }
                    skuStatus = useTypeInfo.getSKU() + "01";
                    for (ProductUnit unitInfo : useTypeInfo.getUnits()) {
                        int count = Utils.obj2int(totalQianHuoSkuStatusUPidAndCountMap.get(skuStatus + unitInfo.getProductID()), 0) + Utils.obj2int(unitInfo.getProductCount(), 0);
                        totalQianHuoSkuStatusUPidAndCountMap.put(skuStatus + unitInfo.getProductID(), OrderVOLPriceManager.NumberUtils.getInt(count));
                    }
                }
            }
        }
    }

}
