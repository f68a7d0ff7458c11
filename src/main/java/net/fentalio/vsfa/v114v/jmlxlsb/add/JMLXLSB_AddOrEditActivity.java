/*
 * Creates or edits one sale record. The record's org is fixed first, then products are chosen
 * through the common adapter and other fee items through a second adapter, and the summary totals
 * are recomputed whenever either changes. The result is posted to the "JML.SalePut.Save"
 * interface. The layout is built only after an org ID is known, either at once or after the
 * org-selection screen returns. Draft input lives in both adapters' caches: it is written when the
 * activity may be destroyed and on temporary save, and cleared on discard, on successful save, or
 * when a different record is opened.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.ListViewEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v114v.jmlxlsb.JMLXLSB_CommonAdapter;
import net.fentalio.vsfa.v114v.jmlxlsb.JMLXLSB_SelectOrgActivity;
import net.fentalio.vsfa.v114v.jmlxlsb.MS214_SalePutEntity;
import net.fentalio.vsfa.v114v.jmlxlsb.OrderSelectProductActivity;

/**
 * Edit mode is chosen by the intent extra below, and add mode otherwise; most flows branch on
 * isInEditMode().
 */
public class JMLXLSB_AddOrEditActivity extends VSfaBaseActivity {
    /**
     * The three request codes are distinct so onActivityResult can route each result to its
     * handler.
     */
    public static final int REQUEST_CODE_ADDPRODUCT = 10000;
    public static final int REQUEST_CODE_BAR_CODE_NUM = 20000;
    public static final int REQUEST_CODE_SELECT_ORG_ID = 30000;
    public static final String TAG = "JMLXLSB_AddOrEditActivity";
    /**
     * When this extra is present with a non-blank value, the activity edits that record instead of
     * creating one.
     */
    public static final String INTENT_EXTRA_KEY_STR_MS214_ID = "主表ID";
    /**
     * Created first thing in onCreate, before any layout or listener exists.
     */
    @Nullable
    protected JMLXLSB_CommonAdapter mAdapter;
    /**
     * Created only in onCreate_OnOrgIdSelected, so it stays null while the org is still being
     * selected; that is why save2cache and clearCache check it.
     */
    private JMLXLSB_OtherFeeItemsAdapter mOtherFeeItemsAdapter;

