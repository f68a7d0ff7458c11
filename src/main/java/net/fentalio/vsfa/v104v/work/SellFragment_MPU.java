/*
 * Runs the sales step of a work flow, showing a sale group and an owe group in one expandable list
 * with an order remark footer and a running total. Both groups and the selected-key list are
 * created once per fragment and passed to the search bar and owe helpers, so edits made by those
 * helpers land directly in the adapter data. Saved state is loaded into the groups before the view
 * is built. Totals are recomputed on list changes and when the keyboard hides. onSave writes
 * everything back to the state manager.
 */
package net.fentalio.vsfa.v104v.work;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity_MPU;
import net.fentalio.vsfa.v002v.entity.UseTypeHelper;
import net.fentalio.vsfa.v003v.component.RecyclerViewAdapterDataOnAnythingChangedObserver;
import net.fentalio.vsfa.v008v.utils.KeyBordStateUtil;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class SellFragment_MPU extends WorkBaseScanFragment<SellManager_MPU> {
    /**
     * Each key is a SKU joined to its stock status; the list is rebuilt in initData, shared with
     * the search bar and trimmed when a product is deleted.
     */
    private final ArrayList<String> mSelecedProductIdAndStatusKeys = new ArrayList<>();
    /**
     * The sale group is always the first entry of the adapter data; the owe group below is added
     * only while it has items.
     */
    private final SellGroupEntity_MPU m销售清单GroupEntity = new SellGroupEntity_MPU(SellGroupEntity_MPU.GROUP_TAG_SELL);
    private final SellGroupEntity_MPU m欠货清单GroupEntity = new SellGroupEntity_MPU(SellGroupEntity_MPU.GROUP_TAG_OWE);
    private SellAdapter_MPU mListAdapter;
    private EditText edtOrderMark;
    /**
     * Inflated lazily without a parent, and the same EditText is used both as the list footer and
     * as the source of the saved remark.
     */
    private EditText getOrderRemarkView() {
        if(edtOrderMark == null){
            edtOrderMark = LayoutInflater.from(getContext()).inflate(R.layout.remark_view, null, false).findViewById(R.id.etOrderMark);
        }
        return edtOrderMark;
    }

    /**
     * Built at field initialization so the helpers hold the very same group and key list instances
     * as this fragment.
     */
    private final SellFragment_SearchBar_MPU mSellFragment_SearchBar = new SellFragment_SearchBar_MPU(this, m销售清单GroupEntity, mSelecedProductIdAndStatusKeys);
    private final SellFragment_QianHuo_MPU mSellFragment_QianHuo = new SellFragment_QianHuo_MPU(this, m欠货清单GroupEntity);
    private TextView txvTotalAmount;
    @Nullable
    private CheckBox ckbShiFen;
    @NonNull
    public String getOrderType(){
        // The checkbox is only looked up when IS_DEV_FOR_JMLM is set, so other builds always get
        // "01".
        return ckbShiFen != null && ckbShiFen.isChecked() ? "02" : "01";
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initData must run first so the groups already hold saved data when initView builds the
        // adapter from them.
        initData();
        return initView(inflater, container);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mSellFragment_SearchBar.onActivityResult(requestCode, resultCode, data);
    }

    private View initView(LayoutInflater inflater, ViewGroup container) {
        View path1 = inflater.inflate(R.layout.new_work_sell, container, false);
        mSellFragment_SearchBar.initView_SearchBar(path1);
        initView_List(path1);
        initView_StatusBar(path1);
        if(BuildConfig.IS_DEV_FOR_JMLM) {
            initView_WhenOnJMLM(path1);
        }
        return path1;
    }

    private void initView_WhenOnJMLM(View path1) {
        ((CheckBox)(ckbShiFen= path1.findViewById(R.id.ckbShiFen))).setVisibility(View.VISIBLE);
        // Restores the checked state from the order type saved by onSave.
        ckbShiFen.setChecked("02".equals(getStateManager().getOrderType()));
    }

    private final KeyBordStateUtil.onKeyBordStateListener mOnKeyBordStateListener = new KeyBordStateUtil.onKeyBordStateListener() {
        @Override
        public void onSoftKeyBoardShow(int softKeysHeight) {

        }

        @Override
        public void onSoftKeyBoardHide() {
            // Recomputes the total 200 ms after the keyboard hides, and does nothing if the view
            // is already gone.
            if (getView() != null)
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SellFragment_MPU.this.refresh各种统计金额();
                    }
                }, 200);
        }
    };

    private void initView_StatusBar(View path1) {
        this.txvTotalAmount = path1.findViewById(R.id.txvTotalAmount);
        // Shows the initial total; txvTotalAmount must be assigned first or the refresh returns
        // early.
        refresh各种统计金额();
        new KeyBordStateUtil(getActivity()).addOnKeyBordStateListener(mOnKeyBordStateListener);
    }

    private void initView_List(View path1) {
        mListAdapter = new SellAdapter_MPU(getActivity()) {
            @Override
            protected void onGroupExpanded(SellGroupEntity_MPU expandedItem) {
                // Expanding one group collapses the other, so this callback leaves at most one
                // group open.
                if(expandedItem.getSubTitle().equals(SellGroupEntity_MPU.GROUP_TAG_SELL)){
                    mListAdapter.collapseGroupEntity(m欠货清单GroupEntity);
                }else{
                    mListAdapter.collapseGroupEntity(m销售清单GroupEntity);
                }
            }

            @Override
            protected void onOrderDetailProductDeleted(OrderDetailProductEntity_MPU orderDetailProduct) {
                // Builds the key the same way as initData, so the removed entry matches.
                mSelecedProductIdAndStatusKeys.remove(orderDetailProduct.getSKU() + orderDetailProduct.getStockStatus());
            }
        };


        getOrderRemarkView().setText(getStateManager().getRemark());
        // Adds the remark footer once when either group has items and removes it when both are
        // empty; the early returns skip a redundant notify.
        mListAdapter.registerAdapterDataObserver(new RecyclerViewAdapterDataOnAnythingChangedObserver() {
            @Override
            public void onAnythingChanged() {
                if (mListAdapter == null) return;
                boolean hasNoSale = m销售清单GroupEntity.getSubItems() == null || m销售清单GroupEntity.getSubItems().isEmpty();
                boolean hasNoAlsoSale = m欠货清单GroupEntity.getSubItems() == null || m欠货清单GroupEntity.getSubItems().isEmpty();
                if (hasNoSale && hasNoAlsoSale) {
                    if (mListAdapter.getFooterLayoutCount() != 0) {
                        mListAdapter.removeAllFooterView();
                        mListAdapter.notifyDataSetChanged();
                    }else{
                        return;
                    }
                } else {
                    if (mListAdapter.getFooterLayoutCount() != 0) {
                        return;
                    } else {
                        mListAdapter.addFooterView(ViewUtils.getRootParentView(getOrderRemarkView()));
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        mListAdapter.getData().add(m销售清单GroupEntity);
        // When the owe group is absent its parent position is -1, which onPageSelected checks.
        if (m欠货清单GroupEntity.getSubItems() != null && !m欠货清单GroupEntity.getSubItems().isEmpty())
            mListAdapter.getData().add(m欠货清单GroupEntity);
        // Opens the sale group at start-up.
        mListAdapter.expandAll(mListAdapter.getParentPosition(m销售清单GroupEntity), false, false);
        // A second observer so any list change also refreshes the total.
        mListAdapter.registerAdapterDataObserver(new RecyclerViewAdapterDataOnAnythingChangedObserver(){
            @Override
            public void onAnythingChanged() {
                refresh各种统计金额();
            }
        });

        RecyclerView recyclerView = path1.findViewById(R.id.rv_work_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mListAdapter);
    }

    private Map<String, ProductSKUStockEntity> mProductSkuStatusAndEntityMap;
    @NonNull
    public Map<String, ProductSKUStockEntity> getSkuStatusAndEtityMapInVehicle() {
        // Loaded once per fragment instance, using the customer and group IDs current at the first
        // call.
        if (mProductSkuStatusAndEntityMap == null) {
            mProductSkuStatusAndEntityMap = ProductSKUStockEntity.Dao.getSkuStatusAndEtityMapInVehicle("\u9ed8\u8ba4\u6392\u5e8f",
                getCustomerID(), getProductCustomerGroupdIDownloaded());
        }
        return mProductSkuStatusAndEntityMap;
    }

    private String getTextViewValue(TextView txv) {
        // Null-safe, trimmed text; a missing view gives an empty string.
        return txv == null ? "" : txv.getText().toString().trim();
    }

    private void initData() {
        // Cleared first so a repeated call does not leave duplicate keys.
        mSelecedProductIdAndStatusKeys.clear();
        m销售清单GroupEntity.setSubItems(getStateManager().getSaleDataAndDetail());
        for (OrderDetailProductEntity_MPU product : m销售清单GroupEntity.getSubItems()) {
            mSelecedProductIdAndStatusKeys.add(product.getSKU() + product.getStockStatus());
        }
        m欠货清单GroupEntity.setSubItems(getStateManager().getAlsoDataAndDetail());
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // Clears the error list kept by the state manager.
        getStateManager().setErrorList(null);

        // Despite the name, this holds whether the owe group was expanded.
        boolean mRecoredOwe欠货CollapsedStateBeforeRefresh = m欠货清单GroupEntity.isExpanded();

        List headList = mListAdapter.getData();
        if (headList != null && headList.size() > 0) {
            // The owe group is always the last group, so removing it and every entry after it also
            // drops its expanded children from the flat data list.
            int i = mListAdapter.getParentPosition(m欠货清单GroupEntity);
            if (i != -1) {
                List removeList = new ArrayList<>();
                for (; i < headList.size(); i++) {
                    Object item = headList.get(i);
                    removeList.add(item);
                }
                headList.removeAll(removeList);
            }
        }
        //填充欠货列表内容
        mSellFragment_QianHuo.updateAlsoProductDeliveryDetail();
        //把欠货列表添加到表尾如果不为空
        if (m欠货清单GroupEntity.getSubItems() != null && !m欠货清单GroupEntity.getSubItems().isEmpty()) {
            mListAdapter.getData().add(m欠货清单GroupEntity);

            //不论是否为空，刷新前都是展开状态，那么就不折叠，保持展开状态
            //不论是否为空，刷新前都是折叠（因为销售不为空，欠货折叠）状态，而销售为空，则展开欠货，否则折叠欠货
            boolean autoCollapse = mRecoredOwe欠货CollapsedStateBeforeRefresh
                    || (m销售清单GroupEntity.getSubItems() == null || m销售清单GroupEntity.getSubItems().isEmpty());

            if (autoCollapse) {
                // The flag is reset because the group's children were removed while it still
                // reported expanded; expandAll then reinserts the fresh children.
                m欠货清单GroupEntity.setExpanded(false);
                mListAdapter.expandAll(mListAdapter.getParentPosition(m欠货清单GroupEntity), false, false);
            }
        }
        // A full refresh, since both the data list and the expansion state changed.
        mListAdapter.notifyDataSetChanged();
        refresh各种统计金额();
    }

    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        ((MakeCollectionsManager) getStateManager(MakeCollectionsManager.class)).whenOnRelatedWorkStepDataMaybeChanged(getWorkStepTitle());
    }

    @Override
    public void onSave() {
        // Refreshed first so the total text saved at the end matches the current items.
        this.refresh各种统计金额();
        getStateManager().setSaleDataAndDetail(m销售清单GroupEntity.getSubItems());
        getStateManager().setAlsoDataAndDetail(m欠货清单GroupEntity.getSubItems());
        getStateManager().setVisitID(getVisitRecordID());
        getStateManager().setCustomerID(getCustomerID());
        getStateManager().setCustomerName(getCustomerName());
        getStateManager().setOrderType(getOrderType());
        getStateManager().setRemark(TextUtils.valueOfNoNull(getOrderRemarkView().getText()));
        // Stored as the formatted display text, not as a number.
        getStateManager().setTotalAmount(getTextViewValue(txvTotalAmount));
    }

    private void refresh各种统计金额() {
        // Called from observers and a delayed runnable, so it must return quietly once the
        // fragment or its views are gone.
        if(!isAdded() || getView() == null || txvTotalAmount == null) return;
        if (getActivity() == null) {
            return;
        }
        //正式销售部分的统计
        BigDecimal totalPrice = BigDecimal.ZERO;
        // Only the sale group is summed; owe items never count toward the total.
        List<OrderDetailProductEntity_MPU> items = m销售清单GroupEntity.getSubItems();
        if(items != null && !items.isEmpty()) {
            for (OrderDetailProductEntity_MPU item : items) {
                if (item == null) continue;
                List<OrderUseTypeDetailProduct_MPU> detailProducts = item.getSubItems();
                if (detailProducts != null && !detailProducts.isEmpty()) {
                    for (OrderUseTypeDetailProduct_MPU detailProduct : detailProducts) {
                        // Use types without a valid price add nothing.
                        if (!UseTypeHelper.isHadValidPrice(detailProduct.getUseTypeKey())) {
                            continue;
                        }
                        if(!detailProduct.getUnits().isEmpty()) {
                            for (ProductUnit unit : detailProduct.getUnits()) {
                                BigDecimal orderCount = Utils.obj2BigDecimal(unit.getProductCount(), 0.0);
                                // Missing counts and prices default to 0.0, and intValue
                                // truncates, so a count of 0.5 is skipped; a count of 3 at price
                                // 2.50 adds 7.50.
                                if (orderCount.intValue() <= 0) continue;
                                totalPrice = totalPrice.add(orderCount.multiply(Utils.obj2BigDecimal(unit.getProductPrice(), 0.0)));
                            }
                        }
                    }
                }
            }
        }
        // Formatted for display by NumberUtils.
        txvTotalAmount.setText(NumberUtils.getPrice(totalPrice));
    }

    @Override
    public boolean onBack() {
        // The search bar decides whether back is consumed.
        return mSellFragment_SearchBar.onBack();
    }


    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        // Scanned codes go to the search bar, which handles product lookup.
        mSellFragment_SearchBar.onBarCodeScanned(barCode);
    }

    public void onAddSellProductCompleted() {
        // Collapsing both groups and then reopening the sale group makes the adapter rebuild the
        // sale rows, including the newly added products.
        mListAdapter.collapseGroupEntity(m销售清单GroupEntity);
        mListAdapter.collapseGroupEntity(m欠货清单GroupEntity);
        mListAdapter.expandAll(mListAdapter.getParentPosition(m销售清单GroupEntity), false, false);
        mListAdapter.notifyDataSetChanged();
        refresh各种统计金额();
    }
}
