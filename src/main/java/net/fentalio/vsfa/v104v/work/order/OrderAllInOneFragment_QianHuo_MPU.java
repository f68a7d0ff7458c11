/*
 * Builds, shows and edits the owed-goods section of the all-in-one order list. It first totals
 * outstanding counts for each SKU, stock status and unit, taken from the customer warehouse stock
 * plus the return-sales and reserve details. It then reconciles those totals with the rows already
 * entered in the fragment's state manager and keeps the result as the sub-items of one group
 * entity that it owns. onPageSelected rebuilds that group and puts it back at the end of the
 * adapter data, and onSave writes its sub-items back to the manager. A tenant setting, read once
 * in the constructor, chooses between one row per product and rows grouped under a shared
 * ProductGroupInfo whose totals every bound TextView displays.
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
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS292_ProductGroupSettingEntity;
import net.fentalio.vsfa.v104v.work.reserve.ReserveManager_MPU;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesManager_MPU;
import net.fentalio.vsfa.v104v.work.sell.SellFragment_QianHuo_MPU.ProductGroupInfo;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetMainWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.add.WebApi4CouldSelectProduct;

/**
 * 欠货相关的辅助代码以及明细都放到了该类中
 */
public class OrderAllInOneFragment_QianHuo_MPU {
    private static final String TAG = "OrderAllInOneFragment_QianHuo_MPU";
    /**
     * Owning fragment; it supplies the context, customer ID, price group IDs, the state managers
     * and the SKU map that can be reused.
     */
    private final OrderAllInOneFragment_MPU mFragment;
    private OrderAllInOneAdapter_MPU mAdapter;
    /**
     * Fixed at construction. It selects the rebuild mode and also decides whether totals of zero
     * or less are kept in the owed-count map.
     */
    private final boolean isEnableQianHuoWithProductGroup;
    /**
     * Filled lazily by getProductSkuAndProductEntityMap and then cached for the life of this
     * object, so later changes to the source data are not reloaded.
     */
    private Map<String, ProductSKUEntity> mProductSkuAndProductEntityMap;

    public OrderAllInOneFragment_QianHuo_MPU(OrderAllInOneFragment_MPU fragment) {
        mFragment = fragment;
        isEnableQianHuoWithProductGroup = CM01_LesseeCM.isEnableQianHuoWithProductGroup();
    }

    /**
     * The single section header. Its sub-item list is cleared and refilled on every rebuild and is
     * handed to the manager on save.
     */
    private final SellGroupEntity_MPU m欠货清单GroupEntity = new SellGroupEntity_MPU(SellGroupEntity_MPU.GROUP_TAG_OWE);

    /**
     * Links each TextView that shows a group's owed total to that group's ProductGroupInfo, so
     * that one count change can refresh every visible copy through requestViewList. bindView is
     * called on each bind, so a recycled view is moved to its new group.
     */
    private final HashMVListMap<TextView, ProductGroupInfo> mQianHuoViewAndProductGroupInfoMap = new HashMVListMap<>();
    private final HashMVListMap<TextView, ProductGroupInfo> mHuanHuoViewAndProductGroupInfoMap = new HashMVListMap<>();

