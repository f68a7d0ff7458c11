/*
 * Shows the customers the user watches and lets them search, call, view visit history or stop
 * watching each one. initData runs first in onCreate. When the local query finds no remote
 * watching customer TIDs, it fills the list from the local DAO straight away. Otherwise it asks
 * the server for those customers, parses and saves them, then reloads the same DAO list and
 * refreshes the adapter. InnerAdapter filters the shared list by search text, and a data set
 * observer keeps the title count in step with it.
 */
package net.fentalio.vsfa.v105v.report.personal;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemLocationBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 我的关注客户
 */
public class PersonalMyWatchingCustomerListActivity extends VSfaBaseActivity {
    private static final String TAG = "PersonalMyWatchingCustomerListActivity";
    /**
     * Passed to InnerAdapter and kept final; it is cleared and refilled in place rather than
     * replaced, and cancelling a watch removes items from it directly.
     */
    private final List<CustomerEntity> mCustomerList = new ArrayList<>();
    private InnerAdapter mAdapter;
    private CustomerEntity.CustomerDao mDAO;
    /**
     * Chooses between the offline path and the download path by the count of TIDs returned from
     * the local SQL resource.
     */
    private void initData() {
        mDAO = new CustomerEntity.CustomerDao(this);
        List<String> remouteCusTidList = DBHelper
                .getStringList(DBHelper.getCursor(R.string.sql_get_remote_watching_customer_tid_list));
        // With no remote TIDs, the list comes only from mDAO.getWatchingCustomerList(), and
        // nothing is downloaded.
        if (remouteCusTidList.size() == 0) {
            mCustomerList.clear();
            mCustomerList.addAll(mDAO.getWatchingCustomerList());
        } else {
            // This returns before the download finishes, so mCustomerList is still untouched when
            // onCreate goes on.
            initData_DownloadRemoteCustomerInfo(remouteCusTidList);
        }
    }

