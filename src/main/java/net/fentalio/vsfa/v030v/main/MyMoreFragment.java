/*
 * Shows the "more" tab as a list of menu items, each carrying a Runnable in its tag that the list
 * click handler runs. getMenuItemList rebuilds the items each time, adding some only under mode,
 * role or lessee conditions, and onPageSelected and onActivityResult feed the rebuilt list into
 * MoreAdapter so that these conditions and the failed-sync badge stay current. onActivityResult
 * also refreshes every MenuFirstBaseFragment in the same fragment manager. The exit and clear-data
 * flows first check for un-uploaded tasks and offer the sync task manager before going on.
 */
package net.fentalio.vsfa.v030v.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.Cleaner;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v005v.push.VSfaPushManager;
import net.fentalio.vsfa.v009v.float_helper.SpeechHelper;
import net.fentalio.vsfa.v010v.login.SplashScreenActivity;
import net.fentalio.vsfa.v020v.sync.SyncTaskManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.delivery.DownDeliveryDialog;

public class MyMoreFragment extends VSfaBaseFragment {//更多的Fragment

    private MoreAdapter mMoreAdapter;

    /**
     * Builds a new list on every call, in a fixed order; the tag must be a Runnable because the
     * list click handler casts it. Conditional items are product favorites in CheXiao mode,
     * delivery download for the CheXiao role or when the lessee disables that limit, and pay
     * settings when a pay password is enabled.
     */
    public List<MenuItem> getMenuItemList(){
        List<MenuItem> menuItems = new ArrayList<>();
        MenuItem menuItem;


        menuItem = new MenuItem();
        menuItem.ImageResId = R.drawable.ic_more_async;
        menuItem.NameResId = R.string.label_asny_data;
        // Request code 0, so when the sync manager closes, onActivityResult rebuilds the list and
        // recounts failed syncs.
        menuItem.setTag((Runnable) () -> startActivityForResult(new Intent(requireContext(), SyncTaskManagerActivity.class), 0));
        menuItems.add(menuItem);

        menuItem = new MenuItem();
        menuItem.ImageResId = R.drawable.ic_learn;
        menuItem.NameResId = R.string.label_reshow_splash;
        menuItem.setTag((Runnable) () -> SplashScreenActivity.forceStart(getContext()));
        menuItems.add(menuItem);

        if(VSfaConfig.isTheCheXiaoMode()) {
            menuItem = new MenuItem();
            menuItem.ImageResId = R.drawable.ic_review_product;
            menuItem.NameResId = R.string.title_product_favorite;
            menuItem.setTag((Runnable) () -> startActivity(new Intent(requireContext(), ProductFavoriteActivity.class)));
            menuItems.add(menuItem);
        }

        if(MenuPermissionConfig.isCurrentRoleWasCheXiaoYuan() || CM01_LesseeCM.isDisableCheXiaoLimit()){
            menuItem = new MenuItem();
            menuItem.ImageResId = R.drawable.ic_message_down;
            menuItem.NameResId = R.string.label_down_delivery;
            menuItem.setTag((Runnable) () -> new DownDeliveryDialog(getActivity(), null).show());
            menuItems.add(menuItem);
        }

        menuItem = new MenuItem();
        menuItem.ImageResId = R.drawable.ic_more_clean;
        menuItem.NameResId = R.string.label_clean_location_data;
        menuItem.setTag((Runnable) this::onClearAllClick);
        menuItems.add(menuItem);

        if(CM01_LesseeCM.isEnablePayPsw()) {
            menuItem = new MenuItem();
            menuItem.ImageResId = R.drawable.ic_pay;
            menuItem.NameResId = R.string.label_pay_setting;
            // Request code 1; on return, onActivityResult rebuilds the list, as it does for code
            // 0.
            menuItem.setTag((Runnable) () -> startActivityForResult(new Intent(requireContext(), Setting4PayActivity.class), 1));
            menuItems.add(menuItem);
        }

        menuItem = new MenuItem();
        menuItem.ImageResId = R.drawable.ic_work_customer_phone;
        // This item uses display text from the lessee instead of a string resource, so its
        // NameResId keeps its default value.
        menuItem.Name = CM01_LesseeCM.getServiceHotLineDisplayText();
        menuItem.setTag((Runnable) () -> CM01_LesseeCM.getServiceHotLine_makeDialNow(requireContext()));
        menuItems.add(menuItem);


        menuItem = new MenuItem();
        menuItem.ImageResId = R.drawable.ic_more_about_us;
        menuItem.NameResId = R.string.label_about_us;
        menuItem.setTag((Runnable) () -> startActivity(new Intent(requireContext(), AboutUsActivity.class)));
        menuItems.add(menuItem);
        return menuItems;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            // Runs for any request or result code, so both the sync manager (0) and the pay
            // settings (1) lead to a full rebuild.
            if(null != mMoreAdapter) {
                mMoreAdapter.setOriginalItems(getMenuItemList());
                mMoreAdapter.refresh();
            }
            // Sibling fragments under the same manager are also refreshed, so menu pages of type
            // MenuFirstBaseFragment pick up changes made in the closed activity.
            final FragmentManager fragmentManager = getFragmentManager();
            if (null != fragmentManager) {
                for (Fragment fragment : fragmentManager.getFragments()) {
                    if(fragment instanceof MenuFirstBaseFragment){
                        ((MenuFirstBaseFragment)fragment).refresh();
                    }
                }
            }
    }

