/*
 * Shows the signed-in person's coin exchange applications in a pull-to-refresh list and starts new
 * exchange applications. The list loads either through an online action call or through a table
 * sync followed by a local database read, chosen by CM01_LesseeCM.isCoinNeedOnline(). Each load
 * replaces the adapter's original items and stops the refresh spinner. The apply button first
 * checks eligibility against the loaded list and a configured valid date, then fetches balances
 * and either opens one exchange screen directly or asks the user to pick a coin type. The new-coin
 * path checks the account for freezing before choosing, by role menus, which "CoinType" extra to
 * pass.
 */
package net.fentalio.vsfa.v109v.jmlb.exchange;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.ListViewEx;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncTableGroupManager;
import net.fentalio.vsfa.v109v.jmlb.adapter.ExchangeAdapter;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinBalanceModel;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinBalanceResponse;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinExchangeBalanceModel;
import net.fentalio.vsfa.v109v.jmlb.table.MS146_CoinOwerBalanceEntity;
import net.fentalio.vsfa.v109v.jmlb.table.MS203_CoinApplyEntity;
import net.fentalio.vsfa.v109v.jmlb.table.MS275_CoinAccountBalanceEntity;
import net.fentalio.vsfa.v109v.jmlb.v2.JMLCoinV2HomeActivity;

