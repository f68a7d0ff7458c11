/*
 * Downloads customers with their balances and warehouse IDs from the remote "GetCustomerStock"
 * interface, lists them with a search box, and opens a follow-up screen for the tapped customer.
 * onCreate reads the edit flag, builds the views and an adapter over an empty list, then calls
 * getCustomerBalance. That method checks the network and starts the async request with this
 * activity as listener. onAsyncGetInterfaceCompleted parses the returned JSON string into entities
 * and hands them to the adapter. Each keystroke re-filters the adapter, and a null response opens
 * a retry dialog that loops back to getCustomerBalance.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.collectarrear.CollectArrearsAndInventoryActivity;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderAddOrModifyActivity;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderAddOrModifyActivity_MPU;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderListActivity;

public class CustomerWarehouseListActivity extends VSfaBaseActivity implements AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<CustomerWarehouseListActivity.AsyncResponseChild>, View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {
    private ListView mCustomerWarehouselistView;
    private InnerAdapter mCustomerWarehouseAdapter;
    private EditText edtSearch;
    private LinearLayout ll_searchLinearLayout;
    private AlertDialog netErrorDialog;
    /**
     * Read from the intent in onCreate with a default of false; when true a tap opens an order
     * editor and waits for its result, otherwise it opens the arrears and inventory screen.
     */
    boolean isEditFlag = false;// 是否可编辑

    /**
     * Given to the adapter while still empty in onCreate; a successful download replaces this
     * reference, so the adapter only sees the new rows through setOriginalItems.
     */
    private List<CustomerWarehouseEntity> mCustomerWarehouseEntityList = new ArrayList<>();

    /**
     * The response is deserialized into AsyncResponseChild and passed to the given listener; the
     * dialog message is shown while the request runs.
     */
    private void executeGetCustomerBalance(AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseChild> onAsyncGetInterfaceCompletedListener) {
        AsyncGetInterface<AsyncResponseChild> request = new AsyncGetInterface<>(this, "VehicleCall.VSFAData.GetCustomerStock", onAsyncGetInterfaceCompletedListener, AsyncResponseChild.class);
        request.setDialogMessage(getString(R.string.label_download_customer_hint));
        request.execute();
    }

    /**
     * Used both for the first load and for the retry button; with no network it only shows a toast
     * and sends nothing, so the list keeps its current rows or the empty view.
     */
    private void getCustomerBalance() {
        if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext())) {
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
            return;
        }
        executeGetCustomerBalance(this);
    }

    @Override
    public void onAsyncGetInterfaceCompleted(AsyncResponseChild response) throws Exception {
        // A null response is treated as a network failure and leads to the retry dialog instead of
        // a toast.
        if (response == null) {
            showNetErrorDialog();
            return;
        }
        if (!response.isResultHadError()) {
            GetCustomerBalanceResponse data = response.Data;
            // Data.Customers is itself a JSON string, so the rows are parsed in a second step;
            // this reassigns the field with whatever the parse returns.
            mCustomerWarehouseEntityList = JsonUtils.fromJson(data.Customers, new TypeToken<ArrayList<CustomerWarehouseEntity>>() {
            }.getType());
            // A null or empty result leaves the adapter untouched, so rows from an earlier load
            // would stay visible.
            if (mCustomerWarehouseEntityList != null && mCustomerWarehouseEntityList.size() > 0) {
                mCustomerWarehouseAdapter.setOriginalItems(mCustomerWarehouseEntityList);
            }
        } else {
            ToastEx.makeTextAndShowLong(response.Message);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnLeft) {
            onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The adapter must exist before getCustomerBalance runs, because the completion callback
        // writes into it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_list);
        Intent intent = getIntent();
        isEditFlag = intent.getBooleanExtra(VehicleOrderListActivity.ORDER_FOR_ADD_INTENT, false);
        // The back button's clicks go through OnNoRepeatClickListener before reaching onClick.
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        ll_searchLinearLayout = (LinearLayout) findViewById(R.id.ll_searchLinearLayout);
        edtSearch = (EditText) findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(this);
        findViewById(R.id.imgBtnMap).setVisibility(View.GONE);
        findViewById(R.id.imgBtnFiltrate).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txvTitle)).setText(VSfaI18N.getGlobalReplacedString(R.string.label_customer_title));
        mCustomerWarehouselistView = (ListView) findViewById(R.id.lv_customer_warehouse);
        // The empty view is shown whenever the adapter has no rows, including before the download
        // finishes or after a filter matches nothing.
        mCustomerWarehouselistView.setEmptyView(findViewById(R.id.ll_customer_warehouse));
        mCustomerWarehouselistView.setOnItemClickListener(this);
        mCustomerWarehouseAdapter = new InnerAdapter(this, mCustomerWarehouseEntityList);
        mCustomerWarehouselistView.setAdapter(mCustomerWarehouseAdapter);
        getCustomerBalance();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row comes from the list's adapter, so the position refers to the filtered rows, not
        // to mCustomerWarehouseEntityList.
        CustomerWarehouseEntity entity = (CustomerWarehouseEntity) parent.getAdapter().getItem(position);
        Intent intent = null;
        if (isEditFlag) {
            // A row without a customer ID cannot start an order; the user sees a warning and
            // nothing opens.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(entity.getCustomerID())) {
                ToastEx.show(R.string.label_customer_click_warning);
                return;
            }
            // Both branches send the same two extras; only the target order screen depends on
            // multi-unit mode.
            if (CM01_LesseeCM.isEnableMultiProductUnitsMode()) {
                intent = new Intent(CustomerWarehouseListActivity.this, VehicleOrderAddOrModifyActivity_MPU.class);
                intent.putExtra("CustomerID", TextUtils.valueOfNoNull(entity.getCustomerID()));
                intent.putExtra("CustomerName", TextUtils.valueOfNoNull(entity.getCustomerName()));
            } else {
                intent = new Intent(CustomerWarehouseListActivity.this, VehicleOrderAddOrModifyActivity.class);
                intent.putExtra("CustomerID", TextUtils.valueOfNoNull(entity.getCustomerID()));
                intent.putExtra("CustomerName", TextUtils.valueOfNoNull(entity.getCustomerName()));
            }
            startActivityForResult(intent, new AvoidOnActivityResultListener() {
                @Override
                public void onActivityResult(int resultOk, Intent data) {
                    // Once the order screen reports success, this screen also returns RESULT_OK to
                    // its own caller and closes.
                    if (resultOk == RESULT_OK) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });
        } else {
            // Viewing mode also passes the warehouse ID and does not wait for a result.
            intent = new Intent(CustomerWarehouseListActivity.this, CollectArrearsAndInventoryActivity.class);
            intent.putExtra("CustomerName", TextUtils.valueOfNoNull(entity.getCustomerName()));
            intent.putExtra("CustomerID", TextUtils.valueOfNoNull(entity.getCustomerID()));
            intent.putExtra("WarehouseID", TextUtils.valueOfNoNull(entity.getWarehouseID()));
            startActivity(intent);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The listener is registered before the adapter is created in onCreate, so this check
        // skips changes made before then; the trimmed field text is used rather than s.
        if (mCustomerWarehouseAdapter != null) {
            mCustomerWarehouseAdapter.filter(edtSearch.getText().toString().trim());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Binds each customer row and filters the rows by name, number or pinyin.
     */
    private class InnerAdapter extends BaseAdapterEx3<CustomerWarehouseEntity> {

        public InnerAdapter(Context context, List<CustomerWarehouseEntity> items) {
            super(context, R.layout.vehicle_balance_list_item, items);
        }

        @Override
        public void convertView(ViewHolder viewHolder, CustomerWarehouseEntity entity) {
            viewHolder.getTextView(R.id.txvCostomerName).setText(TextUtils.valueOfNoNull(entity.getCustomerName()));
            viewHolder.getTextView(R.id.tvxVisitTime).setText(VSfaI18N.getGlobalReplacedString(R.string.label_customer_number_colon) + TextUtils.valueOfNoNull(entity.getCustomerNumber()));
            TextView tvxShiShou = viewHolder.getTextView(R.id.tvxShiShou);
            // compareTo ignores scale, so a balance of "0.00" counts as zero here, while equals
            // would not; 0 is passed as the fallback value for the conversion.
            if (Utils.obj2BigDecimal(entity.getBalance(), 0d).compareTo(BigDecimal.ZERO) == 0) {//余额为0时不突出显示,否则红色加粗
                tvxShiShou.setText(VSfaI18N.getGlobalReplacedString(R.string.label_customer_balance) + NumberUtils.getPrice(TextUtils.valueOfNoNull(entity.getBalance())) + CustomerWarehouseListActivity.this.getString(R.string.label_Money_unit));
            } else {
                // A nonzero balance is rendered as HTML so the amount shows in red bold between
                // the label and the currency unit.
                tvxShiShou.setText(Html.fromHtml(String.format("%s<font color=\"red\"><b>%s</b></font><dir>%s</div>", VSfaI18N.getGlobalReplacedString(R.string.label_customer_balance), NumberUtils.getPrice(entity.getBalance()), CustomerWarehouseListActivity.this.getString(R.string.label_Money_unit))));
            }

        }

        @Override
        protected List<CustomerWarehouseEntity> performFiltering(List<CustomerWarehouseEntity> noFilterList, CharSequence key, Object... params) {
            String keyword = key.toString();
            boolean hasKeyword = !TextUtils.isEmptyOrOnlyWhiteSpace(keyword);
            // A blank keyword returns the unfiltered list object itself rather than a copy.
            if (!hasKeyword) {
                return noFilterList;
            }
            List<CustomerWarehouseEntity> filteredList = new ArrayList<>();
            StringBuilder builder = new StringBuilder();
            for (CustomerWarehouseEntity entity : noFilterList) {
                // One builder is reused for every entity and cleared first, so each test sees only
                // that entity's name followed by its number.
                builder.delete(0, builder.length());
                builder.append(entity.getCustomerName());
                builder.append(entity.getCustomerNumber());
                // The plain test is case-sensitive and runs on the joined text; for example name
                // "Li" and number "C01" join to "LiC01", so the keyword "iC0" matches across the
                // boundary.
                if (!hasKeyword || builder.toString().contains(keyword) //原版过滤
                        || HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(entity.getCustomerName()), keyword, 7)) {//拼音过滤
                    filteredList.add(entity);
                }
            }
            return filteredList;
        }

        @Override
        public void setOriginalItems(List<CustomerWarehouseEntity> items) {
            super.setOriginalItems(items);
            // Rows are redrawn right after new items are stored, so the download shows without any
            // extra call.
            refresh();
        }
    }

    /**
     * One customer row; its public fields are filled from the Customers JSON, and Balance stays a
     * string that is only converted when it is shown.
     */
    public class CustomerWarehouseEntity {

        /**
         * CustomerID : 发生余额的客户ID
         * CustomerNumber : 发生余额的客户编号
         * CustomerName : 发生余额的客户名称
         * WarehouseID : 送货仓库ID
         * Balance : 客户余额
         * CoinKey : 客户余额存在币种表示
         */
        public String CustomerID;
        public String CustomerNumber;
        public String CustomerName;
        public String WarehouseID;
        public String Balance;
        public String CoinKey;

        public String getWarehouseID() {
            return WarehouseID;
        }

        public String getBalance() {
            return Balance;
        }

        public String getCoinKey() {
            return CoinKey;
        }

        public String getCustomerID() {
            return CustomerID;
        }

        public String getCustomerNumber() {
            return CustomerNumber;
        }

        public String getCustomerName() {
            return CustomerName;
        }
    }

    /**
     * Fixes the generic payload type so the request can be built with a plain class literal.
     */
    public static class AsyncResponseChild extends AsyncBaseEntity<GetCustomerBalanceResponse> {
    }

    /**
     * Customers carries JSON text, not objects; onAsyncGetInterfaceCompleted parses it.
     */
    public static class GetCustomerBalanceResponse {
        public String Customers;
    }

    private void showNetErrorDialog() {
        // The dialog is built once and reused on later failures; it cannot be cancelled, so the
        // user must either retry or close the screen.
        if (netErrorDialog == null) {
            netErrorDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.label_Net_error_info_message)
                    .setPositiveButton(R.string.label_again, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            getCustomerBalance();
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();
        }
        netErrorDialog.show();
    }
}