    /**
     * Optional. While it is null, every main-warehouse stock label is set to null and no stock
     * query runs after products are added.
     */
    private InterfaceGetMainWarehouseStock mInterfaceGetMainWarehouseStock;
    /**
     * Binds a product-group header row. The add button opens the SKU picker for this group, and
     * tapping the info area shows the per-unit owed breakdown. Both total labels are registered in
     * the view maps before their text is set, so later count edits in the group's sub-rows update
     * them as well.
     */
    public void convertProductGroup(@NonNull BaseViewHolder helper, MultiItemEntity item) {
        OrderDetailProductEntity_MPU groupEntity = (OrderDetailProductEntity_MPU)item;
        ProductGroupInfo productGroupInfo = groupEntity.getProductGroupInfo();
        // The top divider shows only on the first row under the section parent. For example, with
        // the parent at position 5 the row at 6 shows the line and the row at 9 hides it.
        helper.setGone(R.id.topLine, helper.getAdapterPosition() != mAdapter.getParentPosition(item) + 1);
        helper.setText(R.id.txvName, groupEntity.getSKUName() );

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
                MessageUtils.showOkMessageBox(
                        mFragment,
                        TextUtils.getString(R.string.info_qian_huo_detail, groupEntity.getSKUName())
                        , productGroupInfo.getTotalUnitAndCountDetailListDisplayText());
            }
        });

        // bindView is done before setText so the view is already registered with the current group
        // if a sub-row's watcher fires later.
        mQianHuoViewAndProductGroupInfoMap.bindView(helper.getView(R.id.txvInfo1), productGroupInfo);
        helper.setText(R.id.txvInfo1, convertProductGroup_getQianHuoInfo(productGroupInfo));

        mHuanHuoViewAndProductGroupInfoMap.bindView(helper.getView(R.id.txvInfo2), productGroupInfo);
        helper.setText(R.id.txvInfo2, convertProductGroup_getHuanHuoInfo(productGroupInfo));
    }

    /**
     * Binds one SKU and stock-status sub-row inside a product group. The owning group entity is
     * found through the adapter's parent position, so every edit here goes through the group's
     * shared ProductGroupInfo.
     */
    public void convertProductGroupItem(@NonNull BaseViewHolder helper, MultiItemEntity item) {
        OrderUseTypeDetailProduct_MPU useTypeEntity = (OrderUseTypeDetailProduct_MPU)item;
        OrderDetailProductEntity_MPU groupEntity = (OrderDetailProductEntity_MPU)mAdapter.getItem(mAdapter.getParentPosition(item));

        // Uses the same first-row-below-parent rule as the group header.
        helper.setGone(R.id.topLine, helper.getAdapterPosition() != mAdapter.getParentPosition(item) + 1);

        StockStatusEnum.initTextView(helper.getView(R.id.tvProductStatus), useTypeEntity.getStockStatus());
        helper.setText(R.id.tvProductName, TextUtils.valueOfNoNull(useTypeEntity.getSKUName()));

        // Deletion runs only after the user confirms in the dialog. It then gives this row's used
        // counts back to the group.
        helper.getView(R.id.ivDelete).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                new AlertDialog.Builder(mFragment.requireContext())
                        .setTitle(useTypeEntity.getSKUName())
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                convertProductGroupItem_onDeleteClick(groupEntity, useTypeEntity);
                            }
                        })
                        .show();
            }
        });

        // The sub-row shows the group totals, not its own totals. That is why it registers in the
        // same view maps as the header, so that every sub-row of the group refreshes together.
        mQianHuoViewAndProductGroupInfoMap.bindView(helper.getView(R.id.txvInfo1), groupEntity.getProductGroupInfo());
        helper.setText(R.id.txvInfo1, convertProductGroup_getQianHuoInfo(groupEntity.getProductGroupInfo()));
        helper.getView(R.id.txvInfo1).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                MessageUtils.showOkMessageBox(
                        mFragment
                        , TextUtils.getString(R.string.info_qian_huo_detail, useTypeEntity.getSKUName())
                        , groupEntity.getProductGroupInfo().getTotalUnitAndCountDetailListDisplayText());
            }
        });

        mHuanHuoViewAndProductGroupInfoMap.bindView(helper.getView(R.id.txvInfo2), groupEntity.getProductGroupInfo());
        helper.setText(R.id.txvInfo2, convertProductGroup_getHuanHuoInfo(groupEntity.getProductGroupInfo()));
        helper.getView(R.id.txvInfo2).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                MessageUtils.showOkMessageBox(
                        mFragment
                        , TextUtils.getString(R.string.info_qian_huo_detail, useTypeEntity.getSKUName())
                        , groupEntity.getProductGroupInfo().getTotalUnitAndCountDetailListDisplayText());

            }
        });

        // Unit slots are bound before the remark, and both read the same useTypeEntity.
        convertProductGroupItem_Units(helper, groupEntity, useTypeEntity);

        convertProductGroupItem_Remark(helper, useTypeEntity);
    }

    /**
     * Shows an editable remark when the tenant setting enables it and writes every keystroke
     * straight into the entity.
     */
    private void convertProductGroupItem_Remark(@NonNull BaseViewHolder helper, OrderUseTypeDetailProduct_MPU itemOld) {
        if(!CM01_LesseeCM.isNeedShowRemark4SellDetail())
        {
            helper.getView(R.id.layoutRemark).setVisibility(View.GONE);
            return;
        }
        helper.getView(R.id.layoutRemark).setVisibility(View.VISIBLE);
        final OrderUseTypeDetailProduct_MPU useTypeEntity = itemOld;
        final TextView view = (TextView)helper.getView(R.id.etRemark);
        // The previous watcher is kept in the view's tag. It must be removed before setText, or
        // the rebinding text would be written into the entity that this recycled view showed
        // before.
        TextWatcher tag = (TextWatcher) view.getTag();
        if(tag != null)
        {
            view.removeTextChangedListener(tag);
        }
        view.setText(useTypeEntity.getRemark());
        // The new watcher captures this row's entity and is stored in the tag, so the next bind
        // can detach it.
        view.setTag(tag = new TextWatcher() {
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
        });
        view.addTextChangedListener(tag);
    }

    /**
     * Maps the row's units onto three fixed slot layouts. For example, two units fill slots 0 and
     * 1 and hide slot 2, and any unit after the third is not shown.
     */
    private void convertProductGroupItem_Units(@NonNull BaseViewHolder helper, OrderDetailProductEntity_MPU groupEntity, OrderUseTypeDetailProduct_MPU useTypeEntity) {
        View[] viewArray = new View[]{helper.getView(R.id.layoutProductUnit0),helper.getView(R.id.layoutProductUnit1),helper.getView(R.id.layoutProductUnit2)};
        for(int i = 0; i < viewArray.length; i++)
        {
            View layoutProductUnit = viewArray[i];
            if(useTypeEntity.getUnits().size() > i)
            {
                ProductUnit productUnit = useTypeEntity.getUnits().get(i);
                convertProductGroupItem_Units_initUnitView(helper, layoutProductUnit, groupEntity, useTypeEntity, productUnit);
                layoutProductUnit.setVisibility(View.VISIBLE);
            }
            else
            {
                layoutProductUnit.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns a generic unit slot into a count editor with a main-warehouse stock label. Price and
     * the other info columns are hidden, and the count field and the plus/minus buttons are wired
     * to the group's use-count check.
     */
    private void convertProductGroupItem_Units_initUnitView(@NonNull BaseViewHolder helper, View layoutProductUnit, OrderDetailProductEntity_MPU groupEntity, OrderUseTypeDetailProduct_MPU useTypeEntity, ProductUnit productUnit) {
        layoutProductUnit.findViewById(R.id.layoutInfo1).setVisibility(View.GONE);
        layoutProductUnit.findViewById(R.id.txvLabel1).setVisibility(View.GONE);
        layoutProductUnit.findViewById(R.id.edtPrice).setVisibility(View.GONE);

        View layoutInfo3 = layoutProductUnit.findViewById(R.id.layoutInfo3);
        layoutInfo3.setVisibility(View.VISIBLE);
        // A zero width with weight 1 lets the stock column take the remaining width. The cast
        // assumes the slot's parent is a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutInfo3.getLayoutParams();
        layoutParams.weight = 1.0f;
        layoutParams.width = 0;
        layoutInfo3.setLayoutParams(layoutParams);

        TextView txvLabel3 = layoutProductUnit.findViewById(R.id.txvLabel3);
        txvLabel3.setText(R.string.label_main_warehose_stock);

        TextView tvInfo3 = layoutProductUnit.findViewById(R.id.txvInfo3);
        tvInfo3.setMinEms(3);
        tvInfo3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
       tvInfo3.setText( mInterfaceGetMainWarehouseStock == null ? null : mInterfaceGetMainWarehouseStock.getStockDisplayHtmlInfo(productUnit.getProductID(), productUnit.getProductUnit(), useTypeEntity.getStockStatus(), true) );

        EditTextEx2 edtCount = layoutProductUnit.findViewById(R.id.edtCount);
        // Tags the field with the product, status and use-type key built by
        // OrderUseTypeDetailProduct_MPU.
        edtCount.setTag(OrderUseTypeDetailProduct_MPU.getPidStatusUseTypeAsKey(useTypeEntity));
        // Every listener is removed before the stored count is written. Otherwise a watcher left
        // from a previous bind would react to setText and change the use count of a different
        // unit.
        edtCount.clearAllTextChangedListener();
        edtCount.setText(NumberUtils.getInt(TextUtils.valueOfNoNull(productUnit.getProductCount())));
        edtCount.addTextChangedListener(convertProductGroupItem_Units_initUnitView_getCountTextWatcher(helper, groupEntity, useTypeEntity, productUnit, edtCount));

        // On focus, a count that parses to 0, or is not a number, is cleared so typing replaces
        // it. The watcher then reads the empty text as 0, so the stored value does not change.
        edtCount.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) return;
            EditTextEx2 editText = (EditTextEx2) v;
            if (Utils.obj2int(editText.getText().toString().trim(), 0) == 0)
                editText.setText("");
        });

        // Hides the keyboard and drops focus before changing the value. The count only goes down
        // while it is above 0, and setText passes the new value through the watcher's check.
        layoutProductUnit.findViewById(R.id.btnMinus).setOnClickListener(v -> {
            SoftKeyboardUtils.hideAndClearFocus(mFragment.requireContext(), helper.getConvertView());
            int count = Utils.obj2int( edtCount, 0);
            if (count > 0)
            {
                count--;
                edtCount.setText(String.valueOf(count));
                edtCount.setSelection(edtCount.getText().toString().length());
            }
        });

        // The plus button has no upper limit of its own. The watcher rejects a value the group
        // cannot cover and restores the old text.
        layoutProductUnit.findViewById(R.id.btnPlus).setOnClickListener(v -> {
            SoftKeyboardUtils.hideAndClearFocus(mFragment.requireContext(), helper.getConvertView());
            int count = Utils.obj2int(edtCount, 0) + 1;
            edtCount.setText(String.valueOf(count));
            edtCount.setSelection(edtCount.getText().toString().length());
        });

    }

    /**
     * The watcher parses the text, with 0 as the default, and asks ProductGroupInfo.changeUseCount
     * to move this unit's use from the stored count to the new one. If accepted, the count is
     * saved, every total view of the group is refreshed, the other rows are notified and this
     * slot's stock label is recomputed. If refused, the previous count is put back and a toast
     * explains why.
     */
    @NonNull
    private TextWatcher convertProductGroupItem_Units_initUnitView_getCountTextWatcher(@NonNull BaseViewHolder helper
            , OrderDetailProductEntity_MPU groupEntity
            , OrderUseTypeDetailProduct_MPU useTypeEntity
            , ProductUnit productUnit
            , EditTextEx2 edtCount) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int newCount = Utils.obj2int(s.toString(), 0);
                ProductGroupInfo productGroupInfo = groupEntity.getProductGroupInfo();
                if(productGroupInfo.changeUseCount(productUnit.getProductUnit()
                        , productUnit.getProductCountAsInt()
                        , newCount))
                {
                    productUnit.setProductCount(String.valueOf(newCount));
                    // Refreshes all owed and returned totals bound to this group, which can
                    // include views in other visible rows. A null entry is skipped.
                    mQianHuoViewAndProductGroupInfoMap.requestViewList(productGroupInfo, (view) -> {
                        if(view == null) return;
                        view.setText(convertProductGroup_getQianHuoInfo(productGroupInfo));
                    });

                    mHuanHuoViewAndProductGroupInfoMap.requestViewList(productGroupInfo, (view) -> {
                        if(view == null) return;
                        view.setText(convertProductGroup_getHuanHuoInfo(productGroupInfo));
                    });

                    // Every row except this one is refreshed. The field being typed in is updated
                    // by hand below instead.
                    mAdapter.notifyDataSetChangedExceptMe(helper.getAdapterPosition());
                    // Climbs from the count field up through its parents to the first ancestor
                    // that contains txvInfo3, which is this unit's slot layout, so only that
                    // slot's stock label changes.
                    View unitLayout = (View) edtCount.getParent();
                    while (unitLayout.findViewById(R.id.txvInfo3) == null)
                        unitLayout = (View) unitLayout.getParent();
                    TextView tvInfo3 = unitLayout.findViewById(R.id.txvInfo3);
                    tvInfo3.setText(
                            mInterfaceGetMainWarehouseStock == null ?
                                    null :
                            mInterfaceGetMainWarehouseStock.getStockDisplayHtmlInfo(productUnit.getProductID(),
                                    productUnit.getProductUnit(), useTypeEntity.getStockStatus(), true)
                    );
                }
                else
                {
                    // Listeners are cleared before the old value is restored so the restore does
                    // not call this watcher again. This watcher is re-attached afterwards.
                    edtCount.clearAllTextChangedListener();
                    edtCount.setText(productUnit.getProductCount());
                    edtCount.setSelection(edtCount.getText().toString().length());
                    edtCount.addTextChangedListener(this);
                    ToastEx.show(mFragment.getString(R.string.label_info_ExceedGuantityGoods));
                }
            }
        };
    }

    /**
     * Removes a sub-row and gives its quantities back. The SKU and status key is released so the
     * picker can offer it again, each unit's use is changed to 0 in the group info, the unit count
     * is zeroed, and the row is taken out of the adapter data.
     */
    private void convertProductGroupItem_onDeleteClick(OrderDetailProductEntity_MPU groupEntity, OrderUseTypeDetailProduct_MPU useTypeEntity) {
        ProductGroupInfo productGroupInfo = groupEntity.getProductGroupInfo();
        groupEntity.removeSubItem(useTypeEntity);
        // The key is the SKU followed by the stock status, the same form as the picker's entries.
        productGroupInfo.removeSelectedSkuStatus(useTypeEntity.getSKU() + useTypeEntity.getStockStatus());
        for(ProductUnit unit : useTypeEntity.getUnits())
        {
            productGroupInfo.changeUseCount(unit.getProductUnit(), unit.getProductCountAsInt(), 0);
            unit.setProductCount("0");
        }
        mAdapter.remove(mAdapter.getData().indexOf(useTypeEntity));
        mAdapter.notifyDataSetChangedSafety();
    }

    /**
     * Returns null for a missing group so the label is left blank. Otherwise it prefixes the
     * group's total used count by unit.
     */
    private CharSequence convertProductGroup_getHuanHuoInfo(ProductGroupInfo productGroupInfo) {
        if(productGroupInfo == null) return null;
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append("合计已还货数量：");
        sb.append(productGroupInfo.getTotalUnitAndUseCountDisplayText());
        return sb;
    }

    /**
     * Same as the used-count label, but with the group's total owed count by unit.
     */
    private CharSequence convertProductGroup_getQianHuoInfo(ProductGroupInfo productGroupInfo) {
        if(productGroupInfo == null) return null;
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append("合计欠货数量：");
        sb.append(productGroupInfo.getTotalUnitAndCountDisplayText());
        return sb;
    }


    /**
     * The picker's first callback can trim the candidate list in place before it is shown. This
     * happens only when the setting limits owed goods to products that can be selected. The second
     * callback receives the picks, and a null or empty pick list changes nothing.
     */
    private void convertProductGroup_onAddProductClick(OrderDetailProductEntity_MPU groupEntity, ProductGroupInfo productGroupInfo) {
        productGroupInfo.reqeustUnSelectedSkuStatusList(
                mFragment, false
                , (al)->{
                    if(CM01_LesseeCM.isEnableOrderAllInOneQianHuoOnlyShowCouldSelectProduct())
                    {
                        convertProductGroup_onAddProductClick_removeAllCanNotSelectItem(mFragment.requireContext(), al);
                    }
                }
                , (list) -> {
            if (list == null || list.isEmpty()) return;
            productGroupInfo.addSelectedSkuStatusList(list);
            convertProductGroup_onAddProductClick_onNewSkuStatusListSelected_add2UiView(groupEntity, list);
        });
    }

    /**
     * Every new sub-row is inserted at the position just after the group header. Later picks
     * therefore appear above earlier ones; picks A then B end up as header, B, A. The unit product
     * IDs of all added SKUs are then sent in one main-warehouse stock request, and the list
     * scrolls to the last row added.
     */
    private void convertProductGroup_onAddProductClick_onNewSkuStatusListSelected_add2UiView(OrderDetailProductEntity_MPU groupEntity, List<String> newSkuStatusList) {
        int groupPosition = mAdapter.getData().indexOf(groupEntity);
        int groupItemInsertPosition = groupPosition + 1;
        OrderUseTypeDetailProduct_MPU lastNewGroupItem = null;
        Set<String> productIdSet = new HashSet<>();
        for (String skuStatus : newSkuStatusList) {
            // The last two characters are the stock status. For example, "SKU9AB" splits into
            // product "SKU9" and status "AB".
            String productId = skuStatus.substring(0, skuStatus.length() - 2);
            String stockStatus = skuStatus.substring(productId.length());
            ProductSKUEntity skuEntity = getProductSkuAndProductEntityMap().get(productId);

            // A pick whose SKU is missing from the cached map is logged and skipped. It has
            // already been marked as selected in the group info at this point.
            if (skuEntity == null) {
                LogEx.w(TAG, "将新增加的欠货数据添加上时,从MS06获取不到对应的SKU信息,skuEntity == null", "skuStatus", skuStatus);
                continue;
            }

            //noinspection deprecation
            OrderDetailProductEntity_MPU newSalesItem = OrderDetailProductEntity_MPU.newInstance(skuEntity, stockStatus, mFragment.getCustomerID(), mFragment.getProductPriceCustomerGroupdIdFinal());
            lastNewGroupItem = OrderUseTypeDetailProduct_MPU.newInstance4ProductGroup("07", newSalesItem, mFragment.getProductPriceCustomerGroupdIdFinal());
            groupEntity.addSubItem(lastNewGroupItem);
            mAdapter.getData().add(groupItemInsertPosition, lastNewGroupItem);

            // Collects every unit product ID of the SKU so the stock request covers all its units.
            Set<String> productIdListAll = ProductUnitEntity.Dao.getUnitIdListBySku(productId);

            productIdSet.addAll(productIdListAll);
        }

        if (mInterfaceGetMainWarehouseStock != null)
            mInterfaceGetMainWarehouseStock.execute(productIdSet);

        mAdapter.notifyDataSetChangedSafety();
        mAdapter.scrollToPositionWithOffsetSafety(lastNewGroupItem);
    }

    /**
     * Filters the candidate SKU and status list in place against the product IDs the online API
     * allows. Nothing happens for an empty list or when the API is disabled. An empty online
     * result clears every candidate.
     */
    private void convertProductGroup_onAddProductClick_removeAllCanNotSelectItem(Context context, @Nullable List<String> al) {
        if(al == null || al.isEmpty()) return;
        if(!WebApi4CouldSelectProduct.isEnable()) return;
        WebApi4CouldSelectProduct.refreshOnlineWithDialog(context, (productIDList)->{
            if(productIDList == null || productIDList.isEmpty()){
                LogEx.w(TAG,"因为没有在线获取到可选择的产品范围,所以强制置为空");
                al.clear();
                return;
            }

            //剔除所有单位都不在接口返回范围内的产品
            int countBeforeRemoveCanNotSelect = al.size();
            for (Iterator<String> iterator = al.iterator(); iterator.hasNext(); ) {
                String item = iterator.next();
                String skuId = item.substring(0, item.length() - 2);
                List<ProductUnit> unitList = ProductUnit.getUnitList(skuId);
                boolean isExist = false;
                for (ProductUnit unit : unitList) {
                    if (productIDList.contains(unit.getProductID()))
                    {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist)
                    iterator.remove();
            }
            LogEx.i(TAG,"从接口获取到的可供选择的产品ID数量=", productIDList.size()
                    ,"未剔除前可选择的数量=", countBeforeRemoveCanNotSelect
                    ,"最终可供选择的数量=", al.size());
        });
    }

    /**
     * Zeroes the count of every unit in every sub-row of the given entity. For sub-rows with
     * isHadNoPlanCount, it collects section rows whose SKU and status key matches the entity's.
     * Those rows are removed only after the loop, so the list is not changed while it is being
     * iterated.
     */
    private void delete(OrderDetailProductEntity_MPU groupEntity) {
        if (groupEntity.getSubItems() != null && !groupEntity.getSubItems().isEmpty()) {
            List<OrderDetailProductEntity_MPU> removeFromStockList = new ArrayList<>();
            for (OrderUseTypeDetailProduct_MPU item : groupEntity.getSubItems()) {
                for (ProductUnit unit : item.getUnits()) {
                    unit.setProductCount("0");
                }

                if (item.isHadNoPlanCount()
                        && !isEmpty()) {
                    for (OrderDetailProductEntity_MPU stock : m欠货清单GroupEntity.getSubItems()){
                        if(stock.getSKUAndStatusAsKey().equals(groupEntity.getSKUAndStatusAsKey())){
                            removeFromStockList.add(stock);
                        }
                    }
                }
            }
            if (!removeFromStockList.isEmpty()&&!isEmpty()) {
                for (OrderDetailProductEntity_MPU stockItem : removeFromStockList) {
                    m欠货清单GroupEntity.getSubItems().remove(stockItem);
                }
            }
        }
    }

    public SellGroupEntity_MPU getGroupEntity() {
        return m欠货清单GroupEntity;
    }

    /**
     * Loads once. With the can-select-only setting it takes the map the fragment has already
     * loaded; otherwise it loads every SKU for this customer and the downloaded customer group.
     * Either source is expected to return a non-null map.
     */
    @NonNull
    public Map<String, ProductSKUEntity> getProductSkuAndProductEntityMap()
    {
        if(mProductSkuAndProductEntityMap == null)
        {
            if (CM01_LesseeCM.isEnableOrderAllInOneQianHuoOnlyShowCouldSelectProduct())
            {
                //复用送货页面已加载的数据
                mProductSkuAndProductEntityMap = mFragment.getProductSkuAndProductEntityMap();
            }
            else
            {
                mProductSkuAndProductEntityMap = new ProductSKUEntity.Dao(mFragment.requireContext()).getAllSkuAndEntityMap(mFragment.getCustomerID(), mFragment.getProductCustomerGroupIdDownloaded());
            }
        }
        return mProductSkuAndProductEntityMap;
    }


    /**
     * Must run before any convert method, because they all read mAdapter.
     */
    public void initAdapter(OrderAllInOneAdapter_MPU adapter) {
        mAdapter = adapter;
    }

    /**
     * Seeds the section with the rows the manager saved. rebuildList reads the entered rows from
     * the fragment's state manager instead.
     */
    public void initData(OrderAllInOneManager_MPU manager) {
        m欠货清单GroupEntity.setSubItems(manager.getAlsoDataAndDetail());
    }

    public boolean isEmpty() {
        return m欠货清单GroupEntity.getSubItems() == null || m欠货清单GroupEntity.getSubItems().isEmpty();
    }

    /**
     * Removes every adapter item from the section header to the end of the list, which assumes the
     * section comes last. It then rebuilds and re-appends the header only if it has rows. For
     * example, with 20 items and the header at 12, items 12 to 19 are removed.
     */
    public void onPageSelected(OrderAllInOneAdapter_MPU context, boolean forceRebuild) {
        // Read before the removal and rebuild, so the user's open or closed state survives the
        // refresh.
        boolean isExpanded = m欠货清单GroupEntity.isExpanded();

        List<MultiItemEntity> list = context.getData();
        if(list.size() > 0)
        {
            int index = context.getParentPosition(m欠货清单GroupEntity);
            if(index != -1)
            {
                List<MultiItemEntity> removeList = new ArrayList<>();
                for(int i=index,l=list.size();i<l;i++)
                {
                    removeList.add(list.get(i));
                }

                list.removeAll(removeList);
            }
        }

        rebuildList();

        if(!isEmpty())
        {
            context.getData().add(m欠货清单GroupEntity);
            if (isExpanded || forceRebuild) {
                // The flag is cleared first so expandAll inserts the freshly rebuilt sub-items
                // instead of treating the group as already open.
                m欠货清单GroupEntity.setExpanded(false);
                context.expandAll(context.getParentPosition(m欠货清单GroupEntity), false, false);
            }
        }
    }

    public void onSave(OrderAllInOneManager_MPU manager) {
        manager.setAlsoDataAndDetail(m欠货清单GroupEntity.getSubItems());
    }

    /**
     * Computes the current owed totals, then reconciles them with the rows already entered. The
     * branch runs the mode chosen at construction.
     */
    private void rebuildList() {
        //总欠货信息
        Map<String, String> totalQianHuoSkuStatusUPidAndCountMap = rebuildList_getTotalQianHuoSkuStatusUPidAndCountMap();
        //已录入的欠货信息
        List<OrderDetailProductEntity_MPU> items =
                mFragment.getStateManager().getAlsoDataAndDetail();

        if(isEnableQianHuoWithProductGroup)
        {
            rebuildList_ProductGroupMode(totalQianHuoSkuStatusUPidAndCountMap, items);
        }
        else
        {
            rebuildList_ProductDetailMode(totalQianHuoSkuStatusUPidAndCountMap, items);
        }


    }

    /**
     * Per-product mode. Entered rows are updated or dropped first, and each key they match is
     * removed from the totals. Each remaining SKU and status prefix then becomes one new row.
     * Finally the section is refilled with every row whose stock status is not blank.
     */
    private void rebuildList_ProductDetailMode(Map<String, String> totalQianHuoSkuStatusUPidAndCountMap, List<OrderDetailProductEntity_MPU> items) {
        //移除产品信息不完整或欠货数据有变化的
        rebuildList_clearInvalidProductDetail(totalQianHuoSkuStatusUPidAndCountMap, items);

        //添加未录入的数据
        List<String> skuStatusList = new ArrayList<>();
        // Assumes each key starts with an ID as long as a generated UUID string, followed by a
        // two-character status. For example, a 36-character UUID gives a 38-character prefix.
        int skuStatusLength = (RandomUtils.getRrandomUUID() + "01").length();

        for (Map.Entry<String, String> item : totalQianHuoSkuStatusUPidAndCountMap.entrySet())
        {
            String skuStatus = item.getKey().substring(0, skuStatusLength);
            // The map has one key per unit, so this keeps only the first key of each SKU and
            // status. Three unit keys for the same prefix produce one row.
            if(!skuStatusList.contains(skuStatus)) skuStatusList.add(skuStatus);
            else continue;
            OrderDetailProductEntity_MPU newItem = rebuildList_addNewItems_getNewItem(totalQianHuoSkuStatusUPidAndCountMap, skuStatus);
            if (newItem != null)
                items.add(newItem);
        }

        if (m欠货清单GroupEntity.getSubItems() != null) {
            m欠货清单GroupEntity.getSubItems().clear();
        }
        for (OrderDetailProductEntity_MPU item : items) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(item.getStockStatus()))
                LogEx.e(TAG, "产品 StockStatus 为null", "ID="+item.getSKU()+";名称="+item.getSKUName());
            else
                m欠货清单GroupEntity.addSubItem(item);
        }
    }

    /**
     * Product-group mode. Totals are folded into one ProductGroupInfo per group key. Entered
     * groups are kept with refreshed counts, or dropped if their used counts no longer fit, and
     * groups that have not been entered are created.
     */
    private void rebuildList_ProductGroupMode(Map<String, String> totalQianHuoSkuStatusUPidAndCountMap, List<OrderDetailProductEntity_MPU> items) {
        List<String> skuStatusList = new ArrayList<>();
        //此map是需要显示欠货数据的map，只包含有欠货数据的分组
        Map<KeyValueEntity, ProductGroupInfo> needCreateGroupItemRawDataMap = new HashMap<>();
        //初始化数据
        rebuildList_ProductGroupMode_initData(totalQianHuoSkuStatusUPidAndCountMap, skuStatusList, needCreateGroupItemRawDataMap);

        List<OrderDetailProductEntity_MPU> items4NeedCreateGroupItemMap = new ArrayList<>();
        Map<KeyValueEntity, ProductGroupInfo> items4NewGroupItemRawDataMap = new HashMap<>();
        //移除产品信息不完整或欠货数据有变化的
        rebuildList_clearInvalidProductGroup(items, needCreateGroupItemRawDataMap, items4NeedCreateGroupItemMap, items4NewGroupItemRawDataMap);

        //添加元素中需要新添加的项
        for (Map.Entry<KeyValueEntity, ProductGroupInfo> item : items4NewGroupItemRawDataMap.entrySet()) {
            KeyValueEntity groupKeyAndName = item.getKey();
            ProductGroupInfo groupInfo = item.getValue();
            // Key and name are stored on the entity as its SKU and SKU name, which is how entered
            // groups are matched to fresh totals during reconciliation.
            OrderDetailProductEntity_MPU groupEntity = OrderDetailProductEntity_MPU.newInstanceAsProductGroup(groupKeyAndName.getKey(), groupKeyAndName.getValue(), groupInfo);
            // Each new group goes to index 0, so new groups precede the kept ones, in HashMap
            // iteration order.
            items4NeedCreateGroupItemMap.add(0, groupEntity);
        }


        if (m欠货清单GroupEntity.getSubItems() != null) {
            m欠货清单GroupEntity.getSubItems().clear();
        }

        //将信息完整的项添加到概要中
        for (OrderDetailProductEntity_MPU groupEntity : items4NeedCreateGroupItemMap) {
            m欠货清单GroupEntity.addSubItem(groupEntity);
        }
    }

    @Nullable
    private KeyValueEntity rebuildList_ProductGroupMode_getGroupKeyAndName(String skuStatus) {
        String sku = skuStatus.substring(0, skuStatus.length() - 2);
        if("ProductBelongKey".equalsIgnoreCase(CM01_LesseeCM.isEnableQianHuoWithProductGroup_getQianHuoMode()))
        {
            ProductSKUEntity productSKUEntity = getProductSkuAndProductEntityMap().get(sku);
            if (productSKUEntity == null) {
                //内存中找不到时再从表中查询
                productSKUEntity = new ProductSKUEntity.Dao().getEntity(sku);
                if (productSKUEntity == null) {
                    LogEx.w(TAG, "将新增加的欠货数据添加上时,从MS06获取不到对应的SKU信息,skuEntity == null", "skuStatus", skuStatus);
                    return null;
                }
            }
            return new KeyValueEntity(productSKUEntity.getProductBelongKey(), productSKUEntity.getProductBelongName());
        }
        else
        {
            return MS292_ProductGroupSettingEntity.DAO.getGroupKeyAndNameBySku(sku);
        }
    }

    /**
     * Collects each distinct SKU and status into skuStatusList and adds each unit's count to its
     * group's ProductGroupInfo. A group info is created the first time its key is seen. SKUs with
     * no group or with a blank group key are left out.
     */
    private void rebuildList_ProductGroupMode_initData(Map<String, String> totalQianHuoSkuStatusUPidAndCountMap, List<String> skuStatusList, Map<KeyValueEntity, ProductGroupInfo> needCreateGroupItemRawDataMap) {
        //key 格式:商品id+状态+UnitID
        //value-=对应的产品单位的数量
        int skuStatusLength = (RandomUtils.getRrandomUUID() + "01").length();
        for (Map.Entry<String, String> item : totalQianHuoSkuStatusUPidAndCountMap.entrySet())
        {
            String idNoUnit = item.getKey();
            String skuStatus = idNoUnit.substring(0, skuStatusLength);

            if(!skuStatusList.contains(skuStatus)) skuStatusList.add(skuStatus);

            KeyValueEntity groupKeyAndNam = rebuildList_ProductGroupMode_getGroupKeyAndName(skuStatus);

            if(groupKeyAndNam == null || TextUtils.isEmptyOrOnlyWhiteSpace(groupKeyAndNam.getKey()))
            {
                continue;
            }

            ProductGroupInfo productGroupInfo = needCreateGroupItemRawDataMap.get(groupKeyAndNam);
            if(productGroupInfo == null)
            {
                productGroupInfo = new ProductGroupInfo(groupKeyAndNam);
                needCreateGroupItemRawDataMap.put(groupKeyAndNam, productGroupInfo);
            }
            productGroupInfo.addCount(skuStatus, idNoUnit, item.getValue());
        }
        //剔除所有没有"欠货"的产品
        for (Iterator<Map.Entry<KeyValueEntity, ProductGroupInfo>> iterator = needCreateGroupItemRawDataMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<KeyValueEntity, ProductGroupInfo> item = iterator.next();
            // A group stays only if isTotalHadCount reports an owed quantity. This is where zero
            // totals, kept earlier in group mode, are finally dropped.
            if(!item.getValue().isTotalHadCount())
                iterator.remove();
        }
    }

    /**
     * Creates a per-product row for a SKU and status that has no entered row yet. It has one
     * sub-row with use type "07". The SKU comes from the cached map or, failing that, the
     * database, and a SKU found in neither yields null.
     */
    private OrderDetailProductEntity_MPU rebuildList_addNewItems_getNewItem(Map<String, String> totalQianHuoSkuStatusUPidAndCountMap, String skuStatus) {
        String productId = skuStatus.substring(0, skuStatus.length() - 2);
        ProductSKUEntity skuEntity = getProductSkuAndProductEntityMap().get(productId);

        if (skuEntity == null) {
            //内存中找不到时再从表中查询
            skuEntity = new ProductSKUEntity.Dao().getEntity(productId);
            if (skuEntity == null) {
                LogEx.w(TAG, "将新增加的欠货数据添加上时,从MS06获取不到对应的SKU信息,skuEntity == null", "skuStatus", skuStatus);
                return null;
            }
        }
        //noinspection deprecation
        OrderDetailProductEntity_MPU newSalesItem = OrderDetailProductEntity_MPU.newInstance(skuEntity, skuStatus.substring(skuStatus.length() - 2), mFragment.getCustomerID(), mFragment.getProductPriceCustomerGroupdIdFinal());
        OrderUseTypeDetailProduct_MPU newGroupItem = OrderUseTypeDetailProduct_MPU.newInstance("07", newSalesItem, mFragment.getProductPriceCustomerGroupdIdFinal());
        newSalesItem.addSubItem(newGroupItem);

        for (ProductUnit newItem : newSalesItem.getUnits()) {
            // The planned count is set on the parent's units and on the sub-row's units, both
            // looked up by SKU and status plus the unit's product ID. A unit with no key gets the
            // map's null.
            newItem.setProductPlanCount(totalQianHuoSkuStatusUPidAndCountMap.get(skuStatus + newItem.getProductID()));
        }

        for (ProductUnit newItem : newGroupItem.getUnits()) {
            newItem.setProductPlanCount(totalQianHuoSkuStatusUPidAndCountMap.get(skuStatus + newItem.getProductID()));
        }
        return newSalesItem;
    }

    /**
     * Brings entered per-product rows in line with the fresh totals. Each unit's planned count is
     * updated on the sub-row and on the parent, and an entered count is lowered if it now exceeds
     * a reduced plan. Rows whose units all have zero totals are deleted, and every key that is
     * visited is removed from the totals.
     */
    private void rebuildList_clearInvalidProductDetail(Map<String, String> totalQianHuoSkuStatusUPidAndCountMap, List<OrderDetailProductEntity_MPU> items) {

        List<OrderDetailProductEntity_MPU> removeList = new LinkedList<>();

        // Set only when a plan changed on a unit that already had an entered count. It triggers a
        // single toast after the loop.
        boolean isEffectHadCount = false;
        for (OrderDetailProductEntity_MPU salesItem : items) {
            List<OrderUseTypeDetailProduct_MPU> groupItems = salesItem.getSubItems();
            if (groupItems == null || groupItems.isEmpty()) continue;
            boolean isRemove = true;
            for (OrderUseTypeDetailProduct_MPU groupItem : groupItems) {
                String skuStatus = groupItem.getSKU() + groupItem.getStockStatus();
                List<ProductUnit> units = groupItem.getUnits();
                for (int i = 0; i < units.size(); i++) {
                    ProductUnit item = units.get(i);
                    String idNoUnit = skuStatus + item.getProductID();
                    int oldPlanCount = Utils.obj2int(item.getProductPlanCount(), 0);
                    int newPlanCount = Utils.obj2int(totalQianHuoSkuStatusUPidAndCountMap.get(idNoUnit), 0);
                    // isRemove stays true only if every unit of every sub-row has a zero total.
                    // For example, totals of 0 and 3 keep the row; 0 and 0 remove it.
                    if (newPlanCount != 0) isRemove = false;
                    if (oldPlanCount != newPlanCount) {
                        item.setProductPlanCount(NumberUtils.getInt(newPlanCount));
                        // Assumes the parent's unit list lines up by index with the sub-row's
                        // units.
                        salesItem.getUnits().get(i).setProductPlanCount(NumberUtils.getInt(newPlanCount));
                        if (Utils.obj2int(item.getProductCount(), 0) != 0) {
                            // Entered counts are only lowered, never raised. For example, plan 10
                            // to 6 with 8 entered gives 6; with 5 entered it stays 5; a growing
                            // plan leaves the count alone.
                            if (newPlanCount < oldPlanCount) {
                                if (newPlanCount < Utils.obj2int(item.getProductCount(), 0)) {
                                    item.setProductCount(NumberUtils.getInt(Integer.valueOf(newPlanCount)));
                                }
                            }
                            isEffectHadCount = true;
                        }
                    }
                    // Removing the visited key keeps the add loop in the caller from creating a
                    // second row for this SKU and status.
                    totalQianHuoSkuStatusUPidAndCountMap.remove(idNoUnit);
                }
            }

            if (isRemove) {
                removeList.add(salesItem);
            }
        }

        // Removal is deferred until after the scan so items is not changed while it is being
        // iterated.
        for (OrderDetailProductEntity_MPU removeItem : removeList) {
            delete(removeItem);
            items.remove(removeItem);
        }

        if (isEffectHadCount) {
            ToastEx.show(R.string.info_OweGgoodsDataSubjectChange);
        }
    }

    /**
     * Starts the new-groups map as a copy of every group that has owed totals. An entered group
     * missing from the totals is deleted. A present group is taken out of the new-groups map,
     * kept, and given the fresh counts. If any unit's used count now exceeds its owed count, the
     * whole group is deleted and its used counts cleared.
     */
    private void rebuildList_clearInvalidProductGroup(List<OrderDetailProductEntity_MPU> items, Map<KeyValueEntity, ProductGroupInfo> needCreateGroupItemRawDataMap, List<OrderDetailProductEntity_MPU> items4NeedCreateGroupItemMap, Map<KeyValueEntity, ProductGroupInfo> items4NewGroupItemRawDataMap) {
        items4NewGroupItemRawDataMap.putAll(needCreateGroupItemRawDataMap);

        boolean isEffectHadCount = false;
        for (Iterator<OrderDetailProductEntity_MPU> iterator = items.iterator(); iterator.hasNext(); ) {
            OrderDetailProductEntity_MPU item = iterator.next();
            // Rebuilt from the key and name the group entity was created with, so it can be looked
            // up among the fresh groups.
            KeyValueEntity groupKeyAndNam = new KeyValueEntity(item.getSKU(), item.getSKUName());
            if(!needCreateGroupItemRawDataMap.containsKey(groupKeyAndNam))
            {
                delete(item);
                isEffectHadCount = true;
                iterator.remove();
            }
            else  //已录入的分组仍有欠货数据,只需要更新数量
            {
                items4NewGroupItemRawDataMap.remove(groupKeyAndNam);
                items4NeedCreateGroupItemMap.add(item);
                ProductGroupInfo productGroupInfo = item.getProductGroupInfo();
                ProductGroupInfo productGroupInfoNew = needCreateGroupItemRawDataMap.get(groupKeyAndNam);
                productGroupInfo.setCount(productGroupInfoNew);

                boolean isNeedDeleteAll = false;
                for (Map.Entry<String, Integer> entry : productGroupInfo.getTotalUnitNameAndUseCountMap().entrySet()) {
                    String unitName = entry.getKey();
                    int useCount = Utils.obj2int(entry.getValue());
                    int newOweCount = productGroupInfoNew == null ? 0 : productGroupInfoNew.getQianHuoCountByUnitName(unitName);
                    // A negative difference means more is already used than is owed. For example,
                    // used 5 against owed 3 gives -2 and removes the group, while used 3 against
                    // owed 3 keeps it.
                    int diffCount = newOweCount - useCount;

                    if (diffCount >= 0) {
                        continue;
                    } else {
                        isNeedDeleteAll = true;
                        break;
                    }
                }
                if (isNeedDeleteAll) {
                    isEffectHadCount = true;
                    delete(item);
                    iterator.remove();
                    productGroupInfo.getTotalUnitNameAndUseCountMap().clear();
                }
            }
        }
        if(isEffectHadCount)
        {
            ToastEx.makeTextAndShowLong(R.string.info_OweGgoodsDataSubjectChange);
        }
    }

    /**
     * Starts from the customer warehouse counts, keyed by SKU, status and unit product ID. The
     * return-sales and reserve counts are then added, and in per-product mode every entry of zero
     * or less is dropped.
     */
    private Map<String, String> rebuildList_getTotalQianHuoSkuStatusUPidAndCountMap() {
        Map<String, String> totalQianHuoSkuStatusUPidAndCountMap = ProductSKUStockEntity.Dao.getSkuStatusUPidAndCountMapInCustomerWarehouse(mFragment.getCustomerID());
        rebuildList_getTotalQianHuoSkuStatusUPidAndCountMap_ReturnSales(totalQianHuoSkuStatusUPidAndCountMap);
        rebuildList_getTotalQianHuoSkuStatusUPidAndCountMap_DingHuo(totalQianHuoSkuStatusUPidAndCountMap);

        for (Iterator<Map.Entry<String, String>> iterator = totalQianHuoSkuStatusUPidAndCountMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> item = iterator.next();
            if (Utils.obj2int(item.getValue(), 0) <= 0 && !isEnableQianHuoWithProductGroup)
            {
                iterator.remove();
            }
        }
        return totalQianHuoSkuStatusUPidAndCountMap;
    }

    /**
     * Adds every unit count of every reserve sub-row to the totals, whatever the row's use type.
     * For example, an existing 4 plus a reserve count of 3 becomes 7, and an absent key becomes 3.
     */
    private void rebuildList_getTotalQianHuoSkuStatusUPidAndCountMap_DingHuo(Map<String, String> totalQianHuoSkuStatusUPidAndCountMap) {
        ReserveManager_MPU manager = mFragment.getStateManager(ReserveManager_MPU.class);
        if(manager == null) return;
        List<OrderDetailProductEntity_MPU> groupEntityList = manager.getDetailList();
        if (groupEntityList == null || groupEntityList.size()<= 0) {
            return;
        }
        for (OrderDetailProductEntity_MPU groupEntity : groupEntityList) {
            List<OrderUseTypeDetailProduct_MPU> groupItems = groupEntity.getSubItems();
            if (groupItems == null || groupItems.isEmpty()) continue;
            for (OrderUseTypeDetailProduct_MPU groupItem : groupItems) {
                // The status part is always the literal "01" here, not the sub-row's own stock
                // status.
                String skuStatus = groupItem.getSKU() + "01";
                for (ProductUnit item : groupItem.getUnits()) {
                    String idNoUnit = skuStatus+ item.getProductID();
                    int returnSellCount = Utils.obj2int(totalQianHuoSkuStatusUPidAndCountMap.get(idNoUnit), 0)
                            + Utils.obj2int(item.getProductCount(), 0);
                    totalQianHuoSkuStatusUPidAndCountMap.put(skuStatus + item.getProductID(), NumberUtils.getInt(returnSellCount));
                }
            }
        }
    }

    /**
     * Same accumulation as for reserves, but limited to return-sales sub-rows with use type "02",
     * again under status "01".
     */
    private void rebuildList_getTotalQianHuoSkuStatusUPidAndCountMap_ReturnSales(Map<String, String> totalQianHuoSkuStatusUPidAndCountMap) {
        ReturnSalesManager_MPU manager = mFragment.getStateManager(ReturnSalesManager_MPU.class);
        if(manager == null) return;
        List<OrderDetailProductEntity_MPU> groupEntityList = manager.getDetailList();
        if (groupEntityList == null || groupEntityList.size()<= 0) {
            return;
        }
        for (OrderDetailProductEntity_MPU groupEntity : groupEntityList) {
            List<OrderUseTypeDetailProduct_MPU> groupItems = groupEntity.getSubItems();
            if (groupItems == null || groupItems.isEmpty()) continue;
            for (OrderUseTypeDetailProduct_MPU groupItem : groupItems) {
                //只统计用途为"02"的数据
                if (!"02".equals(groupItem.getUseTypeKey())) continue;
                String skuStatus = groupItem.getSKU() + "01";
                for (ProductUnit item : groupItem.getUnits()) {
                    String idNoUnit = skuStatus+ item.getProductID();
                    int returnSellCount = Utils.obj2int(totalQianHuoSkuStatusUPidAndCountMap.get(idNoUnit), 0)
                            + Utils.obj2int(item.getProductCount(), 0);
                    totalQianHuoSkuStatusUPidAndCountMap.put(skuStatus + item.getProductID(), NumberUtils.getInt(returnSellCount));
                }
            }
        }
    }

    /**
     * May be null, in which case stock labels stay empty and the stock request after adding
     * products is skipped.
     */
    public void setInterfaceGetMainWarehouseStock(InterfaceGetMainWarehouseStock interfaceGetMainWarehouseStock) {
        mInterfaceGetMainWarehouseStock = interfaceGetMainWarehouseStock;
    }
}
