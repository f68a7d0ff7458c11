/*
 * Builds a collection page that totals what a customer owes for one visit and records how it is
 * settled. Receivable rows come from the sales, delivery, return and reserve step managers, and
 * cost rows come from the ticket manager plus costs the user adds. These are netted against a
 * discount field and a list of settlement-account views, each holding a receive amount and a pay
 * amount. initData must run before initView, which restores saved accounts. onPageSelected
 * rebuilds the rows every time the page is shown, and the refresh methods recompute totals by
 * parsing back the TextViews written just before them. onSave and printing both build a
 * MakeCollectionsPrintTemplate from every step's data.
 */
package net.fentalio.vsfa.v104v.work;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.printer.PrintHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CostTypeEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.SCM03_SystemKey;
import net.fentalio.vsfa.v007v.print.MakeCollectionsPrintTemplate;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v030v.main.MS02_Person_Entity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.entity.DeliveryOrderEntity;
import net.fentalio.vsfa.v104v.work.entity.OrderGoodsDetailEntity_TS44;
import net.fentalio.vsfa.v104v.work.entity.TS47CashAwardCardDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.collectarrear.CollectArrearsActivity;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryManager;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryManager_MPU;

/**
 * The fragment is its own TextWatcher, but only for the discount EditText. getStateManager()
 * returns this page's MakeCollectionsManager, and getStateManager(Class) is used to reach the
 * managers of the other work steps, whose totals feed the receivable and cost rows.
 */
public class MakeCollectionsFragment extends WorkBaseFragment<MakeCollectionsManager> implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher{
    //应收款
    private TextView tv客户欠款金额,tv应收汇总金额, tv费用汇总款金额,tv实收汇总金额,tv本次结算金额,tv本次结算标签;
    /**
     * Rebuilt from the other steps' managers on every onPageSelected. Its rows are never editable,
     * and getReceivableAmount sums them before the discount is applied.
     */
    private final List<MoneyEntity> mReceivableList = new ArrayList<>();
    private MoneyAdapter mReceivableAdapter;
    /**
     * Becomes true after the first balance request answers, whatever the outcome. From then on
     * onPageSelected stops fetching the balance automatically, and only a tap on the balance text
     * fetches it again.
     */
    private boolean isNotFirstRefreshBalance;

    //费用
    private final List<MoneyEntity> mAllCostList = new ArrayList<>();
    /**
     * Only the costs the user added or kept. This list is saved through setCostList and printed
     * one entry per line, while the ticket row is never part of it.
     */
    private final List<MoneyEntity> mCostList = new ArrayList<>();
    private MoneyAdapter mCostAdapter;
    /**
     * Shown only while mAllCostList has entries, both at creation and through the adapter's
     * data-set observer.
     */
    private View mLinearLayout_IsOffsetReceivables;
    private View txvIsOffsetReceivablesTip;

    //优惠金额
    private EditText edt优惠金额;

    //结算账户
    private ViewGroup mLayoutJieSuanAccountList;

    /**
     * Key-to-display-name maps used to label rows and print lines. Both are filled with putAll or
     * put, so a repeated initData overwrites the same keys instead of adding duplicates.
     */
    private final Map<String,String> mReceivableTypeMap =  new LinkedHashMap<>();
    private final Map<String,String> mCostTypeMap = new LinkedHashMap<>();
    /**
     * Kept in the same order as the children of mLayoutJieSuanAccountList. Index 0 is the account
     * that receives the computed default amount and carries mFirstShouKuanWatcher, so the list
     * must never become empty.
     */
    private final List<MakeCollectionsJieSuanViewModel> mJieSuanAccountList = new ArrayList<>();
    /**
     * The watcher on the first account's receive field that decides whether UserInput收款金额 is set.
     * deleteJieSuanAccount moves it when the first account is removed.
     */
    private TextWatcher mFirstShouKuanWatcher;
    /**
     * Cost types whose isShow is true. The add-cost dialog offers these types minus any already
     * present in mAllCostList.
     */
    private List<CostTypeEntity> mCanAddCostList = new ArrayList<>();
    /**
     * The balance text passed to the print template. It holds a placeholder string instead of an
     * amount when no balance is known.
     */
    private String m上次客户欠款 = "";
    /**
     * The raw balance string from the state manager or from the latest successful request. It can
     * be null or empty when the balance is unknown.
     */
    private String m客户欠款金额;

    //其它
    @Nullable
    private ProgressDialog progressDialog;

    /**
     * State shared with the manager across view recreation: the user-entered receive amount, the
     * last computed default, the account list and the print template. initData swaps it for the
     * manager's copy when one exists.
     */
    private MakeCollectionsManager.NeedSavedData mNeedSavedData = new MakeCollectionsManager.NeedSavedData();

    /**
     * initData must run before initView because initView reads mAllCostList and mNeedSavedData
     * when it sets the offset option and restores the accounts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initData();
        return initView(inflater,container);
    }

    /**
     * Resets the lists and reloads them. The cost lists start equal, and the ticket row is added
     * only by onPageSelected.
     */
    private void initData() {
        mReceivableList.clear();
        mAllCostList.clear();
        mCostList.clear();
        mJieSuanAccountList.clear();
        mCostList.addAll(getStateManager().getCostList());
        mAllCostList.addAll(mCostList);
        // Receivable row names are looked up by the keys "01", "02" and "03" in this map; a
        // missing key gives a null row name.
        mReceivableTypeMap.putAll(SCM03_SystemKey.getKeyValues("C117"));
        CostTypeEntity.Dao dao = new CostTypeEntity.Dao(getContext());
        List<CostTypeEntity> list = dao.getCostTypes();
        mCanAddCostList.clear();
        // Each cost type is registered in the name map, so stored costs keep a label even when
        // their type is hidden. Only types with isShow become addable.
        for (CostTypeEntity costType : list){
            mCostTypeMap.put(costType.getKey(),costType.getValue());
            if (costType.isShow()) {
                mCanAddCostList.add(costType);
            }
        }

        // Reusing the manager's copy keeps the restored accounts, the user-typed receive amount
        // and the last default across a recreated view.
        MakeCollectionsManager.NeedSavedData needSavedData = getStateManager().getNeedSavedData();
        if (needSavedData != null) {
            mNeedSavedData = needSavedData;
        }

    }