    /**
     * In add mode with no SKUs selected there is nothing to keep, so the draft cache is dropped
     * and the screen closes. Otherwise the user chooses between discarding the draft and keeping
     * it as a temporary save.
     */
    @Override
    public void onBackPressed() {
        if(isInEditMode()) {
            onBackPressedWhenInEditMode();
        } else {
            if (mAdapter.mSelectedSKUList.isEmpty()) {
                clearCache();
                super.onBackPressed();
            } else {
                new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(net.fentalio.framework.R.string.label_Back)
                    .setMessage(TextUtils.getString(R.string.f1022))
                    .setNegativeButton(TextUtils.getString(R.string.label_delete), new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            clearCache();
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1262));
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    })
                    .setPositiveButton(TextUtils.getString(R.string.info_TempSave), new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            save2cache();
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1261));
                            // RESULT_FIRST_USER with the original intent lets the caller tell a
                            // temporary save apart from a cancel or a completed save.
                            setResult(Activity.RESULT_FIRST_USER, getIntent());
                            finish();
                        }
                    })
                    .show();
            }
        }
    }

    /**
     * Edit mode offers no temporary save. The negative button discards the edits, and the positive
     * button has no listener, so it only closes the dialog and the user stays on the screen.
     */
    private void onBackPressedWhenInEditMode() {
        new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(net.fentalio.framework.R.string.label_Back)
                .setMessage(TextUtils.getString(R.string.f1023))
                .setNegativeButton(TextUtils.getString(R.string.b1005), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        clearCache();
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1201));
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                })
                .setPositiveButton(TextUtils.getString(R.string.c1027), null)
                .show();


    }

    /**
     * Caching here keeps the draft when the system may destroy the activity, not only on an
     * explicit temporary save.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        save2cache();
    }

    /**
     * Focus is cleared before the adapters cache their state, so any handling tied to a field
     * losing focus runs before the snapshot.
     */
    private void save2cache(){
        if(getWindow().getCurrentFocus()!=null){
            getWindow().getCurrentFocus().clearFocus();
        }
        if(mAdapter != null) {
            mAdapter.save2cache();
        }
        if(mOtherFeeItemsAdapter != null) {
            mOtherFeeItemsAdapter.save2cache();
        }
    }

    /**
     * Drops only the cached drafts, not the lists currently on screen.
     */
    private void clearCache(){
        if(mAdapter != null) {
            mAdapter.mCache.clear();
        }
        if(mOtherFeeItemsAdapter != null) {
            mOtherFeeItemsAdapter.mCache.clear();
        }
    }

    /**
     * Routes each result by the request code that started the child screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_ADDPRODUCT:
                if (mAdapter != null) {
                    mAdapter.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case REQUEST_CODE_BAR_CODE_NUM:
                // Setting the scanned text fires the search box's TextWatcher, so the list is
                // filtered by the code; the cursor is then moved to the end.
                EditText et = getEditText(R.id.edSearch);
                et.setText(QrScanHelper.onResult(requestCode, resultCode, data));
                et.setSelection(et.getText().toString().length());
                break;
            case REQUEST_CODE_SELECT_ORG_ID:
                // The screen cannot be built without an org, so cancelling the org selection ends
                // this activity as cancelled.
                if(resultCode != Activity.RESULT_OK){
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                } else {
                    mAdapter.setSelectedOrgId(data.getStringExtra("SelectedOrgID"));
                    onCreate_OnOrgIdSelected();
                }
                break;
        }
    }

    /**
     * No content view is set here; the layout is deferred to onCreate_OnOrgIdSelected until the
     * org ID is settled.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new JMLXLSB_CommonAdapter(this){

            // Recomputes the summary from the FenCheng amount plus each fee item's Amount times
            // Operation. An unparsable amount counts as 0 and an unparsable operation as 1. For
            // example, FenCheng 100 with a cash item of Amount 20 and Operation -1 and a non-cash
            // item of Amount 30 and Operation 1 gives total 110, cash -20 and monthly 110 - (-20)
            // = 130.
            @Override
            protected void onFenChengAmountChanged(String value) {
                getTextView(R.id.txvAmount).setText(NumberFormatUtils.getPrice(value));
                BigDecimal fenCheng = Utils.obj2BigDecimal(value, 0.0);
                BigDecimal otherFeeCash = BigDecimal.ZERO;
                for(JMLXLSB_OtherFeeItem item: mOtherFeeItemsAdapter.mSelectedFeeItemList) {
                    BigDecimal fee = Utils.obj2BigDecimal(item.Amount, 0.0).multiply(Utils.obj2BigDecimal(item.Operation, 1.0));
                    fenCheng = fenCheng.add(fee);
                    if (item.IsCash) {
                        otherFeeCash = otherFeeCash.add(fee);
                    }
                }
                getTextView(R.id.txvTotalAmount).setText(NumberFormatUtils.getPrice(fenCheng));
                getTextView(R.id.txvCashAmount).setText(NumberFormatUtils.getPrice(otherFeeCash));
                getTextView(R.id.txvMonthlyAmount).setText(NumberFormatUtils.getPrice(fenCheng.subtract(otherFeeCash)));
            }

            // All totals are shown from onFenChengAmountChanged, so this callback does nothing.
            @Override
            protected void onTotalAmountChanged(String value) {
                // 不需要触发任何事件，在onFenChengAmountChanged中统一实现
            }
        };
        if(isInEditMode()){
            //编辑时，根据主表ID取出机构ID后手动赋值
            mAdapter.setSelectedOrgId(getEditOrgId());
            onCreate_OnOrgIdSelected();
        } else {
            //如果为机构管理员，且没有给绑定机构，则必须让其选择绑定机构
            if (MS03_OrganizationEntity.isOrgManager() && TextUtils.isEmptyOrOnlyWhiteSpace(mAdapter.getSelectedOrgId())) {
                startActivityForResult(new Intent(getApplicationContext(), JMLXLSB_SelectOrgActivity.class), REQUEST_CODE_SELECT_ORG_ID);
            } else {
                onCreate_OnOrgIdSelected();
            }
        }
    }

    /**
     * Never null; it is the empty string when the extra is missing, which add mode relies on in
     * initData.
     */
    @NonNull
    private String getEditMs214Id() {
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_MS214_ID));
    }

    /**
     * Reads the org of the record being edited from local storage through the DAO, keyed by the
     * record ID.
     */
    protected String getEditOrgId() {
        return MS214_SalePutEntity.DAO.getOrgIdByMs214Id(getEditMs214Id());
    }

    /**
     * Requires both the key and a non-blank value, so an extra holding blanks still means add
     * mode.
     */
    protected boolean isInEditMode() {
        return getIntent().hasExtra(INTENT_EXTRA_KEY_STR_MS214_ID) && !TextUtils.isEmptyOrOnlyWhiteSpace(getEditMs214Id());
    }

    /**
     * Builds the whole screen once the org is known, then loads data in a fixed order. initData
     * resets stale caches first; then the record is restored in edit mode, or the add-mode
     * defaults followed by any cached draft in add mode; finally totals and the list are
     * refreshed.
     */
    public void onCreate_OnOrgIdSelected() {
        setContentView(R.layout.jml_xlsb_add_v190903);

        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.label_work_jml_xlsb);
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48),0,ScreenUtils.dip2px(64), 0);
        getTextView(R.id.txvTitle).setSingleLine(true);//强制单行显示
        // A marquee only scrolls while the view holds focus or selection, hence the single line
        // and the focusable flags that follow.
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);//设置以逐渐消失的方式进行缩略
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);//循环次数无限制
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);
        Button button = (Button) findViewById(R.id.btnRight);
        button.setText(R.string.label_save);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });
        findViewById(R.id.btnScanCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan result comes back through onActivityResult as
                // REQUEST_CODE_BAR_CODE_NUM.
                QrScanHelper.startForResult(mContext, REQUEST_CODE_BAR_CODE_NUM);
            }
        });
        getEditText(R.id.edSearch).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Filters on every change, including text written by a barcode scan.
            @Override
            public void afterTextChanged(Editable s) {
                if (mAdapter != null) {
                    mAdapter.filter(s.toString());
                }
            }
        });
        findViewById(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current SKU selection and the product IDs the adapter knows about, so
                // the picker can mark and limit choices; CustomerID is sent as an empty string.
                Intent intent = new Intent(getApplicationContext(), OrderSelectProductActivity.class);
                intent.putExtra("CustomerID", "");
                intent.putStringArrayListExtra("ProductData", mAdapter.mSelectedSKUList);
                intent.putStringArrayListExtra("客户可以售卖的产品ID列表", new ArrayList<>(mAdapter.mProductIdAndEntityMap.keySet()));
                startActivityForResult(intent, REQUEST_CODE_ADDPRODUCT);
            }
        });

        //机构选择提示
        getTextView(R.id.txvSelectOrg).setText(mAdapter.getSelectedOrgName());
        getTextView(R.id.txvSelectOrg).setCompoundDrawables(null,null,null,null);

        final ListViewEx lvWaitList = (ListViewEx) findViewById(R.id.new_lv_order_list);
        lvWaitList.setAdapter(mAdapter);
        lvWaitList.setEmptyView(findViewById(R.id.ll_vehicle_empty));
        // Any change of scroll state hides the soft keyboard so it does not cover the list while
        // scrolling.
        lvWaitList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // The dialog receives the current fee list. After an item is chosen, the adapter is asked
        // to refresh its totals so the summary includes the new fee.
        getView(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new JMLXLSB_AddOrEditOtherFeeItemDialog(mContext, mOtherFeeItemsAdapter.mSelectedFeeItemList, new JMLXLSB_AddOrEditOtherFeeItemDialog.OnOtherFeeItemChangedListener() {
                    @Override
                    public void onOtherFeeItemSelected(JMLXLSB_OtherFeeItem selectedItem) {
                        mOtherFeeItemsAdapter.add(selectedItem);
                        mAdapter.refreshTotalAmount();
                    }

                    @Override
                    public void onOtherFeeItemDeleted() {

                    }
                }).show();
            }
        });

        getTextView(R.id.txvName).setText(R.string.label_total_fencheng);
        getView(R.id.ic_right_indicator).setVisibility(View.INVISIBLE);
        getTextView(R.id.txvAmount).setText(NumberFormatUtils.getPrice(0));
        // The fee adapter is created and attached in one step; it must exist before initData and
        // the restore calls below use it.
        getListView(R.id.listView).setAdapter(mOtherFeeItemsAdapter = new JMLXLSB_OtherFeeItemsAdapter(mContext));
        // Tapping a fee item reopens the dialog on that item, and the captured item is what gets
        // replaced or deleted; each path then refreshes the totals.
        getListView(R.id.listView).setOnItemClickListener(new OnItemClickListenerEx<JMLXLSB_OtherFeeItem>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, final JMLXLSB_OtherFeeItem item) {
                new JMLXLSB_AddOrEditOtherFeeItemDialog(mContext, mOtherFeeItemsAdapter.mSelectedFeeItemList, new JMLXLSB_AddOrEditOtherFeeItemDialog.OnOtherFeeItemChangedListener() {
                    @Override
                    public void onOtherFeeItemSelected(JMLXLSB_OtherFeeItem selectedItem) {
                        mOtherFeeItemsAdapter.replace(item, selectedItem);
                        mAdapter.refreshTotalAmount();
                    }

                    @Override
                    public void onOtherFeeItemDeleted() {
                        mOtherFeeItemsAdapter.delete(item);
                        mAdapter.refreshTotalAmount();
                    }
                }).show(item);
            }
        });

        initData();
        if(isInEditMode()){
            mAdapter.restoreWhenInEditMode(getEditMs214Id());
            mOtherFeeItemsAdapter.restoreWhenInEditMode(getEditMs214Id());
        } else {
            mAdapter.restoreWhenInAddMode();
            mAdapter.restoreFromCache();
            mOtherFeeItemsAdapter.restoreFromCache();
        }
        mAdapter.refreshTotalAmount();
        mAdapter.refresh();
    }

    /**
     * Compares the current record ID (empty in add mode) with the ID the cache was last used for.
     * If they differ, both caches are cleared, so a draft for one record is never restored into
     * another, while add-mode drafts carry over between add sessions.
     */
    protected void initData() {
        String lastMs214Id = getEditMs214Id();
        if(!lastMs214Id.equals(mAdapter.mCache.getLastEditId())) {
            clearCache();
            mAdapter.mCache.setLastEditId(lastMs214Id);
        }
        mAdapter.initData();
    }

    /**
     * Checks run in a fixed order: at least one SKU, then the cached snapshot, then the adapter's
     * validation, then network availability, and only then the confirm dialog. Validation errors
     * are joined one per line into a single dialog.
     */
    private void onSaveClick() {
        if (mAdapter == null || mAdapter.mSelectedSKUList.isEmpty()) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1397));
            return;
        }
        save2cache();
        List<String> errorMessageList = mAdapter.checkIsOk4Save();
        if (!errorMessageList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for(String error : errorMessageList) {
                sb.append(error);
                sb.append("\n");
            }
            new AlertDialog.Builder(this)
                    .setTitle(TextUtils.getString(R.string.j1011))
                    .setMessage(sb)
                    .setNegativeButton(R.string.label_got_it, null)
                    .show();
        } else if (!NetUtils.checkNetworkIsAvailable(this)) {
            MessageUtils.showOkMessageBox(this, R.string.title_warning, R.string.info_NoNetAvailable);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.info_ensure_save)
                    .setCancelable(true)
                    .setNegativeButton(net.fentalio.framework.R.string.label_No, null)
                    .setPositiveButton(net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            save();
                        }
                    })
                    .show();
        }
    }

    /**
     * For each selected SKU, sends its own count and, when it has one, the count of its big
     * product ID. An entry is added only when the count map holds that ID.
     */
    protected void save(){
        List<SaleProduct> productList = new ArrayList<>(mAdapter.mSelectedSKUList.size());
        for(String sku : mAdapter.mSelectedSKUList) {
            String pc = mAdapter.getBigProductIdBySKU(sku);
            if(mAdapter.mSelectedProductIdAndCountMap.containsKey(sku)) {
                SaleProduct sp = new SaleProduct(sku, mAdapter.mSelectedProductIdAndCountMap.get(sku));
                productList.add(sp);
            }
            if(pc != null && mAdapter.mSelectedProductIdAndCountMap.containsKey(pc)) {
                SaleProduct sp = new SaleProduct(pc, mAdapter.mSelectedProductIdAndCountMap.get(pc));
                productList.add(sp);
            }
        }
        JsonObject json = new JsonObject();
        // ProductList and FeeList are sent as JSON-encoded strings inside the request object, not
        // as nested arrays.
        json.addProperty("ProductList", JsonUtils.toJson(productList));
        json.addProperty("OrgId", mAdapter.getSelectedOrgId());

        List<FeeDetail> feeList = new ArrayList<>(mOtherFeeItemsAdapter.mSelectedFeeItemList.size());
        for(JMLXLSB_OtherFeeItem item : mOtherFeeItemsAdapter.mSelectedFeeItemList) {
            feeList.add(new FeeDetail(item));
        }
        json.addProperty("FeeList", JsonUtils.toJson(feeList));
        if(isInEditMode()){
            // The record ID is included only in edit mode; the request carries no SalePut field
            // for a new record.
            json.addProperty("SalePut", getEditMs214Id());
        }

        AsyncGetInterface<InnerResponseEntity_Save> asyncClient = new AsyncGetInterface<>(this, "JML.SalePut.Save", json, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InnerResponseEntity_Save>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable InnerResponseEntity_Save response) throws Exception {

                // A null response is reported as a network error. ResultCode 500 is logged with
                // the full response and shown as a server error, and any other error shows the
                // server's message. Only success clears the draft cache and closes with RESULT_OK.
                if (response == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                } else if (response.ResultCode == 500) {
                    LogEx.w("JML.SalePut.Save", "ResultCode == 500", JsonUtils.toJson(response));
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_ServerError));
                } else if (response.isResultHadError()) {
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_message), response.Message);
                } else {
                    clearCache();
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_save_success));
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        }, InnerResponseEntity_Save.class);
        asyncClient.setDialogMessage("保存中...");
        asyncClient.execute();
    }

    /**
     * Adds no fields; the save result is read entirely from the base entity's code and message.
     */
    private static class InnerResponseEntity_Save extends AsyncBaseEntity<InnerResponseEntity_Save> {
    }
    /**
     * Field names are serialized as the request keys, so renaming them changes what the server
     * receives.
     */
    private static class SaleProduct{
        public String ProductID;//产品ID
        public int ProductCount;//订货数量

        public SaleProduct(String productId, BigDecimal productCount) {
            this.ProductID = productId;
            // intValue drops any fraction, so a count of 2.7 is sent as 2.
            this.ProductCount = productCount.intValue();
        }
    }

    /**
     * Maps a fee item to the request format: Amount is sent as Coin, Key as SalePutFeeTypeKey, and
     * the IsCash boolean as 1 or 0.
     */
    public class FeeDetail {
        public String SalePutFeeTypeKey;

        public String Coin;

        public String Operation;

        public int IsCash;
        public FeeDetail(JMLXLSB_OtherFeeItem item) {
            SalePutFeeTypeKey = item.Key;
            Coin = item.Amount;
            Operation = item.Operation;
            IsCash = item.IsCash?1:0;
        }
    }
}
