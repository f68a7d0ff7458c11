/*
 * Loads the logged-in account's daily-work categories and shows each as a grid cell with an icon,
 * its name and an info line. The info line is a red "not finished" label or a customer count.
 * Tapping a cell checks LastDailyWorkState. A different category is blocked while an unfinished
 * one is recorded, and a customer chosen earlier skips the customer picker. Otherwise the
 * category's target activity starts for a result. When any result comes back, the list is rebuilt
 * so the labels follow the new state.
 */
package net.fentalio.vsfa.v105v.dailywork;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.AlertDialogActivity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v105v.dailywork.entity.MS55_DailyWorkCategoryEntity;

/**
 * 列表界面
 */
public class MenuListActivity extends VSfaBaseActivity implements View.OnClickListener ,AdapterView.OnItemClickListener{
    /**
     * Assigned only when onCreate found at least one category.
     */
    GridViewAdapter mAdapter;
    /**
     * Read on every build and every click, so changes made by the launched screens are seen here.
     */
    public LastDailyWorkState mState = new LastDailyWorkState();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restarts the icon cycle so the first category built gets the first icon in the pool.
        sCurrentIconIndex = -1;

        setContentView(R.layout.menu_second);
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_DailyWork);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));

        List<MenuItem> menuItems = getMenuItems();
        if (menuItems != null && menuItems.size() != 0) {
            // 补齐为偶数个，使网格每行填满
            if (menuItems.size() % 2 != 0) {
                // The adapter draws an item blank when it has no Name and NameResId is -1, and
                // onItemClick skips items that have no ClassType.
                menuItems.add(new MenuItem());
            }

            GridView gridView = findViewById(R.id.gridView1);
            // The adapter is kept so refreshAdapter can swap in a rebuilt list later.
            gridView.setAdapter(mAdapter = new GridViewAdapter(this, R.layout.work_grid_view_item, menuItems));
            gridView.setOnItemClickListener(this);
        }
    }

    /**
     * Returns null, not an empty list, when the account has no categories. Each call advances the
     * icon cycle, so callers reset sCurrentIconIndex first to keep icons stable.
     */
    public List<MenuItem> getMenuItems() {
        MS55_DailyWorkCategoryEntity.DAO dao = new MS55_DailyWorkCategoryEntity.DAO(this);
        List<MS55_DailyWorkCategoryEntity> dataList = dao.getEntityList(VSfaConfig.getLastLoginEntity().getAccountID());

        if(dataList.size() == 0) {
            return null;
        }

        ArrayList<MenuItem> menuItems = new ArrayList<>(dataList.size());
        for (MS55_DailyWorkCategoryEntity ms55 : dataList) {
            MenuItem menuItem = new MenuItem();
            // With no string resource, the adapter's blank-cell check depends on Name alone, so a
            // category with an empty name is drawn as an empty cell.
            menuItem.NameResId = -1;
            menuItem.Name = ms55.getName();
            menuItem.ImageResId = getRandomIconResId();
            Bundle bundle = new Bundle();
            // Enter types "1" and "2" both go through customer selection and differ only in the
            // list type passed. Any other value, including null, opens WorkManagerActivity
            // directly without those two extras.
            if ("1".equals(ms55.getEnterType())) {
                menuItem.ClassType = CustomerSelectActivity.class;
                bundle.putString("选择一个客户之后需要跳转到下一个Activity的Class.getName()", WorkManagerActivity.class.getName());
                bundle.putInt("调用此类要求显示列表的类型KEY", 1);
            } else if ("2".equals(ms55.getEnterType())) {
                menuItem.ClassType = CustomerSelectActivity.class;
                bundle.putString("选择一个客户之后需要跳转到下一个Activity的Class.getName()", WorkManagerActivity.class.getName());
                bundle.putInt("调用此类要求显示列表的类型KEY", 2);
            } else {
                menuItem.ClassType = WorkManagerActivity.class;
            }
            // The recorded unfinished category gets the red label in place of its count.
            if (!TextUtils.isEmpty(mState.getMS55WorkCategoryID()) && ms55.getID().equals(mState.getMS55WorkCategoryID())) {
                menuItem.Info = Html.fromHtml("<font color='#ff0000'>" + getString(R.string.info_work_not_finish) + "</font>");
            } else {
                // A count is shown only when obj2int turns it into a positive number. For example,
                // "3" shows "3", while "0" leaves the line empty.
                if (Utils.obj2int(ms55.getSelectCustomerCount(),0)>0) {
                    menuItem.Info = ms55.getSelectCustomerCount();
                } else {
                    menuItem.Info = "";
                }
            }
            // Every category item carries its entity as JSON, because onItemClick reads it back to
            // compare IDs with the recorded unfinished category.
            bundle.putString("接收“管理者界面”传递过来的 DailyWorkCategoryEntity 的JSON数据",ms55.toJson());
            menuItem.Args = bundle;
            menuItems.add(menuItem);
        }

        return menuItems;
    }

    /**
     * A pool of 14 icons handed out in order. With 15 categories, the 15th wraps around and reuses
     * the first icon.
     */
    private static int[] sRandomIconResIds = new int[]{
            R.drawable.ic_review_order,
            R.drawable.ic_arrived_sign_in,
            R.drawable.ic_attendance,
            R.drawable.ic_customer,
            R.drawable.ic_depart_sign_in,
            R.drawable.ic_official_absence,
            R.drawable.ic_personal_absence,
            R.drawable.ic_review_finance,
            R.drawable.ic_review_product,
            R.drawable.ic_review_visit,
            R.drawable.ic_sign_in,
            R.drawable.ic_sign_out,
            R.drawable.ic_stock,
            R.drawable.ic_today_visit,
    };
    private int sCurrentIconIndex =-1;
    /**
     * Pre-increments and then wraps. Starting from -1, the first call returns index 0. After index
     * 13, the next call gives 14, which is at least 14, so it returns index 0 again.
     */
    private int getRandomIconResId()
    {
        if(++sCurrentIconIndex >= sRandomIconResIds.length){
            sCurrentIconIndex = 0;
        }
        return sRandomIconResIds[sCurrentIconIndex];
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every request and result code, before super, so returning from any launched
        // screen rebuilds the labels.
        refreshAdapter();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnLeft) {
            onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MenuItem mi = ((MenuItem) parent.getAdapter().getItem(position));
        if (mi != null && mi.ClassType != null) {
            MS55_DailyWorkCategoryEntity dwce = MS55_DailyWorkCategoryEntity.fromJson(
                    mi.Args.getString("接收“管理者界面”传递过来的 DailyWorkCategoryEntity 的JSON数据"));
            // Proceeds only when no unfinished category is recorded or the tapped one is that same
            // category. Otherwise it shows a warning with the stored name and launches nothing.
            if (!TextUtils.isEmpty(mState.getMS55WorkCategoryID()) && !dwce.getID().equals(mState.getMS55WorkCategoryID())) {
                AlertDialogActivity.showOkMessageBox(this, R.string.title_warning, getString(R.string.info_ExistUnFinishedDailyWorkMsg, mState.getMS55WorkCategoryName()));
                return;
            }

            Intent intent;
            // If a customer was already chosen, this goes straight to WorkManagerActivity whatever
            // the item's ClassType is, while still passing the item's extras.
            if (TextUtils.isEmpty(mState.getWorkSelectCustomerId())) {
                intent = new Intent(getApplicationContext(), mi.ClassType);
            } else {
                intent = new Intent(getApplicationContext(), WorkManagerActivity.class);
            }
            if (mi.Args != null && mi.Args.size() > 0)
                intent.putExtras(mi.Args);
            intent.putExtra(MenuItem.EXTRA_KEY_STR_MENU_NAME, mi.getDisplayName());
            // Request code 0 is not checked anywhere; onActivityResult refreshes on any return.
            startActivityForResult(intent, 0);
        }
    }

    private class GridViewAdapter extends BaseAdapterEx2<MenuItem> {

        public GridViewAdapter(Context context, int layoutId, List<MenuItem> datasource) {
            super(context, layoutId, datasource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, MenuItem mi) {
            ImageView imgModuleImage = convertView.findViewById(R.id.imgModuleImage);
            TextView txvModuleName = convertView.findViewById(R.id.txvModuleName);
            TextView txvModuleInfo = convertView.findViewById(R.id.txvModuleInfo);

            if (!TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mi.Name) && mi.NameResId == -1) {
                imgModuleImage.setImageDrawable(null);
                txvModuleName.setText("");
                txvModuleInfo.setText("");
            } else {
                int imageResId = mi.ImageResId;
                // An ImageResId of -1 falls back to the launcher icon. A non-blank ImageResUrl
                // then replaces it through SyncServiceDwonCustomerImage.
                imgModuleImage.setImageResource(imageResId == -1 ? R.mipmap.ic_launcher : imageResId);
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mi.ImageResUrl)) {
                    net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage.setImage(mContext, imgModuleImage, mi.ImageResUrl);
                }
                txvModuleName.setText(mi.getDisplayName());
                txvModuleInfo.setText(mi.Info);
            }
            return convertView;
        }
    }

    /**
     * Rebuilds the list the same way onCreate does, including the even padding. The icon cycle is
     * restarted here, so each category keeps the same icon. An empty result leaves
     * the grid unchanged.
     */
    private void refreshAdapter() {
        sCurrentIconIndex = -1;
        List<MenuItem> menuItems = getMenuItems();
        if(menuItems == null || menuItems.size() == 0){
            return;
        }
        if (menuItems.size() % 2 != 0) {
            menuItems.add(new MenuItem());
        }
        // Replaces the adapter's source list and then redraws the grid with the rebuilt items.
        mAdapter.setOriginalItems(menuItems);
        mAdapter.refresh();
    }
}
