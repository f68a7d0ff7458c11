/*
 * Shows the organization tree that was downloaded for offline use as a breadcrumb bar above a list
 * of child nodes, and lets the user drill down until a node with no children, whose customers are
 * then read from a local database file named after that node's ID. The breadcrumb views in
 * linearContain, mClickLeaf, mLocation and the lazily built customer adapter are shared by the
 * click, search, download-result and location callbacks. Only one of the two lists is visible at a
 * time, and that choice decides what the search box filters. Once a location fix arrives, the
 * customers are re-sorted by distance on a background task.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.Manifest;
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

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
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
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v003v.component.ITreeNode;
import net.fentalio.vsfa.v003v.component.ITreeNodeEx;
import net.fentalio.vsfa.v031v.worktemplate.type04.ManagerDownByOrganizationActivity;
import net.fentalio.vsfa.v031v.worktemplate.type04.ManagerDownOrganizationEntity;
import net.fentalio.vsfa.v031v.worktemplate.type04.OrganizatioinDownDBOpenHelper;
import net.fentalio.vsfa.v031v.worktemplate.type04.WebApi4CustomerFeeCheck;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapActivity;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapCallBack;
import net.fentalio.vsfa.v134v.bu.BUManager;

/**
 * This one instance is the item-click listener for both lists, the text watcher for the search box
 * and the receiver of location fixes from mBaiduLocation.
 */
