/*
 * Lets the user browse an organization tree downloaded for offline use, then pick a customer from
 * that organization's local database to start a visit under the current work template. A
 * breadcrumb row (linearContain) shows the path from the root to the current node. Tapping an
 * organization with children drills down and refills the organization list. Tapping a childless
 * one loads its Customers table into the customer list. One search box filters whichever list is
 * visible, location fixes re-sort customers in the background by visit status and distance, and
 * results from the download screen rebuild the breadcrumb and lists; mClickLeaf, mLocation and the
 * two adapters carry the shared state between these paths.
 */
package net.fentalio.vsfa.v031v.worktemplate.type04;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.Runnable2;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationManager;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.utils.AlertDialogActivity;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.ImageButtonEx;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v003v.component.ITreeNode;
import net.fentalio.vsfa.v003v.component.ITreeNodeEx;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepState;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitingCustomerState;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyAdapter;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSearchDialogV2;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSearchOptionsV2;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapActivity;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapCallBack;
import net.fentalio.vsfa.v134v.bu.BUManager;

@SuppressWarnings("deprecation")
public class WorkType04OffLineFragment extends VSfaBaseFragment implements AdapterView.OnItemClickListener,TextWatcher,LocationReceivedListener{
    /**
     * Request code for the download screen; onActivityResult ignores results that do not carry it.
     */
    private static final int START_INTENT_OF_REQUEST_CODE = 100;
    private EditText edtSearch;
    private ListView listview_organzation;
    private LinearLayout linearContain;
    private InnerAdapter mInnerAdapter;
    /**
     * Leaf organization whose customers are currently listed; null while the organization list is
     * showing. It is set in onItemClickOfOrgAdapter and onActivityResult, cleared when a
     * breadcrumb click moves back up, and used to record the org id of a started visit.
     */
    private ITreeNode mClickLeaf;
    private LayoutInflater mInflater;
    private CustomerListNearbyAdapter mWorkByAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ImageButton imgBtnTwo;
    private ListView listview_customer;
    private ImageButton imgBtnThree;
    /**
     * One params instance is passed for every breadcrumb child, so setting its gravity to
     * CENTER_VERTICAL affects all views added with it.
     */
    final LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
    private BaiduLocation mBaiduLocation;
    private ScrollView mEmptyScrollView;
    /**
     * Starts as the last known location and may be null, in which case the first distance sort is
     * skipped; onReceivedValidLocation replaces it with a nonzero fix.
     */
    private LocationEx mLocation = LocationManager.getLastLocation();
    /**
     * Optional outside callback, run after the fragment's own handling of a customer row click.
     */
    private Runnable2<BaseAdapterEx<?>, CustomerEntity> mOnCustomerClickListener;

    @Override
    public void afterTextChanged(Editable s) {
        // Trimmed so leading or trailing spaces do not change the match; the visibility of the
        // organization list decides which adapter is filtered.
        String s1 = s.toString().trim();
        if(listview_organzation.getVisibility()==View.VISIBLE) {
            //机构的View显示，则过滤机构数据
            mInnerAdapter.filter(s1);
        }else{
            //客户的View显示，则过滤客户数据
            getWorkByAdapter().filter(new CustomerListSearchOptionsV2(s1));
        }
    }

    /**
     * An empty list is ignored, leaving the previous organization items in place.
     */
    private void changeAdapterOriginData(List<ITreeNode> childs) {
        if(childs.isEmpty())return;
        mInnerAdapter.setOriginalItems(childs);
        mInnerAdapter.refresh();
    }

