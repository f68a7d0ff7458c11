/*
 * Base page for a role-specific menu home screen. The title shows the current role and opens a
 * popup for switching roles. A grid shows the menu items the subclass returns from getMenuItems. A
 * top bar shows vehicle status or a promoter's registration. onCreateViewEx builds the views and
 * registers the role observer, the image receiver and the sync-finished receiver. refreshMenus
 * rebuilds both the grid data and the push-key map. Grid clicks and push requests both go through
 * openMenu, which may wait on a sync-group check before launching the menu's activity. onDestroy
 * unregisters the observer and the receivers.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS04_RoleEntity;
import net.fentalio.vsfa.v002v.entity.MS09_VehicleEntity;
import net.fentalio.vsfa.v005v.push.VSfaPushManager;
import net.fentalio.vsfa.v010v.login.MS296_PromotionsPersonInfoEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v020v.sync.SyncTableGroupManager;
import net.fentalio.vsfa.v110v.vehicle.WebApi4GetVehicleStatus;
import net.fentalio.vsfa.v110v.vehicle.add.WebApi4MonthlyPanDianReminder;
import net.fentalio.vsfa.v110v.vehicle.back.VehicleInActivity;
import net.fentalio.vsfa.v110v.vehicle.delivery.DownDeliveryDialog;
import net.fentalio.vsfa.v110v.vehicle.depart.VehicleOutActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.VehicleInventoryActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.VehicleInventoryActivity_MPU;

/**
 * 选单首页基类
 */
