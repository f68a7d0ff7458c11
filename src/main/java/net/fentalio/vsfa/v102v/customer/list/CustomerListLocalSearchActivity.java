/*
 * Lists the current account's customers for the work template passed in the intent, lets the user
 * filter them by text or through a filter dialog, and orders them by distance once a location is
 * known. onCreate reads the template from the extras, loads the customers into
 * CustomerListWithStatusAdapter2, and starts BaiduLocation after asking for location permissions.
 * Each fix is written into every adapter item, and a background sort then puts the nearest
 * customers first. onResumeNow reloads the list and reapplies the last known location. Tapping a
 * customer opens the work steps unless another visit is open or the customer is already visited.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationManager;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.utils.AlertDialogActivity;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepState;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;

/**
 * 本地搜索门店界面
 */
public class CustomerListLocalSearchActivity extends VSfaBaseActivity implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        LocationReceivedListener {

    /**
     * The template is parsed lazily by getMS137_WorkTemplateEntity and stays null until first
     * access.
     */
    private MS137_WorkTemplateEntity mMS137_WorkTemplateEntity;
    private CustomerListSearchDialogV2 mSearchDialog;
    private CustomerListWithStatusAdapter2 mAdapter;
    private WorkStepState mLastVisitState;
    private BaiduLocation mBaiduLocation;
    /**
     * Becomes true when a fix could not be applied because the adapter was not ready. It is never
     * reset here.
     */
    private boolean isUnFinishedUpdateCurrentLocation = false;//是否没有定位到有效值
    /**
     * Starts from the cached last location, so reload can sort by distance even before a fresh fix
     * arrives.
     */
    private LocationEx mCurrentLocation = LocationManager.getLastLocation();


    /**
     * Loads every customer of the current account in the template's customer category. The cast
     * expects the DAO to return an ArrayList.
     */
    private ArrayList<WorkCustomerEntity> getCurrentAccountCustomerList(){
        //要查所有客户列表时，传此参数
        return (ArrayList<WorkCustomerEntity>) WorkCustomerEntity.DAO().getCurrentAccountCustomerList(getMS137_WorkTemplateEntity().getCustormerCategoryKey());
    }

    private Bundle getExtraBundle() {return getIntent().getExtras();}

    /**
     * Parses the template JSON from the extras once and caches the result. Without that extra the
     * method returns null, and onCreate calls getTID on the result, so any caller must pass it.
     */
    protected MS137_WorkTemplateEntity getMS137_WorkTemplateEntity() {
        if(mMS137_WorkTemplateEntity == null && getExtraBundle().containsKey("当前工作模版Entity对应的JSON")){
            mMS137_WorkTemplateEntity = JsonUtils.fromJson(
                    getExtraBundle().getString("当前工作模版Entity对应的JSON"),
                    MS137_WorkTemplateEntity.class);
        }
        return mMS137_WorkTemplateEntity;
    }

    //searchBar start

