/*
 * Maintains the m欠货清单GroupEntity section of the sell screen's expandable list, rebuilding its rows
 * from per-key counts summed from the customer warehouse, return sales details of use type "02"
 * and reserve details. A flag read once in the constructor picks between a per-SKU detail mode and
 * a product group mode, where ProductGroupInfo totals counts by unit name and tracks use counts
 * typed against them. Count edits pass a stock check and a group check before stock, group and
 * unit are changed, and then registered TextViews are rewritten. initAdapter must come before any
 * convert call, onPageSelected rebuilds the section, and onSave hands its sub items back to
 * SellManager_MPU.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Html;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.Runnable1;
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
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.HashMVListMap;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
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
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

/**
 * Not a view itself: SellAdapter_MPU calls the public convert methods for this section's rows, and
 * SellFragment_MPU supplies context, customer, price group and the state managers that the rebuild
 * reads.
 */
@SuppressWarnings("unchecked")
public class SellFragment_QianHuo_MPU
{
    private static final String TAG = "SellFragment_QianHuo";
    /**
     * Host fragment, used for context, dialogs, strings, the customer ID, the price customer group
     * ID and the SellManager_MPU, ReserveManager_MPU and ReturnSalesManager_MPU instances.
     */
    private final SellFragment_MPU mSellFragment;
    /**
     * Set only by initAdapter and null before that; every convert, delete and add path
     * dereferences it, so it must be set before the adapter binds any row.
     */
    private SellAdapter_MPU mAdapter;
    /**
     * Fixed at construction, so a later change in CM01_LesseeCM has no effect on this instance. It
     * selects the rebuild mode and also decides whether non-positive totals are dropped from the
     * combined count map.
     */
    private final boolean isEnableQianHuoWithProductGroup;

    //region=====================================欠货清单==MPU=====================================
    private final SellGroupEntity_MPU m欠货清单GroupEntity = new SellGroupEntity_MPU(SellGroupEntity_MPU.GROUP_TAG_OWE);
    /**
     * <欠货合计TextView, ProductGroupInfo>
     */
    private final HashMVListMap<TextView, ProductGroupInfo> mQianHuoViewAndProductGroupInfoMap = new HashMVListMap<>();
    /**
     * Mirror of mQianHuoViewAndProductGroupInfoMap for the views that show the use-count total;
     * both maps are walked by the count TextWatcher after a change, so every visible row of the
     * same group gets new totals without a full rebind.
     */
    private final HashMVListMap<TextView,ProductGroupInfo> mHuanHuoViewAndProductGroupInfoMap = new HashMVListMap<>();

    /**
     * Only stores the host and reads the mode flag; the adapter and the section data arrive later
     * through initAdapter and initData.
     */
    public SellFragment_QianHuo_MPU(SellFragment_MPU sellFragment_mpu)
    {
        mSellFragment = sellFragment_mpu;
        isEnableQianHuoWithProductGroup = CM01_LesseeCM.isEnableQianHuoWithProductGroup();
    }

    /**
     * Binds a group header row in product group mode: name, the add-product button, a detail
     * popup, and the two total lines, which are registered so later edits can rewrite them in
     * place.
     */
    public void convertProductGroup(final BaseViewHolder helper, MultiItemEntity item)
    {
        final OrderDetailProductEntity_MPU groupEntity = (OrderDetailProductEntity_MPU) item;
        final ProductGroupInfo productGroupInfo = groupEntity.getProductGroupInfo();
        // The top divider is shown only when this row sits directly after its parent's position,
        // so only the first row under the section draws it.
        helper.setGone(R.id.topLine, helper.getAdapterPosition() != mAdapter.getParentPosition(item) + 1);
        helper.setText(R.id.txvName, groupEntity.getSKUName());
        // Opens the SKU+status picker for this group; chosen entries become new child rows under
        // this header.
        helper.getView(R.id.btnAddProduct2).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
        {
            @Override
            protected void onClickEx(View oAddProductButton)
            {
                LogEx.i(TAG, "用户点击了添加还货产品功能");
                convertProductGroup_onAddProductClick(groupEntity, productGroupInfo);
            }
        });

