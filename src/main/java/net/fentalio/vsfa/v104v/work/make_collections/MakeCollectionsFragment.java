/*
 * Runs the collection step of a visit. It sums what other work steps report through their state
 * managers (SellManager, DeliveryManager, ReturnSalesManager, ReserveManager, TicketManager and
 * the exchange managers), lets the user add fee items, and records received or paid amounts per
 * settlement account, then shows the resulting balance. initData fills the cost lists and the
 * shared NeedSavedData from MakeCollectionsManager, and in HongChong modify mode rebuilds them
 * from stored bill records; initView then builds the widgets and settlement rows from that state.
 * Each onPageSelected rebuilds the receivable and cost lists and reruns a chain of refresh
 * methods, which write totals into text views that later steps of the chain read back. onSave
 * copies the rows and inputs into NeedSavedData and the manager, and startPrint_getPrintTemplate
 * turns the same state into a MakeCollectionsPrintTemplate.
 */
package net.fentalio.vsfa.v104v.work.make_collections;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CostTypeEntity;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.SCM03_SystemKey;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeKey;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;
import net.fentalio.vsfa.v003v.component.WebWorkStepFragment;
import net.fentalio.vsfa.v007v.print.MakeCollectionsPrintTemplate;
import net.fentalio.vsfa.v007v.print.Print2ImageHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v104v.work.WorkManagerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.DataVersionManager;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductManager;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductManager_MPU;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductNeedSaveData;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductNeedSaveData_MPU;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductWithPriceNeedSaveData_MPU;
import net.fentalio.vsfa.v104v.work.order.OrderVOLManager_MPU;
import net.fentalio.vsfa.v104v.work.reserve.ReserveManager;
import net.fentalio.vsfa.v104v.work.reserve.ReserveManager_MPU;
import net.fentalio.vsfa.v104v.work.reserve.TS44_OrderGoodsDetailEntity;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesManager;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesManager_MPU;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesType;
import net.fentalio.vsfa.v104v.work.sell.SellManager;
import net.fentalio.vsfa.v104v.work.sell.SellManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.collectarrear.CollectArrearsActivity;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryManager;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryManager_V5;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.MS166_DeliveryNoteEntity;
import net.fentalio.vsfa.v116v.ticket.TS47_CashAwardCardDetailEntity;
import net.fentalio.vsfa.v116v.ticket.TicketManager;
import net.fentalio.vsfa.v116v.ticket.TicketManager_MPU;
import net.fentalio.vsfa.v130v.jml_woshou.IWoShouStateManager;
import net.fentalio.vsfa.v130v.jml_woshou.OrderVOLManager_TwoModeWithWoShou;
import net.fentalio.vsfa.v130v.jml_woshou.SellManager_TwoModeWithWoShou;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouManager;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouNeedSaveData_ProductList;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouNeedSaveData_Rule;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouNeedSaveData_SkuStatus;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5Manager;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5Product;

/**
 * The fragment listens to its own add-cost button, its cost list rows and its text fields. A
 * single TextWatcher instance serves both the privilege field and the pre-payment field, so
 * onTextChanged must work out which field changed by checking which one has focus.
 */
public class MakeCollectionsFragment extends WorkBaseFragment<MakeCollectionsManager> implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {
    private static final String TAG = "MakeCollectionsFragment";

    /**
     * Receivable entries, rebuilt from scratch on every onPageSelected from the other steps'
     * managers. All of them are created with canEdit false, and their summed money is what
     * getReceivableAmount returns.
     */
    private final List<MoneyEntity> mReceivableList = new ArrayList<>();
    /**
     * The list the cost ListView shows. onPageSelected clears it, adds the non-editable ticket
     * total first (when nonzero), then appends every user cost from mCostList. Any add or delete
     * must touch both this list and mCostList, or the two drift apart.
     */
    private final List<MoneyEntity> mAllCostList = new ArrayList<>();
    /**
     * Only the user-entered or restored cost items, which are all editable. onSave hands this list
     * to the manager; the ticket entry is never stored here because onPageSelected regenerates it.
     */
    private final List<MoneyEntity> mCostList = new ArrayList<>();
    /**
     * Receivable category key to display name, loaded from the system key group "C117". A key
     * absent from the group gives a null category name on its entry.
     */
    private final Map<String,String> mReceivableTypeMap = new LinkedHashMap<>();
    /**
     * Cost category key to display name for every cost type, including hidden ones. Restored costs
     * and printed costs resolve their names here.
     */
    private final Map<String, String> mCostTypeMap = new LinkedHashMap<>();
    private MoneyAdapter mReceivableAdapter;
    private MoneyAdapter mCostAdapter;
    private TextView tv客户欠款标签;
    private TextView tv客户欠款金额;
    /**
     * Raw customer balance string, either as cached in the manager or as returned by the server.
     * An empty value means the balance is unknown, and onPageSelected treats that as a reason to
     * fetch it.
     */
    private String m客户欠款金额;

    /**
     * Display form of the customer balance, set by refreshQianKuanTextView and copied into the
     * print template as the last customer balance.
     */
    private String m上次客户欠款 = "";