    /**
     * Sends the TID list as the JSON array "CustomerIDs" and handles the reply on a callback,
     * where every failure stops early with a message box.
     */
    private void initData_DownloadRemoteCustomerInfo(@NonNull final List<String> remouteCusTidList) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("CustomerIDs", JsonUtils.getGson().toJsonTree(remouteCusTidList));
        new AsyncGetInterface<>(this, "BaseData.Customer.GetCustomerByID", jsonObject,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseData>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseData result) {
                        try {
                            if (result.isResultHadError()) {
                                LogEx.w("BaseData.Customer.GetCustomerByID", result);
                                ToastEx.makeTextAndShowLong("BaseData.Customer.GetCustomerByID" + result.Message);
                                return;
                            }
                            // A null Data or a blank Customers string counts as an empty download,
                            // and the message includes how many customers were requested.
                            if (result.Data == null || TextUtils.isEmptyOrOnlyWhiteSpace(result.Data.Customers)) {
                                LogEx.w("BaseData.Customer.GetCustomerByID", "下载到的数据为空");
                                MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1001),
                                        String.format(TextUtils.getString(R.string.z1093), remouteCusTidList.size()), true);
                                return;
                            }
                            JSONArray jsonArray = new JSONArray(result.Data.Customers);
                            // The server must return exactly one record per requested TID. For
                            // example, 3 requested and 2 returned shows an error with both counts
                            // and saves nothing.
                            if (jsonArray.length() != remouteCusTidList.size()) {
                                MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1002),
                                        String.format(TextUtils.getString(R.string.z1094), remouteCusTidList.size(), jsonArray.length()), true);
                                return;
                            }
                            List<CustomerEntity> customerList = new ArrayList<>(jsonArray.length());
                            for (int i = 0; i < jsonArray.length(); i++) {
                                customerList.add(initData_ParseCustomerJSON(jsonArray.getJSONObject(i)));
                            }

                            // Checks the count again after parsing, because one entity is built
                            // per array element.
                            if (customerList.size() != remouteCusTidList.size()) {
                                MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1002),
                                        String.format(TextUtils.getString(R.string.z1094), remouteCusTidList.size(), customerList.size()), true);
                                return;
                            }
                            // The downloaded customers are saved first, and the list is then
                            // reread through the DAO, so both paths show the same query's result.
                            new CustomerEntity.CustomerDao(mContext).save(customerList);

                            mCustomerList.clear();
                            mCustomerList.addAll(mDAO.getWatchingCustomerList());
                            mAdapter.refresh();
                        } catch (Exception ex) {
                            LogEx.e(TAG, "接口执行完毕后的回调异常", ex, JsonUtils.toJson(result));
                            MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1037),
                                    String.format(TextUtils.getString(R.string.z1155), ex.toString()), true);
                        }
                    }
                }, AsyncResponseData.class).execute();
    }

    /**
     * Builds a CustomerEntity from one JSON record by copying its keys into ContentValues. Audit
     * and domain keys are dropped, and the delete and enabled flags are forced.
     */
    private CustomerEntity initData_ParseCustomerJSON(JSONObject curJSONObject) throws JSONException {
        CustomerEntity curCustomer = new CustomerEntity();
        ContentValues values = new ContentValues();
        Iterator<String> it = curJSONObject.keys();
        while (it.hasNext()) {
            String strKey = TextUtils.valueOfNoNull(it.next());
            // These keys are matched case-insensitively; the two flag keys below are matched
            // case-sensitively.
            if (TextUtils.isEmpty(strKey)
                    || "DomainID".equalsIgnoreCase(strKey)
                    || "LastUpdatePersonID".equalsIgnoreCase(strKey)
                    || "LastUpdateAccountID".equalsIgnoreCase(strKey)
                    || "LastUpdateDateTime".equalsIgnoreCase(strKey)
                    || "CreatePersonID".equalsIgnoreCase(strKey)
                    || "CreateAccountID".equalsIgnoreCase(strKey)
                    || "CreateDateTime".equalsIgnoreCase(strKey)
                    || "RVersion".equalsIgnoreCase(strKey)) {
                continue;
            }
            if ("IsDelete".equals(strKey)) {
                // A downloaded customer is always stored as not deleted, whatever the server sent.
                values.put(strKey, "0");
                continue;
            }

            if ("IsEnabled".equals(strKey)) {
                // Likewise it is always stored as enabled.
                values.put(strKey, "1");
                continue;
            }

            String val = TextUtils.valueOfNoNull(curJSONObject.get(strKey));
            // Skips values whose text is "null", which is how a JSON null prints, and empty
            // values. If every key is skipped, setValues is never called and the entity stays
            // blank.
            if (!"null".equals(val)
                    && !TextUtils.isEmpty(val)) {
                values.put(strKey, val);
                // Passes the same growing ContentValues each time, so after the loop the entity
                // holds every kept key.
                curCustomer.setValues(values);
            }
        }
        return curCustomer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the adapter exists, so on the download path the callback depends on mAdapter
        // having been created by the time it fires.
        initData();
        setContentView(R.layout.my_watching_customer_list);
        super.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Shows the count loaded so far; on the download path the list is still empty here.
        getTextView(R.id.txvTitle).setText(String.format("%s(%s)", TextUtils.getString(R.string.text_my_watching_customer), mCustomerList.size()));
        findViewById(R.id.btnRight).setVisibility(View.GONE);
        // The search box is debounced, and each settled text refilters the adapter.
        getEditText(R.id.edtSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                mAdapter.filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        findViewById(R.id.imgBtnMap).setVisibility(View.GONE);
        findViewById(R.id.imgBtnFiltrate).setVisibility(View.GONE);
        // Registered before the adapter is created, hence the null check before refreshing rows
        // once customer images finish downloading.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mAdapter != null) mAdapter.refresh();
            }
        });// 注册下载客户图片后的广播

        mAdapter = new InnerAdapter(this, mCustomerList);
        // Shows the title as "name(total)" when nothing is filtered out, and otherwise as
        // "name(shown/total)". For example, 3 of 10 matching gives "(3/10)".
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                int countAll = mAdapter.getOriginaItems().size();
                int countNow = mAdapter.getCount();
                if (countNow == countAll) {
                    getTextView(R.id.txvTitle).setText(String.format("%s(%s)", TextUtils.getString(R.string.text_my_watching_customer), countAll));
                } else {
                    getTextView(R.id.txvTitle).setText(String.format("%s(%s/%s)", TextUtils.getString(R.string.text_my_watching_customer), countNow, countAll));
                }
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
        getListView(R.id.listView).setAdapter(mAdapter);
        // Tapping a row opens the visit history web page for that customer's TID.
        getListView(R.id.listView).setOnItemClickListener(new OnItemClickListenerEx<CustomerEntity>() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, CustomerEntity curCustomer) {
                String visitHistoryUrl = ServerConfig.getWebServiceUrl("/H5/Module/Mengniu/view.visit.comment.ng.html", curCustomer.getTID());
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", visitHistoryUrl);
                intent.putExtra("title", "拜访历史");
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    /**
     * Renders each watched customer row and filters the list by keyword or pinyin match on the
     * name.
     */
    class InnerAdapter extends BaseAdapterEx3<CustomerEntity> {
        public InnerAdapter(Context context, List<CustomerEntity> c) {
            super(context, R.layout.my_watching_customer_list_item, c);
        }

        @Override
        public void convertView(ViewHolder holder, final CustomerEntity item) {
            ImageView imgCustomerPhoto = holder.getImageView(R.id.imgCustomerPhone);
            SyncServiceDwonCustomerImage.setImage(mContext, imgCustomerPhoto, item.getCustormerImage(), R.drawable.ic_no_photo_customer_selector);//显示客户图片
            holder.getTextView(R.id.txvCustomerName).setText(item.getCustomerName());
            CustomerListItemLocationBar.convertView(mContext, holder, item);
            holder.getTextView(R.id.tv_distance).setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the row layout fixed when there is no contact.
            holder.getTextView(R.id.tv_contactor).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(item.getContactor()) ? View.INVISIBLE : View.VISIBLE);
            holder.getTextView(R.id.tv_contactor).setText(getString(R.string.text_contactsPerson) + item.getContactor());
            holder.getTextView(R.id.tv_contactorPhone).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(item.getContactorPhoneOrTel()) ? View.INVISIBLE : View.VISIBLE);
            holder.getTextView(R.id.tv_contactorPhone).setText(getString(R.string.label_ThePhone) + TextUtils.valueOfNoNull(item.getContactorPhoneOrTel()));
            // Asks for confirmation before dialing. The number is read again at click time and is
            // dialed only if it is not blank.
            holder.getTextView(R.id.tv_contactorPhone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageUtils.showMessageBox(mActivity, R.drawable.ic_work_customer_phone, R.string.label_warning_infomation,
                            String.format(TextUtils.getString(R.string.z1120), TextUtils.valueOfNoNull(item.getCustomerName()), TextUtils.valueOfNoNull(item.getContactorPhoneOrTel())),
                            net.fentalio.printer.R.string.info_cancle, null, net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {

                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    String contactorPhone = item.getContactorPhoneOrTel();
                                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(contactorPhone)) {
                                        Utils.makeDial(TextUtils.valueOfNoNull(contactorPhone));
                                    }
                                }

                            });
                }
            });

            holder.getView(R.id.txvStatus).setVisibility(View.GONE);

            holder.getView(R.id.btnVisitHistory).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String visitHistoryUrl = ServerConfig.getWebServiceUrl("/H5/Module/Mengniu/view.visit.comment.ng.html", item.getTID());
                    Intent intent = new Intent(mContext, WebActivity.class);
                    intent.putExtra("url", visitHistoryUrl);
                    intent.putExtra("title", "拜访历史");
                    mContext.startActivity(intent);
                }
            });
            // Confirms and then cancels the watch locally, queues an upload of the change, and
            // removes the row.
            holder.getView(R.id.btnCancelWatching).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog builder = new AlertDialog.Builder(mActivity)
                            .setCancelable(false)
                            .setMessage(TextUtils.getString(R.string.info_cancel_watch, item.getCustomerName()))
                            .setNegativeButton(net.fentalio.framework.R.string.label_No, null)
                            .setPositiveButton(net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    try {
                                        // Looks up the JSON parameter for this TID with the
                                        // argument "0". A blank result means no matching record
                                        // exists, so the cancel stops with an error.
                                        String jsonParam = DBHelper.getStringByArgs(R.string.sql_get_delete_remote_watching_customer_tid, item.getTID(), "0");
                                        if (TextUtils.isEmptyOrOnlyWhiteSpace(jsonParam)) {
                                            MessageUtils.showErrorMessageBox(mActivity, TextUtils.getString(R.string.h1028), String.format(TextUtils.getString(R.string.z1078), item.getCustomerName()), false);
                                            return;
                                        }

                                        // Marks the record with "1" using the same JSON parameter
                                        // before queuing the upload.
                                        DBHelper.execSQLByArgs(R.string.sql_update_remote_watching_customer_by_tid, jsonParam, "1");
                                        // The random tag links the queued upload data to the
                                        // service run that sends it.
                                        String tag = RandomUtils.getRrandomUUID();
                                        SyncTaskManager.createUploadData(mContext, tag, "RS96_CustomerFocus", jsonParam);
                                        SyncService.startUploadDataService(mContext, "WatchingInfo", tag);

                                        // Removes the customer from the shared list and reapplies
                                        // the current search text, so the rows and the title count
                                        // update together.
                                        mCustomerList.remove(item);
                                        mAdapter.filter(getEditText(R.id.edtSearch).getText());
                                    } catch (Exception ex) {
                                        LogEx.e(TAG, "取消关注时发生未知异常", ex);
                                        MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1029), String.format(TextUtils.getString(R.string.z1155), ex.toString()), false);
                                    }
                                }

                            }).create();
                    builder.show();
                }
            });
        }

        /**
         * Blank text returns the source list unchanged. Otherwise a customer matches when the
         * keyword is a case-sensitive substring of the name, contact, telephone, address and phone
         * joined together, or when it matches the name's pinyin.
         */
        @Override
        protected List<CustomerEntity> performFiltering(List<CustomerEntity> sourceList, CharSequence constraint, Object... params) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(constraint)) return sourceList;
            String keyWord = constraint.toString();
            List<CustomerEntity> results = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            for (CustomerEntity curCustomer : sourceList) {
                // Reuses one builder, cleared for each customer, so text from one customer does
                // not leak into the next.
                sb.delete(0, sb.length());
                sb.append(curCustomer.getCustomerName());
                sb.append(curCustomer.getContactor());
                sb.append(curCustomer.getContactorTel());
                sb.append(curCustomer.getAddress());
                sb.append(curCustomer.getContactorPhone());
                String cusName = TextUtils.valueOfNoNull(curCustomer.getCustomerName());
                if (sb.toString().contains(keyWord) || HanziToPinyinUtils.matchKeyWord2PinYin(cusName, keyWord, 3+4)) {
                    results.add(curCustomer);
                }
            }
            return results;
        }
    }

    public static class ResponseData {
        /**
         * Holds the customer array as JSON text, which is parsed later with JSONArray.
         */
        public String Customers;
    }

    public static class AsyncResponseData extends AsyncBaseEntity<ResponseData> {
    }
}
