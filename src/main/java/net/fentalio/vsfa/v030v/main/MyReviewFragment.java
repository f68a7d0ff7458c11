package net.fentalio.vsfa.v030v.main;

import android.text.Html;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.MenuConfig;
import net.fentalio.vsfa.v002v.entity.MenuConfig4H5;
import net.fentalio.vsfa.v040v.review.ProductListActivity;
import net.fentalio.vsfa.v040v.review.RouteActivity;
import net.fentalio.vsfa.v040v.review.RouteSelectedModeActivity;
import net.fentalio.vsfa.v040v.review.VisitListActivity;
import net.fentalio.vsfa.v100v.message.MessageTypeListActivity;
import net.fentalio.vsfa.v105v.dailywork.review.DailyWorkListActivity;
import net.fentalio.vsfa.v109v.jmlb.v1.JMLCoinHomeActivity;
import net.fentalio.vsfa.v109v.jmlb.v2.JMLCoinHome4ChuBeiJinActivity;
import net.fentalio.vsfa.v109v.jmlb.v2.JMLCoinV2HomeActivity;
import net.fentalio.vsfa.v110v.vehicle.hongchong.HongChongListActivity;
import net.fentalio.vsfa.v110v.vehicle.summarizing.SummarizingListActivity;
import net.fentalio.vsfa.v116v.month_report.sh.JMLBSH_MonthReportListActivity;

