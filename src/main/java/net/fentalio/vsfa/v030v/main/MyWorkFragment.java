/*
 * Builds the "my work" grid of menu tiles for the current role and runs the checks that gate
 * opening a work-template tile. getMenuItems assembles the list in a fixed order: optional
 * clock-out rule tiles and a meeting tile at configurable slots, H5 tiles, one tile per work
 * template, one tile per granted menu code, and the finish-work tile. Each tile carries its target
 * activity class, launch Args, badge text, corner mark and sync group. Every red badge raised
 * while building or refreshing bumps mUnFinishWorkCount, which is pushed to MainManagerActivity.
 * onItemClick passes template tiles through blocking checks and asynchronous gates before the base
 * class launches them, while two local broadcast receivers and refresh keep the badges current.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS04_RoleEntity;
import net.fentalio.vsfa.v002v.entity.MenuConfig;
import net.fentalio.vsfa.v002v.entity.MenuConfig4Group;
import net.fentalio.vsfa.v002v.entity.MenuConfig4H5;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v010v.login.SplashScreenActivity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepState;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitingCustomerState;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.type01.CustomerListPlanRouteActivity;
import net.fentalio.vsfa.v031v.worktemplate.type02.RouteSelectedManager;
import net.fentalio.vsfa.v031v.worktemplate.type02.WorkBySelectRouteListActivity;
import net.fentalio.vsfa.v031v.worktemplate.type03.WorkBySelectCustomerActivity;
import net.fentalio.vsfa.v031v.worktemplate.type04.WorkType04MainVisitActivity;
import net.fentalio.vsfa.v031v.worktemplate.type05.WorkWithPersonActivity;
import net.fentalio.vsfa.v031v.worktemplate.type06.CustomerListNeedDeliveryActivity;
import net.fentalio.vsfa.v031v.worktemplate.type07.WorkType07Activity;
import net.fentalio.vsfa.v031v.worktemplate.type08.WorkType08MainVisitActivity;
import net.fentalio.vsfa.v031v.worktemplate.type09.WorkType09MainVisitActivity;
import net.fentalio.vsfa.v100v.message.MessageTypeListActivity;
import net.fentalio.vsfa.v101v.attendance.AttendanceMenuActivity;
import net.fentalio.vsfa.v101v.attendance.approval.LeaveApprovalListActivity;
import net.fentalio.vsfa.v101v.attendance.promotion.PromotionAttendanceTodayRecordActivity;
import net.fentalio.vsfa.v101v.attendance.promotion.PromotionAttendanceTodayRecordV2Activity;
import net.fentalio.vsfa.v101v.attendance.promotion.schedule.ScheduleApprovalListActivity;
import net.fentalio.vsfa.v101v.attendance.promotion.schedule.ScheduleV1Activity;
import net.fentalio.vsfa.v101v.attendance.promotion.schedule.ScheduleV2ListActivity;
import net.fentalio.vsfa.v102v.customer.approval.added.AddedApprovalListActivity;
import net.fentalio.vsfa.v102v.customer.approval.close.CloseApprovalListActivity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListActivity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListInvalidActivity;
import net.fentalio.vsfa.v102v.customer.list.DealerListActivity;
import net.fentalio.vsfa.v102v.customer.storelist.NearStoreListActivity;
import net.fentalio.vsfa.v103v.todayvisit.CustomerListFragment_RouteSelected;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitManagerActivity;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitManagerActivity_Downloaded;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitManagerActivity_RouteSelected;
import net.fentalio.vsfa.v105v.dailywork.MenuListActivity;
import net.fentalio.vsfa.v108v.proof.WorkProofInListActivity;
import net.fentalio.vsfa.v108v.proof.WorkProofMenuActivity;
import net.fentalio.vsfa.v108v.proof.entity.CM14_ClockOutRuleEntity;
import net.fentalio.vsfa.v109v.jmlb.setting.TS115_IdentityVerificationEntity;
import net.fentalio.vsfa.v109v.jmlb.v1.JMLCoinHomeActivity;
import net.fentalio.vsfa.v109v.jmlb.v2.JMLCoinHome4ChuBeiJinActivity;
import net.fentalio.vsfa.v109v.jmlb.v2.JMLCoinV2HomeActivity;
import net.fentalio.vsfa.v110v.vehicle.WebApi4GetVehicleStatus;
import net.fentalio.vsfa.v110v.vehicle.add.WebApi4MonthlyPanDianReminder;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryTaskSelectOrderActivity;
import net.fentalio.vsfa.v110v.vehicle.loading.LoadingListActivity;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderListActivity;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderV5ListActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.CustomerWarehouseListActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.MoveStockListActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.SelectWareHouseActivity2;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.TakeStockActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.TakeStockActivityNew;
import net.fentalio.vsfa.v110v.vehicle.stock.TakeStockActivity_MPU;
import net.fentalio.vsfa.v110v.vehicle.stock.TakeStockV5ListActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReceivingConfirmList4JXSActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReceivingConfirmListActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportProductStockList4JXSActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportProductStockListActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.report.SalesReportList4JXSActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.report.SalesReportListActivity;
import net.fentalio.vsfa.v110v.vehicle.unloading.UnloadingListActivity;
import net.fentalio.vsfa.v111v.ordertask.OrderTaskListActivity;
import net.fentalio.vsfa.v112v.routemanage.RouteListActivity;
import net.fentalio.vsfa.v112v.routemanage.review.RouteReviewListActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivity;
import net.fentalio.vsfa.v113v.fee.smry.audit01.FeeAudit01ListActivity;
import net.fentalio.vsfa.v113v.fee.smry.audit02.FeeAudit02ListActivity;
import net.fentalio.vsfa.v114v.jmlxlsb.dandian.OrderListActivity_JML_XLSB;
import net.fentalio.vsfa.v114v.jmlxlsb.list.JMLXLSB_ListActivity;
import net.fentalio.vsfa.v114v.jmlxlsb.sh4jmljxs.JMLXLSBSH_ListActivity;
import net.fentalio.vsfa.v115v.jmlrxsb.JMLRXSBSH_ListActivity;
import net.fentalio.vsfa.v115v.jmlrxsb.JMLRXSB_ListActivity;
import net.fentalio.vsfa.v117v.stock.PurchaseAndStockInBillListActivity;
import net.fentalio.vsfa.v118v.money_report.MoneyReportActivity;
import net.fentalio.vsfa.v122v.account.add.AccountAddListActivity;
import net.fentalio.vsfa.v122v.account.approval.AccountAddApprovalListActivity;
import net.fentalio.vsfa.v124v.chuangyiduitou.ChuangYiDuiTouActivity;
import net.fentalio.vsfa.v125v.youjiangpaifa.YouJiangPaiFaListActivity;
import net.fentalio.vsfa.v127v.meeting.MS419_MeetingEntity;
import net.fentalio.vsfa.v127v.meeting.MeetingLauncher2Activity;
import net.fentalio.vsfa.v127v.meeting.MeetingLauncher3Activity;
import net.fentalio.vsfa.v127v.meeting.MorningMeetingListActivity;
import net.fentalio.vsfa.v129v.jmlmp.SunCustomerListActivity;
import net.fentalio.vsfa.v135v.yun_xue_tang.YunXueTangManager;

/**
 * Relies on MenuFirstBaseFragment for the tile lookups getMenuItemCachedOrNew and
 * getMenuItemCachedOnly, plus mGridViewAdapter, mRoleAdapter, txvTitle, rightDrawable and
 * refreshMenus. Most tiles are keyed by an activity class hashCode, so refresh and the receivers
 * can find the same tile again with the same key.
 */
public class MyWorkFragment extends MenuFirstBaseFragment{

    private static final String TAG = "MyWorkFragment";
    public static final String WORK_STATE_DIR_NAME = "workTemplate";

    /**
     * Created in onCreateViewEx, registered in onResume and unregistered in onPause, so it only
     * redraws the grid while the fragment is resumed.
     */
    private SyncDownImageCast mSyncDownBroadCast;
    /**
     * Assigned only when YunXueTang is enabled for the current role, and unregistered in onDestroy
     * rather than onPause, so it also catches updates that arrive while the fragment is paused.
     */
    private BroadcastReceiver mYunXueTangRefreshFinished;
    @Override
    public int getTitleResId() {
        return R.string.label_MyWork;
    }

