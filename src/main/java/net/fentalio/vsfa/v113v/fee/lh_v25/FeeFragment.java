/*
 * Shows one customer's fee agreements in a pull-to-refresh list and lets the user add an
 * agreement, open its details or documents, and start or edit a payment request for each row.
 * Reloads go through FeeManager: online by customer ID when the customer is not below the current
 * user, locally otherwise. Each successful reload sets the downloaded flag and has the adapter
 * clear and rebuild its lookup maps from the database; convertView then reads those maps for every
 * row. Resuming, a RESULT_OK activity result, selecting the page and a manual pull all lead into
 * this reload path, while the image-download broadcast only redraws rows with the maps already
 * loaded.
 */
package net.fentalio.vsfa.v113v.fee.lh_v25;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.ColorUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v103v.todayvisit.VisitStateColorConfig;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v113v.fee.FeeDocViewActivity;
import net.fentalio.vsfa.v113v.fee.FeeManager;
import net.fentalio.vsfa.v113v.fee.FeeStatusJXPJ;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS71_FeeAgreementPicEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.MS311_FeePlayApplyEntity;

//查看客户的费用协定列表
public class FeeFragment extends WorkBaseFragment {
	/**
	 * Assigned in initView_ListView; the receiver and updateAfterRefresh check it for null before
	 * using it.
	 */
	private InnerAdapter mAdapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * Set true in both reload callbacks, so onPageSelected fetches automatically only until the
	 * first reload in this fragment instance succeeds.
	 */
	private boolean isHadDownloaded = false;
	////////////////////////////////
	