    /**
     * 改变客户的Adapter数据
     * @param curOrgID
     */
    private void changeCustomerAdapterList(String curOrgID) {
        // Each downloaded organization has its own database file named by its org id; without that
        // file both lists are hidden and only the empty view is shown.
        if(!VSfaApplication.getInstance().getDatabasePath(curOrgID).exists()) {
            changeListViewVisility(View.GONE,View.GONE);
            //这里需要加空页面
            mEmptyScrollView.setVisibility(View.VISIBLE);
            return;
        }
        // The helper is opened for each call and closed on every exit path below once querying is
        // done.
        OrganizatioinDownDBOpenHelper organizatioinDownDBOpenHelper = new OrganizatioinDownDBOpenHelper(getContext(), curOrgID, "");
        String tableExsitSql = getString(R.string.sql_exsit_table);
        String customer_table_name = "Customers";
        // The existence query from sql_exsit_table is formatted with the table name, and its
        // result is read as an int with 0 as the default, so a missing or non-numeric answer
        // counts as no table.
        int org_table_size = Utils.obj2int(organizatioinDownDBOpenHelper.getString(String.format(tableExsitSql,customer_table_name)),0);

        if(org_table_size==0){
            // 客户表不存在
            changeListViewVisility(View.GONE, View.GONE);
            mEmptyScrollView.setVisibility(View.VISIBLE);
            organizatioinDownDBOpenHelper.close();
            return;
        }
        String sSQL_getAllCustomer = "select * from "+customer_table_name;
        List<ContentValues> customerModels = organizatioinDownDBOpenHelper.getList(sSQL_getAllCustomer);
        // An existing but empty Customers table is handled the same way as a missing one.
        if(customerModels.size()==0){
            changeListViewVisility(View.GONE, View.GONE);
            mEmptyScrollView.setVisibility(View.VISIBLE);
            organizatioinDownDBOpenHelper.close();
            return;
        }
        // Closed before building entities, because everything after this works on the in-memory
        // ContentValues.
        organizatioinDownDBOpenHelper.close();
        mEmptyScrollView.setVisibility(View.GONE);

        // Fee check info is fetched once outside the loop and read only when the fee check count
        // is enabled.
        final HashMap<String, WebApi4CustomerFeeCheck.CustomerInfo> cusIdAndInfoMap = WebApi4CustomerFeeCheck.getCusIdAndInfoMap();
        List<CustomerEntity> customerEntityList = new ArrayList<>(customerModels.size());
        // Keyed by TID so changeCustomerStatu can find entities directly; if two rows share a TID,
        // the map keeps the later one while the list keeps both.
        HashMap<String,CustomerEntity> customerEntityHashMap = new HashMap<>(customerModels.size());
        for (ContentValues values : customerModels) {
            CustomerEntity entity = new CustomerEntity();
            entity.setValues(values);
            entity.setCurrentLocation(mLocation);
            // PersonInCharge is stored as JSON array text; valueOfNoNull turns a missing value
            // into a string before parsing.
            entity.PersonInCharge = JsonUtils.fromJson(TextUtils.valueOfNoNull(values.get("PersonInCharge")), String[].class);

            if(CM01_LesseeCM.isShowFeeCheckCount()){
                // The flags are "1" or null, so customers without fee info carry no value for
                // these keys.
                entity.setValue("IsFeeCustomer", WebApi4CustomerFeeCheck.isFee(cusIdAndInfoMap, entity.getTID()) ? "1": null );
                entity.setValue("FeeExecuteCheckCount", WebApi4CustomerFeeCheck.isFeeChecked(cusIdAndInfoMap, entity.getTID()) ? "1" : null );
            }
            customerEntityList.add(entity);
            customerEntityHashMap.put(entity.getTID(), entity);
        }

        // Visit status must be applied before the adapter gets the list, so that visited customers
        // sit at the end and the one being visited at the front.
        changeCustomerStatu(customerEntityList,customerEntityHashMap);

        getWorkByAdapter().setOriginalItems(customerEntityList);
        getWorkByAdapter().refresh();
        // The distance sort runs only when a location is known; otherwise the order from
        // changeCustomerStatu stands until a fix arrives.
        if(mLocation !=null) {
            onReceivedValidLocationAndSort(customerEntityList, getWorkByAdapter());
        }
        // Shows the customer list and hides the organization list; changeListViewVisility also
        // sets the empty view from the adapter's content.
        changeListViewVisility(View.GONE,View.VISIBLE);

        changeTitleBarCount(customerEntityList.size());
        if(BUManager.isEnableSearchAndShowBuTag()) {//判断是否启用BU功能模块
            // BU tags arrive asynchronously, and the callback refreshes the adapter so the tags
            // appear.
            BUManager.requestCustomerIdAndBuTagListMap(requireContext(), customerEntityList, () -> getWorkByAdapter().refresh());}
    }