    private void initView_SearchBar() {
        ((EditText)findViewById(R.id.edtSearch)).addTextChangedListener(new DebounceHelper.TextWatcherEx(){

            // An empty box clears the filter. Otherwise the trimmed text becomes a new set of
            // filter options.
            @Override
            public void afterTextChangedEx(Editable s) {
                String searchText = s.toString().trim();
                if(TextUtils.isEmpty(s)){
                    mAdapter.clearFilter();
                }else{
                    mAdapter.filter(new CustomerListSearchOptionsV2(searchText));
                }
            }
        });
        findViewById(R.id.imgBtnMap).setVisibility(View.GONE);
        getImageButton(R.id.imgBtnFiltrate).setImageResource(R.drawable.ic_filtrate_dark);
        getImageButton(R.id.imgBtnFiltrate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built on the first tap and reused on later taps. Its callback
                // applies the chosen options to the adapter, if one exists.
                if(mSearchDialog == null){
                    mSearchDialog = new CustomerListSearchDialogV2(getContext(), customerListSearchOptionsV2 -> {
                        if(mAdapter!=null){
                            mAdapter.filter(customerListSearchOptionsV2);
                        }
                    });
                }
                mSearchDialog.show();
            }
        });
    }
    //searchBar end

    @Override
    public void onClick(View v) {
        // Only btnLeft registers this activity as its click listener, so any click that reaches
        // here means go back.
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_search);
        // Visit state is keyed by the template TID, and onItemClick reads the open visit from it.
        mLastVisitState = new WorkStepState(getMS137_WorkTemplateEntity().getTID());
        getTextView(R.id.txvTitle).setText("搜索我的门店");
        findViewById(R.id.btnLeft).setOnClickListener(this);

        initView_SearchBar();

        ListView listView = (ListView) findViewById(R.id.listView);
        // mAdapter is assigned inline, so it is set before any location callback reads it.
        listView.setAdapter(mAdapter = new CustomerListWithStatusAdapter2(this, getCurrentAccountCustomerList()));
        listView.setOnItemClickListener(this);
        mBaiduLocation = new BaiduLocation(this);
        // The locator shows error toasts only when GPS detail mode is on.
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        // Location lookup starts only after PermissionUtils has handled the coarse and fine
        // permissions, and it uses the base precision from GPSConfigEntity. Fixes arrive in
        // onReceivedValidLocation(Object, LocationEx).
        PermissionUtils.showResonTipsThenRequestPermissions(getContext(),
                () -> mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(),CustomerListLocalSearchActivity.this),
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        );
    }

    @Override
    protected void onDestroy() {
        // Releases the locator when the screen closes. It may already have been closed after the
        // first applied fix.
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter, so on a filtered list the position maps to the customer
        // the user can see.
        WorkCustomerEntity customerEntity = (WorkCustomerEntity)
        parent.getAdapter().getItem(position);
        String lastVisitCustomerID = mLastVisitState.getLastVisitCustomerID();
        boolean lastVisitCustomerIsOutLine = mLastVisitState.getLastVisitCustomerIsOutLine();
        // An open visit to a different customer blocks the tap with a dialog that names that
        // customer and says whether it is in-line or out-of-line. Tapping the customer whose visit
        // is open passes through, so that visit can resume.
        if(!TextUtils.isEmpty(lastVisitCustomerID) && !customerEntity.getCustomerID().equals(lastVisitCustomerID)){
            AlertDialogActivity.showOkMessageBox(this,
                    R.string.info_ExistUnFinishedVisitTitle,
                    getString(R.string.info_ExistUnFinishedVisitMsg
                            ,mLastVisitState.getLastVisitCustomerName(), lastVisitCustomerIsOutLine ? "线外" : "线内"));
            return;
        }
        //3 表示客户已拜访
        if(customerEntity.getVisitStatusCode() == 3){
            Toast.makeText(this, "客户已拜访", Toast.LENGTH_SHORT).show();
            return;
        }
        // Passes the original extras on to the work steps and closes this screen, so back returns
        // to whatever screen opened the search.
        WorkStepManagerActivity.start(this, getExtraBundle(), getMS137_WorkTemplateEntity().getTID(), customerEntity);
        finish();
    }

    @Override
    public void onReceivedValidLocation(Object sender, LocationEx location) {
        if(VSfaConfig.getIsGpsDetail()){
            ToastEx.show(R.string.info_refresh_current_location);
        }
        // The fix is stored before it is applied, so reload can reuse it on resume even if it
        // cannot be applied now.
        mCurrentLocation = location;
        // When the fix cannot be applied, the flag keeps the locator open for another fix.
        // Otherwise the locator is closed after the first applied fix.
        if(!onReceivedValidLocation(location)){
            isUnFinishedUpdateCurrentLocation = true;
        }
        if(!isUnFinishedUpdateCurrentLocation) {
            BaiduLocation.closeSilently(mBaiduLocation);
        }
    }

    /**
     * Writes the location into every original item so each can work out its distance, starts the
     * background sort, and refreshes at once; the list refreshes again when the sort finishes. It
     * returns false only when the adapter or its list is missing. An exception inside is logged
     * and still counts as applied.
     */
    public boolean onReceivedValidLocation(LocationEx location) {
        if (mAdapter == null || mAdapter.getOriginaItems() == null) {
            return false;
        }
        try {
            // The background sort locks the same list, so the two never change it at once.
            synchronized (mAdapter.getOriginaItems()){
                for (WorkCustomerEntity customerEntity : mAdapter.getOriginaItems()) {
                    customerEntity.setCurrentLocation(location);
                }
                onReceivedValidLocationAndSort(mAdapter.getOriginaItems(), mAdapter);
                mAdapter.refresh();
            }
        } catch (Exception e) {
            LogEx.e("onReceivedValidLocation", e);
        }
        return true;
    }

    private void onReceivedValidLocationAndSort(final List<WorkCustomerEntity> entitys, final CustomerListWithStatusAdapter2 adapter) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    synchronized (entitys){
                        // A distance of -1 is treated as infinitely far and sorts last, so
                        // distances 5, -1 and 2 come out as 2, 5, -1. Equal raw distances, such as
                        // two -1 values, compare as 0 before this mapping is applied.
                        Collections.sort(entitys, new Comparator<WorkCustomerEntity>() {
                            @Override
                            public int compare(WorkCustomerEntity lhs, WorkCustomerEntity rhs) {
                                double ld = lhs.getDistance();
                                double rd = rhs.getDistance();
                                if (ld == rd) {
                                    return 0;
                                }
                                ld = ld == -1 ? Double.MAX_VALUE : ld;
                                rd = rd == -1 ? Double.MAX_VALUE : rd;

                                return ld > rd ? 1 : -1;
                            }
                        });
                    }
                } catch (Exception e) {
                    LogEx.e("DownloadCustomerActivity", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the UI thread, so this refresh shows the sorted order.
                adapter.refresh();
            }
        }.execute();
    }

    @Override
    protected void onResumeNow() {
        // Each resume reloads the customer list from the database and reapplies the last location.
        reload();
    }

    private void reload() {
        if(mAdapter != null) {
            // The reloaded items carry no location yet. Running onReceivedValidLocation with the
            // stored fix sets their location and sorts them again.
            mAdapter.setOriginalItems(getCurrentAccountCustomerList());
            onReceivedValidLocation(mCurrentLocation);
        }
    }
}
