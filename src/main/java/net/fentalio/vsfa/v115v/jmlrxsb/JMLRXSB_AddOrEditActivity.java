/*
 * Screen for creating a record of product counts under an organization, or for editing one named
 * by the intent's id extra. onCreate builds the adapter and fixes the organization: in edit mode
 * it comes from the stored record, otherwise organization managers pick one first in another
 * activity. onCreate_OnOrgIdSelected then builds the layout and loads data on a background task.
 * initData merges the stored rows into the adapter's selected SKU list and count map, and the
 * adapter's cache keeps unsaved input. save posts the selection to "JML.DayCoin.Save", and a
 * successful reply clears the cache and ends the screen with RESULT_OK.
 */
package net.fentalio.vsfa.v115v.jmlrxsb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.ListViewEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v114v.jmlxlsb.OrderSelectProductActivity;
import net.fentalio.vsfa.v114v.jmlxlsb.TS87_SalePutProductEntity;

public class JMLRXSB_AddOrEditActivity extends VSfaBaseActivity{
    public static final String TAG = "JMLRXSB_AddOrEditActivity";
    public static final String INTENT_EXTRA_KEY_STR_MS214_ID = "主表ID";

    /**
     * Request codes that onActivityResult uses to tell the product picker, the barcode scanner and
     * the organization picker apart.
     */
    public final static int REQUEST_CODE_ADDPRODUCT = 10000;
    public final static int REQUEST_CODE_BAR_CODE_NUM = 20000;
    public final static int REQUEST_CODE_SELECT_ORG_ID = 30000;
    /**
     * Created first thing in onCreate, before any other method here runs. Holds the selected SKU
     * list, the product-id-to-count map and the cache shared by every flow in this activity.
     */
    @Nullable protected JMLRXSB_ListAdapter mAdapter;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch handles the result of one activity started from this screen.
        switch (requestCode){
            case REQUEST_CODE_ADDPRODUCT:
                if(mAdapter != null) {
                    mAdapter.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case REQUEST_CODE_BAR_CODE_NUM:
                EditText editText = getEditText(R.id.edSearch);
                // Setting the text fires the search field's TextWatcher, so scanned text filters
                // the list just like typed text.
                editText.setText(QrScanHelper.onResult(requestCode, resultCode, data));
                editText.setSelection(editText.getText().toString().length());
                break;
            case REQUEST_CODE_SELECT_ORG_ID:
                // The layout is only built once an organization is known, so cancelling the
                // organization picker closes this screen with RESULT_CANCELED.
                if(resultCode != RESULT_OK){
                    setResult(RESULT_CANCELED);
                    finish();
                }else{
                    // The chosen id comes back in the "SelectedOrgID" extra and must be set on the
                    // adapter before onCreate_OnOrgIdSelected, which shows its name and loads
                    // data.
                    mAdapter.setSelectedOrgId(data.getStringExtra("SelectedOrgID"));
                    onCreate_OnOrgIdSelected();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns an empty string when the extra is missing, so callers such as initData can compare
     * it without a null check.
     */
    @NonNull
    private String getEditMs214Id(){
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_MS214_ID));
    }
    /**
     * The extra must exist and hold non-blank text. For example, an extra of "  " still counts as
     * add mode.
     */
    protected boolean isInEditMode(){
        return getIntent().hasExtra(INTENT_EXTRA_KEY_STR_MS214_ID)
                && !TextUtils.isEmptyOrOnlyWhiteSpace(getEditMs214Id());
    }

    /**
     * Reads the organization stored on the record being edited, so edit mode never shows the
     * organization picker.
     */
    protected String getEditOrgId() {
        return MS214_SalePutEntity.DAO.getOrgIdByMs214Id(getEditMs214Id());
    }

    @Override
    public void onBackPressed() {
        // Edit mode only offers discard or stay. The add-mode dialog below also offers a draft
        // save.
        if(isInEditMode()){
            onBackPressedWhenInEditMode();
            return;
        }
        // With nothing selected there is nothing worth keeping, so the cache is dropped and the
        // screen closes without asking.
        if(mAdapter.mSelectedSKUList.isEmpty()) {
            mAdapter.mCache.clear();
            super.onBackPressed();
        }else {
            new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(net.fentalio.framework.R.string.label_Back)
                    .setMessage(TextUtils.getString(R.string.f1021))
                    .setNegativeButton(TextUtils.getString(R.string.label_delete), new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            mAdapter.mCache.clear();

                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1260));
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    })
                    .setPositiveButton(TextUtils.getString(R.string.info_TempSave), new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            save2cache();

                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1259));
                            setResult(RESULT_FIRST_USER, getIntent());
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Discarding clears the cache and returns RESULT_CANCELED. The positive button has no
     * listener, so it only closes the dialog and editing goes on.
     */
    private void onBackPressedWhenInEditMode() {
        new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(net.fentalio.framework.R.string.label_Back)
                .setMessage(TextUtils.getString(R.string.f1023))
                .setNegativeButton(TextUtils.getString(R.string.b1005), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        mAdapter.mCache.clear();

                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1201));
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .setPositiveButton(TextUtils.getString(R.string.c1027), null)
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sends the adapter's amount callbacks to the two total views. Those views only exist
        // after setContentView in onCreate_OnOrgIdSelected.
        mAdapter = new JMLRXSB_ListAdapter(this){
            @Override
            protected void setFenChengAmount(String value) {
                JMLRXSB_AddOrEditActivity.this.getTextView(R.id.txvFenChengAmount).setText(value);
            }

            @Override
            protected void setTotalAmount(String value) {
                JMLRXSB_AddOrEditActivity.this.getTextView(R.id.txvTotalAmount).setText(value);
            }
        };

        if(isInEditMode()){
            mAdapter.setSelectedOrgId(getEditOrgId());
            onCreate_OnOrgIdSelected();
        }else {
            // Only organization managers with no organization chosen yet go through the picker.
            // Everyone else builds the screen right away.
            if (MS03_OrganizationEntity.isOrgManager()
                    && TextUtils.isEmptyOrOnlyWhiteSpace(mAdapter.getSelectedOrgId())) {
                startActivityForResult(new Intent(getApplicationContext(), JMLRXSB_SelectOrgActivity.class),REQUEST_CODE_SELECT_ORG_ID);
            } else {
                onCreate_OnOrgIdSelected();
            }
        }
    }

    /**
     * Must run after the adapter has its organization id, because the organization label and the
     * data load depend on it. Both onCreate and the organization picker result lead here.
     */
    public void onCreate_OnOrgIdSelected() {
        setContentView(R.layout.jml_rxsb_add);
        // Stays visible until onPostExecute in initDataAsync hides it.
        showWaitingView(R.string.info_opening);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 onBackPressed();
             }
         });
        getTextView(R.id.txvTitle).setText(R.string.label_work_jml_xlsb);
        // The padding keeps the title clear of the side buttons. Single line, marquee ellipsizing,
        // an endless repeat limit and focusability together let a long title scroll.
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48),0,ScreenUtils.dip2px(64),0);
        getTextView(R.id.txvTitle).setSingleLine(true);
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);


        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_save);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });
        // In these two build flavors the date row is hidden, but the date still defaults to today.
        boolean isMiddleDeliveryTere = false;
        //这两个环境下隐藏日期选择
        if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS){
            isMiddleDeliveryTere = true;
        }
        getTextView(R.id.txvDate).setText(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd"));
        getView(R.id.layoutDate).setVisibility(isMiddleDeliveryTere ? View.GONE : View.VISIBLE);
        getView(R.id.layoutDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener() {
                    @Override
                    public void onDateTimePicked(Calendar c, String value) {
                        // A date after the app's current time is refused with a toast, and neither
                        // the label nor the cache changes.
                        if (c.after(VSfaInnerClock.getCurrentCalendar())) {
                            ToastEx.show(TextUtils.getString(R.string.p1051));
                        } else {
                            getTextView(R.id.txvDate).setText(value);
                            // The cache keeps the picked date. save reads it back through
                            // getSelectedPutDate4db.
                            mAdapter.mCache.setSelectedPutDateFromCalendar(c);
                        }
                    }
                }).setCalendarStringPattern("yyyy-MM-dd")
                .setCalendarStringValue(getTextView(R.id.txvDate).getText())
                .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                    .show();
            }
        });
        //条码扫描
        findViewById(R.id.btnScanCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QrScanHelper.startForResult(JMLRXSB_AddOrEditActivity.this.mContext,REQUEST_CODE_BAR_CODE_NUM);
            }
        });
        //搜索
        getEditText(R.id.edSearch).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(mAdapter != null){
                    mAdapter.filter(s.toString());
                }
            }
        });
        //添加
        findViewById(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker gets the current selection and the allowed product ids. Its result
                // goes to the adapter through the REQUEST_CODE_ADDPRODUCT branch.
                Intent intent = new Intent(getApplicationContext(), OrderSelectProductActivity.class);
                intent.putExtra("CustomerID", "");
                intent.putStringArrayListExtra("ProductData", mAdapter.mSelectedSKUList);
                intent.putStringArrayListExtra("客户可以售卖的产品ID列表",new ArrayList<>(mAdapter.mCouldSelectedSkuList));
                startActivityForResult(intent, REQUEST_CODE_ADDPRODUCT);
            }
        });

        //部门

        getTextView(R.id.txvSelectOrg).setText(mAdapter.getSelectedOrgName());
        // The organization is fixed once the screen is built. The label shows its name with its
        // drawables removed, and no click listener is set on it.
        getTextView(R.id.txvSelectOrg).setCompoundDrawables(null, null, null, null);

        ListViewEx lvCustomerList = (ListViewEx) findViewById(R.id.new_lv_order_list);
        lvCustomerList.setAdapter(mAdapter);
        lvCustomerList.setEmptyView(findViewById(R.id.ll_vehicle_empty));
        // Any change in scroll state hides the soft keyboard, so it does not stay over the list
        // while scrolling.
        lvCustomerList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        initDataAsync();
    }


    /**
     * Runs on the background task. When the cache's last edit id differs from the current id, the
     * cache is cleared and re-tagged. For example, a cache tagged "A" opened for record "B" is
     * cleared and tagged "B". Add mode uses the empty id, so an add-mode draft survives reopening
     * in add mode. In edit mode the stored date and product counts are then loaded into the
     * adapter.
     */
    protected void initData() {
        if(!getEditMs214Id().equals(mAdapter.mCache.getLastEditId())){
            mAdapter.mCache.clear();
            mAdapter.mCache.setLastEditId(getEditMs214Id());
        }
        mAdapter.initData();
        if(isInEditMode()){
            mAdapter.mCache.setSelectedPutDateFromDb(MS214_SalePutEntity.DAO.getPutDateByMs214Id(getEditMs214Id()));
            for (Map.Entry<String ,String > entry : TS87_SalePutProductEntity.DAO.getProductIdAndCountMap(getEditMs214Id()).entrySet()) {
                String productId = entry.getKey();
                ProductEntity productEntity = mAdapter.getProductEntityById(productId);
                String sku = null;
                // Each stored product id is mapped to its product's SKU. The contains check keeps
                // one list entry when several stored ids share a SKU. Counts stay keyed by product
                // id, with 0.0 passed as the fallback value.
                if(productEntity.getSKU().equals(productId)) {
                    sku = productId;
                }else{
                    sku = productEntity.getSKU();
                }
                if(!mAdapter.mSelectedSKUList.contains(sku)){
                    mAdapter.mSelectedSKUList.add(sku);
                }
                mAdapter.mSelectedProductIdAndCountMap.put(productId, Utils.obj2BigDecimal(entry.getValue(), 0.0));
            }
        }
    }
    /**
     * initData and restoreFromCache run off the main thread, in that order, so the cache is
     * applied to the state initData prepared. View updates and hiding the waiting view happen in
     * onPostExecute on the main thread.
     */
    private void initDataAsync(){
        new ParallelAsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void[] params) {
                if(mAdapter == null)return null;
                initData();
                mAdapter.restoreFromCache();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if(mAdapter == null)return;
                restoreDateFromCache();
                mAdapter.refreshTotalAmount();
                mAdapter.refresh();
                hideWaitingView();
            }
        }.execute();
    }
    /**
     * An empty selection only shows a toast. Otherwise the input goes into the cache first, so
     * checkIsOk4Save checks the latest values and the draft is kept if saving fails. Errors are
     * joined one per line, the network is checked, and save runs only after the user confirms.
     */
    private void onSaveClick() {
        if(mAdapter != null && !mAdapter.mSelectedSKUList.isEmpty()) {
            save2cache();
            List<String> errorMessage = mAdapter.checkIsOk4Save();
            if (!errorMessage.isEmpty()) {
                StringBuilder msg = new StringBuilder();
                for (String error : errorMessage) {
                    msg.append(error).append("\n");
                }
                new AlertDialog.Builder(this)
                        .setTitle(TextUtils.getString(R.string.j1011))
                        .setMessage(msg)
                        .setNegativeButton(R.string.label_got_it, null).show();
            } else {
                if (!NetUtils.checkNetworkIsAvailable(this)) {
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
        }else {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1397));
        }
    }

    /**
     * Keeps the current input in the adapter's cache whenever the system saves instance state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        save2cache();
    }

    private void restoreDateFromCache() {
        getTextView(R.id.txvDate).setText(mAdapter.mCache.getSelectedPutDate4show());

    }

    private void save2cache() {
        // Focus is cleared from the focused view before the adapter writes its cache.
        if(getWindow().getCurrentFocus() != null) {
            getWindow().getCurrentFocus().clearFocus();
        }
        if (mAdapter != null) {
            mAdapter.save2cache();
        }
    }
    /**
     * Reply type for the save call. The code here uses its ResultCode, Message and
     * isResultHadError from the base entity.
     */
    private static class InnerResponseEntity_Save extends AsyncBaseEntity<InnerResponseEntity_Save>{}
    /**
     * One entry of the "ProductList" payload, serialized with JsonUtils.
     */
    private class SaleProduct {
        public String ProductID;
        public int ProductCount;

        public SaleProduct(String pProID,BigDecimal count){
            ProductID = pProID;
            // intValue drops any fraction, so a count of 2.7 is sent as 2.
            ProductCount = count.intValue();
        }
    }
    /**
     * For each selected SKU it adds the SKU's own count and the count of its related big product
     * id, each only when present in the map. For example, SKU "S1" with count 3 and big product
     * "B1" with count 2 give two entries. ProductList goes in as a JSON string property. SalePut
     * is sent only in edit mode and carries the record id.
     */
    protected void save() {
        List<SaleProduct> productList = new ArrayList<>(mAdapter.mSelectedSKUList.size());
        for(String SKU :mAdapter.mSelectedSKUList){
            String bigProductId = mAdapter.getBigProductIdBySKU(SKU);
            if(mAdapter.mSelectedProductIdAndCountMap.containsKey(SKU)) {
                productList.add(new SaleProduct(SKU,mAdapter.mSelectedProductIdAndCountMap.get(SKU)));
            }
            if(bigProductId != null && mAdapter.mSelectedProductIdAndCountMap.containsKey(bigProductId)) {
                productList.add(new SaleProduct(bigProductId,mAdapter.mSelectedProductIdAndCountMap.get(bigProductId)));
            }
        }

        JsonObject requestObject = new JsonObject();
        requestObject.addProperty("ProductList", JsonUtils.toJson(productList));
        requestObject.addProperty("OrgId", mAdapter.getSelectedOrgId());
        requestObject.addProperty("PutDate", mAdapter.mCache.getSelectedPutDate4db());
        if (isInEditMode()) {
            requestObject.addProperty("SalePut", getEditMs214Id());
        }
        AsyncGetInterface agi = new AsyncGetInterface<InnerResponseEntity_Save>(this, "JML.DayCoin.Save", requestObject,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InnerResponseEntity_Save>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(@Nullable InnerResponseEntity_Save result) throws Exception {
                        // A null reply only shows a network error toast, and the screen and cache
                        // stay as they are so the user can retry.
                        if (result == null) {
                            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                        } else {
                            // Code 500 is logged with the full reply and shown as a server error.
                            // Other errors show the server message. Only success clears the cache
                            // and finishes with RESULT_OK.
                            if (result.ResultCode == 500) {
                                LogEx.w("JML.DayCoin.Save", "ResultCode == 500", JsonUtils.toJson(result));
                                MessageUtils.showErrorMessageBox(JMLRXSB_AddOrEditActivity.this.mContext,
                                        TextUtils.getString(R.string.info_ServerError),
                                        result.Message,
                                        false);
                            } else if (result.isResultHadError()) {
                                MessageUtils.showOkMessageBox(JMLRXSB_AddOrEditActivity.this.mContext, TextUtils.getString(R.string.label_message), result.Message);
                            } else {
                                mAdapter.mCache.clear();
                                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_save_success));
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    }
                }, InnerResponseEntity_Save.class);
        agi.setDialogMessage("保存中...");
        agi.execute();
    }
}
