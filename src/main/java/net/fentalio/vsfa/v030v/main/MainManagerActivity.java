/*
 * Hosts the main tabbed screen, a ViewPager of fragments whose set and order come from a
 * comma-separated code sequence read from CM01_LesseeCM. The RadioGroup of tab buttons is rebuilt
 * in the same order. Each code from 1 to 6 picks a fragment class, and it also picks the layout's
 * radio button at child index code minus one. Each button's tag holds its page index, so tab
 * checks and page swipes map onto each other. onPageSelected tells the old fragment it was
 * unselected and the new one it was selected, waiting until the new one is visible. onCreate also
 * starts reminders and dialogs, and onResumeNow refreshes badges and the push binding.
 */
package net.fentalio.vsfa.v030v.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationManager;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v005v.push.VSfaPushManager;
import net.fentalio.vsfa.v010v.login.BadCompanyDetector;
import net.fentalio.vsfa.v010v.login.RegisterForTGBActivity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v050v.timinglocate.TimingLocateService;
import net.fentalio.vsfa.v060v.contacts.ContactsListFragement;
import net.fentalio.vsfa.v100v.message.UnReadMessageUtils;
import net.fentalio.vsfa.v101v.attendance.ReminderOfAttendance;
import net.fentalio.vsfa.v109v.jmlb.v1.JMLCoinHomeActivity;
import net.fentalio.vsfa.v109v.jmlb.v2.JMLCoinV2HomeActivity;
import net.fentalio.vsfa.v110v.vehicle.add.WebApi4MonthlyPanDianReminder;
import net.fentalio.vsfa.v135v.yun_xue_tang.YunXueTangManager;

