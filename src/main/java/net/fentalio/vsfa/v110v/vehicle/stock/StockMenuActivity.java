/*
 * Builds the stock section's second-level menu from the current role's menu configuration and
 * opens the chosen screen. getMenuItems turns each recognised menu code into a MenuItem, in the
 * order the role's configs arrive, and onCreate sets the screen title. onItemClick places an
 * online monthly stock-count reminder refresh in front of the loading and unloading bill lists;
 * other entries open directly through the base class.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MenuConfig;
import net.fentalio.vsfa.v002v.entity.MenuConfig4H5;
import net.fentalio.vsfa.v030v.main.MenuSecondBaseActivity;
import net.fentalio.vsfa.v110v.vehicle.add.WebApi4MonthlyPanDianReminder;
import net.fentalio.vsfa.v110v.vehicle.loading.applybill.LoadingApplyBillListActivity;
import net.fentalio.vsfa.v110v.vehicle.unloading.applybill.UnloadingApplyBillListActivity;

public class StockMenuActivity extends MenuSecondBaseActivity {
    @Override
    public int getTitleResId() {
        return R.string.label_Stock;
    }
    @Override
    public List<MenuItem> getMenuItems() {
        // Only configs whose code matches one of the branches below produce an item, and all
        // others are skipped. The capacity of 7 is only an initial sizing hint.
        final List<MenuItem> menuItemList = new ArrayList<>(7);
        for (MenuConfig menuItem : MenuPermissionConfig.getAllMenusForCurrentRole()) {
            String menuUrl = menuItem.getMenuUrl();
            if ("CK04".equals(menuUrl)) {
                MenuItem _menuItem = new MenuItem();
                _menuItem.NameResId = R.string.label_VehicleInventory;
                _menuItem.Name = menuItem.getMenuName();
                _menuItem.ImageResId = R.drawable.ic_vehicleinventory;
                // Opens the multi-product-units inventory screen when the lessee has that mode
                // enabled, and the standard inventory screen otherwise.
                _menuItem.ClassType = CM01_LesseeCM.isEnableMultiProductUnitsMode()?VehicleInventoryActivity_MPU.class:VehicleInventoryActivity.class;
                menuItemList.add(_menuItem);
            } else if ("CK06".equals(menuUrl)) {
                MenuItem _menuItem = new MenuItem();
                _menuItem.NameResId = R.string.label_add_bill;
                _menuItem.Name = menuItem.getMenuName();
                _menuItem.ImageResId = R.drawable.ic_unloading_now;
                _menuItem.ClassType = LoadingApplyBillListActivity.class;
                menuItemList.add(_menuItem);
            } else if ("CK07".equals(menuUrl)) {
                MenuItem _menuItem = new MenuItem();
                _menuItem.NameResId = R.string.label_text_Unload;
                _menuItem.Name = menuItem.getMenuName();
                _menuItem.ImageResId = R.drawable.ic_unloading_discharged;
                _menuItem.ClassType = UnloadingApplyBillListActivity.class;
                menuItemList.add(_menuItem);
            } else if (menuUrl.startsWith("H5;")) {
                MenuItem _menuItem = MenuConfig4H5.getHtml5MenuItem(2545,this,menuItem,TextUtils.fastSplit(';',menuUrl)[1]);
                if(_menuItem !=null){
                    menuItemList.add(_menuItem);
                }
            }
        }
        return menuItemList;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView txvTitle = (TextView) findViewById(R.id.txvTitle);
        // The title text is resolved by MenuItem.getMenuNameFromArgs from this activity and the
        // label_Stock resource id, instead of being set straight from the resource.
        CharSequence menuName = MenuItem.getMenuNameFromArgs(this, getTitleResId());
        txvTitle.setText(menuName);

    }
//进入装车/卸车申请单列表前，先在线刷新月度盘点提醒；其他菜单直接打开
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
        final MenuItem menuItem = (MenuItem) adapterView.getAdapter().getItem(i);
        // Matches by target class, so both bill-list entries wait for refreshOnlineWithDialog
        // whichever menu code produced them. The lambda then runs the base click handling, which
        // opens the list.
        if ((menuItem != null && menuItem.ClassType != null && (menuItem.ClassType == LoadingApplyBillListActivity.class || menuItem.ClassType == UnloadingApplyBillListActivity.class))) {
            WebApi4MonthlyPanDianReminder.refreshOnlineWithDialog(this, () -> super.onItemClick(adapterView, view, i, l));
        } else {
            super.onItemClick(adapterView, view, i, l);
        }
    }
}