    /**
     * Reorders the list in place. Customers already visited under this template get status 3 and
     * move to the end; the customer currently being visited gets status 1 and moves to the front.
     * Example: [A,B,C] with B visited and C visiting becomes [A,C,B] after the move, then [C,A,B].
     */
    private void changeCustomerStatu(List<CustomerEntity> customerEntityList, HashMap<String,CustomerEntity> customerEntityHashMap){
        List<CustomerEntity> customerEntityListRemove = new ArrayList<>();
        List<CustomerEntity> customerEntityListAdd = new ArrayList<>();
        if(mMS137_WorkTemplateEntity != null) {
            //获得已拜访的客户
            List<CustomerEntity> visitedCustomerList = new CustomerEntity.CustomerDao(getContext()).getVisitedCustomerList(mMS137_WorkTemplateEntity.getTID());

            if(visitedCustomerList.size() > 0){
                for (CustomerEntity customerEntity : visitedCustomerList) {
                    // Visited customers that are not in this organization's list are skipped.
                    CustomerEntity source = customerEntityHashMap.get(customerEntity.getTID());
                    if(source == null){
                        continue;
                    }
                    source.setTenDayVisitCount(customerEntity.getTenDayVisitCount());
                    source.setPrevCodeCount(customerEntity.getPrevCodeCount());
                    source.setTargetScore(customerEntity.getTargetScore());
                    source.setMaxScore(customerEntity.getMaxScore());

                    // Status code 3 means visited, and the sort comparator in
                    // onReceivedValidLocationAndSort also keeps it last.
                    source.setVisitStatusCodeString(String.valueOf(3));
                    if(!customerEntityListRemove.contains(source)) {//避免重复
                        customerEntityListRemove.add(source);
                        customerEntityListAdd.add(source);
                    }
                }
            }
        }

        //移除数据
        if(customerEntityListRemove.size() > 0) {
            // removeAll followed by addAll moves the visited entries to the end in the order of
            // the visited list.
            customerEntityList.removeAll(customerEntityListRemove);
        }

        //将已拜访的放在list的后面
        if(customerEntityListAdd.size() > 0){
            customerEntityList.addAll(customerEntityListAdd);
        }

        //当前拜访的客户
        String tid = mMS137_WorkTemplateEntity_TID;
        // The visiting customer comes from the work-step state keyed by the template TID; without
        // a template there is none.
        CustomerEntity visitingCustomerEntity = tid == null ? null : WorkStepVisitingCustomerState.getVisitingCustomerEntityByMs137Id(tid);
        if(visitingCustomerEntity != null){
            CustomerEntity customerEntity = customerEntityHashMap.get(visitingCustomerEntity.getTID());
            if(customerEntity != null) {
                customerEntity.setVisitStatusCodeString(String.valueOf(1));
                customerEntityList.remove(customerEntity);
                customerEntityList.add(0,customerEntity);//正在拜访的放在前面
            }else{
                // A visiting customer missing from this organization's data is still put at the
                // front with status 1, so it stays reachable.
                visitingCustomerEntity.setVisitStatusCodeString(String.valueOf(1));
                customerEntityList.add(0,visitingCustomerEntity);//正在拜访的放在前面
            }
        }
    }

    /**
     * The first argument sets the organization list's visibility. The second sets the customer
     * list, the map and filter buttons, the empty view and pull-to-refresh. Pull-to-refresh only
     * re-requests location for the distance sort, so it is enabled only while customers are shown.
     */
    private void changeListViewVisility(int listOrganzationVisable,int listViewVisable) {

        listview_organzation.setVisibility(listOrganzationVisable);
        listview_customer.setVisibility(listViewVisable);
        imgBtnThree.setVisibility(listViewVisable);
        imgBtnTwo.setVisibility(listViewVisable);
        if(listViewVisable == View.VISIBLE){
            // Callers that set mEmptyScrollView after this call override the value chosen here.
            mEmptyScrollView.setVisibility(getWorkByAdapter().isEmpty() ? View.VISIBLE : View.GONE);
            mSwipeRefreshLayout.setEnabled(true);
        }else{
            mEmptyScrollView.setVisibility(View.GONE);
            mSwipeRefreshLayout.setEnabled(false);
        }
    }

    /**
     * Gives the last breadcrumb child the highlighted underline background and every earlier
     * child, separators included, the unchecked background.
     */
    private void changeTitle(){
        for (int i = 0; i < linearContain.getChildCount(); i++) {
            View view = linearContain.getChildAt(i);
            if(i == linearContain.getChildCount()-1)
                view.setBackgroundResource(R.drawable.title_txv_white_solid_with_bottom_line_green);
            else if(i<linearContain.getChildCount()-1)
                view.setBackgroundResource(R.drawable.work_radio_unchecked);
        }
    }

    /**
     * Updates the count of title bar index 1 only when hosted by WorkType04MainVisitActivity;
     * callers pass 0 while organizations are being browsed.
     */
    private void changeTitleBarCount(int count) {
        if(getActivity() instanceof WorkType04MainVisitActivity)
            ((WorkType04MainVisitActivity)getActivity()).changeTitleBarCount(1,count);
    }