    private TextView tv应收汇总金额;
    private TextView tv费用汇总款金额;
    private TextView tv实收汇总金额;
    private TextView txv本次合计收款;
    private TextView tv本次结算金额;
    private TextView tv本次结算标签;
    /**
     * Becomes true once any balance response (even a failed one) has arrived. After that,
     * onPageSelected no longer refetches just because the cached balance is empty.
     */
    private boolean isNotFirstRefreshBalance;
    /**
     * Shared state for this step: user inputs, displayed sums, settlement rows, the print template
     * and the pre-payment balance. initData swaps in the manager's saved instance when there is
     * one, and onSave hands it back.
     */
    private MakeCollectionsManager.NeedSavedData mNeedSavedData = new MakeCollectionsManager.NeedSavedData();
    private EditText edt优惠金额;
    private EditText edt预收款;
    private TextView txv预收余额;
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initData has to run first, because initView reads mNeedSavedData, mAllCostList,
        // mCanAddCostList and the type maps while building the widgets.
        initData();
        return initView(inflater, container);
    }

    private void initData() {
        // Both lists start with the same saved cost items. This gives the cost adapter something
        // to show before the first onPageSelected rebuilds mAllCostList.
        mCostList.addAll(getStateManager().getCostList());//先恢复全部数据
        mAllCostList.addAll(mCostList);//先恢复全部数据
        mReceivableTypeMap.putAll(SCM03_SystemKey.getKeyValues("C117"));
        // Every cost type goes into the name map, but only types whose isShow is true can be
        // offered by the add-cost dialog.
        for (CostTypeEntity costTypeEntity : new CostTypeEntity.Dao(getContext()).getCostTypes()) {
            mCostTypeMap.put(costTypeEntity.getKey(),costTypeEntity.getValue());
            if(costTypeEntity.isShow()){
                mCanAddCostList.add(costTypeEntity);
            }
        }

        //恢复之前保存的数据
        final MakeCollectionsManager.NeedSavedData needSavedData = getStateManager().getNeedSavedData();
        // With nothing saved, the empty instance created by the field initializer is kept.
        if (needSavedData != null) {
            mNeedSavedData = needSavedData;
        }
         // 如果是红冲恢复模式
        if(isHongChongModifyMode()){
            initData_Restore4HongChongModify();
        }
    }

    /**
     * Rebuilds this step from records stored for the visit record id. The MS99 bill supplies
     * privilege and pre-payment (V5 only), and its MS38 rows supply one settlement row each.
     * Separately, the MS223 rows supply cost items, the not-offset account id and the offset flag.
     * A missing MS99 bill is only logged, and the MS223 part still runs.
     */
    private void initData_Restore4HongChongModify(){
        final MS99_CustomerBillEntity entity = new MS99_CustomerBillEntity.DAO(getContext()).getItemByVisitId4HongChong(getVisitRecordID());
        if(entity == null){
            LogEx.d(TAG, "Restore4HongChong","居然没有获取到ms99数据! 已忽略执行","VisitId=",getVisitRecordID());
        }else{
            if (CM01_LesseeCM.isEnableV5()) {
                // The privilege is stored in the manager in getPrice form. isEnable收款折让 later
                // reads this stored value to decide whether the privilege field stays visible.
                getStateManager().setPrivilege(NumberFormatUtils.getPrice(entity.getPrivilege()));
                LogEx.i(TAG, "Restore4HongChong","收款折让金额优惠款=",entity.getPrivilege());

                mNeedSavedData.mUserInputedPrePayment = NumberFormatUtils.getPrice(entity.getPrePayment());
                // A zero pre-payment becomes null, so initView leaves the field empty rather than
                // showing a zero amount. For example, a stored "0" parses to 0 and is dropped,
                // while "30" is kept as its getPrice form.
                if(Utils.obj2double(mNeedSavedData.mUserInputedPrePayment) == 0){
                    mNeedSavedData.mUserInputedPrePayment = null;
                }
            }
            final List<MS38_CustomerTradeNoteEntity> entityList = new MS38_CustomerTradeNoteEntity.DAO(getContext()).getListByMs99Id(entity.getTID());
            if(entityList.isEmpty()){
                LogEx.w(TAG, "Restore4HongChong","有主表ms99数据,ms38结算账户居然为空!理论上至少要有1个才正常","VisitId=",getVisitRecordID(),
                        "ms99Id=",entity.getTID());
            }else {
                LogEx.i(TAG, "Restore4HongChong","ms38结算账户数量=",entityList.size());
                for (MS38_CustomerTradeNoteEntity entityItem : entityList) {
                    final String key = entityItem.getClearingAccount();
                    // The sign of the trade sum picks the side of the settlement row. A stored -50
                    // becomes FuKuan getPrice(50), while 30 becomes ShouKuan getPrice(30). A zero
                    // sum falls into the ShouKuan branch.
                    final double shouKuanOrFuKuanAmount = Utils.obj2double(entityItem.getTradeSum());
                    final MakeCollectionsManager.JieSuanModel jieSuanModel = new MakeCollectionsManager.JieSuanModel();
                    jieSuanModel.Key = key;
                    if(shouKuanOrFuKuanAmount <0){//负的表示付款
                        jieSuanModel.FuKuan = NumberFormatUtils.getPrice(shouKuanOrFuKuanAmount * -1);
                    }else{//正的表示收款
                        jieSuanModel.ShouKuan = NumberFormatUtils.getPrice(shouKuanOrFuKuanAmount);
                    }

                    LogEx.i(TAG, "Restore4HongChong","结算账户","key=",key,
                            MakeCollectionsJieSuanViewModel.getJieSuanAccountKeyValueMap().get(jieSuanModel.Key),
                            shouKuanOrFuKuanAmount);

                    // The list is created lazily and appended to, so rows restored here follow any
                    // rows the saved data already held.
                    if(mNeedSavedData.JieSuanModelList == null){
                        mNeedSavedData.JieSuanModelList = new ArrayList<>();
                    }
                    mNeedSavedData.JieSuanModelList.add(jieSuanModel);
                }
            }
        }

        final List<MS223_FinanceFeeEntity> list = new MS223_FinanceFeeEntity.DAO(getContext()).getListByVisitId4HongChong(getVisitRecordID());
        LogEx.i(TAG, "Restore4HongChong","ms223结算账户数量=",list.size());
        if(list.size()>0){
            final List<MoneyEntity> costList = new ArrayList<>();
            final TS90_FinanceFeeDetailEntity.DAO ts90DAO = new TS90_FinanceFeeDetailEntity.DAO(getContext());
            // Both values are overwritten on each qualifying row, so with several MS223 rows the
            // last one decides. The default of true survives only when no row assigns them; in
            // non-V5 mode, rows with fee type "07" never assign them.
            String unChongDiAccountID = null;//不冲抵的账户ID
            boolean costOffsetReceivables = true;//费用是否冲抵应收
            for (MS223_FinanceFeeEntity itemEntity : list) {
                // In V5 mode each MS223 row acts as a header, and its TS90 detail rows become the
                // cost items. Otherwise the MS223 row is itself the cost item, except that fee
                // type "07" is restored as the privilege amount instead of as a cost.
                if(CM01_LesseeCM.isEnableV5()){
                    unChongDiAccountID = itemEntity.getClearAccountID();
                    costOffsetReceivables = "1".equals(itemEntity.getIsChargeAgainst());
                    for (TS90_FinanceFeeDetailEntity ts90Item : ts90DAO.getListByMs223Id4HongChong(itemEntity.getTID())) {
                        final MoneyEntity item = new MoneyEntity();
                        item.setCanEdit(true);//可以编辑
                        item.setCategoryKey(ts90Item.getFeeType());
                        item.setCategoryValue(mCostTypeMap.get(ts90Item.getFeeType()));
                        // Stored money and displayed cost have opposite signs. A detail row stored
                        // as 20 becomes a cost entry of getPrice(-20), which matches how costs are
                        // summed and shown elsewhere in this fragment.
                        item.setMoney(NumberUtils.getPrice(Utils.obj2double(ts90Item.getMoney()) * -1));//乘以(-1)变换正负
                        item.setBelongKey(ts90Item.getProductBelongKey());//SCM05_LesseeTreeKeyEntity.getKey
                        // The belong key is resolved to a name through the "C402" key tree, cache
                        // first. A key not found there leaves the name as whatever that lookup
                        // returns.
                        item.setBelongName(SCM05_LesseeTreeKey.getValueByKeyCacheFirst("C402",ts90Item.getProductBelongKey()));
                        item.setRemark(ts90Item.getRemark());

                        costList.add(item);
                    }
                }else{
                    if("07".equalsIgnoreCase(itemEntity.getFeeType())){
                        getStateManager().setPrivilege(NumberFormatUtils.getPrice(itemEntity.getTotalMoney()));
                        LogEx.i(TAG, "Restore4HongChong","优惠款=",itemEntity.getTotalMoney());
                    }else{
                        // Same last-row-wins rule as the V5 branch, but only for non-"07" rows.
                        unChongDiAccountID = itemEntity.getClearAccountID();
                        costOffsetReceivables = "1".equals(itemEntity.getIsChargeAgainst());

                        final MoneyEntity item = new MoneyEntity();
                        item.setCanEdit(true);//可以编辑
                        item.setCategoryKey(itemEntity.getFeeType());
                        item.setCategoryValue(mCostTypeMap.get(itemEntity.getFeeType()));
                        // Same sign flip as the V5 branch: a stored total of 15 becomes a cost of
                        // -15.
                        item.setMoney(NumberUtils.getPrice(Utils.obj2double(itemEntity.getTotalMoney()) * -1));//乘以(-1)变换正负
                        item.setBelongKey(itemEntity.getProductBelongKey());//SCM05_LesseeTreeKeyEntity.getKey
                        item.setBelongName(SCM05_LesseeTreeKey.getValueByKeyCacheFirst("C402",itemEntity.getProductBelongKey()));
                        item.setRemark(itemEntity.getRemark());

                        costList.add(item);
                    }
                }
            }
            LogEx.i(TAG, "Restore4HongChong","获取 不冲抵的结算账户KEY=",unChongDiAccountID);
            // A blank account id does not overwrite the id the manager already holds.
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(unChongDiAccountID)){
                getStateManager().setUnChongDiAccountID(unChongDiAccountID);
            }
            LogEx.i(TAG, "Restore4HongChong","费用是否冲抵应收=",costOffsetReceivables);
            // The offset flag is written whenever at least one MS223 row exists, even if every row
            // was of type "07"; in that case it is written as true.
            getStateManager().setCostOffsetReceivables(costOffsetReceivables);
            LogEx.i(TAG, "Restore4HongChong","本模块产生费用款项数量=",costList.size());
            // The manager's cost list is replaced only when something was restored. The same items
            // are appended to mCostList, which initData had already filled from the manager's
            // earlier list.
            if(costList.size() > 0){
                getStateManager().setCostList(costList);
                mCostList.addAll(costList);
            }
        }
    }

    /**
     * Builds every widget from the state prepared by initData: cost list and offset controls,
     * receivable list, privilege field, settlement rows, print buttons, pre-payment field and
     * optional web view. It finishes with refreshAllAmount so that totals show at once.
     */
    private View initView(LayoutInflater inflater, ViewGroup container) {
        final View view = inflater.inflate(R.layout.work_make_collections, container, false);
        initView_CustomerBalanceInfoBar(view);

        //初始化费用
        tv费用汇总款金额 = (TextView) view.findViewById(R.id.tvCostAmount);
        // Routed through onClick. The OnNoRepeatClickListener wrapper keeps rapid repeated taps
        // from opening several add dialogs.
        view.findViewById(R.id.btnAddCost).setOnClickListener(new OnNoRepeatClickListener(this));
        final ListView lvCost = (ListView) view.findViewById(R.id.lvCost);
        lvCost.setVisibility(View.VISIBLE);
        // The adapter is bound to mAllCostList, so it shows the ticket entry plus the user costs.
        // Every change to that list must be followed by mCostAdapter.refresh.
        mCostAdapter = new MoneyAdapter(getActivity(), mAllCostList);
        lvCost.setAdapter(mCostAdapter);
        lvCost.setOnItemClickListener(this);

        mLinearLayout_IsOffsetReceivables = view.findViewById(R.id.LinearLayout_IsOffsetReceivables);
        // In V5 mode the offset row is always hidden. Otherwise it is visible only while the cost
        // list has entries, and the observer re-checks this on each adapter refresh after an add,
        // delete or rebuild.
        if(CM01_LesseeCM.isEnableV5()){
            mLinearLayout_IsOffsetReceivables.setVisibility(View.GONE);
        }else{
            mLinearLayout_IsOffsetReceivables.setVisibility(mAllCostList.isEmpty() ? View.GONE : View.VISIBLE);
            mCostAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    mLinearLayout_IsOffsetReceivables.setVisibility(mAllCostList.isEmpty() ? View.GONE : View.VISIBLE);
                }

                @Override
                public void onInvalidated() {
                    onChanged();
                }
            });
        }

        txvIsOffsetReceivablesTip = (TextView) view.findViewById(R.id.txvIsOffsetReceivablesTip);
        // INVISIBLE keeps the tip's space in the layout while offsetting is on, so the row does
        // not jump when the box is toggled.
        txvIsOffsetReceivablesTip.setVisibility(getStateManager().isCostOffsetReceivables() ? View.INVISIBLE : View.VISIBLE);
        txvIsOffsetReceivablesTip.setText(TextUtils.getString(CM01_LesseeCM.isEnableV5() ? R.string.z6114 : R.string.z6084));
        final CheckBox cbIsOffsetReceivables = (CheckBox) view.findViewById(R.id.cbIsOffsetReceivables);
        cbIsOffsetReceivables.setText(TextUtils.getString(CM01_LesseeCM.isEnableV5() ? R.string.z6112 : R.string.s1137));
        cbIsOffsetReceivables.setChecked(getStateManager().isCostOffsetReceivables());
        // Toggling the offset changes the default amount, because refresh现金支付默认值_get现金支付默认值 adds
        // the cost total only while offsetting is on. That is why the default is recomputed before
        // the totals.
        cbIsOffsetReceivables.setOnCheckedChangeListener((buttonView, isChecked) -> {
            getStateManager().setCostOffsetReceivables(isChecked);
            txvIsOffsetReceivablesTip.setVisibility(isChecked?View.INVISIBLE:View.VISIBLE);
            // layout_UnChongDiAccountName is assigned a few lines below. That is fine because this
            // lambda runs only on a later user toggle, by which time the field is set.
            layout_UnChongDiAccountName.setVisibility(isChecked ?View.GONE:View.VISIBLE);
            refresh现金支付默认值();
            refreshAllAmount();
        });

        layout_UnChongDiAccountName = view.findViewById(R.id.layout_UnChongDiAccountName);
        layout_UnChongDiAccountName.setVisibility(cbIsOffsetReceivables.isChecked() ? View.GONE : View.VISIBLE);
        // The picker is opened with the current not-offset account as its only key. A dismissed
        // picker delivers null and leaves the account unchanged.
        layout_UnChongDiAccountName.setOnClickListener(v -> {
            MakeCollectionsJieSuanViewModel.showJieSuanAccountSelectView(requireContext(), Collections.singletonList(getStateManager().getUnChongDiAccountID()),
                    selectedItemKeyValueEntity -> {
                        if(selectedItemKeyValueEntity == null){
                            return;
                        }
                        getStateManager().setUnChongDiAccountID(selectedItemKeyValueEntity.getKey());
                        txvUnChongDiAccountName.setText(MakeCollectionsJieSuanViewModel.getJieSuanAccountKeyValueMap().get(getStateManager().getUnChongDiAccountID()));
                    });
        });
        ((TextView)view.findViewById(R.id.txvLabel)).setText(TextUtils.getString(CM01_LesseeCM.isEnableV5() ? R.string.z6113 : R.string.s1046));
        txvUnChongDiAccountName = (TextView) view.findViewById(R.id.txvUnChongDiAccountName);
        // The name comes from the settlement-account key map; a null or unknown account id shows
        // null text.
        txvUnChongDiAccountName.setText(MakeCollectionsJieSuanViewModel.getJieSuanAccountKeyValueMap().get(getStateManager().getUnChongDiAccountID()));


        //初始化应收
        tv应收汇总金额 = (TextView) view.findViewById(R.id.tvReceivableAmount);
        final ListView lvReceivable = (ListView) view.findViewById(R.id.lvReceivable);
        lvReceivable.setVisibility(View.VISIBLE);
        // The receivable adapter shares mReceivableList, which onPageSelected clears, refills and
        // then refreshes.
        mReceivableAdapter = new MoneyAdapter(getActivity(), mReceivableList);
        lvReceivable.setAdapter(mReceivableAdapter);

        txv本次合计收款 = (TextView) view.findViewById(R.id.txvTotalAmount);
        // Each mode uses its own privilege field. V5 uses edtPrivilege, whose next sibling view
        // clears it, and also reveals the total-collected row together with the view just before
        // that row. Other modes use edtReceivablePrivilege with its own clear button.
        if (CM01_LesseeCM.isEnableV5()) {
            edt优惠金额 = (EditText) view.findViewById(R.id.edtPrivilege);
            ViewUtils.getSiblingView(edt优惠金额, 1).setOnClickListener(v -> edt优惠金额.setText(null));
            ((View) txv本次合计收款.getParent()).setVisibility(View.VISIBLE);
            ViewUtils.getSiblingView((View) txv本次合计收款.getParent(), -1).setVisibility(View.VISIBLE);
        } else {
            edt优惠金额 = (EditText) view.findViewById(R.id.edtReceivablePrivilege);
            view.findViewById(R.id.btnReceivablePrivilegeCleanAll).setOnClickListener(v -> edt优惠金额.setText(null));
        }

        // The same watcher is attached to the pre-payment field later, so onTextChanged relies on
        // focus to tell the two apart.
        edt优惠金额.addTextChangedListener(this);
        // On losing focus, the text is normalized: "5" becomes getPrice("5"), and any value equal
        // to zero becomes empty. The tag gets the formatted value. Because the field no longer has
        // focus, the resulting onTextChanged skips validation and only refreshes totals.
        edt优惠金额.setOnFocusChangeListener((v, hasFocus) -> {
            final String str = edt优惠金额.getText().toString().trim();
            if (!hasFocus && !TextUtils.isEmptyOrOnlyWhiteSpace(str)) {//强制格式化需要显示的文字
                edt优惠金额.setText(Double.parseDouble(str) == 0 ? "" : NumberUtils.getPrice(str));
                edt优惠金额.setTag(NumberUtils.getPrice(str));
            }
        });


        // The privilege row is always shown outside V5. In V5 it is shown only when isEnable收款折让
        // holds, and otherwise it keeps its layout visibility.
        if (!CM01_LesseeCM.isEnableV5() || isEnable收款折让()) {
            ((View) edt优惠金额.getParent()).setVisibility(View.VISIBLE);
            ViewUtils.getSiblingView((View) edt优惠金额.getParent(), -1).setVisibility(View.VISIBLE);
        }

        //实收
        tv实收汇总金额 = (TextView) view.findViewById(R.id.tvPayAmount);
        final CheckBox ckbDeleteActionView = (CheckBox) view.findViewById(R.id.ckbDeleteActionView);
        // Toggling the checkbox shows or hides the delete control on every current settlement row
        // at once.
        ckbDeleteActionView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            for (MakeCollectionsJieSuanViewModel model : mJieSuanAccountList) {
                model.showDeleteActionView(isChecked);
            }
        });
        final View btnAddJieSuanAccount = view.findViewById(R.id.btnAddJieSuanAccount);
        // The picker receives the keys of the current rows. A non-null pick adds a new row for
        // that key and shows a confirmation toast.
        btnAddJieSuanAccount.setOnClickListener(v -> MakeCollectionsJieSuanViewModel.showJieSuanAccountSelectView(
                requireContext(), getSelectedJieSuanAccountKeyList(), selectedItemKeyValueEntity -> {
                    if(selectedItemKeyValueEntity == null){
                        return;
                    }
                    addJieSuanAccount(selectedItemKeyValueEntity.getKey());
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1422));
            }));

        mLayoutJieSuanAccountList = (ViewGroup) view.findViewById(R.id.layout_jiesuan_account_list);
        // Saved rows come back in saved order with their amounts. parseAmount turns empty or zero
        // amounts into empty text, so untouched fields stay blank.
        if (mNeedSavedData != null && mNeedSavedData.JieSuanModelList != null && mNeedSavedData.JieSuanModelList.size() > 0) {
            final int size = mNeedSavedData.JieSuanModelList.size();
            final ArrayList<MakeCollectionsManager.JieSuanModel> models = mNeedSavedData.JieSuanModelList;
            for (int i = 0; i < size; i++) {
                final MakeCollectionsManager.JieSuanModel item = models.get(i);
                final MakeCollectionsJieSuanViewModel jieSuanViewModel = addJieSuanAccount(item.Key);
                jieSuanViewModel.setFuKuan付款金额(parseAmount(item.FuKuan));
                jieSuanViewModel.setShouKuan收款金额(parseAmount(item.ShouKuan));
            }
        }else{
            // With no saved rows, the config decides between two layouts. One option is a row per
            // account in the key map, with the add and delete controls hidden. The other is a
            // single row for the default account.
            if(CM01_LesseeCM.isEnableDefaultDisplayAllJieSuanAccount()){
                ckbDeleteActionView.setVisibility(View.GONE);//隐藏编辑按钮及删除按钮
                btnAddJieSuanAccount.setVisibility(View.GONE);
                for (String key : MakeCollectionsJieSuanViewModel.getJieSuanAccountKeyValueMap().keySet()) {
                    addJieSuanAccount(key);
                }
            }else{
                addJieSuanAccount(MakeCollectionsJieSuanViewModel.getJieSuanAccountDefaultKey());
            }
        }
        // get(0) needs at least one row, which the branches above create unless the account key
        // map is empty. Only the first row records user edits into the UserInput fields, and
        // refresh现金支付默认值 then replays those instead of writing a computed default over them.
        mJieSuanAccountList.get(0).setOnAmountHadChangedByUser((shouKuanAmount, fuKuanAmount) -> {
            LogEx.d(getClass().getSimpleName(), mJieSuanAccountList.get(0).get结算账户Name(),"收款的默认值OnShouKuan收款金额HadChangedByUser", "newAmount收款金额=", shouKuanAmount, "newAmount付款金额=", fuKuanAmount,"mNeedSavedData.m现金支付默认值=",mNeedSavedData.m现金支付默认值);
            mNeedSavedData.UserInput收款金额 = shouKuanAmount;
            mNeedSavedData.UserInput付款金额 = fuKuanAmount;
        });


        //结算
        tv本次结算金额 = (TextView) view.findViewById(R.id.tvSettlementAmount);
        tv本次结算标签 = (TextView) view.findViewById(R.id.tvSettlement);

        //打印
        initView_PrintButton(view);

        //===============读取之前保存的金额
        refreshQianKuanTextView(m客户欠款金额);
        final String privilege =  getStateManager().getPrivilege();
        // The text shows empty for a zero or blank privilege, while the tag keeps the raw stored
        // string. onTextChanged compares later edits against that tag.
        edt优惠金额.setText(parseAmount(privilege));
        edt优惠金额.setTag(privilege);


        //初始化预收款
        txv预收余额 = (TextView) view.findViewById(R.id.txvPriceInfo);
        edt预收款 = (EditText) view.findViewById(R.id.edtPrePayment);
        // The pre-payment field gets its wiring only when pre-payment is enabled. Every other read
        // of edt预收款 in this fragment is behind the same check.
        if(CM01_LesseeCM.isEnablePrePayment()){
            // The saved value is set before the watcher is added, so restoring it does not trigger
            // onTextChanged.
            edt预收款.setText(mNeedSavedData.mUserInputedPrePayment);
            edt预收款.addTextChangedListener(this);
            edt预收款.setOnFocusChangeListener((v, hasFocus) -> {
                final String str = edt预收款.getText().toString().trim();
                if (!hasFocus && !TextUtils.isEmptyOrOnlyWhiteSpace(str)) {//强制格式化需要显示的文字
                    // Same focus-loss normalization as the privilege field, without keeping a tag.
                    edt预收款.setText(Double.parseDouble(str) == 0 ? "":NumberUtils.getPrice(str));
                }
            });

            ((View) edt预收款.getParent()).setVisibility(View.VISIBLE);
            ViewUtils.getSiblingView((View) edt预收款.getParent(), -1).setVisibility(View.VISIBLE);
            ViewUtils.getSiblingView(edt预收款, 1).setOnClickListener(v -> edt预收款.setText(null));
            // Puts the field into the enabled or disabled state that matches the balance currently
            // held in mNeedSavedData, before any server response arrives.
            refresh预收余额();

            view.findViewById(R.id.txvReadOnlyTips).setVisibility(View.VISIBLE);
        }


        if(CM01_LesseeCM.isEnableV5()){
            ((TextView)view.findViewById(R.id.txvLabelYingShou)).setText(TextUtils.getString(R.string.z2233));
            ((TextView)view.findViewById(R.id.txvLabelShiShou)).setText(TextUtils.getString(R.string.z2167));
        }

        //初始化网页
        initView_Web(view);

        //刷新金额显示
        refreshAllAmount();
        return view;
    }

    private TextView txvUnChongDiAccountName;
    private TextView txvIsOffsetReceivablesTip;
    private View mLinearLayout_IsOffsetReceivables;
    private View layout_UnChongDiAccountName;

    /**
     * When the bar is hidden, tv客户欠款标签 and tv客户欠款金额 stay null, and refreshQianKuanTextView and
     * getCustomerQianKuan check for that before touching them.
     */
    private void initView_CustomerBalanceInfoBar(View view){
        if (VSfaConfig.isTheFangXiaoMode() || !CM01_LesseeCM.isNeedShowCustomerBalance()) {
            view.findViewById(R.id.layoutCustomerBalance).setVisibility(View.GONE);
            return;
        }
        tv客户欠款标签 = (TextView) view.findViewById(R.id.txvCustomerBalance);
        tv客户欠款金额 = (TextView) view.findViewById(R.id.tvCustomerBalance);

        // There are three bar modes. With pre-payment enabled, three buttons open web pages. With
        // HeXiao enabled, the whole bar opens CollectArrearsActivity for this customer. Otherwise
        // the bar is not clickable and its indicator is hidden.
        if(CM01_LesseeCM.isEnablePrePayment()){
            view.findViewById(R.id.right_indicator).setVisibility(View.GONE);
            view.findViewById(R.id.layoutCustomerBalance).setOnClickListener(null);

            View btn0View = view.findViewById(R.id.btn0);
            btn0View.setVisibility(View.VISIBLE);
            btn0View.setOnClickListener(v-> initView_CustomerBalanceInfoBar_onClick_PrePayment_收预收款());

            View btn1View = view.findViewById(R.id.btn1);
            btn1View.setVisibility(View.VISIBLE);
            btn1View.setOnClickListener(v-> initView_CustomerBalanceInfoBar_onClick_PrePayment_收欠款());

            View btn2View = view.findViewById(R.id.btn2);
            btn2View.setVisibility(View.VISIBLE);
            btn2View.setOnClickListener(v-> initView_CustomerBalanceInfoBar_onClick_PrePayment_历史信息());

        }else if(CM01_LesseeCM.isHadHeXiao()){
            view.findViewById(R.id.right_indicator).setVisibility(View.VISIBLE);
            view.findViewById(R.id.layoutCustomerBalance).setOnClickListener(v -> {
                final Intent intent = new Intent(getContext(), CollectArrearsActivity.class);
                intent.putExtra("CustomerID",getCustomerID());
                intent.putExtra("CustomerName",getCustomerName());
                startActivity(intent);
            });
        }else{
            view.findViewById(R.id.right_indicator).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.layoutCustomerBalance).setOnClickListener(null);
        }
    }

    /**
     * Request codes 0 and 1 are the two startActivityForResult calls below, for the pre-payment
     * page and the arrears page. Both refetch the balance whatever the result code, because the
     * web page may have changed it.
     */
    private void initView_CustomerBalanceInfoBar_onActivityResult(int requestCode, int resultCode){
        if(requestCode == 0 || requestCode == 1){
            getCustomerQianKuan();
        }
    }

    /**
     * Opened with plain startActivity, so coming back from it triggers no balance refresh.
     */
    private void initView_CustomerBalanceInfoBar_onClick_PrePayment_历史信息(){
        final Intent intent = new Intent(requireContext(), WebActivity.class);
        intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/StoreManage/StoreManage.dist/#/pages/Collection/List",getCustomerID()) + "&From=APP");
        startActivity(intent);
    }

    private void initView_CustomerBalanceInfoBar_onClick_PrePayment_收欠款(){
        final Intent intent = new Intent(requireContext(), WebActivity.class);
        intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/StoreManage/StoreManage.dist/#/pages/Collection/CollectionEdit",getCustomerID())+"&BillType=02" + "&From=APP");
        startActivityForResult(intent,1);
    }

    private void initView_CustomerBalanceInfoBar_onClick_PrePayment_收预收款(){
        final Intent intent = new Intent(requireContext(), WebActivity.class);
        intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/StoreManage/StoreManage.dist/#/pages/Collection/CollectionEdit",getCustomerID())+"&BillType=03" + "&From=APP");
        startActivityForResult(intent,0);
    }

    /**
     * Both buttons first try to save a new data version and then pass a supplier. The template is
     * built from the current screen state only when printing actually asks for it.
     */
    private void initView_PrintButton(View view){
        TextView btnPrint = (TextView) view.findViewById(R.id.btnPrint);
        Print2ImageHelper.autoSetPrintButtonText(btnPrint);
        btnPrint.setVisibility(CM01_LesseeCM.isShowPrintButtonAtMakeCollections() ? View.VISIBLE : View.GONE);
        btnPrint.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View view) {
                DataVersionManager.trySaveNewVersion(requireActivity(),"print");
                MakeCollectionsPrintTemplate.startPrint(requireActivity(), () -> startPrint_getPrintTemplate());
            }
        });

        final View btnPrintAll = view.findViewById(R.id.btnPrintAll);
        btnPrintAll.setVisibility(!CM01_LesseeCM.isShowPrintButtonAtMakeCollectionsOfPrintAll() ? View.GONE : View.VISIBLE);
        btnPrintAll.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View view) {
                DataVersionManager.trySaveNewVersion(requireActivity(),"printAll");
                MakeCollectionsPrintTemplate.startPrintAll(requireActivity(), () -> startPrint_getPrintTemplate());
            }
        });
    }

    /**
     * The web area appears only when the server flag is on and this visit's work template id is in
     * the configured list. Making the ViewStub visible inflates it, which fires the listener that
     * configures the WebLayout.
     */
    private void initView_Web(View view){
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableMakeCollectionsWebView")
                &&
                CM01_LesseeCM.getListOnlyFromMainServer("EnableMakeCollectionsWebViewWorkTemplateIDList").contains(getWorkTemplateID())){
            ViewStub webLayoutViewStub = (ViewStub) view.findViewById(R.id.webLayout);
            webLayoutViewStub.setOnInflateListener((stub, inflated) -> {
                mWebLayout = (WebLayout) inflated.findViewById(R.id.webLayout);
                new WebLayoutConfig(this, mWebLayout)
                        .setLaunchUrl(ServerConfig.getWebServiceUrl("/H5/Module/ShouKuan/ShouKuan.dist/#/pages/index",getCustomerID()))
                        .setDefaultWebJavascriptBridge(new WebWorkStepFragment.WebWorkStepJavascriptBridge(this, mWebLayout) {
                            @JavascriptInterface
                            public String getBillNumber() {
                                return MakeCollectionsFragment.this.getStateManager().getBillNumber();
                            }

                            @JavascriptInterface
                            public String getCustomerNumber() {
                                return MakeCollectionsFragment.this.getCustomerNumber();
                            }
                            @JavascriptInterface
                            public String getTotalAmount() {
                                // When the WoShou step "04" is enabled, the combined total comes
                                // from the two-mode manager; otherwise it comes from
                                // SellManager_MPU.
                                return WoShouManager.isWorkStepEnable("04")
                                        ? MakeCollectionsFragment.this.getStateManager(SellManager_TwoModeWithWoShou.class).getTotalAmountOfCombine()
                                        : MakeCollectionsFragment.this.getStateManager(SellManager_MPU.class).getTotalAmount();
                            }
    
                            @Override
                            public String getNeedSaveAndUploadTableDataJson() {
                                return null;
                            }
    
                            @Override
                            public void setErrorListJson(String value) {
                            }
    
                            @Override
                            public void setNeedSaveAndUploadTableDataJson(String json) {
                            }
                        })
                        .init()
                ;
            });
            webLayoutViewStub.setVisibility(View.VISIBLE);
        }
    }

    private WebLayout mWebLayout;

    /**
     * True when the config enables it, or when a nonzero privilege is already stored. For example,
     * a restored privilege of "12.50" keeps the field visible even if the config flag is off.
     */
    public boolean isEnable收款折让() {
        return CM01_LesseeCM.isEnable收款折让() || Utils.obj2double(getStateManager().getPrivilege()) != 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        initView_CustomerBalanceInfoBar_onActivityResult(requestCode,resultCode);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id: the add-cost button opens the add dialog, and the balance view
        // refetches the balance.
        switch (v.getId()) {
            case R.id.btnAddCost:
                // The dialog may offer only shown cost types that are not yet in the list, so each
                // type can be added once. For example, with shown types A, B and C and a list
                // already holding B, the dialog offers A and C. The ticket entry's key also counts
                // when that type is shown.
                final List<CostTypeEntity> availableCosts = new ArrayList<>(mCanAddCostList);
                for (MoneyEntity selectedCost : mAllCostList) {
                    for (CostTypeEntity availableCost : mCanAddCostList) {
                        if(availableCost.getKey().equals(selectedCost.getCategoryKey())){
                            availableCosts.remove(availableCost);
                            break;
                        }
                    }
                }
                if(availableCosts.isEmpty()){
                    ToastEx.show(getString(R.string.info_CurrentlyThereIsNoCostData));
                }else {
                    // A new item goes into both lists. Refreshing the adapter then also updates
                    // the offset row through its observer, before the default and totals are
                    // recomputed.
                    MakeCollectionsAddOrEditCostDialog.showAsAddMode(getActivity(), availableCosts, newCostItemEntity -> {
                        mCostList.add(newCostItemEntity);
                        mAllCostList.add(newCostItemEntity);
                        mCostAdapter.refresh();
                        refresh现金支付默认值();
                        refreshAllAmount();
                    });
                }
                break;
            case R.id.tvCustomerBalance:
                getCustomerQianKuan();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mAllCostList because that is the adapter's list. The ticket entry
        // is created with canEdit false, so it always takes the toast branch.
        final MoneyEntity entity = mAllCostList.get(position);
        if (entity.isCanEdit()) {
            MakeCollectionsAddOrEditCostDialog.showAsEditMode(getActivity(), entity, editedCostItemEntity -> {
                mCostAdapter.refresh();
                refresh现金支付默认值();
                refreshAllAmount();
            }, deletedCostItemEntity -> {
                // A deletion removes the item from both lists so that the next onPageSelected
                // rebuild does not bring it back.
                mAllCostList.remove(deletedCostItemEntity);
                mCostList.remove(deletedCostItemEntity);
                mCostAdapter.refresh();
                refresh现金支付默认值();
                refreshAllAmount();
            });
        } else {
            ToastEx.show(getString(R.string.info_BusinessDataCannotBeModified));
        }
    }
    
    @Override
    public void onPageSelected() {
        super.onPageSelected();
        if(getActivity() !=null && getActivity().getWindow()!=null){
            // Hides the keyboard and resizes the window while this page is shown. onPageUnSelected
            // switches back to pan mode.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        getStateManager().setRelatedWorkStepDataMaybeChangedList(null);

        m客户欠款金额 = getStateManager().getCustomerQianKuan();
        // Fetches only when no response has arrived yet and the manager has no cached balance;
        // later visits reuse the cache.
        if(!isNotFirstRefreshBalance && TextUtils.isEmptyOrOnlyWhiteSpace(m客户欠款金额)){
            getCustomerQianKuan();
        }
        mReceivableList.clear();
        // Amounts from steps "04", "16" and "28" are summed into one receivable entry under key
        // "01". For example, a sell total of 100 plus a delivery total of 50 gives a single entry
        // of 150. A zero sum adds no entry.
        BigDecimal totalAmount = new BigDecimal(0);
        if(isHadWorkStepKey("04")){
            // The manager class chosen depends first on the WoShou step and then on the multi-unit
            // mode, and must match the class that step itself uses.
            final BigDecimal entityAmount = WoShouManager.isWorkStepEnable("04")
                    ? Utils.obj2BigDecimal(getStateManager(SellManager_TwoModeWithWoShou.class).getTotalAmountOfCombine(), 0)
                    :CM01_LesseeCM.isEnableMultiProductUnitsMode()
                       ?Utils.obj2BigDecimal(getStateManager(SellManager_MPU.class).getTotalAmount(),0)
                       :Utils.obj2BigDecimal(getStateManager(SellManager.class).getTotalAmount(),0);
            totalAmount = totalAmount.add(entityAmount);
            LogEx.i(TAG,"销售金额=",entityAmount,totalAmount);
        }
        if(isHadWorkStepKey("16")){
            BigDecimal entityAmount;
            if(CM01_LesseeCM.isEnableV5()){
                entityAmount = Utils.obj2BigDecimal(getStateManager(DeliveryManager_V5.class).getDliveryTotalAmount(),0);
            }else{
                entityAmount = CM01_LesseeCM.isEnableMultiProductUnitsMode()
                        ?Utils.obj2BigDecimal(getStateManager(DeliveryManager_MPU.class).getDliveryTotalAmount(),0)
                        :Utils.obj2BigDecimal(getStateManager(DeliveryManager.class).getDliveryTotalAmount(),0);
            }
            totalAmount = totalAmount.add(entityAmount);
            LogEx.i(TAG,"配送金额=",entityAmount,totalAmount);
        }
        if(isHadWorkStepKey("28")){
            final BigDecimal entityAmount = Utils.obj2BigDecimal(WoShouManager.isWorkStepEnable("28")
                    ? getStateManager(OrderVOLManager_TwoModeWithWoShou.class).getTotalAmountOfCombine()
                    : getStateManager(OrderVOLManager_MPU.class).getTotalAmount());
            totalAmount = totalAmount.add(entityAmount);
            LogEx.i(TAG,"大老板订单金额=",entityAmount,totalAmount);
        }
        if(totalAmount.doubleValue()!=0) {
            final MoneyEntity entity = MoneyEntity.newEntity(totalAmount.doubleValue(),"01", mReceivableTypeMap.get("01"),false);
            mReceivableList.add(entity);
        }

        if(isHadWorkStepKey("21") || isHadWorkStepKey("22") || isHadWorkStepKey("21_VOL")){
            final ExchangeProductManager_MPU stateManager = getStateManager(ExchangeProductManager_MPU.class);

            // Only the multi-unit DIFF exchange mode adds entries. The recycle amount is added
            // negated under "02", and the return amount positively under "01". For example,
            // recycle 30 and return 45 give -30 and +45, a net of 15. Their labels are literal
            // strings rather than names from the type map.
            if(CM01_LesseeCM.isEnableMultiProductUnitsMode() && "DIFF".equals(stateManager.getExchangeMode())){
                //补差换货模式需要带上换货的金额
                final ExchangeProductWithPriceNeedSaveData_MPU entity = stateManager.getNeedSaveDataWithPrice();
                if(entity != null){
                    if (entity.getTotalAmount4Recycle().doubleValue() != 0) {
                        final MoneyEntity entityMoneyIn = MoneyEntity.newEntity(entity.getTotalAmount4Recycle().multiply(BigDecimal.valueOf(-1L)).doubleValue(),"02", "调换入",false);
                        mReceivableList.add(entityMoneyIn);
                    }
                    if (entity.getTotalAmount4Return().doubleValue() != 0) {
                        final MoneyEntity entityMoneyOut = MoneyEntity.newEntity(entity.getTotalAmount4Return().doubleValue(),"01", "调换出",false);
                        mReceivableList.add(entityMoneyOut);
                    }
                }
            }
        }
        // Return totals reduce the receivable: a return total of 80 becomes a "02" entry of -80. A
        // zero total adds nothing.
        if(isHadWorkStepKey("05")){
            BigDecimal entityAmount = CM01_LesseeCM.isEnableMultiProductUnitsMode()
                    ?Utils.obj2BigDecimal(getStateManager(ReturnSalesManager_MPU.class).getTotalAmount(),0)
                    :Utils.obj2BigDecimal(getStateManager(ReturnSalesManager.class).getTotalAmount(),0);
            if(entityAmount.doubleValue()!=0) {
                final MoneyEntity entity = MoneyEntity.newEntity(entityAmount.doubleValue() * -1,"02", mReceivableTypeMap.get("02"),false);
                mReceivableList.add(entity);
            }
        }
        // Reserve totals add positively under "03"; a zero total adds nothing.
        if(isHadWorkStepKey("13")){
            BigDecimal entityAmount = CM01_LesseeCM.isEnableMultiProductUnitsMode()
                    ?Utils.obj2BigDecimal(getStateManager(ReserveManager_MPU.class).getTotalAmount(),0)
                    :Utils.obj2BigDecimal(getStateManager(ReserveManager.class).getTotalAmount(),0);
            if(entityAmount.doubleValue()!=0) {
                final MoneyEntity entity = MoneyEntity.newEntity(entityAmount.doubleValue(),"03", mReceivableTypeMap.get("03"),false);
                mReceivableList.add(entity);
            }
        }
        // The cost list is rebuilt with the ticket total first, under key "05" and not editable,
        // so onItemClick always finds it at position 0 when present.
        mAllCostList.clear();
        if(isHadWorkStepKey("14")){
            BigDecimal entityAmount = CM01_LesseeCM.isEnableMultiProductUnitsMode()
                    ?Utils.obj2BigDecimal(getStateManager(TicketManager_MPU.class).getTotalAmount(),0)
                    :Utils.obj2BigDecimal(getStateManager(TicketManager.class).getTotalAmount(),0);
            if(entityAmount.doubleValue()!=0) {
                final MoneyEntity entity = MoneyEntity.newEntity(entityAmount.doubleValue(),"05", mCostTypeMap.get("05"),false);
                mAllCostList.add(entity);
            }
        }

        // View-bound updates run only once the view exists. mCostList is appended here, so user
        // costs always follow the ticket entry.
        if(getView() != null) {
            refreshQianKuanTextView(m客户欠款金额);
            mReceivableAdapter.refresh();
            mAllCostList.addAll(mCostList);
            mCostAdapter.refresh();
            // The default cash amount is recomputed before refreshAllAmount so that the totals
            // include the row amounts it may have just set.
            refresh现金支付默认值();
            refreshAllAmount();
        }
    }

    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        if(getActivity() !=null && getActivity().getWindow()!=null){
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public void onSave() {
        getStateManager().setErrorList(null);

        // The template is built from the screen as it is at save time and stored with the saved
        // data.
        mNeedSavedData.PrintTemplate = startPrint_getPrintTemplate();

        // Rows whose amounts are both blank, or sum to zero, are not saved. For example, "0" and
        // "" is dropped, while "25" and "" is kept. The union-pay total is reset to null, so it
        // stays null when no saved row uses key "100".
        mNeedSavedData.JieSuanModelList = new ArrayList<>(mJieSuanAccountList.size());
        getStateManager().setTotalAmountOfYinLianZhiFu(null);
        for (MakeCollectionsJieSuanViewModel jieSuanViewModel : mJieSuanAccountList) {
            //过滤空数据
            if((
                    !TextUtils.isEmptyOrOnlyWhiteSpace(jieSuanViewModel.getShouKuan收款金额()) ||
                    !TextUtils.isEmptyOrOnlyWhiteSpace(jieSuanViewModel.getFuKuan付款金额()))
                    && Utils.obj2BigDecimal(jieSuanViewModel.getShouKuan收款金额(),0).add(Utils.obj2BigDecimal(jieSuanViewModel.getFuKuan付款金额(),0)).compareTo(BigDecimal.ZERO)!=0) {
                // A blank account key records an error, but the row is still saved.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(jieSuanViewModel.get结算账户Key())){
                    getStateManager().setErrorList(Collections.singletonList("结算账户不能为空!"));
                }
                mNeedSavedData.JieSuanModelList.add(MakeCollectionsManager.JieSuanModel.newInstance(jieSuanViewModel));
                // For the row keyed "100", the net amount (received minus paid) is stored. For
                // example, 60 received and 10 paid store getPrice(50).
                if("100".equals(jieSuanViewModel.get结算账户Key())){
                    LogEx.i(TAG,"银联支付","收=",jieSuanViewModel.getShouKuan收款金额(),"付=",jieSuanViewModel.getFuKuan付款金额());
                    getStateManager().setTotalAmountOfYinLianZhiFu(NumberUtils.getPrice(Utils.obj2BigDecimal(jieSuanViewModel.getShouKuan收款金额()).subtract(Utils.obj2BigDecimal(jieSuanViewModel.getFuKuan付款金额()))));
                }
            }
        }
        // Privilege and cost total are read from the views, in the exact form the user saw.
        getStateManager().setPrivilege(NumberUtils.getPrice(edt优惠金额));
        getStateManager().setCostTotalAmount(NumberUtils.getPrice(tv费用汇总款金额));

        // Only user costs are stored; the ticket entry is regenerated from its own manager.
        getStateManager().setCostList(mCostList);
        if(CM01_LesseeCM.isEnablePrePayment()){
            mNeedSavedData.mUserInputedPrePayment = NumberUtils.getPrice(edt预收款);
        }

        getStateManager().setNeedSavedData(mNeedSavedData);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(edt优惠金额 != null && edt优惠金额.hasFocus()) {
            final String str = edt优惠金额.getText().toString().trim();
            LogEx.i(TAG, "onTextChanged", "edt优惠金额=", str);
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(str)) {
                // Two checks can clear the field here: checkEnterAmount for an invalid or too
                // large value, and checkMaxPrivilege when the value exceeds the receivables.
                checkEnterAmount(edt优惠金额);
            }

            checkMaxPrivilege();

            // The default cash amount is recomputed only when the text differs from the previous
            // value held in the tag. For example, with tag "5", typing "50" triggers it; the tag
            // is then updated to "50".
            if(!str.equals(TextUtils.valueOfNoNull(edt优惠金额.getTag()))){
                refresh现金支付默认值();
            }
            edt优惠金额.setTag(str);
        }else if(edt预收款 != null && edt预收款.hasFocus()){
            LogEx.i(TAG, "onTextChanged", "edt预收款=", edt预收款);
            checkEnterAmount(edt预收款);
            // A pre-payment above the known balance only shows a warning; the entered value is
            // kept.
            if(Utils.obj2double(edt预收款) > Utils.obj2double(mNeedSavedData.m预收余额)){
                ToastEx.showLong(TextUtils.getString(R.string.p1644));
            }
        }

        // Totals are refreshed on every text change in either field, including changes that did
        // not pass the focus checks above.
        refreshAllAmount();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Turns blank or zero amounts into empty text: "0.00" and "" become "", and "12.5" stays
     * "12.5". Callers pass blank or numeric strings, because Double.parseDouble throws on anything
     * else.
     */
    private String parseAmount(String amountString) {
        return TextUtils.isEmptyOrOnlyWhiteSpace(amountString) || Double.parseDouble(amountString) == 0 ? "" : amountString;
    }

    /**
     * The privilege is checked against the raw receivable sum, before any privilege is taken off.
     * With receivables of 100, entering 120 clears the field and shows a toast. The watcher is
     * detached around setText(null) so the clearing does not re-enter onTextChanged.
     */
    private void checkMaxPrivilege() {
        if (Utils.obj2double(edt优惠金额, 0) > getReceivableAmount()) {
            edt优惠金额.removeTextChangedListener(this);
            edt优惠金额.setText(null);
            edt优惠金额.addTextChangedListener(this);
            ToastEx.makeTextAndShowShort(CM01_LesseeCM.isEnableV5() ? "折让金额不能大于应收金额" : getString(R.string.info_DiscountAmountCannotGreaterAmountReceivable));
        }
    }

    /**
     * Values of 10,000,000 or more are cleared; 9,999,999.99 is allowed. Text that cannot be
     * parsed falls back to -1 and is cleared in the same way. The watcher is detached while
     * clearing to avoid recursion.
     */
    private void checkEnterAmount(EditText editText) {
        final String str = editText.getText().toString().trim();
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(str)) {
            double money = Utils.obj2double(str, -1);
            if(money >= 10000000 || money == -1){
                ToastEx.makeTextAndShowLong(getString(R.string.info_MoreThanMaximum));
                editText.removeTextChangedListener(this);
                editText.setText(null);
                editText.addTextChangedListener(this);
            }
        }
    }

    private ViewGroup mLayoutJieSuanAccountList;
    private final List<MakeCollectionsJieSuanViewModel> mJieSuanAccountList = new ArrayList<>();
    @NonNull
    private MakeCollectionsJieSuanViewModel addJieSuanAccount(@Nullable String key) {
        final MakeCollectionsJieSuanViewModel model = new MakeCollectionsJieSuanViewModel(getContext(), this, key);
        // A method reference is passed, so the row reads the current keys at the moment it needs
        // them rather than a snapshot.
        model.setOnGetSelectedJieSuanAccountKeyListListener(this::getSelectedJieSuanAccountKeyList);
        model.setOnDeleteActionTriggeredListener(jieSuanModel -> {
            // When deletion is refused, the totals and the confirmation toast are skipped.
            if (deleteJieSuanAccount(jieSuanModel)) {
                refreshAllAmount();
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1116));
            }
        });
        // Any amount edit in the row triggers a full recompute through refreshAllAmount.
        model.setOnAmountChangedListener(new MakeCollectionsJieSuanViewModel.OnPriceChangedListener() {
            @Override
            protected void onAmountChanged() {
                refreshAllAmount();
            }
        });

        model.setCustomerId(getCustomerID());
        if (mLayoutJieSuanAccountList.indexOfChild(model) == -1) {
            mLayoutJieSuanAccountList.addView(model);
        }
        if (!mJieSuanAccountList.contains(model)) {
            mJieSuanAccountList.add(model);
        }
        return model;
    }

    @NonNull
    private List<String> getSelectedJieSuanAccountKeyList() {
        final List<String> result = new ArrayList<>();
        for (MakeCollectionsJieSuanViewModel account : mJieSuanAccountList) {
            result.add(account.get结算账户Key());
        }
        return result;
    }

    /**
     * Filled in initData with the cost types whose isShow is true; onClick offers only these.
     */
    private final List<CostTypeEntity> mCanAddCostList = new ArrayList<>();
    private boolean deleteJieSuanAccount(MakeCollectionsJieSuanViewModel jieSuanModel) {
        // Refuses deletion when the layout is missing or empty, or there are no rows. Keeping at
        // least one row (the size-1 case below) keeps the get(0) calls elsewhere valid.
        if (mLayoutJieSuanAccountList == null || mLayoutJieSuanAccountList.getChildCount() == 0 || mJieSuanAccountList.isEmpty()) {
            return false;
        }
        if(mJieSuanAccountList.size() == 1){
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1638));
            return false;
        }
        // Must be computed before removal, because afterwards the index of the removed row is -1.
        final boolean wasFirst = mJieSuanAccountList.indexOf(jieSuanModel) == 0;
        mLayoutJieSuanAccountList.removeView(jieSuanModel);
        mJieSuanAccountList.remove(jieSuanModel);
        if (wasFirst) {
            // The new first account's own amounts become the user input, so they are not overwritten.
            mNeedSavedData.UserInput收款金额 = mJieSuanAccountList.get(0).getShouKuan收款金额();
            mNeedSavedData.UserInput付款金额 = mJieSuanAccountList.get(0).getFuKuan付款金额();
            // The new first row takes over tracking of user edits, and its current amounts are
            // treated as user input. This way refresh现金支付默认值 does not overwrite them with a
            // computed default.
            mJieSuanAccountList.get(0).setOnAmountHadChangedByUser((shouKuanAmount, fuKuanAmount) -> {
                mNeedSavedData.UserInput收款金额 = shouKuanAmount;
                mNeedSavedData.UserInput付款金额 = fuKuanAmount;
            });
        }
        return true;
    }
    
    private ProductUnitEntity.Dao mProductUnitDao;
    
    /**
     * The DAO is created lazily on first use and reused by all print helpers.
     */
    public ProductUnitEntity.Dao getProductUnitDao() {
        if (mProductUnitDao == null) {
            mProductUnitDao = new ProductUnitEntity.Dao();
        }
        return mProductUnitDao;
    }

    /**
     * Returns the live list, so callers see onPageSelected rebuilds.
     */
    public List<MoneyEntity> getReceivableList() {
        return mReceivableList;
    }

    /**
     * Sums mAllCostList with BigDecimal to avoid double drift. A negative total shows in red, an
     * empty list shows blank, and any other total shows formatted, zero included. For example,
     * costs of -20 and -5 show -25 in red. The displayed text is cached in m费用汇总, and the numeric
     * total is returned even when the view is null.
     */
    private double refresh费用总金额() {
        BigDecimal totalAmount = new BigDecimal(0);
        for (MoneyEntity entity : mAllCostList) {
            totalAmount = totalAmount.add(Utils.obj2BigDecimal(entity.getMoney(),0));
        }


        final double totalAmountDoubleValue = totalAmount.doubleValue();
        if (tv费用汇总款金额 != null) {
            if (totalAmountDoubleValue < 0) {
                tv费用汇总款金额.setText(getRedCharSequence(NumberUtils.getPrice(Double.valueOf(totalAmountDoubleValue))));
            } else {
                tv费用汇总款金额.setText(mAllCostList.isEmpty() ? "" : NumberUtils.getPrice(Double.valueOf(totalAmountDoubleValue)));
            }
            mNeedSavedData.m费用汇总 = tv费用汇总款金额.getText().toString();
            LogEx.i(TAG, "refresh费用总金额",mNeedSavedData.m费用汇总);
        }
        return totalAmountDoubleValue;
    }

    /**
     * Raw sum of the receivable entries, without the privilege; both checkMaxPrivilege and
     * refresh应收总金额 start from it.
     */
    private double getReceivableAmount(){
        BigDecimal totalAmount = new BigDecimal(0);
        for (MoneyEntity entity : mReceivableList) {
            totalAmount = totalAmount.add(Utils.obj2BigDecimal(entity.getMoney(),0));
        }

        return totalAmount.doubleValue();
    }

    /**
     * Outside V5, the privilege is taken off here: receivables of 150 with privilege 10 show 140.
     * In V5 the gross amount is shown, and the privilege is applied in the default amount and the
     * total collected instead. A zero total shows blank, and the text is cached in m应收汇总.
     */
    private double refresh应收总金额() {
        BigDecimal totalAmount = Utils.obj2BigDecimal(Double.valueOf(getReceivableAmount()));

        if(!CM01_LesseeCM.isEnableV5()) {
            totalAmount = totalAmount.subtract(Utils.obj2BigDecimal(edt优惠金额, 0));
        }
        final double totalAmountDoubleValue = totalAmount.doubleValue();
        if (tv应收汇总金额 != null) {
            if (totalAmountDoubleValue < 0) {
                tv应收汇总金额.setText(getRedCharSequence(NumberUtils.getPrice(Double.valueOf(totalAmountDoubleValue))));
            } else {
                tv应收汇总金额.setText(totalAmountDoubleValue == 0 ? "" : NumberUtils.getPrice(Double.valueOf(totalAmountDoubleValue)));
            }
            mNeedSavedData.m应收汇总 = tv应收汇总金额.getText().toString();

            LogEx.i(TAG, "refresh应收总金额",mNeedSavedData.m应收汇总,"优惠金额=",edt优惠金额.getText());
        }
        return totalAmountDoubleValue;
    }

    /**
     * Nets all rows as received minus paid; rows of (100, 0) and (0, 20) give 80. That figure is
     * shown in the paid-total view and returned.
     */
    private double refresh实付金额() {
        BigDecimal totalAmount = new BigDecimal(0);
        for (MakeCollectionsJieSuanViewModel model : mJieSuanAccountList) {
            totalAmount = totalAmount.add(Utils.obj2BigDecimal(model.getShouKuan收款金额(),0)).subtract(Utils.obj2BigDecimal(model.getFuKuan付款金额(),0));
        }
        final double shiFuAmount = totalAmount.doubleValue();
        if (tv实收汇总金额 != null) {
            if (shiFuAmount < 0) {
                tv实收汇总金额.setText(getRedCharSequence(NumberUtils.getPrice(Double.valueOf(shiFuAmount))));
            } else {
                tv实收汇总金额.setText(NumberUtils.getPrice(Double.valueOf(shiFuAmount)));
            }
        }

        // Pre-payment and privilege are added only to the running total used for the V5
        // total-collected view; the returned value is taken before either is added.
        if(CM01_LesseeCM.isEnablePrePayment()){
            totalAmount = totalAmount.add(Utils.obj2BigDecimal(edt预收款, 0));
        }
        // In V5, the total collected is the net of the rows plus pre-payment plus privilege. For
        // example, rows netting 80 with a pre-payment of 20 and a privilege of 5 show 105.
        if (CM01_LesseeCM.isEnableV5()) {
            totalAmount = totalAmount.add(Utils.obj2BigDecimal(edt优惠金额, 0));
            if (totalAmount.doubleValue() < 0) {
                txv本次合计收款.setText(getRedCharSequence(NumberUtils.getPrice(totalAmount)));
            } else {
                txv本次合计收款.setText(NumberUtils.getPrice(totalAmount));
            }
            LogEx.i(TAG, "refresh实付金额.本次合计收款=",txv本次合计收款.getText());
        }


        return shiFuAmount;
    }

    /**
     * Re-renders the receivable and cost views first, because the default is read back from their
     * text. If the first row carries user input, that input is replayed. Otherwise, unless the
     * customer payment type is "01", the computed default is written into the first row.
     */
    private void refresh现金支付默认值() {
        refresh应收总金额();
        refresh费用总金额();
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mNeedSavedData.UserInput收款金额)){
            LogEx.d(getClass().getSimpleName(), "refresh现金支付默认值", "mNeedSavedData.UserInput收款金额=",mNeedSavedData.UserInput收款金额,"UserInput付款金额=",mNeedSavedData.UserInput付款金额);
            mJieSuanAccountList.get(0).setShouKuan收款金额(mNeedSavedData.UserInput收款金额);
            mJieSuanAccountList.get(0).setFuKuan付款金额(mNeedSavedData.UserInput付款金额);
        }else if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mNeedSavedData.UserInput付款金额)){
            LogEx.d(getClass().getSimpleName(), "refresh现金支付默认值", "mNeedSavedData.UserInput付款金额=",mNeedSavedData.UserInput付款金额,"mNeedSavedData.UserInput收款金额=",mNeedSavedData.UserInput收款金额);
            mJieSuanAccountList.get(0).setShouKuan收款金额(mNeedSavedData.UserInput收款金额);
            mJieSuanAccountList.get(0).setFuKuan付款金额(mNeedSavedData.UserInput付款金额);
        }else if(!"01".equals(getCustomerPaymentType())) {
            mNeedSavedData.m现金支付默认值 = refresh现金支付默认值_get现金支付默认值();
            // A positive default fills the received amount and clears the paid amount. For
            // example, receivables of 120 with an offset cost of -20 fill 100.
            if (mNeedSavedData.m现金支付默认值.doubleValue() > 0) {
                LogEx.d(getClass().getSimpleName(), "refresh现金支付默认值", "setShouKuan收款金额", "mNeedSavedData.m现金支付默认值=",mNeedSavedData.m现金支付默认值);
                mJieSuanAccountList.get(0).setShouKuan收款金额(NumberUtils.getPrice(mNeedSavedData.m现金支付默认值));
                mJieSuanAccountList.get(0).setFuKuan付款金额(null);
            } else if (mNeedSavedData.m现金支付默认值.doubleValue() < 0 && (mAllCostList.isEmpty() || !getStateManager().isCostOffsetReceivables())) {
                LogEx.d(getClass().getSimpleName(), "refresh现金支付默认值", "setShouKuan收款金额", "mNeedSavedData.m现金支付默认值=",mNeedSavedData.m现金支付默认值);
                mJieSuanAccountList.get(0).setShouKuan收款金额(null);
                mJieSuanAccountList.get(0).setFuKuan付款金额(NumberUtils.getPrice(mNeedSavedData.m现金支付默认值.multiply(new BigDecimal(-1))));
            } else {
                LogEx.d(getClass().getSimpleName(), "refresh现金支付默认值", "setShouKuan收款金额", "null else");
                mJieSuanAccountList.get(0).setShouKuan收款金额(null);
                mJieSuanAccountList.get(0).setFuKuan付款金额(null);
            }
        }
    }

    /**
     * The default is read from the rendered texts, so outside V5 it already has the privilege
     * taken off. In V5 mode the privilege is subtracted here. Example in V5: receivables 200,
     * offset costs -30 and privilege 10 give 160. A blank view counts as 0.
     */
    private BigDecimal refresh现金支付默认值_get现金支付默认值() {
        BigDecimal totalAmount = Utils.obj2BigDecimal(tv应收汇总金额, 0);
        if (getStateManager().isCostOffsetReceivables()) {
            totalAmount = totalAmount.add(Utils.obj2BigDecimal(tv费用汇总款金额, 0));
        }
        if (CM01_LesseeCM.isEnableV5()) {
            totalAmount = totalAmount.subtract(Utils.obj2BigDecimal(edt优惠金额, 0));
        }
        return totalAmount;
    }


    /**
     * The balance is what was collected minus the receivables, adjusted for costs. V5 uses the
     * total-collected view and other modes the paid-total view. When costs are offset, the cost
     * total is subtracted. Example: paid 70, receivables 100, offset costs -20 gives -10.
     */
    private double refresh结算金额() {
        BigDecimal totalAmount;
        if (CM01_LesseeCM.isEnableV5()) {
            totalAmount = Utils.obj2BigDecimal(txv本次合计收款, 0).subtract(Utils.obj2BigDecimal(tv应收汇总金额, 0));
        } else {
            totalAmount = Utils.obj2BigDecimal(tv实收汇总金额, 0).subtract(Utils.obj2BigDecimal(tv应收汇总金额, 0));
        }
        if (getStateManager().isCostOffsetReceivables()) {
            totalAmount = totalAmount.add(Utils.obj2BigDecimal(tv费用汇总款金额, 0).multiply(new BigDecimal(-1)));
        }
        final double deLtaAmount = totalAmount.doubleValue();
        if (tv本次结算金额 != null) {
            // A delta of zero or less shows the arrearage label with the negated amount in red:
            // -10 shows 10. A positive delta shows the balance label.
            if (deLtaAmount <= 0) {
                tv本次结算标签.setText(VSfaI18N.getGlobalReplacedString(R.string.label_the_customer_arrearage));
                tv本次结算金额.setText(getRedCharSequence(NumberUtils.getPrice(totalAmount.multiply(new BigDecimal(-1)))));
            } else {
                tv本次结算标签.setText(VSfaI18N.getGlobalReplacedString(R.string.label_the_customer_balance));
                tv本次结算金额.setText(NumberUtils.getPrice(totalAmount));
            }
        }
        return deLtaAmount;
    }

    /**
     * The order matters. Receivable and cost totals render first, then the paid total renders the
     * views that the balance step reads back. Nothing runs while the fragment is detached from its
     * activity.
     */
    private void refreshAllAmount(){
        if(getActivity() == null){
            return;
        }
        refresh应收总金额();
        refresh费用总金额();
        refresh实付金额();
        refresh结算金额();
    }

    private void refreshQianKuanTextView(String customerQianKuan) {
        // An empty balance stores the no-data text for printing; otherwise the formatted amount is
        // stored, and zero comes out empty.
        m上次客户欠款 = TextUtils.isEmptyOrOnlyWhiteSpace(customerQianKuan) ? getString(R.string.info_TemporarilyNoData) : parseAmount(NumberUtils.getPrice(customerQianKuan));
        if (tv客户欠款金额 != null) {
            final double amount = Utils.obj2double(customerQianKuan, 0);
            tv客户欠款金额.setText(TextUtils.isEmptyOrOnlyWhiteSpace(customerQianKuan)? getString(R.string.label_ForFailure) :parseAmount(NumberUtils.getPrice(Double.valueOf(amount))));
            // A positive balance takes the first label and is shown in red. Zero or negative takes
            // the second label with the minus sign removed, so "-35.00" shows as "35.00". An empty
            // input shows the failure text.
            if(amount > 0){
                tv客户欠款标签.setText(TextUtils.getString(R.string.z2066));
                tv客户欠款金额.setText(getRedCharSequence(tv客户欠款金额.getText().toString()));
            }else{
                tv客户欠款标签.setText(TextUtils.getString(R.string.z2067));
                tv客户欠款金额.setText(tv客户欠款金额.getText().toString().replace("-",""));
            }
        }
    }

    /**
     * Fills the header from config, the clock, the last login and the customer record (local or
     * remote lookup). Totals come from calling the refresh methods, which also re-render the
     * on-screen totals. Then each section builder adds its lists, in a fixed order: returns,
     * exchange, delivery, reserve, sales, award cards, receivables, costs and finally the paid
     * lines.
     */
    private MakeCollectionsPrintTemplate startPrint_getPrintTemplate() {
        final MakeCollectionsPrintTemplate result = new MakeCollectionsPrintTemplate();
        result.setDataVersion(DataVersionManager.getCurrentDataVersion(requireActivity()));
        result.setCustomerName(getCustomerName());
        result.setCustomerNumber(getCustomerNumber());
        result.setCompanyName(VSfaConfig.getCompanyName());
        result.setBillDateTime(VSfaInnerClock.getPATTERN_YMDHMS());
        result.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());

        result.setOptDateTime(VSfaInnerClock.getCurrentDate());
        result.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        result.setOptPersonPhone(VSfaConfig.getLastLoginEntity().getPersonPhone());

        CustomerEntity customer = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(getCustomerID());
        if (customer != null) {
            result.setCustomerAddress(TextUtils.valueOfNoNull(customer.getAddress()));
            result.setCustomerTel(TextUtils.valueOfNoNull(customer.getContactorPhoneOrTel()));
        }

        result.setInvoiceNumber(getStateManager().getBillNumber());
        result.setLastCustomerBalance(m上次客户欠款);
        // The privilege is always printed, with blank text taken as 0; the pre-payment is printed
        // only when that feature is enabled.
        result.setM优惠金额(NumberUtils.getPrice(Utils.obj2BigDecimal(edt优惠金额, 0)));
        if(CM01_LesseeCM.isEnablePrePayment()){
            result.setM预收款(NumberUtils.getPrice(edt预收款));
        }
        result.setM费用总计(NumberUtils.getPrice(refresh费用总金额()));
        result.setM应收总计(NumberUtils.getPrice(refresh应收总金额()));
        // refresh实付金额 runs before the total-collected view is read on the next line, so the
        // printed total reflects the current rows.
        result.setM实收现金(NumberUtils.getPrice(refresh实付金额()));
        result.setM本次合计收款(NumberUtils.getPrice(txv本次合计收款));
        result.setM本次结余(NumberUtils.getPrice(refresh结算金额()));

        startPrint_initReturnSales(result);
        startPrint_initExchange(result);
        startPrint_initDelivery(result);
        startPrint_initReserve(result);
        startPrint_initSellProduct(result);
        startPrint_initDuiJiangKa(result);
        
        startPrint_initReceivable(result);
        startPrint_initCost(result);
        
        startPrint_initShiShou(result);
        return result;
    }
    
    /**
     * Prints one line per receivable entry, using its category name and its formatted amount.
     */
    private void startPrint_initReceivable(MakeCollectionsPrintTemplate result) {
        List<MakeCollectionsPrintTemplate.Payment> receivableList = new ArrayList<>();
        for (MoneyEntity entity : mReceivableList) {
            double amount = Utils.obj2double(entity.getMoney(), 0);
            
            MakeCollectionsPrintTemplate.Payment item = new MakeCollectionsPrintTemplate.Payment();
            item.amount = NumberUtils.getPrice(amount);
            item.payment = entity.getCategoryValue();
            receivableList.add(item);
        }
        result.setReceivableList(receivableList);
    }
    
    /**
     * The ticket total is read from its manager directly rather than from mAllCostList, and is
     * printed only when nonzero. User costs follow, with names taken from the type map by key.
     */
    private void startPrint_initCost(MakeCollectionsPrintTemplate result) {
        result.setIsCostOffsetReceivables(getStateManager().isCostOffsetReceivables());
        result.setUnChongDiAccountName(MakeCollectionsJieSuanViewModel.getJieSuanAccountKeyValueMap().get(getStateManager().getUnChongDiAccountID()));

        List<MakeCollectionsPrintTemplate.Payment> costList = new ArrayList<>();
        
        BigDecimal duiJiangJiaQianAmount;
        if (CM01_LesseeCM.isEnableMultiProductUnitsMode()) {
            duiJiangJiaQianAmount = Utils.obj2BigDecimal(getStateManager(TicketManager_MPU.class).getTotalAmount(), 0);
        } else {
            duiJiangJiaQianAmount = Utils.obj2BigDecimal(getStateManager(TicketManager.class).getTotalAmount(), 0);
        }
        if (duiJiangJiaQianAmount.doubleValue() != 0) {
            MakeCollectionsPrintTemplate.Payment item = new MakeCollectionsPrintTemplate.Payment();
            item.amount = NumberUtils.getPrice(duiJiangJiaQianAmount);
            item.payment = mCostTypeMap.get("05");
            costList.add(item);
        }

        for (MoneyEntity entity : mCostList) {
            double amount = Utils.obj2double(entity.getMoney(), 0);
        
            MakeCollectionsPrintTemplate.Payment item = new MakeCollectionsPrintTemplate.Payment();
            item.amount = NumberUtils.getPrice(amount);
            item.payment = mCostTypeMap.get(entity.getCategoryKey());
            costList.add(item);
        }

        result.setCostList(costList);
    }
    
    /**
     * Each row can print up to two lines: the received amount as is, and the paid amount negated.
     * A row with 50 received and 5 paid prints 50 and -5. An unparseable amount shows a toast and
     * returns before setPayList, so the template keeps no pay list.
     */
    private void startPrint_initShiShou(MakeCollectionsPrintTemplate result) {
        final List<MakeCollectionsPrintTemplate.Payment> shishouList = new ArrayList<>();
        for (MakeCollectionsJieSuanViewModel model : mJieSuanAccountList) {
            final String shouKuanAmountString = model.getShouKuan收款金额();
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(shouKuanAmountString)) {
                double amount = Utils.obj2double(shouKuanAmountString, -1);
                if(amount == -1){
                    ToastEx.makeTextAndShowLong(getString(R.string.info_CashIsWrong));
                    LogEx.e(getClass().getSimpleName(), "打印时现金款解析为-1，由于之前做了限制处理，理论上不应该出现此情况");
                    return;
                }

                final MakeCollectionsPrintTemplate.Payment item = new MakeCollectionsPrintTemplate.Payment();
                item.payment = model.get结算账户Name();
                item.amount = NumberUtils.getPrice(amount);
                shishouList.add(item);
            }

            final String fuKuanAmountString = model.getFuKuan付款金额();
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(fuKuanAmountString)) {
                double amount = Utils.obj2double(fuKuanAmountString, -1);
                if(amount == -1){
                    ToastEx.makeTextAndShowLong(getString(R.string.info_TerminalOfParsing));
                    LogEx.e(getClass().getSimpleName(), "打印时终端收款解析为-1，由于之前做了限制处理，理论上不应该出现此情况");
                    return;
                }

                final MakeCollectionsPrintTemplate.Payment item = new MakeCollectionsPrintTemplate.Payment();
                item.payment = model.get结算账户Name();
                item.amount = NumberUtils.getPrice(amount*-1);//付款以负数表示
                shishouList.add(item);
            }
        }
        result.setPayList(shishouList);
    }
    
    /**
     * Sorts award-card details into three groups. TotalSum without PaySum goes to the cash card
     * list and adds to the award total. Both blank goes to the product map keyed by card name. Any
     * PaySum goes to the pay-sum product map and adds to the extra-payment total. Totals start at
     * "0" and are added as strings; a null detail list sets nothing.
     */
    private void startPrint_initDuiJiangKa(MakeCollectionsPrintTemplate result) {
        List<TS47_CashAwardCardDetailEntity> ts47List;
        if (CM01_LesseeCM.isEnableMultiProductUnitsMode()) {
            ts47List = getStateManager(TicketManager_MPU.class).getDetailList();
        } else {
            ts47List = getStateManager(TicketManager.class).getDetailList();
        }
        if(ts47List != null){
            List<MakeCollectionsPrintTemplate.AwardCard> result2CashAwardCardList = new ArrayList<>();//兑奖卡详情(表A)
            Map<String, List<MakeCollectionsPrintTemplate.AwardCard>> result2ProductAwardCardMap = new HashMap<>();//兑换商品详情(表B)
            Map<String, List<MakeCollectionsPrintTemplate.AwardCard>> result2JiaQianShangPinMap = new HashMap<>();//加钱兑换商品详情

            String jiaQianAmount = "0";
            String duiJiangAmount = "0";

            for (TS47_CashAwardCardDetailEntity item : ts47List) {
                final MakeCollectionsPrintTemplate.AwardCard awardCardItem = new MakeCollectionsPrintTemplate.AwardCard();
                final String awardCardName = item.getAwardCardName();
                awardCardItem.AwardCardName = awardCardName;
                awardCardItem.AwardCardNum = NumberUtils.getInt(item.getAwardCardNum());
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(item.getTotalSum()) && TextUtils.isEmptyOrOnlyWhiteSpace(item.getPaySum())) {
                    awardCardItem.TotalSum = NumberUtils.getPrice(item.getTotalSum());
                    duiJiangAmount = MathUtils.add(duiJiangAmount,awardCardItem.TotalSum);
                    result2CashAwardCardList.add(awardCardItem);
                    continue;
                } else if(TextUtils.isEmptyOrOnlyWhiteSpace(item.getTotalSum())
                        &&
                        TextUtils.isEmptyOrOnlyWhiteSpace(item.getPaySum())){
                    //兑换商品
                    awardCardItem.ProductName = item.getProductName();
                    awardCardItem.ProductNum = NumberUtils.getInt(item.getProductNum());
                    awardCardItem.ProductUnit = item.getProductUnit();

                    // Lists are created per card name on first sight, so several details of one
                    // card print together.
                    List<MakeCollectionsPrintTemplate.AwardCard> awardCardDetailItem = result2ProductAwardCardMap.get(awardCardName);
                    if(awardCardDetailItem == null){
                        awardCardDetailItem = new ArrayList<>();
                    }
                    awardCardDetailItem.add(awardCardItem);
                    result2ProductAwardCardMap.put(awardCardName,awardCardDetailItem);
                    continue;
                } else if(!TextUtils.isEmptyOrOnlyWhiteSpace(item.getPaySum())) {
                    //加钱兑换商品
                    awardCardItem.ProductName = item.getProductName();
                    awardCardItem.ProductNum = NumberUtils.getInt(item.getProductNum());
                    awardCardItem.ProductUnit = item.getProductUnit();
                    awardCardItem.TotalSum = NumberUtils.getPrice(item.getPaySum());
                    jiaQianAmount = MathUtils.add(jiaQianAmount,awardCardItem.TotalSum);
                    List<MakeCollectionsPrintTemplate.AwardCard> awardCardDetailItem = result2JiaQianShangPinMap.get(awardCardName);
                    if(awardCardDetailItem == null){
                        awardCardDetailItem = new ArrayList<>();
                    }
                    awardCardDetailItem.add(awardCardItem);
                    result2JiaQianShangPinMap.put(awardCardName,awardCardDetailItem);
                }
            }
            result.setPaySumProductAwardCardMap(result2JiaQianShangPinMap);
            result.setProductAwardCardMap(result2ProductAwardCardMap);
            result.setCashAwardCardList(result2CashAwardCardList);

            result.setM兑奖加钱金额合计(jiaQianAmount);
            result.setM兑奖金额合计(duiJiangAmount);
        }
    }

    /**
     * Dispatch order is V5 first, then multi-unit, then the classic entities. The classic path
     * skips orders whose status key is "05" and prints small and big counts on one line. A line is
     * kept when either count is nonzero.
     */
    private void startPrint_initDelivery(MakeCollectionsPrintTemplate result) {
        if(CM01_LesseeCM.isEnableV5()){
            startPrint_initDelivery_V5(result);
            return;
        }
        if(CM01_LesseeCM.isEnableMultiProductUnitsMode()){
            startPrint_initDelivery_MPU(result);
            return;
        }
        Map<MS92_DeliveryOrderEntity, List<OrderDetailProductEntity>> orderMap = getStateManager(DeliveryManager.class).getOrderAndOrderDetailMapNew();
        if(orderMap != null && !orderMap.isEmpty()) {
            List<MakeCollectionsPrintTemplate.Product> deliveryProductList = new ArrayList<>();
            Iterator<MS92_DeliveryOrderEntity> it = orderMap.keySet().iterator();
            while (it.hasNext()) {
                MS92_DeliveryOrderEntity key = it.next();
                if(TextUtils.valueOfNoNull(key.getOrderStatusKey()).equals("05")){
                    continue;
                }
                List<OrderDetailProductEntity> productEntityList = orderMap.get(key);
                if(productEntityList != null && !productEntityList.isEmpty()){
                    for (OrderDetailProductEntity productEntity : productEntityList) {
                        if (productEntity.getSubItems() != null && productEntity.getSubItems().size() > 0) {
                            for (OrderUseTypeDetailProduct useTypeDetailProduct : productEntity.getSubItems()) {
                                boolean addItem = false;
                                MakeCollectionsPrintTemplate.Product item = new MakeCollectionsPrintTemplate.Product();
                                item.ProductName = useTypeDetailProduct.getProductName();
                                item.UseTypeKey = useTypeDetailProduct.getUseTypeKey();
                                item.ProductBarCode = useTypeDetailProduct.getBarCode();
                                item.Status = VSfaConfig.getStockSatusMap().get(useTypeDetailProduct.getStockSatus());
                                item.ProductionDate = productEntity.getProductionDate();

                                String oneCount = NumberUtils.getInt(useTypeDetailProduct.getProductCount());
                                if (Utils.obj2int(oneCount, 0) != 0) {
                                    item.Count = oneCount + useTypeDetailProduct.getProductUnit();
                                    // Use types for which isHadNoPrice is true print a price of
                                    // zero, which makes their amounts zero too.
                                    if(ReturnSalesType.isHadNoPrice(useTypeDetailProduct.getUseTypeKey())){
                                        item.Price = NumberUtils.getPrice("0");
                                    }else {
                                        item.Price = NumberUtils.getPrice(useTypeDetailProduct.getProductPrice());
                                    }
                                    item.PlanCount = NumberUtils.getInt(useTypeDetailProduct.getProductPlanCount()) + useTypeDetailProduct.getProductUnit();
                                    // The amount is the formatted price times the count: 3 at 2.50
                                    // gives 7.50. Rounding of the price therefore applies before
                                    // multiplying.
                                    double amount = Utils.obj2double(item.Price, 0) * Utils.obj2int(oneCount, 0);
                                    item.Amount = NumberUtils.getPrice(amount);
                                    addItem = true;
                                }
                                String twoCount = NumberUtils.getInt(useTypeDetailProduct.getBigProductCount());
                                if (Utils.obj2int(twoCount, 0) != 0) {
                                    item.BigCount = twoCount + useTypeDetailProduct.getBigProductUnit();
                                    if(ReturnSalesType.isHadNoPrice(useTypeDetailProduct.getUseTypeKey())){
                                        item.BigPrice = NumberUtils.getPrice("0");
                                    }else {
                                        item.BigPrice = NumberUtils.getPrice(useTypeDetailProduct.getBigProductPrice());
                                    }
                                    item.BigPlanCount = NumberUtils.getInt(useTypeDetailProduct.getBigProductPlanCount()) + useTypeDetailProduct.getBigProductUnit();
                                    double amount = Utils.obj2double(item.BigPrice, 0) * Utils.obj2int(twoCount, 0);
                                    item.BigAmount = NumberUtils.getPrice(amount);
                                    addItem = true;
                                }
                                if (addItem) {
                                    deliveryProductList.add(item);
                                }
                            }
                        }
                    }
                }
            }
            result.setDeliveryProductList(deliveryProductList);
            result.setM配送商品小计(NumberUtils.getPrice(getStateManager(DeliveryManager.class).getDliveryTotalAmount()));
        }
    }

    /**
     * Multi-unit delivery prints one line per unit with a nonzero count, skipping orders whose
     * status key is "05" and items without sub-items.
     */
    private void startPrint_initDelivery_MPU(MakeCollectionsPrintTemplate result) {
        Map<MS92_DeliveryOrderEntity, List<OrderDetailProductEntity_MPU>> orderMap = getStateManager(DeliveryManager_MPU.class).getOrderAndOrderDetailMapNew();
        if(orderMap != null && !orderMap.isEmpty()) {
            List<MakeCollectionsPrintTemplate.Product> deliveryProductList = new ArrayList<>();
            for (Map.Entry<MS92_DeliveryOrderEntity, List<OrderDetailProductEntity_MPU>> map : orderMap.entrySet()) {
                if(TextUtils.valueOfNoNull(map.getKey().getOrderStatusKey()).equals("05")){
                    continue;
                }

                for (OrderDetailProductEntity_MPU device : map.getValue()) {
                    if (device.getSubItems() == null || device.getSubItems().isEmpty()) {
                        continue;
                    }
                    for (OrderUseTypeDetailProduct_MPU orderUseTypeDetailProductMPU : device.getSubItems()) {
                        for (ProductUnit item : orderUseTypeDetailProductMPU.getUnits()) {
                            MakeCollectionsPrintTemplate.Product product = new MakeCollectionsPrintTemplate.Product();
                            product.ProductName = item.getProductName();
                            product.UseTypeKey = orderUseTypeDetailProductMPU.getUseTypeKey();
                            product.ProductBarCode = item.getBarCode();
                            product.ProductBarCodeOfSKU = item.getBarCodeOfSKU();
                            product.Status = VSfaConfig.getStockSatusMap().get(orderUseTypeDetailProductMPU.getStockStatus());
                            product.ProductionDate = device.getProductionDate();

                            boolean addItem = false;
                            final String productCountAsIntString = NumberUtils.getInt(item.getProductCount());
                            if (Utils.obj2int(productCountAsIntString, 0) != 0) {
                                product.Count = productCountAsIntString + item.getProductUnit();
                                if(ReturnSalesType.isHadNoPrice(orderUseTypeDetailProductMPU.getUseTypeKey())){
                                    product.Price = NumberUtils.getPrice("0");
                                }else{
                                    product.Price = NumberUtils.getPrice(item.getProductPrice());
                                }
                                product.PlanCount = NumberUtils.getInt(item.getProductPlanCount()) + item.getProductUnit();
                                double amount = Utils.obj2double(product.Price, 0) * Utils.obj2int(productCountAsIntString, 0);
                                product.Amount = NumberUtils.getPrice(amount);
                                addItem = true;
                            }
                            if (addItem) {
                                deliveryProductList.add(product);
                            }
                        }
                    }
                }
            }
            result.setDeliveryProductList(deliveryProductList);
            result.setM配送商品小计(NumberUtils.getPrice(getStateManager(DeliveryManager_MPU.class).getDliveryTotalAmount()));
        }
    }

    /**
     * Same as the multi-unit path, but keyed by MS166 notes and skipping notes whose status key is
     * "07".
     */
    private void startPrint_initDelivery_V5(MakeCollectionsPrintTemplate result) {
        Map<MS166_DeliveryNoteEntity, List<OrderDetailProductEntity_MPU>> orderMap = getStateManager(DeliveryManager_V5.class).getOrderAndOrderDetailMapNew();
        if(orderMap != null && !orderMap.isEmpty()) {
            List<MakeCollectionsPrintTemplate.Product> deliveryProductList = new ArrayList<>();
            for (Map.Entry<MS166_DeliveryNoteEntity, List<OrderDetailProductEntity_MPU>> map : orderMap.entrySet()) {
                if(TextUtils.valueOfNoNull(map.getKey().getStatusKey()).equals("07")){
                    continue;
                }

                for (OrderDetailProductEntity_MPU device : map.getValue()) {
                    if (device.getSubItems() == null || device.getSubItems().isEmpty()) {
                        continue;
                    }
                    for (OrderUseTypeDetailProduct_MPU orderUseTypeDetailProductMPU : device.getSubItems()) {
                        for (ProductUnit item : orderUseTypeDetailProductMPU.getUnits()) {
                            MakeCollectionsPrintTemplate.Product product = new MakeCollectionsPrintTemplate.Product();
                            product.ProductName = item.getProductName();
                            product.UseTypeKey = orderUseTypeDetailProductMPU.getUseTypeKey();
                            product.ProductBarCode = item.getBarCode();
                            product.ProductBarCodeOfSKU = item.getBarCodeOfSKU();
                            product.Status = VSfaConfig.getStockSatusMap().get(orderUseTypeDetailProductMPU.getStockStatus());
                            product.ProductionDate = device.getProductionDate();

                            boolean addItem = false;
                            final String productCountAsIntString = NumberUtils.getInt(item.getProductCount());
                            if (Utils.obj2int(productCountAsIntString, 0) != 0) {
                                product.Count = productCountAsIntString + item.getProductUnit();
                                if(ReturnSalesType.isHadNoPrice(orderUseTypeDetailProductMPU.getUseTypeKey())){
                                    product.Price = NumberUtils.getPrice("0");
                                }else{
                                    product.Price = NumberUtils.getPrice(item.getProductPrice());
                                }
                                product.PlanCount = NumberUtils.getInt(item.getProductPlanCount()) + item.getProductUnit();
                                double amount = Utils.obj2double(product.Price, 0) * Utils.obj2int(productCountAsIntString, 0);
                                product.Amount = NumberUtils.getPrice(amount);
                                addItem = true;
                            }
                            if (addItem) {
                                deliveryProductList.add(product);
                            }
                        }
                    }
                }
            }
            result.setDeliveryProductList(deliveryProductList);
            result.setM配送商品小计(NumberUtils.getPrice(getStateManager(DeliveryManager_V5.class).getDliveryTotalAmount()));
        }
    }

    /**
     * 初始化 换货
     */
    private void startPrint_initExchange(MakeCollectionsPrintTemplate result) {
        // Multi-unit mode has its own exchange format, including a DIFF mode.
        if(CM01_LesseeCM.isEnableMultiProductUnitsMode()){
            startPrint_initExchange_MPU(result);
            return;
        }
        // Keys combine a product id with a two-character stock status suffix, so "ABC01" splits
        // into pid "ABC" and status "01". For each selected recycle key, its returns print with
        // big and small counts from maps keyed by recycle key plus return key. The recycle line
        // shows the summed counts of those returns. A product missing from the DAO throws a
        // RuntimeException.
        ExchangeProductNeedSaveData exchangeNeedSaveData = getStateManager(ExchangeProductManager.class).getNeedSaveData();
        if (exchangeNeedSaveData != null && exchangeNeedSaveData.mSelecedIdStatusList.size() > 0) {
            final ExchangeProductManager.SimpleProductInfo.DAO productInfoDAO = new ExchangeProductManager.SimpleProductInfo.DAO(VSfaApplication.getInstance());
            List<MakeCollectionsPrintTemplate.Product> exchangeRecycleProducts = new ArrayList<>();
            for (String recycleIdStatus : exchangeNeedSaveData.mSelecedIdStatusList) {
                final List<String> selectedReturnIdStatusList = exchangeNeedSaveData.mSelecedIdStatusAndReturnIdStatusesMap.get(recycleIdStatus);
                int returnProductBigCount = 0;
                int returnProductSmallCount = 0;
                if(selectedReturnIdStatusList != null && selectedReturnIdStatusList.size() >0){
                    List<MakeCollectionsPrintTemplate.Product> exchangeReturnProducts = new ArrayList<>();
                    for (String recycleAndReturnIdStatus : selectedReturnIdStatusList) {
                        // The last two characters are the stock status, so every key must be at
                        // least two characters long.
                        final String returnPid = recycleAndReturnIdStatus.substring(0, recycleAndReturnIdStatus.length() - 2);
                        final ExchangeProductManager.SimpleProductInfo productInfo = productInfoDAO.get(returnPid);

                        if (productInfo == null) {
                            LogEx.w(MakeCollectionsFragment.class.getSimpleName(),"获取不到理论上必须能获取到的产品信息TID=",returnPid,"returnIdStatus=",recycleAndReturnIdStatus);
                            throw new RuntimeException("获取不到理论上必须能获取到的产品信息TID=" + returnPid);
                        }

                        String returnCountText;
                        Integer bigCount = exchangeNeedSaveData.mSelecedReturnIdStatusAndBigCountMap.get(recycleIdStatus+recycleAndReturnIdStatus);
                        // Only positive counts print. For example, 2 big and 3 small print as "2"
                        // plus the big unit followed by "3" plus the small unit.
                        if (bigCount != null && bigCount > 0) {
                            returnProductBigCount += bigCount;
                            returnCountText = bigCount + TextUtils.valueOfNoNull(productInfo.getBigUnit());
                        }else{
                            returnCountText = "";
                        }
                        Integer smallCount = exchangeNeedSaveData.mSelecedReturnIdStatusAndSmallCountMap.get(recycleIdStatus+recycleAndReturnIdStatus);
                        if (smallCount != null && smallCount > 0) {
                            returnProductSmallCount += smallCount;
                            returnCountText += smallCount + TextUtils.valueOfNoNull(productInfo.getSmallUnit());
                        }
                        if(!TextUtils.isEmptyOrOnlyWhiteSpace(returnCountText)) {
                            final String stockStatusKey = recycleAndReturnIdStatus.substring(recycleAndReturnIdStatus.length() - 2);
                            final MakeCollectionsPrintTemplate.Product arrayItem = new MakeCollectionsPrintTemplate.Product();
                            arrayItem.Count = returnCountText;
                            arrayItem.Status = VSfaConfig.getStockSatusMap().get(stockStatusKey);
                            arrayItem.ProductName = TextUtils.valueOfNoNull(productInfo.getSmallName());
                            exchangeReturnProducts.add(arrayItem);
                        }
                    }
                    if(exchangeReturnProducts.size() >0){
                        if(result.getExchangeReturnProducts() == null){
                            result.setExchangeReturnProducts(exchangeReturnProducts);
                        }else{
                            result.getExchangeReturnProducts().addAll(exchangeReturnProducts);
                        }
                    }
                }
                final String recyclePid = recycleIdStatus.substring(0, recycleIdStatus.length() - 2);
                final ExchangeProductManager.SimpleProductInfo productInfo = productInfoDAO.get(recyclePid);
                if (productInfo == null) {
                    LogEx.w(MakeCollectionsFragment.class.getSimpleName(),"获取不到理论上必须能获取到的产品信息TID=",recyclePid,"recycleIdStatus=",recycleIdStatus);
                    throw new RuntimeException("获取不到理论上必须能获取到的产品信息TID=" + recyclePid);
                }
                String recycleCountText = "";
                if (returnProductBigCount > 0) {
                    recycleCountText = returnProductBigCount + TextUtils.valueOfNoNull(productInfo.getBigUnit());
                }
                if (returnProductSmallCount > 0) {
                    recycleCountText += returnProductSmallCount + TextUtils.valueOfNoNull(productInfo.getSmallUnit());
                }

                // A recycle key whose returns had no positive counts prints nothing.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(recycleCountText)) {
                    continue;
                }
                final String stockStatusKey = recycleIdStatus.substring(recycleIdStatus.length() - 2);
                final MakeCollectionsPrintTemplate.Product arrayItem = new MakeCollectionsPrintTemplate.Product();
                arrayItem.Count = recycleCountText;
                arrayItem.Status = VSfaConfig.getStockSatusMap().get(stockStatusKey);
                arrayItem.ProductName = TextUtils.valueOfNoNull(productInfo.getSmallName());
                exchangeRecycleProducts.add(arrayItem);
            }
            result.setExchangeRecycleProducts(exchangeRecycleProducts);
        }
    }

    /**
     * Non-DIFF multi-unit exchange: each recycle key gets one print product per package level of
     * its own units. Each return unit with a positive count adds to the recycle product at the
     * same package level and prints its own line at that recycle price. For example, two returns
     * of 3 and 2 at level 1 make the level-1 recycle line show 5.
     */
    private void startPrint_initExchange_MPU(MakeCollectionsPrintTemplate result) {
        if ("DIFF".equals(getStateManager(ExchangeProductManager_MPU.class).getExchangeMode())) {
            startPrint_initExchange_MPU_DIFF(result);
            return;
        }
        final ExchangeProductNeedSaveData_MPU needSaveData = getStateManager(ExchangeProductManager_MPU.class).getNeedSaveData();
        if (needSaveData == null || needSaveData.mSelecedRecycleIdStatusList.size() <= 0) {
            return;
        }
        List<MakeCollectionsPrintTemplate.Product> result2ExchangeRecycleProducts = new ArrayList<>();
        for (String recycleIdStatus : needSaveData.mSelecedRecycleIdStatusList) {
            final List<String> selectedReturnIdStatusList = needSaveData.mSelecedRecycleIdStatusAndReturnIdStatusListMap.get(recycleIdStatus);
            if(selectedReturnIdStatusList == null || selectedReturnIdStatusList.isEmpty()){
                continue;
            }
            final String recycleStatus = recycleIdStatus.substring(recycleIdStatus.length() - 2);
            final String recyclePid = recycleIdStatus.substring(0, recycleIdStatus.length() - 2);
            // Keyed by package level, so a return unit finds the recycle unit of the same level.
            SparseArray<MakeCollectionsPrintTemplate.Product> recycleProductMapByPackageLevel_interChange = new SparseArray<>();
            Map<MakeCollectionsPrintTemplate.Product,Integer> recycleProductMapByCount = new HashMap<>();
            Map<MakeCollectionsPrintTemplate.Product,String> shouUnit= new HashMap<>();
            for (ProductUnitEntity productUnitEntity : getProductUnitDao().getUnitList(recyclePid)) {
                MakeCollectionsPrintTemplate.Product item = new MakeCollectionsPrintTemplate.Product();
                item.Price = NumberFormatUtils.getPrice(needSaveData.getProductUnitPrice(recycleIdStatus, productUnitEntity));
                item.Status = VSfaConfig.getStockSatusMap().get(recycleStatus);
                item.ProductName = TextUtils.valueOfNoNull(productUnitEntity.getProductName());
                item.ProductBarCode = productUnitEntity.getBarCode();
                item.ProductBarCodeOfSKU = productUnitEntity.getBarCodeOfSKU();
                recycleProductMapByCount.put(item, 0);
                shouUnit.put(item, productUnitEntity.getUnit());
                recycleProductMapByPackageLevel_interChange.put(productUnitEntity.getPackageLevelAsInt(), item);
            }

            List<MakeCollectionsPrintTemplate.Product> result2ExchangeReturnProducts = new ArrayList<>();
            for (String returnIdStatus : selectedReturnIdStatusList) {
                final String returnStatus = returnIdStatus.substring(returnIdStatus.length() - 2);
                final String returnPid =  returnIdStatus.substring(0, returnIdStatus.length() - 2);
                for (ProductUnitEntity productUnitEntity : getProductUnitDao().getUnitList(returnPid)) {
                    Integer returnProductBigCount = needSaveData.mSelecedRecycleSkuStatus_ReturnSkuStatus_ReturnPidAndCountMap.get(recycleIdStatus+returnIdStatus+productUnitEntity.getProductID());
                    if(returnProductBigCount == null || returnProductBigCount <= 0){
                        continue;
                    }

                    final MakeCollectionsPrintTemplate.Product recycleProduct = recycleProductMapByPackageLevel_interChange.get(productUnitEntity.getPackageLevelAsInt());

                    int recycleBigCount = Utils.obj2int(recycleProductMapByCount.get(recycleProduct)) + returnProductBigCount;
                    recycleProductMapByCount.put(recycleProduct, recycleBigCount);
                    recycleProduct.Count = recycleBigCount + shouUnit.get(recycleProduct);

                    // A recycle product is listed once, even when several returns add to its
                    // count.
                    if(!result2ExchangeRecycleProducts.contains(recycleProduct)){
                        result2ExchangeRecycleProducts.add(recycleProduct);
                    }

                    final MakeCollectionsPrintTemplate.Product item = new MakeCollectionsPrintTemplate.Product();
                    item.Count = returnProductBigCount + TextUtils.valueOfNoNull(productUnitEntity.getUnit());
                    item.Status = VSfaConfig.getStockSatusMap().get(returnStatus);
                    item.ProductName = TextUtils.valueOfNoNull(productUnitEntity.getProductName());
                    item.ProductBarCode = productUnitEntity.getBarCode();
                    item.ProductBarCodeOfSKU = productUnitEntity.getBarCodeOfSKU();
                    item.Price = NumberFormatUtils.getPrice(recycleProduct.Price);

                    result2ExchangeReturnProducts.add(item);
                }
            }
            // Return lines are appended to any that other builders already set, while recycle
            // lines replace the template's list only when there are some.
            if(result2ExchangeReturnProducts.size() >0){
                if(result.getExchangeReturnProducts() == null){
                    result.setExchangeReturnProducts(result2ExchangeReturnProducts);
                }else{
                    result.getExchangeReturnProducts().addAll(result2ExchangeReturnProducts);
                }
            }
        }

        if(result2ExchangeRecycleProducts.size() > 0){
            result.setExchangeRecycleProducts(result2ExchangeRecycleProducts);
        }
    }

    /**
     * DIFF exchange: recycle and return keys are printed independently. Counts and prices are
     * looked up under "1" or "2" plus the id-status key plus the unit's product id; for example,
     * "1" + "ABC01" + "U9". Only units with a positive count print, and each list is created on
     * its first item.
     */
    private void startPrint_initExchange_MPU_DIFF(MakeCollectionsPrintTemplate result) {
        final ExchangeProductWithPriceNeedSaveData_MPU needSaveData = getStateManager(ExchangeProductManager_MPU.class).getNeedSaveDataWithPrice();
        if(needSaveData == null || (needSaveData.mSelecedRecycleIdStatusList.isEmpty() && needSaveData.mSelecedReturnIdStatusList.isEmpty()) ){
            return;
        }

        for (String recycleIdStatus : needSaveData.mSelecedRecycleIdStatusList) {
            final String recycleStatus = recycleIdStatus.substring(recycleIdStatus.length() - 2);
            final String recyclePid = recycleIdStatus.substring(0, recycleIdStatus.length() - 2);
            for (ProductUnitEntity productUnitEntity : getProductUnitDao().getUnitList(recyclePid)) {
                Integer recycleBigCount = needSaveData.mSelecedListModeSkuStatusUnitIdAndCountMap.get("1"+recycleIdStatus+productUnitEntity.getProductID());
                if(recycleBigCount != null && recycleBigCount > 0){
                    final MakeCollectionsPrintTemplate.Product item = new MakeCollectionsPrintTemplate.Product();
                    item.Count = recycleBigCount + productUnitEntity.getUnit();
                    item.Price = NumberFormatUtils.getPrice(needSaveData.mSelecedListModeSkuStatusUnitIdAndPriceMap.get("1"+recycleIdStatus+productUnitEntity.getProductID()));
                    item.Status = VSfaConfig.getStockSatusMap().get(recycleStatus);
                    item.ProductName = productUnitEntity.getProductName();
                    item.ProductBarCode = productUnitEntity.getBarCode();
                    item.ProductBarCodeOfSKU = productUnitEntity.getBarCodeOfSKU();

                    if(result.getExchangeRecycleProducts() == null){
                        result.setExchangeRecycleProducts(new ArrayList<>());
                    }
                    result.getExchangeRecycleProducts().add(item);
                }
            }
        }

        for (String returnIdStatus : needSaveData.mSelecedReturnIdStatusList) {
            final String returnStatus = returnIdStatus.substring(returnIdStatus.length() - 2);
            final String returnPid =  returnIdStatus.substring(0, returnIdStatus.length() - 2);
            for (ProductUnitEntity productUnitEntity : getProductUnitDao().getUnitList(returnPid)) {
                Integer returnProductBigCount = needSaveData.mSelecedListModeSkuStatusUnitIdAndCountMap.get("2"+returnIdStatus+productUnitEntity.getProductID());
                if(returnProductBigCount != null && returnProductBigCount > 0){
                    final MakeCollectionsPrintTemplate.Product item = new MakeCollectionsPrintTemplate.Product();
                    item.Count = returnProductBigCount + productUnitEntity.getUnit();
                    item.Price = NumberFormatUtils.getPrice(needSaveData.mSelecedListModeSkuStatusUnitIdAndPriceMap.get("2"+returnIdStatus+productUnitEntity.getProductID()));
                    item.Status = VSfaConfig.getStockSatusMap().get(returnStatus);
                    item.ProductName = productUnitEntity.getProductName();
                    item.ProductBarCode = productUnitEntity.getBarCode();
                    item.ProductBarCodeOfSKU = productUnitEntity.getBarCodeOfSKU();

                    if(result.getExchangeReturnProducts() == null){
                        result.setExchangeReturnProducts(new ArrayList<>());
                    }
                    result.getExchangeReturnProducts().add(item);
                }
            }
        }
    }

    /**
     * 初始化 退货
     */
    private void startPrint_initReturnSales(MakeCollectionsPrintTemplate result) {
        // Classic returns print small and big counts on one line, with use types printed only when
        // that config flag is on.
        if(CM01_LesseeCM.isEnableMultiProductUnitsMode()){
            startPrint_initReturnSales_MPU(result);
            return;
        }
        List<OrderDetailProductEntity> detailList = getStateManager(ReturnSalesManager.class).getNewSmallList();
        if(detailList != null) {
            List<MakeCollectionsPrintTemplate.Product> returnSalesProductList = new ArrayList<>();
            Iterator<OrderDetailProductEntity> it = detailList.iterator();
            while (it.hasNext()) {
                OrderDetailProductEntity entity = it.next();
                if (entity.getSubItems() == null || entity.getSubItems().isEmpty()) {
                    continue;
                }
                List<OrderUseTypeDetailProduct> listReturnSold = entity.getSubItems();
                if (listReturnSold != null && !listReturnSold.isEmpty()) {
                    for (OrderUseTypeDetailProduct listEntity : listReturnSold) {
                        MakeCollectionsPrintTemplate.Product item = new MakeCollectionsPrintTemplate.Product();
                        if(CM01_LesseeCM.isPrintProductUseTypeTuiHuo()){
                            item.UseTypeKey = listEntity.getUseType();
                        }
                        item.ProductName = listEntity.getProductName();
                        item.ProductBarCode = listEntity.getBarCode();
                        String oneStatus = listEntity.getStockSatus();
                        item.Status = VSfaConfig.getStockSatusMap().get(oneStatus);

                        boolean addItem = false;
                        String oneCount = NumberUtils.getInt(listEntity.getProductCount());
                        if (Utils.obj2int(oneCount, 0) != 0) {
                            item.Count = oneCount + listEntity.getProductUnit();
                            if(ReturnSalesType.isHadNoPrice(listEntity.getUseTypeKey())){
                                item.Price = NumberUtils.getPrice("0");
                            }else {
                                item.Price = NumberUtils.getPrice(listEntity.getProductPrice());
                            }
                            double amount = Utils.obj2double(item.Price, 0) * Utils.obj2int(oneCount, 0);
                            item.Amount = NumberUtils.getPrice(amount);
                            addItem = true;
                        }
                        String twoCount = NumberUtils.getInt(listEntity.getBigProductCount());
                        if (Utils.obj2int(twoCount, 0) != 0) {
                            item.BigCount = twoCount + listEntity.getBigProductUnit();
                            if(ReturnSalesType.isHadNoPrice(listEntity.getUseTypeKey())){
                                item.BigPrice = NumberUtils.getPrice("0");
                            }else {
                                item.BigPrice = NumberUtils.getPrice(listEntity.getBigProductPrice());
                            }
                            double amount = Utils.obj2double(item.BigPrice, 0) * Utils.obj2int(twoCount, 0);
                            item.BigAmount = NumberUtils.getPrice(amount);
                            addItem = true;
                        }

                        if (addItem) {
                            returnSalesProductList.add(item);
                        }
                    }
                }
            }
            result.setReturnSalesProductList(returnSalesProductList);
            // The return total is printed negated: a manager total of 80 prints as -80.
            result.setM退货金额总计(NumberUtils.getPrice(Utils.obj2double(NumberUtils.getPrice(getStateManager(ReturnSalesManager.class).getTotalAmount()),-1)*-1));
        }
    }

    /**
     * 初始化 退货 MPU
     */
    private void startPrint_initReturnSales_MPU(MakeCollectionsPrintTemplate result) {
        // Multi-unit returns: the return number is always set. One line is printed per unit with a
        // nonzero count, unless all-units mode is on, which hands each sub-item to the helper
        // below.
        final ReturnSalesManager_MPU stateManager = getStateManager(ReturnSalesManager_MPU.class);
        result.setReturnSalesNO(stateManager.getSalesReturnNO());

        List<OrderDetailProductEntity_MPU> detailList = stateManager.getDetailList();
        if(detailList == null || detailList.isEmpty()) {
            return;
        }

        final boolean isPrintProductionBarcodeOfAllUnitsAlways = CM01_LesseeCM.isPrintProductionBarcodeOfAllUnitsAlways();
        List<MakeCollectionsPrintTemplate.Product> returnSalesProductList = new ArrayList<>();
        for (OrderDetailProductEntity_MPU e : detailList) {
            if (e.getSubItems() == null || e.getSubItems().isEmpty()) {
                continue;
            }
            for (OrderUseTypeDetailProduct_MPU listEntity : e.getSubItems()) {
                if(isPrintProductionBarcodeOfAllUnitsAlways){
                    startPrint_initReturnSales_MPU_printAllUnitsAlwaysMode(e,listEntity,returnSalesProductList);
                    continue;
                }
                for (ProductUnit item : listEntity.getUnits()) {
                    final int productCountAsInt = item.getProductCountAsInt();
                    if(productCountAsInt == 0){
                        continue;
                    }

                    final MakeCollectionsPrintTemplate.Product product = new MakeCollectionsPrintTemplate.Product();
                    if(CM01_LesseeCM.isPrintProductUseTypeTuiHuo()){
                        product.UseTypeKey = listEntity.getUseTypeName();
                    }
                    product.ProductBarCode = item.getBarCode();
                    product.ProductBarCodeOfSKU = item.getBarCodeOfSKU();
                    product.ProductName = item.getProductName();
                    String oneStatus = listEntity.getStockStatus();
                    product.Status = VSfaConfig.getStockSatusMap().get(oneStatus);
                    product.Count = productCountAsInt + item.getProductUnit();
                    if(ReturnSalesType.isHadNoPrice(listEntity.getUseTypeKey())){
                        // Use types for which isHadNoPrice is true print both price and amount as
                        // zero.
                        product.Price = product.Amount = NumberUtils.getPrice("0");
                    }else {
                        product.Price = NumberUtils.getPrice(item.getProductPrice());
                        double amount = Utils.obj2double(product.Price, 0) * productCountAsInt;
                        product.Amount = NumberUtils.getPrice(amount);
                    }
                    returnSalesProductList.add(product);
                }
            }
        }

        result.setReturnSalesProductList(returnSalesProductList);
        result.setM退货金额总计(NumberUtils.getPrice(Utils.obj2double(stateManager.getTotalAmount(),-1)*-1));
    }
    
    /**
     * Builds a parent line named after the SKU, whose UnitList holds every unit. Units with a
     * count show count, price and amount; zero-count units show only the unit name. The parent is
     * added only if some unit has a count; for example, box 0 and bottle 6 give children "box" and
     * "6bottle".
     */
    private void startPrint_initReturnSales_MPU_printAllUnitsAlwaysMode(OrderDetailProductEntity_MPU e, OrderUseTypeDetailProduct_MPU listEntity,List<MakeCollectionsPrintTemplate.Product> result) {
        List<MakeCollectionsPrintTemplate.Product> listLevel2 =new ArrayList<>();
        boolean hadData = false;

        for (ProductUnit item : listEntity.getUnits()) {
            final int productCountAsInt = item.getProductCountAsInt();

            final MakeCollectionsPrintTemplate.Product product = new MakeCollectionsPrintTemplate.Product();
            product.ProductBarCode = item.getBarCode();
            product.ProductName = item.getProductName();
            String oneStatus = listEntity.getStockStatus();
            product.Status = VSfaConfig.getStockSatusMap().get(oneStatus);
            if (productCountAsInt != 0) {
                product.Count = productCountAsInt + item.getProductUnit();
                if(ReturnSalesType.isHadNoPrice(listEntity.getUseTypeKey())){
                    product.Price = NumberUtils.getPrice("0");
                }else {
                    product.Price = NumberUtils.getPrice(item.getProductPrice());
                }
                double amount = Utils.obj2double(product.Price, 0) * Utils.obj2int(productCountAsInt, 0);
                product.Amount = NumberUtils.getPrice(amount);
                hadData = true;
            }else{
                product.Count = item.getProductUnit();
            }
            listLevel2.add(product);
        }

        if(hadData){
            final MakeCollectionsPrintTemplate.Product product = new MakeCollectionsPrintTemplate.Product();
            if(CM01_LesseeCM.isPrintProductUseTypeTuiHuo()){
                product.UseTypeKey = listEntity.getUseTypeName();
            }
            product.ProductName = e.getSKUName();
            String oneStatus = listEntity.getStockStatus();
            product.Status = VSfaConfig.getStockSatusMap().get(oneStatus);
            product.UnitList = listLevel2;
            result.add(product);
        }
    }
    
    /**
     * 初始化 销售商品
     */
    private void startPrint_initSellProduct(MakeCollectionsPrintTemplate result) {
        // Classic sales print the sale and "also" lists together, using the entity's name, barcode
        // and status. Remark and subtotal are set only when some line printed, and the discount
        // total is always blank.
        if(CM01_LesseeCM.isEnableMultiProductUnitsMode()){
            startPrint_initSellProduct_MPU(result);
            return;
        }
        List<OrderDetailProductEntity> data = new ArrayList<>();
        data.addAll(getStateManager(SellManager.class).getSaleDataAndDetail());
        data.addAll(getStateManager(SellManager.class).getAlsoDataAndDetail());

        List<MakeCollectionsPrintTemplate.Product> saleProductList = new ArrayList<>();
        for (OrderDetailProductEntity entity : data) {
            if (entity.getSubItems() == null || entity.getSubItems().isEmpty()) {
                continue;
            }
            List<OrderUseTypeDetailProduct> sellData = entity.getSubItems();
            for (OrderUseTypeDetailProduct listEntity : sellData) {
                MakeCollectionsPrintTemplate.Product item = new MakeCollectionsPrintTemplate.Product();
                item.ProductName = entity.getProductName();
                item.UseTypeKey = listEntity.getUseTypeKey();
                item.ProductBarCode = entity.getBarCode();
                item.ProductionDate = entity.getProductionDate();
                String oneStatus = entity.getStockSatus();
                item.Status = VSfaConfig.getStockSatusMap().get(oneStatus);

                String oneCount = NumberUtils.getInt(listEntity.getProductCount());
                if (Utils.obj2int(oneCount, 0) != 0) {
                    item.Count = oneCount + listEntity.getProductUnit();
                    item.Price = NumberUtils.getPrice(listEntity.getProductPrice());
                    double amount = Utils.obj2double(item.Price, 0) * Utils.obj2int(oneCount, 0);
                    item.Amount = NumberUtils.getPrice(amount);
                }

                String twoCount =  NumberUtils.getInt(listEntity.getBigProductCount());
                if (Utils.obj2int(twoCount, 0) != 0) {
                    item.BigCount = twoCount + listEntity.getBigProductUnit();
                    item.BigPrice = NumberUtils.getPrice(listEntity.getBigProductPrice());
                    double amount = Utils.obj2double(item.BigPrice, 0) * Utils.obj2int(twoCount, 0);
                    item.BigAmount = NumberUtils.getPrice(amount);
                }

                if (Utils.obj2int(oneCount, 0) != 0 || Utils.obj2int(twoCount, 0) != 0) {
                    saleProductList.add(item);
                }
            }
        }

        if (!saleProductList.isEmpty()) {
            // 设置销售商品.
            result.setSellProductList(saleProductList);
            // 设置  销售备注.
            result.setSellRemark(getStateManager(SellManager.class).getRemark());
            // 设置 销售商品小计 .
            result.setM销售商品小计(NumberUtils.getPrice(getStateManager(SellManager.class).getTotalAmount()));
            // 设置 销售折扣合计 .
            result.setM销售折扣合计("");
        }
    }

    private void startPrint_initSellProduct_MPU(MakeCollectionsPrintTemplate result) {
        // The manager must match the one the sell step uses. When the WoShou step "04" is enabled,
        // this is the two-mode class, which the later casts rely on.
        final SellManager_MPU stateManager = WoShouManager.isWorkStepEnable("04") ? getStateManager(SellManager_TwoModeWithWoShou.class) : getStateManager(SellManager_MPU.class);
        result.setSalesNO(stateManager.getSaleNumber());
        result.setTotalInfo4Sell(stateManager.getTotalInfo());
        List<OrderDetailProductEntity_MPU> data = new ArrayList<>();
        data.addAll(stateManager.getSaleDataAndDetail());
        data.addAll(stateManager.getAlsoDataAndDetail());
        final boolean isPrintProductionBarcodeOfAllUnitsAlways = CM01_LesseeCM.isPrintProductionBarcodeOfAllUnitsAlways();

        List<MakeCollectionsPrintTemplate.Product> saleProductList = new ArrayList<>();
        for (OrderDetailProductEntity_MPU e : data) {
            if (e.getSubItems() == null || e.getSubItems().isEmpty()) {
                continue;
            }
            for (OrderUseTypeDetailProduct_MPU listEntity : e.getSubItems()) {
                if(isPrintProductionBarcodeOfAllUnitsAlways){
                    startPrint_initSellProduct_MPU_printAllUnitsAlwaysMode(e,listEntity, saleProductList);
                    continue;
                }

                // Tracks the last unit line printed for this sub-item, so the remark can go on it.
                MakeCollectionsPrintTemplate.Product product = null;
                for (ProductUnit item : listEntity.getUnits()) {
                    final int productCountAsInt = Utils.obj2int(item.getProductCount());
                    if (productCountAsInt != 0) {
                        product = startPrint_initSellProduct_MPU_getProduct(e, listEntity, item, productCountAsInt);
                        saleProductList.add(product);
                    }
                }

                // 备注放在最后一个有数量的包装上
                if(product != null){
                    product.Remark = listEntity.getRemark();
                }
            }
        }

        if(WoShouManager.isWorkStepEnable("04") && WoShouManager.isCurrentCustomerEnable((IWoShouStateManager)stateManager,getCustomerID())){
            startPrint_initSellProduct_MPU_WoShou(result, (SellManager_TwoModeWithWoShou) stateManager, isPrintProductionBarcodeOfAllUnitsAlways, saleProductList);
        }
        
        // 促销
        if(PromotionH5Manager.isEnable()){
            startPrint_initSellProduct_MPU_Promotion(stateManager, isPrintProductionBarcodeOfAllUnitsAlways, saleProductList);
        }

        // The subtotal uses the combined total under WoShou and the plain total otherwise.
        if (!saleProductList.isEmpty()) {
            // 设置销售商品.
            result.setSellProductList(saleProductList);
            // 设置  销售备注.
            result.setSellRemark(stateManager.getRemark());
            // 设置 销售商品小计 .
            result.setM销售商品小计(NumberUtils.getPrice(
                    WoShouManager.isWorkStepEnable("04")
                    ?((SellManager_TwoModeWithWoShou)stateManager).getTotalAmountOfCombine()
                    :stateManager.getTotalAmount()
                    ));
            // 设置 销售折扣合计 .
            result.setM销售折扣合计("");
        }
    }
    /**
     * Adds promotion lines from PromotionH5Manager's "Sell" list. Each nonzero count prints with
     * the literal "[促]" prefix, status key "01" and the promotion price; for example, 4 at 2.50
     * gives 10. A product missing from the DAO is logged and skipped, and all-units mode wraps the
     * unit as a single child.
     */
    private void startPrint_initSellProduct_MPU_Promotion(SellManager_MPU sellManager_mpu,
                                                          final boolean isPrintProductionBarcodeOfAllUnitsAlways,
                                                          List<MakeCollectionsPrintTemplate.Product> saleProductList) {
        List<PromotionH5Product> promotionH5ProductList = PromotionH5Manager.getProductList(sellManager_mpu,"Sell");
        if(promotionH5ProductList == null){
            return;
        }
        for (PromotionH5Product promotionH5Product : promotionH5ProductList) {
            final int productCountAsInt = Utils.obj2int(promotionH5Product.Count);
            if (productCountAsInt != 0) {
                final ProductUnitEntity entity = getProductUnitDao().getProductEntityByProductId(promotionH5Product.ProductID);
                if(entity == null){
                    LogEx.w(TAG,"startPrint_initSellProduct_MPU_Promotion pid=",promotionH5Product.ProductID);
                    continue;
                }
                if(isPrintProductionBarcodeOfAllUnitsAlways){
                    MakeCollectionsPrintTemplate.Product product = new MakeCollectionsPrintTemplate.Product();
                    product.ProductName = "[促]"+promotionH5Product.ProductName;
                    product.UseTypeKey = promotionH5Product.UseTypeKey;
                    product.Status = VSfaConfig.getStockSatusMap().get("01");
                    product.UnitList = new ArrayList<>(Collections.singleton(startPrint_initSellProduct_MPU_printAllUnitsAlwaysMode_getProduct_WoShou("01", promotionH5Product.UseTypeKey, promotionH5Product.PromotionPrice, entity, productCountAsInt)));
                    saleProductList.add(product);
                }else{
                    MakeCollectionsPrintTemplate.Product product = new MakeCollectionsPrintTemplate.Product();
                    product.ProductName = "[促]"+entity.getProductName();
                    product.UseTypeKey = promotionH5Product.UseTypeKey;
                    product.ProductBarCode = entity.getBarCode();
                    product.ProductBarCodeOfSKU = entity.getBarCodeOfSKU();
                    product.Status = StockStatusEnum.getStockStatusDisplayName("01");
                    product.Count = NumberUtils.getInt(productCountAsInt) + entity.getUnit();
                    product.Price = NumberUtils.getPrice(promotionH5Product.PromotionPrice);
                    final double amount = Utils.obj2double(product.Price, 0) * productCountAsInt;
                    product.Amount = NumberUtils.getPrice(amount);
                    saleProductList.add(product);
                }
            }
        }
    }
    /**
     * Sets the WoShou total info, then prints each rule's SKU statuses. Gift lists use use-type
     * "02" and other lists "01". The stock status key is derived from SkuStatus, and the price
     * comes from the SKU status itself. Zero counts and missing products are skipped.
     */
    private void startPrint_initSellProduct_MPU_WoShou(MakeCollectionsPrintTemplate result,
                                                       SellManager_TwoModeWithWoShou stateManager,
                                                       final boolean isPrintProductionBarcodeOfAllUnitsAlways,
                                                       List<MakeCollectionsPrintTemplate.Product> saleList4WoShouProductList) {
        result.setTotalInfo4SellOfWoShou(stateManager.getTotalInfoOfWoShou());
        final List<WoShouNeedSaveData_Rule> ruleList = stateManager.getNeedSavedRuleList();
        if(ruleList == null || ruleList.size() <= 0){
            return;
        }
        for (WoShouNeedSaveData_Rule rule : ruleList) {
            for (WoShouNeedSaveData_ProductList productList : rule.ProductList) {
                final String useTypeKey = productList.isGiftList ? "02" : "01";
                for (WoShouNeedSaveData_SkuStatus skuStatus : productList.SkuStatusList) {
                    if(isPrintProductionBarcodeOfAllUnitsAlways){
                        startPrint_initSellProduct_MPU_printAllUnitsAlwaysMode_WoShou(skuStatus,ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus.SkuStatus),useTypeKey,skuStatus.Price, saleList4WoShouProductList);
                        continue;
                    }

                    final int productCountAsInt = Utils.obj2int(skuStatus.Count);
                    if (productCountAsInt == 0) {
                        continue;
                    }
                    final ProductUnitEntity entity = getProductUnitDao().getProductEntityByProductId(skuStatus.ProductUnitId);
                    if(entity == null){
                        LogEx.w(TAG,"startPrint_initSellProduct_MPU_WoShou找不到产品信息","count=",productCountAsInt,"pid=",skuStatus.ProductUnitId);
                        continue;
                    }
                    MakeCollectionsPrintTemplate.Product product = startPrint_initSellProduct_MPU_getProduct_WoShou(ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus.SkuStatus), useTypeKey, skuStatus.Price, entity, productCountAsInt);
                    saleList4WoShouProductList.add(product);
                }
            }
        }
    }

    @NonNull
    private MakeCollectionsPrintTemplate.Product startPrint_initSellProduct_MPU_getProduct(OrderDetailProductEntity_MPU e, OrderUseTypeDetailProduct_MPU listEntity, ProductUnit item, int productCountAsInt) {
        MakeCollectionsPrintTemplate.Product product;
        product = new MakeCollectionsPrintTemplate.Product();
        product.ProductName = item.getProductName();
        product.UseTypeKey = listEntity.getUseTypeKey();
        product.ProductBarCode = item.getBarCode();
        product.ProductBarCodeOfSKU = item.getBarCodeOfSKU();
        product.ProductionDate = e.getProductionDate();
        product.Status = VSfaConfig.getStockSatusMap().get(listEntity.getStockStatus());
        product.Count = NumberUtils.getInt(productCountAsInt) + item.getProductUnit();
        product.Price = NumberUtils.getPrice(item.getProductPrice());
        double amount = Utils.obj2double(product.Price, 0) * productCountAsInt;
        product.Amount = NumberUtils.getPrice(amount);
        return product;
    }

    /**
     * Same as the unit line builder, but built from a unit entity with the price passed in.
     */
    private MakeCollectionsPrintTemplate.Product startPrint_initSellProduct_MPU_getProduct_WoShou(final String stockStatusKey, final String useTypeKey, final String price, final ProductUnitEntity productUnitEntity, final int productCountAsInt) {
        MakeCollectionsPrintTemplate.Product product;
        product = new MakeCollectionsPrintTemplate.Product();
        product.ProductName = productUnitEntity.getProductName();
        product.UseTypeKey = useTypeKey;
        product.ProductBarCode = productUnitEntity.getBarCode();
        product.ProductBarCodeOfSKU = productUnitEntity.getBarCodeOfSKU();
        product.Status = StockStatusEnum.getStockStatusDisplayName(stockStatusKey);
        product.Count = NumberUtils.getInt(productCountAsInt) + productUnitEntity.getUnit();
        product.Price = NumberUtils.getPrice(price);
        final double amount = Utils.obj2double(product.Price, 0) * productCountAsInt;
        product.Amount = NumberUtils.getPrice(amount);
        return product;
    }
    
    /**
     * Sales version of all-units mode: every unit becomes a child of a SKU-named parent, which is
     * added only when some unit has a count.
     */
    private void startPrint_initSellProduct_MPU_printAllUnitsAlwaysMode(OrderDetailProductEntity_MPU e, OrderUseTypeDetailProduct_MPU listEntity,List<MakeCollectionsPrintTemplate.Product> result) {
        List<MakeCollectionsPrintTemplate.Product> listLevel2 =new ArrayList<>();
        boolean hadData = false;
        
        for (ProductUnit item : listEntity.getUnits()) {
            final int productCountAsInt = Utils.obj2int(item.getProductCount());
            if (productCountAsInt != 0) {
                hadData = true;
            }
            final MakeCollectionsPrintTemplate.Product product = startPrint_initSellProduct_MPU_printAllUnitsAlwaysMode_getProduct(e, listEntity, item, productCountAsInt);
            listLevel2.add(product);
        }
        
        if(hadData){
            final MakeCollectionsPrintTemplate.Product product = new MakeCollectionsPrintTemplate.Product();
            product.ProductName = e.getSKUName();
            product.UseTypeKey = listEntity.getUseTypeKey();
            product.ProductionDate = e.getProductionDate();
            product.Status = VSfaConfig.getStockSatusMap().get(listEntity.getStockStatus());
            product.UnitList = listLevel2;
            
            result.add(product);
        }
    }

    /**
     * WoShou all-units mode: each nonzero SKU status becomes a parent with one child unit. A
     * missing product is logged and skipped.
     */
    private void startPrint_initSellProduct_MPU_printAllUnitsAlwaysMode_WoShou(WoShouNeedSaveData_SkuStatus skuStatus, final String stockStatusKey, final String useTypeKey, final String price, List<MakeCollectionsPrintTemplate.Product> saleProductList4WoShou) {
        final ProductUnitEntity productUnitEntity = getProductUnitDao().getProductEntityByProductId(skuStatus.ProductUnitId);
        if(productUnitEntity == null){
            LogEx.w(TAG,"startPrint_initSellProduct_MPU_printAllUnitsAlwaysMode_WoShou找不到产品信息","pid=",skuStatus.ProductUnitId);
            return;
        }

        final String productName = productUnitEntity.getProductName();
        final int productCountAsInt = Utils.obj2int(skuStatus.Count);
        if (productCountAsInt != 0) {
            final MakeCollectionsPrintTemplate.Product product = new MakeCollectionsPrintTemplate.Product();
            product.ProductName = productName;
            product.UseTypeKey = useTypeKey;
            product.Status = VSfaConfig.getStockSatusMap().get(stockStatusKey);
            product.UnitList = new ArrayList<>(Collections.singleton(startPrint_initSellProduct_MPU_printAllUnitsAlwaysMode_getProduct_WoShou(stockStatusKey, useTypeKey, price, productUnitEntity, productCountAsInt)));

            saleProductList4WoShou.add(product);
        }
    }

    /**
     * Zero-count units show only the unit name and leave price and amount unset.
     */
    private MakeCollectionsPrintTemplate.Product startPrint_initSellProduct_MPU_printAllUnitsAlwaysMode_getProduct(OrderDetailProductEntity_MPU e, OrderUseTypeDetailProduct_MPU listEntity, ProductUnit item,int productCountAsInt) {
        MakeCollectionsPrintTemplate.Product product;
        product = new MakeCollectionsPrintTemplate.Product();
        product.ProductName = item.getProductName();
        product.UseTypeKey = listEntity.getUseTypeKey();
        product.ProductBarCode = item.getBarCode();
        product.Status = VSfaConfig.getStockSatusMap().get(listEntity.getStockStatus());
        if (productCountAsInt != 0) {
            product.Count = NumberUtils.getInt(productCountAsInt) + item.getProductUnit();
            product.Price = NumberUtils.getPrice(item.getProductPrice());
            double amount = Utils.obj2double(product.Price, 0) * productCountAsInt;
            product.Amount = NumberUtils.getPrice(amount);
        }else{
            product.Count = item.getProductUnit();
        }
        return product;
    }

    /**
     * Same zero-count rule as the unit version, built from a unit entity with the given price.
     */
    private MakeCollectionsPrintTemplate.Product startPrint_initSellProduct_MPU_printAllUnitsAlwaysMode_getProduct_WoShou(final String stockStatusKey, final String useTypeKey, final String price, final ProductUnitEntity productUnitEntity, final int productCountAsInt) {
        MakeCollectionsPrintTemplate.Product product;
        product = new MakeCollectionsPrintTemplate.Product();
        product.ProductName = productUnitEntity.getProductName();
        product.UseTypeKey = useTypeKey;
        product.ProductBarCode = productUnitEntity.getBarCode();
        product.Status = VSfaConfig.getStockSatusMap().get(stockStatusKey);
        if (productCountAsInt != 0) {
            product.Count = NumberUtils.getInt(productCountAsInt) + productUnitEntity.getUnit();
            product.Price = NumberUtils.getPrice(price);
            double amount = Utils.obj2double(product.Price, 0) * productCountAsInt;
            product.Amount = NumberUtils.getPrice(amount);
        }else{
            product.Count = productUnitEntity.getUnit();
        }
        return product;
    }

    /**
     * 初始化 订货
     */
    private void startPrint_initReserve(MakeCollectionsPrintTemplate result) {
        // Classic reserve lines take the small count from the entity and the big count from its
        // big-pack entity, if it has one. A line is kept when either count is nonzero.
        if(CM01_LesseeCM.isEnableMultiProductUnitsMode()){
            startPrint_initReserve_MPU(result);
            return;
        }

        List<TS44_OrderGoodsDetailEntity> smallList = getStateManager(ReserveManager.class).getSmallList();

        if(smallList != null) {
            List<MakeCollectionsPrintTemplate.Product> reserveProductList = new ArrayList<>();
            Iterator<TS44_OrderGoodsDetailEntity> it = smallList.iterator();
            while (it.hasNext()) {
                TS44_OrderGoodsDetailEntity entity = it.next();
                MakeCollectionsPrintTemplate.Product item = new MakeCollectionsPrintTemplate.Product();
                item.ProductName = entity.getProductName();
                item.UseTypeKey = entity.getUseTypeKey();
                item.ProductBarCode = entity.getBarCode();
                String oneStatus = entity.getStockSatus();
                item.Status = VSfaConfig.getStockSatusMap().get(oneStatus);

                boolean addItem = false;
                String oneCount =NumberUtils.getInt(entity.getCount());
                if (Utils.obj2int(oneCount, 0) != 0) {
                    item.Count = oneCount + entity.getUnit();
                    if(ReturnSalesType.isHadNoPrice(entity.getUseTypeKey())){
                        item.Price = NumberUtils.getPrice("0");
                    }else {
                        item.Price = NumberUtils.getPrice(entity.getPrice());
                    }
                    double amount = Utils.obj2double(item.Price, 0) * Utils.obj2int(oneCount, 0);
                    item.Amount = NumberUtils.getPrice(amount);
                    addItem = true;
                }

                TS44_OrderGoodsDetailEntity bigProduct = entity.getBigPackEntity();
                if(bigProduct != null) {
                    String twoCount = NumberUtils.getInt(bigProduct.getCount());
                    if (Utils.obj2int(twoCount, 0) != 0) {
                        item.BigCount = twoCount + bigProduct.getUnit();
                        if(ReturnSalesType.isHadNoPrice(bigProduct.getUseTypeKey())){
                            item.BigPrice = NumberUtils.getPrice("0");
                        }else {
                            item.BigPrice = NumberUtils.getPrice(bigProduct.getPrice());
                        }
                        double amount = Utils.obj2double(item.BigPrice, 0) * Utils.obj2int(twoCount, 0);
                        item.BigAmount = NumberUtils.getPrice(amount);
                        addItem = true;
                    }
                }

                if (addItem) {
                    reserveProductList.add(item);
                }
            }
            result.setReserveProductList(reserveProductList);
            result.setM订货金额总计(NumberUtils.getPrice(getStateManager(ReserveManager.class).getTotalAmount()));
        }
    }

    private void startPrint_initReserve_MPU(MakeCollectionsPrintTemplate result) {
        // Multi-unit reserve prints one line per unit with a count of at least 1, always using
        // stock status key "01". No-price use types print zero.
        final List<OrderDetailProductEntity_MPU> detailList = getStateManager(ReserveManager_MPU.class).getDetailList();
        if(detailList == null || detailList.isEmpty()){
            return;
        }

        List<MakeCollectionsPrintTemplate.Product> reserve_productList = new ArrayList<>();
        for (OrderDetailProductEntity_MPU e : detailList) {
            List<OrderUseTypeDetailProduct_MPU> list = e.getSubItems();
            if (list == null || list.isEmpty()) {
                continue;
            }
            for (OrderUseTypeDetailProduct_MPU listEntity : list) {
                for (ProductUnit item : listEntity.getUnits()) {
                    final String productCount = item.getProductCount();
                    if(Utils.obj2int(productCount,0)<1){
                        continue;
                    }

                    final MakeCollectionsPrintTemplate.Product product = new MakeCollectionsPrintTemplate.Product();
                    product.ProductName = item.getProductName();
                    product.UseTypeKey = listEntity.getUseTypeKey();
                    product.ProductBarCode = item.getBarCode();
                    product.ProductBarCodeOfSKU = item.getBarCodeOfSKU();
                    product.Status = VSfaConfig.getStockSatusMap().get("01");
                    boolean hadData = false;
                    final String unitCount = NumberUtils.getInt(item.getProductCount());
                    if (Utils.obj2int(unitCount, 0) != 0) {
                        hadData = true;
                        product.Count = unitCount + item.getProductUnit();
                        if(ReturnSalesType.isHadNoPrice(listEntity.getUseTypeKey())){
                            product.Price = NumberUtils.getPrice("0");
                        }else {
                            product.Price = NumberUtils.getPrice(item.getProductPrice());
                        }
                        double amount = Utils.obj2double(product.Price, 0) * Utils.obj2int(unitCount, 0);
                        product.Amount = NumberUtils.getPrice(amount);
                    }
                    if(hadData){
                        reserve_productList.add(product);
                    }
                }
            }
        }

        result.setReserveProductList(reserve_productList);
        result.setM订货金额总计(NumberUtils.getPrice(getStateManager(ReserveManager_MPU.class).getTotalAmount()));
    }

    /**
     * Asks the host for its steps: a WorkStepManagerActivity's template, a WorkManagerActivity's visit
     * type steps; false for other hosts. requireActivity throws if the fragment is detached.
     */
    private boolean isHadWorkStepKey(String workStepKey){
        if(requireActivity() instanceof WorkStepManagerActivity){
            return ((WorkStepManagerActivity)requireActivity()).isHadWorkStepKey(workStepKey);
        }
        if(requireActivity() instanceof WorkManagerActivity){
            return ((WorkManagerActivity)requireActivity()).getWorkStepPermissionList().contains(workStepKey);
        }
        return false;
    }

    /**
     * Each row shows the category name and the amount, red when negative, plus an edit icon only
     * for editable entries. Amounts are formatted with getPrice and then parsed, so they must be
     * numeric.
     */
    private class MoneyAdapter extends BaseAdapterEx2<MoneyEntity> {
        MoneyAdapter(Context context, List<MoneyEntity> list) {
            super(context, R.layout.work_make_collections_yingshou_item, list);
        }

        @Override
        public View getView(int currentPosition, View convertView, ViewGroup parent, MoneyEntity entity) {
            ((TextView) convertView.findViewById(R.id.txvType)).setText(entity.getCategoryValue());
            TextView txvMoney = ((TextView) convertView.findViewById(R.id.txvMoney));
            final String amount = NumberUtils.getPrice(entity.getMoney());
            if(Double.parseDouble(amount) >= 0){
                txvMoney.setText(amount);
            }else{
                txvMoney.setText(getRedCharSequence(amount));
            }

            ImageView imgIC = ((ImageView) convertView.findViewById(R.id.imgIC));
            if (entity.isCanEdit()) {
                imgIC.setVisibility(View.VISIBLE);
            } else {
                imgIC.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * One receivable or cost line. Money is kept as a formatted string and converted back with
     * obj2BigDecimal wherever totals are summed.
     */
    public static class MoneyEntity{
        private String categoryKey;
        private String categoryValue;
        private String money;
        private boolean isCanEdit;
        private String mBelongKey;private String mBelongName;

        private String mRemark;

        public String getBelongKey() {
            return mBelongKey;
        }

        public void setBelongKey(String belongKey) {
            mBelongKey = belongKey;
        }

        public String getBelongName() {
            return mBelongName;
        }

        public void setBelongName(String belongName) {
            mBelongName = belongName;
        }

        public String getCategoryKey() {
            return categoryKey;
        }

        public void setCategoryKey(String categoryKey) {
            this.categoryKey = categoryKey;
        }

        public String getCategoryValue() {
            return categoryValue;
        }

        public void setCategoryValue(String categoryValue) {
            this.categoryValue = categoryValue;
        }

        public String getMoney() {
            return money;
        }

        public void setMoney(String money) {
            this.money = money;
        }

        public String getRemark() {
            return mRemark;
        }

        public void setRemark(String remark) {
            mRemark = remark;
        }

        public boolean isCanEdit() {
            return isCanEdit;
        }

        public void setCanEdit(boolean canEdit) {
            isCanEdit = canEdit;
        }
    
        @NonNull
        public static MoneyEntity newEntity(double amount, String categoryKey, String categoryValue, boolean canEdit) {
            final MoneyEntity moneyEntity = new MoneyEntity();
            moneyEntity.setCategoryKey(categoryKey);
            moneyEntity.setCategoryValue(categoryValue);
            moneyEntity.setMoney(NumberUtils.getPrice(amount));
            moneyEntity.setCanEdit(canEdit);
            return moneyEntity;
        }
    }

    /**
     * Wraps the text in a red font tag and parses it with Html.fromHtml. Callers that read the
     * view back rely on the text being only the amount.
     */
    private Spanned getRedCharSequence(String moneyStr){
        final String middleString = "<font color='#ff0000'>" + moneyStr + "</font>";
        return Html.fromHtml(middleString);
    }

    /**
     * Skipped in FangXiao mode. Otherwise it shows loading text and asks the server for the
     * balance. A null response toasts a network error and clears the cached balance. Success
     * stores the pre-payment balance (when enabled) and the customer balance in the manager and on
     * screen. A server error shows its message.
     */
    private void getCustomerQianKuan() {
        if (VSfaConfig.isTheFangXiaoMode()) {
            return;
        }
        if(tv客户欠款金额 != null) {
            tv客户欠款金额.setText(R.string.info_ToBbtainThe);
        }
        MakeCollectionsGetCustomerBalanceModel.executeGetCustomerBalance(getActivity(), getCustomerID(), responseDataEntity -> {
            // Set on any response, success or failure, so onPageSelected stops auto-fetching after
            // the first attempt.
            isNotFirstRefreshBalance = true;
            if (responseDataEntity == null) {
                ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                m客户欠款金额 = "";
                refreshQianKuanTextView("");
            } else {
                LogEx.i(TAG, "VehicleCall.VSFAData.GetCustomerBalance", responseDataEntity.OriginalResponseString);
                if (!responseDataEntity.isResultHadError() && responseDataEntity.Data!=null) {
                    if(CM01_LesseeCM.isEnablePrePayment()){
                        mNeedSavedData.m预收余额 = responseDataEntity.Data.CustomerAdvanceBalance;
                        refresh预收余额();
                    }


                    m客户欠款金额 = responseDataEntity.Data.CustomerBalance;
                    getStateManager().setCustomerQianKuan(m客户欠款金额);
                    refreshQianKuanTextView(m客户欠款金额);

                    // An empty balance on a successful response is still stored and shown as the
                    // placeholder, and a toast asks the user to try again.
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(m客户欠款金额)){
                        ToastEx.makeTextAndShowLong(getString(R.string.info_PleaseTryAgainLater));
                        LogEx.e("MakeCollectionsFragmentNew.getCustomerBalance()","获取到空的终端余额，理论上此问题不会出现");
                    }
                } else {
                    ToastEx.makeTextAndShowLong(responseDataEntity.Message);
                }
            }
        });
    }

    /**
     * A remaining balance of 0 or less disables the pre-payment field and hides the view after
     * it, and clears the field once the balance is known. A positive balance enables them again.
     */
    private void refresh预收余额(){
        if(txv预收余额 != null && edt预收款 != null) {
            // The balance is formatted with getPrice and inserted into the resource format string.
            txv预收余额.setText(String.format(TextUtils.getString(R.string.z1168), NumberUtils.getPrice(mNeedSavedData.m预收余额)));

            if (Utils.obj2double(mNeedSavedData.m预收余额) <= 0) {
                edt预收款.setHint(TextUtils.getString(R.string.a1005));
                if (mNeedSavedData.m预收余额 != null) {
                    edt预收款.setText(null);
                }
                edt预收款.setEnabled(false);
                ViewUtils.getSiblingView(edt预收款, 1).setVisibility(View.INVISIBLE);
            } else {
                edt预收款.setHint(R.string.hint_PleaseEnter);
                edt预收款.setEnabled(true);
                ViewUtils.getSiblingView(edt预收款, 1).setVisibility(View.VISIBLE);
            }
        }
    }
}