    /**
     * Inflates the page, wires every listener, restores the discount and settlement accounts, and
     * runs a full total refresh before returning the view.
     */
    private View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.work_make_collections, container, false);
        // When isHadHeXiao is true, tapping the balance row opens the arrears screen through
        // onClick. Otherwise the indicator is hidden and the row has no listener.
        if (CM01_LesseeCM.isHadHeXiao()) {
            view.findViewById(R.id.right_indicator).setVisibility(View.VISIBLE);
            view.findViewById(R.id.layoutCustomerBalance).setOnClickListener(this);
        } else {
            view.findViewById(R.id.right_indicator).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.layoutCustomerBalance).setOnClickListener(null);
        }
        //客户欠款
        tv客户欠款金额 = view.findViewById(R.id.tvCustomerBalance);
        // Tapping the balance amount itself always starts a new balance request.
        tv客户欠款金额.setOnClickListener(this);

        //费用汇总
        tv费用汇总款金额 = view.findViewById(R.id.tvCostAmount);
        view.findViewById(R.id.btnAddCost).setOnClickListener(this);

        ListView lvCost = view.findViewById(R.id.lvCost);
        lvCost.setVisibility(View.VISIBLE);
        // Bound to mAllCostList, so the position onItemClick receives indexes that list directly.
        mCostAdapter = new MoneyAdapter(getActivity(), mAllCostList);
        lvCost.setAdapter(mCostAdapter);
        lvCost.setOnItemClickListener(this);

        // 有费用时才显示是否冲抵应收的选项
        mLinearLayout_IsOffsetReceivables = view.findViewById(R.id.LinearLayout_IsOffsetReceivables);
        mLinearLayout_IsOffsetReceivables.setVisibility(!mAllCostList.isEmpty() ? View.VISIBLE : View.GONE);
        // Keeps the offset option's visibility in step with the cost list whenever the adapter
        // reports a change or invalidation, such as after a cost is added or deleted.
        mCostAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                mLinearLayout_IsOffsetReceivables.setVisibility(!mAllCostList.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onInvalidated() {
                mLinearLayout_IsOffsetReceivables.setVisibility(!mAllCostList.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });

        txvIsOffsetReceivablesTip = view.findViewById(R.id.txvIsOffsetReceivablesTip);
        // The tip is visible while costs do not offset receivables and hidden once they do.
        txvIsOffsetReceivablesTip.setVisibility(getStateManager().isCostOffsetReceivables()? View.INVISIBLE : View.VISIBLE);

        //费用是否冲抵应收
        CheckBox cbIsOffset = view.findViewById(R.id.cbIsOffsetReceivables);
        cbIsOffset.setChecked(getStateManager().isCostOffsetReceivables());
        // The flag is written to both this manager and TicketManager. The default is recomputed
        // first because refresh现金支付默认值_get现金支付默认值 adds costs only when offsetting, and then
        // refreshAllAmount redraws every total with the new default.
        cbIsOffset.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MakeCollectionsFragment.this.getStateManager().setCostOffsetReceivables(isChecked);
                MakeCollectionsFragment.this.txvIsOffsetReceivablesTip.setVisibility(isChecked? View.INVISIBLE:View.VISIBLE);
                ((TicketManager)getStateManager(TicketManager.class)).setCostOffsetReceivables(isChecked);
                refresh现金支付默认值();
                refreshAllAmount();
            }
        });

        //应收账款
        tv应收汇总金额 = view.findViewById(R.id.tvReceivableAmount);


        ListView lvYingShou = view.findViewById(R.id.lvReceivable);
        lvYingShou.setVisibility(View.VISIBLE);

        // The receivable list has no click listener: these rows are derived and can't be edited
        // here.
        mReceivableAdapter = new MoneyAdapter(getActivity(), mReceivableList);
        lvYingShou.setAdapter(mReceivableAdapter);

        edt优惠金额 = view.findViewById(R.id.edtReceivablePrivilege);
        edt优惠金额.addTextChangedListener(this);

        // Formatting happens only on focus loss with a non-blank value. A zero becomes an empty
        // field, and the tag is set to the formatted value. The setText here runs onTextChanged
        // while the field is unfocused, so only refreshAllAmount runs and the default is left
        // alone.
        edt优惠金额.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {// 失焦时格式化输入的金额
                String amount = edt优惠金额.getText().toString().trim();
                if (hasFocus || TextUtils.isEmptyOrOnlyWhiteSpace(amount)) {
                    return;
                }

                edt优惠金额.setText(Double.parseDouble(amount) == 0 ? "" : NumberUtils.getPrice(amount));
                edt优惠金额.setTag(NumberUtils.getPrice(amount));
            }
        });

        // Setting null text runs onTextChanged. That recomputes totals, and if the field has focus
        // the emptied discount also refreshes the default.
        view.findViewById(R.id.btnReceivablePrivilegeCleanAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edt优惠金额.setText(null);
            }
        });

        //实收汇总
        tv实收汇总金额 = view.findViewById(R.id.tvPayAmount);

        {
            CheckBox deleteActionView = view.findViewById(R.id.ckbDeleteActionView);
            // Shows or hides the delete action on every settlement account at once.
            deleteActionView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    for (MakeCollectionsJieSuanViewModel jiesuan_ViewModel : mJieSuanAccountList) {
                        jiesuan_ViewModel.showDeleteActionView(isChecked);
                    }
                }
            });
            view.findViewById(R.id.btnAddJieSuanAccount).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker receives the keys already in use, and a chosen key appends a new
                    // account at the end of the list.
                    MakeCollectionsJieSuanViewModel.showJieSuanAccountSelectView(getContext(), getSelectedJieSuanAccountKeyList(), new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                        @Override
                        public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedValue) {
                            // A dismissed picker passes null, and nothing is added.
                            if (selectedValue == null) return;
                            addJieSuanAccount(selectedValue.getKey());
                            ToastEx.makeTextAndShowShort("添加完毕.");
                        }
                    });
                }
            });
            mLayoutJieSuanAccountList = view.findViewById(R.id.layout_jiesuan_account_list);
            // onSave stores only accounts with a non-zero sum, so restoring rebuilds just those,
            // with zero amounts shown as empty. If every account was skipped the saved list is
            // empty and the default account is added instead.
            if(mNeedSavedData !=null
                    && mNeedSavedData.JieSuanModelList != null
                    && mNeedSavedData.JieSuanModelList.size() > 0 ) {
                ArrayList<MakeCollectionsManager.JieSuanModel> jieSuanModelList = mNeedSavedData.JieSuanModelList;
                for (int i = 0, len = jieSuanModelList.size(); i < len; i++) {
                    MakeCollectionsManager.JieSuanModel jieSuanModel = jieSuanModelList.get(i);
                    MakeCollectionsJieSuanViewModel addedViewModel = addJieSuanAccount(jieSuanModel.Key);
                    // parseAmount returns "" for blank or zero values, so a saved "0" comes back
                    // as an empty field.
                    addedViewModel.setFuKuan付款金额(parseAmount(jieSuanModel.FuKuan));
                    addedViewModel.setShouKuan收款金额(parseAmount(jieSuanModel.ShouKuan));
                }
            } else { //默认添加一个结算账户
                addJieSuanAccount(MakeCollectionsJieSuanViewModel.getDefaultJieSuanAccountKey());
            }
            // Both branches above add at least one account, so index 0 exists here. Only the first
            // account's receive field decides whether the user overrode the default.
            mJieSuanAccountList.get(0).getShouKuan收款金额EditText().addTextChangedListener(mFirstShouKuanWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // A change counts as user input only when it is nonzero and differs from the
                    // last computed default. Writing the default into this field therefore leaves
                    // UserInput收款金额 null, and clearing the field or typing 0 hands control back to
                    // the default. Typing exactly the default value also counts as not typed. This
                    // watcher moves to the new first account when the first one is deleted.
                    double shouKuan = Utils.obj2double(s, 0.0);
                    // 如果收款金额不等于现金支付默认值且不等于0,则说明手动输入变更过
                    if(shouKuan != 0 && (mNeedSavedData.m现金支付默认值==null || shouKuan != mNeedSavedData.m现金支付默认值.doubleValue())) {
                        // The typed value is stored as a formatted price string. refresh现金支付默认值
                        // reapplies it to the first account instead of a fresh default.
                        mNeedSavedData.UserInput收款金额 = NumberUtils.getPrice(s);
                    } else {
                        mNeedSavedData.UserInput收款金额 = null;
                    }
                }
            });

        }

        tv本次结算金额 = view.findViewById(R.id.tvSettlementAmount);
        tv本次结算标签 = view.findViewById(R.id.tvSettlement);

        view.findViewById(R.id.btnPrint).setOnClickListener(this);
        view.findViewById(R.id.btnPrint).setVisibility(CM01_LesseeCM.isShowMakeCollectionsPrintButton() ? View.VISIBLE : View.GONE);

        // m客户欠款金额 may already hold a balance if onPageSelected ran before the view existed.
        // Otherwise it is null and the failure label is shown.
        refreshBalanceTextView(m客户欠款金额);

        String privilege = getStateManager().getPrivilege();
        // A saved zero discount shows as empty. The tag keeps the raw saved string, so
        // onTextChanged refreshes the default only when the typed value differs from it.
        edt优惠金额.setText(parseAmount(privilege));
        edt优惠金额.setTag(privilege);//用于标记上次输入的金额值,金额变化时才刷新现金支付默认值
        refreshAllAmount();

        // The stamp download broadcast only closes the waiting dialog; printing starts when the
        // user taps print again and the file now exists.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (progressDialog != null) progressDialog.dismiss();
            }
        });
        return view;
    }

    /**
     * Creates one settlement-account view, wires its key-list, delete and amount callbacks back
     * into this fragment, and appends it to both the layout and mJieSuanAccountList. It returns
     * the view so callers can fill in restored amounts.
     */
    @NonNull
    private MakeCollectionsJieSuanViewModel addJieSuanAccount(@Nullable String jieSuanAccountKey) {
        MakeCollectionsJieSuanViewModel addedViewModel = new MakeCollectionsJieSuanViewModel(getContext());
        addedViewModel.setOnGetSelectedJieSuanAccountKeyListListener(new MakeCollectionsJieSuanViewModel.OnGetSelectedJieSuanAccountKeyListListener() {
            @Override
            public List<String> onGetSelectedJieSuanAccountKeyList() {
                return getSelectedJieSuanAccountKeyList();
            }
        });
        addedViewModel.setOnDeleteActionTriggeredListener(new MakeCollectionsJieSuanViewModel.OnDeleteActionTriggeredListener() {
            @Override
            public void OnDeleteActionTriggered(@NonNull MakeCollectionsJieSuanViewModel jsViewModel) {
                // Totals are recomputed only when the deletion really happened. A refused deletion
                // of the last account shows its own toast.
                if (deleteJieSuanAccount(jsViewModel)) {
                    refreshAllAmount();
                    ToastEx.makeTextAndShowShort("删除完毕.");
                }
            }
        });
        // Amount edits on any account redraw every total but leave the default untouched. Only the
        // first-account watcher tracks user input.
        addedViewModel.setOnAmountChangedListener(new MakeCollectionsJieSuanViewModel.OnPriceChangedListener() {
            @Override
            public void onAmountChanged() {
                refreshAllAmount();
            }
        });
        // A blank key leaves the view's own account selection unchanged.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(jieSuanAccountKey)) {
            addedViewModel.set结算账户Key(jieSuanAccountKey);
        }
        if (mLayoutJieSuanAccountList.indexOfChild(addedViewModel) == -1) {
            mLayoutJieSuanAccountList.addView(addedViewModel);
        }
        if (!mJieSuanAccountList.contains(addedViewModel)) {
            mJieSuanAccountList.add(addedViewModel);
        }
        return addedViewModel;
    }

    /**
     * Removes an account from the layout and the list, refusing when views are missing or when one
     * account would be left. It returns true only when something was removed, so the caller
     * refreshes totals just then.
     */
    private boolean deleteJieSuanAccount(MakeCollectionsJieSuanViewModel jsViewModel) {
        if (mLayoutJieSuanAccountList == null
                || mLayoutJieSuanAccountList.getChildCount() == 0
                || mJieSuanAccountList.isEmpty()) return false;
        if (mJieSuanAccountList.size() == 1) {
            ToastEx.makeTextAndShowLong("需要保留至少一个结算账户!");
            return false;
        }
        mLayoutJieSuanAccountList.removeView(jsViewModel);

        // The index has to be read before remove, because afterwards the removed view is no longer
        // in the list. For example, deleting A from [A, B, C] finds index 0, and B, the new first
        // account, takes over the watcher.
        boolean wasFirst = mJieSuanAccountList.indexOf(jsViewModel) == 0;
        mJieSuanAccountList.remove(jsViewModel);
        if (wasFirst && mFirstShouKuanWatcher != null) {
            jsViewModel.getShouKuan收款金额EditText().removeTextChangedListener(mFirstShouKuanWatcher);
            mJieSuanAccountList.get(0).getShouKuan收款金额EditText().addTextChangedListener(mFirstShouKuanWatcher);
        }
        return true;
    }

    /**
     * Dispatches the balance row, balance text, add-cost and print buttons. The print button
     * downloads the stamp image first when it is configured but not yet on disk.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutCustomerBalance:
                { //跳转到欠款核销页面
                    Intent intent = new Intent(getContext(), CollectArrearsActivity.class);
                    intent.putExtra("CustomerID",getCustomerID());
                    intent.putExtra("CustomerName",getCustomerName());
                    startActivity(intent);
                }
                break;
            case R.id.tvCustomerBalance:
                getCustomerBalance();
                break;
            case R.id.btnAddCost:            //其它费用
                {
                    // Offers each addable cost type at most once. The copy loses every type whose
                    // key already appears in mAllCostList; with addable types X and Y and an
                    // existing X cost, only Y is offered. When nothing is left a toast is shown
                    // and no dialog opens.
                    List<CostTypeEntity> tempCostTypeList = new ArrayList<>(mCanAddCostList);
                    for (MoneyEntity moneyEntity : mAllCostList) {
                        for (CostTypeEntity costTypeEntity : mCanAddCostList) {
                            if (costTypeEntity.getKey().equals(moneyEntity.getCategoryKey()))  {
                                tempCostTypeList.remove(costTypeEntity);
                                break;
                            }
                        }
                    }
                    if (tempCostTypeList.isEmpty()) {
                        ToastEx.show(getString(R.string.info_CurrentlyThereIsNoCostData));
                        return;
                    }
                    MakeCollectionsAddOrEditCostDialog.showAsAddMode(getActivity(), tempCostTypeList, new MakeCollectionsAddOrEditCostDialog.OnSaveListener() {
                        @Override
                        public void onSave(MoneyEntity moneyEntity) {
                            // The new cost goes into both lists: mCostList so it is saved and
                            // printed, mAllCostList so it is displayed. Then the default and the
                            // totals are recomputed.
                            mCostList.add(moneyEntity);
                            mAllCostList.add(moneyEntity);
                            mCostAdapter.refresh();
                            refresh现金支付默认值();
                            refreshAllAmount();
                        }
                    });
                }
                break;
            case R.id.btnPrint:
                // A blank stamp name skips the download and prints directly. A named stamp whose
                // file is missing is downloaded first behind a non-cancelable dialog that only its
                // own button or the download broadcast can close.
                File file = VSfaConfig.getImageSDFile(CM01_LesseeCM.getPrintStamp());
                // 印章图片还未下载时先下载,下载完成后关闭等待框
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(CM01_LesseeCM.getPrintStamp()) && !file.exists()) {
                    // Backslashes in the stored stamp path become forward slashes before the
                    // download request.
                    SyncServiceDwonCustomerImage.startDownloadImage(getContext(), CM01_LesseeCM.getPrintStamp().replace("\\", "/"));
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMessage("正在加载印章图片...");
                    progressDialog.setCancelable(false);
                    progressDialog.setButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog.dismiss();
                        }
                    });
                    progressDialog.show();
                } else {
                    startPrint();
                }
                break;
        }
    }

    /**
     * Builds a fresh template from the current state. When it has no payment lines the user must
     * confirm before printing; otherwise it prints at once.
     */
    private void startPrint() {
        MakeCollectionsPrintTemplate template = startPrint_getPrintTemplate();
        boolean isEmpty = template.getPayList().isEmpty();
        if (isEmpty) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity()).setCancelable(false).setMessage(R.string.info_ToContinuePrinting);
            alertDialog.setPositiveButton(R.string.label_sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PrintHelper.Print(getActivity(), template);
                }
            });
            alertDialog.setNeutralButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create().show();
        } else {
            PrintHelper.Print(getActivity(), template);
        }
    }

    /**
     * Opens the edit dialog for the tapped cost. Rows built by onPageSelected, such as the ticket
     * total, are not editable and only show a toast.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //在费用汇总中点击一个费用弹出对话框修改该费用
        MoneyEntity costEntity = mAllCostList.get(position);
        if (!costEntity.isCanEdit()) {
            ToastEx.show(getString(R.string.info_BusinessDataCannotBeModified));
            return;
        }

        // Editing changes the entity in place, so the save callback only refreshes the adapter,
        // the default and the totals. Deleting has to remove it from both lists.
        MakeCollectionsAddOrEditCostDialog.showAsEditMode(getActivity(),  costEntity, new MakeCollectionsAddOrEditCostDialog.OnSaveListener() {
            @Override
            public void onSave(MoneyEntity costEntity) {
                mCostAdapter.refresh();
                refresh现金支付默认值();
                refreshAllAmount();
            }
        }, new MakeCollectionsAddOrEditCostDialog.OnDeleteListener() {
            @Override
            public void onDelete(MoneyEntity costEntity) {

                mAllCostList.remove(costEntity);
                mCostList.remove(costEntity);
                mCostAdapter.refresh();
                refresh现金支付默认值();
                refreshAllAmount();
            }
        });
    }

    /**
     * Runs each time this step is shown. It switches the window to resize for the keyboard, clears
     * the manager's error lists and rebuilds the receivable and cost rows from the other steps'
     * current totals, so edits made elsewhere appear here.
     */
    @Override
    public void onPageSelected() {
        if (getActivity() != null && getActivity().getWindow() != null) {
            //弹出键盘时调整页面大小
            getActivity().getWindow().
                    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        ((MakeCollectionsManager)getStateManager()).setErrorList(null);
        ((MakeCollectionsManager)getStateManager()).setRelatedWorkStepDataMaybeChangedList(null);
        // 每次切换到此页时根据其它步骤的数据重新构建应收和费用
        m客户欠款金额 = getStateManager().getCustomerBalance();
        // Fetches the balance automatically only until the first response, and only while none is
        // stored.
        if (!isNotFirstRefreshBalance && TextUtils.isEmptyOrOnlyWhiteSpace(m客户欠款金额)) {
            getCustomerBalance();
        }

        mReceivableList.clear();
        BigDecimal totalAmount = new BigDecimal(0);

        // Row "01" combines the sales total and the delivery total with BigDecimal. For example,
        // sales 100 and delivery 20.5 give one row of 120.5. The multi-unit flag chooses which
        // manager classes are read.
        totalAmount = totalAmount.add(CM01_LesseeCM.isEnableMultiProductUnitsMode() ?
                Utils.obj2BigDecimal(((SellManager_MPU)getStateManager(SellManager_MPU.class)).getTotalAmount(), 0.0) :
                Utils.obj2BigDecimal(((SellManager)getStateManager(SellManager.class)).getTotalAmount(), 0.0));

        totalAmount = totalAmount.add(CM01_LesseeCM.isEnableMultiProductUnitsMode() ?
                Utils.obj2BigDecimal(((DeliveryManager_MPU)getStateManager(DeliveryManager_MPU.class)).getDliveryTotalAmount(), 0.0) :
                Utils.obj2BigDecimal(((DeliveryManager)getStateManager(DeliveryManager.class)).getDliveryTotalAmount(), 0.0));
        // A zero total adds no row, so a visit with no sales or deliveries shows no "01" row.
        if (totalAmount.doubleValue() != 0) {
            MoneyEntity entity = MoneyEntity.newEntity(totalAmount.doubleValue(), "01",mReceivableTypeMap.get("01"),false);
            mReceivableList.add(entity);
        }

        totalAmount = CM01_LesseeCM.isEnableMultiProductUnitsMode() ?
                Utils.obj2BigDecimal(((ReturnSalesManager_MPU)getStateManager(ReturnSalesManager_MPU.class)).getTotalAmount(), 0.0) :
                Utils.obj2BigDecimal(((ReturnSalesManager)getStateManager(ReturnSalesManager.class)).getTotalAmount(), 0.0);
        if (totalAmount.doubleValue() != 0) {
            // Return totals are negated, so a return total of 30 becomes a receivable row of -30
            // and lowers the receivable sum.
            MoneyEntity entity = MoneyEntity.newEntity(totalAmount.doubleValue() * -1, "02",mReceivableTypeMap.get("02"),false);
            mReceivableList.add(entity);
        }

        totalAmount = CM01_LesseeCM.isEnableMultiProductUnitsMode() ?
                Utils.obj2BigDecimal(((ReserveManager_MPU)getStateManager(ReserveManager_MPU.class)).getTotalAmount(), 0.0) :
                Utils.obj2BigDecimal(((ReserveManager)getStateManager(ReserveManager.class)).getTotalAmount(), 0.0);
        if (totalAmount.doubleValue() != 0) {
            MoneyEntity entity = MoneyEntity.newEntity(totalAmount.doubleValue(), "03",mReceivableTypeMap.get("03"),false);
            mReceivableList.add(entity);
        }

        //每次切换显示后重新构建费用集合
        mAllCostList.clear();
        // The ticket total becomes a non-editable cost row "05" at the top of the rebuilt cost
        // list.
        totalAmount = Utils.obj2BigDecimal(((TicketManager)getStateManager(TicketManager.class)).getTotalAmount(), 0.0);
        if (totalAmount.doubleValue() != 0) {
            MoneyEntity entity = MoneyEntity.newEntity(totalAmount.doubleValue(), "05",mCostTypeMap.get("05"),false);
            mAllCostList.add(entity);
        }
        // Without a view the rows are rebuilt but nothing is drawn, and the user costs are not
        // appended yet.
        if (getView() == null) {
            return;
        }
        refreshBalanceTextView(m客户欠款金额);
        mReceivableAdapter.refresh();
        // User costs are appended after the ticket row. They are the same entity objects as in
        // mCostList, so an edit is seen in both lists.
        mAllCostList.addAll(mCostList);
        mCostAdapter.refresh();
        // The default goes first so the first account's amounts are set before refreshAllAmount
        // sums the accounts.
        refresh现金支付默认值();
        refreshAllAmount();
    }

    /**
     * Restores pan mode when the user leaves this step, undoing the resize mode set in
     * onPageSelected.
     */
    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        if (getActivity() != null && getActivity().getWindow() != null) {
            //弹出键盘时平移页面
            getActivity().getWindow().
                    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Writes this page's state to the manager. Building the print template here also redraws all
     * totals, because startPrint_getPrintTemplate calls the refresh methods.
     */
    @Override
    public void onSave() {
        mNeedSavedData.PrintTemplate = startPrint_getPrintTemplate();

        mNeedSavedData.JieSuanModelList = new ArrayList<>(mJieSuanAccountList.size());
        for (MakeCollectionsJieSuanViewModel jiesuanAccountViewModel : mJieSuanAccountList) {
            // An account is skipped when both fields are blank or its receive and pay amounts add
            // to zero; for example, receive "0" with an empty pay field is not saved.
            if (( TextUtils.isEmptyOrOnlyWhiteSpace(jiesuanAccountViewModel.getShouKuan收款金额())
                    && TextUtils.isEmptyOrOnlyWhiteSpace(jiesuanAccountViewModel.getFuKuan付款金额())
                ) || Utils.obj2BigDecimal(jiesuanAccountViewModel.getShouKuan收款金额(),0.0).add(Utils.obj2BigDecimal(jiesuanAccountViewModel.getFuKuan付款金额(),0.0)).compareTo(BigDecimal.ZERO)==0) continue;
            // A missing account key records an error on the manager, but the account is still
            // saved.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(jiesuanAccountViewModel.get结算账户Key())) {
                ((MakeCollectionsManager)getStateManager()).setErrorList(Collections.singletonList("结算账户不能为空!"));
            }
            mNeedSavedData.JieSuanModelList.add(MakeCollectionsManager.JieSuanModel.newInstance(jiesuanAccountViewModel));
        }
        // The discount is stored as a formatted price. The outer getPrice formats the already
        // formatted text once more.
        getStateManager().setPrivilege(NumberUtils.getPrice(NumberUtils.getPrice(getViewTextValue(edt优惠金额))));
        ((MakeCollectionsManager)getStateManager()).setCostList(mCostList);
        getStateManager().setNeedSavedData(mNeedSavedData);
    }

    /**
     * Clears the discount when it is larger than the receivable sum before discount. For example,
     * receivables of 100 and a typed 150 clear the field and show a toast. The listener is removed
     * around the clear so the change does not run onTextChanged again.
     */
    private void checkMaxPrivilege() {
        double privilege = Utils.obj2double(edt优惠金额,0.0);
        if (privilege > getReceivableAmount()) {
            edt优惠金额.removeTextChangedListener(this);
            edt优惠金额.setText(null);//先移除监听,避免清空时再次触发onTextChanged
            edt优惠金额.addTextChangedListener(this);
            ToastEx.makeTextAndShowShort(getString(R.string.info_DiscountAmountCannotGreaterAmountReceivable));
        }
    }

    /**
     * Sums the receivable rows with BigDecimal and returns a double. Rows whose money does not
     * parse count as 0.
     */
    private double getReceivableAmount() {
        BigDecimal amount = new BigDecimal(0);
        for (MoneyEntity entity : mReceivableList){
            amount = amount.add(Utils.obj2BigDecimal(entity.getMoney(),0.0));
        }
        return amount.doubleValue();
    }

    private String getViewTextValue(TextView tv) {
        return tv.getText().toString().trim();
    }

    /**
     * Clears a non-blank value that is 10,000,000 or more, or that fails to parse; parse failure
     * shows up as the -1 fallback. A typed "-1" is therefore cleared the same way. The watcher is
     * detached around the clear.
     */
    private void checkEnterAmount(EditText editText) {
        String balance = editText.getText().toString().trim();
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(balance)) {
            double d = Utils.obj2double(balance,-1.0);
            if (d >= 10000000 || d == -1) {
                ToastEx.makeTextAndShowLong(getString(R.string.info_MoreThanMaximum));
                editText.removeTextChangedListener(this);
                editText.setText(null);
                editText.addTextChangedListener(this);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Validation and default refresh run only while the discount field has focus, so changes made
     * by code while it is unfocused just redraw the totals.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (edt优惠金额.hasFocus()) {
            String amount = edt优惠金额.getText().toString().trim();

            // 金额超过上限或无法解析时清空
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(amount)) {
                // This check may clear the field, but amount still holds the text read before
                // clearing.
                checkEnterAmount(edt优惠金额);
            }
            checkMaxPrivilege();

            // The default is recomputed only when the typed text differs from the tag. The tag
            // then records the current text, so repeated events with the same text do not reset
            // the first account.
            if (!amount.equals(TextUtils.valueOfNoNull(edt优惠金额.getTag()))) {
                refresh现金支付默认值();
            }
            edt优惠金额.setTag(amount);
        }

        // Runs on every discount change, focused or not, so the receivable and settlement totals
        // follow the field.
        refreshAllAmount();

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Renders receivable and cost rows from MoneyEntity items. The formatted money is parsed back
     * to pick the colour, so the stored money must be numeric.
     */
    private class MoneyAdapter extends BaseAdapterEx2<MoneyEntity> {
        MoneyAdapter(Context context, List<MoneyEntity> data) {
            super(context, R.layout.work_make_collections_yingshou_item, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, MoneyEntity moneyEntity) {
            TextView tvType = convertView.findViewById(R.id.txvType);
            tvType.setText(moneyEntity.getCategoryValue());

            TextView tvMoney = convertView.findViewById(R.id.txvMoney);
            String money = NumberUtils.getPrice(moneyEntity.getMoney());
            // Negative amounts, such as a return row of -30, are shown in red; zero and positive
            // amounts use plain text.
            if (Double.parseDouble(money) >= 0) {
                tvMoney.setText(money);
            }else {
                tvMoney.setText(getRedCharSequence(money));
            }

            ImageView iv = convertView.findViewById(R.id.imgIC);
            // The edit icon marks rows that onItemClick will open for editing.
            if(moneyEntity.isCanEdit()) {
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * One receivable or cost row: a category key and display name, a money value kept as a
     * formatted price string, and whether the user may edit it.
     */
    public static class MoneyEntity {
        private String mBelongKey;
        private String mBelongName;
        private String categoryKey;
        private String categoryValue;
        private String money;
        private String mRemark;
        private boolean isCanEdit;//是否可编辑

        /**
         *
         * @param isCanEdit  是否可编辑
         */
        @NonNull
        public static MoneyEntity newEntity(double amount,String categoryKey, String categoryValue, boolean isCanEdit) {
            // The amount is formatted with NumberUtils.getPrice when the row is created, so later
            // sums parse that string back into a number.
            MoneyEntity entity = new MoneyEntity();
            entity.setCategoryKey(categoryKey);
            entity.setCategoryValue(categoryValue);
            entity.setMoney(NumberUtils.getPrice(amount));
            entity.setCanEdit(isCanEdit);
            return entity;
        }

        public String getBelongKey() {
            return mBelongKey;
        }

        public void setBelongKey(String belongKey) {
            this.mBelongKey = belongKey;
        }

        public String getBelongName() {
            return mBelongName;
        }

        public void setBelongName(String belongName) {
            this.mBelongName = belongName;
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
            this.mRemark = remark;
        }

        public boolean isCanEdit() {
            return isCanEdit;
        }

        public void setCanEdit(boolean canEdit) {
            isCanEdit = canEdit;
        }
    }

    /**
     * The order matters: refresh结算金额 parses the TextViews written by the three calls before it, so
     * it must run last.
     */
    private void refreshAllAmount() {
        refresh应收总金额();
        refresh费用总金额();
        refresh实付金额();
        refresh结算金额();
    }

    /**
     * Settlement is paid minus receivable after discount, minus costs when they offset
     * receivables. For example, receivable 100 with discount 10 shows 90, paid 80 and offset costs
     * 5 give 80 - 90 - 5 = -15, so the arrears label is shown with 15 in red. Zero or more uses
     * the balance label.
     */
    private double refresh结算金额() {
        // Totals are read back from their TextViews. A blank text, such as a zero receivable,
        // parses as 0.
        BigDecimal payAmount = Utils.obj2BigDecimal(tv实收汇总金额,0.0);
        BigDecimal receivableAmount = Utils.obj2BigDecimal(tv应收汇总金额,0.0);
        BigDecimal jiesuanAmount = payAmount.subtract(receivableAmount);
        //应收金额已扣除优惠金额,费用冲抵应收时需单独扣除费用金额
        if (getStateManager().isCostOffsetReceivables()) {
            BigDecimal 费用 = Utils.obj2BigDecimal(tv费用汇总款金额,0.0).multiply(new BigDecimal(-1));
            jiesuanAmount = jiesuanAmount.add(费用);
        }
        if (tv本次结算金额 != null) {
            // The arrears branch shows the absolute value, while the method still returns the
            // signed amount for printing.
            if (jiesuanAmount.doubleValue() < 0) {
                tv本次结算标签.setText(R.string.label_the_customer_arrearage);
                tv本次结算金额.setText(getRedCharSequence(NumberUtils.getPrice(jiesuanAmount.multiply(new BigDecimal(-1)))));
            } else {
                tv本次结算标签.setText(R.string.label_the_customer_balances);
                tv本次结算金额.setText(NumberUtils.getPrice(jiesuanAmount));
            }
        }
        return jiesuanAmount.doubleValue();
    }

    /**
     * Two outputs differ for a blank amount: the print text gets the no-data string, and the
     * TextView gets the failure label. A zero balance shows as empty through parseAmount.
     */
    private void refreshBalanceTextView(String amount) {
        m上次客户欠款 = TextUtils.isEmptyOrOnlyWhiteSpace(amount) ? getString(R.string.info_TemporarilyNoData) : parseAmount(NumberUtils.getPrice(amount));
        if (tv客户欠款金额 != null) tv客户欠款金额.setText(TextUtils.isEmptyOrOnlyWhiteSpace(amount) ? getString(R.string.label_ForFailure) : parseAmount(NumberUtils.getPrice(Double.valueOf(Utils.obj2double(amount,0.0)))));
    }

    /**
     * Maps blank or numeric zero to "" and returns other values unchanged, so "0.00" becomes ""
     * and "12.5" stays "12.5". A non-numeric string makes Double.parseDouble throw, so callers
     * pass numbers or blanks.
     */
    private String parseAmount(String amount) {
        return TextUtils.isEmptyOrOnlyWhiteSpace(amount) ? "" : Double.parseDouble(amount) == 0 ? "" : amount;
    }

    /**
     * Sums every displayed cost row, including the ticket row. An empty list shows blank text,
     * while a non-empty list totalling zero shows a formatted zero. Negative totals are shown in
     * red.
     */
    private double refresh费用总金额() {
        BigDecimal totalAmount = new BigDecimal(0);
        for (MoneyEntity entity : mAllCostList) {
            totalAmount = totalAmount.add(Utils.obj2BigDecimal(entity.getMoney(), 0.0));
        }
        double temp = totalAmount.doubleValue();
        if (tv费用汇总款金额 != null) {
            if (temp < 0) {
                tv费用汇总款金额.setText(getRedCharSequence(NumberUtils.getPrice(Double.valueOf(temp))));
            }else {
                tv费用汇总款金额.setText(mAllCostList.isEmpty() ? "" : NumberUtils.getPrice(Double.valueOf(temp)));
            }
        }
        return temp;
    }

    /**
     * Receivable sum minus the discount field. With rows 120.5 and -30 and a discount of 10, the
     * result is 80.5. Zero shows as blank and a negative result is shown in red.
     */
    private double refresh应收总金额() {
        final double result = new BigDecimal(getReceivableAmount()).subtract(Utils.obj2BigDecimal(edt优惠金额,0.0)).doubleValue();
        if (tv应收汇总金额 != null) {
            if (result < 0) {
                tv应收汇总金额.setText(getRedCharSequence(NumberUtils.getPrice(Double.valueOf(result))));
            }else {
                tv应收汇总金额.setText(result == 0 ? "" : NumberUtils.getPrice(Double.valueOf(result)));
            }
        }
        return result;
    }

    /**
     * Sums receive minus pay over all accounts. For example, account A receiving 100 and account B
     * paying 30 give 70.
     */
    private double refresh实付金额() {
        BigDecimal amount = new BigDecimal(0);
        for (MakeCollectionsJieSuanViewModel jiesuanAccountViewModel : mJieSuanAccountList) {
            amount = amount.add(Utils.obj2BigDecimal(jiesuanAccountViewModel.getShouKuan收款金额(),0.0)).subtract(Utils.obj2BigDecimal(jiesuanAccountViewModel.getFuKuan付款金额(),0.0));
        }
        double doubleValue = amount.doubleValue();
        if (tv实收汇总金额 != null) {
            if (doubleValue < 0) {
                tv实收汇总金额.setText(getRedCharSequence(NumberUtils.getPrice(Double.valueOf(doubleValue))));
            }else {
                tv实收汇总金额.setText(NumberUtils.getPrice(Double.valueOf(doubleValue)));
            }
        }
        return doubleValue;
    }

    /**
     * Sets the first account's amounts. The receivable and cost TextViews are redrawn first
     * because the default parses them. A stored user input always wins; otherwise the default is
     * computed only when the customer payment type is not "01". With type "01" and no user input,
     * nothing is changed and the previous default stays stored.
     */
    private void refresh现金支付默认值(){
        refresh应收总金额();
        refresh费用总金额();
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(mNeedSavedData.UserInput收款金额)) {
            mJieSuanAccountList.get(0).setShouKuan收款金额(mNeedSavedData.UserInput收款金额);
        } else if (!"01".equals(getCustomerPaymentType())) {
            // 付款方式不为"01"的客户才需要自动计算,设置默认值.
            mNeedSavedData.m现金支付默认值 = refresh现金支付默认值_get现金支付默认值();
            // A positive default goes to receive and clears pay. A negative one goes to pay as its
            // absolute value: a default of -20 writes pay 20 and clears receive. Zero clears both
            // fields.
            if (mNeedSavedData.m现金支付默认值.doubleValue() > 0) {
                mJieSuanAccountList.get(0).setShouKuan收款金额(NumberUtils.getPrice(mNeedSavedData.m现金支付默认值));
                mJieSuanAccountList.get(0).setFuKuan付款金额(null);
            } else if (mNeedSavedData.m现金支付默认值.doubleValue() < 0) {
                mJieSuanAccountList.get(0).setShouKuan收款金额(null);
                mJieSuanAccountList.get(0).setFuKuan付款金额(NumberUtils.getPrice(mNeedSavedData.m现金支付默认值.multiply(new BigDecimal(-1))));
            } else {
                mJieSuanAccountList.get(0).setShouKuan收款金额(null);
                mJieSuanAccountList.get(0).setFuKuan付款金额(null);
            }
        }
    }

    /**
     * Starts from the displayed receivable after discount and adds costs only when they offset
     * receivables. For example, 90 with offset costs of 5 gives 95, which makes refresh结算金额 come
     * to 0 when 95 is received.
     */
    private BigDecimal refresh现金支付默认值_get现金支付默认值() {
        BigDecimal defaultAmount = Utils.obj2BigDecimal(tv应收汇总金额,0.0);
        if (getStateManager().isCostOffsetReceivables()) {
            defaultAmount = defaultAmount.add(Utils.obj2BigDecimal(tv费用汇总款金额,0.0));
        }
        return defaultAmount;
    }

    /**
     * Wraps the text in a red font tag and parses it with Html.fromHtml. The text is inserted as
     * it is, so it should be a plain formatted amount.
     */
    private Spanned getRedCharSequence(String msg) {
        return Html.fromHtml("<font color='#ff0000'>" + msg + "</font>");
    }
    @NonNull
    private List<String> getSelectedJieSuanAccountKeyList() {
        List<String> selectedList = new ArrayList<>();
        for (MakeCollectionsJieSuanViewModel viewModel : mJieSuanAccountList) {
            selectedList.add(viewModel.get结算账户Key());
        }
        return selectedList;
    }

    //----------------------------------------------------------------------------------
    private void getCustomerBalance(){
        // Starts an asynchronous balance request and shows the loading text until the callback
        // arrives. The callback runs for the current customer ID and updates the fields and the
        // TextView.
        if (tv客户欠款金额 != null) {
            tv客户欠款金额.setText(R.string.info_ToBbtainThe);
        }
        MakeCollectionsGetCustomerBalanceModel.executeGetCustomerBalance(getActivity(), getCustomerID(), new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<MakeCollectionsGetCustomerBalanceModel.AsyncResponseChild>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable MakeCollectionsGetCustomerBalanceModel.AsyncResponseChild response) {
                // Set in every branch, so after any answer onPageSelected no longer fetches the
                // balance on its own.
                isNotFirstRefreshBalance = true;
                if (response == null) {
                    ToastEx.makeTextAndShowLong(getString(R.string.info_PleaseTryAgainLater));
                    // A null response clears the stored balance, which makes the TextView show the
                    // failure label.
                    refreshBalanceTextView(m客户欠款金额 = "");
                } else if (response.ResultCode != 0) {
                    // A nonzero result code shows the server message and changes no field.
                    ToastEx.makeTextAndShowLong(response.Message);
                } else {
                    m客户欠款金额 = ((MakeCollectionsGetCustomerBalanceModel.GetCustomerBalanceResponse)response.Data).CustomerBalance;
                    // Saved to the manager so onPageSelected reads it back on later entries
                    // without another request.
                    getStateManager().setCustomerBalance(m客户欠款金额);
                    refreshBalanceTextView(m客户欠款金额);
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(m客户欠款金额)) {
                        ToastEx.makeTextAndShowLong(getString(R.string.info_PleaseTryAgainLater));
                        LogEx.e("MakeCollectionsFragmentNew.getCustomerBalance()", "获取到空的终端余额，理论上此问题不会出现");
                    }
                }
            }
        });
    }

    /**
     * Builds the printed cost section and the offset flag. The ticket total is read from
     * TicketManager and then the user costs from mCostList; mAllCostList is not used because it
     * already holds the ticket row, which would print twice.
     */
    private void startPrint_initCost(MakeCollectionsPrintTemplate returnVal) {
        returnVal.setIsCostOffsetReceivables(getStateManager().isCostOffsetReceivables());
        List<MakeCollectionsPrintTemplate.Payment> costList = new ArrayList<>();
        BigDecimal totalAmount = Utils.obj2BigDecimal(((TicketManager)getStateManager(TicketManager.class)).getTotalAmount(),0.0);
        if (totalAmount.doubleValue()!=0) {
            MakeCollectionsPrintTemplate.Payment costEntity = new MakeCollectionsPrintTemplate.Payment();
            costEntity.amount = NumberUtils.getPrice(totalAmount);
            costEntity.payment = mCostTypeMap.get("05");
            costList.add(costEntity);
        }

        for (MoneyEntity moneyEntity : mCostList){
            double d = Utils.obj2double(moneyEntity.getMoney(),0.0);
            MakeCollectionsPrintTemplate.Payment costEntity = new MakeCollectionsPrintTemplate.Payment();
            costEntity.amount = NumberUtils.getPrice(d);
            costEntity.payment = mCostTypeMap.get(moneyEntity.getCategoryKey());
            costList.add(costEntity);
        }
        returnVal.setCostList(costList);
    }

    /**
     * Builds the delivery section in single-unit mode, or delegates to the multi-unit variant.
     * Orders whose status key is "05" are skipped. Each detail line is named with an optional
     * use-type prefix and barcode suffix, and is printed only when its small or big count is
     * nonzero.
     */
    private void startPrint_initDelivery(MakeCollectionsPrintTemplate returnVal) {
        if(CM01_LesseeCM.isEnableMultiProductUnitsMode()){
            startPrint_initDelivery_MPU(returnVal);
            return;
        }
        Map<DeliveryOrderEntity, List<OrderDetailProductEntity>> ordersMap = ((DeliveryManager)getStateManager(DeliveryManager.class)).getOrderAndOrderDetailMapNew();
        if (ordersMap!=null && !ordersMap.isEmpty()) {
            List<MakeCollectionsPrintTemplate.Product> productList = new ArrayList<>();

            for (DeliveryOrderEntity orderEntity : ordersMap.keySet()) {
                if (TextUtils.valueOfNoNull(orderEntity.getOrderStatusKey()).equals("05")) {
                    continue;
                }
                for (OrderDetailProductEntity orderDetailProductEntity : ordersMap.get(orderEntity)) {
                    for (OrderUseTypeDetailProduct product : orderDetailProductEntity.getSubItems()) {
                        MakeCollectionsPrintTemplate.Product productEntity = new MakeCollectionsPrintTemplate.Product();
                        String name = product.getProductName();
                        String useType = C042.getUseTypeShortName(product.getUseTypeKey());
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(useType)) {//此处需要将使用类型加上前缀
                            name = "("+useType+")"+product.getProductName();
                        }
                        String barCode = product.getBarCode();
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(barCode)) {
                            name+="("+barCode+")";
                        }
                        productEntity.Name = name;
                        productEntity.Satus = (VSfaConfig.getStockSatusMap().get(product.getStockSatus()));
                        productEntity.ProductionDate = orderDetailProductEntity.getProductionDate();

                        // Lines whose use type is not "01" print a zero price. Amount is price
                        // times count, for example a price of 2.5 and a count of 4 give 10.
                        String countText = NumberUtils.getInt(product.getProductCount());
                        if (Utils.obj2int(countText,0) != 0) {
                            String unit = product.getProductUnit();
                            productEntity.Count = countText + unit;
                            if (!"01".equals(product.getUseTypeKey())) {
                                productEntity.Price = (NumberUtils.getPrice("0"));
                            }else {
                                productEntity.Price = (NumberUtils.getPrice(product.getProductPrice()));
                            }
                            productEntity.PlanCount = (NumberUtils.getInt(product.getProductPlanCount()) + unit);
                            double amount = Utils.obj2double(productEntity.Price,0.0) * Utils.obj2int(countText,0);
                            productEntity.Amount = NumberUtils.getPrice(amount);
                        }
                        String bigCountText = NumberUtils.getInt(product.getBigProductCount());
                        if (Utils.obj2int(bigCountText,0) != 0) {
                            String bigUnit = product.getBigProductUnit();
                            productEntity.BigCount = bigCountText + bigUnit;
                            if (!"01".equals(product.getUseTypeKey())) {
                                productEntity.BigPrice = (NumberUtils.getPrice("0"));
                            }else {
                                productEntity.BigPrice = (NumberUtils.getPrice(product.getBigProductPrice()));
                            }
                            productEntity.BigPlanCount = (NumberUtils.getInt(product.getBigProductPlanCount()) + bigUnit);
                            double amount = Utils.obj2double(productEntity.BigPrice,0.0) * Utils.obj2int(bigCountText,0);
                            productEntity.BigAmount = NumberUtils.getPrice(amount);
                        }
                        // Counts how many of the two quantities are nonzero; a line with neither
                        // is left out.
                        int i = (Utils.obj2int(countText,0) != 0 ? 1 : 0) + (Utils.obj2int(bigCountText,0) != 0 ? 1 : 0);
                        if (i > 0) {
                            productList.add(productEntity);
                        }
                    }
                }
            }
            returnVal.setDeliveryProductList(productList);
            // The subtotal comes from the manager's total, not from the printed lines.
            returnVal.setM配送商品小计(NumberUtils.getPrice(((DeliveryManager)getStateManager(DeliveryManager.class)).getDliveryTotalAmount()));
        }
    }

    /**
     * Multi-unit delivery: one print line per unit, with only the small count fields. Orders with
     * status key "05" and details without sub-items are skipped, and units with a zero count are
     * not printed.
     */
    private void startPrint_initDelivery_MPU(MakeCollectionsPrintTemplate returnVal) {
        Map<DeliveryOrderEntity, List<OrderDetailProductEntity_MPU>> ordersMap = ((DeliveryManager_MPU)getStateManager(DeliveryManager_MPU.class)).getOrderAndOrderDetailMapNew();
        if (ordersMap!=null && !ordersMap.isEmpty()) {
            List<MakeCollectionsPrintTemplate.Product> productList = new ArrayList<>();
            for (Map.Entry<DeliveryOrderEntity, List<OrderDetailProductEntity_MPU>> mapEntry : ordersMap.entrySet()) {
                if (TextUtils.valueOfNoNull(mapEntry.getKey().getOrderStatusKey()).equals("05")) {
                    continue;
                }
                for (OrderDetailProductEntity_MPU orderDetailProductEntity : mapEntry.getValue()) {
                    if(orderDetailProductEntity.getSubItems()==null||orderDetailProductEntity.getSubItems().isEmpty()) continue;
                    for (OrderUseTypeDetailProduct_MPU subItem : orderDetailProductEntity.getSubItems()) {
                        for (ProductUnit unit : subItem.getUnits()) {
                            MakeCollectionsPrintTemplate.Product productEntity = new MakeCollectionsPrintTemplate.Product();
                            String name = unit.getProductName();
                            String useType = C042.getUseTypeShortName(subItem.getUseTypeKey());
                            if (!TextUtils.isEmptyOrOnlyWhiteSpace(useType)) {//此处需要将使用类型加上前缀
                                name = "(" + useType + ")" + unit.getProductName();
                            }
                            String barCode = unit.getBarCode();
                            if (!TextUtils.isEmptyOrOnlyWhiteSpace(barCode)) {
                                name += "(" + barCode + ")";
                            }
                            productEntity.Name = name;
                            productEntity.Satus = (VSfaConfig.getStockSatusMap().get(subItem.getStockStatus()));
                            productEntity.ProductionDate = orderDetailProductEntity.getProductionDate();

                            String countText = NumberUtils.getInt(unit.getProductCount());
                            if (Utils.obj2int(countText, 0) != 0) {
                                String unitStr=unit.getProductUnit();
                                productEntity.Count = countText + unitStr;
                                if (!"01".equals(subItem.getUseTypeKey())) {
                                    productEntity.Price = (NumberUtils.getPrice("0"));
                                } else {
                                    productEntity.Price = (NumberUtils.getPrice(unit.getProductPrice()));
                                }
                                productEntity.PlanCount = (NumberUtils.getInt(unit.getProductPlanCount()) + unitStr);
                                double amount = Utils.obj2double(productEntity.Price, 0.0) * Utils.obj2int(countText, 0);
                                productEntity.Amount = NumberUtils.getPrice(amount);
                            }
                            int i = (Utils.obj2int(countText, 0) != 0 ? 1 : 0);
                            if (i > 0) {
                                productList.add(productEntity);
                            }
                        }
                    }
                }
            }
            returnVal.setDeliveryProductList(productList);
            returnVal.setM配送商品小计(NumberUtils.getPrice(((DeliveryManager_MPU)getStateManager(DeliveryManager_MPU.class)).getDliveryTotalAmount()));
        }
    }

    /**
     * Splits the ticket detail list into three groups by which sums are set. TotalSum alone goes
     * to the cash list and adds to moneyTotal; neither sum groups a product card under its card
     * name; a PaySum, with or without TotalSum, groups it separately and adds to payMoneyTotal.
     * Nothing is set when the detail list is null.
     */
    private void startPrint_initDuiJiangKa(MakeCollectionsPrintTemplate returnVal) {
        //兑奖卡：
        List<TS47CashAwardCardDetailEntity> ticketList = ((TicketManager)getStateManager(TicketManager.class)).getDetailList();
        if (ticketList != null) {
            List<MakeCollectionsPrintTemplate.AwardCard> cashTicketList = new ArrayList<>();
            Map<String,List<MakeCollectionsPrintTemplate.AwardCard>> productTicketMap = new HashMap<>();
            Map<String,List<MakeCollectionsPrintTemplate.AwardCard>> paySUmProductTicketMap = new HashMap<>();
            String moneyTotal = "0";
            String payMoneyTotal = "0";
            for (TS47CashAwardCardDetailEntity entity : ticketList) {
                MakeCollectionsPrintTemplate.AwardCard ticketEntity = new MakeCollectionsPrintTemplate.AwardCard();
                String ticketName = entity.getAwardCardName2();
                ticketEntity.AwardCardName = ticketName;
                ticketEntity.AwardCardNum = NumberUtils.getInt(entity.getAwardCardNum());
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getTotalSum()) && TextUtils.isEmptyOrOnlyWhiteSpace(entity.getPaySum())) {//表示是现金券
                    ticketEntity.TotalSum = NumberUtils.getPrice(entity.getTotalSum());
                    moneyTotal = MathUtils.add(moneyTotal,ticketEntity.TotalSum);
                    cashTicketList.add(ticketEntity);
                }else if (TextUtils.isEmptyOrOnlyWhiteSpace(entity.getTotalSum())&&TextUtils.isEmptyOrOnlyWhiteSpace(entity.getPaySum())){
                    ticketEntity.ProductName = entity.getProductName2();
                    ticketEntity.ProductNum = NumberUtils.getInt(entity.getProductNum());
                    ticketEntity.ProductUnit = entity.getProductUnit();
                    // Get-or-create per card name, so cards with the same name share one list.
                    List<MakeCollectionsPrintTemplate.AwardCard> ticketList1 = productTicketMap.get(ticketName);
                    if (ticketList1 == null) {
                        ticketList1 = new ArrayList<>();
                    }
                    ticketList1.add(ticketEntity);
                    productTicketMap.put(ticketName,ticketList1);
                } else if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getPaySum())) {//表示有商品，同时有加钱金额
                    ticketEntity.ProductName = entity.getProductName2();
                    ticketEntity.ProductNum = NumberUtils.getInt(entity.getProductNum());
                    ticketEntity.ProductUnit = entity.getProductUnit();
                    ticketEntity.TotalSum = NumberUtils.getPrice(entity.getPaySum());
                    payMoneyTotal = MathUtils.add(payMoneyTotal,ticketEntity.TotalSum);

                    List<MakeCollectionsPrintTemplate.AwardCard> ticketList1 = paySUmProductTicketMap.get(ticketName);
                    if (ticketList1 == null) {
                        ticketList1 = new ArrayList<>();
                    }
                    ticketList1.add(ticketEntity);
                    paySUmProductTicketMap.put(ticketName,ticketList1);
                }
            }
            returnVal.setPaySumProductAwardCardMap(paySUmProductTicketMap);
            returnVal.setProductAwardCardMap(productTicketMap);
            returnVal.setCashAwardCardList(cashTicketList);

            returnVal.setM兑奖加钱金额合计(payMoneyTotal);
            returnVal.setM兑奖金额合计(moneyTotal);

        }
    }

    /**
     * Builds the exchange return and recycle lists in single-unit mode. Each key ends with a
     * two-character status after the product ID, so keys shorter than two characters would make
     * substring throw. Counts are looked up by the selected key followed by the return key.
     */
    private void startPrint_initExchange(MakeCollectionsPrintTemplate returnVal) {
        if(CM01_LesseeCM.isEnableMultiProductUnitsMode()){
            startPrint_initExchange_MPU(returnVal);
            return;
        }
        ExchangeProductNeedSaveData needSaveData = ((ExchangeProductManager)getStateManager(ExchangeProductManager.class)).getNeedSaveData();
        if (null == needSaveData || needSaveData.mSelecedIdStatusList.size() <= 0)
            return;
        ExchangeProductManager.SimpleProductInfo.DAO simpleProductInfoDao =
                new ExchangeProductManager.SimpleProductInfo.DAO(VSfaApplication.getInstance());
        List<MakeCollectionsPrintTemplate.Product> recycleList = new ArrayList<>();
        for (String iDStatusKeyTmp : needSaveData.mSelecedIdStatusList) {
            List<String> iDReturnStatusIDArray =
                    needSaveData.mSelecedIdStatusAndReturnIdStatusesMap.get(iDStatusKeyTmp);
            // These sums collect the counts of every return entry under one selected key. For
            // example, a return entry with big 1 and small 2 and another with small 3 print two
            // return lines, and one recycle line with big 1 and small 5.
            int bigCountSum = 0;
            int smallCountSum = 0;
            if(null!=iDReturnStatusIDArray && iDReturnStatusIDArray.size()>0){
                List<MakeCollectionsPrintTemplate.Product> returnList = new ArrayList<>();
                for (String iDReturnStatusKeyTmp : iDReturnStatusIDArray) {
                    //Key的最后两位是状态,前面是商品ID
                    String productIDTmp = iDReturnStatusKeyTmp.substring(0, iDReturnStatusKeyTmp.length() - 2);
                    ExchangeProductManager.SimpleProductInfo simpleProductInfoTmp =
                            simpleProductInfoDao.get(productIDTmp);
                    int smallCountTmp = 0;
                    String countStr = "";
                    Integer BigCountTmp = needSaveData.mSelecedReturnIdStatusAndBigCountMap
                            .get(iDStatusKeyTmp + iDReturnStatusKeyTmp);
                    if (null != BigCountTmp && BigCountTmp > 0) {
                        bigCountSum += BigCountTmp;
                        // The count text joins the big count and unit, then the small count and
                        // unit, such as 1 plus the big unit followed by 2 plus the small unit.
                        countStr += BigCountTmp+ TextUtils.valueOfNoNull(simpleProductInfoTmp.getBigUnit()) ;
                    }
                    Integer smallCountTmpTmp = needSaveData.mSelecedReturnIdStatusAndSmallCountMap
                            .get(iDStatusKeyTmp + iDReturnStatusKeyTmp);

                    if (null != smallCountTmpTmp && smallCountTmpTmp > 0) {
                        smallCountTmp = smallCountTmpTmp;
                        smallCountSum += smallCountTmp;
                        countStr +=  smallCountTmp+ TextUtils.valueOfNoNull(simpleProductInfoTmp.getSmallUnit());
                    }
                    if(!TextUtils.isEmptyOrOnlyWhiteSpace(countStr)) {
                        String productStatus = iDReturnStatusKeyTmp.substring(iDReturnStatusKeyTmp.length() - 2);
                        MakeCollectionsPrintTemplate.Product tempProduct = new MakeCollectionsPrintTemplate.Product();
                        tempProduct.Count = countStr;
                        tempProduct.Satus = VSfaConfig.getStockSatusMap().get(productStatus);
                        tempProduct.Name = TextUtils.valueOfNoNull(simpleProductInfoTmp.getSmallName());
                        returnList.add(tempProduct);
                    }
                }


                if (returnList.size() > 0) {
                    // Return lines from each selected key are added to whatever the template
                    // already holds instead of replacing it.
                    if (null == returnVal.getExchangeReturnProducts()) {
                        returnVal.setExchangeReturnProducts(returnList);
                    } else {
                        returnVal.getExchangeReturnProducts().addAll(returnList);
                    }
                }
            }
            //Key的最后两位是状态,前面是商品ID
            String productID = iDStatusKeyTmp.substring(0, iDStatusKeyTmp.length() - 2);
            ExchangeProductManager.SimpleProductInfo simpleProductInfo =
                    simpleProductInfoDao.get(productID);
            String countStr = "";
            // A selected key whose sums are both zero gets no recycle line.
            if (bigCountSum > 0) {
                countStr = bigCountSum + TextUtils.valueOfNoNull(simpleProductInfo.getBigUnit());
            }
            if (smallCountSum > 0) {
                countStr += smallCountSum + TextUtils.valueOfNoNull(simpleProductInfo.getSmallUnit());
            }

            if(!TextUtils.isEmptyOrOnlyWhiteSpace(countStr)) {
                String productStatus = iDStatusKeyTmp.substring(iDStatusKeyTmp.length() - 2);
                MakeCollectionsPrintTemplate.Product tempProduct = new MakeCollectionsPrintTemplate.Product();
                tempProduct.Count = countStr;
                tempProduct.Satus = VSfaConfig.getStockSatusMap().get(productStatus);
                tempProduct.Name = TextUtils.valueOfNoNull(simpleProductInfo.getSmallName());
                recycleList.add(tempProduct);
            }
        }
        returnVal.setExchangeRecycleProducts(recycleList);
    }

    /**
     * Multi-unit exchange: counts are looked up per unit by appending the unit's product ID to the
     * combined key. Every count is labelled with the small unit and added to smallCountSum, and
     * selected keys without return entries are skipped entirely.
     */
    private void startPrint_initExchange_MPU(MakeCollectionsPrintTemplate returnVal) {
        ExchangeProductNeedSaveData_MPU needSaveData = ((ExchangeProductManager_MPU)getStateManager(ExchangeProductManager_MPU.class)).getNeedSaveData();
        if (null == needSaveData || needSaveData.mSelecedIdStatusList.size() <= 0)
            return;
        ExchangeProductManager.SimpleProductInfo.DAO simpleProductInfoDao =
                new ExchangeProductManager.SimpleProductInfo.DAO(VSfaApplication.getInstance());
        ProductUnitEntity.Dao unitDao=new ProductUnitEntity.Dao();
        List<MakeCollectionsPrintTemplate.Product> recycleList = new ArrayList<>();
        for (String iDStatusKeyTmp : needSaveData.mSelecedIdStatusList) {
            List<String> iDReturnStatusIDArray =
                    needSaveData.mSelecedIdStatusAndReturnIdStatusesMap.get(iDStatusKeyTmp);
            if(null==iDReturnStatusIDArray || iDReturnStatusIDArray.size()<=0) continue;
            List<MakeCollectionsPrintTemplate.Product> returnList = new ArrayList<>();
            int smallCountSum = 0;

            for (String iDReturnStatusKeyTmp : iDReturnStatusIDArray) {
                //Key的最后两位是状态,前面是商品ID
                String productIDTmp = iDReturnStatusKeyTmp.substring(0, iDReturnStatusKeyTmp.length() - 2);
                String statusKey=iDReturnStatusKeyTmp.substring(iDReturnStatusKeyTmp.length() - 2);

                List<ProductUnitEntity> units=unitDao.getUnitList(productIDTmp);
                for(ProductUnitEntity unit :units){
                    int countTmp=0;
                    Integer countInt = needSaveData.mSelecedReturnIdStatusUnitIdAndCountMap
                            .get(iDStatusKeyTmp + iDReturnStatusKeyTmp+unit.getProductID());
                    // Missing or non-positive counts skip the unit, so only units with a quantity
                    // print a return line.
                    if(null==countInt||countInt<=0) continue;
                    countTmp=countInt;
                    smallCountSum += countTmp;
                    ExchangeProductManager.SimpleProductInfo simpleProductInfoTmp =
                            simpleProductInfoDao.get(productIDTmp);
                    String countStr = countTmp+TextUtils.valueOfNoNull(simpleProductInfoTmp.getSmallUnit());
                    MakeCollectionsPrintTemplate.Product tempProduct = new MakeCollectionsPrintTemplate.Product();
                    tempProduct.Count = countStr;
                    tempProduct.Satus = VSfaConfig.getStockSatusMap().get(statusKey);
                    tempProduct.Name = TextUtils.valueOfNoNull(simpleProductInfoTmp.getSmallName());
                    returnList.add(tempProduct);
                }
            }

            if (returnList.size() > 0) {
                if (null == returnVal.getExchangeReturnProducts()) {
                    returnVal.setExchangeReturnProducts(returnList);
                } else {
                    returnVal.getExchangeReturnProducts().addAll(returnList);
                }
            }

            //Key的最后两位是状态,前面是商品ID
            String productID = iDStatusKeyTmp.substring(0, iDStatusKeyTmp.length() - 2);
            ExchangeProductManager.SimpleProductInfo simpleProductInfo =
                    simpleProductInfoDao.get(productID);
            String countStr = "";
            if (smallCountSum > 0) {
                countStr = smallCountSum + TextUtils.valueOfNoNull(simpleProductInfo.getSmallUnit());
            }

            if (!TextUtils.isEmptyOrOnlyWhiteSpace(countStr)) {
                String productStatus = iDStatusKeyTmp.substring(iDStatusKeyTmp.length() - 2);
                MakeCollectionsPrintTemplate.Product tempProduct = new MakeCollectionsPrintTemplate.Product();
                tempProduct.Count = countStr;
                tempProduct.Satus = VSfaConfig.getStockSatusMap().get(productStatus);
                tempProduct.Name = TextUtils.valueOfNoNull(simpleProductInfo.getSmallName());
                recycleList.add(tempProduct);
            }
        }


        returnVal.setExchangeRecycleProducts(recycleList);
    }

    /**
     * One payment line per receivable row, named through the receivable type map; the amount is
     * re-parsed and formatted again.
     */
    private void startPrint_initReceivable(MakeCollectionsPrintTemplate returnVal) {
        List<MakeCollectionsPrintTemplate.Payment> receivableList = new ArrayList<>();
        for (MoneyEntity testEntity : mReceivableList){
            double d = Utils.obj2double(testEntity.getMoney(),0.0);
            MakeCollectionsPrintTemplate.Payment receivableEntity = new MakeCollectionsPrintTemplate.Payment();
            receivableEntity.amount = NumberUtils.getPrice(d);
            receivableEntity.payment = mReceivableTypeMap.get(testEntity.getCategoryKey());
            receivableList.add(receivableEntity);
        }
        returnVal.setReceivableList(receivableList);
    }

    /**
     * Builds the reserve section in single-unit mode. Use type "02" prints a zero price, unlike
     * delivery, which zeroes every type other than "01". The optional big-pack entity adds the big
     * count fields, and a product prints only when at least one count is nonzero.
     */
    private void startPrint_initReserve(MakeCollectionsPrintTemplate returnVal) {
        if(CM01_LesseeCM.isEnableMultiProductUnitsMode()){
            startPrint_initReserve_MPU(returnVal);
            return;
        }
        List<OrderGoodsDetailEntity_TS44> reseverList = ((ReserveManager)getStateManager(ReserveManager.class)).getSmallList();
        if (reseverList != null) {
            List<MakeCollectionsPrintTemplate.Product> productList = new ArrayList<>();
            for (OrderGoodsDetailEntity_TS44 reserveEntity : reseverList) {
                MakeCollectionsPrintTemplate.Product productEntity = new MakeCollectionsPrintTemplate.Product();
                String name = reserveEntity.getProductName();
                String useType = C042.getUseTypeShortName(reserveEntity.getUseTypeKey());
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(useType)) {//此处需要将使用类型加上前缀
                    name = "("+useType+")"+reserveEntity.getProductName();
                }
                String barCode = reserveEntity.getBarCode();
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(barCode)) {
                    name+="("+barCode+")";
                }
                productEntity.Name = name;
                productEntity.Satus = VSfaConfig.getStockSatusMap().get(reserveEntity.getStockSatus());
                int hasCount = 0;
                String countText = NumberUtils.getInt(reserveEntity.getCount());
                if (Utils.obj2int(countText,0) != 0) {
                    productEntity.Count = countText + reserveEntity.getUnit();
                    if ("02".equals(reserveEntity.getUseTypeKey())) {
                        productEntity.Price = (NumberUtils.getPrice("0"));
                    } else {
                        productEntity.Price = (NumberUtils.getPrice(reserveEntity.getPrice()));
                    }
                    double amount = Utils.obj2double(productEntity.Price,0.0) * Utils.obj2int(countText,0);
                    productEntity.Amount = NumberUtils.getPrice(amount);
                    hasCount = 1;
                }
                OrderGoodsDetailEntity_TS44 bigPack = reserveEntity.getBigPackEntity();
                if (bigPack!=null) {
                    String bigCountText = NumberUtils.getInt(bigPack.getCount());
                    if (Utils.obj2int(bigCountText,0) != 0) {
                        productEntity.BigCount = bigCountText + bigPack.getUnit();
                        if ("02".equals(bigPack.getUseTypeKey())) {
                            productEntity.BigPrice = (NumberUtils.getPrice("0"));
                        } else {
                            productEntity.BigPrice = (NumberUtils.getPrice(bigPack.getPrice()));
                        }
                        double amount = Utils.obj2double(productEntity.BigPrice,0.0) * Utils.obj2int(bigCountText,0);
                        productEntity.BigAmount = NumberUtils.getPrice(amount);
                        hasCount++;
                    }

                }

                int i = hasCount;
                if (i > 0) {
                    productList.add(productEntity);
                }
            }
            returnVal.setReserveProductList(productList);
            // The reserve total printed is the manager's total, not a sum of the printed lines.
            returnVal.setM订货金额总计(NumberUtils.getPrice(((ReserveManager)getStateManager(ReserveManager.class)).getTotalAmount()));
        }
    }

    /**
     * Multi-unit reserve: units with a count below 1 are skipped before any line is built, and
     * every line takes the stock status mapped from "01".
     */
    private void startPrint_initReserve_MPU(MakeCollectionsPrintTemplate returnVal) {
        List<OrderDetailProductEntity_MPU> reseverList = ((ReserveManager_MPU)getStateManager(ReserveManager_MPU.class)).getDetailList();
        if (reseverList != null && !reseverList.isEmpty()) {
            List<MakeCollectionsPrintTemplate.Product> productList = new ArrayList<>();
            for (OrderDetailProductEntity_MPU mpu : reseverList) {
                List<OrderUseTypeDetailProduct_MPU> types = mpu.getSubItems();
                if (types == null || types.isEmpty()) continue;
                for (OrderUseTypeDetailProduct_MPU type : types) {
                    List<ProductUnit> units = type.getUnits();
                    for (ProductUnit unit : units) {
                        if (Utils.obj2int(unit.getProductCount(), 0) < 1)
                            continue;
                        MakeCollectionsPrintTemplate.Product productEntity = new MakeCollectionsPrintTemplate.Product();
                        String name = unit.getProductName();
                        String useType = C042.getUseTypeShortName(type.getUseTypeKey());
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(useType)) {//此处需要将使用类型加上前缀
                            name = "(" + useType + ")" + unit.getProductName();
                        }
                        String barCode = unit.getBarCode();
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(barCode)) {
                            name += "(" + barCode + ")";
                        }
                        productEntity.Name = name;
                        productEntity.Satus = (VSfaConfig.getStockSatusMap().get("01"));
                        int hasCount = 0;
                        String countText = NumberUtils.getInt(unit.getProductCount());
                        if (Utils.obj2int(countText, 0) != 0) {
                            productEntity.Count = countText + unit.getProductUnit();
                            if ("02".equals(type.getUseTypeKey())) {
                                productEntity.Price = (NumberUtils.getPrice("0"));
                            } else {
                                productEntity.Price = (NumberUtils.getPrice(unit.getProductPrice()));
                            }
                            double amount = Utils.obj2double(productEntity.Price, 0.0) * Utils.obj2int(countText, 0);
                            productEntity.Amount = NumberUtils.getPrice(amount);
                            hasCount++;
                        }
                        if (hasCount > 0) {
                            productList.add(productEntity);
                        }
                    }
                }
            }
            returnVal.setReserveProductList(productList);
            returnVal.setM订货金额总计(NumberUtils.getPrice(((ReserveManager_MPU) getStateManager(ReserveManager_MPU.class)).getTotalAmount()));
        }
    }

    /**
     * Builds the return section in single-unit mode. Names carry only the barcode suffix, use type
     * "02" prints a zero price, and a product prints when its small or big count is nonzero.
     */
    private void startPrint_initReturnSales(MakeCollectionsPrintTemplate returnVal) {
        if(CM01_LesseeCM.isEnableMultiProductUnitsMode()){
            startPrint_initReturnSales_MPU(returnVal);
            return;
        }
        List<OrderDetailProductEntity> rejectedList = ((ReturnSalesManager)getStateManager(ReturnSalesManager.class)).getNewSmallList();
        if (rejectedList != null) {
            List<MakeCollectionsPrintTemplate.Product> productList = new ArrayList<>();
            for (OrderDetailProductEntity rejectEntity : rejectedList) {
                List<OrderUseTypeDetailProduct> subList = rejectEntity.getSubItems();
                if (subList == null || subList.isEmpty()) continue;
                for (OrderUseTypeDetailProduct product : subList) {
                    MakeCollectionsPrintTemplate.Product productEntity = new MakeCollectionsPrintTemplate.Product();
                    String barCode = product.getBarCode();
                    productEntity.Name = (TextUtils.isEmptyOrOnlyWhiteSpace(barCode)? product.getProductName() :
                            product.getProductName()+"("+barCode+")");
                    productEntity.Satus = (VSfaConfig.getStockSatusMap().get(product.getStockSatus()));
                    String countText= NumberUtils.getInt(product.getProductCount());
                    int hasCount = 0;
                    if (Utils.obj2int(countText,0) != 0) {
                        productEntity.Count = (countText + product.getProductUnit());
                        if ("02".equals(product.getUseTypeKey())) {
                            productEntity.Price = (NumberUtils.getPrice("0"));
                        } else {
                            productEntity.Price = (NumberUtils.getPrice(product.getProductPrice()));
                        }
                        double amountDouble = Utils.obj2double(productEntity.Price,0.00) * Utils.obj2int(countText,0);
                        productEntity.Amount = NumberUtils.getPrice(amountDouble);
                        hasCount ++;
                    }
                    String bigCountText = NumberUtils.getInt(product.getBigProductCount());
                    if (Utils.obj2int(bigCountText,0) != 0) {
                        productEntity.BigCount = (bigCountText + product.getBigProductUnit());
                        if ("02".equals(product.getUseTypeKey())) {
                            productEntity.BigPrice = (NumberUtils.getPrice("0"));
                        } else {
                            productEntity.BigPrice = (NumberUtils.getPrice(product.getBigProductPrice()));
                        }
                        productEntity.BigAmount = (NumberUtils.getPrice(Utils.obj2double(productEntity.BigPrice,0.00) * Utils.obj2int(bigCountText,0)));
                        hasCount ++;
                    }

                    int i = hasCount;
                    if (i > 0) {
                        productList.add(productEntity);
                    }
                }
            }
            returnVal.setReturnSalesProductList(productList);
            // The return total is printed negated, so a manager total of 30 prints as -30,
            // matching the sign of the receivable row.
            returnVal.setM退货金额总计(NumberUtils.getPrice(Utils.obj2double(NumberUtils.getPrice(((ReturnSalesManager)getStateManager(ReturnSalesManager.class)).getTotalAmount()),-1.0) * -1));
        }
    }

    /**
     * Multi-unit returns: one line per unit with a nonzero count. The total is negated as in the
     * single-unit variant.
     */
    private void startPrint_initReturnSales_MPU(MakeCollectionsPrintTemplate returnVal) {
        List<OrderDetailProductEntity_MPU> rejectedList = ((ReturnSalesManager_MPU)getStateManager(ReturnSalesManager_MPU.class)).getDetailList();
        if (rejectedList != null&&!rejectedList.isEmpty()) {
            List<MakeCollectionsPrintTemplate.Product> productList = new ArrayList<>();
            for (OrderDetailProductEntity_MPU rejectEntity : rejectedList) {
                List<OrderUseTypeDetailProduct_MPU> subList = rejectEntity.getSubItems();
                if (subList == null || subList.isEmpty()) continue;
                for (OrderUseTypeDetailProduct_MPU product : subList) {
                    for (ProductUnit unit : product.getUnits()) {
                        MakeCollectionsPrintTemplate.Product productEntity = new MakeCollectionsPrintTemplate.Product();
                        String barCode = unit.getBarCode();
                        productEntity.Name = (TextUtils.isEmptyOrOnlyWhiteSpace(barCode) ? unit.getProductName() :
                                unit.getProductName() + "(" + barCode + ")");
                        productEntity.Satus = (VSfaConfig.getStockSatusMap().get(product.getStockStatus()));
                        String countText = NumberUtils.getInt(unit.getProductCount());
                        int hasCount = 0;
                        if (Utils.obj2int(countText, 0) != 0) {
                            productEntity.Count = (countText + unit.getProductUnit());
                            if ("02".equals(product.getUseTypeKey())) {
                                productEntity.Price = (NumberUtils.getPrice("0"));
                            } else {
                                productEntity.Price = (NumberUtils.getPrice(unit.getProductPrice()));
                            }
                            double amountDouble = Utils.obj2double(productEntity.Price, 0.00) * Utils.obj2int(countText, 0);
                            productEntity.Amount = NumberUtils.getPrice(amountDouble);
                            hasCount++;
                        }
                        int i = hasCount;
                        if (i > 0) {
                            productList.add(productEntity);
                        }
                    }
                }
            }
            returnVal.setReturnSalesProductList(productList);
            returnVal.setM退货金额总计(NumberUtils.getPrice(Utils.obj2double(((ReturnSalesManager_MPU)getStateManager(ReturnSalesManager_MPU.class)).getTotalAmount(), -1.0) * -1));
        }
    }

    /**
     * Builds the sales section in single-unit mode from the sale and "also" detail lists combined.
     * The name takes the use-type prefix, or the fixed "(赠)" prefix when there is none and the
     * product type key is "02"; lines with both counts zero are skipped.
     */
    private void startPrint_initSellProduct(MakeCollectionsPrintTemplate returnVal) {
        if(CM01_LesseeCM.isEnableMultiProductUnitsMode()){
            startPrint_initSellProduct_MPU(returnVal);
            return;
        }
        List<OrderDetailProductEntity> saleList = new ArrayList<>();
        saleList.addAll(((SellManager)getStateManager(SellManager.class)).getSaleDataAndDetail());
        saleList.addAll(((SellManager)getStateManager(SellManager.class)).getAlsoDataAndDetail());
        List<MakeCollectionsPrintTemplate.Product> products =new ArrayList<>();
        for (OrderDetailProductEntity saleEntity : saleList){
            for(OrderUseTypeDetailProduct product : saleEntity.getSubItems()){
                MakeCollectionsPrintTemplate.Product printProduct = new MakeCollectionsPrintTemplate.Product();

                String name = saleEntity.getProductName();
                String useType = C042.getUseTypeShortName(product.getUseTypeKey());
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(useType)) {//此处需要将使用类型加上前缀
                    name = "("+useType+")"+saleEntity.getProductName();
                }else if(TextUtils.valueOfNoNull(saleEntity.getProductTypeKey()).equals("02")) {
                    name = "(赠)"+saleEntity.getProductName();
                }
                String barCode = saleEntity.getBarCode();
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(barCode)) {
                    name+="("+barCode+")";
                }
                printProduct.Name = name;
                printProduct.ProductionDate = (saleEntity.getProductionDate());
                printProduct.Satus = (VSfaConfig.getStockSatusMap().get(saleEntity.getStockSatus()));
                String countText = NumberUtils.getInt(product.getProductCount());
                if (Utils.obj2int(countText,0) != 0) {
                    printProduct.Count = (countText + product.getProductUnit());
                    printProduct.Price = (NumberUtils.getPrice(product.getProductPrice()));
                    double amount = Utils.obj2double(printProduct.Price,0.0) * Utils.obj2int(countText,0);
                    printProduct.Amount = NumberUtils.getPrice(amount);
                }
                String bigCountText = NumberUtils.getInt(product.getBigProductCount());
                if (Utils.obj2int(bigCountText,0) != 0) {
                    printProduct.BigCount = (bigCountText + product.getBigProductUnit());
                    printProduct.BigPrice = (NumberUtils.getPrice(product.getBigProductPrice()));
                    double amount = Utils.obj2double(printProduct.BigPrice,0.0) * Utils.obj2int(bigCountText,0);
                    printProduct.BigAmount = NumberUtils.getPrice(amount);
                }

                if (Utils.obj2int(countText,0) == 0 && Utils.obj2int(bigCountText,0) == 0) continue;
                products.add(printProduct);
            }
        }
        // Sales fields are set only when at least one line exists; the discount total is always
        // printed as an empty string.
        if (!products.isEmpty()) {
            returnVal.setSellProductList(products);
            returnVal.setM销售商品小计(NumberUtils.getPrice(((SellManager)getStateManager(SellManager.class)).getTotalAmount()));
            returnVal.setM销售折扣合计("");
        }

    }

    /**
     * Multi-unit sales: one line per unit, skipping details without sub-items and units with a
     * zero count, with the same name prefixes as the single-unit variant.
     */
    private void startPrint_initSellProduct_MPU(MakeCollectionsPrintTemplate returnVal) {
        List<OrderDetailProductEntity_MPU> saleList = new ArrayList<>();
        saleList.addAll(((SellManager_MPU)getStateManager(SellManager_MPU.class)).getSaleDataAndDetail());
        saleList.addAll(((SellManager_MPU)getStateManager(SellManager_MPU.class)).getAlsoDataAndDetail());
        List<MakeCollectionsPrintTemplate.Product> products =new ArrayList<>();
        for (OrderDetailProductEntity_MPU saleEntity : saleList){
            if(saleEntity.getSubItems()==null||saleEntity.getSubItems().isEmpty()) continue;
            for(OrderUseTypeDetailProduct_MPU useTypeProduct : saleEntity.getSubItems()){
                List<ProductUnit> units = useTypeProduct.getUnits();
                for (ProductUnit unit : units) {

                    MakeCollectionsPrintTemplate.Product printProduct = new MakeCollectionsPrintTemplate.Product();

                    String name = unit.getProductName();
                    String useType = C042.getUseTypeShortName(useTypeProduct.getUseTypeKey());
                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(useType)) {//此处需要将使用类型加上前缀
                        name = "(" + useType + ")" + unit.getProductName();
                    } else if (TextUtils.valueOfNoNull(saleEntity.getProductTypeKey()).equals("02")) {
                        name = "(赠)" + unit.getProductName();
                    }
                    String barCode = unit.getBarCode();
                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(barCode)) {
                        name += "(" + barCode + ")";
                    }
                    printProduct.Name = name;
                    printProduct.ProductionDate = (saleEntity.getProductionDate());
                    printProduct.Satus = (VSfaConfig.getStockSatusMap().get(useTypeProduct.getStockStatus()));
                    String countText = NumberUtils.getInt(unit.getProductCount());
                    if (Utils.obj2int(countText, 0) != 0) {
                        printProduct.Count = (countText + unit.getProductUnit());
                        printProduct.Price = (NumberUtils.getPrice(unit.getProductPrice()));
                        double amount = Utils.obj2double(printProduct.Price, 0.0) * Utils.obj2int(countText, 0);
                        printProduct.Amount = NumberUtils.getPrice(amount);
                    }

                    if (Utils.obj2int(countText, 0) == 0) continue;
                    products.add(printProduct);
                }

            }
        }
        if (!products.isEmpty()) {
            returnVal.setSellProductList(products);
            returnVal.setM销售商品小计(NumberUtils.getPrice(((SellManager_MPU)getStateManager(SellManager_MPU.class)).getTotalAmount()));
            returnVal.setM销售折扣合计("");
        }

    }

    /**
     * Builds the payment lines: each account's receive amount prints positive and its pay amount
     * prints negated, both under the account name. An amount that parses to -1 shows a toast and
     * returns before setPayList, so no pay list is set.
     */
    private void startPrint_initShiShou(MakeCollectionsPrintTemplate returnVal) {
        List<MakeCollectionsPrintTemplate.Payment> list = new ArrayList<>();
        for (MakeCollectionsJieSuanViewModel jiesuanAccountViewModel : mJieSuanAccountList) {
            String shouKuan收款金额 = jiesuanAccountViewModel.getShouKuan收款金额();
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(shouKuan收款金额)) {
                double amountDouble = Utils.obj2double(shouKuan收款金额, -1.0);
                if (amountDouble == -1.0) {
                    ToastEx.makeTextAndShowLong(getString(R.string.info_CashIsWrong));
                    LogEx.e(getClass().getSimpleName(), "打印时现金款解析为-1，由于之前做了限制处理，理论上不应该出现此情况");
                    return;
                }
                MakeCollectionsPrintTemplate.Payment receivableEntity = new MakeCollectionsPrintTemplate.Payment();
                receivableEntity.payment = jiesuanAccountViewModel.get结算账户Name();
                receivableEntity.amount = NumberUtils.getPrice(amountDouble);
                list.add(receivableEntity);
            }
            String fukuan付款金额 = jiesuanAccountViewModel.getFuKuan付款金额();
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(fukuan付款金额)) {
                double fukuan付款最大金额 = Utils.obj2double(fukuan付款金额, -1.0);
                if (fukuan付款最大金额 == -1.0) {
                    ToastEx.makeTextAndShowLong(getString(R.string.info_TerminalOfParsing));
                    LogEx.e(getClass().getSimpleName(), "打印时终端收款解析为-1，由于之前做了限制处理，理论上不应该出现此情况");
                    return;
                }
                MakeCollectionsPrintTemplate.Payment returnEntity = new MakeCollectionsPrintTemplate.Payment();
                returnEntity.payment = jiesuanAccountViewModel.get结算账户Name();
                returnEntity.amount = NumberUtils.getPrice(fukuan付款最大金额 * -1.0);
                list.add(returnEntity);
            }
        }


        returnVal.setPayList(list);
    }

    /**
     * Fills header fields, then totals through the refresh methods, which also redraw the
     * TextViews. The cost and receivable refreshes run before refresh结算金额, which parses them. Each
     * section method then sets only its own template fields.
     */
    private MakeCollectionsPrintTemplate startPrint_getPrintTemplate() {
        MakeCollectionsPrintTemplate printTemplate = new MakeCollectionsPrintTemplate();
        printTemplate.setCustomerName(getCustomerName());
        printTemplate.setCompanyName(VSfaConfig.getCompanyName());
        printTemplate.setOptDateTime(VSfaInnerClock.getCurrentDate());
        printTemplate.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        printTemplate.setOptPersonPhone(startPrint_getOptPersonPhone());
        // The customer phone is set only when a customer record is found.
        CustomerEntity customerEntity = new CustomerEntity.CustomerDao(getActivity()).getCustomerDetail(getCustomerID());
        if (customerEntity != null) {
            printTemplate.setCustomerTel(TextUtils.valueOfNoNull(customerEntity.getContactorTel()));
        }
        printTemplate.setInvoiceNumber(getStateManager().getBillNumber());
        printTemplate.setLastCustomerBalance(m上次客户欠款);
        printTemplate.setM优惠金额(NumberUtils.getPrice(Utils.obj2BigDecimal(edt优惠金额,0.0)));
        printTemplate.setM费用总计(NumberUtils.getPrice(refresh费用总金额()));
        printTemplate.setM应收总计(NumberUtils.getPrice(refresh应收总金额()));
        printTemplate.setM实收现金(NumberUtils.getPrice(refresh实付金额()));
        printTemplate.setM本次结余(NumberUtils.getPrice(refresh结算金额()));
        startPrint_initReturnSales(printTemplate);
        startPrint_initExchange(printTemplate);
        startPrint_initDelivery(printTemplate);
        startPrint_initReserve(printTemplate);
        startPrint_initSellProduct(printTemplate);
        startPrint_initDuiJiangKa(printTemplate);
        startPrint_initReceivable(printTemplate);
        startPrint_initCost(printTemplate);
        startPrint_initShiShou(printTemplate);
        return printTemplate;
    }


    /**
     * Looks up the last logged-in person's phone; a missing record is logged and gives an empty
     * string, never null.
     */
    private String startPrint_getOptPersonPhone() {
        String optPersonPhone = "";
        MS02_Person_Entity personEntity = new MS02_Person_Entity.Dao(getActivity()).getPersonEntity(VSfaConfig.getLastLoginEntity().getPersonID());
        if (personEntity != null) {
            optPersonPhone = personEntity.getPhone();
        }else {
            LogEx.e("根据PersonID查找人员信息数据为空","Person_entity对象为NUll");
        }
        return TextUtils.valueOfNoNull(optPersonPhone);
    }
}