    /**
     * Builds one breadcrumb item; the node is stored as the view's tag so the click handler can
     * find the item's position by node ID.
     */
    private View createChildView(final ITreeNode entity) {
        View view = mInflater.inflate(R.layout.work_manager_down_oragranzation_title_item, null,false);
        final TextView txtOrgName = (TextView) view.findViewById(R.id.txvOrgName);
        txtOrgName.setText(entity.getName());
        view.setTag(entity);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ITreeNode data = (ITreeNode) v.getTag();
                // The position is found by node ID, not by view identity; separators have no tag
                // and are skipped, and -1 means not found.
                int clickPosition = -1;
                for (int i = 0; i < linearContain.getChildCount(); i++) {
                    ITreeNode tag = (ITreeNode) linearContain.getChildAt(i).getTag();
                    if(tag!=null&&tag.getID().equals(data.getID())){
                        clickPosition = i;
                        break;
                    }
                }
                if(clickPosition==-1)
                    return;
                // Clicking the current (last) crumb does nothing.
                if(clickPosition==linearContain.getChildCount()-1)
                    return;
                mClickLeaf= null;
                // Removes everything after the clicked crumb, separators included. Example: with
                // [Root, ic, A, ic, B], clicking Root (position 0) removes 5-1-0 = 4 views
                // starting at position 1.
                linearContain.removeViews(clickPosition + 1, linearContain.getChildCount() - 1 - clickPosition);//移除点击项之后的所有view

                v.setBackgroundResource(R.drawable.title_txv_white_solid_with_bottom_line_green);
                List<ITreeNode> childs = data.getChilds();
                // A node without children only shows a toast; the crumbs after it have already
                // been removed at this point.
                if(childs!=null&&!childs.isEmpty()){
                    changeAdapterOriginData(childs);
                    changeListViewVisility(View.VISIBLE,View.GONE);
                    mEmptyScrollView.setVisibility(View.GONE);
                    changeTitleBarCount(0);
                }else{
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1389));
                }
            }
        });
        return view;
    }

    /**
     * Separator icon placed between breadcrumb items; it has no tag, so breadcrumb click lookups
     * pass over it.
     */
    private View createICView(){
        @SuppressLint("InflateParams") View icView = mInflater.inflate(R.layout.work_org_ic, null, false);
        return icView;
    }

    /**
     * Depth-first search. Only nodes whose child list is null are compared with nodeId, and every
     * other node is searched through its children. A node with an empty child list returns null.
     */
    private ITreeNode findNodeFromRootTree(ITreeNode rootOfTree, String nodeId) {
        List<ITreeNode> childs = rootOfTree.getChilds();
        if(childs==null){
            if(rootOfTree.getID().equals(nodeId)){
                return rootOfTree;
            }else{
                return null;
            }
        }
        for (ITreeNode iTreeNode : childs) {
            ITreeNode tempNode = findNodeFromRootTree(iTreeNode, nodeId);
            if(tempNode!=null&&tempNode.getID().equals(nodeId)){
                return tempNode;
            }
        }
        return null;
    }

    /**
     * Follows parent links recursively and returns the node first, then its ancestors up to the
     * root. Example: leaf C under B under root A gives [C,B,A], and callers walk it backwards to
     * build the crumbs from the root.
     */
    private List<ITreeNodeEx> findParentNode(ITreeNodeEx nodeEx) {
        List<ITreeNodeEx> list = new ArrayList<>();
        if(nodeEx.getParentNode()==null){
            list.add(nodeEx);
            return list;
        }else{
            list.add(nodeEx);
            list.addAll(findParentNode(nodeEx.getParentNode()));
            return list;
        }
    }

    /**
     * Returns null when no template TID is known; otherwise it builds a new WorkStepState from the
     * TID on each call.
     */
    @Nullable
    private WorkStepState getLastWorkStepState() {
        if(TextUtils.isEmpty(mMS137_WorkTemplateEntity_TID))return null;
        return new WorkStepState(mMS137_WorkTemplateEntity_TID);
    }

    /**
     * Parsed from the fragment arguments in onCreateViewEx; its TID is cached in the field below
     * for the click and status paths.
     */
    @Nullable
    protected MS137_WorkTemplateEntity mMS137_WorkTemplateEntity;
    @Nullable
    private String mMS137_WorkTemplateEntity_TID;

    /**
     * Returns the root of the downloaded organization tree. When nothing has been downloaded, it
     * builds a childless node from the last login org ID and that org's selected name, so callers
     * go straight to that org's customer list.
     */
    private ITreeNode getPersonRootOrganEntity() {
        List<ManagerDownOrganizationEntity> managerHadDownOrganizationTree = new ManagerDownOrganizationEntity.Dao(getActivity()).getManagerHadDownOrganizationTree();
        ITreeNode node = null;
        if(managerHadDownOrganizationTree.size()>0) {
            // The last element of the downloaded tree list is taken as the root.
            node = managerHadDownOrganizationTree.get(managerHadDownOrganizationTree.size() - 1);

        }else{//当没有下载组织机构时
            String lastLoginId = VSfaConfig.getLastLoginEntity().getOrgID();
            String selectedOrgName = MS03_OrganizationEntity.DAO.getSelectedOrgName(lastLoginId);
            ManagerDownOrganizationEntity entity = new ManagerDownOrganizationEntity();
            entity.setID(lastLoginId);
            entity.setName(selectedOrgName);
            node = entity;
        }
        return node;
    }

    /**
     * Created lazily. Its filter listener pushes the filtered count to the title bar, so the count
     * follows searches and filter-dialog choices.
     */
    private CustomerListNearbyAdapter getWorkByAdapter() {
        if(mWorkByAdapter==null){
            mWorkByAdapter = new CustomerListNearbyAdapter(getActivity(),new ArrayList<CustomerEntity>());
            mWorkByAdapter.setFilterListener(new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    WorkType04OffLineFragment.this.changeTitleBarCount(count);
                }
            });
        }
        return mWorkByAdapter;
    }

    public void setWorkByAdapter(CustomerListNearbyAdapter workByAdapter) {
        this.mWorkByAdapter = workByAdapter;
    }

    /**
     * Binds buttons, search box, pull-to-refresh and both lists to fields. It must run before
     * createChildView or changeListViewVisility, which use the fields set here.
     */
    private void initView(View view,ITreeNode manangerTreeNodeEntity) {

        ImageButtonEx imgBtnOne = view.findViewById(R.id.imgBtnOne);//下载
        imgBtnOne.setImageResource(R.drawable.ic_download_dark);
        imgBtnOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards this fragment's arguments so the download screen gets the same template
                // context; its result comes back to onActivityResult under the request code.
                Intent intent = new Intent(getContext(),ManagerDownByOrganizationActivity.class);
                if(getArguments()!=null)
                    intent.putExtras(getArguments());
                WorkType04OffLineFragment.this.startActivityForResult(intent, START_INTENT_OF_REQUEST_CODE);
            }
        });
        imgBtnTwo = (ImageButton) view.findViewById(R.id.imgBtnTwo);//地图
        imgBtnTwo.setImageResource(R.drawable.ic_baidumap_dark);
        // The map and filter buttons start hidden until changeListViewVisility shows the customer
        // list.
        imgBtnTwo.setVisibility(View.GONE);
        imgBtnTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map receives the currently filtered items. Tapping a customer there goes
                // through the same visit-start path as a list click, but mOnCustomerClickListener
                // is not run.
                CustomerMapActivity.start(getContext(), getWorkByAdapter().getItems(),
                        new CustomerMapCallBack() {
                            @Override
                            public void onCustomerClick(@NonNull CustomerEntity entity) {
                                WorkType04OffLineFragment.this.onItemClickOfCustomerAdapter(entity);
                            }
                            @Override
                            public List<CustomerEntity> onCustomerListNeedRefresh() {
                                return getWorkByAdapter().getItems();
                            }
                        });
            }
        });
        imgBtnThree = (ImageButton) view.findViewById(R.id.imgBtnThree);//筛选
        imgBtnThree.setImageResource(R.drawable.ic_filtrate_dark);
        imgBtnThree.setVisibility(View.GONE);
        imgBtnThree.setOnClickListener(new View.OnClickListener() {

            // Created on the first click and kept in this listener for later clicks.
            private CustomerListSearchDialogV2 mCustomerListSearchOptionDialog;

            @Override
            public void onClick(View v) {
                if (mCustomerListSearchOptionDialog == null) {
                    mCustomerListSearchOptionDialog = new CustomerListSearchDialogV2(getContext(), new CustomerListSearchDialogV2.InterfaceForDialog() {
                        @Override
                        public void onSure(CustomerListSearchOptionsV2 options) {
                            if (getWorkByAdapter() != null)
                                getWorkByAdapter().filter(options);
                        }
                    });
                }
                // The dialog is given the unfiltered original items.
                mCustomerListSearchOptionDialog.show(getWorkByAdapter().getOriginaItems());
            }
        });

        linearContain = (LinearLayout) view.findViewById(R.id.linearContain);
        edtSearch = (EditText) view.findViewById(R.id.edtSearch);
        // The fragment itself is the text watcher; only afterTextChanged does any work.
        edtSearch.addTextChangedListener(this);
        edtSearch.setHint(TextUtils.getString(R.string.a1014));
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh re-requests location after the permission prompt; the spinner is
                // stopped in the sort task's onPostExecute.
                PermissionUtils.showResonTipsThenRequestPermissions(getContext(), () -> mBaiduLocation.beginGetLocation(VSfaConfig.getGPSConfig().getBasePrecision(), WorkType04OffLineFragment.this), "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
            }
        });
        listview_organzation = (ListView) view.findViewById(R.id.listView);
        // A null child list is replaced by an empty list so the adapter always gets a list.
        mInnerAdapter = new InnerAdapter(getContext(),manangerTreeNodeEntity.getChilds()!=null?manangerTreeNodeEntity.getChilds():new ArrayList<ITreeNode>());
        listview_organzation.setAdapter(mInnerAdapter);
        listview_organzation.setOnItemClickListener(this);
        listview_customer = (ListView) view.findViewById(R.id.listview_customer);

        listview_customer.setAdapter(getWorkByAdapter());
        // Both lists share this fragment as click listener, and onItemClick dispatches by adapter
        // type.
        listview_customer.setOnItemClickListener(this);

        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(listview_customer, mSwipeRefreshLayout);

        mEmptyScrollView = (ScrollView) view.findViewById(R.id.empty);
    }

    /**
     * Handles the return from the download screen. Result 99 carries an org id to open directly:
     * it rebuilds the breadcrumb from the root down to that node and loads the node's customers.
     * RESULT_OK rebuilds the view from the root.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //当从下载随手查下载组织机构之后
        if(requestCode == START_INTENT_OF_REQUEST_CODE){
            if (resultCode == 99) {//这个是下载之后立即拜访的
                String extraKey = "\u7acb\u5373\u62dc\u8bbf\u9009\u4e2d\u8282\u70b9\u7684key";
                String orgId = data.getStringExtra(extraKey);
                // If the same leaf is already shown, nothing is rebuilt.
                if(mClickLeaf !=null&&mClickLeaf.getID().equals(orgId))
                    return;
                mClickLeaf = null;
                linearContain.removeAllViews();
                ITreeNode personRootOrganEntity = getPersonRootOrganEntity();
                // The search starts from the current root. If the id is not found, the breadcrumb
                // stays empty because removeAllViews has already run.
                ITreeNodeEx node = (ITreeNodeEx) findNodeFromRootTree((ITreeNodeEx) personRootOrganEntity, orgId);
                if(node!=null){
                    List<ITreeNodeEx> list = findParentNode(node);
                    // Walks from the root (last index) down to the node (index 0) and adds a
                    // separator after each crumb except the last. Example: [C,B,A] yields A, ic,
                    // B, ic, C.
                    for (int i = list.size()-1; i >= 0; i--) {
                        ITreeNodeEx itemEntity = list.get(i);
                        View childView = createChildView(itemEntity);
                        linearContain.addView(childView,mLayoutParams);
                        if(i==0){
                            break;
                        }
                        View createICView = createICView();
                        linearContain.addView(createICView,mLayoutParams);
                    }
                    changeTitle();
                    changeTitleBarCount(0);

                    changeCustomerAdapterList(orgId);
                    // mClickLeaf is set after loading, so a later result 99 for the same org
                    // returns early.
                    mClickLeaf = (ITreeNode) list.get(0);
                }
            }else if(resultCode== Activity.RESULT_OK){//若果正常下载了之后
                ITreeNode personRootOrganEntity = getPersonRootOrganEntity();
                // A root without children shows its customers directly, and the breadcrumb is left
                // as it is in this branch.
                if((List) personRootOrganEntity.getChilds() == null || personRootOrganEntity.getChilds().size() == 0){
                    changeCustomerAdapterList(personRootOrganEntity.getID().toString());
                }else {
                    linearContain.removeAllViews();
                    View childView = createChildView(personRootOrganEntity);
                    // Sets gravity on the shared params before the root crumb is added.
                    mLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                    linearContain.addView(childView, mLayoutParams);
                    mInnerAdapter.setOriginalItems(personRootOrganEntity.getChilds() == null ? new ArrayList<ITreeNode>() : personRootOrganEntity.getChilds());
                    mInnerAdapter.refresh();

                    changeListViewVisility(View.VISIBLE, View.GONE);
                    // 判断是否可以显示下级列表
                    if (personRootOrganEntity.getChilds() == null || personRootOrganEntity.getChilds().size() == 0) {
                        mEmptyScrollView.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyScrollView.setVisibility(View.GONE);
                    }
                    changeTitleBarCount(0);
                }
            }
        }
    }

    /**
     * Order matters: parse the template, inflate, start location, get the root, call initView, add
     * the root crumb, then choose the first list. The crumb and list calls rely on fields set by
     * initView.
     */
    @Nullable
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        //当前工作模版
        mMS137_WorkTemplateEntity = getArguments() == null ? null : JsonUtils.fromJson(getArguments().getString("\u5f53\u524d\u5de5\u4f5c\u6a21\u7248Entity\u5bf9\u5e94\u7684JSON"),MS137_WorkTemplateEntity.class);
        if (mMS137_WorkTemplateEntity != null) {
            mMS137_WorkTemplateEntity_TID = mMS137_WorkTemplateEntity.getTID();
        }

        View view = inflater.inflate(R.layout.work_type_04_off_line_visit, container, false);
        mBaiduLocation = new BaiduLocation(getActivity());
        // Error toasts follow the GPS detail setting.
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        // The first request uses a new GPSConfigEntity's base precision, while pull-to-refresh
        // uses the precision from VSfaConfig.getGPSConfig().
        PermissionUtils.showResonTipsThenRequestPermissions(getContext(),() -> mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(), WorkType04OffLineFragment.this),"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        ITreeNode personRootOrganEntity = getPersonRootOrganEntity();
        initView(view,personRootOrganEntity);
        View chidlView = createChildView(personRootOrganEntity);
        mLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        linearContain.addView(chidlView, mLayoutParams);
        //判断是否可以显示下级列表
        if ((personRootOrganEntity.getChilds() == null || personRootOrganEntity.getChilds().isEmpty())) {
            changeCustomerAdapterList(personRootOrganEntity.getID().toString());
        } else {
            changeListViewVisility(View.VISIBLE, View.GONE);
        }
        return view;
    }

    /**
     * Routes the click by adapter type: organization rows drill down, customer rows start a visit.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(parent.getAdapter() instanceof InnerAdapter){
            onItemClickOfOrgAdapter(((InnerAdapter) parent.getAdapter()).getItem(position));
        }else if(parent.getAdapter() instanceof CustomerListNearbyAdapter){
            CustomerEntity customerEntity = (CustomerEntity) parent.getAdapter().getItem(position);
            onItemClickOfCustomerAdapter(customerEntity);
            if(mOnCustomerClickListener != null){
                // Runs after the fragment's own handling, even when that handling only showed a
                // warning.
                mOnCustomerClickListener.run((BaseAdapterEx<?>) parent.getAdapter(),customerEntity);
            }
        }
    }

    /**
     * Does nothing without a template. A visit is blocked while another customer's work is
     * unfinished, but tapping that same customer again continues it.
     */
    private void onItemClickOfCustomerAdapter(CustomerEntity customerEntity) {
        if(mMS137_WorkTemplateEntity_TID == null)return;
        WorkStepState workStepState = getLastWorkStepState();
        if(workStepState!=null&&!TextUtils.isEmpty(workStepState.getLastVisitCustomerID())
                && !customerEntity.getTID().equals(workStepState.getLastVisitCustomerID())) {//有未完成的工作(提示:有待完成的工作，请先完成!
            AlertDialogActivity.showOkMessageBox(getActivity(), R.string.title_warning,
                    getString(R.string.info_ExistUnFinishedWorkMsg, workStepState.getLastVisitCustomerName()));
        }else{
            // The org id is recorded only when a leaf was chosen. A childless root opened from
            // onCreateViewEx leaves mClickLeaf null.
            if(mClickLeaf != null){
                WorkStepVisitingCustomerState workStepVisitingCustomerState = new WorkStepVisitingCustomerState(mMS137_WorkTemplateEntity_TID);
                workStepVisitingCustomerState.setOrgId(mClickLeaf.getID().toString());
            }
            WorkStepManagerActivity.start(this,getArguments(), mMS137_WorkTemplateEntity_TID,customerEntity);
        }
    }

    /**
     * For a childless node, loads its customers and appends a separator and its crumb. For a node
     * with children, appends the crumb and lists the children. In both cases changeTitle
     * highlights the new last crumb.
     */
    private void onItemClickOfOrgAdapter(@Nullable ITreeNode node) {
        if(node == null)return;
        List<ITreeNode> childs = node.getChilds();
        if(childs==null||childs.isEmpty()){
            changeCustomerAdapterList(node.getID().toString());
            // Remembered for recording the visit's org id and for the same-org check in
            // onActivityResult.
            mClickLeaf = node;
            View childView = createChildView(node);
            View createICView = createICView();
            linearContain.addView(createICView,mLayoutParams);
            linearContain.addView(childView,mLayoutParams);
            changeTitle();
        }else{
            mClickLeaf = null;
            View childView = createChildView(node);
            View createICView = createICView();
            linearContain.addView(createICView,mLayoutParams);
            linearContain.addView(childView,mLayoutParams);
            changeTitle();
            changeAdapterOriginData(childs);
            changeTitleBarCount(0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onPause() {
        // Stops location updates while the fragment is paused.
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onPause();
    }

    @Override
    public void onReceivedValidLocation(Object sender, LocationEx location) {
        if(location == null || location.getLatitude() == 0 || location.getLongitude() == 0)// 注意：即使获取到了坐标，也有可能是(0,0)
            return;
        mLocation = location;
        // Updates stop after the first valid fix, so pull-to-refresh has to start a new request.
        BaiduLocation.closeSilently(mBaiduLocation);

        onReceivedValidLocationAndSort(getWorkByAdapter().getOriginaItems(),getWorkByAdapter());
    }

    /**
     * Sorts on a background thread, then replaces the adapter's original items and refilters so
     * the current search is kept.
     */
    @SuppressLint("StaticFieldLeak")
    private void onReceivedValidLocationAndSort(final List<CustomerEntity> customerEntityList,final CustomerListNearbyAdapter customerListNearbyAdapter){
        if((customerEntityList == null) || customerEntityList.isEmpty()) return;
        new ParallelAsyncTask<Void,Void,List<CustomerEntity>>() {
            @Override
            protected List<CustomerEntity> doInBackground(Void... voids) {
                try {
                    // Sorts a copy so the list passed in is not reordered; the entities themselves
                    // are shared.
                    ArrayList<CustomerEntity> tempList = new ArrayList<>(customerEntityList);
                    for (CustomerEntity customerEntity : tempList) {
                        // Updating each entity's location makes getDistance use the current fix.
                        customerEntity.setCurrentLocation(mLocation);
                    }
                    //排序
                    Collections.sort(tempList, new Comparator<CustomerEntity>() {

                        @Override
                        public int compare(CustomerEntity leftEntity, CustomerEntity rightEntity) {
                            // Status 1 comes first and status 3 last; everything else is ordered
                            // by distance ascending, with -1 (unknown) treated as the largest.
                            // Example: distances 500, -1, 120 sort as 120, 500, -1.
                            if (leftEntity.getVisitStatusCode() == 1 && rightEntity.getVisitStatusCode() != 1)
                                return -1;
                            if (rightEntity.getVisitStatusCode() == 1 && leftEntity.getVisitStatusCode() != 1)
                                return 1;
                            if (leftEntity.getVisitStatusCode() == 3 && rightEntity.getVisitStatusCode() != 3)
                                return 1;
                            if (rightEntity.getVisitStatusCode() == 3 && leftEntity.getVisitStatusCode() != 3)
                                return -1;
                            final double leftDistance = leftEntity.getDistance();
                            final double rightDistance = rightEntity.getDistance();
                            // Equal distances, including both unknown, compare as 0, so their
                            // relative order is unchanged.
                            if (leftDistance == rightDistance) {
                                return 0;
                            } else {
                                return (leftDistance == -1 ? Double.MAX_VALUE : leftDistance) > (rightDistance == -1 ? Double.MAX_VALUE : rightDistance) ? 1 : -1;
                            }
                        }
                    });
                    return tempList;
                } catch (Exception ex) {
                    LogEx.e("DownloadCustomerActivity", ex);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<CustomerEntity> customerEntityList) {
                if (customerEntityList != null) {
                    customerListNearbyAdapter.setOriginalItems(customerEntityList);
                    customerListNearbyAdapter.refilter();
                }
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }.execute();
    }

    public void setOnCustomerClickListener(Runnable2<BaseAdapterEx<?>, CustomerEntity> customerEntityRunnable2) {
        mOnCustomerClickListener = customerEntityRunnable2;
    }

    /**
     * Organization list adapter; each row shows a node's name, and filtering matches the search
     * text against names.
     */
    public static class InnerAdapter extends BaseAdapterEx2<ITreeNode>{

        public InnerAdapter(Context context, List<ITreeNode> items) {
            super(context, R.layout.work_type_04_off_line_visit_item, items);
        }

        @Override
        public View getView(int position, @NonNull View convertView, ViewGroup parent, @NonNull ITreeNode item) {
            // The row layout's root view is a TextView, so the recycled view is used directly.
            final TextView txv = (TextView) convertView;
            txv.setText(item.getName());
            return convertView;
        }

        @Override
        protected List<ITreeNode> performFiltering(@NonNull List<ITreeNode> originaItems, CharSequence oConstraint, Object... options) {
            // An empty query returns the full list; otherwise names are kept when they contain the
            // query, with case counted.
            if(TextUtils.isEmpty(oConstraint))return originaItems;
            List<ITreeNode> returnList = new ArrayList<>();
            for (ITreeNode node : originaItems) {
                String name = node.getName().toString();
                if(name.contains(oConstraint)){
                    returnList.add(node);
                }
            }
            return returnList;
        }
    }
}
