/*
 * Runs a sales-entry page whose single list holds two expandable SellGroupEntity groups: the sell
 * group (GROUP_TAG_SELL) and the owed group (GROUP_TAG_OWE), both shared with the search-bar and
 * owed-item helpers built in the constructor. onCreateViewEx loads both groups from the state
 * manager, or from sales history, before building the search bar, list, total bar, ShiFen checkbox
 * and fill button. Two adapter observers keep the remark footer and the displayed total in step
 * with any data change. mSelectedProductSkuAndStatusList holds product ID plus stock status keys
 * for sell-group rows. onSave writes the groups, order type, remark and displayed total back to
 * the state manager.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.content.DialogInterface;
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
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.WeakRunnable;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v002v.entity.ProductV1Entity;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity;
import net.fentalio.vsfa.v003v.component.RecyclerViewAdapterDataOnAnythingChangedObserver;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;

public class SellFragment extends WorkBaseScanFragment<SellManager>{
    /**
     * Created once per page and handed to the helpers, so rows they add appear in this list
     * without copying.
     */
    private final SellGroupEntity m销售清单GroupEntity;
    private final SellGroupEntity m欠货清单GroupEntity;
    private final SellFragment_SearchBar mSellFragment_SearchBar;
    private final SellFragment_QianHuo mSellFragment_QianHuo;

    private TextView txvTotalAmount;
    private SellAdapter mListAdapter;
    @Nullable
    private CheckBox ckbShiFen;
    /**
     * Keys are product ID followed by stock status; initData, the history fill and the delete
     * callback keep them matching the sell group, and the search bar receives the same list
     * instance.
     */
    private final ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();
    /**
     * Loaded on first use by getSkuStatusAndEtityMapInVehicle and reused afterwards.
     */
    private Map<String,ProductV1Entity> mProductSkuStatusAndEntityMap;
    private EditText edtOrderMark;

    public SellFragment(){
        m销售清单GroupEntity=new SellGroupEntity(SellGroupEntity.GROUP_TAG_SELL);
        m欠货清单GroupEntity=new SellGroupEntity(SellGroupEntity.GROUP_TAG_OWE);
        mSellFragment_SearchBar = new SellFragment_SearchBar(this,m销售清单GroupEntity, mSelectedProductSkuAndStatusList);
        mSellFragment_QianHuo=new SellFragment_QianHuo(this,m欠货清单GroupEntity);
    }

    /**
     * Inflates the remark layout once with no parent, so its root can later be added as an adapter
     * footer; the same EditText is read on save.
     */
    private EditText getOrderRemarkView()
    {
        if(edtOrderMark == null)
        {
            LayoutInflater inflater = LayoutInflater.from( getContext() );
            View popView = inflater.inflate( R.layout.remark_view, null, false );
            edtOrderMark = popView.findViewById( R.id.etOrderMark );
        }
        return edtOrderMark;
    }

    /**
     * 获取订单类型
     * @return 勾选试分时为"02",否则为"01"
     */
    @NonNull
    public String getOrderType(){
        // Until initView_ShiFen has run, ckbShiFen is null and the result is "01".
        return null!=ckbShiFen && ckbShiFen.isChecked()?"02":"01";
    }

    @NonNull
    public Map<String,ProductV1Entity> getSkuStatusAndEtityMapInVehicle(){
        if(mProductSkuStatusAndEntityMap == null)
        {
            // Keys have the same form as the selection list, e.g. product "P1" with status "01" is
            // found under "P101".
            mProductSkuStatusAndEntityMap = new ProductV1Entity.Dao(getContext()).getStockProductInfoMap(getCustomerID(), getProductCustomerGroupIdDownloaded());
        }
        return mProductSkuStatusAndEntityMap;
    }

    private String getTextViewValue(TextView textView){
        // A missing TextView yields "" instead of failing.
        return null == textView ? "" : textView.getText().toString().trim();
    }

    /**
     * Sources are tried in order: saved sell rows, then a history fill only in auto-fill mode;
     * otherwise the sell group's rows are left untouched and may be null.
     */
    private void initData(){
        //销售清单运行时变量有值，就优先显示它
        List<OrderDetailProductEntity> orderDetailProductEntityList = getStateManager().getSaleDataAndDetail();
        if (orderDetailProductEntityList.size() > 0) {//销售清单已有产品
            m销售清单GroupEntity.setSubItems(orderDetailProductEntityList);
        } else if (CM01_LesseeCM.getDefaultFillConfig4Sell().isAutoFillMode()){//销售清单为空
            m销售清单GroupEntity.setSubItems(initData_getHistorySaleDataAndDetail());
        }

        // Neither branch above may have set rows, so null is checked before building keys.
        if(m销售清单GroupEntity.getSubItems() != null){
            for (OrderDetailProductEntity orderDetailProductEntity : m销售清单GroupEntity.getSubItems()) {
                mSelectedProductSkuAndStatusList.add(orderDetailProductEntity.getProductID() + orderDetailProductEntity.getStockSatus());
            }
        }

        // The owed group is always taken from the state manager, regardless of the sell-group
        // source.
        m欠货清单GroupEntity.setSubItems(getStateManager().getAlsoDataAndDetail());
    }

    @NonNull
    private List<OrderDetailProductEntity> initData_getHistorySaleDataAndDetail() {
        List<OrderDetailProductEntity> result=new ArrayList<>();
        String stockStatus="01";

        for(String product:MS31_SaleNoteEntity.DAO.getDefaultFillProductSkuList(getCustomerID())) {
            String targetStockProductInfoKey=product+stockStatus;
            ProductV1Entity productInfo = getSkuStatusAndEtityMapInVehicle().get(targetStockProductInfoKey);
            if(null == productInfo){
                LogEx.w(getClass().getSimpleName(), "initData_getHistorySaleDataAndDetail", "没有可售卖的库存,已忽略", "skuAndStatus=", targetStockProductInfoKey);
                continue;
            }

            // Rows are built by the search bar helper, so filled rows take the same form as rows
            // it adds itself.
            OrderDetailProductEntity orderProduct = mSellFragment_SearchBar.getNeedAddOrderDetailProductEntity(productInfo, stockStatus);
            result.add(orderProduct);
        }
        return result;
    }

    private View initView(LayoutInflater inflater, ViewGroup container) {
        View rootView=inflater.inflate(R.layout.new_work_sell, container,false);

        mSellFragment_SearchBar.initView_SearchBar(rootView);
        initView_List(rootView);
        initView_StatusBar(rootView);
        initView_ShiFen(rootView);
        initView_FillLastSalesButton(rootView);
        return rootView;
    }

    /**
     * The button is made visible and wired only in manual fill mode; a click must pass a
     * confirmation dialog before filling.
     */
    private void initView_FillLastSalesButton(View rootView){
        if(!CM01_LesseeCM.getDefaultFillConfig4Sell().isManualFillMode()){
            return;
        }

        View btnFillLastSales = rootView.findViewById(R.id.btnLast);
        btnFillLastSales.setVisibility(View.VISIBLE);
        btnFillLastSales.setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.showMessageBox(getContext(), -1, null,
                        "是否填充历史销售的产品?",
                        R.string.label_cancel, null,
                        R.string.label_ok, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                initView_FillLastSalesButton_onClick();
                            }
                        });
            }
        }));

    }

    /**
     * Filling is refused while the sell group has any rows, so history rows are only ever placed
     * into an empty group.
     */
    private void initView_FillLastSalesButton_onClick() {
        boolean isEmptySaleGroupItems = m销售清单GroupEntity.getSubItems() == null || m销售清单GroupEntity.getSubItems().isEmpty();
        if(!isEmptySaleGroupItems){
            MessageUtils.showOkMessageBox(getActivity(), TextUtils.getString(R.string.h1161), TextUtils.getString(R.string.h1207));
            return;
        }

        m销售清单GroupEntity.setSubItems(initData_getHistorySaleDataAndDetail());
        for (OrderDetailProductEntity orderDetailProductEntity : m销售清单GroupEntity.getSubItems()) {
            mSelectedProductSkuAndStatusList.add(orderDetailProductEntity.getProductID() + orderDetailProductEntity.getStockSatus());
        }
        if(m销售清单GroupEntity.isExpanded()){
            // The new children are not in the adapter data yet, so the flag is cleared to let the
            // expand call insert them.
            m销售清单GroupEntity.setExpanded(false);
            mListAdapter.expandAll(mListAdapter.getParentPosition(m销售清单GroupEntity), false, false);
        }
        mListAdapter.notifyDataSetChanged();

        // The toast reports how many rows the fill produced, which can be zero when no SKU had
        // stock.
        ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1421), m销售清单GroupEntity.getSubItems().size()));
    }

    /**
     * Expanding one group collapses the other, so at most one group is open at a time.
     */
    private void initView_List(View rootView){
        mListAdapter = new SellAdapter(getActivity()){
            @Override
            protected void onGroupExpanded(SellGroupEntity expandedGroup){
                if(expandedGroup.getSubTitle().equals(SellGroupEntity.GROUP_TAG_SELL)){
                    mListAdapter.collapseGroupEntity(m欠货清单GroupEntity);
                } else {
                    mListAdapter.collapseGroupEntity(m销售清单GroupEntity);
                }
            }

            @Override
            protected void onOrderDetailProductDeleted(OrderDetailProductEntity orderDetailProductEntity){
                // Keeps the key list matching the sell group after a row is removed.
                mSelectedProductSkuAndStatusList.remove(orderDetailProductEntity.getProductID() + orderDetailProductEntity.getStockSatus());
            }
        };

        getOrderRemarkView().setText(getStateManager().getRemark());

        // Shows the remark footer only while either group has rows; the footer-count checks stop a
        // second add or remove when notifyDataSetChanged fires this observer again.
        mListAdapter.registerAdapterDataObserver(new RecyclerViewAdapterDataOnAnythingChangedObserver(){
            @Override
            public void onAnythingChanged() {
                if (mListAdapter == null) return;

                boolean is销售清单Empty = m销售清单GroupEntity.getSubItems() == null || m销售清单GroupEntity.getSubItems().isEmpty();
                boolean is欠货清单Empty = m欠货清单GroupEntity.getSubItems() == null || m欠货清单GroupEntity.getSubItems().isEmpty();

                if(is销售清单Empty && is欠货清单Empty){
                    if (mListAdapter.getFooterLayoutCount() == 0) {
                        return;
                    }
                    mListAdapter.removeAllFooterView();
                    mListAdapter.notifyDataSetChanged();
                } else {
                    if (mListAdapter.getFooterLayoutCount() == 0) {
                        View footerView = getOrderRemarkView();
                        footerView = ViewUtils.getRootParentView(footerView);
                        mListAdapter.addFooterView(footerView);
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // The sell group is always present and first; the owed group is added only when it has
        // rows.
        mListAdapter.getData().add(m销售清单GroupEntity);
        if(m欠货清单GroupEntity.getSubItems()!=null && !m欠货清单GroupEntity.getSubItems().isEmpty()) {
            mListAdapter.getData().add(m欠货清单GroupEntity);
        }
        // The sell group starts expanded with its rows inserted into the adapter data.
        mListAdapter.expandAll(mListAdapter.getParentPosition(m销售清单GroupEntity), false, false);

        // Registered after the initial data is in place; any later change recomputes the displayed
        // total.
        mListAdapter.registerAdapterDataObserver(new RecyclerViewAdapterDataOnAnythingChangedObserver(){
            @Override
            public void onAnythingChanged() {
                refresh各种统计金额();
            }
        });

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_work_list);
        recyclerView.setAdapter(mListAdapter);
    }

    /**
     * Visibility follows the tenant setting, and the checked state is restored from the saved
     * order type.
     */
    private void initView_ShiFen(View rootView) {
        ckbShiFen = rootView.findViewById(R.id.ckbShiFen);
        ckbShiFen.setVisibility(CM01_LesseeCM.isNeedShowShiFen() ? View.VISIBLE : View.GONE);
        ckbShiFen.setChecked("02".equals(getStateManager().getOrderType()));
    }

    private void initView_StatusBar(View rootView){
        txvTotalAmount = rootView.findViewById(R.id.txvTotalAmount);
        refresh各种统计金额();

        // The listener holds this page weakly; after the keyboard hides it waits 200 ms and
        // recomputes the total, doing nothing if the view is gone.
        SoftKeyboardUtils.addOnKeyboardHideListener(getActivity(), new WeakRunnable<SellFragment>(this) {
            @Override
            public void run( @NonNull SellFragment weakThis) {
                if(weakThis.getView()==null) return;
                weakThis.getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        weakThis.refresh各种统计金额();
                    }
                },200);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are passed to the search bar helper.
        mSellFragment_SearchBar.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * Collapsing both groups and re-expanding the sell group reinserts its children into the
     * adapter data, including newly added rows, and leaves it as the open group.
     */
    public void onAddSellProductCompleted(){
        mListAdapter.collapseGroupEntity(m销售清单GroupEntity);
        mListAdapter.collapseGroupEntity(m欠货清单GroupEntity);
        mListAdapter.expandAll(mListAdapter.getParentPosition(m销售清单GroupEntity), false, false);
        mListAdapter.notifyDataSetChanged();
        refresh各种统计金额();
    }

    @Override
    public boolean onBack() {
        // Back handling is decided entirely by the search bar helper.
        return mSellFragment_SearchBar.onBack();
    }

    @Override
    public void onBarCodeScanned(@NonNull  String barcode) {
        mSellFragment_SearchBar.onBarCodeScanned(barcode);
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Data must be loaded first because the list setup reads both groups' rows.
        initData();
        return initView(inflater,container);
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();

        // Errors from an earlier visit are cleared each time the page is shown.
        getStateManager().setErrorList(null);

        // Rows may be added from returned sales before the owed group is rebuilt and the list
        // redrawn.
        mSellFragment_SearchBar.addFromReturnSalesAsMoney();
        onPageSelected_refreshQianHuo();

        mListAdapter.notifyDataSetChanged();

        refresh各种统计金额();
    }

    /**
     * Rebuilds the owed group on every page selection, keeping it open if it was open before or if
     * the sell group is empty.
     */
    private void onPageSelected_refreshQianHuo(){
        boolean oldQianHuoExpandState = m欠货清单GroupEntity.isExpanded();

        List<MultiItemEntity> sellAdapterData = mListAdapter.getData();
        if(sellAdapterData != null && sellAdapterData.size()>0){
            int oldParentPosition = mListAdapter.getParentPosition(m欠货清单GroupEntity);
            // The owed group is last, so removing it and every item after it also drops its
            // expanded rows; e.g. data [sell, owed, row1, row2] gives position 1 and removes
            // indices 1 to 3.
            if(oldParentPosition!=-1){
                List<MultiItemEntity> removedItems = new ArrayList<>();
                for(int i = oldParentPosition;i<sellAdapterData.size();i++){
                    removedItems.add(sellAdapterData.get(i));
                }
                sellAdapterData.removeAll(removedItems);
            }
        }

        mSellFragment_QianHuo.updateAlsoProductDeliveryDetail();
        if(m欠货清单GroupEntity.getSubItems()!=null && !m欠货清单GroupEntity.getSubItems().isEmpty()){
            mListAdapter.getData().add(m欠货清单GroupEntity);

            if(oldQianHuoExpandState || m销售清单GroupEntity.getSubItems()==null || m销售清单GroupEntity.getSubItems().isEmpty()) {
                // Clearing the flag lets expandAll insert the reloaded children instead of
                // treating the group as already open.
                m欠货清单GroupEntity.setExpanded(false);
                mListAdapter.expandAll(mListAdapter.getParentPosition(m欠货清单GroupEntity), false, false);
            }
        }
    }

    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        // Leaving the page tells the collections step that its related data may have changed.
        getStateManager(MakeCollectionsManager.class).whenOnRelatedWorkStepDataMaybeChanged(getWorkStepTitle());
    }

    @Override
    public void onSave() {
        // Recomputing first makes the saved total match the rows being saved, since the total is
        // stored as the displayed text.
        refresh各种统计金额();
        getStateManager().setSaleDataAndDetail(m销售清单GroupEntity.getSubItems());
        getStateManager().setAlsoDataAndDetail(m欠货清单GroupEntity.getSubItems());
        getStateManager().setOrderType(getOrderType());
        getStateManager().setRemark(TextUtils.valueOfNoNull(getOrderRemarkView().getText()));
        getStateManager().setTotalAmount(getTextViewValue(txvTotalAmount));
        StockOperationPresentation.getInstance().temporarySave();
    }

    /**
     * Sums only the sell group; the owed group never counts. Each SKU with a valid non-gift price
     * adds big count times big price plus count times price, e.g. 2 at 30 and 3 at 1.5 give 64.5.
     * Returns early, leaving the old text, when the page is not attached or has no view, text view
     * or activity.
     */
    private void refresh各种统计金额(){
        if(!isAdded() || getView() == null) return;
        if(null==txvTotalAmount || null==getActivity())return;
        BigDecimal decimal订单总金额 = BigDecimal.ZERO;

        List<OrderDetailProductEntity> 销售清单AllProduct = m销售清单GroupEntity.getSubItems();
        if(null != 销售清单AllProduct && !销售清单AllProduct.isEmpty()) {
            for (OrderDetailProductEntity each产品 : 销售清单AllProduct) {
                if(null == each产品) {continue;}
                List<OrderUseTypeDetailProduct> each产品AllSku = each产品.getSubItems();
                if(each产品AllSku == null || each产品AllSku.isEmpty()){continue;}
                for (OrderUseTypeDetailProduct eachSKU : each产品AllSku) {
                    if(!eachSKU.isHadValidPriceAndNotGiftType())continue;

                    BigDecimal decimal整件订货总金额 = BigDecimal.ZERO;
                    BigDecimal decimal整件订货数量 = Utils.obj2BigDecimal(eachSKU.getBigProductCount(),0.0);
                    // intValue truncates, so a count such as 0.5 is treated as zero and adds
                    // nothing.
                    if(decimal整件订货数量.intValue()>0) {
                        BigDecimal decimal整件订货价格 = Utils.obj2BigDecimal(eachSKU.getBigProductPrice(), 0.0);
                        decimal整件订货总金额 = decimal整件订货数量.multiply(decimal整件订货价格);
                    }

                    BigDecimal decimal零头订货总金额 = BigDecimal.ZERO;
                    BigDecimal decimal零头订货数量 = Utils.obj2BigDecimal(eachSKU.getProductCount(),0.0);
                    if(decimal零头订货数量.intValue()>0) {
                        BigDecimal decimal零头订货价格 = Utils.obj2BigDecimal(eachSKU.getProductPrice(), 0.0);
                        decimal零头订货总金额 = decimal零头订货数量.multiply(decimal零头订货价格);
                    }
                    decimal订单总金额 = decimal订单总金额.add(decimal整件订货总金额).add(decimal零头订货总金额);
                }
            }
        }
        // The sum is formatted by NumberUtils.getPrice, and onSave stores that formatted text.
        txvTotalAmount.setText(NumberUtils.getPrice(decimal订单总金额));
    }
}