public class MyReviewFragment extends MenuFirstBaseFragment {
    /**
     * Maps one role menu definition to a MenuItem cached under the target activity class's
     * hashCode, so repeated calls reuse and overwrite the same item. Any URL not listed here gives
     * null, which getMenuItems drops. menuUrl must not be null, because equals is called on it.
     */
    @SuppressWarnings("WeakerAccess")
    public static MenuItem getMenuItem(MenuFirstBaseFragment sender, MenuConfig menuItem2) {
        String menuUrl = menuItem2.getMenuUrl();

        if(menuUrl.equals("SCP01")) {//商品浏览
            MenuItem menuItem = sender.getMenuItemCachedOrNew(ProductListActivity.class.hashCode());
            menuItem.Name = menuItem2.getMenuName();
            menuItem.NameResId = R.string.label_productlist;
            menuItem.ImageResId = R.drawable.ic_review_product;
            menuItem.ClassType = ProductListActivity.class;
            menuItem.MenuKey4Push = menuUrl;
            menuItem.SyncTableGroup = "销售";
            return menuItem;
        }else if(menuUrl.equals("SBF01")) {//浏览拜访
            MenuItem menuItem = sender.getMenuItemCachedOrNew(VisitListActivity.class.hashCode());
            menuItem.Name = menuItem2.getMenuName();
            menuItem.NameResId = R.string.label_review_Visit;
            menuItem.ImageResId = R.drawable.ic_review_visit;
            menuItem.ClassType = VisitListActivity.class;
            menuItem.MenuKey4Push = menuUrl;
            menuItem.SyncTableGroup = "拜访";
            return menuItem;
        }else if(menuUrl.equals("SXL01")){//浏览路线
            MenuItem menuItem = sender.getMenuItemCachedOrNew(RouteActivity.class.hashCode());
            menuItem.Name = menuItem2.getMenuName();
            menuItem.NameResId=R.string.label_review_Route;
            menuItem.ImageResId = R.drawable.ic_review_finance;
            menuItem.ClassType = RouteActivity.class;
            menuItem.MenuKey4Push = menuUrl;
            menuItem.SyncTableGroup = "拜访";
            return menuItem;
        }else if(menuUrl.equals("SXL02")){//浏览路线
            MenuItem menuItem = sender.getMenuItemCachedOrNew(RouteSelectedModeActivity.class.hashCode());
            menuItem.NameResId = R.string.label_review_Route;
            menuItem.ImageResId = R.drawable.ic_review_finance;
            menuItem.ClassType = RouteSelectedModeActivity.class;
            menuItem.SyncTableGroup = "拜访";
            return menuItem;
        }else if(menuUrl.equals("MS01")){//消息
            MenuItem menuItem = sender.getMenuItemCachedOrNew(MessageTypeListActivity.class.hashCode());
            menuItem.Name = menuItem2.getMenuName();
            menuItem.NameResId=R.string.title_message;
            menuItem.ImageResId = R.drawable.ic_message;
            menuItem.ClassType = MessageTypeListActivity.class;
            menuItem.MenuKey4Push = menuUrl;
            menuItem.SyncTableGroup = "消息";
            return menuItem;
        }else if(menuUrl.equals("HZJS")){//汇总结算
            MenuItem menuItem = sender.getMenuItemCachedOrNew(SummarizingListActivity.class.hashCode());
            menuItem.Name = menuItem2.getMenuName();
            menuItem.NameResId = R.string.label_VehicleSummarizing;
            menuItem.ImageResId = R.drawable.ic_hzjs;
            menuItem.ClassType = SummarizingListActivity.class;
            menuItem.MenuKey4Push = menuUrl;
            menuItem.SyncTableGroup = "销售";
            return menuItem;
        }else if(menuUrl.equals("DJHC")){//红冲
            MenuItem menuItem = sender.getMenuItemCachedOrNew(HongChongListActivity.class.hashCode());
            menuItem.Name = menuItem2.getMenuName();
            menuItem.NameResId = R.string.label_VehicleHongChong;
            menuItem.ImageResId = R.drawable.ic_personal_hongchong;
            menuItem.ClassType = HongChongListActivity.class;
            menuItem.MenuKey4Push = menuUrl;
            menuItem.SyncTableGroup = "销售";
            return menuItem;
        }else if(menuUrl.equals("GZ02")) {//浏览日常工作记录
            MenuItem menuItem = sender.getMenuItemCachedOrNew(DailyWorkListActivity.class.hashCode());
            // Unlike the other branches, the name comes from a lookup by the trimmed URL rather
            // than from menuItem2.
            menuItem.Name = MenuConfig.Dao.getMenuNameByMenuUrl(menuItem2.getMenuUrl().trim());
            menuItem.NameResId = R.string.label_review_dailywork;
            menuItem.ImageResId = R.drawable.ic_review_finance;
            menuItem.ClassType = DailyWorkListActivity.class;
            menuItem.MenuKey4Push = menuUrl;
            menuItem.SyncTableGroup = "拜访";
            return menuItem;
        }else if(menuUrl.startsWith("H5;")){//H5菜单
            // Expects exactly "H5;<value>": "H5;abc" splits into two parts and passes, while
            // "H5;a;b" gives three parts and is rejected with a warning.
            String[] menuInfo = TextUtils.fastSplit(';',menuUrl);
            if(menuInfo.length!=2){
                LogEx.w("无效的H5菜单配置项",menuItem2.getMenuName(),menuUrl);
                return null;
            }
            MenuItem menuItem = MenuConfig4H5.getHtml5MenuItem(3, sender.requireActivity(), menuItem2, menuInfo[1]);
            // A null from the H5 builder falls through to the final return null, so the entry is
            // skipped.
            if(menuItem!=null){
                return  menuItem;
            }
        }
        return null;
    }