public class ExchangeListActivity extends VSfaBaseActivity implements AdapterView.OnItemClickListener{
	/**
	 * Holds the loaded applications; the eligibility check in
	 * onExchangeClick_checkIsCanNotExchange reads its original items, so the check only sees what
	 * the last refresh loaded.
	 */
	private ExchangeAdapter mExchangeAdapter;
	/**
	 * Spinner that every load path turns off when it finishes; those paths null-check it before
	 * use.
	 */
	private SwipeRefreshLayout mSwipeRefreshLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_list);

		getImageButton(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		getTextView(R.id.txvTitle).setText(R.string.jmlcoin_exchange_list);
		getButton(R.id.btnRight).setText(R.string.jmlcoin_exchange_applyforExchange);

		getButton(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onExchangeClick();
			}
		});


		ListViewEx listView = (ListViewEx) findViewById(R.id.jmlcoin_exchange_listview);
		// Created with no items, so getOriginaItems() can be null until the first load, which is
		// why the eligibility check guards against null.
		mExchangeAdapter = new ExchangeAdapter(this, null);
		listView.setAdapter(mExchangeAdapter);
		listView.setOnItemClickListener(this);
		listView.setEmptyView(findViewById(R.id.swlouyout_empty));
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Without a network the spinner is cleared at once and no load is attempted, for
				// both the online and the sync-based source.
				if (!NetUtils.checkNetworkIsAvailable(mContext)) {
					mSwipeRefreshLayout.setRefreshing(false);
					return;
				}
				mSwipeRefreshLayout.setRefreshing(true);
				refresh();
			}
		});
		WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(listView, mSwipeRefreshLayout);
	}

	private void onExchangeClick() {
		// 兑换资格判断
		if (onExchangeClick_checkIsCanNotExchange()) {
			return;
		}

		// With the multi-coin-type flag on, balances come from JMLCoinExchangeBalanceModel by type
		// instead of the single balance request below.
		if (JMLCoinV2HomeActivity.isEnableJMLMPMutiCoinType()){
			onExchangeClick_onEnableJMLMPMutiCoinType();
			return;
		}

		// Balances are fetched online each time the button is pressed, and the choice below runs
		// only in the success callback.
		JMLCoinBalanceModel.getInstance().requestOnline(mContext, new Runnable1<JMLCoinBalanceResponse.JMLCoinBalanceDate>(){

			@Override
			public void run(JMLCoinBalanceResponse.JMLCoinBalanceDate data) {
				// 判断可用余额
				if (data.getAvailableBalanceNEW() == 0) {
					startExchangeActivity();
					return;
				} else if (data.getAvailableBalanceOld() == 0) {
					startExchangeActivityNew();
					return;
				}

				//提示选择双重码金额
				List<KeyValueEntity> exchangeList = Arrays.asList(
						new KeyValueEntity("01", String.format(getString(R.string.info_pay_account_info_old), NumberFormatUtils.getPrice(data.getBalanceOld()), NumberFormatUtils.getPrice(data.getAvailableBalanceOld()))),
						new KeyValueEntity("02", String.format(getString(R.string.info_pay_account_info_new), NumberFormatUtils.getPrice(data.getBalanceNEW()), NumberFormatUtils.getPrice(data.getAvailableBalanceNEW()))));
				// No item is preselected; the equality listener compares keys only, so two entries
				// count as the same item when their keys match.
				MessageUtils.showSingleChoiceListDialog(mContext, getString(R.string.info_choose_exchange_amount), exchangeList, null, new MessageUtils.OnItemEqualsListener<KeyValueEntity>(){
					@Override
					public boolean equals(@NonNull KeyValueEntity a, @NonNull KeyValueEntity b) {
						return a.getKey().equals(b.getKey());
					}
				}, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
					@Override
					public void	OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem){
						// A null selection starts nothing. Key "01" maps to the old-coin screen
						// and any other key to the new-coin path.
						if (selectedItem == null) return;
						if ("01".equals(selectedItem.getKey())) {
							//双重码
							startExchangeActivity();
						} else {
							//新积分
							startExchangeActivityNew();
						}
						}
				});

			}
		});
	}

	/**
	 * Returns true when the exchange must not start, after showing the reason. Any loaded
	 * application with status key "01" blocks a new one. The date rule applies only when a
	 * valid-date string is configured and today falls outside it; a blank setting skips it.
	 */
	private boolean onExchangeClick_checkIsCanNotExchange() {
		if (mExchangeAdapter.getOriginaItems() != null) {
			for (final ExchangeListItem item : mExchangeAdapter.getOriginaItems()) {
				if ("01".equals(item.getStatusKey())) {
					ToastEx.show(TextUtils.getString(R.string.p1171));
					return true;
				}
			}
		}

		if(!TextUtils.isEmptyOrOnlyWhiteSpace(CM01_LesseeCM.getExchangeCashValidDate()) && !CM01_LesseeCM.isTodayInExchangeCashValidDate()){
			ToastEx.showLong(TextUtils.getString(R.string.p1061));
			MessageUtils.showOkMessageBox(mContext,TextUtils.getString(R.string.j1006),CM01_LesseeCM.getExchangeCashValidDateIntroduction());
			return true;
		}
		return false;
	}

	private void onExchangeClick_onEnableJMLMPMutiCoinType() {
		// Requests types "01" and "02" together; the singleton model keeps the results, which the
		// success method then reads back by type.
		JMLCoinExchangeBalanceModel.getInstance().requestOnline(mContext,
				Arrays.asList("01", "02"),
				new Runnable1<JMLCoinExchangeBalanceModel.JMLCoinExchangeBalanceList>() {
					@Override
					public void run(JMLCoinExchangeBalanceModel.JMLCoinExchangeBalanceList o) {
						onExchangeClick_onEnableJMLMPMutiCoinType_onRequestSuccess();
					}
				});
	}

	/**
	 * The checks run in order and each one returns early. Example: totals 100 and 0, available 40
	 * and 0: not both zero, 40 does not exceed 100, and available "02" is zero, so
	 * startExchangeActivity opens without a dialog.
	 */
	private void onExchangeClick_onEnableJMLMPMutiCoinType_onRequestSuccess() {
		double bc01 = JMLCoinExchangeBalanceModel.getInstance().getBalanceByType("01");
		double bc02 = JMLCoinExchangeBalanceModel.getInstance().getBalanceByType("02");

		//余额都为0时提示错误
		if (bc01 == 0 && bc02 == 0){
			ToastEx.show(TextUtils.getString(R.string.p1371));
			return;
		}
		double bAvail01 = JMLCoinExchangeBalanceModel.getInstance().getAvailableBalanceByType("01");
		double bAvail02 = JMLCoinExchangeBalanceModel.getInstance().getAvailableBalanceByType("02");

		//都没有可用余额时提示错误
		if (bAvail01 == 0 && bAvail02 ==0){
			ToastEx.show(TextUtils.getString(R.string.p1377));
			return;
		}

		//有余额时,可用余额不能大于总余额
		if (((bAvail01!=0) && (bAvail01 > bc01)) || ((bAvail02!=0) && (bAvail02 > bc02))){
			MessageUtils.showErrorMessageBox(mContext,TextUtils.getString(R.string.h1124),TextUtils.getString(R.string.h1170),false);
			return;
		}
		//仅一种币种可用时不需要选择
		if (bAvail01 == 0){
			startExchangeActivityNew();
			return;
		}
		if (bAvail02 == 0){
			startExchangeActivity();
			return;
		}

		//提示选择双重码金额
		List<KeyValueEntity> exchangeList = Arrays.asList(
				new KeyValueEntity(
						"01"
						, String.format(getString(R.string.info_pay_account_info_old)
								, JMLCoinExchangeBalanceModel.getInstance().getBalanceDisplayTextByType("01")
								, JMLCoinExchangeBalanceModel.getInstance().getAvailableBalanceDisplayTextByType("01"))),
				new KeyValueEntity(
						"02"
						, String.format(getString(R.string.info_pay_account_info_new)
								, JMLCoinExchangeBalanceModel.getInstance().getBalanceDisplayTextByType("02")
								, JMLCoinExchangeBalanceModel.getInstance().getAvailableBalanceDisplayTextByType("02"))));
		MessageUtils.showSingleChoiceListDialog(mContext, getString(R.string.info_choose_exchange_amount), exchangeList, null, new MessageUtils.OnItemEqualsListener<KeyValueEntity>(){
			@Override
			public boolean equals(@NonNull KeyValueEntity a, @NonNull KeyValueEntity b) {
				return a.getKey().equals(b.getKey());
			}
		}, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
			@Override
			public void	OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem){
				if (selectedItem == null) return;
				if ("01".equals(selectedItem.getKey())) {
					//双重码
					startExchangeActivity();
				} else {
					//新积分
					startExchangeActivityNew();
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// The "01" apply type opens the cash detail screen and "02" opens the product detail
		// screen. An empty type is logged and nothing opens.
		final ExchangeListItem item = mExchangeAdapter.getItem(position);
		if (item.getApplyType().equalsIgnoreCase("01")) {
			intent.setClass(this, ExchangeCashDetailActivity.class);
		} else if (item.getApplyType().equalsIgnoreCase("02")) {
			intent.setClass(this, ExchangeProductDetailActivity.class);
		} else if (item.getApplyType().equals("")) {
			LogEx.e("该条记录有错误，申请类型只能为兑换现金和兑换物品不可能为空");
			return;
		}
		// The detail screen gets the application ID through the "ApplyID" extra; request code 2001
		// separates detail screens from apply screens, which use 2000.
		intent.putExtra("ApplyID", item.getApplyID());
		startActivityForResult(intent, 2001);
	}

	@Override
	protected void onResumeNow() {
		// Reloads the list whenever the base activity calls this hook, so returning from an apply
		// or detail screen shows current data.
		refresh();
	}

	/**
	 * 刷新列表
	 */
	private void refresh() {
		if (CM01_LesseeCM.isCoinNeedOnline()) {
			refreshOnline();
		} else {
			refreshOffline();

		}
	}

	/**
	 * Builds list items from the MS203 rows of the last-login person, reformatting each apply date
	 * to yyyy-MM-dd, then replaces the adapter contents.
	 */
	private void refreshFromDB() {
		List<ExchangeListItem> exchangeListItem = new ArrayList<>();
		List<MS203_CoinApplyEntity> dbList = new MS203_CoinApplyEntity.MS203_Dao(mContext).getMS203EntityListByPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
		for (MS203_CoinApplyEntity entity : dbList) {
			ExchangeListItem item = new ExchangeListItem();
			item.setApplyID(entity.getTID());
			item.setApplyType(entity.getApplyType());
			item.setApplyDate(VSfaInnerClock.getNewPatternFromDBDateTime(entity.getApplyDate(), "yyyy-MM-dd"));
			item.setStatusKey(entity.getStatusKey());
			item.setApplyRemark(entity.getApplyRemark());
			exchangeListItem.add(item);
		}
		mExchangeAdapter.setOriginalItems(exchangeListItem);
		mExchangeAdapter.refresh();
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	private void refreshOffline() {
		// Syncs the "JMLCoin" table group. Both callbacks reload from the local table and differ
		// only in the toast they show, so the list is filled from stored rows either way.
		SyncTableGroupManager.startSyncWithDialog(mContext, "JMLCoin", new Runnable() {
			@Override
			public void run() {
				ToastEx.show(TextUtils.getString(R.string.info_UpdatedCompletely));
				refreshFromDB();
			}
		}, new Runnable() {
			@Override
			public void run() {
				ToastEx.show(TextUtils.getString(R.string.p1340));
				refreshFromDB();
			}
		});
	}
	/**
	 * Envelope for the "JML.CoinV2.CoinApplyList" response; its Data carries the application list.
	 */
	public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {}
	public static class ApiResponseData {
		List<ExchangeListItem> CoinApplyList;
		
		@NonNull
		public List<ExchangeListItem> getCoinApplyList() {
			// A missing list is replaced by an empty one that is stored on the object, so callers
			// never receive null.
			if(CoinApplyList == null){CoinApplyList = new ArrayList<>();}
			return CoinApplyList;
		}
	}

	/**
	 * On error the message is shown and the spinner stops, but the current list stays. On success
	 * the list is replaced.
	 */
	private void refreshOnline() {
		new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
				.setActionName("JML.CoinV2.CoinApplyList")
				.setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
					@Override
					public void onRequestError(@NonNull Exception e) {
						ToastEx.makeTextAndShowLong(e.getMessage());
						if (mSwipeRefreshLayout != null) {
							mSwipeRefreshLayout.setRefreshing(false);
						}
					}
				})
				.setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>() {
					@Override
					public void onRequestSuccess(@NonNull ApiResponse response) {
						ToastEx.show(TextUtils.getString(R.string.info_UpdatedCompletely));
						mExchangeAdapter.setOriginalItems(response.Data.getCoinApplyList());
						mExchangeAdapter.refresh();
						if (mSwipeRefreshLayout != null) {
							mSwipeRefreshLayout.setRefreshing(false);
						}
					}
				})
				.requestAsyncWithDialog(mContext, ApiResponse.class);
	}

	/**
	 * 申请兑换
	 */
	private void startExchangeActivity() {
		// Old-coin freeze check against the MS146 row of the last-login person. A missing row
		// counts as not frozen. A row with IsFrozen "1" shows who froze it, when and why, and the
		// apply screen is not opened.
		final MS146_CoinOwerBalanceEntity personTotalCoin = new MS146_CoinOwerBalanceEntity.DAO(mContext).getByPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
		if(personTotalCoin != null && personTotalCoin.getIsFrozen().equalsIgnoreCase("1")){
			MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1051), String.format(TextUtils.getString(R.string.z1062) +
					"冻结　人：%s\n" +
					"冻结时间：%s\n" +
					"冻结原因：%s\n"
					, personTotalCoin.getFreezePersonName(), VSfaInnerClock.getNewPatternFromDBDateTime(personTotalCoin.getFreezeDateTime(), "yyyy年MM月dd日 HH:mm"), personTotalCoin.getFreezeRemark()));
		}else{
			startActivityForResult(new Intent(mContext, ApplyforExchangeActivity.class), 2000);
		}
	}

	/**
	 * 申请兑换 -- 新积分
	 */
	private void startExchangeActivityNew() {
		// Deferred so that it runs only after the freeze check passes. The multi-coin-type flag
		// then decides between the role-based type selection and the plain new-coin apply screen.
		final Runnable nextStep = new Runnable() {
			@Override
			public void run() {
				if (JMLCoinV2HomeActivity.isEnableJMLMPMutiCoinType()) {
					startExchangeActivityNew_JMLMP_MutiCoinType();
				} else {
					startActivityForResult(new Intent(mContext,ApplyforExchangeActivityNew.class), 2000);
				}
			}
		};
		// Uses the same online/offline setting as list loading to decide where the freeze state is
		// checked.
		if (CM01_LesseeCM.isCoinNeedOnline()) {
			startExchangeActivityNew_CheckOnline(nextStep);
		} else {
			startExchangeActivityNew_CheckOffline(nextStep);
		}
	}

	private void startExchangeActivityNew_CheckOffline(Runnable nextStep) {
		// Same freeze rule as the old-coin check, but read from the MS275 account-balance row.
		final MS275_CoinAccountBalanceEntity personTotalCoinNEW = new MS275_CoinAccountBalanceEntity.DAO(mContext).getByPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
		if(personTotalCoinNEW != null && personTotalCoinNEW.getIsFrozen().equalsIgnoreCase("1")) {
			MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1051), String.format(TextUtils.getString(R.string.z1062) +
					"冻结　人：%s\n" +
					"冻结时间：%s\n" +
					"冻结原因：%s\n"
					, personTotalCoinNEW.getFreezePersonName(), VSfaInnerClock.getNewPatternFromDBDateTime(personTotalCoinNEW.getFreezeDateTime(), "yyyy年MM月dd日 HH:mm"), personTotalCoinNEW.getFreezeRemark()));
		} else {
			nextStep.run();
		}
	}

	private void startExchangeActivityNew_CheckOnline(final Runnable nextStep) {
		// The server check returns no data. Only a successful response runs nextStep; an error
		// shows its message and stops.
		new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
				.setActionName("JML.CoinV2.CheckCoinAccount")
				.setOnError(new AsyncGetInterface4.OnRequestErrorListener(){
					@Override
					public void onRequestError(@NonNull Exception e) {
						MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1077), e.getMessage());
					}
				})
				.setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<AsyncEmptyEntity>(){
					@Override
					public void onRequestSuccess(@NonNull AsyncEmptyEntity response) {
						nextStep.run();
					}
				})
				.requestAsyncWithDialog(mContext,AsyncEmptyEntity.class);
	}

	private void startExchangeActivityNew_JMLMP_MutiCoinType() {
		// The lessee setting or the "EX_COIN_TOTAL" menu limits exchange to type "02". This is
		// tested before the inner/outer menus, so it wins even when those menus are also present.
		if(CM01_LesseeCM.isNeedExchangeNewCoinOnlyTotalOne()
				||MenuPermissionConfig.isCurrentRoleHaveMenu("EX_COIN_TOTAL")){
			JMLCoinExchangeBalanceModel.getInstance().requestOnline(mContext,
					Collections.singletonList("02"),
					new Runnable1<JMLCoinExchangeBalanceModel.JMLCoinExchangeBalanceList>() {
						@Override
						public void run(JMLCoinExchangeBalanceModel.JMLCoinExchangeBalanceList data) {
							Intent intent = new Intent(mContext, ApplyforExchangeActivityNew.class);
							intent.putExtra("CoinType", "02");
							startActivityForResult(intent, 2000);
						}
					});
			return;
		}

		// The outer menu maps to type "04" and the inner menu to "03". Both menus lead to the
		// two-mode choice, neither shows a no-permission message, and one alone selects its type.
		boolean isCanExchange04 = MenuPermissionConfig.isCurrentRoleHaveMenu("JMLMP_EX_COIN_OUTTER");
		boolean isCanExchange03 = MenuPermissionConfig.isCurrentRoleHaveMenu("JMLMP_EX_COIN_INNER");
		if (isCanExchange03 && isCanExchange04){
			startExchangeActivityNew_JMLMP_MutiCoinType_TwoMode();
			return;
		}
		if (!isCanExchange03 && !isCanExchange04){
			LogEx.w(mContext.getClass().getSimpleName(),"未检测到当前角色有兑换权限");
			MessageUtils.showOkMessageBox(mContext,"",TextUtils.getString(R.string.h1100));
			return;
		}

		// Example: a role with only "JMLMP_EX_COIN_INNER" gets "03". That type's balance is
		// fetched before the screen opens with it as the "CoinType" extra.
		final String coinType = isCanExchange03?"03":"04";
		JMLCoinExchangeBalanceModel.getInstance().requestOnline(mContext,
				Collections.singletonList(coinType),
				new Runnable1<JMLCoinExchangeBalanceModel.JMLCoinExchangeBalanceList>() {
					@Override
					public void run(JMLCoinExchangeBalanceModel.JMLCoinExchangeBalanceList data) {
						Intent intent = new Intent(mContext, ApplyforExchangeActivityNew.class);
						intent.putExtra("CoinType", coinType);
						startActivityForResult(intent, 2000);
					}
				});
	}


	private void startExchangeActivityNew_JMLMP_MutiCoinType_TwoMode() {// 两个都有权限,这时候需要支持兑换不同类型兑换
		// Fetches both inner and outer balances; the choice runs only after the request succeeds.
		JMLCoinExchangeBalanceModel.getInstance().requestOnline(mContext
				, Arrays.asList("03", "04")
				, new Runnable1<JMLCoinExchangeBalanceModel.JMLCoinExchangeBalanceList>() {
			@Override
			public void run(JMLCoinExchangeBalanceModel.JMLCoinExchangeBalanceList o) {
				startExchangeActivityNew_JMLMP_MutiCoinType_TwoMode_requestSuccess();
			}
		});
	}

	private void startExchangeActivityNew_JMLMP_MutiCoinType_TwoMode_requestSuccess() {
		double bAvail03 = JMLCoinExchangeBalanceModel.getInstance()
				.getAvailableBalanceByType("03");
		double bAvail04 = JMLCoinExchangeBalanceModel.getInstance()
				.getAvailableBalanceByType("04");
		// Both available balances at or below zero are logged with their values and reported, and
		// no screen opens.
		if(bAvail03 <= 0 && bAvail04 <= 0){
			LogEx.w(this.mContext.getClass().getSimpleName(),"内部外部余额居然都为0,理论上新积分账户余额=内部+外部,不应该为0才对.","balanceInner=",bAvail03,"balanceOuter=",bAvail04);
			ToastEx.makeTextAndShowLong("接口返回数据异常,内部外部余额不应都为0!详见日志");
			return;
		}
		// With both balances positive, the dialog lists outer "04" first and inner "03" second.
		// The chosen key is passed straight through as "CoinType".
		if (bAvail03 > 0 && bAvail04 > 0){
			//提示选择内部/外部金额
			List<KeyValueEntity> exchangeList = Arrays.asList(
					new KeyValueEntity(
							"04"
							, String.format(getString(R.string.info_pay_account_info_outer)
									, JMLCoinExchangeBalanceModel.getInstance().getBalanceDisplayTextByType("04")
									, JMLCoinExchangeBalanceModel.getInstance().getAvailableBalanceDisplayTextByType("04"))),
					new KeyValueEntity(
							"03"
							, String.format(getString(R.string.info_pay_account_info_inner)
									, JMLCoinExchangeBalanceModel.getInstance().getBalanceDisplayTextByType("03")
									, JMLCoinExchangeBalanceModel.getInstance().getAvailableBalanceDisplayTextByType("03"))));
			MessageUtils.showSingleChoiceListDialog(mContext, getString(R.string.info_choose_exchange_amount), exchangeList, null, new MessageUtils.OnItemEqualsListener<KeyValueEntity>(){
				@Override
				public boolean equals(@NonNull KeyValueEntity a, @NonNull KeyValueEntity b) {
					return a.getKey().equals(b.getKey());
				}
			}, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
				@Override
				public void	OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem){
					if (selectedItem == null) return;
					Intent intent = new Intent(mContext, ApplyforExchangeActivityNew.class);
					intent.putExtra("CoinType", selectedItem.getKey());
					startActivityForResult(intent, 2000);
				}
			});
		}else{//只有一个有余额的情况,直接选择有余额的类型
			Intent intent = new Intent(mContext, ApplyforExchangeActivityNew.class);
			// Exactly one side is positive here. Example: available 0 for "03" and 25 for "04"
			// gives "04"; 10 and 0 gives "03".
			intent.putExtra("CoinType", bAvail04 > 0 ? "04" : "03");
			startActivityForResult(intent, 2000);
		}

	}
}
