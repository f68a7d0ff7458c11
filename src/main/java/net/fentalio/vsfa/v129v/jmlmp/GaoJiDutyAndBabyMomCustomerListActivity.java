/*
 * Customer picker that merges customers loaded locally with an online list fetched on every
 * resume, removing duplicates by TID. The user can narrow the list by tapping a person in charge
 * and then a route. onResumeNow stores the fetched list and starts a refresh. getNewCustomerList
 * rebuilds three lookup maps from the online rows and rebinds both tag rows on the UI thread.
 * Tapping a route stores that person-and-route's customers, and from then on getNewCustomerList
 * returns only them.
 */
package net.fentalio.vsfa.v129v.jmlmp;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.AutoFlowAdapter;
import net.fentalio.vsfa.v003v.component.AutoFlowLayout;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListBaseAdapter;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyAdapter;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSelectModeActivity;

public class GaoJiDutyAndBabyMomCustomerListActivity extends CustomerListSelectModeActivity {
    /**
     * Person in charge to customers, person to distinct route names, and person-plus-route key to
     * customers. Only online rows fill these maps, so local-only customers never appear under a
     * tag.
     */
    private final HashMap<String, List<CustomerEntity>> mPersonNameAndCustomerListMap = new HashMap<>();
    private final HashMap<String, List<String>> mPersonNameAndRouteNameListMap = new HashMap<>();
    private final HashMap<String, List<CustomerEntity>> mPersonNameRouteNameAndCustomerListMap = new HashMap<>();

    public static void start(AvoidOnActivityResultStarter avoidOnActivityResultStarter, String s, AvoidOnActivityResultListener avoidOnActivityResultListener) {
        Intent intent = new Intent(avoidOnActivityResultStarter.getContext(), GaoJiDutyAndBabyMomCustomerListActivity.class);
        // The caller's list-type value travels as an intent extra, and the result comes back
        // through the given listener.
        intent.putExtra("调用此类要求显示列表的类型KEY", s);
        avoidOnActivityResultStarter.startActivityForResult(intent, avoidOnActivityResultListener);
    }

    @Override
    protected CustomerListBaseAdapter newInstanceAdapter() {
        return new CustomerListNearbyAdapter(mContext, null);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Ignores the requested layout ID and always inflates this screen's own layout.
        super.setContentView(R.layout.customer_list_gao_ji_duty_and_baby_mom);
    }

    /**
     * Set only by a route tap; once it is non-null, getNewCustomerList returns it unchanged and
     * skips the merge.
     */
    private List<CustomerEntity> mUserSelectedCustomerList;
    /**
     * Loaded from the base class on the first call only, so later refreshes reuse the same local
     * list.
     */
    private List<CustomerEntity> mCustomerListLocal;
    private List<CustomerEntity> mCustomerListOnline;
    private String mUserSelectedPersonName;
    /**
     * Creates each key's list lazily and skips items that are already present (by equals), so
     * every route name appears once per person.
     */
    private <T> void add2MapByKey(HashMap<String, List<T>> map, String key, T item) {
        List<T> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        if (!list.contains(item)) {
            list.add(item);
        }
    }