    private void onClearAllClick() {
        // With un-uploaded tasks the user can continue to the final confirmation, cancel, or open
        // the sync manager; that last one uses startActivity, so returning from it does not
        // rebuild this list.
        if(VSfaConfig.hasUnUploadedTask()){
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.title_warning)
                    .setMessage(R.string.info_ThereIsUnuploadedDataCanNotCleanData)
                    .setNegativeButton(R.string.label_continue, new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            onClearAllClick_ShowConfirmDialog();
                        }
                    })
                    .setNeutralButton(R.string.label_cancel, null)
                    .setPositiveButton(R.string.label_UploadData, new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            startActivity(new Intent(getActivity(), SyncTaskManagerActivity.class));
                        }
                    })
                    .create().show();
        }else{
            onClearAllClick_ShowConfirmDialog();
        }
    }

    private void onClearAllClick_ShowConfirmDialog() {
        // Second and final step: "continue clear" resets all local data and restarts the whole
        // app, passing a reason label, while the positive button opens the diagnosis screen
        // instead.
        MessageUtils.showDialogSafely(new AlertDialog
                .Builder(requireActivity())
                .setCancelable(true)
                .setTitle(R.string.label_CleanData)
                .setMessage(R.string.info_CleanData)
                .setNeutralButton(R.string.label_cancel,null)
                .setNegativeButton(R.string.label_continue_clear, new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        Cleaner.resetAllAndRestartWholeApp(requireActivity(),"更多-清除本地数据");
                    }
                })
                .setPositiveButton(TextUtils.getString(R.string.label_UploadTheDiagnosticLog), new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        startActivity(new Intent(requireContext(), DiagnosisActivity.class));
                    }
                }).create());
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.more, container, false);
        ((TextView)rootView.findViewById(R.id.txvTitle)).setText(R.string.label_text_More);
        rootView.findViewById(R.id.ibtnSetting).setOnClickListener(view -> {
            startActivity(new Intent(getActivity(), SettingActivity.class));
        });
        rootView.findViewById(R.id.btnExit).setOnClickListener(v -> onExitClick());
        // Logout is handed to WebApiLogout with the hosting activity.
        rootView.findViewById(R.id.btnLogout).setOnClickListener(v -> WebApiLogout.logoutByUser(getActivity()));
        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        // The adapter starts with no data; items arrive only when setOriginalItems is called from
        // onPageSelected or onActivityResult.
        listView.setAdapter(mMoreAdapter = new MoreAdapter(getActivity()));
        // The typed listener hands over the clicked MenuItem, and its tag is run directly, so an
        // item without a Runnable tag cannot be clicked without failing.
        listView.setOnItemClickListener(new OnItemClickListenerEx<MenuItem>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MenuItem menuItem) {
                ((Runnable) menuItem.getTag()).run();
            }
        });
        return rootView;
    }

    private void onExitClick() {
         // Shared by both dialog variants below: it shuts down speech, closes push and finishes
         // the whole app.
         OnNoRepeatDialogClickListener onExitClickListener = new OnNoRepeatDialogClickListener(){
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                LogEx.i(MyMoreFragment.class.getSimpleName(), "退出应用");
                SpeechHelper.shutdown();
                VSfaPushManager.close(getContext());
                BaseApplication.finishWholeApp(requireActivity());
            }
        };
        // With pending uploads, the first button opens the sync manager with request code 0, so
        // the list refreshes on return, and the second exits; otherwise the choices are a cancel
        // with no listener, or a confirmed exit.
        if(VSfaConfig.hasUnUploadedTask()){
            MessageUtils.showQuestionMessageBox(getActivity(), R.string.info_ThereIsUnuploadedDataSureExit
                    , R.string.info_seeTast
                    , new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            startActivityForResult(new Intent(requireContext(), SyncTaskManagerActivity.class),0);
                        }
                    }
                    , R.string.info_goExit
                    , onExitClickListener);
        }else {
            MessageUtils.showQuestionMessageBox(getActivity(), R.string.info_sure2exit
                    , R.string.label_cancel,null
                    , R.string.label_sure
                    , onExitClickListener);
        }
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        if(null != mMoreAdapter) {
            mMoreAdapter.setOriginalItems(getMenuItemList());
            mMoreAdapter.refresh();
        }
    }

    /**
     * Binds the icon and display name of each menu row, plus a failed-sync count badge on the sync
     * item only.
     */
    static class MoreAdapter extends BaseAdapterEx3<MenuItem>{
        public MoreAdapter(Context context){
            super(context, R.layout.more_item, null);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull MenuItem mMenuItem) {
            holder.getImageView(R.id.imageView).setBackgroundResource(mMenuItem.ImageResId);
            holder.getTextView(R.id.txvMessages).setText(mMenuItem.getDisplayName());
            TextView textView = holder.getTextView(R.id.tvSyncFailedCount);
            // Hidden on every bind because rows are recycled, so a badge from the sync row cannot
            // show on another row.
            textView.setVisibility(View.GONE);
            // Only the sync item matches this resource id; the hotline item, which has no resource
            // name, never matches.
            if(mMenuItem.NameResId == R.string.label_asny_data){
                int failedCount = DBHelper.getIntByArgs(R.string.sql_get_failed_count_sync, new String[0]);
                // Example: a failed count of 3 shows the badge with "3"; a count of 0 leaves it
                // hidden. The query runs again each time the row is bound.
                if(failedCount>0) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(TextUtils.valueOfNoNull(failedCount));
                }
            }
        }
    }
}
