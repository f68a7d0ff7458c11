/*
 * Builds the attendance submenu for the current role and rebuilds it on every resume. getMenuItems
 * walks the role's menu configs and turns each recognized menu URL code into a MenuItem with its
 * title, icon and target screen. For the sign-in and sign-out entries it also adds a status line
 * taken from today's records. It then returns the items in a fixed order that does not depend on
 * the config order. getTodaySignInTID and getTodaySignOutTID read the newest record through
 * SignInEntity.Dao and return its TID only when it is from today, and onResumeNow hands the
 * rebuilt list to the inherited grid adapter.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.os.Bundle;
import android.text.Html;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v002v.entity.MenuConfig;
import net.fentalio.vsfa.v030v.main.MenuSecondBaseActivity;

public class AttendanceMenuActivity extends MenuSecondBaseActivity
{

    @Override
    public List<MenuItem> getMenuItems() {
        // Fixed display order of the menu items
        List<Integer> menuKeys = new LinkedList<>();
        // Each key must equal the key that the matching branch below puts into menuMap, or that
        // item is silently dropped from the result.
        menuKeys.add(SignInListActivity.class.hashCode());
        menuKeys.add(SignOutReViewActivity.class.hashCode());
        menuKeys.add(ApplyForLeaveOnPersonalListActivity.class.hashCode());
        menuKeys.add(ApplyForLeaveOnBusinessListActivity.class.hashCode());
        menuKeys.add(DepartSignInListActivity.class.hashCode());
        menuKeys.add(ArrivedSignInListActivity.class.hashCode());

        // Insertion-ordered map from slot key to item; a role config that lists the same URL code
        // twice keeps only the later item, because put replaces the earlier one.
        Map<Integer, MenuItem> menuMap = new LinkedHashMap<>();
        ArrayList<MenuItem> ret = new ArrayList<>();
        List<MenuConfig> menuConfigList = MenuPermissionConfig.getAllMenusForCurrentRole();
        // Codes not handled below are skipped, so an empty or unrelated config list yields an
        // empty menu.
        for(MenuConfig menuConfig : menuConfigList){
            String menuUrl = menuConfig.getMenuUrl();
            if("KQ01".equals(menuUrl)) { // 签到
                MenuItem menuItem = new MenuItem();
                menuItem.Name = menuConfig.getMenuName();
                menuItem.NameResId = R.string.title_attendanceSignIn;
                menuItem.ImageResId = R.drawable.ic_sign_in;
                menuItem.ClassType = SignInListActivity.class;
                // A null TID means there is no sign-in record from today, which shows as the red
                // unsigned label; otherwise the plain signed label is shown.
                String todaySign = getTodaySignInTID();
                if(todaySign == null){
                    menuItem.Info = Html.fromHtml("<font color='#ff0000'>" + getString(R.string.label_text_UnSignIn) + "</font>");
                }else{
                    menuItem.Info = getString(R.string.label_text_SignIn);
                }
                ret.add(menuItem);
                menuMap.put(SignInListActivity.class.hashCode(), menuItem);
            }else if("KQ02".equals(menuUrl)){ //签退
                MenuItem menuItem = new MenuItem();
                menuItem.Name = menuConfig.getMenuName();
                menuItem.NameResId = R.string.title_attendanceSignOut;
                menuItem.ImageResId = R.drawable.ic_sign_out;
                // Without a sign-out today the item opens SignOutActivity to create one; with one,
                // it opens the review screen for that record instead.
                String todaySign = getTodaySignOutTID();
                if(todaySign == null){
                    menuItem.ClassType = SignOutActivity.class;
                    menuItem.Info = Html.fromHtml("<font color='#ff0000'>" + getString(R.string.label_text_UnSignOut) + "</font>");
                }else{
                    menuItem.ClassType = SignOutReViewActivity.class;
                    Bundle bundle = new Bundle();
                    // Passes today's sign-out TID under the key defined in BaseReViewAcitivity,
                    // together with the extra boolean flag.
                    bundle.putString(BaseReViewAcitivity.INTENT_EXTRA_KEY_DETAIL_TID, getTodaySignOutTID());
                    bundle.putBoolean("isShowOrHideRightButton", true);
                    menuItem.Args = bundle;
                    menuItem.Info = getString(R.string.label_text_SignOut);
                }
                ret.add(menuItem);
                // The key is SignOutReViewActivity in both cases, so the sign-out item keeps its
                // second slot whichever screen it opens.
                menuMap.put(SignOutReViewActivity.class.hashCode(), menuItem);
            }else if("KQ03".equals(menuUrl)){ //请假
                MenuItem menuItem = new MenuItem();
                menuItem.Name = menuConfig.getMenuName();
                menuItem.NameResId = R.string.title_personalAbsence;
                menuItem.ImageResId = R.drawable.ic_personal_leave;
                menuItem.ClassType = ApplyForLeaveOnPersonalListActivity.class;
                ret.add(menuItem);
                menuMap.put(ApplyForLeaveOnPersonalListActivity.class.hashCode(), menuItem);
            }else if("KQ04".equals(menuUrl)){ //请公差假
                MenuItem menuItem = new MenuItem();
                menuItem.Name = menuConfig.getMenuName();
                menuItem.NameResId = R.string.title_officialAbsence;
                menuItem.ImageResId = R.drawable.ic_official_absence;
                menuItem.ClassType = ApplyForLeaveOnBusinessListActivity.class;
                ret.add(menuItem);
                menuMap.put(ApplyForLeaveOnBusinessListActivity.class.hashCode(), menuItem);
            }else if("KQ05".equals(menuUrl)){ //外勤离岗签到
                MenuItem menuItem = new MenuItem();
                menuItem.Name = menuConfig.getMenuName();
                menuItem.NameResId = R.string.title_departSignIn;
                menuItem.ImageResId = R.drawable.ic_depart_sign_in;
                menuItem.ClassType = DepartSignInListActivity.class;
                ret.add(menuItem);
                menuMap.put(DepartSignInListActivity.class.hashCode(), menuItem);
            }else if("KQ06".equals(menuUrl)) { //外勤到岗签到
                MenuItem menuItem = new MenuItem();
                menuItem.Name = menuConfig.getMenuName();
                menuItem.NameResId = R.string.title_arrivedSignIn;
                menuItem.ImageResId = R.drawable.ic_arrived_sign_in;
                menuItem.ClassType = ArrivedSignInListActivity.class;
                ret.add(menuItem);
                menuMap.put(ArrivedSignInListActivity.class.hashCode(), menuItem);
            }
        }
        ArrayList<MenuItem> dealRet = new ArrayList<>();
        MenuItem menuItem;
        // Reorders by menuKeys: configs arriving as KQ04 then KQ01 come out as sign-in first, then
        // business leave, and slots with no config are skipped.
        for(Integer key : menuKeys) {
            menuItem = menuMap.get(key);
            if(menuItem != null){
                dealRet.add(menuItem);
            }
        }
        return dealRet;
    }

    @Override
    public int getTitleResId() {
        return R.string.title_attendance;
    }

    /**
     * Looks only at the first entry of the DAO's list; a null list, an empty list or a first
     * record that is not from today all return null.
     */
    protected String getTodaySignInTID(){
        SignInEntity.Dao dao = new SignInEntity.Dao(this);
        List<SignInEntity> listSignInEntity = dao.getLastSignInDataList();
        if(listSignInEntity != null && !listSignInEntity.isEmpty()){
            if(BaseSignActivity.isTodaySign(listSignInEntity.get(0))){
                return listSignInEntity.get(0).getTID();
            }
        }
        return null;
    }

    /**
     * Same rule as getTodaySignInTID, applied to the sign-out list.
     */
    protected String getTodaySignOutTID(){
        SignInEntity.Dao dao = new SignInEntity.Dao(this);
        List<SignInEntity> listSignInEntity = dao.getLastSignOutDataList();
        if(listSignInEntity != null && !listSignInEntity.isEmpty()){
            if(BaseSignActivity.isTodaySign(listSignInEntity.get(0))){
                return listSignInEntity.get(0).getTID();
            }
        }
        return null;
    }

    @Override
    protected void onResumeNow() {
        // Rebuilt on each resume so the signed and unsigned labels and the sign-out target match
        // the stored records whenever the screen returns to the foreground.
        mGridViewAdapter.setItems(getMenuItems());
        mGridViewAdapter.refresh();
    }
}