    @Override
    public List<CustomerEntity> getNewCustomerList() {
        if(mUserSelectedCustomerList != null){
            return mUserSelectedCustomerList;
        }
        if(mCustomerListLocal == null) {
            mCustomerListLocal = super.getNewCustomerList();
        }
        // A copy, so that adding online rows never changes the cached local list.
        List<CustomerEntity> result = new ArrayList<>(mCustomerListLocal);
        int localCount = mCustomerListLocal.size();
        Set<String> oldTIDSet = new HashSet<>();
        for (CustomerEntity customer : mCustomerListLocal) {
            oldTIDSet.add(customer.getTID());
        }
        // Rebuilt from scratch each call, so stale tags from a previous online fetch do not
        // survive.
        mPersonNameAndCustomerListMap.clear();
        mPersonNameAndRouteNameListMap.clear();
        mPersonNameRouteNameAndCustomerListMap.clear();
        int newAddedCustomerCount = 0;
        if(mCustomerListOnline != null && mCustomerListOnline.size() > 0) {
            for (CustomerEntity customer : mCustomerListOnline) {
                // Only the first person in charge is used; an empty or null array maps to "",
                // which the tag shows as the z6073 label.
                String personInCharge = customer.PersonInCharge != null && customer.PersonInCharge.length > 0
                        ? customer.PersonInCharge[0]
                        : "";
                add2MapByKey(mPersonNameAndCustomerListMap, personInCharge, customer);
                add2MapByKey(mPersonNameAndRouteNameListMap, personInCharge, customer.getRouteName());
                // The key carries the person's length, so "AB"+"C" and "A"+"BC" get different keys.
                add2MapByKey(mPersonNameRouteNameAndCustomerListMap, personRouteKey(personInCharge, customer.getRouteName()), customer);
                // Set.add returns false for a TID already seen locally or earlier online. Such
                // rows still feed the maps but are not added to the result. Example: local TIDs
                // {1,2} and online {2,3,3} give one new row, 2 duplicates and a total of 3.
                if (oldTIDSet.add(customer.getTID())) {
                    result.add(customer);
                    newAddedCustomerCount++;
                }
            }
        }
        LogEx.i(GaoJiDutyAndBabyMomManager.TAG,"本地数量=", localCount
                ,"在线数量=", mCustomerListOnline == null ? 0 : mCustomerListOnline.size()
                ,"在线重复数量=", (mCustomerListOnline == null ? 0 : mCustomerListOnline.size()) - newAddedCustomerCount
                ,"去重后的在线数量=", newAddedCustomerCount
                ,"总数量=", oldTIDSet.size());
        // Both tag rows are rebound after every call, and the route row is hidden again until a
        // person is tapped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AutoFlowLayout spnBelonPerson = getView(R.id.spnBelonPerson);
                spnBelonPerson.setAdapter(new AutoFlowAdapter<String>(new ArrayList<>(mPersonNameAndCustomerListMap.keySet())) {
                    @Override
                    public View getView(int position) {
                        String item = getItem(position);
                        View contentView = LayoutInflater.from(mContext).inflate(R.layout.customer_list_gao_ji_duty_and_baby_mom_tag, spnBelonPerson, false);
                        TextView txtTagLabel = (TextView) contentView;
                        txtTagLabel.setText(TextUtils.isEmptyOrOnlyWhiteSpace(item) ? TextUtils.getString(R.string.z6073) : item);
                        return contentView;
                    }
                });
                spnBelonPerson.setOnItemClickListener((position, tag) -> {
                    mUserSelectedPersonName = TextUtils.valueOfNoNull(spnBelonPerson.getAdapter().getItem(position));
                    AutoFlowLayout lvRoute = getView(R.id.lvRoute);
                    ((View)lvRoute.getParent()).setVisibility(View.VISIBLE);
                    // Shows only the routes collected for the tapped person.
                    lvRoute.setAdapter(new AutoFlowAdapter<String>(mPersonNameAndRouteNameListMap.get(mUserSelectedPersonName)) {
                        @Override
                        public View getView(int position) {
                            String item = getItem(position);
                            View contentView = LayoutInflater.from(mContext).inflate(R.layout.customer_list_gao_ji_duty_and_baby_mom_tag, lvRoute, false);
                            TextView txtTagLabel = (TextView) contentView;
                            txtTagLabel.setText(TextUtils.isEmptyOrOnlyWhiteSpace(item) ? TextUtils.getString(R.string.z6064) : item);
                            return contentView;
                        }
                    });
                });
                AutoFlowLayout lvRoute = getView(R.id.lvRoute);
                ((View)lvRoute.getParent()).setVisibility(View.GONE);
                lvRoute.setOnItemClickListener((position, tag) -> {
                    mUserSelectedRouteName = TextUtils.valueOfNoNull(lvRoute.getAdapter().getItem(position));
                    // Builds the key the same way as during map filling, so the lookup finds that
                    // person-and-route's customers.
                    mUserSelectedCustomerList = mPersonNameRouteNameAndCustomerListMap.get(personRouteKey(mUserSelectedPersonName, mUserSelectedRouteName));
                    // Redisplays the list, which now comes from mUserSelectedCustomerList.
                    onRefreshCompleted();
                });
            }
        });
        return result;
    }

    private String mUserSelectedRouteName;

    /**
     * Calls length() on person, so person must be non-null. A null route becomes the text "null"
     * through concatenation, and this happens the same way when storing and when looking up.
     */
    private static String personRouteKey(String person, String route) {
        return person.length() + ":" + person + route;
    }

    @Override
    protected void onResumeNow() {
        super.onResumeNow();
        GaoJiDutyAndBabyMomManager.getListOnline(this, customerListOnline -> {
            mCustomerListOnline = customerListOnline;
            startRefresh(false);
        });
    }
}