    /**
     * Only consulted when IS_DEV_FOR_Server_SFA_FangXiao is set. It uses the same caching rule as
     * getMenuItem, and returning null lets getMenuItems fall back to the general mapping.
     */
    @SuppressWarnings({"UnnecessaryReturnStatement", "WeakerAccess"})
    private MenuItem getMenuItem4FangXiao(MenuFirstBaseFragment sender, MenuConfig menuItem) {
        String menuUrl = menuItem.getMenuUrl();
        if(menuUrl.equals("JMLB02")) {      //积分 v2
            MenuItem menuItem2 = sender.getMenuItemCachedOrNew(JMLCoinV2HomeActivity.class.hashCode());
            menuItem2.Name = menuItem.getMenuName();
            menuItem2.NameResId = R.string.label_coin;
            menuItem2.ImageResId = R.drawable.ic_coins1;
            menuItem2.ClassType = JMLCoinV2HomeActivity.class;
            menuItem2.SyncTableGroup = "积分";
            menuItem2.MenuKey4Push = menuUrl;
            return menuItem2;
        }else if(menuUrl.equals("JMLB01")) {//积分 v1
            MenuItem menuItem2 = sender.getMenuItemCachedOrNew(JMLCoinHomeActivity.class.hashCode());
            menuItem2.Name = menuItem.getMenuName();
            menuItem2.NameResId = R.string.label_coin;
            menuItem2.ImageResId = R.drawable.ic_coins1;
            menuItem2.ClassType = JMLCoinHomeActivity.class;
            menuItem2.SyncTableGroup = "积分";
            menuItem2.MenuKey4Push = menuUrl;
            return menuItem2;
        }else if(menuUrl.equals("JMLCHUBEIJIN")) {//储备金
            MenuItem menuItem2 = sender.getMenuItemCachedOrNew(JMLCoinHome4ChuBeiJinActivity.class.hashCode());
            menuItem2.Name = menuItem.getMenuName();
            menuItem2.NameResId = R.string.jmlcoin_chubeijin_main_title;
            menuItem2.ImageResId = R.drawable.ic_coins2;
            menuItem2.ClassType = JMLCoinHome4ChuBeiJinActivity.class;
            menuItem2.SyncTableGroup = "积分";
            menuItem2.MenuKey4Push = menuUrl;
            return menuItem2;
        }else if(menuUrl.equals("JMLBYDSH")){//月度审核
            MenuItem menuItem2 = sender.getMenuItemCachedOrNew(JMLBSH_MonthReportListActivity.class.hashCode());
            menuItem2.NameResId=R.string.label_work_jml_coin_ydsh;
            menuItem2.ImageResId = R.drawable.ic_pay_report;
            menuItem2.ClassType = JMLBSH_MonthReportListActivity.class;
            menuItem2.SyncTableGroup = "积分";
            return menuItem2;
        }
        return null;
    }

    /**
     * Builds the grid in the order the current role's menus arrive. Definitions that map to
     * nothing are skipped, so the result can be shorter than the role's list or empty.
     */
    @Override
    public List<MenuItem> getMenuItems() {
        // 7 is only the initial capacity, not a limit.
        List<MenuItem> list = new ArrayList<>(7);
        MenuItem menuItem;
        for(MenuConfig menuDefinition : MenuPermissionConfig.getAllMenusForCurrentRole()) {
            // Under this flag the specific mapping wins, and continue keeps the same definition
            // from also being added by getMenuItem.
            if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao){
                menuItem = getMenuItem4FangXiao(this, menuDefinition);
                if(menuItem!=null){
                    list.add(menuItem);
                    continue;
                }
            }
            menuItem = getMenuItem(this, menuDefinition);
            if(menuItem!=null){
                list.add(menuItem);
            }
        }

        return list;
    }

    @Override
    public int getTitleResId() {
        return R.string.label_MyReview;
    }

    /**
     * Updates the unread-message badge, reloads the role list, then redraws the menus.
     */
    @Override
    public void refresh() {
        // CachedOnly means refresh never creates a message item; when the role has no MS01 menu,
        // the unread count is not queried at all.
        MenuItem menuItem = this.getMenuItemCachedOnly(MessageTypeListActivity.class.hashCode());
        if(menuItem!=null) {
            // The query takes the account ID and the current time from VSfaInnerClock, and 0 is
            // passed to obj2int as the fallback.
            long count = Utils.obj2int(DBHelper.getScalar(R.string.getUnReadMessageNumber, new Object[]{getAccountID(), VSfaInnerClock.getCurrentDateTime4DB()}), 0);
            // Info is first set as plain text. When count > 0, it is replaced by the same text
            // wrapped in a red font tag.
            menuItem.Info = getString(R.string.label_unread_msg_count, String.valueOf(count));
            if (count > 0) {
                menuItem.Info = Html.fromHtml("<font color='#ff0000'>" + menuItem.Info + "</font>");
                menuItem.CornerMarkResId = R.drawable.ic_menu_red_dot;
            } else {
                // The cached item keeps its previous values, so -1 must be set explicitly to drop
                // a red dot left by an earlier refresh.
                menuItem.CornerMarkResId = -1;
            }
        }
        mRoleAdapter.setOriginalItems(VSfaConfig.getSystemRole());
        mRoleAdapter.refresh();
        // Runs last so the redraw picks up the updated Info and corner mark.
        refreshMenus();
    }

}
