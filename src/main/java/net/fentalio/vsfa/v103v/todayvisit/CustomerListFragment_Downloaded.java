/*
 * Lists customers downloaded from the server, reusing the planned-visit list fragment it extends.
 * getEntitys turns each downloaded CustomerEntity into a list item, resolving type, level and
 * channel names and expanding customers that have unplanned visit records into one row per record.
 * A BaiduLocation request starts on resume, behind a permission prompt, and stops on pause or at
 * the first valid fix, which is stored and passed on to the inherited location handling. Sorting
 * by distance runs on a background task and refreshes the adapter afterwards. reportCustomerCount
 * shows only the total.
 */
package net.fentalio.vsfa.v103v.todayvisit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public class CustomerListFragment_Downloaded extends CustomerListFragment_Planned implements LocationReceivedListener  {
    /**
     * Also records the number of rows produced in mDownloadedCustomerCount. That number counts
     * expanded visit rows: three customers, one of which has two unplanned visits, give 4.
     */
    @Override
    protected List<TodayVisitItemEntity> getEntitys() {
        // Each map goes from key to display name. Keys missing from a map leave the matching name
        // unset on the item.
        Map<String, String> customerTypeNamesMap = SCM04_LesseeKey.getKeyValues(customerTypeCode);
        Map<String, String> customerLevelNamesMap = SCM04_LesseeKey.getKeyValues(customerLevelCode);
        Map<String, String> customerChannels  = CustomerEntity.CustomerDao.getChannel();

        //<editor-fold desc="获取非计划的拜访">
        List<TodayVisitItemEntity> voListDB_UnPlannedVisit = new TodayVisitItemEntity.Dao(getActivity()).getUnPlanedVisitEntitys();

        //因为拜访表中远程存储的数据需要查出来，然后和总的客户列表合并即可显示
        Map<String,List<TodayVisitItemEntity>> unplanedVisitsMap =  new HashMap<>();
        // Groups unplanned visits by customer ID; a list is created the first time a customer is
        // seen and filled on that and later passes.
        for (TodayVisitItemEntity unplanVisitEntity : voListDB_UnPlannedVisit) {
            List<TodayVisitItemEntity> unplanedVisitEntities = unplanedVisitsMap.get(unplanVisitEntity.getCustomerID());
            if(unplanedVisitEntities==null||unplanedVisitEntities.isEmpty()){
                unplanedVisitsMap.put(unplanVisitEntity.getCustomerID() ,(unplanedVisitEntities=new ArrayList<>()));
            }
            unplanedVisitEntities.add(unplanVisitEntity);
        }
        //</editor-fold>

        List<TodayVisitItemEntity> voListLocal_AllCustomer = new ArrayList<>();
        // Downloaded customers come from the InterfaceDownCustomer singleton. The output follows
        // their order, with each customer's visit rows kept together.
        List<CustomerEntity> voListRemote = InterfaceDownCustomer.getInstance().getDownloadedCustomers();
        for (CustomerEntity remoteCustomerEntity : voListRemote) {
            TodayVisitItemEntity localCustomerEntity = new TodayVisitItemEntity();
            localCustomerEntity.setLocalCustomer(false);
            localCustomerEntity.setCustomerID(remoteCustomerEntity.getTID());
            localCustomerEntity.setCustomerName(remoteCustomerEntity.getCustomerName());
            localCustomerEntity.setCustomerNumber(remoteCustomerEntity.getCustomerNumber());
            localCustomerEntity.setAddress(remoteCustomerEntity.getAddress());
            localCustomerEntity.setContactor(remoteCustomerEntity.getContactor());
            localCustomerEntity.setPaymentType(remoteCustomerEntity.getPaymentType());
            localCustomerEntity.setLAT(remoteCustomerEntity.getLAT());
            localCustomerEntity.setLNG(remoteCustomerEntity.getLNG());
            localCustomerEntity.setCustormerCategoryKey(remoteCustomerEntity.getCustormerCategoryKey());
            localCustomerEntity.setContactorTel(remoteCustomerEntity.getContactorTel());
            localCustomerEntity.setCustormerImage(remoteCustomerEntity.getCustormerImage());
            localCustomerEntity.setF11(remoteCustomerEntity.getF11());
            if (customerTypeNamesMap.containsKey(remoteCustomerEntity.getCustomerTypeKey())) {
                localCustomerEntity.setCustomerTypeName(customerTypeNamesMap.get(remoteCustomerEntity.getCustomerTypeKey()));
            }
            if (customerLevelNamesMap.containsKey(remoteCustomerEntity.getCustomerLevelKey())) {
                localCustomerEntity.setCustomerLevelName(customerLevelNamesMap.get(remoteCustomerEntity.getCustomerLevelKey()));
            }
            if(customerChannels.containsKey(remoteCustomerEntity.getChannel())){
                localCustomerEntity.setCustomerChannelName(customerChannels.get(remoteCustomerEntity.getChannel()));
            }
            // Every downloaded customer starts with the outline flag set to "1".
            localCustomerEntity.setisOutLine("1"); //是否离店默认为 1

            localCustomerEntity.setVisitTypeCustomerGroupID(remoteCustomerEntity.getVisitCustomerGroupID());
            localCustomerEntity.setCPRCategoryCustomerGroupID(remoteCustomerEntity.getCPRCategoryCustomerGroupID());
            localCustomerEntity.setProductCustomerGroupID(remoteCustomerEntity.getProductCustomerGroupID());

            // A customer with unplanned visits gets one copy of its values per visit, overriding
            // the last visit time and status. In that case the base item itself is not added;
            // otherwise the base item is the only row.
            if(unplanedVisitsMap.containsKey(remoteCustomerEntity.getTID())){
                for (TodayVisitItemEntity unplannedVisits : unplanedVisitsMap.get(remoteCustomerEntity.getTID())) {
                    if(unplannedVisits==null){
                        continue;//这不应该发生
                    }
                    TodayVisitItemEntity unPlanVisitCustomerEntity = new TodayVisitItemEntity();
                    unPlanVisitCustomerEntity.setValues(localCustomerEntity.getValues());
                    unPlanVisitCustomerEntity.setLastVisitTime(unplannedVisits.getLastVisitTime());//最近一次拜访时间
                    unPlanVisitCustomerEntity.setVisitStatus(unplannedVisits.getVisitStatusCodeString());//客户状态
                    voListLocal_AllCustomer.add(unPlanVisitCustomerEntity);
                }
            }
            else{
                voListLocal_AllCustomer.add(localCustomerEntity);
            }
        }
        mDownloadedCustomerCount=voListLocal_AllCustomer.size();
        return voListLocal_AllCustomer;
    }

    /**
     * Key group codes passed to SCM04_LesseeKey.getKeyValues at the start of getEntitys.
     */
    private static final String customerTypeCode = "C205"; // 客户类型
    private static final String customerLevelCode = "C206"; // 客户级别
    /**
     * Created in onCreateViewEx and closed both on pause and as soon as a valid fix arrives.
     */
    private BaiduLocation mBaiduLocation;
    /**
     * Written by getEntitys and read by reportCustomerCount.
     */
    private int mDownloadedCustomerCount;

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before the parent builds its view. GPS is switched off on the client, and error
        // toasts follow the GPS-detail setting.
        mBaiduLocation = new BaiduLocation(getActivity());
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        mBaiduLocation.setEnableGps(false);
        return super.onCreateViewEx(inflater,container,savedInstanceState);
    }

    @Override
    public void onPause() {
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onPause();
    }

    /**
     * Stores the fix and stops the client, so each resume yields at most one fix, then hands the
     * fix to the one-argument onReceivedValidLocation.
     */
    @Override
    public void onReceivedValidLocation(Object sender, @NonNull  LocationEx location) {
        mLastValidLocation=location;
        BaiduLocation.closeSilently(mBaiduLocation);
        CustomerListFragment_Downloaded.this.onReceivedValidLocation(mLastValidLocation);
    }

    /**
     * Sorts the shared list in place off the UI thread while holding the list's monitor, and
     * refreshes the adapter on the UI thread once done.
     */
    @Override
    protected void onReceivedValidLocationAndSort(final List<TodayVisitItemEntity> mEntitys, final BaseAdapterEx mInnerAdapter) {
        LogEx.i(this.getClass().getSimpleName(),"onReceivedValidLocationAndSort","start",mEntitys.size());
        new ParallelAsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    synchronized (mEntitys) {
                        Collections.sort(mEntitys, new Comparator<TodayVisitItemEntity>() {
                            // The last-visit customer ID and outline flag are read once per sort,
                            // when the comparator is created.
                            final String lastCustomerId = mLastVisitState.getLastVisitCustomerID();
                            final boolean isOutLine = mLastVisitState.getLastVisitCustomerIsOutLine();

                            @Override
                            public int compare(TodayVisitItemEntity lhs, TodayVisitItemEntity rhs) {
                                // When the stored outline flag is true, the last visited customer
                                // is moved ahead of every other row.
                                if (isOutLine) {
                                    if (lhs.getCustomerID().equals(lastCustomerId) && !rhs.getCustomerID().equals(lastCustomerId)) {
                                        return -1;
                                    }
                                    if (rhs.getCustomerID().equals(lastCustomerId) && !lhs.getCustomerID().equals(lastCustomerId)) {
                                        return 1;
                                    }
                                }
                                // Rows are then ordered by ascending distance, with -1 (unknown)
                                // treated as the largest. For example, 120, -1, 50 sorts to 50,
                                // 120, -1, and two unknown distances compare as equal.
                                double d1 = lhs.getDistance();
                                double d2 = rhs.getDistance();
                                //排序策略
                                if(d1 == d2){
                                    return 0;
                                }else{
                                    if(d1 == -1){
                                        d1= Double.MAX_VALUE;
                                    }
                                    if(d2 == -1){
                                        d2= Double.MAX_VALUE;
                                    }
                                    if(d1 > d2){
                                        return 1;
                                    }
                                }
                                return -1;
                            }
                        });
                    }
                    LogEx.i(this.getClass().getSimpleName(),"onReceivedValidLocationAndSort","sort finished");
                }
                catch (Exception e){
                    // A failure is only logged; onPostExecute still refreshes the adapter with the
                    // list in whatever order it has.
                    LogEx.e("CustomerListFragment_Downloaded",e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mInnerAdapter.refresh();
            }
        }.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests location only when the client exists and GPS is not hidden. The coarse and fine
        // location permissions are requested with a reason tip, and the request uses the base
        // precision from GPSConfigEntity.
        if (mBaiduLocation != null && !CM01_LesseeCM.getGPSIsHidden()) {
            PermissionUtils.showResonTipsThenRequestPermissions(getContext(), () -> mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(),CustomerListFragment_Downloaded.this), "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        }
    }

    @Override
    protected void reportCustomerCount() {
        // This list hides the planned, visited and undelivered counters and shows only the total
        // number of downloaded rows.
        txv_计划数量.setVisibility(View.GONE);
        txv_拜访数量.setVisibility(View.GONE);
        txv_未配送数量.setVisibility(View.GONE);
        txv_总数量.setVisibility(View.VISIBLE);
        txv_总数量.setText(getString(R.string.label_total_customer_count, String.valueOf(mDownloadedCustomerCount)));
        // The info row is shown only when at least one row was produced; an empty download hides
        // it.
        if(Utils.obj2int(mDownloadedCustomerCount,0)>0){
            llShowInfo.setVisibility(View.VISIBLE);
        }
        else{
            llShowInfo.setVisibility(View.GONE);
        }
    }
}
