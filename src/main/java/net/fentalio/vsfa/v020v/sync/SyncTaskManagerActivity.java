/*
 * Hosts the sync task screen: a two-page ViewPager with upload at page 0 and download at page 1. A
 * RadioGroup of tabs stays in step with the pager in both directions. A title-bar button runs a
 * full sync after the user confirms. When the full sync finishes, every attached
 * AbsSyncTaskFragment is refreshed. When the activity is destroyed, SyncFullService is asked to
 * start its on-destroy full sync.
 */
package net.fentalio.vsfa.v020v.sync;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;

public class SyncTaskManagerActivity extends VSfaBaseActivity implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {
    @Override
    protected void checkLoginSessionIsTimeOut() {
        //此页面不检查登录会话是否超时
    }

    /**
     * Page 0 is always the upload fragment, and any other position gives the download fragment.
     * getCount returns 2, so only positions 0 and 1 are ever asked for.
     */
    static class VisitPageAdapter extends FragmentPagerAdapter {

        public VisitPageAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity.getSupportFragmentManager());
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            if(position == 0){
                return new SyncTaskUploadFragment();
            } else {
                return new SyncTaskDownFragment();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedID) {
        // btnPlanned selects page 0, and any other checked id selects page 1.
        if(checkedID == R.id.btnPlanned){
            mViewPager.setCurrentItem(0,true);
        } else{
            mViewPager.setCurrentItem(1,true);
        }
    }

    private RadioGroup mTabGroup;
    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_task_manager);
        getView(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(v -> onBackPressed()));
        getTextView(R.id.txvTitle).setText(R.string.title_TaskSynchronization);
        getTextView(R.id.btnRight).setText(R.string.label_AllSynchronous);
        getTextView(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener(v -> onFullSyncClick()));

        mViewPager = (ViewPager) findViewById(R.id.viewPager1);
        mViewPager.setOnPageChangeListener(this);
        // A limit of 2 keeps both pages alive. Both fragments then stay in the fragment manager,
        // where the full-sync callback finds them and refreshes them.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(new VisitPageAdapter(this));
        mTabGroup = (RadioGroup) findViewById(R.id.radioGroup1);
        mTabGroup.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This call runs after super.onDestroy has finished tearing down the activity.
        SyncFullService.startFullSyncWithDialogWhenOnDestroy();
    }

    private void onFullSyncClick() {
        // The "no" answer has a null listener, so it only closes the box. Only "yes" goes on to
        // the network check and the full sync.
        MessageUtils.showQuestionMessageBox(this, R.string.info_CanSpentime, R.string.answer_no, null, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                onFullSyncClick_FullSyncNow();
            }
        });
    }


    private void onFullSyncClick_FullSyncNow() {
        // Without a network only a toast is shown, and no sync is started.
        if (!NetUtils.checkNetworkIsAvailable(this))
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
        else {
            SyncFullService.startFullSyncWithDialog(SyncTaskManagerActivity.this,
                    (isSyncCompleted) -> {
                        // Only fragments currently added to this activity's fragment manager are
                        // refreshed, and only those that extend AbsSyncTaskFragment.
                        List<Fragment> fragments = SyncTaskManagerActivity.this.getSupportFragmentManager().getFragments();
                        for (Fragment fragment : fragments) {
                            if (fragment instanceof AbsSyncTaskFragment) {
                                ((AbsSyncTaskFragment) fragment).refresh();
                            }
                        }
                        // The result is set to RESULT_CANCELED even after a finished full sync,
                        // and then a toast is shown.
                        setResult(Activity.RESULT_CANCELED);
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1106));
                    });
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageSelected(int position) {
        // The listener is detached while checking the tab. Otherwise onCheckedChanged would call
        // setCurrentItem again for a page the user has already swiped to.
        mTabGroup.setOnCheckedChangeListener(null);
        mTabGroup.check(position == 0 ? R.id.btnPlanned : R.id.btnUnPlanned);
        mTabGroup.setOnCheckedChangeListener(this);
    }
}