	private void initView_ListView(){
		getListView(android.R.id.list).setEmptyView(getView(R.id.swlouyout_empty));
		// The adapter keeps the customer ID read at this point and uses it for every later
		// database query.
		getListView(android.R.id.list).setAdapter(mAdapter = new InnerAdapter(this, getContext(), getCustomerID()));
		mSwipeRefreshLayout = getView(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Without a network the spinner is stopped at once and nothing is fetched; a null
				// context skips this check and the refresh still runs.
				if(getContext()!=null&&!NetUtils.checkNetworkIsAvailable(getContext())){
					mSwipeRefreshLayout.setRefreshing(false);
					return;
				}
 				// A manual pull passes true for the force flag, which only the local path
 				// receives.
 				refreshFeeAgreementInfo(null, true);
			}
		});
		WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(getListView(android.R.id.list), mSwipeRefreshLayout);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code leaves the list as it is; the reload here is not forced.
		if(resultCode == Activity.RESULT_OK) {
			refreshFeeAgreementInfo(null, false);
		}
	}
	////////////////////////////////

	@Nullable
	@Override
	public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_fee, container, false);
		initView_ListView();
		// Uses the same isBelowCurrentUser check that sends refreshFeeAgreementInfo down the local
		// path, so adding is offered only for those customers.
		view.findViewById(R.id.btnAdd).setVisibility(CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerID()) ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FeeAddActivity.startActivityForResult(mFragment, getCustomerID(), getCustomerName(), getCustomerNumber(), getContactorPhoneOrTel(), getAddress(), getDistance());
			}
		});
		// Registered here and unregistered in onDestroy; a finished image download only redraws
		// rows and does not rebuild the adapter's maps.
		SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent){
				if (mAdapter != null) {
					mAdapter.refresh();
				}
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		SyncServiceDwonCustomerImage.unregisterReceiver(this);
		super.onDestroy();
	}

	@Override
	public void onSave() {

	}

	@Override
	public void onPageSelected() {
		super.onPageSelected();
		// Fetches on page selection only before the first successful download and only with a
		// network; the reload is not forced.
		if(!isHadDownloaded&&getContext()!=null && NetUtils.checkNetworkIsAvailable(getContext())){
			refreshFeeAgreementInfo(null, false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the list from local data on every resume without going to the network.
		updateAfterRefresh();
	}
	
	private void refreshFeeAgreementInfo(@Nullable  final Runnable onSuccess, boolean isForceRefresh){
		// The online fetch takes the customer ID and ignores isForceRefresh; the local path takes
		// the force flag instead. Both end in the same callback, which runs onSuccess after the
		// adapter has been rebuilt.
		if(!CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerID())) {
			FeeManager.refreshFeeAgreementInfoOnline(getActivity(), mSwipeRefreshLayout, getCustomerID(), new Runnable() {
				@Override
				public void run() {
					isHadDownloaded = true;
					updateAfterRefresh();
					if (onSuccess != null) onSuccess.run();
				}
			});
		}else{
			FeeManager.refreshFeeAgreementInfoLocal(getActivity(), mSwipeRefreshLayout, isForceRefresh, new Runnable() {
				@Override
				public void run() {
					isHadDownloaded = true;
					updateAfterRefresh();
					if (onSuccess != null) onSuccess.run();
				}
			});
		}
	}
	private void updateAfterRefresh(){
		DebugInfoBuilder err = new DebugInfoBuilder();
		// When the fragment reports an invalid state the skip is logged with its details and the
		// adapter is left untouched.
		if(isInvalidState(err)) {
			LogEx.w(this.getClass().getSimpleName() , "updateAfterRefresh", "InvalidState已忽略执行", err);
			return;
		}
		LogEx.i(this.getClass().getSimpleName() , "updateAfterRefresh");
		if(mAdapter != null) {
			mAdapter.updateAfterRefresh();
		}
	}
	///////////////////////////////////////////////////////////////////////

	public static class InnerAdapter extends BaseAdapterEx3<MS174_FeeAgreementEntity> {
		/**
		 * Keyed maps filled by initLocalInfo; the count map is looked up with an agreement's TID
		 * in convertView.
		 */
		protected final Map<String, String> mFeeStatusMap;
		protected final Map<String, String> mFeeFXCountMap;
		protected final Map<String, String> mFeeFXChangeMap;
		//协定id和费用的和照片集合
		protected final Map<String, TS71_FeeAgreementPicEntity> mMS174IdAndTS71EntityMap;
		//协定id和费用计算的细明集合
		protected final Map<String,List<TS68_FeeAgreementDtlEntity>> mMS174IdAndTS68EntityListMap;
		/**
		 * Supplies the text and border colors for the status label in convertView.
		 */
		private final VisitStateColorConfig mVisitStateColorConfig;
		protected final String mCustomerID;
		private final FeeFragment mFragment;

		///////////////////////////////

		public InnerAdapter(FeeFragment fragment, Context context, String customerID) {
			// Starts with no items; rows appear once initLocalInfo calls setOriginalItems.
			super(context, R.layout.work_fee_argeement_list_item2_lh, null);
			mMS174IdAndTS68EntityListMap =new HashMap<>();
			mMS174IdAndTS71EntityMap =new HashMap<>();
			mFeeStatusMap = new HashMap<>();
			mFeeFXCountMap = new HashMap<>();
			mFeeFXChangeMap = new HashMap<>();
			mVisitStateColorConfig = new VisitStateColorConfig();
			mFragment = fragment;
			mCustomerID = customerID;
		}

		@Nullable
		protected String getCustomerID(){
			return mCustomerID;
		}

		/**
		 * Expects all maps to be empty on entry, which updateAfterRefresh ensures; run twice
		 * without clearing, the detail lists would receive every detail a second time.
		 */
		protected void initLocalInfo(){
			mFeeStatusMap.putAll(FeeStatusJXPJ.getMap());
			List<TS68_FeeAgreementDtlEntity> temp =new TS68_FeeAgreementDtlEntity.DAO(mContext).getTS68DetailListByCustomerId(getCustomerID());
			for (TS68_FeeAgreementDtlEntity entity : temp) {
				// Groups details by agreement ID: details with IDs A, A, B give A with two entries
				// and B with one. The list is put into the map only the first time its ID is seen;
				// later details are added to that same list object.
				List<TS68_FeeAgreementDtlEntity> temp2 = mMS174IdAndTS68EntityListMap.get(entity.getFeeAgreementID());
				if(temp2 == null) temp2 =new ArrayList<>();
				temp2.add(entity);
				if(!mMS174IdAndTS68EntityListMap.containsKey(entity.getFeeAgreementID())) {
					mMS174IdAndTS68EntityListMap.put(entity.getFeeAgreementID(), temp2);
				}
			}
			List<TS71_FeeAgreementPicEntity> temp3 =new TS71_FeeAgreementPicEntity.Dao(mContext).getList(getCustomerID());
			for (TS71_FeeAgreementPicEntity entity: temp3) {
				// One picture entity is kept per agreement; a later entity with the same ID
				// replaces the earlier one.
				mMS174IdAndTS71EntityMap.put(entity.getFeeAgreementID(), entity);
			}

			mFeeFXCountMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_fee_count_map
					,new String[] {getCustomerID()}
			)));
			// Year and month as yyyyMM, taken from the first six characters of the yyyyMMddHHmmss
			// stamp, and passed with the customer ID to the change query.
			String currentYearMonth = (DateTimeUtils.getFormatedDateTime("yyyyMMddHHmmss",VSfaInnerClock.getCurrentCalendar()).substring(0,6));
			mFeeFXChangeMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_select_fee_change_map
					,new String[] {getCustomerID(),currentYearMonth}
			)));

			///////////////////////////////////////////////////////////////
			List<MS174_FeeAgreementEntity> fullList = new MS174_FeeAgreementEntity.DAO(mContext).getList(getCustomerID());
			for(MS174_FeeAgreementEntity entity : fullList){
				// The "StatuIndex" value is removed from each entity before the list is handed to
				// the adapter.
				entity.getValues().remove("StatuIndex");
			}
			setOriginalItems(fullList);
		}

		/**
		 * Clears all five maps before initLocalInfo repopulates them, then redraws the rows.
		 */
		public void updateAfterRefresh() {
			mMS174IdAndTS71EntityMap.clear();
			mMS174IdAndTS68EntityListMap.clear();
			mFeeStatusMap.clear();
			mFeeFXCountMap.clear();
			mFeeFXChangeMap.clear();
			initLocalInfo();
			refresh();
		}

		@Override
		public void convertView(@NonNull ViewHolder holder, @NonNull final MS174_FeeAgreementEntity item) {
			holder.getTextView(R.id.txvFeeNumber).setText(item.getFeeNumber());

			Button btnChange = holder.getButton(R.id.btnFeeChange);
			// Visibility and enabled state are decided separately, so a visible button can still
			// be disabled.
			btnChange.setVisibility(convertView_IsPayShown(item)?View.VISIBLE:View.GONE);
			btnChange.setEnabled(convertView_IsCanPay(item));

			// A non-blank payment request ID for the default pay month switches the button to edit
			// mode (secondary style, FeePayEditActivity with that ID); otherwise it opens
			// FeePayAddActivity in primary style.
			String payFeeId=MS311_FeePlayApplyEntity.DAO.getCurrentFeePayTid4LH(item.getTID(),
					MS311_FeePlayApplyEntity.DAO.getDefaultPayMonthId4LH());
			if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(payFeeId))
			{
				btnChange.setText(TextUtils.getString(R.string.z2023));
				btnChange.setTextColor(ResourceUtils.getColorStateList(R.color.other_button_text_color_selector_secondary));
				btnChange.setBackgroundResource(R.drawable.other_button_bg_selector_secondary);
				btnChange.setOnClickListener(view->{
					Intent intent = new Intent(mContext,FeePayEditActivity.class);
					intent.putExtra("MS311.TID",payFeeId);
					intent.putExtra("MS174_ID",item.getTID());
					intent.putExtra("WorkRecodID",mFragment.getVisitRecordID());
					mFragment.startActivityForResult(intent,null);
				});
			}
			else
			{
				btnChange.setText(TextUtils.getString(R.string.z2025));
				btnChange.setTextColor(ResourceUtils.getColorStateList(R.color.primary_button_text_color_selector));
				btnChange.setBackgroundResource(R.drawable.primary_button_bg_selector);
				btnChange.setOnClickListener(view->{
					Intent intent = new Intent(mContext,FeePayAddActivity.class);
					intent.putExtra("MS174_ID",item.getTID());
					intent.putExtra("WorkRecodID",mFragment.getVisitRecordID());
					mFragment.startActivityForResult(intent,null);
				});
			}

			// If either date fails to parse, the range text is left blank.
			try {
				Calendar c1 = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", item.getStartDate());
				Calendar c2 = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", item.getEndDate());
				String forward =DateTimeUtils.getFormatedDateTime("yyyy/MM/dd",c1);
				String reverse =DateTimeUtils.getFormatedDateTime("yyyy/MM/dd",c2);
				holder.getTextView(R.id.txvFeeDate).setText(String.format("%s-%s",forward,reverse));
			} catch (Exception e) {
				holder.getTextView(R.id.txvFeeDate).setText("");
			}

			// Item names are joined with "、" and the trailing separator is cut at its last index:
			// names X and Y give "X、Y、" and then "X、Y".
			StringBuilder productList = new StringBuilder();
			List<TS68_FeeAgreementDtlEntity> temp = mMS174IdAndTS68EntityListMap.get(item.getTID());
			if(temp!=null && temp.size()>0) {
				for (TS68_FeeAgreementDtlEntity entity : temp) {
					productList.append(entity.getFeeItemName()).append("、");
				}
				int len = productList.toString().lastIndexOf("、");
				holder.getTextView(R.id.txvFeeObject).setText(productList.toString().substring(0,len));
			}else {
				holder.getTextView(R.id.txvFeeObject).setText("");
			}

			holder.getTextView(R.id.txvStatus).setText(item.getFinalStatusName());
			String feeStatus = item.getFeeStatus();
			// Codes 01, 02 and 03, 04 and 06, and 05 map to four color schemes; any other code
			// sets no colors.
			switch (feeStatus){
				case "01":
					holder.getTextView(R.id.txvStatus).setTextColor(mVisitStateColorConfig.getByVisitState_TextColor("visiting"));
					holder.getTextView(R.id.txvStatus).setBackgroundDrawable
							(ColorUtils.generateShape(mVisitStateColorConfig.getByVisitState_BorderColor("visiting")));
					break;
				case "02":
				case "03":
					holder.getTextView(R.id.txvStatus).setTextColor(mVisitStateColorConfig.getByVisitState_TextColor("needDelivered"));
					holder.getTextView(R.id.txvStatus).setBackgroundDrawable
							(ColorUtils.generateShape(mVisitStateColorConfig.getByVisitState_BorderColor("needDelivered")));
					break;
				case "04":
				case "06":
					holder.getTextView(R.id.txvStatus).setTextColor(mVisitStateColorConfig.getByVisitState_TextColor("hadDelivered"));
					holder.getTextView(R.id.txvStatus).setBackgroundDrawable
							(ColorUtils.generateShape(mVisitStateColorConfig.getByVisitState_BorderColor("hadDelivered")));
					break;
				case "05":
					holder.getTextView(R.id.txvStatus).setTextColor
							(mVisitStateColorConfig.getByVisitState_TextColor("hadVisit"));
					holder.getTextView(R.id.txvStatus).setBackgroundDrawable
							(ColorUtils.generateShape(mVisitStateColorConfig.getByVisitState_BorderColor("hadVisit")));
					break;
			}
			holder.getTextView(R.id.txvFeeProgress).setText(compareProgess(item));
			// The count comes from the count map by the agreement's TID, with 0 passed to obj2int
			// as the default.
			holder.getTextView(R.id.txvFeeCount).setText(String.valueOf(Utils.obj2int(mFeeFXCountMap.get(item.getTID()), 0)));
			// Target score rounded to one decimal place.
			holder.getTextView(R.id.txv_FeeScore).setText(NumberFormatUtils.getRoundPoint(item.getTargetSocre(), 1));
			holder.getView(R.id.layout_Detail).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Forces a reload first and opens FeeViewActivity only from the reload's
					// success callback.
					mFragment.refreshFeeAgreementInfo(() -> FeeViewActivity.startActivity(mFragment.getContext()
							, mFragment.getCustomerID(), mFragment.getCustomerName()
							, mFragment.getCustomerNumber(), mFragment.getContactorPhoneOrTel()
							, mFragment.getAddress(), mFragment.getDistance(), item.getTID()),true);
				}
			});
			holder.getView(R.id.layoutDoc).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FeeDocViewActivity.startActivity(mContext,item.getTID());
				}
			});
		}

		private boolean convertView_IsPayShown(MS174_FeeAgreementEntity item)
		{
			// The EnableFeePay setting defaults to true; when it is off the button is hidden for
			// every row. Status 03 with execute status 02 or 03 always shows it; status 02 shows
			// it while EnableFeePayOfStatus02 (default true) is on; every other case hides it.
			if(!CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableFeePay",true))
			{
			//未启用
				return false;
			}
			if("03".equals(item.getFeeStatus())
				&& Arrays.asList(new String[]{"02","03"}).contains(item.getFeeExecuteStatus()))
			{
				return true;
			}

			 if(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableFeePayOfStatus02",true)
				&& "02".equals(item.getFeeStatus()))
			 {
				 return true;
			 }
			return false;
		}

		private boolean convertView_IsCanPay(MS174_FeeAgreementEntity item)
		{
			// Payment is allowed only when all checks pass: day of month at most
			// FeeIsCanPayLimitDay (default 15), current month after the start month, no more than
			// one month past the end month, and the default-month request still editable. Any
			// exception is logged and counts as not allowed.
			try {
				//费用申请，时间限制
				Calendar currentCalendar = VSfaInnerClock.getCurrentCalendar();
				int currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH);
				int intFromSecondServerFirstThenMainServer = CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("FeeIsCanPayLimitDay", 15);
				if(currentDay>intFromSecondServerFirstThenMainServer)
				{
					return false;
				}
				//协定开始当月不能申请，结束超过一个月后也不能再申请
				int currentMonth=currentCalendar.get(Calendar.YEAR)*12+currentCalendar.get(Calendar.MONTH);
				Calendar startDate = VSfaInnerClock.parseDBDateTimeAsCalendar(item.getStartDate());
				int startMonth = startDate.get(Calendar.YEAR)*12+startDate.get(Calendar.MONTH);
				if(currentMonth-startMonth<=0 )
				{
					return false;
				}

				Calendar endDate = VSfaInnerClock.parseDBDateTimeAsCalendar(item.getEndDate());
				int endMonth = endDate.get(Calendar.YEAR)*12+endDate.get(Calendar.MONTH);
				if(currentMonth-endMonth>1 )
				{
					return false;
				}

				//默认申请月份的申请是否已不可编辑
				boolean isCanNotEdit4LH = MS311_FeePlayApplyEntity.DAO.isCanNotEdit4LH(item.getTID(), MS311_FeePlayApplyEntity.DAO.getDefaultPayMonthId4LH());
				return !isCanNotEdit4LH;
			}
			catch (Exception ex)
			{
				LogEx.e("convertView_IsCanPay",ex);
				return false;
			}
		}

		//返回"已执行月数/协定总月数"
		private String compareProgess(MS174_FeeAgreementEntity item){

			// Builds "elapsed/total" months with both ends counted. A parse failure returns "0/0".
			int numerator = 0;
			int denominator;

			try {
				int YEAR, MONTH, SY, SM, EY, EM;
				String nowtest = VSfaInnerClock.getCurrentDateTime4DB();
				Calendar temp = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS",nowtest);
				Calendar temp2 = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", item.getStartDate());
				Calendar temp3 = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", item.getEndDate());
				YEAR = temp.get(Calendar.YEAR);
				MONTH = temp.get(Calendar.MONTH);
				int monthAndyear = YEAR*12 + MONTH;
				SY = temp2.get(Calendar.YEAR);
				SM = temp2.get(Calendar.MONTH);
				int startMonthAndYear = SY*12 + SM;
				EY = temp3.get(Calendar.YEAR);
				EM = temp3.get(Calendar.MONTH);
				int endMonthAndYear = EY*12 + EM;

				//跨年时按年月累计，否则只比较月份
				if(EY > SY){
					// Across a year boundary the running month indexes are used: November to the
					// next February gives (Y*12+13)-(Y*12+10)+1 = 4. Within one year only the
					// months are compared: March (2) to June (5) also gives 4.
					denominator = endMonthAndYear - startMonthAndYear + 1;
				}else {
					denominator = EM - SM + 1;
				}

				// Before the start the numerator stays 0. Between start and end it counts months
				// from the start through now: March to June with now in May gives 4-2+1 = 3, so
				// "3/4". At or after the end it equals the full length, giving "4/4".
				if(!temp.before(temp2)){
					if(temp.before(temp3)){
						if(YEAR == SY){
							numerator = MONTH - SM + 1;
						}else {
							numerator = monthAndyear - startMonthAndYear + 1;
						}
					}else if(EY == SY){
						numerator = EM - SM + 1;
					}else {
						numerator = endMonthAndYear - startMonthAndYear + 1;
					}
				}

			}catch (Exception e){
				return "0/0";
			}
			return numerator+"/"+denominator;
		}
	}
}