    /**
     * Builds the full tile list in one pass. With the clock-out slot at 1 and the meeting slot at
     * 2, the order is: first-pass H5 tiles, template tiles, clock-out rule tiles, permission
     * tiles, meeting tile, finish-work tile. Slot checks sit at fixed points, so moving a block of
     * code changes where configurable tiles appear.
     */
    @Override
    public List<MenuItem> getMenuItems() {
        ArrayList<MenuItem> menuList = new ArrayList<>();

        // Clock-out tiles are offered at slots 0, 1 and 2 against the same setting, so a given
        // value adds them at one slot only. A value outside 0 to 2 adds none.
        if (CM01_LesseeCM.getMenuItemInsertPosition4Cm14ClockOutRule() == 0) {
            menuList.addAll(getMenuItems_getClockOutRuleList());
        }
        // Meeting slot 0 comes right after clock-out slot 0, so when both use slot 0 the clock-out
        // tiles stay ahead of the meeting tile.
        try2AddMeetingMenuItemAtPosition(menuList, 0);

        // This first pass only looks for entries whose URL starts with "H5;" and builds them at
        // level 20, which puts them ahead of the work templates. For "H5;abc" the text passed on
        // is "abc". Every other entry is ignored here and handled in the second pass.
        for (MenuConfig item : MenuPermissionConfig.getAllMenusForCurrentRole()) {
            String menuUrl = item.getMenuUrl();
            if(menuUrl.startsWith("H5;")){
                MenuItem menuItem = MenuConfig4H5.getHtml5MenuItem(20, getActivity(), item, TextUtils.fastSplit(';',menuUrl)[1]);
                if(menuItem != null){
                    menuList.add(menuItem);
                }
                continue;
            }
        }

        // Templates for the current role are loaded once and reused for the finish-work check near
        // the end, so the badge and the tiles come from the same list.
        List<MS137_WorkTemplateEntity> workTemplateEntityList = new MS137_WorkTemplateEntity.DAO(getActivity()).getCurrentRoleWorkTemplateList();
        for (MS137_WorkTemplateEntity item : workTemplateEntityList){
            // Each template gets a fresh MenuItem from getWorkTemplateMenuItem, which may also
            // raise red badges and bump the unfinished count.
            menuList.add(getWorkTemplateMenuItem(item));
        }

        if (CM01_LesseeCM.getMenuItemInsertPosition4Cm14ClockOutRule() == 1) {
            menuList.addAll(getMenuItems_getClockOutRuleList());
        }
        try2AddMeetingMenuItemAtPosition(menuList, 1);

        // When this is false, codes that match no branch below are first offered to
        // MyReviewFragment.getMenuItem, so review tiles can appear in this grid.
        boolean isCurrentRoleHasReviewMenu = CM01_LesseeCM.getRadioButtonSequenceIsHadReview();
        //KQ、ZC、CK系列菜单各只合并显示一个入口
        boolean menuItem_KQGL = true;
        boolean menuItem_ZCRY = true;
        boolean menuItem_KC = true;

        for (MenuConfig item : MenuPermissionConfig.getAllMenusForCurrentRole()) {
            String menuUrl = item.getMenuUrl();

            // The splash-screen tile always gets a new Args bundle with IsNeedShowEmptyTip set to
            // true. Because Args is non-null, onItemClick treats it as a non-template tile with
            // arguments.
            if(menuUrl.equals("HPHK")){
                MenuItem menu = getMenuItemCachedOrNew(SplashScreenActivity.class.hashCode());
                menu.Name = item.getMenuName();
                menu.NameResId = R.string.label_reshow_splash;
                menu.ImageResId  = R.drawable.ic_learn;
                menu.ClassType  = SplashScreenActivity.class;
                menu.MenuKey4Push = menuUrl;
                menu.Args = new Bundle();
                menu.Args.putBoolean("IsNeedShowEmptyTip",true);
                menuList.add(menu);
                continue;
            }

            // The tile is named from the KQGL menu rather than the matched entry, and pushes under
            // the bare prefix "KQ" so it stands for the whole family.
            if(menuItem_KQGL && menuUrl.startsWith("KQ")){//以KQ系列的考勤功能绑定到考勤功能
                MenuItem menuItem = getMenuItemCachedOrNew(AttendanceMenuActivity.class.hashCode());
                menuItem.Name = MenuConfig.Dao.getMenuNameByMenuUrl("KQGL");
                menuItem.NameResId =  R.string.title_attendance;
                menuItem.ImageResId = R.drawable.ic_attendance;
                menuItem.ClassType  = AttendanceMenuActivity.class;
                menuItem.MenuKey4Push = "KQ";
                menuItem.SyncTableGroup = "考勤";
                menuList.add(menuItem);
                menuItem_KQGL = false;
                continue;
            }
            // Unlike the KQ tile, the ZC tile takes its name from whichever ZC entry came first in
            // the role's menu order.
            if(menuItem_ZCRY && menuUrl.startsWith("ZC")){
                MenuItem menuItem = getMenuItemCachedOrNew(LoadingListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId =  R.string.label_VehicleLoading;
                menuItem.ImageResId = R.drawable.ic_vehicle_loading;
                menuItem.ClassType  = LoadingListActivity.class;
                menuItem.MenuKey4Push = "ZC";
                menuItem.SyncTableGroup = "库存";
                menuList.add(menuItem);
                menuItem_ZCRY = false;
                continue;
            }
            // From here the branches form one else-if chain, so each menu entry builds at most one
            // tile.
            if("XC01".equals(menuUrl)){
                MenuItem menuItem = getMenuItemCachedOrNew(UnloadingListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId =  R.string.label_UnloadVehicle;
                menuItem.ImageResId = R.drawable.ic_vehicle_unloading;
                menuItem.ClassType  = UnloadingListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "库存";
                menuList.add(menuItem);
            }else if("XC02".equals(menuUrl) || "PD_ALL".equals(menuUrl)){//盘点
                Bundle args = new Bundle();
                args.putBoolean("是否包含车辆仓库key", "PD_ALL".equals(menuUrl));
                // The stock-taking screen is chosen by two lessee flags, each read from the second
                // server first and then the main server, with defaults tied to multi-unit mode.
                // With multi-unit mode on and no override, the first default is true and the MPU
                // screen wins. With it off, the first default is false and the second is true, so
                // the New screen wins. Only when both flags resolve to false does the plain
                // TakeStockActivity remain.
                if (CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableTakeStockActivity_MPU", CM01_LesseeCM.isEnableMultiProductUnitsMode())) {
                    args.putString("跳转到下一个类的key", TakeStockActivity_MPU.class.getName());
                } else if (CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableTakeStockActivityNew", !CM01_LesseeCM.isEnableMultiProductUnitsMode())) {
                    args.putString("跳转到下一个类的key", TakeStockActivityNew.class.getName());
                } else {
                    args.putString("跳转到下一个类的key", TakeStockActivity.class.getName());
                }
                // The tile opens the warehouse picker, which receives the chosen stock-taking
                // class name through Args.
                MenuItem menuItem = getMenuItemCachedOrNew(SelectWareHouseActivity2.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId =  R.string.label_TakeGoodInventory;
                menuItem.ImageResId = R.drawable.ic_take_good_inventory;
                menuItem.Args = args;
                menuItem.ClassType  = SelectWareHouseActivity2.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "库存";
                menuList.add(menuItem);
            }else if("PDv5".equals(menuUrl) || "PDv5_ALL".equals(menuUrl)){//盘点
                Bundle args = new Bundle();
                args.putBoolean("是否包含车辆仓库key", "PDv5_ALL".equals(menuUrl));
                // Keyed by the URL's hashCode, so PDv5 and PDv5_ALL get separate tiles even though
                // both open TakeStockV5ListActivity.
                MenuItem menuItem = getMenuItemCachedOrNew(menuUrl.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId =  R.string.label_TakeGoodInventory;
                menuItem.ImageResId = R.drawable.ic_take_good_inventory;
                menuItem.Args = args;
                menuItem.ClassType  = TakeStockV5ListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "库存";
                menuList.add(menuItem);
            }else if("MoveStock".equals(menuUrl)){
                // No NameResId is set here, so this tile's label comes from the menu name alone.
                MenuItem menuItem = getMenuItemCachedOrNew(menuUrl.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.ImageResId = R.drawable.ic_take_good_inventory;
                menuItem.ClassType  = MoveStockListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "库存";
                menuList.add(menuItem);
            }else if(menuItem_KC && menuUrl.startsWith("CK")){//以CK系列的库存功能绑定到库存功能
                MenuItem menuItem = getMenuItemCachedOrNew(StockMenuActivity.class.hashCode());
                menuItem.Name = MenuConfig.Dao.getMenuNameByMenuUrl("CKGL");
                menuItem.NameResId = R.string.label_Stock;
                menuItem.ImageResId = R.drawable.ic_stock;
                menuItem.ClassType  = StockMenuActivity.class;
                menuItem.MenuKey4Push = "CK";
                menuItem.SyncTableGroup = "库存";
                menuList.add(menuItem);
                menuItem_KC = false;
            }else if("MNLSXSL".equals(menuUrl) || "LXPS".equals(menuUrl)){
                // If no route has been picked today, the tile opens the route picker; once a route
                // ID exists, it opens the route-selected visit manager. The key follows the chosen
                // class, so the two states use different tiles.
                Class activity = TextUtils.isEmptyOrOnlyWhiteSpace(CustomerListFragment_RouteSelected.getState().getTodaySelectedRouteId())
                        ? net.fentalio.vsfa.v103v.todayvisit.WorkBySelectRouteListActivity.class
                        : TodayVisitManagerActivity_RouteSelected.class;
                MenuItem menuItem = getMenuItemCachedOrNew(activity.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.title_SelectedRouteVisit;
                menuItem.ImageResId = R.drawable.ic_sxbf;
                menuItem.ClassType  = activity;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "拜访";
                // MNLSXSL and LXPS can both map to the same key, so the containment check stops a
                // second copy when both codes are granted and the lookup returns the same item.
                if(!menuList.contains(menuItem)){
                    menuList.add(menuItem);
                }
            }else if("BF01".equals(menuUrl) || "JRPS".equals(menuUrl)){
                // Today-visit tiles are not built in the FangXiao build. Elsewhere BF01 and JRPS
                // share one key, and the containment check keeps a single tile.
                if(!BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao){
                    MenuItem menuItem = getMenuItemCachedOrNew(TodayVisitManagerActivity.class.hashCode());
                    menuItem.Name = item.getMenuName();
                    menuItem.NameResId = R.string.title_TodayVisit;
                    menuItem.ImageResId = R.drawable.ic_today_visit;
                    menuItem.ClassType  = TodayVisitManagerActivity.class;
                    menuItem.MenuKey4Push = menuUrl;
                    menuItem.SyncTableGroup = "拜访";
                    if(!menuList.contains(menuItem)){
                        menuList.add(menuItem);
                    }
                }
            }else if(menuUrl.equals("XTYGC")){
                MenuItem menuItem = getMenuItemCachedOrNew(SunCustomerListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.ImageResId = R.drawable.ic_sun_cus_list;
                menuItem.ClassType  = SunCustomerListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "客户";
                menuList.add(menuItem);
            }else if(menuUrl.equals("MD01")){
                // refresh later looks this tile up by the same class key and fills its Info with
                // the customer count.
                MenuItem menuItem = getMenuItemCachedOrNew(CustomerListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_Customer;
                menuItem.ImageResId = R.drawable.ic_customer;
                menuItem.ClassType = CustomerListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "客户";
                menuList.add(menuItem);
            }else if(menuUrl.equals("MD02")){ //无效门店
                MenuItem menuItem = getMenuItemCachedOrNew(CustomerListInvalidActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.title_invalid_customer_list;
                menuItem.ImageResId = R.drawable.ic_bdsp;
                menuItem.ClassType  = CustomerListInvalidActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "客户";
                menuList.add(menuItem);
            }else if(menuUrl.equals("MD03")){ //我的客户
                MenuItem menuItem = getMenuItemCachedOrNew(DealerListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_MyDealer;
                menuItem.ImageResId = R.drawable.ic_stock;
                menuItem.ClassType  = DealerListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "客户";
                menuList.add(menuItem);
            }else if(menuUrl.equals("GZ01")){ //日常工作
                MenuItem menuItem = getMenuItemCachedOrNew(MenuListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_DailyWork;
                menuItem.ImageResId = R.drawable.ic_personal_absence;
                menuItem.ClassType  = MenuListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "拜访";
                menuList.add(menuItem);
            }else if(menuUrl.equals("SDD01")){//管理订单
                // SDD01 and SDD01_AD share the VehicleOrderListActivity key. Only the _AD branch
                // sets Args, with AnDeOrderMode true.
                MenuItem menuItem = getMenuItemCachedOrNew(VehicleOrderListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_manager_Order;
                menuItem.ImageResId = R.drawable.ic_review_order;
                menuItem.ClassType  = VehicleOrderListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "销售";
                menuList.add(menuItem);
            }else if(menuUrl.equals("SDD01_AD")){//管理订单
                MenuItem menuItem = getMenuItemCachedOrNew(VehicleOrderListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_manager_Order;
                menuItem.ImageResId = R.drawable.ic_review_order;
                menuItem.ClassType  = VehicleOrderListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "销售";
                Bundle args = new Bundle();
                args.putBoolean("AnDeOrderMode", true);
                menuItem.Args = args;
                menuList.add(menuItem);
            }else if("SDD01v5".equals(menuUrl)){//管理订单
                // Keyed by the URL string, so this v5 order tile is distinct from the SDD01 tiles
                // that use the class key.
                MenuItem menuItem = getMenuItemCachedOrNew(menuUrl.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.ImageResId = R.drawable.ic_bmsh;
                menuItem.ClassType  = VehicleOrderV5ListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "销售";
                menuList.add(menuItem);
            }else if(!BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao && menuUrl.equals("MS01")){ //消息

                MenuItem menuItem = getMenuItemCachedOrNew(MessageTypeListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.title_message;
                menuItem.ImageResId = R.drawable.ic_message;
                menuItem.ClassType  = MessageTypeListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "消息";
                menuList.add(menuItem);
            }else if(menuUrl.equals("FEE01")){//费用管理
                // The three fee codes each get their own activity key, so granting all three
                // yields three tiles that share the fee label resource.
                MenuItem menuItem = getMenuItemCachedOrNew(FeeManagerListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_manager_fee;
                menuItem.ImageResId = R.drawable.ic_review_order;
                menuItem.ClassType  = FeeManagerListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "费用";
                menuList.add(menuItem);
            }else if(menuUrl.equals("FEE_Audit01")){//费用管理
                MenuItem menuItem = getMenuItemCachedOrNew(FeeAudit01ListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_manager_fee;
                menuItem.ImageResId = R.drawable.ic_personal_absence;
                menuItem.ClassType  = FeeAudit01ListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "费用";
                menuList.add(menuItem);
            }else if(menuUrl.equals("FEE_Audit02")){//费用管理
                MenuItem menuItem = getMenuItemCachedOrNew(FeeAudit02ListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_manager_fee;
                menuItem.ImageResId = R.drawable.ic_review_order;
                menuItem.ClassType  = FeeAudit02ListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "费用";
                menuList.add(menuItem);
            }else if(menuUrl.equals("KHYH01")){
                // Opens the customer warehouse list under the stock sync group.
                MenuItem menuItem = getMenuItemCachedOrNew(CustomerWarehouseListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_qiankuanyuhuo;
                menuItem.ImageResId = R.drawable.ic_qiankuanyuhuo;
                menuItem.ClassType  = CustomerWarehouseListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "库存";
                menuList.add(menuItem);
            }else if(menuUrl.startsWith("PSRW")){//配送任务
                if(menuUrl.startsWith("PSRW01")){
                    MenuItem menuItem = getMenuItemCachedOrNew(DeliveryTaskSelectOrderActivity.class.hashCode());
                    menuItem.Name = item.getMenuName();
                    menuItem.NameResId = R.string.label_delivery_task_admin;
                    menuItem.ImageResId = R.drawable.ic_loading_administrators;
                    menuItem.ClassType  = DeliveryTaskSelectOrderActivity.class;
                    menuItem.MenuKey4Push = menuUrl;
                    menuItem.SyncTableGroup = "库存";
                    Bundle args = new Bundle();
                    // The PSRW01 tile marks its user as a warehouse operator with the char '1'.
                    // The PSRW02 tile opens the same activity with no Args.
                    args.putChar("isWarehouseOperator", '1');
                    menuItem.Args = args;
                    menuList.add(menuItem);
                }else if(menuUrl.startsWith("PSRW02")){
                    // The +1 offset gives the PSRW02 tile a key different from the PSRW01 tile,
                    // although both open DeliveryTaskSelectOrderActivity.
                    MenuItem menuItem = getMenuItemCachedOrNew(DeliveryTaskSelectOrderActivity.class.hashCode()+1);
                    menuItem.Name = item.getMenuName();
                    menuItem.NameResId = R.string.label_delivery_task_self;
                    menuItem.ImageResId = R.drawable.ic_loading_own;
                    menuItem.ClassType  = DeliveryTaskSelectOrderActivity.class;
                    menuItem.MenuKey4Push = menuUrl;
                    menuItem.SyncTableGroup = "库存";
                    menuList.add(menuItem);
                }
            }else if(menuUrl.equals("DPSRW")){//我的配送任务
                // The +1 offset keeps this tile's key apart from any tile keyed by the plain
                // OrderTaskListActivity hashCode.
                MenuItem menuItem = getMenuItemCachedOrNew(OrderTaskListActivity.class.hashCode() + 1);
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_delivery_task;
                menuItem.ImageResId = R.drawable.ic_loading_own;
                menuItem.ClassType  = OrderTaskListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "库存";
                menuList.add(menuItem);
            }else if(menuUrl.equals("MNZGJH")){
                // Opens the downloaded variant of the today-visit manager under the visit sync
                // group.
                MenuItem menuItem = getMenuItemCachedOrNew(TodayVisitManagerActivity_Downloaded.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_ZhuGuanJianHe;
                menuItem.ImageResId = R.drawable.ic_bfjh;
                menuItem.ClassType  = TodayVisitManagerActivity_Downloaded.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "拜访";
                menuList.add(menuItem);
            }else if(menuUrl.equals("PBJH") || menuUrl.equals("PBJHV2")){//排班计划
                // The V2 schedule list is used for the PBJHV2 code, or for PBJH when the last
                // login entity reports isMadeForBrandsSMRY; otherwise ScheduleV1Activity.
                Class activity = (menuUrl.equals("PBJHV2") || VSfaConfig.getLastLoginEntity().isMadeForBrandsSMRY())?ScheduleV2ListActivity.class: ScheduleV1Activity.class;
                MenuItem menuItem = getMenuItemCachedOrNew(activity.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.title_work_schedule;
                menuItem.ImageResId = R.drawable.ic_schedule;
                menuItem.ClassType  = activity;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "促销员";
                menuList.add(menuItem);
            }else if(menuUrl.equals("PBSH")){//排班审核
                MenuItem menuItem = getMenuItemCachedOrNew(ScheduleApprovalListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.title_work_schedule_approval;
                menuItem.ImageResId = R.drawable.ic_take_good_inventory;
                menuItem.ClassType  = ScheduleApprovalListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "促销员";
                menuList.add(menuItem);
            }else if(menuUrl.equals("CXYKQ02") || (menuUrl.equals("CXYKQ") && BuildConfig.IS_DEV_FOR_LH)){//促销员考勤
                MenuItem menuItem = getMenuItemCachedOrNew(PromotionAttendanceTodayRecordV2Activity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.title_promotion_attendance;
                menuItem.ImageResId = R.drawable.ic_promotion_attendance;
                menuItem.ClassType  = PromotionAttendanceTodayRecordV2Activity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "促销员";
                menuList.add(menuItem);
            }else if(menuUrl.equals("CXYKQ")){//促销员考勤
                MenuItem menuItem = getMenuItemCachedOrNew(PromotionAttendanceTodayRecordActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.title_promotion_attendance;
                menuItem.ImageResId = R.drawable.ic_promotion_attendance;
                menuItem.ClassType  = PromotionAttendanceTodayRecordActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "促销员";
                menuList.add(menuItem);
            }else if(menuUrl.equals("MDLB")){//门店列表

                // The store list tile reuses the promotion-attendance icon but opens the nearby
                // store list.
                MenuItem menuItem = getMenuItemCachedOrNew(NearStoreListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_text_CustomerList;
                menuItem.ImageResId = R.drawable.ic_promotion_attendance;
                menuItem.ClassType  = NearStoreListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "客户";
                menuList.add(menuItem);
            }else if(menuUrl.equals("QJSP")){//请假审批
                MenuItem menuItem = getMenuItemCachedOrNew(LeaveApprovalListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.title_leave_approval;
                menuItem.ImageResId = R.drawable.ic_qjsp;
                menuItem.ClassType  = LeaveApprovalListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "考勤";
                menuList.add(menuItem);
            }else if(menuUrl.equals("MDSP")){//新店审批
                MenuItem menuItem = getMenuItemCachedOrNew(AddedApprovalListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.title_customer_approval;
                menuItem.ImageResId = R.drawable.ic_mdsp;
                menuItem.ClassType  = AddedApprovalListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "客户";
                menuList.add(menuItem);
            }else if(menuUrl.equals("BDSP")){//闭店审批
                MenuItem menuItem = getMenuItemCachedOrNew(CloseApprovalListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.title_customer_close_approval;
                menuItem.ImageResId = R.drawable.ic_bdsp;
                menuItem.ClassType  = CloseApprovalListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup =  "客户";
                menuList.add(menuItem);
            }else if(menuUrl.equals("LXSQ")){//路线申请
                MenuItem menuItem = getMenuItemCachedOrNew(RouteListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.text_label_RouteManage;
                menuItem.ImageResId = R.drawable.ic_lxsq;
                menuItem.ClassType  = RouteListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "客户";
                menuList.add(menuItem);
            }else if(menuUrl.equals("LXSH")){//路线审核
                MenuItem menuItem = getMenuItemCachedOrNew(RouteReviewListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.text_label_lxsh;
                menuItem.ImageResId = R.drawable.ic_lxsh;
                menuItem.ClassType  = RouteReviewListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "客户";
                menuList.add(menuItem);
            }else if(menuUrl.equals("KCTB")){//客户库存上报
                MenuItem menuItem = getMenuItemCachedOrNew(ReportProductStockListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_CustomerStockReport;
                menuItem.ImageResId = R.drawable.ic_report_product_stock;
                menuItem.ClassType  = ReportProductStockListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "库存";
                menuList.add(menuItem);
            }else if (menuUrl.equals("KCTB_JXS")) {
                MenuItem menuItem = getMenuItemCachedOrNew(ReportProductStockList4JXSActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_CustomerStockReport4JXS;
                menuItem.ImageResId = R.drawable.ic_report_product_stock;
                menuItem.ClassType = ReportProductStockList4JXSActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "库存";
                menuList.add(menuItem);
            }else if(menuUrl.equals("SHQR")){
                MenuItem menuItem = getMenuItemCachedOrNew(ReceivingConfirmListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_ReceivingConfirm;
                menuItem.ImageResId = R.drawable.ic_unloading_discharged;
                menuItem.ClassType  = ReceivingConfirmListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "库存";
                menuList.add(menuItem);
            }else if(menuUrl.equals("SHQR_JXS")){
                MenuItem menuItem = getMenuItemCachedOrNew(ReceivingConfirmList4JXSActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_ReceivingConfirm4JXS;
                menuItem.ImageResId = R.drawable.ic_unloading_discharged;
                menuItem.ClassType  = ReceivingConfirmList4JXSActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "库存";
                menuList.add(menuItem);
            }else if(menuUrl.equals("GZRW")){//工作任务

                // The work-task tile is a WebActivity whose "url" argument is built by
                // ServerConfig.getWebServiceUrl from a fixed H5 path.
                MenuItem menuItem = getMenuItemCachedOrNew(WebActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_WorkTask;
                menuItem.ImageResId = R.drawable.ic_work_task;
                menuItem.ClassType  = WebActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                Bundle bundle = new Bundle();
                bundle.putString("url", ServerConfig.getWebServiceUrl("/H5/Module/WorkTask/WorkTask.dist/#/pages/list/main_menu",null));
                menuItem.Args = bundle;
                menuList.add(menuItem);
            }else if(menuUrl.equals("YunXueTang")){//云学堂

                // The fixed integer key must match the one the YunXueTang receiver looks up in
                // onCreateViewEx_YunXueTang. If one changes without the other, the badge update
                // finds no tile.
                MenuItem menuItem = getMenuItemCachedOrNew(1343399164);
                menuItem.Name = item.getMenuName();
                menuItem.ImageResId = R.drawable.ic_yxt;
                menuItem.ClassType  = WebActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                Bundle bundle = new Bundle();
                // The H5 URL is taken from YunXueTangManager each time the menu is built.
                bundle.putString("url", YunXueTangManager.getH5FullUrl());
                menuItem.Args = bundle;
                menuList.add(menuItem);
            }else if(menuUrl.equals("XLTB")){//销量上报

                MenuItem menuItem = getMenuItemCachedOrNew(SalesReportListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_SalesReport;
                menuItem.ImageResId = R.drawable.ic_receiving_confirm;
                menuItem.ClassType  = SalesReportListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "库存";
                menuList.add(menuItem);
            }else if (menuUrl.equals("XLTB_JXS")) {
                MenuItem menuItem = getMenuItemCachedOrNew(SalesReportList4JXSActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_SalesReport4JXS;
                menuItem.ImageResId = R.drawable.ic_receiving_confirm;
                menuItem.ClassType = SalesReportList4JXSActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "库存";
                menuList.add(menuItem);
            }else if(menuUrl.equals("TCJ")) {
                // No Name is assigned here, so the label comes from NameResId.
                MenuItem menuItem = getMenuItemCachedOrNew(MoneyReportActivity.class.hashCode());
                menuItem.NameResId = R.string.label_tcj;
                menuItem.ImageResId = R.drawable.ic_tcj;
                menuItem.ClassType = MoneyReportActivity.class;
                menuItem.SyncTableGroup="积分";
                menuItem.MenuKey4Push = menuUrl;
                menuList.add(menuItem);
            }else if (menuUrl.equals("GZJZ01")) {
                MenuItem menuItem = getMenuItemCachedOrNew(WorkProofMenuActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId =  R.string.label_work_proof;
                menuItem.ImageResId = R.drawable.ic_work_proof;
                menuItem.ClassType  = WorkProofMenuActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "举证";
                menuList.add(menuItem);
            }else if (menuUrl.equals("CGRK01")) {
                MenuItem menuItem = getMenuItemCachedOrNew(PurchaseAndStockInBillListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId =  R.string.label_purchase_stock_in_list;
                menuItem.ImageResId = R.drawable.ic_qiankuanyuhuo;
                menuItem.ClassType  = PurchaseAndStockInBillListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "库存";
                menuList.add(menuItem);
            }else if(menuUrl.equals("GZJZ02_CL")){
                // Built as a fresh MenuItem each time, not through the keyed lookup, so it can't
                // be found later by getMenuItemCachedOnly. Its Args flag tells
                // WorkProofMenuActivity to open the vehicle proof module on its own.
                MenuItem menuItem = new MenuItem();
                menuItem.NameResId =  R.string.label_work_proof_cl;
                menuItem.Name = item.getMenuName();
                menuItem.ImageResId = R.drawable.ic_loading_own;
                menuItem.ClassType  = WorkProofMenuActivity.class;
                menuItem.Args =new Bundle();
                menuItem.Args.putBoolean("是否自动打开车辆举证模块",true);
                menuItem.SyncTableGroup = "举证";
                menuList.add(menuItem);
            }else if(!BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao && (menuUrl.equals("JMLB02"))){
                // The coin tiles are left out of the FangXiao build. JMLB01 and JMLB02 still
                // decide whether the finish-work tile is shown.
                MenuItem menuItem = getMenuItemCachedOrNew(JMLCoinV2HomeActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId =  R.string.label_coin;
                menuItem.ImageResId = R.drawable.ic_coins1;
                menuItem.ClassType  = JMLCoinV2HomeActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "积分";
                menuList.add(menuItem);
            }else if(!BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao && (menuUrl.equals("JMLB01"))){
                MenuItem menuItem = getMenuItemCachedOrNew(JMLCoinHomeActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId =  R.string.label_coin;
                menuItem.ImageResId = R.drawable.ic_coins1;
                menuItem.ClassType  = JMLCoinHomeActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuItem.SyncTableGroup = "积分";
                menuList.add(menuItem);
            }else if(!BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao && menuUrl.equals("JMLCHUBEIJIN")){
                MenuItem menuItem = getMenuItemCachedOrNew(JMLCoinHome4ChuBeiJinActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId =  R.string.jmlcoin_chubeijin_main_title;
                menuItem.ImageResId = R.drawable.ic_coins2;
                menuItem.ClassType  = JMLCoinHome4ChuBeiJinActivity.class;
                menuItem.SyncTableGroup = "积分";
                menuItem.MenuKey4Push = menuUrl;
                menuList.add(menuItem);
            }else
            if(menuUrl.equals("JMLXLSB") ){
                MenuItem menuItem = getMenuItemCachedOrNew(JMLXLSB_ListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_work_jml_xlsb;
                menuItem.ImageResId = R.drawable.ic_personal_absence;
                menuItem.ClassType  = JMLXLSB_ListActivity.class;
                menuItem.MenuKey4Push = menuUrl;
                menuList.add(menuItem);
            }else
            if(menuUrl.equals("JMLXLSH") ){
                // In the JMLJXS build this code opens the sh4jmljxs review list; in other builds
                // it opens the sh2 list with a different label.
                if(BuildConfig.IS_DEV_FOR_JMLJXS) {
                    MenuItem menuItem = getMenuItemCachedOrNew(JMLXLSBSH_ListActivity.class.hashCode());
                    menuItem.Name = item.getMenuName();
                    menuItem.NameResId = R.string.label_work_jml_xlsb_sh;
                    menuItem.ImageResId = R.drawable.ic_personal_absence;
                    menuItem.ClassType = JMLXLSBSH_ListActivity.class;
                    menuItem.MenuKey4Push = menuUrl;
                    menuList.add(menuItem);
                }else {
                    MenuItem menuItem = getMenuItemCachedOrNew(net.fentalio.vsfa.v114v.jmlxlsb.sh2.JMLXLSBSH_ListActivity.class.hashCode());
                    menuItem.Name = item.getMenuName();
                    menuItem.NameResId = R.string.label_work_jml_tcsh;
                    menuItem.ImageResId = R.drawable.ic_personal_absence;
                    menuItem.ClassType = net.fentalio.vsfa.v114v.jmlxlsb.sh2.JMLXLSBSH_ListActivity.class;
                    menuItem.MenuKey4Push = menuUrl;
                    menuList.add(menuItem);
                }
            }else if(menuUrl.equals("SDD01_JMLDDXLSB") ){
                MenuItem menuItem = getMenuItemCachedOrNew(OrderListActivity_JML_XLSB.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_jml_dd_xlsb;
                menuItem.ImageResId = R.drawable.ic_review_order;
                menuItem.ClassType  = OrderListActivity_JML_XLSB.class;
                menuItem.MenuKey4Push = menuUrl;
                menuList.add(menuItem);
            }else
            if(menuUrl.equals("JMLRXSB") ){
                // This tile and the next several set no MenuKey4Push or SyncTableGroup, leaving
                // those fields as the item already holds them.
                MenuItem menuItem = getMenuItemCachedOrNew(JMLRXSB_ListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_work_jml_xlsb;
                menuItem.ImageResId = R.drawable.ic_personal_absence;
                menuItem.ClassType  = JMLRXSB_ListActivity.class;
                menuList.add(menuItem);
            }else
            if(menuUrl.equals("JMLRXSH") ){
                MenuItem menuItem = getMenuItemCachedOrNew(JMLRXSBSH_ListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_work_jml_xlsb_sh;
                menuItem.ImageResId = R.drawable.ic_personal_absence;
                menuItem.ClassType  = JMLRXSBSH_ListActivity.class;
                menuList.add(menuItem);
            }else if (menuUrl.equals("ZHSQ")) {//账户申请
                MenuItem menuItem = getMenuItemCachedOrNew(AccountAddListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_account_add_list;
                menuItem.ImageResId = R.drawable.ic_personal_hongchong;
                menuItem.ClassType  = AccountAddListActivity.class;
                menuList.add(menuItem);
            }else if (menuUrl.equals("ZHSQSH")) {//账户申请审核
                MenuItem menuItem = getMenuItemCachedOrNew(AccountAddApprovalListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_account_add_list_sh;
                menuItem.ImageResId = R.drawable.ic_personal_hongchong;
                menuItem.ClassType  = AccountAddApprovalListActivity.class;
                menuList.add(menuItem);
            }else if (menuUrl.equals("CYDTTB")) {
                MenuItem menuItem = getMenuItemCachedOrNew(ChuangYiDuiTouActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_chuangyiduitoutibao;
                menuItem.ImageResId = R.drawable.ic_report_product_stock;
                menuItem.ClassType  = ChuangYiDuiTouActivity.class;
                menuList.add(menuItem);
            }else if(menuUrl.equals("JMLYPYJPF")){
                MenuItem menuItem = getMenuItemCachedOrNew(YouJiangPaiFaListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.label_youjiangpaifa;
                menuItem.ImageResId = R.drawable.ic_jiang;
                menuItem.ClassType  = YouJiangPaiFaListActivity.class;
                menuList.add(menuItem);
            }else if(menuUrl.equals("ZHSP")){
                // ZHSP and MeetingCenter both use the meeting sync group but open different
                // meeting screens under separate class keys.
                MenuItem menuItem = getMenuItemCachedOrNew(MorningMeetingListActivity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.title_MorningMeeting;
                menuItem.ImageResId = R.drawable.ic_live;
                menuItem.ClassType  = MorningMeetingListActivity.class;
                menuItem.SyncTableGroup = "会议";
                menuList.add(menuItem);
            }else if(menuUrl.equals("MeetingCenter")){
                MenuItem menuItem = getMenuItemCachedOrNew(MeetingLauncher3Activity.class.hashCode());
                menuItem.Name = item.getMenuName();
                menuItem.NameResId = R.string.title_MeetingCenter;
                menuItem.ImageResId = R.drawable.ic_live;
                menuItem.ClassType  = MeetingLauncher3Activity.class;
                menuItem.SyncTableGroup = "会议";
                menuList.add(menuItem);
            }else {
                // A non-null review tile ends this entry, so it is not also checked for the H5 or
                // MenuGroup forms.
                if(!isCurrentRoleHasReviewMenu){
                    MenuItem menuItem = MyReviewFragment.getMenuItem(this, item);
                    if(menuItem != null) {
                        menuList.add(menuItem);
                        continue;
                    }
                }
                if(menuUrl.startsWith("H5;")){
                    // H5 entries that get here are built at level 2, unlike level 20 in the first
                    // pass.
                    MenuItem menuItem = MenuConfig4H5.getHtml5MenuItem(2, getActivity(), item, TextUtils.fastSplit(';',menuUrl)[1]);
                    if(menuItem != null){
                        menuList.add(menuItem);
                    }
                }else if(menuUrl.startsWith("MenuGroup;")){
                    // The group key is everything after the prefix: "MenuGroup;abc" gives "abc",
                    // because the 10-character prefix is cut off.
                    MenuItem menuItem = MenuConfig4Group.getMenuGroup(2, getActivity(), item, menuUrl.substring("MenuGroup;".length()));
                    if(menuItem != null){
                        menuList.add(menuItem);
                    }
                }
            }
        }
        try2AddMeetingMenuItemAtPosition(menuList, 2);
        // The finish-work tile is shown in the FangXiao build or when the role holds JMLB01,
        // JMLB02 or GZWC.
        if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao
                || MenuPermissionConfig.isCurrentRoleHaveMenu("JMLB01")
                || MenuPermissionConfig.isCurrentRoleHaveMenu("JMLB02")
                || MenuPermissionConfig.isCurrentRoleHaveMenu("GZWC")) {
            MenuItem finishWorkMenu = getMenuItemCachedOrNew(FinishDailyWorkActivity.class.hashCode());
            finishWorkMenu.NameResId = R.string.label_finish_work;
            finishWorkMenu.ImageResId = R.drawable.ic_finish_work;
            finishWorkMenu.ClassType = FinishDailyWorkActivity.class;
            finishWorkMenu.SyncTableGroup = "积分";
            finishWorkMenu.MenuKey4Push = "GZWC";
            // Three exclusive states, checked in order. Unsubmitted template work gives red text
            // plus a red dot and counts toward the unfinished total. Otherwise a submission
            // already made today shows the submitted text. Otherwise Info is cleared.
            // CornerMarkResId -1 hides the corner image in GridViewAdapterEx.
            if (FinishDailyWorkModel.isHaveNoSubmitted(workTemplateEntityList)) {
                finishWorkMenu.Info = Html.fromHtml("<font color='#ff0000'>" + getString(R.string.info_work_finished_no_commit) + "</font>");
                finishWorkMenu.CornerMarkResId = R.drawable.ic_menu_red_dot;
                // The counter is pre-incremented and pushed at once, so each red-dot tile raises
                // the host badge by one as the list is built.
                showUnFinishWorkCount(++mUnFinishWorkCount);
            } else if (FinishDailyWorkModel.isTodayHadSubmitted()) {
                finishWorkMenu.Info = getString(R.string.info_work_finished_had_commit);
                finishWorkMenu.CornerMarkResId = -1;
            } else {
                finishWorkMenu.Info = null;
                finishWorkMenu.CornerMarkResId = -1;
            }
            menuList.add(finishWorkMenu);
        }
        if (CM01_LesseeCM.getMenuItemInsertPosition4Cm14ClockOutRule() == 2) {
            menuList.addAll(getMenuItems_getClockOutRuleList());
        }
        // Meeting slot 3 is the last step, placing the meeting tile after everything else,
        // clock-out slot 2 included.
        try2AddMeetingMenuItemAtPosition(menuList, 3);
        return menuList;
    }

    /**
     * Turns each clock-out rule from getList4MenuPosition1 into a proof tile that opens
     * WorkProofInListActivity, skipping rules whose type key is "02". Each tile is a fresh
     * MenuItem, and Args carries the rule's name, time window, ID, limit count and full JSON.
     */
    @NonNull
    private List<MenuItem> getMenuItems_getClockOutRuleList() {
        List<MenuItem> menuList = new ArrayList<>();
        for (CM14_ClockOutRuleEntity rule : new CM14_ClockOutRuleEntity.Dao(requireContext()).getList4MenuPosition1()) {
            if ("02".equals(rule.getRuleTypeKey())) {
                continue;
            }
            Bundle args = new Bundle();
            args.putString("TITLE", rule.getClockOutRuleName());
            args.putString("limt_start_time", rule.getStartTime());
            args.putString("limt_end_time", rule.getEndTime());
            args.putString("举证菜单模板Entity对应的JSON", JsonUtils.toJson(rule));
            args.putString("rule_id", rule.getTID());
            // A limit count that obj2int cannot convert becomes 0.
            args.putInt("LimitCount", Utils.obj2int(rule.getLimitCount(), 0));
            MenuItem menuItem = new MenuItem();
            menuItem.Name = rule.getClockOutRuleName();
            // Info and icon come from WorkProofMenuActivity helpers. The icon is chosen from the
            // rule's end time set on today's calendar from VSfaInnerClock.
            menuItem.Info = WorkProofMenuActivity.addProof_getInfo(rule);
            menuItem.ImageResId = WorkProofMenuActivity.addProof_getIcon(WorkProofMenuActivity.getNewCalendarByTime(VSfaInnerClock.getCurrentCalendar(), rule.getEndTime()));
            menuItem.ClassType = WorkProofInListActivity.class;
            menuItem.Args = args;
            menuItem.SyncTableGroup = "举证";
            menuList.add(menuItem);
        }
        return menuList;
    }

    /**
     * Sets the target activity for a template tile by its work type key, from "01" to "11". Types
     * 03, 04, 10 and 11 write into item.Args, so the caller must create the bundle first, as
     * getWorkTemplateMenuItem does. An unknown key only logs a warning and leaves ClassType as it
     * was.
     */
    public static void getWorkTemplateMenuItem_initClassTypeAndExtraArgs(final MS137_WorkTemplateEntity workItem, WorkStepState workStepState, final MenuItem menuItem){
        switch (workItem.getWorkTypeKey()){
            case "01":
                initMenuItems_WorkTypeKey_01_计划拜访(menuItem);
                break;
            case "02":
                initMenuItems_WorkTypeKey_02_路线拜访(menuItem, workItem);
                break;
            case "03":
                initMenuItems_WorkTypeKey_03_日常工作(menuItem, workItem, workStepState);
                break;
            case "04":
                initMenuItems_WorkTypeKey_04_检核(menuItem, workStepState);
                break;
            case "05":
                initMenuItems_WorkTypeKey_05_随访(menuItem);
                break;
            case "06":
                initMenuItems_WorkTypeKey_06_配送(menuItem);
                break;
            case "07":
                initMenuItems_WorkTypeKey_07_补访(menuItem);
                break;
            case "08":
                initMenuItems_WorkTypeKey_08_全部拜访(menuItem);
                break;
            case "09":
                initMenuItems_WorkTypeKey_09_任务拜访(menuItem);
                break;
            case "10":
                initMenuItems_WorkTypeKey_10_促销员拜访(menuItem, workItem, workStepState);
                break;
            case "11":
                initMenuItems_WorkTypeKey_11_拜访经销商(menuItem, workItem, workStepState);
                break;
            default:
                LogEx.w(TAG, "未知的工作种类", "WorkTypeKey系统字典C071=", workItem.getWorkTypeKey());
                break;
        }
    }

    /**
     * Only runs when the lessee shows scores. If the template's config enables today's score, the
     * total is queried for this template and the current date, rounded with one decimal point, and
     * shown bold in Info2; otherwise Info2 is cleared. With scores off, Info2 is left untouched.
     */
    private static void getWorkTemplateMenuItem_initInfo2(final MS137_WorkTemplateEntity workItem, final MenuItem menuItem) {
        if(CM01_LesseeCM.getIsShowScore()){
            MS137_WorkTemplateEntity.ConfigObject configObject = workItem.getConfigObjectAsObject();
            if (configObject != null && Utils.obj2int(configObject.IsShowCurDateScore, 0) != 0) {
                String score = DBHelper.getStringByArgs(R.string.sql_get_work_template_amount, new String[]{workItem.getTID(), VSfaInnerClock.getCurrentDateTime4DB()});
                score = NumberFormatUtils.getRoundPoint(score, 1);
                menuItem.Info2 = Html.fromHtml("当日总自评分: <font color='#323232'><b>" + score + "</b></font>");
            } else {
                menuItem.Info2 = null;
            }
        }
    }

    /**
     * Builds a new template tile each call, not a keyed one, with the template TID as push key.
     * The template JSON goes into Args before the init helpers run, because onItemClick uses that
     * key to tell template tiles from others and rebuilds the entity from it.
     */
    private MenuItem getWorkTemplateMenuItem(final MS137_WorkTemplateEntity workItem){
        // One WorkStepState per template feeds both the class choice and the badge, so both read
        // the same saved step state.
        WorkStepState workStepState = new WorkStepState(workItem.getTID());

        MenuItem menuItem = new MenuItem();
        menuItem.Name = workItem.getWorkTemplateName();
        menuItem.ImageResUrl = workItem.getIconURL();
        menuItem.MenuKey4Push = workItem.getTID();
        menuItem.SyncTableGroup = "拜访";
        menuItem.Args = new Bundle();
        menuItem.Args.putString("当前工作模版Entity对应的JSON", JsonUtils.toJson(workItem));
        getWorkTemplateMenuItem_initClassTypeAndExtraArgs(workItem, workStepState, menuItem);
        getWorkTemplateMenuItem_initInfo1AndCornerMark(workItem, workStepState, menuItem);
        getWorkTemplateMenuItem_initInfo2(workItem, menuItem);
        return menuItem;
    }

    /**
     * Badge priority: unfinished work in progress comes first (red text, red dot, counter +1).
     * Next, a tile blocked by an already-worked mutually exclusive template gets the disabled
     * mark. Only then are the per-type counts checked, for types 01, 07 and 06. For example, type
     * 01 with 3 unvisited customers shows the count in red, adds a red dot and bumps the counter
     * once.
     */
    private void getWorkTemplateMenuItem_initInfo1AndCornerMark(final MS137_WorkTemplateEntity workItem, final WorkStepState workStepState, final MenuItem  menuItem) {
        if(workStepState.getIsWorking()){//如果还未完成工作，则显示
            menuItem.Info = Html.fromHtml("<font color='#ff0000'>" + getString(R.string.info_work_not_finish) + "</font>");
            menuItem.CornerMarkResId = R.drawable.ic_menu_red_dot;
            showUnFinishWorkCount(++mUnFinishWorkCount);
        }else if(getMenuIsDisabled(workItem)){//是否互斥的模板已经工作过
            menuItem.CornerMarkResId = R.drawable.ic_menu_disabled;
        }else
            switch (workItem.getWorkTypeKey()){
                case "01":
                    // The unvisited count is queried for the logged-in account and the current
                    // date.
                    int unVisitCount = DBHelper.getIntByArgs(R.string.sql_get_unvisit_count_210817, new String[]{VSfaConfig.getLastLoginEntity().getAccountID(), VSfaInnerClock.getCurrentDateTime4DB(), ""});
                    if(unVisitCount > 0) {
                        String unFinishInfo = getString(R.string.info_not_visit_count, unVisitCount);
                        // If Info already has text, the count is appended on a new line inside the
                        // same red font; otherwise the count alone is shown.
                        if(!TextUtils.isEmptyOrOnlyWhiteSpace(menuItem.Info)){
                            menuItem.Info = Html.fromHtml("<font color='#ff0000'>" + menuItem.Info + "<br/>"+ unFinishInfo + "</font>");
                        }else{
                            menuItem.Info = Html.fromHtml("<font color='#ff0000'>" + unFinishInfo + "</font>");
                        }
                        menuItem.CornerMarkResId = R.drawable.ic_menu_red_dot;
                        showUnFinishWorkCount(++mUnFinishWorkCount);
                    }
                    break;
                case "07":
                    // The make-up visit count is queried for today's date and this template's ID.
                    int unbufang = DBHelper.getIntByArgs(R.string.sql_get_customer_list_4_bufang_count, new String[] {VSfaInnerClock.getCurrentDateTime4DB(), workItem.getTID()});
                    if(unbufang > 0) {
                        String unFinishInfo = TextUtils.getString(R.string.label_unbufang_count, String.valueOf(unbufang));
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(menuItem.Info)) {
                            menuItem.Info = Html.fromHtml("<font color='#ff0000'>" + menuItem.Info + "<br/>" + unFinishInfo + "</font>");
                        } else {
                            menuItem.Info = Html.fromHtml("<font color='#ff0000'>" + unFinishInfo + "</font>");
                        }
                        menuItem.CornerMarkResId = R.drawable.ic_menu_red_dot;
                        showUnFinishWorkCount(++mUnFinishWorkCount);
                    }
                    break;
                case "06":
                    // The delivery count query takes no arguments.
                    int unDeliver = DBHelper.getIntByArgs(R.string.get_need_delivery_customer_count, new String[0]);
                    if(unDeliver > 0) {
                        String unFinishInfo = getString(R.string.info_not_delivered_count, unDeliver);
                        if(!TextUtils.isEmptyOrOnlyWhiteSpace(menuItem.Info)){
                            menuItem.Info = Html.fromHtml("<font color='#ff0000'>" + menuItem.Info + "<br/>"+ unFinishInfo + "</font>");
                        }else{
                            menuItem.Info = Html.fromHtml("<font color='#ff0000'>" + unFinishInfo + "</font>");
                        }
                        menuItem.CornerMarkResId = R.drawable.ic_menu_red_dot;
                        showUnFinishWorkCount(++mUnFinishWorkCount);
                    }
                    break;
            }
    }

    /**
     * Running total of red-dot tiles raised since the last onResume, which sets it back to 0.
     * Every increment is pushed to the host at once through showUnFinishWorkCount.
     */
    private int mUnFinishWorkCount;

    /**
     * True when the saved step state for the template ID holds a non-empty last-visit customer ID.
     */
    public static boolean haveUnWorkTemplate(String workTemplateEntityID) {
        return !TextUtils.isEmpty(new WorkStepState(workTemplateEntityID).getLastVisitCustomerID());
    }
    private static void initMenuItems_WorkTypeKey_01_计划拜访(MenuItem item) {
        item.ClassType  = CustomerListPlanRouteActivity.class;
    }

    /**
     * Skips route selection when a route was already picked today for this template; otherwise the
     * user must pick one first.
     */
    private static void initMenuItems_WorkTypeKey_02_路线拜访(MenuItem item, MS137_WorkTemplateEntity workItem) {
        if (RouteSelectedManager.isHadSelectedRouteToday(workItem.getTID())) {//如果之前已经选中过路线就直接进入路线列表
            item.ClassType = CustomerListPlanRouteActivity.class;
        } else {//如果没有选中任何路线，则改为必须先要选路线
            item.ClassType = WorkBySelectRouteListActivity.class;
        }
    }

    /**
     * PopRange "01" opens the step manager directly. "02" to "04" open the customer picker, with
     * the range as the list type, auto-finish after choosing, the last unfinished customer when
     * there is one, and today's worked customer IDs.
     */
    private static void initMenuItems_WorkTypeKey_03_日常工作(MenuItem item, MS137_WorkTemplateEntity workItem, WorkStepState workStepState) {
        switch (workItem.getPopRange()) {
            case "01":
                item.ClassType = WorkStepManagerActivity.class;
                break;
            case "02":
            case "03":
            case "04":
                item.ClassType = WorkBySelectCustomerActivity.class;
                item.Args.putBoolean("选择好客户后是否自动Finish掉界面.", true);
                item.Args.putString("调用此类要求显示列表的类型KEY", workItem.getPopRange());
                if (!TextUtils.isEmpty(workStepState.getLastVisitCustomerID())) {
                    item.Args.putString("上次临时保存工作的门店ID key", workStepState.getLastVisitCustomerID());
                    item.Args.putString("上次临时工作的门店ID key", workStepState.getLastVisitCustomerName());
                }
                // The worked customer list is wrapped in a new ArrayList because
                // putStringArrayList needs an ArrayList.
                item.Args.putStringArrayList("今日已经工作过的门店ID列表", new ArrayList<>(DBHelper.getStringList(DBHelper.getCursorByArgs(R.string.sql_get_today_work_customer_list_from_ms140,
                        new String[]{workItem.getTID(), VSfaInnerClock.getCurrentDateTime4DB()}))));
                break;
            default:
                // Any other PopRange shows a toast with the value and leaves ClassType unset.
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1448) + workItem.getPopRange());
                break;
        }
    }


    private static void initMenuItems_WorkTypeKey_04_检核(MenuItem item, WorkStepState workStepState) {
        item.ClassType = WorkType04MainVisitActivity.class;
        // The flag is true only when the saved state has a non-blank last-visit customer ID.
        item.Args.putBoolean("是否从下载文件中读取客户列表", TextUtils.isNotEmptyAndNotOnlyWhiteSpace(workStepState.getLastVisitCustomerID()));
    }

    private static void initMenuItems_WorkTypeKey_05_随访(MenuItem item) {
        item.ClassType  = WorkWithPersonActivity.class;
    }

    private static void initMenuItems_WorkTypeKey_06_配送(MenuItem item) {
        item.ClassType  = CustomerListNeedDeliveryActivity.class;
    }

    private static void initMenuItems_WorkTypeKey_07_补访(MenuItem item) {
        item.ClassType  = WorkType07Activity.class;
    }

    private static void initMenuItems_WorkTypeKey_08_全部拜访(MenuItem item) {
        item.ClassType = WorkType08MainVisitActivity.class;
    }
    private static void  initMenuItems_WorkTypeKey_09_任务拜访(MenuItem item) {
        item.ClassType = WorkType09MainVisitActivity.class;
    }

    /**
     * Same picker setup as type 03 but with the fixed list type "RS130", and the sync group is
     * moved to the promotion group.
     */
    private static void initMenuItems_WorkTypeKey_10_促销员拜访(MenuItem item, MS137_WorkTemplateEntity workItem, WorkStepState workStepState) {
        item.ClassType  = WorkBySelectCustomerActivity.class;
        item.SyncTableGroup = "促销员";
        item.Args.putBoolean("选择好客户后是否自动Finish掉界面.", true);
        item.Args.putString("调用此类要求显示列表的类型KEY", "RS130");
        if (!TextUtils.isEmpty(workStepState.getLastVisitCustomerID())) {
            item.Args.putString("上次临时保存工作的门店ID key", workStepState.getLastVisitCustomerID());
            item.Args.putString("上次临时工作的门店ID key", workStepState.getLastVisitCustomerName());
        }
        item.Args.putStringArrayList("今日已经工作过的门店ID列表", new ArrayList<>(DBHelper.getStringList(DBHelper.getCursorByArgs(R.string.sql_get_today_work_customer_list_from_ms140,
                new String[]{workItem.getTID(), VSfaInnerClock.getCurrentDateTime4DB()}))));
    }

    private static void initMenuItems_WorkTypeKey_11_拜访经销商(MenuItem item, MS137_WorkTemplateEntity workItem, WorkStepState workStepState) {
        item.ClassType  = WorkBySelectCustomerActivity.class;
        item.Args.putBoolean("选择好客户后是否自动Finish掉界面.", true);
        // Uses the fixed list type "03" for the customer picker.
        item.Args.putString("调用此类要求显示列表的类型KEY", "03");
        if (!TextUtils.isEmpty(workStepState.getLastVisitCustomerID())) {
            item.Args.putString("上次临时保存工作的门店ID key", workStepState.getLastVisitCustomerID());
            item.Args.putString("上次临时工作的门店ID key", workStepState.getLastVisitCustomerName());
        }
        item.Args.putStringArrayList("今日已经工作过的门店ID列表", new ArrayList<>(DBHelper.getStringList(DBHelper.getCursorByArgs(R.string.sql_get_today_work_customer_list_from_ms140,
                new String[]{workItem.getTID(), VSfaInnerClock.getCurrentDateTime4DB()}))));
    }

    /**
     * IDs of templates worked today, used by getMenuIsDisabled. onResume sets it to null, so the
     * next getHadWorkTemplateIds call queries again for the current date and later calls reuse
     * that result until the next resume.
     */
    private List<String> mHadWorkTemplateIds = new ArrayList<>();
    private List<String> getHadWorkTemplateIds(){
        if(mHadWorkTemplateIds != null) return mHadWorkTemplateIds;
        return mHadWorkTemplateIds = DBHelper.getStringList(DBHelper.getCursorByArgs(R.string.sql_get_had_visit_work_template, new String[]{VSfaInnerClock.getCurrentDateTime4DB()}));
    }

    /**
     * True when any ID in the template's mutual-exclusion list was worked today. If nothing was
     * worked today, or the config has no exclusion list, it returns false without reading the
     * list.
     */
    private boolean getMenuIsDisabled(MS137_WorkTemplateEntity workItem) {
        if(getHadWorkTemplateIds().size() > 0){
            MS137_WorkTemplateEntity.ConfigObject configObject = workItem.getConfigObjectAsObject();
            if(configObject != null && configObject.HuChiIDList != null && !configObject.HuChiIDList.isEmpty()){
                for(String menuItem : configObject.HuChiIDList){
                    if(getHadWorkTemplateIds().contains(menuItem)){
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * The sync receiver is created before the base view, so onResume always has an object to
     * register. After the base class builds the grid, its adapter is replaced by GridViewAdapterEx
     * over the same original item list, so later refreshes through mGridViewAdapter update the
     * visible grid.
     */
    @Override
    public View onCreateViewEx(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mSyncDownBroadCast = new SyncDownImageCast();
        View view = super.onCreateViewEx(inflater, container, savedInstanceState);
        GridView gv = (GridView) view.findViewById(R.id.gridView1);
        mGridViewAdapter = new GridViewAdapterEx(getActivity(), ((BaseAdapterEx<MenuItem>) gv.getAdapter()).getOriginaItems());
        gv.setAdapter(mGridViewAdapter);
        onCreateViewEx_YunXueTang();
        return view;
    }

    /**
     * Grid adapter using the work layout, which adds a corner image and a second info line to each
     * tile.
     */
    protected static class GridViewAdapterEx extends GridViewAdapter {
        public GridViewAdapterEx(Context context, List<MenuItem> moduleList) {
            super(context, R.layout.work_grid_view_item, moduleList);
        }

        @Override
        public View getView(int position, @NonNull View convertView, ViewGroup parent, @NonNull MenuItem m) {
            View v = super.getView(position, convertView, parent, m);
            ImageView imgMenuDisabled = (ImageView) v.findViewById(R.id.imgMenuDisabled);
            // CornerMarkResId -1 means no mark and hides the image. Any other value is treated as
            // a drawable resource to show.
            if (m.CornerMarkResId == -1) {
                imgMenuDisabled.setVisibility(View.GONE);
            } else {
                imgMenuDisabled.setVisibility(View.VISIBLE);
                imgMenuDisabled.setImageResource(m.CornerMarkResId);
            }
            TextView v2 = (TextView)(convertView.findViewById(R.id.txvModuleInfo2));
            v2.setText(m.Info2);
            return v;
        }
    }

    /**
     * Clicks from other adapter views go straight to the base class. Tiles with no Args, or with
     * Args but no template JSON, launch normally, except that the stock tile first needs vehicle
     * status online. Template tiles pass the blocking checks below in order, and any failure
     * returns without launching.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if(parent.getId() != R.id.gridView1){
            super.onItemClick(parent, view, position, id);
            return;
        }
        final MenuItem menuItem = (MenuItem)parent.getAdapter().getItem(position);
        if(menuItem.Args == null){
            //库存菜单需先在线获取车辆状态
            if(menuItem.ClassType == StockMenuActivity.class && !CM01_LesseeCM.isEnablePickVehicleWhenApplyLoading()){
                WebApi4GetVehicleStatus.requestOnline(requireActivity(), () -> MyWorkFragment.super.onItemClick(parent, view, position, id));
                return;
            }
            super.onItemClick(parent, view, position, id);
            return;
        }
        String workTemplateEntityJSON = menuItem.Args.getString("当前工作模版Entity对应的JSON");
        // Only template tiles carry this JSON, so tiles that have Args for other reasons, such as
        // stock taking or web pages, launch directly.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(workTemplateEntityJSON)){
            super.onItemClick(parent, view, position, id);
            return;
        }
        // After today's finish-work has been submitted, no template can be opened.
        if(FinishDailyWorkModel.isTodayHadSubmitted()){
            LogEx.w(TAG, "今天“工作完成”已提交，不允许继续工作!");
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1060));
            return;
        }

        // The entity is rebuilt from the JSON stored when the tile was built, not from a fresh
        // database read.
        MS137_WorkTemplateEntity workTemplateEntity = JsonUtils.fromJson(workTemplateEntityJSON, MS137_WorkTemplateEntity.class);
        if(workTemplateEntity == null){
            LogEx.w(TAG, "无法正常解析工作模版数据!");
            ToastEx.makeTextAndShowShort("无法正常解析工作模版数据!");
            return;
        }
        MS137_WorkTemplateEntity.ConfigObject configObject = workTemplateEntity.getConfigObjectAsObject();
        // Van-sales templates stop when isCheXiaoNotChuCheOrDataNotDownloaded reports true; that
        // call receives false and the context, and this method only logs.
        if(configObject != null && configObject.IsCheXiao() && MenuPermissionConfig.isCheXiaoNotChuCheOrDataNotDownloaded(requireContext(), false)){
            LogEx.w(TAG, workTemplateEntity.getWorkTemplateName(), "车销模式,没有成功下载数据!");
            return;
        }
        // The worked-today list is queried fresh here instead of using mHadWorkTemplateIds, so
        // work done since the last resume also counts. If any excluded template appears in it, the
        // click stops silently. If the list is empty, the excluded templates' names are collected
        // and shown in a waiting toast before the checks continue.
        if(configObject != null && configObject.HuChiIDList != null && configObject.HuChiIDList.size() > 0) {
            List<String> haveWorkIDList = DBHelper.getStringList(DBHelper.getCursorByArgs(R.string.sql_get_had_visit_work_template, new String[]{VSfaInnerClock.getCurrentDateTime4DB()}));
            List<String> huChiErrorTipList = new ArrayList<>(configObject.HuChiIDList.size());
            for(String id2 : configObject.HuChiIDList){
                if(haveWorkIDList.size() > 0) {
                    if (haveWorkIDList.contains(id2)) {
                        LogEx.w(TAG, workTemplateEntity.getWorkTemplateName(), "当前要工作的模板互斥的模板已经工作过!", id2 );
                        return;
                    }
                }else{
                    huChiErrorTipList.add(DBHelper.getString(DBHelper.getCursorByArgs("SELECT WorkTemplateName FROM MS137_WorkTemplate WHERE TID = ?1",new String[]{id2})));
                }
            }
            if(huChiErrorTipList.size() > 0){
                ToastEx.showAndWait(Html.fromHtml(String.format(getString(R.string.info_work_templace_huchi_tips), workTemplateEntity.getWorkTemplateName(), android.text.TextUtils.join(",", huChiErrorTipList.toArray()))));
            }
        }
        //1.检测人员拜访门店条数限制，若有限制，且当日拜访条数大于限制则不允许进入工作模板
        //2.若有一门店暂存在当前人员名下未结束，则不允许进入工作模板
        if(LimitVisitMaxCountUtils.isNeedLimitVisitMaxCount(requireContext(), workTemplateEntity)){
            LogEx.w(TAG, workTemplateEntity.getWorkTemplateName(), "限制人员最多可拜访N家店!");
            return;
        }else if(WorkStepVisitingCustomerState.isDisableMultiCustomerVisitingAndHadVisitingCustomerAndNotCurrentWorkTemplate(workTemplateEntity)) {
            LogEx.w(TAG, workTemplateEntity.getWorkTemplateName(), "存在拜访中的门店,请结束拜访后再试!");
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1173));
            return;
        }
        // Asynchronous gates, each given the next step as a Runnable that may never run: identity
        // verification, then the check inside onItemClick_CheckIs结算交单, then for van-sales
        // templates the monthly stock-count reminder, then the base launch.
        onItemClick_CheckTs115(workTemplateEntity, () -> {
            onItemClick_CheckIs结算交单(() -> {
                //判断车销模式，走月度盘点逻辑
                if(configObject != null && configObject.IsCheXiao()){
                    WebApi4MonthlyPanDianReminder.refreshOnlineWithDialog(requireActivity(), () -> super.onItemClick(parent, view, position, id));
                }else{
                    MyWorkFragment.super.onItemClick(parent, view, position, id);
                }
            });
        });
    }

    /**
     * When the lessee requires identity verification before visits, the DAO check gets the tip
     * text (the I18N key, with a string resource as fallback) and decides whether to run the
     * continuation. Otherwise the continuation runs right away.
     */
    public void onItemClick_CheckTs115(MS137_WorkTemplateEntity workTemplateEntity, Runnable gotoVisitCustomer) {
        if(CM01_LesseeCM.isNeedCheckIdentityVerificationBeforeVisit()) {
            LogEx.i(TAG, workTemplateEntity.getWorkTemplateName(), "CM01.启用了拜访前检测实名认证的功能");
            TS115_IdentityVerificationEntity.DAO.checkIsOk(requireContext(), VSfaI18N.getResText("NoIdentityVerificationTipBeforeVisit", TextUtils.getString(R.string.h1269)), gotoVisitCustomer);
            return;
        }
        gotoVisitCustomer.run();
    }

    /**
     * Same pattern: when WebApi4JieSuanKaiDan is enabled, its online request gets the
     * continuation; otherwise the continuation runs at once.
     */
    public void onItemClick_CheckIs结算交单(Runnable gotoVisitCustomer){
        if(WebApi4JieSuanKaiDan.isEnable()){
            WebApi4JieSuanKaiDan.requestOnline(requireActivity(), gotoVisitCustomer);
            return;
        }
        gotoVisitCustomer.run();
    }

    /**
     * Unregistering here pairs with the registration in onResume.
     */
    @Override
    public void onPause() {
        LocalBroadcastUtils.unregisterReceiver(mSyncDownBroadCast);
        super.onPause();
    }

    /**
     * Registration, clearing the worked-template cache and zeroing the counter all happen before
     * super.onResume, so anything the base class does on resume starts from fresh state. The host
     * badge is reset only when the fragment is attached.
     */
    @Override
    public void onResume() {
        LocalBroadcastUtils.registerReceiver(mSyncDownBroadCast, new IntentFilter(SyncServiceDwonCustomerImage.INTENT_FILTER_ACTION_NAME));
        mHadWorkTemplateIds = null;
        mUnFinishWorkCount = 0;
        if(getActivity() != null){
            showUnFinishWorkCount(0);
        }
        super.onResume();
    }

    /**
     * An inner class so it can reach mGridViewAdapter. It redraws the grid whenever the customer
     * image sync broadcasts its action.
     */
    public class SyncDownImageCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mGridViewAdapter.refresh();
        }
    }

    /**
     * Updates the keyed tiles in place: the customer tile's count and the message tile's unread
     * badge. It then sets the role title, rebuilds the menus through refreshMenus and asks
     * YunXueTang to refresh online. Tiles that were never built return null and are skipped.
     */
    @Override
    public void refresh(){
        MenuItem item = getMenuItemCachedOnly(CustomerListActivity.class.hashCode());
        if(item != null) item.Info = getString(R.string.label_customer_count, DBHelper.getScalar(R.string.sql_get_customer_count, new Object[0]));

        item = getMenuItemCachedOnly(MessageTypeListActivity.class.hashCode());
        if(item != null){
            // An unread count that obj2int cannot convert becomes 0. For example, 2 unread gives
            // red text, a red dot and one counter increment; 0 clears the mark.
            int unReadMessageCount = Utils.obj2int(DBHelper.getScalar(R.string.getUnReadMessageNumber,
                    new Object[]{getAccountID(), VSfaInnerClock.getCurrentDateTime4DB()}), 0);
            item.Info = getString(R.string.label_unread_msg_count, String.valueOf(unReadMessageCount));
            if(unReadMessageCount > 0){
                item.Info = Html.fromHtml("<font color='#ff0000'>" + item.Info + "</font>");
                item.CornerMarkResId = R.drawable.ic_menu_red_dot;
                if(getActivity() != null){
                    showUnFinishWorkCount(++mUnFinishWorkCount);
                }
            }else{
                item.CornerMarkResId = -1;
            }
        }

        List<MS04_RoleEntity> systemRoles =  VSfaConfig.getSystemRole();
        // With a single role the title drops its drawable and the role adapter is emptied. With
        // several roles the right drawable appears and the adapter lists them.
        if(systemRoles.size() == 1) {
            txvTitle.setText(TextUtils.getString(R.string.label_MyWork));
            txvTitle.setCompoundDrawables(null, null, null, null);
            mRoleAdapter.setOriginalItems(null);
            mRoleAdapter.refresh();
        }else{
            txvTitle.setCompoundDrawables(null, null, rightDrawable, null);
            mRoleAdapter.setOriginalItems(systemRoles);
            mRoleAdapter.refresh();
        }
        refreshMenus();
        YunXueTangManager.refreshOnline();
    }

    private void onCreateViewEx_YunXueTang() {
        // Registers only when YunXueTang is enabled for the current role. The receiver listens for
        // the action name "ActionNameOfRefreshOnlineFinshed".
        if(!YunXueTangManager.isEnabledOfCurrentRole()) return;
        LocalBroadcastUtils.registerReceiver(mYunXueTangRefreshFinished = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(mGridViewAdapter == null) return;
                // Uses the same fixed key as the YunXueTang tile in getMenuItems, and returns if
                // that tile was never built or the adapter is missing.
                MenuItem menuItem = getMenuItemCachedOnly(1343399164);
                if(menuItem == null) return;
                // For example, 3 unfinished tasks give red text with the count, a red dot and one
                // counter increment. Zero clears both Info and the mark before the grid redraws.
                if(YunXueTangManager.getUnFinishedTotalCount() > 0){
                    menuItem.Info = Html.fromHtml("<font color='#ff0000'>" + getString(R.string.info_yunxuetang_unfinish_task_count, YunXueTangManager.getUnFinishedTotalCount()) + "</font>");
                    menuItem.CornerMarkResId = R.drawable.ic_menu_red_dot;
                    if(getActivity() != null){
                        showUnFinishWorkCount(++mUnFinishWorkCount);
                    }
                }else{
                    menuItem.CornerMarkResId = -1;
                    menuItem.Info = null;
                }
                mGridViewAdapter.refresh();
            }
        }, new IntentFilter("ActionNameOfRefreshOnlineFinshed"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastUtils.unregisterReceiver(mYunXueTangRefreshFinished);
        super.onDestroy();
    }

    /**
     * Forwards the count only when the host is a MainManagerActivity; any other host ignores it.
     */
    private void showUnFinishWorkCount(int count){
        if(getActivity() instanceof MainManagerActivity){
            ((MainManagerActivity) requireActivity()).showUnFinishWorkCount(count);
        }
    }

    /**
     * Adds the meeting tile only if all three gates pass: the lessee places it at this slot, the
     * current role needs it, and a meeting config exists. getMenuItems calls this at slots 0 to 3,
     * so the tile lands where the lessee setting picks.
     */
    private void try2AddMeetingMenuItemAtPosition(ArrayList<MenuItem> menuList, final int insertPosition) {
        if (!CM01_LesseeCM.isNeedAddMeetingMenuAtPosition(insertPosition)) {
            return;
        }
        if(!CM01_LesseeCM.isNeedAddMeetingMenuOfCurrentRole()) {
            return;
        }
        {
            if (!MS419_MeetingEntity.DAO.isHadConfig()) {
                return;
            }
        }
        {
            // The keyed lookup returns the same meeting tile on each build, and its label comes
            // from the I18N key "MeetingMenuName" with a string resource as fallback.
            MenuItem menu = getMenuItemCachedOrNew(MeetingLauncher2Activity.class.hashCode());
            menu.ClassType = MeetingLauncher2Activity.class;
            menu.Name = VSfaI18N.getResText("MeetingMenuName", TextUtils.getString(R.string.h1278));
            menu.ImageResId = R.drawable.ic_live;
            menu.SyncTableGroup = "会议";
            menuList.add(menu);
        }
    }
}