public abstract class MenuFirstBaseFragment extends VSfaBaseFragment implements AdapterView.OnItemClickListener,View.OnClickListener, VSfaPushManager.OnNeedOpenMenuListener {
    /**
     * Maps each menu's MenuKey4Push to its item so onNeedOpenMenu can resolve a pushed menu;
     * refreshMenus clears and refills it, and with duplicate keys the later item in the list wins.
     */
    protected final Map<String, MenuItem> mMenuKey4PushAndMenuItemMap = new HashMap<>();
    /**
     * Keyed by view id; subclasses reach it only through the two accessors below.
     */
    protected final SparseArray<MenuItem> mCachedMenuItems=new SparseArray<>();
    /**
     * Never creates anything, so this returns null for an id that was never cached.
     */
    protected @Nullable MenuItem getMenuItemCachedOnly(@IdRes int id){
        return mCachedMenuItems.get(id);
    }
    /**
     * Lazily creates and stores an empty MenuItem, so repeated calls with the same id return the
     * same instance for the subclass to fill.
     */
    protected @NonNull MenuItem getMenuItemCachedOrNew(@IdRes int id){
        MenuItem item = mCachedMenuItems.get(id);
        if(item == null){
            mCachedMenuItems.put(id, item = new MenuItem());
        }
        return item;
    }
    protected TextView txvTitle;
    protected Drawable rightDrawable;
    /**
     * Builds a new popup and a new RoleAdapter on every call, replacing the mRoleAdapter that
     * initTitleEditText created.
     */
    private void initPopWindow() {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.role_popup_view_list_item2, null, false);
        // The final true makes the popup focusable, so it takes key and touch focus while shown.
        final PopupWindow popWindow = new PopupWindow(contentView,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        popWindow.setTouchable(true);
        // A non-null background lets touches outside the popup dismiss it.
        popWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // On dismiss the arrow goes back to pointing down; with exactly one role, no arrow
                // is shown at all.
                Drawable img_down = getResources().getDrawable(R.drawable.ic_role_down);
                // 这一步必须要做,否则不会显示.
                img_down.setBounds(0, 0, img_down.getMinimumWidth(), img_down.getMinimumHeight());
                if(VSfaConfig.getSystemRole().size() == 1) {
                    txvTitle.setCompoundDrawables(null, null, null, null);
                }else{
                    txvTitle.setCompoundDrawables(null, null, img_down, null);
                }
            }
        });
        // Returning false leaves every touch to the popup's normal handling.
        popWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // Tapping the popup's background area, outside the list rows, just closes it.
        LinearLayout fml = (LinearLayout) contentView.findViewById(R.id.ll_pop);
        fml.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popWindow.dismiss();
            }
        });
        ListView lv = (ListView) contentView.findViewById(R.id.lv_pop);
        mRoleAdapter = new  RoleAdapter(getActivity(), null);
        mRoleAdapter.setOriginalItems(VSfaConfig.getSystemRole());
        lv.setAdapter(mRoleAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's role becomes the current role before the popup closes.
                MS04_RoleEntity role = (MS04_RoleEntity)(parent.getAdapter().getItem(position));
                VSfaConfig.setCurrentRole(role);
                LogEx.i(getClass().getSimpleName(),"切换角色", role.getRoleName());
                popWindow.dismiss();
            }
        });

        // Anchored directly under the title with no offset.
        popWindow.showAsDropDown(txvTitle, 0, 0);

    }

    /**
     * Handles clicks on both txvTitle and edtTitle, which are each wired through
     * OnNoRepeatClickListener(this); it flips the arrow up and then opens the role popup.
     */
    @Override
    public void onClick(View v) {
        //向上的箭头
        Drawable img_up = getResources().getDrawable(R.drawable.ic_role_up);
        // 这一步必须要做,否则不会显示.
        img_up.setBounds(0, 0, img_up.getMinimumWidth(), img_up.getMinimumHeight());
        // With a single role, the arrow is removed but the popup still opens.
        if(VSfaConfig.getSystemRole().size() == 1) {
            txvTitle.setCompoundDrawables(null, null, null, null);
        }else{
            txvTitle.setCompoundDrawables(null, null, img_up, null);
        }

        //初始化下拉视图
        initPopWindow();
    }

    protected GridViewAdapter mGridViewAdapter;
    protected abstract int getTitleResId();
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregister call in onDestroy; the observer rebuilds the menus whenever
        // the role data changes.
        VSfaConfig.registerSystemRoleDataSetObserver(mSystemRoleDataSetObserver);
        View fragmentView = inflater.inflate(R.layout.work_menu_fragment, container, false);
        txvTitle = fragmentView.findViewById(R.id.txvTitle);
        txvTitle.setText(VSfaConfig.getCurrentRoleName());
        txvTitle.setOnClickListener(new OnNoRepeatClickListener(this));
        rightDrawable = getResources().getDrawable(R.drawable.ic_role_down);
        rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
        // A single role gets no dropdown arrow, since there is nothing to switch to.
        if(VSfaConfig.getSystemRole().size() == 1) {
            txvTitle.setCompoundDrawables(null, null, null, null);
        }else{
            txvTitle.setCompoundDrawables(null, null, rightDrawable, null);
        }
        initTitleEditText(fragmentView);
        initVehicleStatusBar(fragmentView);
        GridView gridView = fragmentView.findViewById(R.id.gridView1);
        // The adapter starts with no data; refreshMenus supplies the items later.
        gridView.setAdapter(mGridViewAdapter = new GridViewAdapter(getActivity(),R.layout.grid_view_item,null));
        gridView.setOnItemClickListener(this);

        // Must follow initVehicleStatusBar, because it uses the views that method looks up.
        refreshVehicleStatusBar();

        if(SyncTableGroupManager.isEnabled()){
            // The finish callback posts refresh onto the UI thread, because the receiver may not
            // run there; requireActivity throws if the fragment is detached by then.
            SyncTableGroupManager.startDownloadOtherValidGroupInBG_registerFinishedReceiver(this,()->requireActivity().runOnUiThread(MenuFirstBaseFragment.this::refresh));
        }
        return fragmentView;
    }

    @Override
    public void onDestroy() {
        // Releases every registration this fragment holds, so no callbacks reach it after
        // destruction.
        VSfaPushManager.unregisterOnNeedOpenMenuReceiver(this);
        VSfaConfig.unregisterSystemRoleDataSetObserver(mSystemRoleDataSetObserver);
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        if(SyncTableGroupManager.isEnabled()) {
            SyncTableGroupManager.startDownloadOtherValidGroupInBG_unregisterFinishedReceiver(this);
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // edtTitle also reports item clicks to this listener, so the id check limits menu opening
        // to the grid.
        if(parent.getId()==R.id.gridView1) {
            openMenu(requireContext(), (MenuItem) parent.getAdapter().getItem(position));
        }
    }

    @Override
    public boolean onNeedOpenMenu(@NonNull Context context, @NonNull String menuUrl4Push) {
        MenuItem menuItem = mMenuKey4PushAndMenuItemMap.get(menuUrl4Push);
        if(menuItem == null)return false;
        openMenu(context, menuItem);
        return true;
    }

    @Override
    protected void onPageSelected() {
        super.onPageSelected();
        refreshVehicleStatusBar_onPageSelected();
    }

    @Override
    public void onResume() {
        // The subclass refresh runs before the base resume logic.
        refresh();
        super.onResume();
    }

    protected void openMenu(Context context,MenuItem item) {
        // Quietly ignores a null item, an item with no target class, or a fragment no longer
        // attached to a context.
        if(item == null || item.ClassType == null || getContext() == null )return;
        LogEx.i("openMenu",item.getDisplayName());
        if(SyncTableGroupManager.isEnabled()) {
            // With group sync enabled, the menu opens only when checkGroupIsOk invokes the
            // callback for the item's SyncTableGroup.
            SyncTableGroupManager.checkGroupIsOk(context, item.SyncTableGroup, () -> {
                openMenuNow(context, item);
            });
        }else{
            openMenuNow(context, item);
        }

    }
    private void openMenuNow(Context context,MenuItem item) {
        // The Intent is built with the fragment's context but started through the passed context.
        Intent intent = new Intent(getContext(), item.ClassType);
        // Args go in first, so the menu-name and menu-url extras below overwrite any same-named
        // keys.
        if(item.Args!=null&&item.Args.size()>0)intent.putExtras(item.Args);
        intent.putExtra(MenuItem.EXTRA_KEY_STR_MENU_NAME, item.getDisplayName());
        intent.putExtra(MenuItem.EXTRA_KEY_STR_MENU_URL,item.getMenuKey4Push());
        // NEW_TASK is needed because the passed context may not be an Activity, for example when a
        // push opens the menu.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    public static class GridViewAdapter extends BaseAdapterEx2<MenuItem> {

        public GridViewAdapter(Context context, @LayoutRes int resId, List<MenuItem> data) {
            super(context, resId, data);
        }

        @Override
        public View getView(int position, @NonNull  View convertView, ViewGroup parent, @NonNull MenuItem item) {
            ImageView imageView = convertView.findViewById(R.id.imgModuleImage);
            TextView txvName = convertView.findViewById(R.id.txvModuleName);
            TextView txvInfo = convertView.findViewById(R.id.txvModuleInfo);
            // Treats an item with a blank Name and a NameResId of -1 as an empty filler cell.
            if(!TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.Name) && item.NameResId == -1) {
                imageView.setImageDrawable(null);
                txvName.setText("");
                txvInfo.setText("");
            }else{
                // An ImageResId of -1 falls back to a warning icon. When ImageResUrl is set, a
                // remote image is then loaded into the same view.
                imageView.setImageResource(item.ImageResId == -1?R.drawable.ic_info_warning:item.ImageResId);
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.ImageResUrl))
                    SyncServiceDwonCustomerImage.setImage(mContext,imageView,item.ImageResUrl);
                txvName.setText(item.getDisplayName());
                txvInfo.setText(item.Info);
            }
            return  convertView;
        }
    }

    /**
     * 更新主页界面
     */
    protected void refreshMenus() {
        // Skips work until the fragment is attached, the view is built and a login exists; without
        // this, txvTitle would not yet be set.
        if(!this.isAdded() || this.mGridViewAdapter == null || VSfaConfig.getLastLoginEntity() == null)return;
        txvTitle.setText(VSfaConfig.getCurrentRoleName());
        List<MenuItem> items = getMenuItems();
        // A null list from the subclass is treated as no menus.
        if(items == null)items = new ArrayList<MenuItem>();
        mMenuKey4PushAndMenuItemMap.clear();
        for(MenuItem item:items){
            mMenuKey4PushAndMenuItemMap.put(item.MenuKey4Push, item);
        }

        // Pads an odd count to an even one, for example 5 items become 6 with one blank cell. This
        // runs after the map is built, so the filler is never reachable by push key.
        if(items.size()%2!=0)items.add(new MenuItem());
        this.mGridViewAdapter.setOriginalItems(items);

        this.mGridViewAdapter.refresh();
        refreshVehicleStatusBar();
    }

    protected abstract List<MenuItem> getMenuItems();

    protected abstract void refresh();

    protected RoleAdapter mRoleAdapter;
    public static final class RoleAdapter extends BaseAdapterEx2<MS04_RoleEntity> {

        public RoleAdapter(Context context, List<MS04_RoleEntity> data) {
            super(context, R.layout.role_popup_view_list_item, data);
        }

        @Override
        public CharSequence convertResultToStringEx(MS04_RoleEntity resultValue) {
            return resultValue.getRoleName();
        }

        @Override
        public View getView(int position, @NonNull  View convertView, ViewGroup parent,  MS04_RoleEntity item) {
            // Relies on the role row layout's root view being a TextView.
            TextView textview = ((TextView) (convertView));
            textview.setText(item.getRoleName());
            return  convertView;
        }
    }

    private View layoutVehicleStatus;
    private TextView tvVehicleStatus;
    private Button btnVehicleOutIn;
    private View btnRefreshVehicleInventory;

    private void initTitleEditText(View fragmentView) {
        final AutoCompleteTextView edtTitle = fragmentView.findViewById(R.id.edtTitle);
        // The field is not focusable, so it acts as a tappable title that opens the role popup
        // instead of taking typed input.
        edtTitle.setThreshold(1);
        edtTitle.setFocusable(false);
        edtTitle.setFocusableInTouchMode(false);
        edtTitle.setOnClickListener(new OnNoRepeatClickListener(this));
        edtTitle.setOnItemClickListener(this);
        mRoleAdapter = new  RoleAdapter(getActivity(), null);
        edtTitle.setAdapter(mRoleAdapter);
    }

    private void initVehicleStatusBar(View fragmentView) {
        layoutVehicleStatus = fragmentView.findViewById(R.id.layoutVehicleStatus);
        tvVehicleStatus = fragmentView.findViewById(R.id.tvVehicleStatus);
        btnVehicleOutIn = fragmentView.findViewById(R.id.btnVehicleOutOrIn);
        //"车辆库存"按钮是否显示
        btnRefreshVehicleInventory = fragmentView.findViewById(R.id.btnRefresh);
        // The button's visibility comes from a server setting, with true passed as the default.
        btnRefreshVehicleInventory.setVisibility(CM01_LesseeCM.getBoolOnlyFromMainServer("ShowRefreshVehicleInventoryBtn",true)
                ?View.VISIBLE:View.GONE);
        btnRefreshVehicleInventory.setOnClickListener(v->{
            Intent intent;
            // Multi-product-unit mode opens the MPU variant of the inventory screen.
            if (CM01_LesseeCM.isEnableMultiProductUnitsMode()) {
                intent=new Intent(requireContext(),VehicleInventoryActivity_MPU.class);
            } else {
                intent=new Intent(requireContext(), VehicleInventoryActivity.class);
            }
            startActivity(intent);
        });


        // When a customer image finishes downloading, the grid redraws so the new icon appears;
        // onDestroy unregisters this receiver.
        SyncServiceDwonCustomerImage.registerReceiver(MenuFirstBaseFragment.this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mGridViewAdapter != null) mGridViewAdapter.refresh();
            }
        });
    }

    /**
     * 刷新车销员主界面顶部车辆状况信息
     */
    public void refreshVehicleStatusBar(){
        // Only the vehicle-sales role sees the bar. The TGB check runs last and may then show or
        // hide the same layout for a promoter.
        if(MenuPermissionConfig.isCurrentRoleWasCheXiaoYuan()) {
            layoutVehicleStatus.setVisibility(View.VISIBLE);
            refreshVehicleStatusBar_showVehicleStatus();
        }else{
            layoutVehicleStatus.setVisibility(View.GONE);
        }
        refreshVehicleStatusBar_showRegisterInfoWhenOnTGB();
    }
    /**
     * 当主界面显示时,如果本地车辆状态为返程或已出车则刷新状态栏,否则在从未刷新或距离上次刷新时间超过5分钟时自动点击一次按钮以便能在主界面显示最新车辆状态
     */
    private void refreshVehicleStatusBar_onPageSelected(){
        if(!MenuPermissionConfig.isCurrentRoleWasCheXiaoYuan())return;
        // In this build mode, an account without dual-server mode gets no automatic refresh.
        if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao && !VSfaConfig.getLastLoginEntity().isEnabledDualServerMode())return;
        // valueOfNoNull turns a missing status into a non-null string, which falls through to the
        // default branch.
        switch (TextUtils.valueOfNoNull(MS09_VehicleEntity.DAO.getVehicleStatusKey())) {
            case "01"://返程
            case "02"://已出车
                this.refreshVehicleStatusBar();
                break;
            default:
                // 0 means the status was never refreshed, and 1000*60*5 is 300000 ms. For example,
                // a last refresh at 100000 ms and a current time of 450000 ms give a gap of 350000
                // ms, so the button is clicked again.
                if(DownDeliveryDialog.sLastRefreshTimestamp == 0 || SystemClock.elapsedRealtime()-DownDeliveryDialog.sLastRefreshTimestamp > 1000 * 60 * 5){
                    // performClick runs whichever listener
                    // refreshVehicleStatusBar_showVehicleStatus last set; for an unknown status,
                    // that listener opens the download dialog.
                    if(btnVehicleOutIn != null)
                        btnVehicleOutIn.performClick();
                }
                break;
        }
    }
    /**角色数据变化时刷新菜单及车辆状态栏*/
    private final DataSetObserver mSystemRoleDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requireActivity().runOnUiThread(()->{
                refreshMenus();
                // Clearing the timestamp forces the 5-minute check to pass, but only when the last
                // refresh was over one second ago. For example, a refresh 400 ms earlier is left
                // alone, which keeps quick repeated role notifications from reopening the dialog.
                if(SystemClock.elapsedRealtime()-DownDeliveryDialog.sLastRefreshTimestamp > 1000){
                    DownDeliveryDialog.sLastRefreshTimestamp = 0;
                    refreshVehicleStatusBar_onPageSelected();
                }
            });
        }
    };

    /**
     * TGB版本时显示今日促销员登记信息
     */
    private void refreshVehicleStatusBar_showRegisterInfoWhenOnTGB(){
        // Only TGB builds show promoter information here.
        if(!BuildConfig.IS_DEV_FOR_BX_TGB)return;
        @Nullable MS296_PromotionsPersonInfoEntity info = new MS296_PromotionsPersonInfoEntity.DAO(getContext()).getTodayInfo();
        // With no registration for today, the whole bar is hidden.
        if(info == null) {
            layoutVehicleStatus.setVisibility(View.GONE);
            return;
        }

        layoutVehicleStatus.setVisibility(View.VISIBLE);
        // Hides both buttons and drops their listeners, so the bar shows only text;
        // showVehicleStatus assigns new listeners on its next run.
        btnVehicleOutIn.setVisibility(View.GONE);
        btnVehicleOutIn.setOnClickListener(null);
        btnRefreshVehicleInventory.setVisibility(View.GONE);
        btnRefreshVehicleInventory.setOnClickListener(null);
        // Fills the string resource with the promoter's name and phone, in that order.
        tvVehicleStatus.setText(String.format(TextUtils.getString(R.string.z1099), info.getPersonName(), info.getPersonPhone()));
    }

    /**
     * 显示当前车辆状况信息
     */
    private void refreshVehicleStatusBar_showVehicleStatus(){
        // In this build mode, an account without dual-server mode gets an error label, and the
        // button explains the configuration problem instead of opening vehicle screens.
        if (BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao && !VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
            tvVehicleStatus.setText("帐号权限配置有误");
            btnVehicleOutIn.setText(TextUtils.getString(R.string.s1593));
            btnVehicleOutIn.setOnClickListener(v -> MessageUtils.showOkMessageBox(requireContext(), "帐号权限配置有误", "当前帐号未启用双后台模式,无法使用车销相关功能!\n1. 请核查是否误分配了车销相关菜单权限给当前帐号?\n2. 请核查当前帐号所属经销商是否开通了进销存系统?"));
            return;
        }

        switch (TextUtils.valueOfNoNull(MS09_VehicleEntity.DAO.getVehicleStatusKey())){
            case "01"://返程
                tvVehicleStatus.setText(R.string.label_currentVehicleStateIn);
                btnVehicleOutIn.setText(R.string.label_VehicleStateOut);
                // Status 01 chains three steps: the monthly stock-count reminder, then an online
                // status check, then VehicleOutActivity, each step starting in the previous step's
                // callback.
                btnVehicleOutIn.setOnClickListener(v->WebApi4MonthlyPanDianReminder.refreshOnlineWithDialog(requireActivity(), () -> WebApi4GetVehicleStatus.requestOnline(requireActivity(),()->startActivity(new Intent(getContext(), VehicleOutActivity.class)))));
                break;
            case "02"://已出车
                tvVehicleStatus.setText(R.string.label_currentVehicleStateOut);
                btnVehicleOutIn.setText(R.string.label_VehicleStateIn);
                // Status 02 checks the status online before VehicleInActivity opens.
                btnVehicleOutIn.setOnClickListener(v-> WebApi4GetVehicleStatus.requestOnline(requireActivity(),()->startActivity(new Intent(getContext(), VehicleInActivity.class))));
                break;
            default://尚未出车
                tvVehicleStatus.setText(R.string.label_currentVehicleStateUnknown);
                btnVehicleOutIn.setText(TextUtils.getString(R.string.z2038));
                // Any other status opens the download dialog; success and failure both redraw the
                // bar, so the label follows whatever status the download left.
                btnVehicleOutIn.setOnClickListener(v->new DownDeliveryDialog(getActivity(),new DownDeliveryDialog.OnDownloadListener(){

                    @Override
                    public void onDownloadFaild() {
                        refreshVehicleStatusBar();
                    }

                    @Override
                    public void onDownloadSuccess() {
                        refreshVehicleStatusBar();
                    }
                }).show());
                break;
        }
    }

}
