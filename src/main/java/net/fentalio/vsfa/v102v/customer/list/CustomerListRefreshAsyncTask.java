/*
 * Builds a fresh customer list on a worker thread and installs it into a list adapter.
 * refreshAsyncNow queues the task on AsyncTask's serial executor. onPreExecute may show a waiting
 * dialog. doInBackground pulls the list from the listener, stamps the current location on each
 * customer, and sorts by the chosen sort type while publishing a progress message. onPostExecute
 * dismisses the dialog, installs the list and refilters, then starts two further async loads that
 * each refilter again when they finish. The activity, adapter and listener are held weakly, so a
 * screen that has gone away is skipped rather than updated.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.WebApi4GetCustomersOtherInfo;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.NameComparator;
import net.fentalio.vsfa.v031v.worktemplate.QuanMaManager;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public class CustomerListRefreshAsyncTask extends AsyncTask<Void,String,List<CustomerEntity>> {
    /**
     * Each step reads these references again and returns early if its target has been collected,
     * so a pending refresh does not keep the screen alive.
     */
    protected final WeakReference<BaseActivity> mActivityRef;
    protected final WeakReference<BaseAdapterEx<CustomerEntity>> mAdapterRef;
    protected final WeakReference<GetNewCustomerListListener> mListenerRef;
    protected String mCurrentSortType;
    protected LocationEx mCurrentLocation;
    /**
     * Created in onPreExecute only when the lessee setting enables it and the activity is still
     * alive; otherwise it stays null, and progress updates and hideWaitingDialog do nothing.
     */
    @Nullable protected ProgressDialog mWaitingDialog;

    private CustomerListRefreshAsyncTask(BaseActivity activity, BaseAdapterEx<CustomerEntity> adapter,
                                         String currentSortType, LocationEx currentLocation,
                                         GetNewCustomerListListener listener){
        mActivityRef = new WeakReference<>(activity);
        mAdapterRef = new WeakReference<>(adapter);
        mCurrentSortType = currentSortType;
        mCurrentLocation = currentLocation;
        mListenerRef = new WeakReference<>(listener);
    }
    public static void refreshAsyncNow(BaseActivity activity, BaseAdapterEx<CustomerEntity> adapter,
                                      String currentSortType, LocationEx currentLocation,
                                      GetNewCustomerListListener listener){
        // SERIAL_EXECUTOR runs queued refreshes one at a time in call order, so two quick
        // refreshes never sort or publish concurrently.
        new CustomerListRefreshAsyncTask(activity, adapter, currentSortType, currentLocation, listener).
                executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Offers four sort types: default, time, distance and name. The current one is preselected
     * through the key-only equality below, and the caller's listener receives the chosen key; a
     * null item, when no choice comes back, does not reach it.
     */
    public static void showSortTypeChoiceDialog(Activity activity, String currentSortType, MessageUtils.OnSingleItemsSelectedListener<String> onItemsSelectedListener){
        ToastEx.show(R.string.info_select_sort_type); // 提示：请选择排列方式
        MessageUtils.showSingleChoiceListDialog(activity, TextUtils.getString(R.string.info_choose), Arrays.asList(
                SortTypeHelper.SORT_BY_DEFAULT,
                new KeyValueEntity("Time",SortTypeHelper.getSortTypeName("Time")),
                new KeyValueEntity("Distance",SortTypeHelper.getSortTypeName("Distance")),
                SortTypeHelper.SORT_BY_NAME),
                new KeyValueEntity(currentSortType, ""),
                new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity a, @NonNull KeyValueEntity b) {
                        // Only keys are compared because the probe entity built from
                        // currentSortType has an empty label and must still match the full entry.
                        return a.getKey().equals(b.getKey());
                    }
                }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity item) {
                if(item ==null){
                    return;
                }
                onItemsSelectedListener.OnSingleItemsSelected(item.getKey());
            }
        });
    }

    /**
     * Newest first: valueB is compared against valueA, the reverse of natural order, on the text
     * of the add date, with null dates turned into the no-null value by TextUtils. If two
     * customers have the same date text, they fall back to ascending customer name.
     */
    public static void sortCustomerByAddDate(List<CustomerEntity> customerList) {
        Collections.sort(customerList, new Comparator<CustomerEntity>() {
            @Override
            public int compare(CustomerEntity customerA, CustomerEntity customerB) {
                String valueA = TextUtils.valueOfNoNull(customerA.getAddDate());
                String valueB = TextUtils.valueOfNoNull(customerB.getAddDate());
                int result = valueB.compareTo(valueA);
                if (result == 0) {
                    result = customerA.getCustomerName().compareTo(customerB.getCustomerName());
                }
                return result;
            }
        });
    }

    /**
     * Ascending distance, with -1 always sorted last. Example: distances 5, -1, 2 give 2, 5, -1.
     * Comparing 5 with -1 hits the valueB check and returns -1, so 5 stays ahead; comparing -1
     * with 2 hits the valueA check and returns 1.
     */
    public static void sortCustomerByDistance(List<CustomerEntity> customerList) {
        Collections.sort(customerList, new Comparator<CustomerEntity>() {
            @Override
            public int compare(CustomerEntity customerA, CustomerEntity customerB) {
                double valueA = customerA.getDistance();
                double valueB = customerB.getDistance();
                // The equality test comes first so that two -1 entries compare as equal instead of
                // each claiming to be larger, which keeps the comparator consistent.
                if (valueA == valueB) {
                    return 0;
                }
                if (valueA == -1) {//应该排在后面
                    return 1;
                }
                if (valueB == -1) {
                    return -1;
                }
                // Reached only when the values differ and neither is -1.
                return valueA > valueB ? 1 : -1;
            }
        });
    }

    public static void sortCustomerByName(List<CustomerEntity> customerList) {
        Collections.sort(customerList, new NameComparator());
    }

    @Override
    protected List<CustomerEntity> doInBackground(Void... params) {
        BaseActivity activity = mActivityRef.get();
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        GetNewCustomerListListener listener = mListenerRef.get();
        if (listener == null) {
            return null;
        }
        List<CustomerEntity> customerList = listener.getNewCustomerList();
        // This must run before the distance sort, because that sort reads getDistance on each
        // customer.
        if (mCurrentLocation != null) { // 更新客户距离 及 现在地址
            for (CustomerEntity customer : customerList) {
                customer.setCurrentLocation(mCurrentLocation);
            }
        }
        final String sortType = mCurrentSortType;
        // mCurrentSortType must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (sortType) {
            case "Distance":
                // showWaitingDialog only publishes progress; the dialog text actually changes
                // later on the UI thread in onProgressUpdate.
                showWaitingDialog(TextUtils.getString(R.string.info_sort_by_distance)); // "距离排序中...."
                sortCustomerByDistance(customerList);
                break;
            case "Time":
                showWaitingDialog(TextUtils.getString(R.string.info_sort_by_time));//"时间排序中...."
                sortCustomerByAddDate(customerList);
                break;
            case "Name":
                showWaitingDialog(TextUtils.getString(R.string.info_sort_by_name));//"名称排序中...."
                sortCustomerByName(customerList);
                break;
            // "Default" and any unrecognised key leave the list in the order the listener
            // returned.
            case "Default":
            default:
                break;
        }
        return customerList;
    }

    /**
     * Any exception from dismiss is swallowed, so onPostExecute still goes on to update the
     * adapter.
     */
    protected void hideWaitingDialog() {
        if (mWaitingDialog == null) {
            return;
        }
        try {
            mWaitingDialog.dismiss();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onPostExecute(List<CustomerEntity> newCustomerList) {
        // The dialog is hidden before the activity check, so it is dismissed even when the result
        // is thrown away.
        hideWaitingDialog();
        BaseActivity activity = mActivityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        BaseAdapterEx<CustomerEntity> adapter = mAdapterRef.get();
        if (adapter == null) {
            return;
        }
        // The new items are set first and then refiltered so the current filter applies to them.
        // Each of the two async requests below receives this same list and refilters again when
        // its callback runs.
        adapter.setOriginalItems(newCustomerList);
        adapter.refilter();
        QuanMaManager.refreshAsync(activity, newCustomerList, ()->{
            adapter.refilter();
        });
        WebApi4GetCustomersOtherInfo.requestOnlineAsyncInBG(activity.getClass().getSimpleName(), newCustomerList, () -> {
            //请求服务器，获取最新的客户信息(仓库标签，费用流程等)
            adapter.refilter();
        });
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // When the lessee configuration turns the dialog off, mWaitingDialog stays null and the
        // whole refresh runs without visible feedback.
        if(!CM01_LesseeCM.isCustomerListEnableRefreshWithDialog()){
            return;
        }
        Activity activity = mActivityRef.get();
        if(activity == null || activity.isFinishing()){
            return;
        }
        mWaitingDialog = new ProgressDialog(activity);
        mWaitingDialog.setTitle(null);
        // The dialog cannot be cancelled, so it stays up until hideWaitingDialog runs in
        // onPostExecute.
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setOnCancelListener(null);
        mWaitingDialog.setMessage(TextUtils.getString(R.string.f1008));
        mWaitingDialog.show();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if(mWaitingDialog != null){
            // Only the first value is used; showWaitingDialog always publishes exactly one
            // message.
            mWaitingDialog.setMessage(values[0]);
        }
    }

    private void showWaitingDialog(String message){
        publishProgress(message);
    }

    /**
     * Supplies the unsorted customer list and is called on the worker thread from doInBackground.
     */
    public interface GetNewCustomerListListener{
        @WorkerThread
        List<CustomerEntity> getNewCustomerList();
    }
}