public class MainManagerActivity extends VSfaBaseActivity implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Bundle key under which each fragment receives its 0-based page index; getFragmentInstance
     * finds hosted fragments by matching this value.
     */
    public static final String ARGUMENTS_EXTRA_KEY_FRAGMENT_LOCATION = "每一个fragmnt当前位置";

    private VisitPageAdapter mViewPagerAdapter;
    private ViewPager mViewPager;
    private TextView txvFailCount, txvUnFinishWorkCount;
    /**
     * Elapsed-realtime of the last unanswered back press; 0 means there has been none yet.
     */
    private long lastBackKeyPressedElapsedRealtime = 0;

    /**
     * Static, so the value outlives a single activity instance; it is also written to the saved
     * state and read back in onCreate, then compared in onResumeNow.
     */
    public static String sIsNotSafe;

    /**
     * 0-based index of the page last passed to onPageSelected, used to find the fragment that must
     * be told it was unselected.
     */
    private int LastPageSelectedIndex;

    private RadioGroup mTabGroup;

    /**
     * Parsed 1-based tab codes in display order, e.g. the text "5,2,3,4" becomes {5,2,3,4}.
     */
    private int[] mRadioButtonSequenceOnline;
    //后续会通过CM01返回特定的RatioButton顺序
    private ArrayList<Class<?>> mStepFragmentClasses;

    /**
     * Builds the class list once, lazily, in sequence order, so it must not run before onCreate
     * has parsed mRadioButtonSequenceOnline. Codes outside 1..6 add no entry. Example: {5,2,6}
     * gives [MyHomeFragment, MyWorkFragment, ContactsListFragement].
     */
    private final ArrayList<Class<?>> getStepFragmentClasses(){
        if (mStepFragmentClasses == null) {
            mStepFragmentClasses = new ArrayList<Class<?>>(mRadioButtonSequenceOnline.length);
            for (int i = 0; i < mRadioButtonSequenceOnline.length; i++) {
                switch (mRadioButtonSequenceOnline[i]) {
                    case 1:
                        mStepFragmentClasses.add(MyInfoFragment.class);
                        break;
                    case 2:
                        mStepFragmentClasses.add(MyWorkFragment.class);
                        break;
                    case 3:
                        mStepFragmentClasses.add(MyReviewFragment.class);
                        break;
                    case 4:
                        mStepFragmentClasses.add(MyMoreFragment.class);
                        break;
                    case 5:
                        mStepFragmentClasses.add(MyHomeFragment.class);
                        break;
                    case 6:
                        mStepFragmentClasses.add(ContactsListFragement.class);
                        break;
                }
            }
        }
        return mStepFragmentClasses;
    }

    @Override
    public void initFloatViewLayoutParamsOfAIAssistant(FrameLayout.LayoutParams layoutParams){
            // Chained assignment: rightMargin gets one base unit, and bottomMargin gets that same
            // unit plus two tab heights. Example: unit 10px and tab height 50px give right 10 and
            // bottom 110.
            layoutParams.bottomMargin = (layoutParams.rightMargin =
               (int)ResourceUtils.getDimension(R.dimen.base_unit_size)) + 2 * (int) ResourceUtils.getDimension(R.dimen.main_activity_tab_height);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both the static flag and the current page index are kept so that onCreate can use them
        // after the activity is recreated.
        outState.putString("sIsNotSafe", sIsNotSafe);
        outState.putInt("LastPageSelectedIndex", LastPageSelectedIndex);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        // The tag was set in onCreate to the button's display position, which equals the page
        // index; the smooth setCurrentItem then leads to onPageSelected.
        int pageIndexFromCheckId = (int) group.findViewById(checkedId).getTag();
        mViewPager.setCurrentItem(pageIndexFromCheckId, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On recreation the static flag is taken from the bundle; on a fresh start it keeps
        // whatever value the static already holds. This runs before super.onCreate.
        sIsNotSafe = savedInstanceState == null ? sIsNotSafe : savedInstanceState.getString("sIsNotSafe");
        super.onCreate(savedInstanceState);
        //CM01返回的序号顺序，例如1,2,3,4,5,6
        String seqStr = CM01_LesseeCM.getRadioButtonSequence();
        // Every piece must parse as an int, so the sequence has to be a plain list like
        // "1,2,3,4,5,6"; a blank or non-numeric piece makes Integer.parseInt throw.
        String[] seqStrs = seqStr.split("\\,");
        mRadioButtonSequenceOnline = new int[seqStrs.length];
        for(int i=0;i<seqStrs.length;i++){
            mRadioButtonSequenceOnline[i] = Integer.parseInt(seqStrs[i]);
        }

        //注意:这里和数据库一样,都是采用1-based计数
        this.setContentView(R.layout.main);

        mViewPager =  (ViewPager) findViewById(R.id.viewPager1);
        mViewPager.setOnPageChangeListener(this);
        // The offscreen limit equals the page count, so every page fragment stays alive once
        // created and remains findable through the fragment manager.
        mViewPager.setOffscreenPageLimit(getStepFragmentClasses().size());
        mViewPagerAdapter = new VisitPageAdapter(this, getStepFragmentClasses());
        mViewPager.setAdapter(mViewPagerAdapter);

        //注册接收消息推送广播
        VSfaPushManager.registerOnNeedOpenMenuReceiver(this, new VSfaPushManager.OnNeedOpenMenuListener() {
            @Override
            public boolean onNeedOpenMenu(@NonNull Context context, @NonNull String menuKey4Push) {
                //在当前Activity的菜单Fragment里面查询对应的菜单进行拉起
                for (Fragment fragment : mContext.getSupportFragmentManager().getFragments()) {
                    // The push menu key is offered to each hosted MenuFirstBaseFragment in turn,
                    // and the first one that handles it ends the search with true.
                    if (fragment instanceof MenuFirstBaseFragment
                            && ((MenuFirstBaseFragment) fragment).onNeedOpenMenu(context, menuKey4Push)) {
                        return true;
                    }
                }
                // No hosted menu fragment accepted the key, so the push is only logged and
                // reported as unhandled.
                LogEx.w(getClass().getSimpleName(), "VSfaPushManager.onNeedOpenMenu",
                        "推送的通知指定的menuKey4Push无法匹配到具体业务模块菜单," +
                                "所以只能忽略掉了.", "menuKey4Push=", menuKey4Push);
                return false;
            }
        });

        mTabGroup = (RadioGroup) findViewById(R.id.radioGroup1);

        //---------------------------------------------动态生成下标按钮----------------------------------------

        RadioButton btnTab0 = (RadioButton) mTabGroup.getChildAt(0);
        // The six layout buttons are captured by their original child index 0..5 before
        // removeAllViews detaches them; that index is always the tab code minus one.
        RadioButton btnTab1 = (RadioButton) mTabGroup.getChildAt(1);
        RadioButton btnTab2 = (RadioButton) mTabGroup.getChildAt(2);
        RadioButton btnMore = (RadioButton) mTabGroup.getChildAt(3);
        RadioButton btnTab4 = (RadioButton) mTabGroup.getChildAt(4);
        RadioButton btnTab5 = (RadioButton) mTabGroup.getChildAt(5);

        txvFailCount = findViewById(R.id.txvFailCount);
        // Places the failed-sync badge over the More button once it has a size, then removes
        // itself so it runs only once. The end margin counts the tabs to the right of More.
        // Example: 6 tabs, More at index 3, width 100 gives rightMargin (6-1-3)*100 = 200, and an
        // end margin of 50-25+200 = 225.
        btnMore.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
           @Override
           public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                btnMore.removeOnLayoutChangeListener(this);
                // The tag is null when code 4 is not in the sequence, because the button was never
                // re-added; the badge is then left as laid out.
                if(btnMore.getTag() == null) return;
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) txvFailCount.getLayoutParams();
                int pageIndexFromDisplayIndex = (int)btnMore.getTag();
                int rightMargin = (mRadioButtonSequenceOnline.length -1 - pageIndexFromDisplayIndex) * btnMore.getWidth();
                lp.setMargins(0, ScreenUtils.dip2px(4), btnMore.getWidth() / 2 - btnMore.getWidth() / 4 + rightMargin, 0);
                txvFailCount.requestLayout();
            }
        });
        txvUnFinishWorkCount = findViewById(R.id.txvUnFinishWorkCount);
        // Places the unfinished-work badge in the same way, anchored on btnTab4 if it was re-added
        // to the window and otherwise on btnTab1. Example: 5 tabs, anchor at index 1, width 120
        // gives (5-1-1)*120 = 360 and an end margin of 60-30+360 = 390. The callback returns false
        // only when the anchor is the last tab, so its rightMargin is 0.
        ViewUtils.runOnSizeReady(mTabGroup, () -> {
            RadioButton rightDeltaRadioButton =  ViewCompat.isAttachedToWindow(btnTab4) ? btnTab4 : btnTab1;

            if(rightDeltaRadioButton.getTag() == null) return true;
            int pageIndexFromDisplayIndex = (int)rightDeltaRadioButton.getTag();
            int rightMargin = (mRadioButtonSequenceOnline.length -1 - pageIndexFromDisplayIndex) * rightDeltaRadioButton.getWidth();
            if (rightMargin > 0) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) txvUnFinishWorkCount.getLayoutParams();
                lp.setMargins(0, ScreenUtils.dip2px(4), rightDeltaRadioButton.getWidth() / 2 - rightDeltaRadioButton.getWidth() / 4 + rightMargin, 0);
                txvUnFinishWorkCount.requestLayout();
                return true;
            }
            return false;
        });
        // Maps the 0-based layout index to its button, so looking up code minus one returns the
        // button for a tab code.
        SparseArray<RadioButton> ratioButtons= new SparseArray<RadioButton>();
        ratioButtons.put(0, btnTab0);
        ratioButtons.put(1, btnTab1);
        ratioButtons.put(2, btnTab2);
        ratioButtons.put(3, btnMore);
        ratioButtons.put(4, btnTab4);
        ratioButtons.put(5, btnTab5);
        // The first tab is checked before the listener is attached, so this check does not switch
        // pages.
        ratioButtons.get(mRadioButtonSequenceOnline[0]-1).setChecked(true);
        // Only the buttons whose codes appear are added back, in sequence order; the others stay
        // detached. Each code may appear only once, because adding a button that already has a
        // parent throws.
        mTabGroup.removeAllViews();
        for(int i=0;i<mRadioButtonSequenceOnline.length;i++){
            RadioButton ratioButton = ratioButtons.get(mRadioButtonSequenceOnline[i]-1);
            // Tag equals display position, which is also the ViewPager page index used by
            // onCheckedChanged and the badge math.
            ratioButton.setTag(i);//Tag为对应mRadioButtonSequenceOnline的索引
            mTabGroup.addView(ratioButton);
        }
        // The listener is attached only after the rebuild, so setChecked and addView above cause
        // no page changes.
        mTabGroup.setOnCheckedChangeListener(this);

        //RadioButton序号顺序1的Fragment，第一个Fragment的进入处理,其他都交给binder处理
        //注意:加载的顺序0-based,和数据库1-based是不一样的
        if(savedInstanceState == null || savedInstanceState.getInt("LastPageSelectedIndex",0) == 0) {
            // Page 0 gets no onPageSelected when the pager first shows it, so its selection is
            // performed here, on a fresh start or on a restore whose saved page was 0.
            LastPageSelectedIndex = 0;
            // Returns the hosted fragment for page 0 if one exists; otherwise it creates one and
            // caches it for the pager.
            final VSfaBaseFragment fragmentInstance = mViewPagerAdapter.getFragmentInstance(0);
            //理论上不可能为空
            if(fragmentInstance==null){
                LogEx.e("restoreLastWorkStep","lastPageSelectedIndex==0时理论上不会出现的情况：fragmentInstance==null",this);
            }else if (fragmentInstance.isVisible()) {//如果已经显示在最前面了,那么直接performPageSelected
                fragmentInstance.performPageSelected();
            } else {//否则,每隔1ms检查一次,直到可见后再performPageSelected
                // Re-posts itself every 1 ms on the decor view until the fragment is visible, then
                // calls performPageSelected; there is no limit on the retries.
                getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (fragmentInstance.isVisible()) {
                            fragmentInstance.performPageSelected();
                        } else {
                            getWindow().getDecorView().postDelayed(this, 1);
                        }
                    }
                }, 1);
            }
        }
        //设置后台持续定位的间隔
        LocationManager.setAlwaysOnScanSpan(CM01_LesseeCM.getAlwaysOnLocationScanSpan());
        LogEx.i("LocationManager", "from=MainMenu", "后台持续高频定位模式开关=", LocationManager.getIsAlwaysOnMode(), "间隔=", LocationManager.getAlwaysOnScanSpan());
        //自动完成全天任务
        FinishDailyWorkModel.autoFinishDailyWork(this);

        //限期兑换须知弹窗提示
        showExchangeCashValidDateIntroduction();

        //每日首页加载时,提醒是否上班打卡
        ReminderOfAttendance.startAsync("login3");
        RegisterForTGBActivity.start(mContext);

        // The monthly stock-count reminder starts only on a fresh start, not when the activity is
        // recreated.
        if (savedInstanceState == null) {
            //在这里进行对盘提示的启动
            WebApi4MonthlyPanDianReminder.refreshOnlineWithDialog(this, null);
        }
        if (BuildConfig.IS_DEV_FOR_JML) BirthdayReminderNotifier.tryStart(this);
        YunXueTangManager.showUnFinishedTaskInfo();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A second back press within 2500 ms sends the user to the home screen through
            // ACTION_MAIN/CATEGORY_HOME instead of finishing. Example: presses at 10000 ms and
            // 12000 ms differ by 2000 < 2500, so the app goes home. A slower press only shows the
            // toast again and restarts the window.
            if (lastBackKeyPressedElapsedRealtime > 0 && (SystemClock.elapsedRealtime() - lastBackKeyPressedElapsedRealtime < 2500L)) {
                ToastEx.hide();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            } else {
                ToastEx.show(R.string.info_reback_and_quit2home);
                lastBackKeyPressedElapsedRealtime = SystemClock.elapsedRealtime();
            }
            return false;
        }
        // Keys other than back are reported as unhandled.
        return false;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only a real page change tells the previous fragment it was unselected; reselecting the
        // same page skips this.
        if (LastPageSelectedIndex != position) {
            final VSfaBaseFragment fragmentInstance_last = mViewPagerAdapter.getFragmentInstance(LastPageSelectedIndex);
            if (fragmentInstance_last != null) {
                fragmentInstance_last.performPageUnSelected();
            }
        }
        // The selected fragment may not be visible yet, so it gets the same 1 ms polling used in
        // onCreate.
        final VSfaBaseFragment fragmentInstance = mViewPagerAdapter.getFragmentInstance(position);
        //理论上需要延期执行一次
        if(fragmentInstance!=null){
            if (fragmentInstance.isVisible()) {
                fragmentInstance.performPageSelected();
            } else {
                getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (fragmentInstance.isVisible()) {
                            fragmentInstance.performPageSelected();
                        } else {
                            getWindow().getDecorView().postDelayed(this, 1);
                        }
                    }
                }, 1);
            }
        }

        LastPageSelectedIndex = position;
        // The listener is detached while the tab is checked; otherwise onCheckedChanged would call
        // setCurrentItem for the page already shown.
        mTabGroup.setOnCheckedChangeListener(null);
        ((RadioButton)mTabGroup.getChildAt(position)).setChecked(true);
        mTabGroup.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onResumeNow() {
        // On every resume this clears the work-step flag, rebinds push, and refreshes the
        // failed-sync badge, the unread-message title and the optional ongoing notification.
        WorkStepManagerActivity.sIsWorking = false;
        VSfaPushManager.bind(this);
        onResumeNow_refreshFailSyncCount();
        UnReadMessageUtils.showUnReadMessageInfo(this, getTextView(R.id.tv_newsTitle));
        if(VSfaConfig.getIsNeedShowOngoingNotification()) TimingLocateService.startOngoingNotification(mContext);
        // Any value other than the fixed marker, including null, logs the value and closes the
        // session through WebApiLogout.closeNow. Only a matching value runs
        // BadCompanyDetector.checkAsync.
        if(!"YES!XI_XIA_MIE_MENG_THE_HACKER".equals(sIsNotSafe)){
            LogEx.e("AntiFraud", sIsNotSafe, "检测到被人破解了,自杀中");
            WebApiLogout.closeNow(this);
        }else{
            BadCompanyDetector.checkAsync();
        }
    }
    /**
     * Counts the failed sync records with the SQL resource; a count above zero is shown on the
     * badge, and zero or less hides it.
     */
    private void onResumeNow_refreshFailSyncCount() {
        int failCount = DBHelper.getIntByArgs(R.string.sql_get_failed_count_sync);
        if (failCount > 0) {
            txvFailCount.setText(TextUtils.valueOfNoNull(failCount));
            txvFailCount.setVisibility(View.VISIBLE);
        } else {
            txvFailCount.setVisibility(View.GONE);
        }
    }

    /**
     * Pager adapter that builds page fragments from their classes and can create a fragment ahead
     * of the pager, handing that same instance over later.
     */
    final static class VisitPageAdapter extends FragmentPagerAdapter {

        /**
         * Holds fragments created early by getItemAndCache until the pager asks getItem for that
         * position.
         */
        private final SparseArray<Fragment> mCache;
        private final List<Class<?>> mFragments;
        private final FragmentActivity mContext;

        public VisitPageAdapter(FragmentActivity activity, List<Class<?>> fragments) {
            super(activity.getSupportFragmentManager());
            mCache = new SparseArray<Fragment>();
            mContext = activity;
            mFragments = fragments;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        /**
         * Out-of-range indexes give null. A fragment already in the manager whose location
         * argument equals the index is preferred. Otherwise one is created and cached, so the
         * pager's later getItem returns this same instance.
         */
        private VSfaBaseFragment getFragmentInstance(int index){
            if (index < 0 || index >= getCount()) {
                return null;
            }
            final List<Fragment> fragments = mContext.getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment != null
                            && fragment instanceof VSfaBaseFragment
                            && fragment.getArguments() != null && fragment.getArguments().getInt(ARGUMENTS_EXTRA_KEY_FRAGMENT_LOCATION,-1) == index) {
                        return (VSfaBaseFragment) fragment;
                    }
                }
            }
            return (VSfaBaseFragment) getItemAndCache(index);
        }

        @Override
        public Fragment getItem(int position) {
            // A cached instance is handed over once and then dropped from the cache, leaving the
            // fragment manager as its only holder.
            Fragment fragment = mCache.get(position);
            if (fragment != null) {
                mCache.remove(position);
                return fragment;
            }

            // A new fragment carries its position in its arguments; Fragment.instantiate builds it
            // by class name through its no-argument constructor.
            Bundle bundle = new Bundle();
            bundle.putInt(ARGUMENTS_EXTRA_KEY_FRAGMENT_LOCATION,position);
            return Fragment.instantiate(mContext, mFragments.get(position).getName(), bundle);
        }

        /**
         * Creates the fragment through getItem only when none is cached, so repeated calls before
         * the pager's getItem return the same instance.
         */
        public Fragment getItemAndCache(int position) {
            Fragment fragment = mCache.get(position);
            if (fragment == null) {
                mCache.put(position, (fragment = getItem(position)));
            }
            return fragment;
        }
    }

    /**
     * 限期兑换须知
     */
    private void showExchangeCashValidDateIntroduction() {
        // Shown at most once a day: the daily flag is unset, the valid-date text is not blank, and
        // today falls within it. The flag is set before the dialog is built, so any dismissal
        // counts for the day.
        if (!VSfaConfig.getTodayIsHadShowExchangeCashValidDateIntroduction()
                && !TextUtils.isEmptyOrOnlyWhiteSpace(CM01_LesseeCM.getExchangeCashValidDate())
                && CM01_LesseeCM.isTodayInExchangeCashValidDate()) {
            VSfaConfig.setTodayIsHadShowExchangeCashValidDateIntroduction();
            // The dialog cannot be cancelled with back; the negative button offers to exchange
            // now, and the positive button just closes it.
            new AlertDialog.Builder(mContext)
                    .setTitle(TextUtils.getString(R.string.j1006))
                    .setMessage(CM01_LesseeCM.getExchangeCashValidDateIntroduction())
                    .setCancelable(false)
                    .setNegativeButton(TextUtils.getString(R.string.h1122), new OnNoRepeatDialogClickListener() {
                       @Override
                       public void onClickEx(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Class target;
                            // The V2 coin home is preferred when the role has that menu, then V1;
                            // with neither, an error box is shown and nothing is opened.
                            if (MenuPermissionConfig.isCurrentRoleHaveMenu("JMLB02")) {
                                target = JMLCoinV2HomeActivity.class;//V2版本首页
                            } else if (MenuPermissionConfig.isCurrentRoleHaveMenu("JMLB01")) {
                                target = JMLCoinHomeActivity.class;//V1版本首页
                            } else {
                                LogEx.w(mActivity.getClass().getSimpleName(), "当前角色没有对应的菜单权限,无法立即兑换!");
                                MessageUtils.showErrorMessageBox(mContext,
                                        TextUtils.getString(R.string.h1122),
                                        TextUtils.getString(R.string.h1202), false);
                                return;
                            }
                                startActivity(new Intent(getApplicationContext(), target));
                       }
                    })
                    .setPositiveButton(TextUtils.getString(net.fentalio.framework.R.string.label_Confirm), new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                    .create().show();
        }
    }

    /**
     * 主页显示今日未完成工作
     *
     * @param count
     */
    public void showUnFinishWorkCount(int count) {
        // The view is null until onCreate has found it, so an earlier call does nothing; a count
        // of zero or less hides the badge.
        if (txvUnFinishWorkCount == null) return;
        if (count > 0) {
            txvUnFinishWorkCount.setText(String.valueOf(count));
            txvUnFinishWorkCount.setVisibility(View.VISIBLE);
        } else txvUnFinishWorkCount.setVisibility(View.GONE);
    }
}