        // Shows the per-SKU, per-unit breakdown of this group's counts in an OK-only message box.
        helper.getView(R.id.layoutInfo).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
        {
            @Override
            protected void onClickEx(View v)
            {
                MessageUtils.showOkMessageBox(mSellFragment,
                        TextUtils.getString(R.string.info_qian_huo_detail, groupEntity.getSKUName()), productGroupInfo.getTotalUnitAndCountDetailListDisplayText());
            }
        });

        // Registers the TextView under productGroupInfo before setting its text, so
        // requestViewList in the count watcher can find it when another row changes the group's
        // use counts.
        mQianHuoViewAndProductGroupInfoMap.bindView((TextView) helper.getView(R.id.txvInfo1), productGroupInfo);
        helper.setText(R.id.txvInfo1, convertProductGroup_getQianHuoInfo(productGroupInfo));
        mHuanHuoViewAndProductGroupInfoMap.bindView((TextView) helper.getView(R.id.txvInfo2), productGroupInfo);
        helper.setText(R.id.txvInfo2, convertProductGroup_getHuanHuoInfo(productGroupInfo));
    }

    /**
     * Binds a child row of a product group. The parent group entity is fetched by parent position,
     * and both total lines use the parent's ProductGroupInfo, so every child of one group shows
     * the same totals as its header.
     */
    public void convertProductGroupItem(BaseViewHolder helper, MultiItemEntity item)
    {
        final OrderUseTypeDetailProduct_MPU useTypeEntity = ((OrderUseTypeDetailProduct_MPU) item);
        final OrderDetailProductEntity_MPU groupEntity = (OrderDetailProductEntity_MPU) mAdapter.getItem(mAdapter.getParentPosition(item));
        helper.setGone(R.id.topLine, helper.getAdapterPosition() != mAdapter.getParentPosition(item) + 1);
        // Labels the row with its stock status through StockStatusEnum.
        StockStatusEnum.initTextView((TextView) helper.getView(R.id.tvProductStatus),useTypeEntity.getStockStatus());
        helper.setText(R.id.tvProductName, TextUtils.valueOfNoNull(useTypeEntity.getSKUName()));

        // Deletion asks for confirmation first; the positive button hands off to
        // convertProductGroupItem_onDeleteClick, which releases the row's counts before removing
        // it.
        helper.getView(R.id.ivDelete).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
        {
            @Override
            protected void onClickEx(View v)
            {
                new AlertDialog.Builder(mSellFragment.requireContext())
                .setTitle(useTypeEntity.getSKUName())
                .setMessage(R.string.label_info_DeleteEnsure)
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener()
                {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which)
                    {
                        convertProductGroupItem_onDeleteClick(groupEntity, useTypeEntity);
                    }
                }).show();
            }
        });


        // Registered under the same ProductGroupInfo as the header, so an edit in any child row
        // refreshes the header and all sibling rows.
        mQianHuoViewAndProductGroupInfoMap.bindView((TextView) helper.getView(R.id.txvInfo1), groupEntity.getProductGroupInfo());
        helper.setText(R.id.txvInfo1, convertProductGroup_getQianHuoInfo(groupEntity.getProductGroupInfo()));
        helper.getView(R.id.txvInfo1).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
        {
            @Override
            protected void onClickEx(View v)
            {
                MessageUtils.showOkMessageBox(mSellFragment,
                        TextUtils.getString(R.string.info_qian_huo_detail, useTypeEntity.getSKUName()), groupEntity.getProductGroupInfo().getTotalUnitAndCountDetailListDisplayText());
            }
        });

        mHuanHuoViewAndProductGroupInfoMap.bindView((TextView) helper.getView(R.id.txvInfo2), groupEntity.getProductGroupInfo());
        helper.setText(R.id.txvInfo2, convertProductGroup_getHuanHuoInfo(groupEntity.getProductGroupInfo()));
        // Tapping the use-count line shows the same per-SKU breakdown of counts as the first line,
        // not a breakdown of use counts.
        helper.getView(R.id.txvInfo2).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
        {
            @Override
            protected void onClickEx(View v)
            {

                MessageUtils.showOkMessageBox(mSellFragment,
                        TextUtils.getString(R.string.info_qian_huo_detail, useTypeEntity.getSKUName()), groupEntity.getProductGroupInfo().getTotalUnitAndCountDetailListDisplayText());
            }
        });

        // Up to three unit slots each get a stock display and a count editor wired to stock and
        // group checks.
        convertProductGroupItem_Units(helper, groupEntity, useTypeEntity);

        convertProductGroupItem_Remark(helper, useTypeEntity);
    }

    /**
     * Shows or hides the remark editor depending on lessee configuration and keeps the typed text
     * in the row's entity.
     */
    private void convertProductGroupItem_Remark(BaseViewHolder helper, final OrderUseTypeDetailProduct_MPU useTypeEntity)
    {
        if (!CM01_LesseeCM.isNeedShowRemark4SellDetail())
        {
            helper.getView(R.id.layoutRemark).setVisibility(View.GONE);
        }
        else
        {
            helper.getView(R.id.layoutRemark).setVisibility(View.VISIBLE);
            final TextView etRemark = (TextView) helper.getView(R.id.etRemark);
            // The previous watcher is kept in the view's tag; rows are recycled, so without
            // removing it the old watcher would keep writing into the entity this view showed
            // before.
            TextWatcher remarkTextWatcher = (TextWatcher) etRemark.getTag();
            if(remarkTextWatcher != null){
                etRemark.removeTextChangedListener(remarkTextWatcher);
            }
            // Text is set after the old watcher is removed and before the new one is added, so
            // loading the stored remark does not fire setRemark on any entity.
            etRemark.setText(useTypeEntity.getRemark());
            remarkTextWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Every keystroke overwrites the entity's remark with the full current text.
                    useTypeEntity.setRemark(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s)
                {

                }
            };
            etRemark.setTag(remarkTextWatcher);
            etRemark.addTextChangedListener(remarkTextWatcher);
        }
    }

    /**
     * Fills the three fixed unit slots from the row's units in order; slots beyond the unit count
     * are hidden, and units beyond the third get no slot.
     */
    private void convertProductGroupItem_Units(BaseViewHolder helper, OrderDetailProductEntity_MPU groupEntity, OrderUseTypeDetailProduct_MPU useTypeEntity)
    {
        View[] unitViews = new View[]{helper.getView(R.id.layoutProductUnit0), helper.getView(R.id.layoutProductUnit1), helper.getView(R.id.layoutProductUnit2)};
        for (int i = 0; i < unitViews.length; i++)
        {
            View view = unitViews[i];
            if (useTypeEntity.getUnits().size() > i)
            {
                convertProductGroupItem_Units_initUnitView(helper, view, groupEntity, useTypeEntity, useTypeEntity.getUnits().get(i));
                view.setVisibility(View.VISIBLE);
            }
            else
            {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns a generic unit slot into a stock plus count editor: price and first info block are
     * hidden, the stock block is stretched, and minus, plus, focus and text listeners are bound to
     * this unit.
     */
    private void convertProductGroupItem_Units_initUnitView(final BaseViewHolder helper,
                                                            View view,
                                                            final OrderDetailProductEntity_MPU groupEntity,
                                                            final OrderUseTypeDetailProduct_MPU useTypeEntity,
                                                            final ProductUnit unit)
    {
        view.findViewById(R.id.layoutInfo1).setVisibility(View.GONE);
        view.findViewById(R.id.txvLabel1).setVisibility(View.GONE);
        view.findViewById(R.id.edtPrice).setVisibility(View.GONE);

        View layoutInfo3 = view.findViewById(R.id.layoutInfo3);
        layoutInfo3.setVisibility(View.VISIBLE);
        // Width 0 with weight 1 makes the stock block take all space the LinearLayout has left
        // after the other children.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutInfo3.getLayoutParams();
        layoutParams.weight = 1;
        layoutParams.width = 0;
        layoutInfo3.setLayoutParams(layoutParams);
        ((TextView)view.findViewById(R.id.txvLabel3)).setText(TextUtils.getString(R.string.z2223));
        TextView tvProductStock = ((TextView) view.findViewById(R.id.txvInfo3));
        tvProductStock.setMinEms(3);
        tvProductStock.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Shows the current warehouse count for this SKU, status and unit next to the unit name.
        tvProductStock.setText(convertProductGroupItem_Units_initUnitView_getStock(useTypeEntity.getStockStatus(), unit));

        final EditTextEx2 edtCount = (EditTextEx2) view.findViewById(R.id.edtCount);
        // The tag is the PID+status+use-type key built by OrderUseTypeDetailProduct_MPU for this
        // row.
        edtCount.setTag(OrderUseTypeDetailProduct_MPU.getPidStatusUseTypeAsKey(useTypeEntity));
        // Watchers from an earlier binding of this recycled view are dropped first; otherwise
        // setting the bound value would run an old watcher's stock and group checks against a
        // different row.
        edtCount.clearAllTextChangedListener();
        edtCount.setText(NumberUtils.getInt(TextUtils.valueOfNoNull(unit.getProductCount())));
        edtCount.addTextChangedListener(convertProductGroupItem_Units_initUnitView_getCountTextWatcher(helper, groupEntity, useTypeEntity, unit, edtCount));
        //获得焦点时数量为0则清空,方便输入
        edtCount.setOnFocusChangeListener((v, hasFocus) ->
        {
            if (hasFocus == false) return;
            EditTextEx2 edt = ((EditTextEx2) v);
            int countNew = Utils.obj2int(edt.getText().toString().trim(), 0);
            if (countNew == 0)
            {
                edt.setText("");
            }
        });

        // Minus hides the keyboard, then lowers the count by one only if it is above 0, so it
        // never goes negative; the setText triggers the count watcher, which applies the change.
        view.findViewById(R.id.btnMinus).setOnClickListener((view2) ->
        {
            SoftKeyboardUtils.hideAndClearFocus(mSellFragment.requireContext(), helper.getConvertView());
            int countNew = Utils.obj2int(edtCount, 0);
            if (countNew > 0)
            {
                countNew--;
                edtCount.setText(String.valueOf(countNew));
                edtCount.setSelection(edtCount.getText().toString().length());
            }
        });

        // Plus has no upper bound of its own; the count watcher rejects a value that stock or the
        // group cannot cover and restores the old count.
        view.findViewById(R.id.btnPlus).setOnClickListener((view2) ->
        {
            SoftKeyboardUtils.hideAndClearFocus(mSellFragment.requireContext(), helper.getConvertView());
            edtCount.setText(String.valueOf(Utils.obj2int(edtCount, 0) + 1));
            edtCount.setSelection(edtCount.getText().toString().length());
        });
    }

    /**
     * Builds the watcher that validates and applies a new count for one unit. Both checks run
     * before any state changes, so a rejected value leaves stock, group totals and the unit
     * untouched.
     */
    @NonNull
    private TextWatcher convertProductGroupItem_Units_initUnitView_getCountTextWatcher(final BaseViewHolder helper,
                                                                                       final OrderDetailProductEntity_MPU groupEntity,
                                                                                       final OrderUseTypeDetailProduct_MPU useTypeEntity,
                                                                                       final ProductUnit unit,
                                                                                       final EditTextEx2 edtCount)
    {
        return new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Text that does not parse falls back to 0, so clearing the field is treated as a
                // count of 0.
                int newCount = Utils.obj2int(s.toString(), 0);

                // Stock check first, passing the unit's stored count as the old value, so only the
                // difference has to be available.
                if (false == StockOperationPresentation_MPU.getInstance()
                        .isHadEnoughCount(useTypeEntity.getSKU(), useTypeEntity.getStockStatus(), unit.getProductID(), unit.getProductCountAsInt(), newCount))
                {
                    // Restoring the old text with all watchers detached keeps this watcher from
                    // re-entering on its own setText; it is then added back, since the clear
                    // removed it too.
                    edtCount.clearAllTextChangedListener();
                    // unit still holds the previous count here, because setProductCount runs only
                    // after both checks pass.
                    edtCount.setText(unit.getProductCount());
                    edtCount.setSelection(edtCount.getText().toString().length());
                    edtCount.addTextChangedListener(this);

                    ToastEx.show(mSellFragment.getString(R.string.label_InputOweGoodCountMore));
                    return;
                }

                ProductGroupInfo productGroupInfo = groupEntity.getProductGroupInfo();

                // Group check: with a group total of 5 boxes and 3 already used, 2 of them by this
                // row, typing 4 gives 3 - 2 + 4 = 5, which passes; typing 5 gives 6, which fails
                // and restores 2.
                if (false == productGroupInfo.isHadEnoughCount(unit.getProductUnit(), unit.getProductCountAsInt(), newCount))
                {
                    edtCount.clearAllTextChangedListener();
                    edtCount.setText(unit.getProductCount());
                    edtCount.setSelection(edtCount.getText().toString().length());
                    edtCount.addTextChangedListener(this);

                    ToastEx.show(mSellFragment.getString(R.string.label_info_ExceedGuantityGoods));
                    return;
                }

                // Commit order is stock, then group totals, then the unit's stored count, which
                // becomes the old value for the next edit.
                StockOperationPresentation_MPU.getInstance()
                        .changeUseCount(useTypeEntity.getSKU(), useTypeEntity.getStockStatus(), unit.getProductID(), unit.getProductCountAsInt(), newCount);
                productGroupInfo.changeUseCount(unit.getProductUnit(), unit.getProductCountAsInt(), newCount);
                unit.setProductCount(String.valueOf(newCount));

                // Rewrites every registered total view of this group; entries that come back null
                // are skipped.
                mQianHuoViewAndProductGroupInfoMap.requestViewList(productGroupInfo, (view) ->
                {
                    if (view == null)
                    {
                        return;
                    }
                    view.setText(convertProductGroup_getQianHuoInfo(productGroupInfo));
                });
                mHuanHuoViewAndProductGroupInfoMap.requestViewList(productGroupInfo, (view) ->
                {
                    if (view == null)
                    {
                        return;
                    }
                    view.setText(convertProductGroup_getHuanHuoInfo(productGroupInfo));
                });
                //刷新其它行的合计显示及当前行的库存显示
                mAdapter.notifyDataSetChangedExceptMe(helper.getAdapterPosition());
                // Walks up from the count editor until an ancestor contains txvInfo3, which finds
                // the unit slot holding this editor's stock text.
                View unitLayout = (View) edtCount.getParent();
                while (unitLayout.findViewById(R.id.txvInfo3) == null)
                    unitLayout = (View) unitLayout.getParent();
                ((TextView) unitLayout.findViewById(R.id.txvInfo3)).setText(convertProductGroupItem_Units_initUnitView_getStock(useTypeEntity.getStockStatus(), unit));
            }
        };
    }

    /**
     * Returns the warehouse count for the unit's SKU, the given status and the unit's product ID,
     * followed by the unit name with no space between them; a count of 12 with unit "box" shows as
     * "12box".
     */
    private CharSequence convertProductGroupItem_Units_initUnitView_getStock(String stockStatus, ProductUnit unit)
    {
        return Html.fromHtml(String.format("<font color=\"#323232\">%s</font><font color=\"#787878\">%s</font>",
                NumberUtils.getInt(Integer.valueOf(StockOperationPresentation_MPU.getInstance().getCount(unit.getSKU(), stockStatus, unit.getProductID()))),
                TextUtils.valueOfNoNull(unit.getProductUnit())));
    }

    /**
     * Removes a child row and gives its counts back. The SKU+status is dropped from the selected
     * list first so it can be picked again, then each non-zero unit is set to 0 in stock and in
     * the group totals.
     */
    private void convertProductGroupItem_onDeleteClick(OrderDetailProductEntity_MPU groupEntity, OrderUseTypeDetailProduct_MPU useTypeEntity)
    {
        ProductGroupInfo productGroupInfo = groupEntity.getProductGroupInfo();

        groupEntity.removeSubItem(useTypeEntity);
        productGroupInfo.removeSelectedSkuStatus(useTypeEntity.getSKU() + useTypeEntity.getStockStatus());

        for (ProductUnit unit : useTypeEntity.getUnits())
        {
            // Units with a count of 0 hold nothing in stock or in the group, so they are skipped.
            if (unit.getProductCountAsInt() == 0)
            {
                continue;
            }
            // Group totals and the unit are reset only if the stock change to 0 succeeds, so the
            // three stay in step.
            if (StockOperationPresentation_MPU.getInstance()
                    .changeUseCount(unit.getSKU(), useTypeEntity.getStockStatus(), unit.getProductID(), unit.getProductCountAsInt(), 0))
            {
                productGroupInfo.changeUseCount(unit.getProductUnit(), unit.getProductCountAsInt(), 0);
                unit.setProductCount("0");
            }
        }

        // Removes the row from the adapter's flat data by its index there; the earlier
        // removeSubItem only detached it from the group entity.
        mAdapter.remove(mAdapter.getData().indexOf(useTypeEntity));
        mAdapter.notifyDataSetChangedSafety();
    }

    /**
     * Label followed by the group's use totals per unit name; null for a null group so
     * TextView.setText clears the view.
     */
    @Nullable
    private CharSequence convertProductGroup_getHuanHuoInfo(ProductGroupInfo productGroupInfo)
    {
        if(productGroupInfo == null)
        {
            return null;
        }
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append("合计已还货数量：");
        stringBuilder.append(productGroupInfo.getTotalUnitAndUseCountDisplayText());
        return stringBuilder;
    }

    /**
     * Same as the use-count text but built from the group's count totals.
     */
    @Nullable
    private CharSequence convertProductGroup_getQianHuoInfo(ProductGroupInfo productGroupInfo)
    {
        if(productGroupInfo == null)
        {
            return null;
        }
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append("合计欠货数量：");
        stringBuilder.append(productGroupInfo.getTotalUnitAndCountDisplayText());
        return stringBuilder;
    }


    /**
     * Asks for SKU+status entries of this group that are not yet selected and have stock. A null
     * or empty selection changes nothing; otherwise the entries are marked selected before rows
     * are added, so the next request leaves them out.
     */
    private void convertProductGroup_onAddProductClick(final OrderDetailProductEntity_MPU groupEntity,
                                                       final ProductGroupInfo productGroupInfo)
    {
        productGroupInfo.reqeustUnSelectedSkuStatusList(mSellFragment, true, null, newSkuStatusList -> {
            if (newSkuStatusList == null || newSkuStatusList.isEmpty())
            {
                return;
            }
            productGroupInfo.addSelectedSkuStatusList(newSkuStatusList);
            convertProductGroup_onAddProductClick_onNewSkuStatusListSelected_add2UiView(groupEntity, newSkuStatusList);
        });
    }


    /**
     * Creates one child row of use type "07" per chosen SKU+status and inserts it under the group
     * in both the entity and the adapter's flat data.
     */
    private void convertProductGroup_onAddProductClick_onNewSkuStatusListSelected_add2UiView(OrderDetailProductEntity_MPU groupEntity, List<String> newSkuStatusList)
    {
        // Every new row goes to parenPosition + 1, so rows chosen together end up above each other
        // in reverse order of the list.
        int parenPosition = mAdapter.getData().indexOf(groupEntity);
        OrderUseTypeDetailProduct_MPU subEntity = null;
        ProductSKUEntity.Dao skuDao = new ProductSKUEntity.Dao(mSellFragment.requireContext());
        for (String skuStatus : newSkuStatusList)
        {
            // The last two characters are the stock status and the rest is the SKU ID: "ABC01"
            // gives SKU "ABC" and status "01".
            String skuID = skuStatus.substring(0, skuStatus.length() - 2);
            String skuStatusName = skuStatus.substring(skuID.length());

            ProductSKUEntity skuEntity = skuDao.getEntity(skuID);
            if (skuEntity == null)
            {
                //如果MS06表中已经找不到对应的SKU信息，则直接跳过
                LogEx.w(TAG, "将新增加的欠货数据添加上时,从MS06获取不到对应的SKU信息,skuEntity == null", "skuStatus", skuStatus);
                continue;
            }

            ProductSKUStockEntity skuStockEntity = new ProductSKUStockEntity(skuEntity, skuStatusName);
            subEntity = OrderUseTypeDetailProduct_MPU.newInstance4ProductGroup("07",
                    OrderDetailProductEntity_MPU.newInstance(
                            skuStockEntity,
                            skuStockEntity.getStockStatus(),
                            mSellFragment.getCustomerID(),
                            mSellFragment.getProductPriceCustomerGroupdIdFinal()),
                    mSellFragment.getProductPriceCustomerGroupdIdFinal());

            groupEntity.addSubItem(subEntity);
            mAdapter.getData().add(parenPosition + 1, subEntity);
        }
        mAdapter.notifyDataSetChangedSafety();
        // Scrolls to the last row created; SKUs missing from the SKU table create no row.
        mAdapter.scrollToPositionWithOffsetSafety(subEntity);
    }

    /**
     * Gives back everything a section entry holds: each sub item restores its stock use and has
     * its unit counts set to "0". Entries in the section with the same SKU+status key as
     * groupEntity are then removed when a sub item reports no plan count.
     */
    private void delete(OrderDetailProductEntity_MPU groupEntity)
    {
        // An entry without sub items has nothing to restore.
        if (groupEntity.getSubItems() == null || groupEntity.getSubItems().isEmpty())
        {
            return;
        }
        List<OrderDetailProductEntity_MPU> listRemoving = new ArrayList<>();
        for (OrderUseTypeDetailProduct_MPU sub : groupEntity.getSubItems())
        {
            // Stock is restored before the counts are zeroed, so restoreStockCount still sees the
            // counts it has to give back.
            sub.restoreStockCount();
            for (ProductUnit unit : sub.getUnits())
            {
                unit.setProductCount("0");
            }
            // Matches are collected first and removed after the loop, because removing from the
            // section's list while iterating it would break the iteration.
            if (sub.isHadNoPlanCount() && !isEmpty())
            {
                for (OrderDetailProductEntity_MPU detail: m欠货清单GroupEntity.getSubItems())
                {
                    if(detail.getSKUAndStatusAsKey().equals(groupEntity.getSKUAndStatusAsKey())){
                        listRemoving.add(detail);
                    }
                }
            }
        }
        // A key can be collected once per matching sub item; removing the same object again just
        // finds nothing.
        if (!listRemoving.isEmpty() && !isEmpty())
        {
            for (OrderDetailProductEntity_MPU details: listRemoving)
            {
                m欠货清单GroupEntity.getSubItems().remove(details);
            }
        }
    }

    //endregion=====================================欠货清单==MPU=====================================
    //region=====================================感觉只需要被调用==MPU=============================
    public SellGroupEntity_MPU getGroupEntity()
    {
        // The section item that onPageSelected places into the adapter's data.
        return m欠货清单GroupEntity;
    }

    public void initAdapter(SellAdapter_MPU adapter)
    {
        // Must run before the adapter binds any row of this section, since every convert and edit
        // path uses mAdapter.
        this.mAdapter = adapter;
    }

    public void initData(SellManager_MPU sellManager)
    {
        // Seeds the section's children from the manager; the next onPageSelected rebuilds them
        // from current counts.
        m欠货清单GroupEntity.setSubItems(sellManager.getAlsoDataAndDetail());
    }

    public boolean isEmpty()
    {
        // Both null and empty sub item lists count as empty; onPageSelected adds the section only
        // when this is false.
        return m欠货清单GroupEntity.getSubItems() == null || m欠货清单GroupEntity.getSubItems().isEmpty();
    }

    public void onPageSelected(SellAdapter_MPU adapter, boolean isSell4PreOrder)
    {
        // Re-creates the section at the end of the adapter's data. Expansion state is read before
        // the rows are removed, so an expanded section comes back expanded.
        boolean isExpand = m欠货清单GroupEntity.isExpanded();
        final List<MultiItemEntity> data = adapter.getData();
        if (data.size() > 0)
        {
            // Everything from the section item to the end of the data is removed, which holds only
            // while the section and its expanded children are the last items.
            int position = adapter.getParentPosition(m欠货清单GroupEntity);
            if (position != -1)
            {
                List<MultiItemEntity> removeData = new ArrayList<>();
                for (int i = position; i < data.size(); i++)
                {
                    removeData.add(data.get(i));
                }
                data.removeAll(removeData);
            }
        }
        // Rebuilds the section's children from current counts before deciding whether to add it
        // back.
        rebuildList();
        if (!isEmpty())
        {
            adapter.getData().add(m欠货清单GroupEntity);
            // The flag is reset to collapsed because the children were removed from the data
            // above; expanding from that state inserts them again. A pre-order sale always
            // expands.
            if (isExpand || isSell4PreOrder)
            {
                m欠货清单GroupEntity.setExpanded(false);
                adapter.expandAll(adapter.getParentPosition(m欠货清单GroupEntity), false, false);
            }
        }
    }

    /**
     * Writes the section's current children back to the manager as its detail list.
     */
    public void onSave(SellManager_MPU sellManager)
    {
        //保存欠货信息
        sellManager.setAlsoDataAndDetail(m欠货清单GroupEntity.getSubItems());
        // Logs -1 when the section has no child list and the child count otherwise.
        LogEx.i(TAG, "m欠货清单GroupEntity.onSave=", m欠货清单GroupEntity.getSubItems() == null ? -1 : m欠货清单GroupEntity.getSubItems().size());
    }
    //endregion=====================================感觉只需要被调用==MPU============================

    //region=========================================欠货模块==PRIVATE==MPU==========================
    private void rebuildList()
    {
        // Builds the combined count map first: each key is SKU + two-character status + unit
        // product ID, and each value is a count string.
        Map<String, String> totalQianHuoSkuStatusUPidAndCountMap = rebuildList_getTotalQianHuoSkuStatusUPidAndCountMap();

        // The manager's detail list is the source that both modes update in place, so the rebuild
        // also changes what the manager holds.
        SellManager_MPU sellManager = mSellFragment.getStateManager();
        List<OrderDetailProductEntity_MPU> sourceDetailList = sellManager.getAlsoDataAndDetail();

        if (isEnableQianHuoWithProductGroup)
        {
            rebuildList_ProductGroupMode(totalQianHuoSkuStatusUPidAndCountMap, sourceDetailList);
        }
        else
        {
            rebuildList_ProductDetailMode(totalQianHuoSkuStatusUPidAndCountMap, sourceDetailList);
        }
    }

    /**
     * Detail mode: existing details are updated or removed first, and that step removes every key
     * it matches from the map. Each remaining key prefix becomes a new detail, and the section is
     * refilled from the updated list.
     */
    private void rebuildList_ProductDetailMode(Map<String, String> totalQianHuoSkuStatusUPidAndCountMap, List<OrderDetailProductEntity_MPU> sourceDetailList)
    {
        rebuildList_clearInvalidProductDetail(totalQianHuoSkuStatusUPidAndCountMap, sourceDetailList);

        //region 向UI中添加新的欠货数据
        List<String> skuStatusParsedList = new ArrayList<>();
        // Key prefixes are cut at a fixed length: a random UUID plus the two status characters. If
        // the UUID string is 32 characters long, the first 34 characters of every key are taken as
        // SKU+status.
        final int SKU_STATUS_WITH_UUID_LENGTH = (RandomUtils.getRrandomUUID() + "01").length();
        for (Map.Entry<String, String> skuCount : totalQianHuoSkuStatusUPidAndCountMap.entrySet())
        {
            String skuStatus = skuCount.getKey().substring(0, SKU_STATUS_WITH_UUID_LENGTH);
            // A SKU+status has one key per unit, so only its first key creates an item.
            if (skuStatusParsedList.contains(skuStatus))
            {
                continue;
            }
            skuStatusParsedList.add(skuStatus);
            OrderDetailProductEntity_MPU newQianHuoItem = rebuildList_addNewItems_getNewItem(totalQianHuoSkuStatusUPidAndCountMap, skuStatus);

            if (newQianHuoItem != null)
            {
                // Appending here grows the manager's own list, not a copy.
                List<OrderDetailProductEntity_MPU> items = sourceDetailList;
                items.add(newQianHuoItem);
            }
        }
        //endregion 向UI中添加新的欠货数据

        if (m欠货清单GroupEntity.getSubItems() != null)
        {
            // The section is cleared and refilled in full, so it mirrors the source list after
            // every rebuild.
            m欠货清单GroupEntity.getSubItems().clear();
        }
        for (OrderDetailProductEntity_MPU detail : sourceDetailList)
        {
            // Details with a blank stock status are logged and left out of the section but stay in
            // the source list.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(detail.getStockStatus()))
            {
                LogEx.e(TAG, "产品 StockStatus 为null", "ID=" + detail.getSKU() + ";名称=" + detail.getSKUName());
                continue;
            }
            m欠货清单GroupEntity.addSubItem(detail);
        }
    }

    /**
     * Product group mode: per-group totals are built from the map, existing group rows are kept or
     * removed against them, and groups not seen before are added as new rows at the top.
     */
    private void rebuildList_ProductGroupMode(Map<String, String> totalQianHuoSkuStatusUPidAndCountMap, List<OrderDetailProductEntity_MPU> sourceDetailList)
    {
        ArrayList<String> skuStatusList = new ArrayList<>();
        HashMap<KeyValueEntity, ProductGroupInfo> newProductGroupItemMap = new HashMap<>();

        rebuildList_ProductGroupMode_initData(totalQianHuoSkuStatusUPidAndCountMap, skuStatusList, newProductGroupItemMap);

        List<OrderDetailProductEntity_MPU> keepGroupItemList = new ArrayList<>();
        Map<KeyValueEntity, ProductGroupInfo> newQianHuoProductGroupItemMap = new HashMap<>();
        // Fills keepGroupItemList with surviving rows and leaves in newQianHuoProductGroupItemMap
        // only groups that have no row yet.
        rebuildList_clearInvalidProductGroup(sourceDetailList, newProductGroupItemMap, keepGroupItemList, newQianHuoProductGroupItemMap);
        for (Map.Entry<KeyValueEntity, ProductGroupInfo> keyValueEntityProductGroupInfoEntry : newQianHuoProductGroupItemMap.entrySet())
        {
            KeyValueEntity key = keyValueEntityProductGroupInfoEntry.getKey();
            ProductGroupInfo value = keyValueEntityProductGroupInfoEntry.getValue();
            //新增的分组插入到最前面
            keepGroupItemList.add(0,OrderDetailProductEntity_MPU.newInstanceAsProductGroup(key.getKey(), key.getValue(), value));
        }
        if(m欠货清单GroupEntity.getSubItems() != null){
            m欠货清单GroupEntity.getSubItems().clear();
        }
        for (OrderDetailProductEntity_MPU detail: keepGroupItemList)
        {
            m欠货清单GroupEntity.addSubItem(detail);
        }
    }

    /**
     * Finds the group for a SKU+status. In "ProductBelongKey" mode, matched without regard to
     * case, it comes from the SKU's belong key and name, and a missing SKU returns null; otherwise
     * it comes from MS292_ProductGroupSettingEntity.
     */
    @Nullable
    private KeyValueEntity rebuildList_ProductGroupMode_getGroupKeyAndName(String skuStatus)
    {
        String skuID = skuStatus.substring(0, skuStatus.length() - 2);
        if ("ProductBelongKey".equalsIgnoreCase(CM01_LesseeCM.isEnableQianHuoWithProductGroup_getQianHuoMode()))
        {
            ProductSKUEntity.Dao skuDao = new ProductSKUEntity.Dao(mSellFragment.requireContext());
            ProductSKUEntity skuEntity = skuDao.getEntity(skuID);
            if (skuEntity == null)
            {
                //如果MS06表中已经找不到对应的SKU信息，则直接跳过
                LogEx.w(TAG, "将新增加的欠货数据添加上时,从MS06获取不到对应的SKU信息,skuEntity == null", "skuStatus", skuStatus);
                return null;
            }
            return new KeyValueEntity(skuEntity.getProductBelongKey(), skuEntity.getProductBelongName());
        }
        return MS292_ProductGroupSettingEntity.DAO.getGroupKeyAndNameBySku(skuID);
    }

    /**
     * Groups the combined counts: each key is cut to its SKU+status prefix, mapped to a group, and
     * added to that group's ProductGroupInfo. SKUs with no group or a blank group key are skipped.
     */
    private void rebuildList_ProductGroupMode_initData(Map<String, String> totalQianHuoSkuStatusUPidAndCountMap, List<String> skuStatusList, Map<KeyValueEntity, ProductGroupInfo> newProductGroupItemMap)
    {
        final int SKU_STATUS_WITH_UUID_LENGTH = (RandomUtils.getRrandomUUID() + "01").length();
        for (Map.Entry<String, String> qianHuo : totalQianHuoSkuStatusUPidAndCountMap.entrySet())
        {
            String qianHuoSkuStatusAndProductUnitID = qianHuo.getKey();
            String qianHuoSkuStatus = qianHuoSkuStatusAndProductUnitID.substring(0, SKU_STATUS_WITH_UUID_LENGTH);
            if (skuStatusList.contains(qianHuoSkuStatus) == false)
            {
                skuStatusList.add(qianHuoSkuStatus);
            }
            KeyValueEntity groupKey = rebuildList_ProductGroupMode_getGroupKeyAndName(qianHuoSkuStatus);
            if (groupKey != null && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(groupKey.getKey()))
            {
                // SKUs share one ProductGroupInfo when their group keys are equal as map keys.
                ProductGroupInfo productGroupInfo = newProductGroupItemMap.get(groupKey);
                if(productGroupInfo == null)
                {
                    productGroupInfo = new ProductGroupInfo(groupKey);
                    newProductGroupItemMap.put(groupKey, productGroupInfo);
                }
                productGroupInfo.addCount(qianHuoSkuStatus, qianHuoSkuStatusAndProductUnitID, qianHuo.getValue());
            }
        }
        // Groups whose totals have no positive unit are dropped; in this mode zero and negative
        // counts survive the map filter and are removed only here.
        Iterator<Map.Entry<KeyValueEntity, ProductGroupInfo>> iterator = newProductGroupItemMap.entrySet().iterator();
        while (iterator.hasNext()){
            if(!iterator.next().getValue().isTotalHadCount()){
                iterator.remove();
            }
        }
    }

    /**
     * Builds a new detail with one sub item of use type "07" for a SKU+status, or null when the
     * SKU is gone. Plan counts are set on both levels from the map key SKU+status+unit product ID.
     */
    @Nullable
    private OrderDetailProductEntity_MPU rebuildList_addNewItems_getNewItem(Map<String, String> totalQianHuoSkuStatusUPidAndCountMap, String skuStatus)
    {
        // Same split as elsewhere: the last two characters are the status and the rest is the SKU
        // ID.
        String skuID = skuStatus.substring(0, skuStatus.length() - 2);
        String skuStatusName = skuStatus.substring(skuID.length());
        ProductSKUEntity.Dao skuDao = new ProductSKUEntity.Dao(mSellFragment.requireContext());
        ProductSKUEntity skuEntity = skuDao.getEntity(skuID);
        if (skuEntity == null)
        {
            //如果MS06表中已经找不到对应的SKU信息，则直接跳过
            LogEx.w(TAG, "将新增加的欠货数据添加上时,从MS06获取不到对应的SKU信息,skuEntity == null", "skuStatus", skuStatus);
            return null;
        }

        OrderDetailProductEntity_MPU detailEntity;
        OrderUseTypeDetailProduct_MPU subEntity;

        detailEntity = OrderDetailProductEntity_MPU.newInstance(skuEntity, skuStatusName,
                mSellFragment.getCustomerID(), mSellFragment.getProductPriceCustomerGroupdIdFinal());
        subEntity = OrderUseTypeDetailProduct_MPU.newInstance("07", detailEntity, mSellFragment.getProductPriceCustomerGroupdIdFinal());
        detailEntity.addSubItem(subEntity);

        for (ProductUnit unit : detailEntity.getUnits())//Detail的Unit
        {
            // A unit with no key in the map gets a null plan count.
            unit.setProductPlanCount(totalQianHuoSkuStatusUPidAndCountMap.get(skuStatus + unit.getProductID()));
        }
        for (ProductUnit unit : subEntity.getUnits())//UseType的Unit
        {
            unit.setProductPlanCount(totalQianHuoSkuStatusUPidAndCountMap.get(skuStatus + unit.getProductID()));
        }
        return detailEntity;
    }

    /**
     * 按最新的欠货数量更新已有欠货明细的计划数量,必要时下调还货数量;
     * 已无欠货数量的明细被删除。已处理的键从map中移除。
     */
    private void rebuildList_clearInvalidProductDetail(Map<String, String> totalQianHuoSkuStatusUPidAndCountMap, List<OrderDetailProductEntity_MPU> sourceDetailList)
    {
        // Details to remove are collected and removed after the loop, since sourceDetailList is
        // being iterated.
        List<OrderDetailProductEntity_MPU> itemDetailsNeedRemoved = new LinkedList<>();
        boolean isModified = false;
        for (OrderDetailProductEntity_MPU detailEntity : sourceDetailList)
        {
            List<OrderUseTypeDetailProduct_MPU> itemUseTypeEntities = detailEntity.getSubItems();
            if (itemUseTypeEntities == null || itemUseTypeEntities.isEmpty())
            {
                continue;
            }
            // Stays true only if every unit of every sub item has a new plan count of 0, and only
            // then is the detail removed.
            boolean isTotalPlanCountEqual0 = true;
            for (OrderUseTypeDetailProduct_MPU itemUserType : itemUseTypeEntities)
            {
                // Keys are SKU + stock status + unit product ID, the same shape as the combined
                // map's keys.
                String skuStatusNameAsKey = itemUserType.getSKU() + itemUserType.getStockStatus();
                List<ProductUnit> units = itemUserType.getUnits();
                for (int i = 0, size = units.size(); i < size; i++)
                {
                    ProductUnit productUnit = units.get(i);
                    String skuStatusUnitKey = skuStatusNameAsKey + productUnit.getProductID();
                    // Missing or unparsable plan counts read as 0, so a unit absent from the map
                    // reads as a new plan of 0.
                    int oldPlanCount = Utils.obj2int(productUnit.getProductPlanCount(), 0);
                    int newPlanCount = Utils.obj2int(totalQianHuoSkuStatusUPidAndCountMap.get(skuStatusUnitKey), 0);
                    if (newPlanCount != 0)
                    {
                        isTotalPlanCountEqual0 = false;
                    }
                    if (oldPlanCount != newPlanCount)
                    {
                        //欠货数量有变化:更新计划数量,若还货数量超出则下调为最新欠货数量
                        productUnit.setProductPlanCount(NumberUtils.getInt(newPlanCount));
                        // The detail's own units are updated by the same index as the sub item's
                        // units, so both lists must hold the units in the same order.
                        detailEntity.getUnits().get(i).setProductPlanCount(NumberUtils.getInt(newPlanCount));
                        int oldCount = Utils.obj2int(productUnit.getProductCount(), 0);
                        // Only units that already hold a count mark the data as changed; plan
                        // changes on untouched units raise no toast.
                        if (oldCount != 0)
                        {
                            isModified = true;
                            // The count is lowered only if the plan shrank below it: old plan 5,
                            // new plan 3 and count 4 sets the count to 3, while a count of 2 is
                            // left as it is.
                            if (newPlanCount < oldPlanCount && newPlanCount < oldCount)
                            {
                                if (!StockOperationPresentation_MPU.getInstance()
                                        .changeUseCount(itemUserType.getSKU(), itemUserType.getStockStatus(), productUnit.getProductID(), productUnit.getProductCountAsInt(), newPlanCount))
                                {
                                    LogEx.e(TAG, "理论上不存在", "最新欠货数 小于 原有欠货数 且 最新欠货数 小于 原有还货数 则将还货数 修改为 最新欠货数",
                                            "sku=", itemUserType.getSKU(), "StockStatus=", itemUserType.getStockStatus(), "pId=", productUnit.getProductID(), "oldCount=", productUnit.getProductCountAsInt(), "newCount=", newPlanCount);
                                }
                                // The unit is set to the new plan even when the stock change
                                // reports failure; that case is only logged.
                                productUnit.setProductCount(NumberUtils.getInt(Integer.valueOf(newPlanCount)));
                            }
                        }
                    }
                    // Removing each matched key leaves only keys with no existing detail, which
                    // the caller turns into new items.
                    totalQianHuoSkuStatusUPidAndCountMap.remove(skuStatusUnitKey);
                }
            }
            if (isTotalPlanCountEqual0)
            {
                itemDetailsNeedRemoved.add(detailEntity);
            }
        }
        for (OrderDetailProductEntity_MPU detail : itemDetailsNeedRemoved)
        {
            // delete gives back stock use before the detail leaves the source list.
            delete(detail);
            sourceDetailList.remove(detail);
        }
        // One toast for the whole pass, shown only when at least one unit holding a count had its
        // plan changed.
        if (isModified)
        {
            ToastEx.show(R.string.info_OweGgoodsDataSubjectChange);
        }
    }

    /**
     * 删除已不存在欠货的分组,以及已还货数量超过最新欠货数量的分组;
     * 保留的分组放入keepGroupItemList,尚未出现过的新分组留在newQianHuoProductGroupItemMap中。
     */
    private void rebuildList_clearInvalidProductGroup(List<OrderDetailProductEntity_MPU> sourceDetailList,
                                         Map<KeyValueEntity,ProductGroupInfo> newProductGroupItemMap,
                                         List<OrderDetailProductEntity_MPU> keepGroupItemList,
                                         Map<KeyValueEntity, ProductGroupInfo> newQianHuoProductGroupItemMap)
    {
        // Starts with every new group and removes each one an existing row matches, so what is
        // left has no row yet.
        newQianHuoProductGroupItemMap.putAll(newProductGroupItemMap);

        boolean isHaveModified = false;
        Iterator<OrderDetailProductEntity_MPU> iterator = sourceDetailList.iterator();
        while (iterator.hasNext())
        {
            OrderDetailProductEntity_MPU old = iterator.next();
            // Existing rows are matched to new totals by a KeyValueEntity built from the row's
            // getSKU() and getSKUName().
            KeyValueEntity oldGroupKey = new KeyValueEntity(old.getSKU(), old.getSKUName());
            ProductGroupInfo newItem = newProductGroupItemMap.get(oldGroupKey);
            // No new totals for this group: its use is given back and the row leaves the source
            // list.
            if (newItem == null)
            {
                //该分组当前已无欠货
                isHaveModified = true;
                delete(old);
                iterator.remove();
            }
            else
            {
                newQianHuoProductGroupItemMap.remove(oldGroupKey);
                keepGroupItemList.add(old);
                ProductGroupInfo oldQianHuoGroup = old.getProductGroupInfo();
                // The row keeps its use counts but its count totals and per-SKU breakdown are
                // replaced by the new ones.
                oldQianHuoGroup.setCount(newItem);
                Iterator<Map.Entry<String, Integer>> unitIt = oldQianHuoGroup.getTotalUnitNameAndUseCountMap().entrySet().iterator();
                while (unitIt.hasNext())
                {
                    Map.Entry<String, Integer> oldUnitName_UseCount = unitIt.next();
                    String oldUnitName = oldUnitName_UseCount.getKey();
                    int oldUserCount = Utils.obj2int(oldUnitName_UseCount.getValue());
                    int newUserCount = newItem == null ? 0 : newItem.getQianHuoCountByUnitName(oldUnitName);
                    // If the use of any unit name now exceeds its new total, the whole group is
                    // cleared: use 4 boxes with a new total of 3 gives 3 - 4 < 0.
                    if (newUserCount - oldUserCount < 0)
                    {
                        //已还货数量超过最新欠货数量,清空该分组的还货
                        isHaveModified = true;
                        delete(old);
                        iterator.remove();
                        oldQianHuoGroup.getTotalUnitNameAndUseCountMap().clear();
                        // The outer iterator has already removed the row, so the unit loop stops
                        // here.
                        break;
                    }
                }
            }
        }
        if (isHaveModified)
        {
            // Shown once per pass, as a long toast, if any group was removed or cleared.
            ToastEx.makeTextAndShowLong(R.string.info_OweGgoodsDataSubjectChange);
        }
    }

    /**
     * Starts from the customer warehouse counts and adds return sales and reserve counts to the
     * same keys. In detail mode keys with a total of 0 or less are dropped; in group mode they
     * stay, and initData filters groups instead.
     */
    private Map<String, String> rebuildList_getTotalQianHuoSkuStatusUPidAndCountMap()
    {
        //客户仓库中的欠货数量,再累加退货及订货中的对应数量
        Map<String, String> allSkuStatusUPidAndCountMap = ProductSKUStockEntity.Dao.getSkuStatusUPidAndCountMapInCustomerWarehouse(mSellFragment.getCustomerID());
        rebuildList_getTotalQianHuoSkuStatusUPidAndCountMap_ReturnSales(allSkuStatusUPidAndCountMap);
        rebuildList_getTotalQianHuoSkuStatusUPidAndCountMap_DingHuo(allSkuStatusUPidAndCountMap);
        Iterator<Map.Entry<String, String>> caches = allSkuStatusUPidAndCountMap.entrySet().iterator();
        while (caches.hasNext())
        {
            if (Utils.obj2int(caches.next().getValue(), 0) <= 0 && !isEnableQianHuoWithProductGroup)
            {
                caches.remove();
            }
        }
        return allSkuStatusUPidAndCountMap;
    }

    /**
     * 预订单欠货信息
     */
    private void rebuildList_getTotalQianHuoSkuStatusUPidAndCountMap_DingHuo(Map<String, String> allSkuStatusUPidAndCountMap)
    {
        // Adds each reserve unit's count to the key built with status "01" and the unit product
        // ID, whatever stock status the reserve row has.
        ReserveManager_MPU reserveManager_mpu = mSellFragment.getStateManager(ReserveManager_MPU.class);
        List<OrderDetailProductEntity_MPU> reserveGroupEntities = reserveManager_mpu.getDetailList();
        if (reserveGroupEntities != null && reserveGroupEntities.size() > 0)
        {
            for (OrderDetailProductEntity_MPU reserveEntity : reserveGroupEntities)
            {
                List<OrderUseTypeDetailProduct_MPU> reserveSubEntities = reserveEntity.getSubItems();
                if (reserveSubEntities == null || reserveSubEntities.isEmpty())
                {
                    continue;
                }
                for (OrderUseTypeDetailProduct_MPU reserveSubEntity : reserveSubEntities)
                {
                    String skuStatusUseTypeAsKey = reserveSubEntity.getSKU() + "01";
                    for (ProductUnit unit : reserveSubEntity.getUnits())
                    {
                        int oldCount = Utils.obj2int(allSkuStatusUPidAndCountMap.get(skuStatusUseTypeAsKey + unit.getProductID()), 0);
                        // Counts are summed as ints and stored back as strings: a stored "3" plus
                        // a reserve count of 2 becomes 5.
                        int newCount = Utils.obj2int(unit.getProductCount(), 0) + oldCount;
                        allSkuStatusUPidAndCountMap.put(skuStatusUseTypeAsKey + unit.getProductID(), NumberUtils.getInt(newCount));
                    }
                }
            }
        }
    }

    /**
     * 累加退货明细中使用类型为"02"的数量
     */
    private void rebuildList_getTotalQianHuoSkuStatusUPidAndCountMap_ReturnSales(Map<String, String> allSkuStatusUPidAndCountMap)
    {
        // Only return sales sub items with use type "02" contribute, and their counts go to status
        // "01" keys like reserve counts.
        ReturnSalesManager_MPU returnSalesManager_mpu = mSellFragment.getStateManager(ReturnSalesManager_MPU.class);
        List<OrderDetailProductEntity_MPU> returnSalesGroupEntities = returnSalesManager_mpu.getDetailList();
        if (returnSalesGroupEntities != null && returnSalesGroupEntities.size() > 0)
        {
            for (OrderDetailProductEntity_MPU returnSalesEntity : returnSalesGroupEntities)
            {
                List<OrderUseTypeDetailProduct_MPU> returnSalesSubEntities = returnSalesEntity.getSubItems();
                if (returnSalesSubEntities == null || returnSalesSubEntities.isEmpty())
                {
                    continue;
                }
                for (OrderUseTypeDetailProduct_MPU returnSalesSubEntity : returnSalesSubEntities)
                {
                    if ("02".equals(returnSalesSubEntity.getUseTypeKey()) == false)
                    {
                        continue;
                    }
                    // The status is fixed to "01" for every contributing row, so these counts
                    // merge with warehouse counts of that status.
                    String skuStatusUseTypeAsKey = returnSalesSubEntity.getSKU() + "01";
                    for (ProductUnit unit : returnSalesSubEntity.getUnits())
                    {
                        int oldCount = Utils.obj2int(allSkuStatusUPidAndCountMap.get(skuStatusUseTypeAsKey + unit.getProductID()), 0);
                        int newCount = Utils.obj2int(unit.getProductCount(), 0) + oldCount;
                        allSkuStatusUPidAndCountMap.put(skuStatusUseTypeAsKey + unit.getProductID(), NumberUtils.getInt(newCount));
                    }
                }
            }
        }

    }
    //endregion==================================欠货清单==PRIVATE==MPU=============================

    //region=========================================产品分组模式=================================
    public static class ProductGroupInfo
    {
        /**
         * Group key and display name; when null, getCouldSelectedSkuAndNameList shows a toast and
         * offers nothing.
         */
        private final KeyValueEntity mGroupKeyAndName;
        /**
         * SKU ID to name, filled by addCount and by getCouldSelectedSkuStatusList; read by
         * getSkuName when building picker entries.
         */
        private final Map<String, String> mSkuAndNameMap = new HashMap<>();
        /**
         * 订单欠货数量统计数据(用于列表展示等)
         * <unitName, Count>
         */
        private final Map<String, Integer> mTotalUnitNameAndCountMap = new LinkedHashMap<>();
        /**
         * 订单还货数量统计数据(用于计算等)
         * <unitName, UseCount>
         */
        private final Map<String, Integer> mTotalUnitNameAndUseCountMap = new LinkedHashMap<>();
        /**
         * <skuName, <unitName, Count>>
         */
        private final List<String> mSelectedSkuStatusListPlaceholderUnused = null;
        /**
         * Filled by addCount with an insertion-ordered map per SKU name, replaced by setCount, and
         * read only by getTotalUnitAndCountDetailListDisplayText.
         */
        private final Map<String, Map<String, Integer>> mSkuNameAndUnitCountMap = new HashMap<>();
        /**
         * 已选择的产品SKUStatus列表,元素为：
         * SkuID + StockStatus
         */
        private final List<String> mSelectedSkuStatusList = new ArrayList<>();

        /**
         * Only stores the key; totals start empty and are filled through addCount or setCount.
         */
        public ProductGroupInfo(KeyValueEntity productGroupKeyAndName)
        {
            mGroupKeyAndName = productGroupKeyAndName;
        }

        /**
         * Adds one map entry to the group totals. The unit ID is what follows SKU+status in the
         * key, and it is turned into a unit name through the SKU's unit table; an unknown unit ID
         * adds nothing.
         */
        public void addCount(String skuStatus, String skuStatusAndUnitKey, String countStr)
        {
            int count = Utils.obj2int(countStr);

            String skuID = skuStatus.substring(0, skuStatus.length() - 2);
            String unitID = skuStatusAndUnitKey.substring(skuStatus.length());
            Map<String, ProductUnitEntity> unitMap = new ProductUnitEntity.Dao().getUnitIdAndUnitMap(skuID);
            ProductUnitEntity unitEntity = unitMap.get(unitID);
            if (unitEntity == null)
            {
                return;
            }
            String unitName = unitEntity.getUnit();
            // A unit entry whose ID equals the SKU ID supplies the product name; without one, the
            // SKU ID serves as the name.
            ProductUnitEntity skuEntity = unitMap.get(skuID);
            String skuName = skuEntity == null ? skuID : skuEntity.getProductName();
            mSkuAndNameMap.put(skuID, skuName);
            Map<String, Integer> skuUnitCountMap = mSkuNameAndUnitCountMap.get(skuName);

            // On a SKU's first entry, every unit of that SKU gets a slot, 0 except the unit being
            // added, so the breakdown lists all units in table order.
            if (skuUnitCountMap == null)
            {
                skuUnitCountMap = new LinkedHashMap<>();
                mSkuNameAndUnitCountMap.put(skuName, skuUnitCountMap);
                for (ProductUnitEntity unitEntity2 : unitMap.values())
                {
                    skuUnitCountMap.put(unitEntity2.getUnit(), unitID.equals(unitEntity2.getProductID()) ? count : 0);
                }
            }
            else
            {
                Integer exist = skuUnitCountMap.get(unitName);
                skuUnitCountMap.put(unitName, (exist == null ? 0 : exist) + count);
            }

            // Totals are keyed by unit name across SKUs: 2 boxes of one SKU and 3 boxes of another
            // give a box total of 5.
            Integer existWholeCount = mTotalUnitNameAndCountMap.get(unitName);
            mTotalUnitNameAndCountMap.put(unitName, (existWholeCount == null ? 0 : existWholeCount) + count);
        }

        /**
         * Null or empty input changes nothing; entries are appended without a duplicate check.
         */
        public void addSelectedSkuStatusList(@Nullable List<String> newSkuStatusList)
        {
            if (newSkuStatusList == null || newSkuStatusList.isEmpty())
            {
                return;
            }
            this.mSelectedSkuStatusList.addAll(newSkuStatusList);
        }

        /**
         * A count of 0 changes nothing; a total that reaches 0 is removed instead of being stored.
         */
        public void addUseCount(String unitName, int count)
        {
            if (count == 0)
            {
                return;
            }
            int newCount = Utils.obj2int(this.mTotalUnitNameAndUseCountMap.get(unitName)) + count;
            if (newCount == 0)
            {
                this.mTotalUnitNameAndUseCountMap.remove(unitName);
            }
            else
            {
                this.mTotalUnitNameAndUseCountMap.put(unitName, newCount);
            }
        }

        /**
         * Replaces one row's share of the use total. An equal count is a no-op that succeeds;
         * otherwise, if isHadEnoughCount allows it, the old count is subtracted and the new one
         * added, as with use 3 including 2 from this row and a new count of 4, which gives 5.
         */
        public boolean changeUseCount(String unitName, int origanCount, int newCount)
        {
            if (newCount == origanCount)
            {
                return true;
            }
            else
            {
                if (isHadEnoughCount(unitName, origanCount, newCount))//需要考虑数量够改的情况
                {
                    if (origanCount != 0)
                    {
                        subtractUseCount(unitName, origanCount);
                    }
                    if (newCount != 0)
                    {
                        addUseCount(unitName, newCount);
                    }
                    return true;
                }
            }
            // A refused change leaves the use totals as they were.
            return false;
        }

        /**
         * Lists every SKU of this group as ID and name, from product belong keys in
         * "ProductBelongKey" mode or from MS292_ProductGroupSettingEntity otherwise.
         */
        public List<KeyValueEntity> getCouldSelectedSkuAndNameList()
        {
            if (mGroupKeyAndName == null)
            {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1435));
                return new ArrayList<>();
            }
            if ("ProductBelongKey".equalsIgnoreCase(CM01_LesseeCM.isEnableQianHuoWithProductGroup_getQianHuoMode()))
            {
                return ProductEntity.ProductEntityDao.getSkuAndNameListByProductBelongKey(mGroupKeyAndName.getKey());
            }
            else
            {
                return MS292_ProductGroupSettingEntity.DAO.getSkuAndNameList(mGroupKeyAndName.getKey());
            }
        }


        /**
         * @param isNeedStockCount 是否需要限制可选库存不为0的SKU
         * @return 本分组下所有可选的SkuID + StockStatus(未排除已选择的)
         */
        private List<String> getCouldSelectedSkuStatusList(boolean isNeedStockCount)
        {
            // Each SKU's name is recorded while listing so getDisplayProductInfo can show it
            // later.
            List<KeyValueEntity> couldSelectedSkuAndNameList = getCouldSelectedSkuAndNameList();
            List<String> couldSelectedSkuStatusList = new ArrayList<>();
            for (KeyValueEntity couldSelectedSku : couldSelectedSkuAndNameList)
            {
                String skuID = couldSelectedSku.getKey();
                mSkuAndNameMap.put(skuID, couldSelectedSku.getValue());
                // With a stock limit, a SKU can give a "01" entry, a "03" entry, both or neither,
                // depending on isHadStock; without it, every SKU gives exactly one "01" entry.
                if (isNeedStockCount)
                {
                    if (StockOperationPresentation_MPU.getInstance().isHadStock(skuID, "01"))
                    {
                        couldSelectedSkuStatusList.add(skuID + "01");
                    }
                    if (StockOperationPresentation_MPU.getInstance().isHadStock(skuID, "03"))
                    {
                        couldSelectedSkuStatusList.add(skuID + "03");
                    }
                }
                else
                {
                    couldSelectedSkuStatusList.add(skuID + "01");
                }
            }
            return couldSelectedSkuStatusList;
        }

        /**
         * Builds the picker line for one SKU+status: a status badge, the bold SKU name, then one
         * line per unit with its barcode, optionally its stock count, and the unit name.
         */
        public CharSequence getDisplayProductInfo(String skuStatus, boolean isNeedShowStockCount)
        {
            StringBuilder stringBuilder = new StringBuilder();

            String skuID = skuStatus.substring(0, skuStatus.length() - 2);
            String status = skuStatus.substring(skuID.length());

            // The badge color is picked by the two-character status; statuses other than "01" and
            // "03" get plain text with no background.
            switch (skuStatus.substring(skuID.length()))
            {
                case "01":
                    stringBuilder.append("<span style='background-color:#45b64f; color:#FFFFFF;'>");
                    break;
                case "03":
                    stringBuilder.append("<span style='background-color:#f6872d; color:#FFFFFF;'>");
                    break;
                default:
                    stringBuilder.append("<span style='color:#323232;'>");
            }
            stringBuilder.append("&nbsp;");
            stringBuilder.append(StockStatusEnum.getStockStatusDisplayName(status));
            stringBuilder.append("&nbsp;</span>&nbsp;");

            stringBuilder.append("<font color='#323232'><b>");
            stringBuilder.append(getSkuName(skuID));
            stringBuilder.append("</b></font>");


            List<ProductUnitEntity> unitList = new ProductUnitEntity.Dao().getUnitList(skuID);
            for (ProductUnitEntity unit : unitList)
            {
                stringBuilder.append("<br/>");

                stringBuilder.append("<font color='#787878'><small>");
                stringBuilder.append(unit.getBarCode());
                stringBuilder.append("</small></font>");

                stringBuilder.append("　　");

                if (isNeedShowStockCount)
                {
                    // Stock counts above 0 are drawn in the darker color, and 0 or less in grey.
                    int stockCount = StockOperationPresentation_MPU.getInstance().getCount(skuID, status, unit.getProductID());
                    stringBuilder.append(stockCount > 0 ? "<font color='#323232'>" : "<font color='#787878'>");
                    stringBuilder.append(stockCount);
                    stringBuilder.append("</font>");
                }

                stringBuilder.append("<font color='#787878'><small>");
                stringBuilder.append(unit.getUnit());
                stringBuilder.append("</small></font>");
            }
            return Html.fromHtml(stringBuilder.toString());
        }

        /**
         * @param unitName 产品规格名称(一个产品通常有多个规格)
         */
        public int getQianHuoCountByUnitName(String unitName)
        {
            // The count total for a unit name across all SKUs of the group.
            return Utils.obj2int(this.mTotalUnitNameAndCountMap.get(unitName));
        }

        public CharSequence getSkuName(String skuID)
        {
            // Returns null for a SKU ID that neither addCount nor a picker listing has recorded.
            return mSkuAndNameMap.get(skuID);
        }

        public CharSequence getTotalUnitAndCountDetailListDisplayText()
        {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            // One line per SKU name, each followed by its unit counts; order follows the HashMap
            // and is unspecified.
            for (Map.Entry<String, Map<String, Integer>> skuNameCountMap : mSkuNameAndUnitCountMap.entrySet())
            {
                stringBuilder.append(Html.fromHtml(String.format("<b>%s</b>:　", skuNameCountMap.getKey())));
                stringBuilder.append(ProductUnit.getTotalUnitAndCountDisplayText(skuNameCountMap.getValue()));
                stringBuilder.append("\n");
            }

            return stringBuilder;
        }

        /**
         * 显示欠货合计数量
         */
        public CharSequence getTotalUnitAndCountDisplayText()
        {
            return ProductUnit.getTotalUnitAndCountDisplayText(mTotalUnitNameAndCountMap);
        }

        /**
         * 显示还货合计数量
         */
        public CharSequence getTotalUnitAndUseCountDisplayText()
        {
            return ProductUnit.getTotalUnitAndCountDisplayText(mTotalUnitNameAndUseCountMap);
        }

        /**
         * @return <unitName, UseCount>
         */
        public Map<String, Integer> getTotalUnitNameAndUseCountMap()
        {
            // Returns the live map, not a copy; clearInvalidProductGroup iterates and clears it
            // directly.
            return mTotalUnitNameAndUseCountMap;
        }

        /**
         * @return
         * 得到未被选择的结果
         */
        public List<String> getUnSelectedSkuStatusList(Context context, boolean isNeedStockCount)
        {
            // All candidates, with or without the stock limit, minus every entry already selected;
            // removeAll drops every occurrence of a selected entry.
            List<String> couldSelectedSkuStatusList = getCouldSelectedSkuStatusList(isNeedStockCount);
            couldSelectedSkuStatusList.removeAll(mSelectedSkuStatusList);
            return couldSelectedSkuStatusList;
        }

        /**
         * @param unitName 产品规格名称(一个产品通常有多个规格)
         */
        public int getUseCount(String unitName)
        {
            // The use total for a unit name, or whatever Utils.obj2int gives for a missing entry.
            return Utils.obj2int(this.mTotalUnitNameAndUseCountMap.get(unitName));
        }

        /**
         * A lower or equal count is always allowed. A higher one is applied to the use totals for
         * the check and then reverted, so the map ends as it began: with a total of 5, use 3 and
         * an old count of 2, a new count of 4 passes and 5 fails.
         */
        public boolean isHadEnoughCount(String unitName, int origanCount, int newCount)
        {
            if (newCount == origanCount)
            {
                return true;
            }
            else
            {
                if (newCount - origanCount < 0)
                {
                    return true;
                }
                else
                {
                    boolean isHadEnoughCount = false;

                    //临时替换为新数量后计算,再还原
                    if (origanCount != 0)
                    {
                        subtractUseCount(unitName, origanCount);
                    }
                    if (newCount != 0)
                    {
                        addUseCount(unitName, newCount);
                    }

                    final int qianHuoCount = getQianHuoCountByUnitName(unitName);
                    final int useCount = getUseCount(unitName);
                    // Compares against the count total of the same unit name, so the limit covers
                    // all SKUs of the group that share that name.
                    isHadEnoughCount = qianHuoCount - useCount >= 0;

                    // Reverts in the opposite order from the apply, so totals that were removed at
                    // 0 are recreated correctly.
                    if (newCount != 0)
                    {
                        subtractUseCount(unitName, newCount);
                    }
                    if (origanCount != 0)
                    {
                        addUseCount(unitName, origanCount);
                    }

                    return isHadEnoughCount;
                }

            }
        }

        /**
         * @return 是否有欠货
         */
        public boolean isTotalHadCount()
        {
            // True as soon as one unit name has a positive total; an empty map gives false.
            for (Map.Entry<String, Integer> unitCount : this.mTotalUnitNameAndCountMap.entrySet())
            {
                if (Utils.obj2int(unitCount.getValue()) > 0)
                {
                    return true;
                }
            }
            return false;
        }

        public void removeSelectedSkuStatus(String key)
        {
            // List.remove(Object) drops only the first matching entry, so a SKU+status added twice
            // needs two removals.
            mSelectedSkuStatusList.remove(key);
        }

        /**
         * @param isNeedLimitStockCount 是否需要限制可选库存不为0的SKU
         */
        public void reqeustUnSelectedSkuStatusList(final VSfaBaseFragment fragment, final boolean isNeedLimitStockCount, @Nullable final Runnable1<List<String>> onBeforeShowDialog, @NonNull final MessageUtils.OnMultiItemsSelectedListener<String> onOkClicked)
        {
            fragment.showWaitingView(R.string.info_requesting_warehourse_stock_count);
            new ParallelAsyncTask<Void, Void, List<String>>()
            {
                @Override
                protected List<String> doInBackground(Void[] params)
                {
                    // Database and stock lookups run in doInBackground; onBeforeShowDialog also
                    // runs there, on the worker thread, and only when the list is not empty.
                    List<String> couldSelectedStockTypedList = ProductGroupInfo.this.getUnSelectedSkuStatusList(fragment.requireContext(), isNeedLimitStockCount);
                    if (couldSelectedStockTypedList.isEmpty())
                    {
                        return null;
                    }
                    if (onBeforeShowDialog != null)
                    {
                        onBeforeShowDialog.run(couldSelectedStockTypedList);
                    }
                    return couldSelectedStockTypedList;
                }

                @Override
                protected void onPostExecute(List<String> couldSelectedStockTypedList)
                {
                    // An empty list comes back as null, so the waiting view is hidden and a toast
                    // shown instead of an empty dialog.
                    if (couldSelectedStockTypedList == null)
                    {
                        fragment.hideWaitingView();
                        ToastEx.show(TextUtils.getString(R.string.p1380));
                        return;
                    }
                    MessageUtils.showMultiChoiceListDialog(
                            fragment.requireContext(),
                            TextUtils.getString(R.string.info_choose_huan_sku),
                            couldSelectedStockTypedList,
                            null,
                            (skuStatus) -> ProductGroupInfo.this.getDisplayProductInfo(skuStatus, isNeedLimitStockCount),
                            String::equals,
                            onOkClicked
                    );
                    // The waiting view is hidden only after the dialog has been shown.
                    fragment.hideWaitingView();
                }
            }.execute();
        }

        /**
         * Replaces count totals and the per-SKU breakdown with newItem's, or empties them for
         * null; use totals and the selected list stay. putAll copies map entries, so the inner
         * per-SKU maps are shared with newItem.
         */
        public void setCount(ProductGroupInfo newItem)
        {
            mTotalUnitNameAndCountMap.clear();
            mSkuNameAndUnitCountMap.clear();
            if (newItem == null)
            {
                return;
            }
            mTotalUnitNameAndCountMap.putAll(newItem.mTotalUnitNameAndCountMap);
            mSkuNameAndUnitCountMap.putAll(newItem.mSkuNameAndUnitCountMap);
        }

        /**
         * Mirror of addUseCount: 0 is a no-op, a total that reaches 0 is removed, and a total
         * below 0 is stored as it is.
         */
        public void subtractUseCount(String unitName, int count)
        {
            if (count == 0)
            {
                return;
            }
            int newCount = Utils.obj2int(this.mTotalUnitNameAndUseCountMap.get(unitName)) - count;
            if (newCount == 0)
            {
                this.mTotalUnitNameAndUseCountMap.remove(unitName);
            }
            else
            {
                this.mTotalUnitNameAndUseCountMap.put(unitName, newCount);
            }
        }
    }
    //endregion=======================================产品分组模式=================================
}
