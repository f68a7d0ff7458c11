/*
 * Shows a sell work step as an expandable list with a sell group and an owe group, loaded from the
 * SellManager state when the view is created and written back in onSave. A search bar helper adds
 * sell products and shares the list of product-and-status keys with this class. A second helper
 * rebuilds the owe group each time the page is selected. Adapter observers keep the remark footer
 * and the total amount label in step with every list change. The total is summed from the priced
 * sub-details of the sell group only.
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

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.UseTypeHelper;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity;
import net.fentalio.vsfa.v003v.component.RecyclerViewAdapterDataOnAnythingChangedObserver;
import net.fentalio.vsfa.v008v.utils.KeyBordStateUtil;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;

public class SellFragment extends WorkBaseScanFragment<SellManager> {

    /**
     * Keys are product ID concatenated with stock status, one per sell line; they are filled in
     * initData, dropped when a line is deleted, and shared with the search bar helper.
     */
    private final ArrayList<String> mSelecedProductIdAndStatusKeys = new ArrayList<>();
    private EditText edtOrderMark;
    private TextView txvTotalAmount;
    private SellAdapter mListAdapter;
    /**
     * Stays null unless the build flag in initView enables it, so every reader must null-check it.
     */
    @Nullable
    private CheckBox ckbShiFen;
    private final SellGroupEntity mSaleGroupEntity = new SellGroupEntity(SellGroupEntity.GROUP_TAG_SELL);
    private final SellGroupEntity mOweGroupEntity = new SellGroupEntity(SellGroupEntity.GROUP_TAG_OWE);

    private final SellFragment_SearchBar mSellFragment_SearchBar = new SellFragment_SearchBar(this, mSaleGroupEntity, mSelecedProductIdAndStatusKeys);
    private final SellFragment_QianHuo mSellFragment_QianHuo = new SellFragment_QianHuo(SellFragment.this, mOweGroupEntity);

    /**
     * Inflated once on first use and reused, so the same remark field is filled from state, shown
     * as a list footer and read back in onSave.
     */
    private EditText getOrderRemarkView(){
        if(edtOrderMark == null){
            View view=LayoutInflater.from(getContext()).inflate(R.layout.remark_view,null,false);
            edtOrderMark = view.findViewById(R.id.etOrderMark);
        }
        return edtOrderMark;
    }

    /**
     * Gives "02" only when the checkbox exists and is checked; otherwise "01", including builds
     * where the checkbox is never found.
     */
    @NonNull
    public String getOrderType()
    {
        return (ckbShiFen!=null && ckbShiFen.isChecked()) ? "02" : "01";
    }

    /**
     * A null view yields an empty string rather than an exception.
     */
    private String getTextViewValue(TextView view) {
        return (view == null) ? "" : view.getText().toString().trim();
    }

    /**
     * Must run before initView, because the adapter set-up reads both groups' sub-items.
     */
    private void initData() {
        mSaleGroupEntity.setSubItems(getStateManager().getSaleDataAndDetail());
        mSelecedProductIdAndStatusKeys.clear();
        for (OrderDetailProductEntity detailProductEntity : mSaleGroupEntity.getSubItems()) {
            mSelecedProductIdAndStatusKeys.add(detailProductEntity.getProductID() + detailProductEntity.getStockSatus());
        }
        mOweGroupEntity.setSubItems(getStateManager().getAlsoDataAndDetail());
    }

    private View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.new_work_sell, container, false);

        mSellFragment_SearchBar.initView_SearchBar(view);
        initView_List(view);
        initView_StatusBar(view);

        if(BuildConfig.IS_DEV_FOR_JMLM){
            initView_WhenOnJMLM(view);
        }

        return view;
    }

    /**
     * Expanding one group collapses the other, so only one group is open at a time.
     */
    private void initView_List(View view) {
            mListAdapter = new SellAdapter(getActivity()) {
                @Override
                protected void onGroupExpanded(SellGroupEntity groupEntity) {
                    // The comparison uses the subtitle against the sell tag, so any group whose
                    // subtitle differs is treated as the owe group.
                    if (groupEntity.getSubTitle().equals(SellGroupEntity.GROUP_TAG_SELL)) {
                        mListAdapter.collapseGroupEntity(mOweGroupEntity);
                    } else {
                        mListAdapter.collapseGroupEntity(mSaleGroupEntity);
                    }
                }

                @Override
                protected void onOrderDetailProductDeleted(OrderDetailProductEntity deletedEntity) {
                    // ArrayList.remove drops only the first matching key.
                    mSelecedProductIdAndStatusKeys.remove(deletedEntity.getProductID() + deletedEntity.getStockSatus());
                }
            };
        getOrderRemarkView().setText(getStateManager().getRemark());
        // Registered before the groups are added, so it also reacts to the initial adds. The
        // footer-count checks stop the notifyDataSetChanged calls from re-triggering endless
        // updates: after a removal the count is 0 and the next call returns early, and after an
        // add the count is non-zero so no further notify happens.
        mListAdapter.registerAdapterDataObserver(new RecyclerViewAdapterDataOnAnythingChangedObserver() {
            @Override
            public void onAnythingChanged() {
                if(mListAdapter==null){
                    return;
                }
                //销售数据和欠货数据都为空时不显示总备注
                boolean isSellDataEmpty = (mSaleGroupEntity.getSubItems()==null || mSaleGroupEntity.getSubItems().isEmpty());
                boolean isAlsoDataEmpty = (mOweGroupEntity.getSubItems()==null || mOweGroupEntity.getSubItems().isEmpty());
                if(isSellDataEmpty && isAlsoDataEmpty){
                    if(mListAdapter.getFooterLayoutCount()==0){
                        return;
                    }
                    mListAdapter.removeAllFooterView();
                    mListAdapter.notifyDataSetChanged();
                }else{
                    if(mListAdapter.getFooterLayoutCount()==0){
                        // The footer is the remark field's root parent, not the field itself.
                        mListAdapter.addFooterView(ViewUtils.getRootParentView(getOrderRemarkView()));
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        // The sell group is always listed, even when empty; the owe group is added only when it
        // has items.
        mListAdapter.getData().add(mSaleGroupEntity);
        if (mOweGroupEntity.getSubItems() != null && !mOweGroupEntity.getSubItems().isEmpty()) {
            mListAdapter.getData().add(mOweGroupEntity);
        }
            mListAdapter.expandAll(mListAdapter.getParentPosition(mSaleGroupEntity),false,false);

        // A separate observer so that any adapter change, including edits made through the
        // adapter, recomputes the total.
        mListAdapter.registerAdapterDataObserver(new RecyclerViewAdapterDataOnAnythingChangedObserver()
        {
            @Override
            public void onAnythingChanged()
            {
                refreshTotalAmount();
            }
        });
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_work_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mListAdapter);
    }

    private void initView_StatusBar(View view) {
        txvTotalAmount = (TextView) view.findViewById(R.id.txvTotalAmount);
        refreshTotalAmount();
        // The listener is a field, so the same instance is registered each time the view is built.
        new KeyBordStateUtil(getActivity()).addOnKeyBordStateListener(mOnKeyBordStateListener);
    }

    private final KeyBordStateUtil.onKeyBordStateListener mOnKeyBordStateListener = new KeyBordStateUtil.onKeyBordStateListener() {
        @Override
        public void onSoftKeyBoardShow(int i) {

        }

        @Override
        public void onSoftKeyBoardHide() {
            // Skipped when the fragment has no view; the refresh runs 200 ms later on the view's
            // queue, and refreshTotalAmount re-checks its own guards then.
            if(getView()!=null) {
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SellFragment.this.refreshTotalAmount();
                    }
                }, 200);
            }
        }
    };

    private void initView_WhenOnJMLM(View view)
    {
        ckbShiFen = (CheckBox) view.findViewById(R.id.ckbShiFen);
        ckbShiFen.setVisibility(View.VISIBLE);
        ckbShiFen.setChecked("02".equals(getStateManager().getOrderType()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mSellFragment_SearchBar.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Collapses both groups and re-expands the sell group, which leaves the owe group closed
     * whatever its earlier state.
     */
    public void onAddSellProductCompleted() {//添加商品完成后
        mListAdapter.collapseGroupEntity(mSaleGroupEntity);
        mListAdapter.collapseGroupEntity(mOweGroupEntity);
        mListAdapter.expandAll(mListAdapter.getParentPosition(mSaleGroupEntity),false,false);

        mListAdapter.notifyDataSetChanged();
        refreshTotalAmount();
    }

    @Override
    public boolean onBack() {
        return mSellFragment_SearchBar.onBack();
    }

    @Override
    public void onBarCodeScanned(@NonNull String text) {
       mSellFragment_SearchBar.onBarCodeScanned(text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initData();
        return initView(inflater, container);
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        ((SellManager) getStateManager()).setErrorList(null);

        // Read before the owe group is rebuilt, so the earlier expansion can be restored.
        boolean isOwnDataGroupExpanded = mOweGroupEntity.isExpanded();

        List<?> data = mListAdapter.getData();
        if (data != null && data.size() > 0) {
            // Removes every item from the owe group's position to the end of the list, which
            // covers its header and any expanded child rows; -1 means the group is not listed and
            // nothing is removed.
            int index = mListAdapter.getParentPosition(mOweGroupEntity);
            if(index!=-1) {
                List<Object> deleteList = new ArrayList<>();
                for (; index < data.size(); index++) {

                    deleteList.add(data.get(index));
                }
                data.removeAll(deleteList);
            }
        }

        // The helper refreshes the owe group's sub-items, which decides below whether the group is
        // re-added.
        mSellFragment_QianHuo.updateAlsoProductDeliveryDetail();
        if (mOweGroupEntity.getSubItems() != null && !mOweGroupEntity.getSubItems().isEmpty()) {
            mListAdapter.getData().add(mOweGroupEntity);
            if(isOwnDataGroupExpanded //之前展开过数据分组 或者 销售数据分组是空(或不显示) //则促使欠货数据分组被展开
                    || (mSaleGroupEntity.getSubItems()==null || mSaleGroupEntity.getSubItems().isEmpty())) {
                mOweGroupEntity.setExpanded(false);//先重置展开状态，以便重新展开
                mListAdapter.expandAll(mListAdapter.getParentPosition(mOweGroupEntity), false, false);
            }
        }
        mListAdapter.notifyDataSetChanged();
        refreshTotalAmount();
    }

    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        // Tells the collections step that data of this step, identified by its title, may have
        // changed.
        MakeCollectionsManager stateManager = getStateManager(MakeCollectionsManager.class);
        stateManager.whenOnRelatedWorkStepDataMaybeChanged(getWorkStepTitle());
    }

    @Override
    public void onSave() {
        // Runs first so the total text stored below reflects the current lines.
        refreshTotalAmount();
        getStateManager().setSaleDataAndDetail(mSaleGroupEntity.getSubItems());
        getStateManager().setAlsoDataAndDetail(mOweGroupEntity.getSubItems());
        getStateManager().setVisitID(getVisitRecordID());
        getStateManager().setCustomerID(getCustomerID());
        getStateManager().setCustomerName(getCustomerName());
        getStateManager().setOrderType(getOrderType());
        getStateManager().setRemark(TextUtils.valueOfNoNull(getOrderRemarkView().getText()));
        getStateManager().setTotalAmount(getTextViewValue(txvTotalAmount));

        // Called after all fields are written to the state manager.
        StockOperationPresentation.getInstance().temporarySave();
    }

    private void refreshTotalAmount() {
        // Returns without work while the fragment is detached or before initView_StatusBar has
        // found the label.
        if (!isAdded() || getView()==null || txvTotalAmount == null || getActivity() == null) {
            return;
        }
        BigDecimal total_all = BigDecimal.ZERO;
        List<OrderDetailProductEntity> list = mSaleGroupEntity.getSubItems();
        if (list != null && !list.isEmpty()) {
            for (OrderDetailProductEntity item : list) {
                if (item == null) {
                    continue;
                }
                List<OrderUseTypeDetailProduct> subDetails = item.getSubItems();
                if (subDetails != null && !subDetails.isEmpty()) {
                    for (OrderUseTypeDetailProduct osub : subDetails) {
                        // Sub-details whose use type has no valid price add nothing.
                        if (!UseTypeHelper.isHadValidPrice(osub.getUseTypeKey())) {
                            continue;
                        }
                        BigDecimal total_bucket = BigDecimal.ZERO;
                        // Each priced sub-detail adds big count × big price plus small count ×
                        // small price. A count whose integer part is not above 0 contributes
                        // nothing. For example, big count 2 at 30 and small count 5 at 1.5 give 60
                        // + 7.5 = 67.5.
                        BigDecimal bbc = Utils.obj2BigDecimal(osub.getBigProductCount(), 0.0);
                        if (bbc.intValue() > 0) {
                            total_bucket = bbc.multiply(Utils.obj2BigDecimal(osub.getBigProductPrice(), 0.0));
                        }
                        BigDecimal total_smaill = BigDecimal.ZERO;
                        BigDecimal sc = Utils.obj2BigDecimal(osub.getProductCount(), 0.0);
                        if (sc.intValue() > 0) {
                            total_smaill = sc.multiply(Utils.obj2BigDecimal(osub.getProductPrice(), 0.0));
                        }
                        total_all = total_all.add(total_bucket).add(total_smaill);
                    }
                }
            }
        }
        // Only the sell group is summed; owe items never change the total.
        txvTotalAmount.setText(NumberUtils.getPrice(total_all));
    }
}