public class CustomerListOfflineFragment extends VSfaBaseFragment implements AdapterView.OnItemClickListener, TextWatcher, LocationReceivedListener {
	/**
	 * Request code for the download screen. onActivityResult only reacts to this code.
	 */
	public static final int START_INTENT_OF_REQUEST_CODE = 100;
	public BaiduLocation mBaiduLocation;
	/**
	 * These params are shared by every breadcrumb and arrow view. Their gravity is set to
	 * center-vertical before the first view is added.
	 */
	public final LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
	public LinearLayout linearContain;
	public EditText edtSearch;
	public ListView listview_organzation;
	public ListView listview_customer;
	/**
	 * The node with no children whose customers are on screen, or null while child organizations
	 * are listed. Result code 99 uses it to skip a reload when the same node comes back.
	 */
	public ITreeNode mClickLeaf;
	public SwipeRefreshLayout mSwipeRefreshLayout;
	public ImageButton imgBtnTwo;
	public ImageButton imgBtnThree;
	public ScrollView mEmptyScrollView;
	public LayoutInflater mInflater;
	public InnerAdapter mInnerAdapter;
	/**
	 * Starts as the last known location and is replaced by each valid fix. It is stamped on every
	 * customer so that distances can be computed.
	 */
	public LocationEx mLocation = LocationManager.getLastLocation();
	/**
	 * Receives customer taps from the list and from the map screen.
	 */
	public Runnable2<BaseAdapterEx<?>, CustomerEntity> mOnCustomerClickListener;

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// The text is trimmed, then sent to the organization adapter as a name substring, or to
		// the customer adapter as search options, depending on which list is visible.
		String filterText = s.toString().trim();
		if(listview_organzation.getVisibility() == View.VISIBLE){
			mInnerAdapter.filter(filterText);
		}else{
			getWorkByAdapter().filter((new CustomerListSearchOptionsV2(filterText)));
		}
	}

	/**
	 * The row layout's root is cast straight to TextView in getView, so that layout must have a
	 * TextView as its root.
	 */
	public static class InnerAdapter extends BaseAdapterEx2<ITreeNode> {
		public InnerAdapter(Context context, List<ITreeNode> list) {
			super(context, R.layout.work_type_04_off_line_visit_item, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup,ITreeNode entity) {
			((TextView)convertView).setText(entity.getName());
			return convertView;
		}
		@Override
		public List<ITreeNode> performFiltering(List<ITreeNode> originalItemList,CharSequence constraint, Object... filterArgs) {
			// An empty constraint returns the full list. Otherwise matching uses String.contains,
			// so it is case-sensitive: "Sh" keeps "Shanghai" but not "shop".
			if(TextUtils.isEmpty(constraint)){return originalItemList;}
			List<ITreeNode> mSelectionList = new ArrayList<>();
			for (ITreeNode entity:originalItemList) {
				if(entity.getName().toString().contains(constraint)) {
					mSelectionList.add(entity);
				}
			}
			return mSelectionList;
		}
	}

	@Override
	public View onCreateViewEx(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The inflater is kept because createChildView and createICView inflate with it later.
		mInflater = inflater;
		View rootView = inflater.inflate(R.layout.work_type_04_off_line_visit,container, false);

		mBaiduLocation = new BaiduLocation(this.getActivity());
		mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
		// Location is requested only after the permission prompt. Fixes arrive in
		// onReceivedValidLocation.
		PermissionUtils.showResonTipsThenRequestPermissions(getContext(),()->mBaiduLocation.beginGetLocation(VSfaConfig.getGPSConfig().getBasePrecision(), CustomerListOfflineFragment.this),new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
		
		ITreeNode rootEntity = getPersonRootOrganEntity();
		//初始化控件
		initView(rootView,rootEntity);
		
		//加载根目录
		View childView = createChildView(rootEntity);
		mLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		linearContain.addView(childView,mLayoutParams);

		// A root with no children is treated as the node to load, so its customers are shown
		// directly instead of an organization list.
		List<ITreeNode> items = rootEntity.getChilds();
		if (items == null || items.isEmpty()) {
			//开始查询下载的客户
			changeCustomerAdapterList(rootEntity.getID().toString());
		}else{
			changeListViewVisility(View.VISIBLE,View.GONE);
		}
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK means the download screen finished, so the tree is read again. Result code 99
		// carries the ID of a node to jump to.
		if (requestCode == START_INTENT_OF_REQUEST_CODE) {
			switch (resultCode) {
				case Activity.RESULT_OK:
					ITreeNode rootEntity = getPersonRootOrganEntity();
					// A root with no children loads its customers right away and leaves the
					// breadcrumb bar as it was.
					if(rootEntity.getChilds() == null || rootEntity.getChilds().size() == 0){
						changeCustomerAdapterList(rootEntity.getID().toString());
						return;
					}
					linearContain.removeAllViews();
					View childView = createChildView(rootEntity);
					mLayoutParams.gravity = Gravity.CENTER_VERTICAL;
					linearContain.addView(childView,mLayoutParams);
					//改变listview的数据
					changeAdapterOriginData(rootEntity.getChilds() == null ? new ArrayList<ITreeNode>():rootEntity.getChilds());
					changeListViewVisility(View.VISIBLE,View.GONE);
					if(rootEntity.getChilds() == null || rootEntity.getChilds().size() == 0){
						mEmptyScrollView.setVisibility(View.VISIBLE);
					}else {
						mEmptyScrollView.setVisibility(View.GONE);
					}
					changeTitleBarCount(0);
					break;
				case 99:
					String id = data.getStringExtra( "立即拜访选中节点的key");
					// The same node is already shown, so nothing is rebuilt.
					if(mClickLeaf != null && mClickLeaf.getID().equals(id))
						break;
					mClickLeaf = null;
					linearContain.removeAllViews();
					ITreeNode nodeEx =  findNodeFromRootTree(getPersonRootOrganEntity(),id);
					if(nodeEx != null) {
						// The cast gives access to getParentNode. The list runs from the node up
						// to the root. Walking it backwards builds root, arrow, ..., node; for
						// example [leaf, city, root] gives root > city > leaf. The break at j == 0
						// keeps a trailing arrow from being added.
						List<ITreeNodeEx> nodes = findParentNode((ITreeNodeEx) nodeEx);
						for (int j = nodes.size() - 1; j >= 0; j--) {
							View child = createChildView(nodes.get(j));

							linearContain.addView(child,mLayoutParams);
							if(j == 0) {
								break;
							}
							View ic = createICView();
							linearContain.addView(ic,mLayoutParams);
						}
						changeTitle();
						changeTitleBarCount(0);
						changeCustomerAdapterList(id);
						// Index 0 is the found node itself, which becomes the shown node.
						mClickLeaf = nodes.get(0);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns the last entry of the downloaded tree. If nothing was downloaded, it builds a node
	 * for the login organization with no children, which callers then treat as a node to load
	 * customers for.
	 */
	private ITreeNode getPersonRootOrganEntity() {
		List<ManagerDownOrganizationEntity> list = new ManagerDownOrganizationEntity.Dao(getActivity()).getManagerHadDownOrganizationTree();
		if (list.size() > 0)
			return list.get(list.size() -1);

		String orgid = VSfaConfig.getLastLoginEntity().getOrgID();
		String orgName = MS03_OrganizationEntity.DAO.getSelectedOrgName(orgid);
		ITreeNode organEntity = new ManagerDownOrganizationEntity();
		organEntity.setID(orgid);
		organEntity.setName(orgName);
		return organEntity;
	}
	
	/**
	 * 在树中查找指定ID的节点
	 * @param rootNode
	 * @param key
	 * @return
	 */
	private ITreeNode findNodeFromRootTree(ITreeNode rootNode, String key){
		// Only a node whose child list is null is compared with the key. A node with a child list,
		// even an empty one, is only searched through. The first match in depth-first order is
		// returned.
		List<ITreeNode> childs = rootNode.getChilds();
		if(childs == null){
			if(rootNode.getID().equals(key)){
				return rootNode;
			}else{
				return null;
			}
		}else{
			for(ITreeNode child :childs){
				ITreeNode tmp = findNodeFromRootTree(child,key);
				if(tmp != null && tmp.getID().equals(key)){
					return tmp;
				}
			}
		}
		return null;
	}
	
	/**
	 * 查找节点自身及其所有父节点
	 * @param rootNode
	 * @return
	 */
	private List<ITreeNodeEx> findParentNode(ITreeNodeEx rootNode){
		// The result is ordered from the node itself up to the top ancestor. For example
		// leaf→city→root gives [leaf, city, root].
		List<ITreeNodeEx> nodes = new ArrayList<ITreeNodeEx>();
		if(rootNode.getParentNode() == null){
			nodes.add(rootNode);
			return nodes;
		}else{
			nodes.add(rootNode);
			nodes.addAll(findParentNode(rootNode.getParentNode()));
			return nodes;
		}
	}

	/**
	 * 初始化控件
	 * @param rootView
	 * @param rootEntity
	 */
	private void initView(View rootView, final ITreeNode rootEntity) {
		//点击事件
		ImageButtonEx imgBtnOne = rootView.findViewById(R.id.imgBtnOne);
		imgBtnOne.setImageResource(R.drawable.ic_download_dark);
		imgBtnOne.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The fragment arguments are forwarded to the download screen. Its result comes
				// back with request code 100.
				Intent intent = new Intent(getContext(),ManagerDownByOrganizationActivity.class);
				if(getArguments() != null){
					intent.putExtras(getArguments());
				}
				startActivityForResult(intent, START_INTENT_OF_REQUEST_CODE);
			}
		});
		imgBtnTwo = rootView.findViewById(R.id.imgBtnTwo);
		imgBtnTwo.setImageResource(R.drawable.ic_baidumap_dark);
		// The map and filter buttons stay hidden until changeListViewVisility shows the customer
		// list.
		imgBtnTwo.setVisibility(View.GONE);
		imgBtnTwo.setOnClickListener(new View.OnClickListener() {
				@Override
			public void onClick(View view) {
					// The map receives the current, possibly filtered, items. Its callback reads
					// the adapter again on refresh and sends taps to the same listener as the
					// list.
					CustomerMapActivity.start(getContext(),getWorkByAdapter().getItems(), new CustomerMapCallBack() {
						@Override
						public List<CustomerEntity> onCustomerListNeedRefresh() {
							return getWorkByAdapter().getItems();
						}

						@Override
						public void onCustomerClick(CustomerEntity customer) {
							if(mOnCustomerClickListener !=null){
								mOnCustomerClickListener.run(getWorkByAdapter(),customer);
							}
						}
					});
				}
		});
		
		imgBtnThree = rootView.findViewById(R.id.imgBtnThree);
		imgBtnThree.setImageResource(R.drawable.ic_filtrate_dark);
		imgBtnThree.setVisibility(View.GONE);
		imgBtnThree.setOnClickListener(new View.OnClickListener() {
			// The dialog is built on the first click and then reused. It is always shown the
			// unfiltered original items.
			public CustomerListSearchDialogV2 mCustomerListSearchOptionDialog;

			@Override
			public void onClick(View v) {
				if(mCustomerListSearchOptionDialog == null) {
					mCustomerListSearchOptionDialog = new CustomerListSearchDialogV2_SelectOnly(getContext(), new CustomerListSearchDialogV2.InterfaceForDialog() {
						@Override
						public void onSure(CustomerListSearchOptionsV2 filterOptions) {
							if (getWorkByAdapter() != null) {
								getWorkByAdapter().filter(filterOptions);
							}
						}
					});
				}
				mCustomerListSearchOptionDialog.show(getWorkByAdapter().getOriginaItems());
			}
		});
		//定义图标内容
		linearContain = rootView.findViewById(R.id.linearContain);
		edtSearch = rootView.findViewById(R.id.edtSearch);
		edtSearch.addTextChangedListener(this);
		edtSearch.setHint(TextUtils.getString(R.string.a1014));
		mSwipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
		// Pull-to-refresh asks for a new location. The spinner is cleared in the sort task's
		// onPostExecute.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				PermissionUtils.showResonTipsThenRequestPermissions(CustomerListOfflineFragment.this.getContext(),
						() -> mBaiduLocation.beginGetLocation(VSfaConfig.getGPSConfig().getBasePrecision(), CustomerListOfflineFragment.this),
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
			}
		});
		//树状的listview
		List<ITreeNode> items = rootEntity.getChilds() != null ?rootEntity.getChilds():new ArrayList<ITreeNode>();
        listview_organzation = rootView.findViewById(R.id.listView);
		mInnerAdapter = new InnerAdapter(getContext(),items);
		listview_organzation.setAdapter(mInnerAdapter);
		// Both lists use the same listener; onItemClick tells them apart by adapter type.
		listview_organzation.setOnItemClickListener(this);

		//listview
		listview_customer = rootView.findViewById(R.id.listview_customer);
		listview_customer.setAdapter(getWorkByAdapter());
		listview_customer.setOnItemClickListener(this);
		WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(listview_customer, mSwipeRefreshLayout);
		mEmptyScrollView= rootView.findViewById(R.id.empty);
	}

	/**
	 * In both branches an arrow is added before the new breadcrumb, so the arrow separates it from
	 * the previous one. A node with children also replaces the organization rows and resets the
	 * title count to 0.
	 */
	private void onItemClickOfOrgAdapter(ITreeNode adapterEntity)
	{
		if(adapterEntity == null)
			return;
		//添加图标和树的元素
		final List<ITreeNode> Nodes = adapterEntity.getChilds();
		
		if(Nodes == null || Nodes.isEmpty()){//说明是叶子节点
			//开始查询下载的客户
			changeCustomerAdapterList(adapterEntity.getID().toString());
			mClickLeaf = adapterEntity;
		}else{
			mClickLeaf = null;
			View childView = createChildView(adapterEntity);
			View ic = createICView();
			linearContain.addView(ic, mLayoutParams);
			linearContain.addView(childView, mLayoutParams);
			changeTitle();
			//改变listview的数据
			changeAdapterOriginData(Nodes);
			changeTitleBarCount(0);
			return;
		}
		View childView = createChildView(adapterEntity);
		View ic = createICView();
		linearContain.addView(ic, mLayoutParams);
		linearContain.addView(childView, mLayoutParams);
		
		changeTitle();
	}
	
	/**
	 * 修改标题栏各节点的背景，最后一个节点高亮
	 */
	private void changeTitle() {
		//获取最后一个孩子
		int count = linearContain.getChildCount();
		for(int i = 0; i < count; i++){
			View child = linearContain.getChildAt(i);
			//换背景
			if(i == (count - 1)){
				child.setBackgroundResource(R.drawable.title_txv_white_solid_with_bottom_line_green);
			}else{
				child.setBackgroundResource(R.drawable.work_radio_unchecked);
			}
		}
	}
	
	
	/**
	 * 创建小箭头
	 * @return
	 */
	private View createICView() {
		// Inflated without a parent; layout params come from mLayoutParams when the view is added.
		return this.mInflater.inflate(R.layout.work_org_ic, null, false);
	}
	
	/**
	 * 创建标题栏中的节点
	 */
	private View createChildView(ITreeNode adapterEntity) {

		View  itemView = this.mInflater.inflate(R.layout.work_manager_down_oragranzation_title_item, null, false);
		TextView textView = (TextView) itemView.findViewById(R.id.txvOrgName);
		textView.setText(adapterEntity.getName());
		
		//返回上一级的点击事件
		itemView.setTag(adapterEntity);
		itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mClickLeaf = null;
				ITreeNode entity = (ITreeNode) v.getTag();
				int index = -1;
				for(int i = 0; i < linearContain.getChildCount(); i++)
				{
					View view = linearContain.getChildAt(i);
					ITreeNode tag = (ITreeNode)view.getTag();
					if(tag != null && tag.getID().equals(entity.getID())){
						index = i;
						break;
					}
				}
				// Tapping the last breadcrumb, or one that cannot be found, does nothing.
				if(index == -1 || index == (linearContain.getChildCount() - 1)){//如果找不到或者为最后一个则退出
					return;
				}else{//移除掉右边所有的孩子
					// Removes every view to the right of the tapped one. With root, >, city, >,
					// leaf and city tapped at index 2, this removes 5-1-2 = 2 views starting at 3,
					// leaving root, >, city.
					linearContain.removeViews(index + 1, linearContain.getChildCount() - 1 - index);
				}

				//改变背景颜色
				v.setBackgroundResource(R.drawable.title_txv_white_solid_with_bottom_line_green);
				List<ITreeNode> childs = entity.getChilds();
				if(childs != null  && !childs.isEmpty()){
					List<ITreeNode> items = childs;
					//改变listview的数据
					changeAdapterOriginData(items);
					changeListViewVisility(View.VISIBLE,View.GONE);
					mEmptyScrollView.setVisibility(View.GONE);
					changeTitleBarCount(0);
					
				}else{
					// A node with no children only shows a toast. The breadcrumbs are already
					// trimmed and the lists are left as they were.
					ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1389));
				}
			}
		});
		
		return itemView;
	}
	
	private void changeAdapterOriginData(List<ITreeNode> childs) {
		// An empty list is ignored, so the adapter keeps its previous rows.
		if(childs.isEmpty()){
			return;
		}
		mInnerAdapter.setOriginalItems(childs);
		mInnerAdapter.refresh();
	}

	/**
	 * 从已下载的数据库读取客户并更新界面
	 * @param organizationID
	 */
	private void changeCustomerAdapterList(String organizationID) {
		// Each downloaded organization has its own database, named by its ID, in the app's
		// database folder. A missing file hides both lists and shows the empty view.
		File dbNameFile = VSfaApplication.getInstance().getDatabasePath(organizationID);
		if(!dbNameFile.exists())
		{
			changeListViewVisility(View.GONE,View.GONE);				//未下载
			mEmptyScrollView.setVisibility(View.VISIBLE);
			return;
		}
		OrganizatioinDownDBOpenHelper dbHelper = new OrganizatioinDownDBOpenHelper(getContext(), organizationID, "");
		// The SQL comes from a string resource formatted with the table name. A result of 0 is
		// treated as having no data.
		int pregnantCount = Utils.obj2int(dbHelper.getString(String.format(getString(R.string.sql_exsit_table), "Customers")), 0);
		if(pregnantCount ==0){// 没有数据
			changeListViewVisility(View.GONE,View.GONE);
			mEmptyScrollView.setVisibility(View.VISIBLE);
			dbHelper.close();
			return;
		}
		List<ContentValues>obj = dbHelper.getList("select * from Customers");
		if(obj.size()  == 0){//无数据画面处理
			changeListViewVisility(View.GONE,View.GONE);
			mEmptyScrollView.setVisibility(View.VISIBLE);
			dbHelper.close();
			return;
		}

		// The helper is closed on every path after it was opened.
		dbHelper.close();
		mEmptyScrollView.setVisibility(View.GONE);
		// The fee map is fetched once, before the loop.
		HashMap<String, WebApi4CustomerFeeCheck.CustomerInfo> cusIdAndInfoMap = WebApi4CustomerFeeCheck.getCusIdAndInfoMap();
		List<CustomerEntity> listData = new ArrayList<CustomerEntity>(obj.size());
		for (ContentValues map : obj)
		{
			CustomerEntity entity = new CustomerEntity();
			entity.setValues(map);
			entity.setCurrentLocation(mLocation);
			entity.setPersonInCharge(TextUtils.valueOfNoNull(map.get("PersonInCharge")));
			// The fee flags are set to "1" or null per customer, and only when the tenant setting
			// enables fee-check counts.
			if(CM01_LesseeCM.isShowFeeCheckCount()) {
				boolean isFeeCustomer = WebApi4CustomerFeeCheck.isFee(cusIdAndInfoMap, entity.getTID());
				entity.setValue("IsFeeCustomer",isFeeCustomer?"1":null);
				boolean isFeeChecked = WebApi4CustomerFeeCheck.isFeeChecked(cusIdAndInfoMap,entity.getTID());
				entity.setValue("FeeExecuteCheckCount",isFeeChecked?"1":null);
			}
			listData.add(entity);
		}
		// The unsorted list is shown at once. The async sort replaces the original items later.
		getWorkByAdapter().setOriginalItems(listData);
		getWorkByAdapter().refresh();
		if (mLocation != null) {
			onReceivedValidLocationAndSort(listData, getWorkByAdapter());
		}
    	// Called after setOriginalItems so that the isEmpty check inside sees the new data.
    	changeListViewVisility(View.GONE,View.VISIBLE);
		changeTitleBarCount(listData.size());
		if (BUManager.isEnableSearchAndShowBuTag()) {
			// BU tags load separately, and the adapter is refreshed when they arrive.
			BUManager.requestCustomerIdAndBuTagListMap(requireContext(), listData, ()->getWorkByAdapter().refresh());
		}
	}

	private void changeTitleBarCount(int filterSize) {
		// The count reaches the title bar only when the host is this activity type; the first
		// argument is always 1.
		if (getActivity() instanceof CustomerListOnlineOfflineSelectModeBaseActivity)
			((CustomerListOnlineOfflineSelectModeBaseActivity) getActivity()).changeTitleBarCount(1,filterSize );
	}

	public CustomerListBaseAdapter mWorkByAdapter;
	/**
	 * Created on first use, with a filter listener that puts the filtered count in the title.
	 * initView binds whatever this returns, so setWorkByAdapter only affects the list if it is
	 * called before the view is created.
	 */
	public final CustomerListBaseAdapter getWorkByAdapter() {
		if (mWorkByAdapter == null) {
			mWorkByAdapter = new CustomerListSelectOnlyAdapter(this.getActivity(), false, new ArrayList<CustomerEntity>());
			mWorkByAdapter.setFilterListener(new Filter.FilterListener() {
				@Override
				public void onFilterComplete(int count) {
					changeTitleBarCount(count);
				}
			});
		}
		return mWorkByAdapter;
	}

	private void changeListViewVisility(int listOrgVisibleOrG, int listCustomerVisibleOrG) {
		listview_organzation.setVisibility(listOrgVisibleOrG);
		listview_customer.setVisibility(listCustomerVisibleOrG);
		// The filter and map buttons follow the customer list's visibility. Pull-to-refresh is
		// enabled only while customers are shown, and the empty view then depends on whether the
		// adapter is empty.
		imgBtnThree.setVisibility(listCustomerVisibleOrG);
		imgBtnTwo.setVisibility(listCustomerVisibleOrG);
		if(listCustomerVisibleOrG == View.VISIBLE){
			mEmptyScrollView.setVisibility(getWorkByAdapter().isEmpty() ? View.VISIBLE:View.GONE);
			mSwipeRefreshLayout.setEnabled(true);
		}else{
			mEmptyScrollView.setVisibility(View.GONE);
			mSwipeRefreshLayout.setEnabled(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (adapterView.getAdapter() instanceof InnerAdapter) {
			onItemClickOfOrgAdapter(((InnerAdapter) adapterView.getAdapter()).getItem(position));
		}else if (adapterView.getAdapter() instanceof CustomerListBaseAdapter) {
			CustomerEntity adapterEntity = (CustomerEntity) adapterView.getAdapter().getItem(position);
			if (mOnCustomerClickListener != null) {
				// Taps reach the outside only through mOnCustomerClickListener; without it they
				// are ignored.
				mOnCustomerClickListener.run((BaseAdapterEx<?>) adapterView.getAdapter(),adapterEntity);
			}
		}
	}

	@Override
	public void onPause() {
		// Location updates stop on pause. onCreateViewEx and pull-to-refresh start them again.
		BaiduLocation.closeSilently(mBaiduLocation);
		super.onPause();
	}


	@Override
	public void onReceivedValidLocation(Object sender, LocationEx location) {
		// A null fix or one with zero latitude is ignored.
		if (location == null || location.getLatitude() == 0 || location.getLatitude() == 0)
			return;
		mLocation = location;
		// Updates stop after the first valid fix, which then triggers a re-sort.
		BaiduLocation.closeSilently(mBaiduLocation);
		onReceivedValidLocationAndSort(getWorkByAdapter().getOriginaItems(), getWorkByAdapter());
	}

	/**
	 * An empty or null list returns before the task starts, so the refresh spinner is not cleared
	 * on this path.
	 */
	private void onReceivedValidLocationAndSort(final List<CustomerEntity> entitys, final CustomerListBaseAdapter adapter) {
		if (entitys == null || entitys.isEmpty())
			return;
		new ParallelAsyncTask<Void, Void, List<CustomerEntity>>() {
			@Override
			public List<CustomerEntity> doInBackground(Void... params) {
				try {
					// The list is copied but the entities are not, so the new location is set on
					// the same objects the adapter holds.
					List<CustomerEntity> sorts = new ArrayList<CustomerEntity>(entitys);
					for (CustomerEntity entity : sorts) {
						entity.setCurrentLocation(mLocation);
					}
					Collections.sort(sorts, createDefaultDistanceComparator());
					return sorts;
				}catch (Exception e){
					LogEx.e(this.getClass().getSimpleName(), "排序异常", "size=", entitys.size() , "DID=" ,VSfaConfig.getLastLoginEntity().getDomainID(),"AID=",VSfaConfig.getLastLoginEntity().getAccountID(), e);
					// Any error logs the list size and login IDs, then returns the input list
					// unsorted.
					return entitys;
				}
			}

			@Override
			public void onPostExecute(List<CustomerEntity> objects) {
				adapter.setOriginalItems(objects);
				// refilter applies the current search to the newly ordered originals.
				adapter.refilter();
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}.execute();
    }

	/**
	 * A distance of -1 means unknown and is moved to the end. For example 5, -1, 2 sorts to 2, 5,
	 * -1. Equal values, including two unknowns, compare as 0 before the mapping.
	 */
	public final Comparator<CustomerEntity> createDefaultDistanceComparator() {
		return new Comparator<CustomerEntity>() {
			@Override
			public int compare(CustomerEntity lhs, CustomerEntity rhs) {
				double l = lhs.getDistance();
				double r = rhs.getDistance();
				if (l == r)
					return 0;
				if(l == -1){ //距离未知时排在最后
					l = Double.MAX_VALUE;
				}
				if(r == -1){
					r = Double.MAX_VALUE;
				}
				return l > r ? 1 : -1;
			}
		};
	}

	/**
	 * Used for taps in both the list and the map callback.
	 */
	public void setOnCustomerClickListener(Runnable2<BaseAdapterEx<?>, CustomerEntity> customerClickListener) {
		mOnCustomerClickListener = customerClickListener;
	}

	/**
	 * Replaces the lazily built adapter; see getWorkByAdapter for when this must happen.
	 */
	public void setWorkByAdapter(CustomerListBaseAdapter workByAdapter) {
		mWorkByAdapter = workByAdapter;
	}
}
