/*
 * Screen for one daily work collection: it loads the groups configured for the category passed in
 * the intent, turns each into a WorkStep, and shows each step as a CprFragment page in a ViewPager
 * with a matching RadioButton tab. Page changes and tab checks drive each other, and mState
 * records the last selected page, which steps were visited and the selected customer. The save
 * button finds the last step's fragment, calls its onSave, then starts WorkManagerSaveAsyncTask
 * with all steps. Back or the left button asks whether to cancel, which clears temporary data, or
 * to save temporarily before leaving.
 */
package net.fentalio.vsfa.v105v.dailywork;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.Cleaner;
import net.fentalio.vsfa.v105v.dailywork.entity.DailyWorkObjectGroupAndKpiGroupEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.MS55_DailyWorkCategoryEntity;

public class WorkManagerActivity extends VSfaBaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener,RadioGroup.OnCheckedChangeListener{
    /**
     * The category JSON key is read in onCreate; the work ID and upload task ID keys are written
     * into every step's arguments.
     */
    public static final String ARGUMENTS_EXTRA_KEY_CATEGORY_ENTITY_JSON = "接收“管理者界面”传递过来的 DailyWorkCategoryEntity 的JSON数据";
    public static final String ARGUMENTS_EXTRA_KEY_UPLOAD_IMAGE_TASK_ID = "接收“管理者界面”传递过来的 需要上传图片生成的任务主键";
    public static final String ARGUMENTS_EXTRA_KEY_DIALYWOTK_ID = "接收“管理者界面”传递过来的一次采集活动的主键";
    public static final String ARGUMENTS_EXTRA_KEY_FRAGMENT_LOCATION = "每一个fragmnt当前位置";

    /**
     * Visible when there is a single step, and otherwise only while the last page is selected.
     */
    private Button btnRight;
    /**
     * Built once on first use by getWorkStepConfigList and reused afterwards; it stays null until
     * that call.
     */
    private List<WorkStep> mWorkStepConfigList;
    private List<DailyWorkObjectGroupAndKpiGroupEntity> mDailyWorkTabEntityList;
    /**
     * In this class a step's shown flag is 0 for a required step not yet visited and 1 once
     * visited; -1 means no record. A last page index of -1 means no page was selected before.
     */
    private final LastDailyWorkState mState = new LastDailyWorkState();
    private MS55_DailyWorkCategoryEntity mDailyWorkCategoryEntity;

    private ViewPager mViewPager;
    private WorkManagerViewPagerAdapter mViewPagerAdapter;
    private RadioGroup mTabGroup;
    private HorizontalScrollView mHorizontalScrollView;

    private String customerId;
    private String customerName;
    /**
     * A fresh UUID for each new screen, replaced by the saved value after recreation; it is copied
     * into every step's arguments and passed to the save task.
     */
    private String mTaskImageUploadId;
    /**
     * Created on the first getChildArgs call and kept in the saved instance state, so every step,
     * the adapter and the save task share one ID.
     */
    private String mDailyWorkID;
    /**
     * Filled from the database on first use and cached for the rest of the activity's life.
     */
    private List<String> listDailyWorkRequiredGroupId;
    /**
     * @param position 当前的页号
     */
    public void changeNotice(int position) {
        // Throws if position is outside the step list. If check reports no errors the red dot is
        // removed; otherwise it is drawn to the right of the tab text.
        WorkStep step = getWorkStepConfigList().get(position);
        TextView view = step.TabButton;
        List<String> errList = step.check();
        if (errList == null || errList.size() == 0) {
            view.setCompoundDrawables(null, null, null, null);
        } else {
            view.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.ic_oval_read_bg),null);
        }
    }
    /**
     * mState is cleared as well, so a later visit does not restore this page, visited steps or
     * customer.
     */
    private final void cancelVisitAndFinish(){
        Cleaner.cleanDailyWorkTempSavedData();
        mState.clear();
        this.setResult(RESULT_CANCELED);
        this.finish();
    }
    /**
     * Calls onSave on every CprFragment the fragment manager still holds, including offscreen
     * pages the ViewPager keeps alive. It runs from onSaveInstanceState and from the temporary
     * save choice in the quit dialog.
     */
    private void exitAfterSave() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if(fragmentList != null) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof CprFragment) {
                    ((CprFragment) fragment).onSave();
                }
            }
        }
    }

    /**
     * Starts from a copy of the intent extras, so the intent itself is not changed. As a side
     * effect, a non-empty customer is also written to mState.
     */
    private Bundle getChildArgs() {
        final Bundle bundle = new Bundle(getIntent().getExtras());
        if(mDailyWorkID == null){
            mDailyWorkID = RandomUtils.getRrandomUUID();
        }
        bundle.putString(ARGUMENTS_EXTRA_KEY_DIALYWOTK_ID, mDailyWorkID);
        if (!TextUtils.isEmpty(customerId)) {
            bundle.putString("接收“选择客户的客户界面”传递过来的CUSTOMER_ID", customerId);
            mState.setWorkSelectCustomerId(customerId);
            mState.setWorkSelectCustomerName(customerName);
        }
        return bundle;
    }

    /**
     * 查询出必填的分组id
     */
    private List<String> getDailyWorkRequiredGroupIDList(){
        if(listDailyWorkRequiredGroupId == null){
            Cursor cursor = DBHelper.getCursor(R.string.sql_get_dailywork_required_groupsId);
            listDailyWorkRequiredGroupId = DBHelper.getStringList(cursor);
        }
        return listDailyWorkRequiredGroupId;
    }
    /**
     * 读取配置，如果失败只提示不闪退
     * @return 不会返回null
     */
    private final List<WorkStep> getWorkStepConfigList() {
        // Needs mDailyWorkCategoryEntity, so it must not run before onCreate has parsed it. An
        // empty configuration shows a toast and yields an empty list rather than null, and
        // onCreate then finishes.
        if (mWorkStepConfigList == null) {
            mDailyWorkTabEntityList = new DailyWorkObjectGroupAndKpiGroupEntity.DAO(this).getEntityList(mDailyWorkCategoryEntity.getID());
            if (mDailyWorkTabEntityList == null || mDailyWorkTabEntityList.size() == 0) {
                ToastEx.show(R.string.info_error_dailywork_config_is_empty);
                mWorkStepConfigList = new ArrayList<>();
            } else {
                mWorkStepConfigList = new ArrayList<>(mDailyWorkTabEntityList.size());
                for (DailyWorkObjectGroupAndKpiGroupEntity entity : mDailyWorkTabEntityList) {
                    WorkStep step = new WorkStep(this);
                    step.ID = entity.getRS33_TID();
                    step.Title = entity.getGroupName();
                    step.ClassType = CprFragment.class;
                    step.StateManagerClassType = CprManager.class;
                    // Each step gets its own Bundle holding the shared child arguments, its own
                    // entity JSON and the upload task ID. The work ID in those arguments is the
                    // same for every step.
                    Bundle bundle = new Bundle(getChildArgs());
                    bundle.putString("管理者传递过来的DailyWorkTabEntity的序列化后的JSON字符串", entity.toJson());
                    bundle.putString(ARGUMENTS_EXTRA_KEY_UPLOAD_IMAGE_TASK_ID, mTaskImageUploadId);
                    //模式为02 或者 分组id在必填分组集合里时为必填
                    if("02".equals(entity.getModeKey())||(getDailyWorkRequiredGroupIDList().contains(entity.getKpiItemGroupID_MS56()))){
                        step.Required = true;
                        // The flag is set to 0 only when there is no record, so a step already
                        // recorded as visited keeps its 1.
                        if (mState.getStepHadShowed(step.ID) == -1) {
                            mState.putStepHadShowed(step.ID,0);
                        }
                    }
                    step.Args = bundle;
                    mWorkStepConfigList.add(step);
                }
            }
        }
        return mWorkStepConfigList;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft:
                showWarningQuitDialog();
                break;
            case R.id.btnRight:
                // The button is disabled to block a second tap. It is enabled again as soon as
                // save has started the async task, not when saving ends.
                btnRight.setEnabled(false);
                save();
                btnRight.setEnabled(true);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved values must be restored before getWorkStepConfigList runs, because that method
        // copies mTaskImageUploadId and the work ID into each step's arguments.
        mTaskImageUploadId = RandomUtils.getRrandomUUID();
        if (savedInstanceState != null) {
            mTaskImageUploadId = savedInstanceState.getString("mTaskImageUploadId");
            mDailyWorkID = savedInstanceState.getString("mDailyWorkID");
        }

        String mCategorJson  = getIntent().getStringExtra(ARGUMENTS_EXTRA_KEY_CATEGORY_ENTITY_JSON);
        mDailyWorkCategoryEntity = MS55_DailyWorkCategoryEntity.fromJson(mCategorJson);

        customerId = getIntent().getStringExtra("接收“选择客户的客户界面”传递过来的CUSTOMER_ID");
        customerName = getIntent().getStringExtra("接收“选择客户的界面”传递过来的CUSTOMER_NAME");

        // Falls back to the customer last recorded in mState.
        if (TextUtils.isEmpty(customerId))//如果本次没有选择客户则直接从历史选中中取
        {
            customerId = mState.getWorkSelectCustomerId();
            customerName = mState.getWorkSelectCustomerName();
        }

        // Returns right away so that no layout is set and step 0 is never read from an empty list.
        if (getWorkStepConfigList().size() == 0) {
            ToastEx.showLong(TextUtils.getString(R.string.p1283));
            finish();
            return;
        }

        mState.setMS55WorkCategoryID(mDailyWorkCategoryEntity.getID());
        mState.setMS55WorkCategoryName(mDailyWorkCategoryEntity.getName());

        setContentView(R.layout.dailywork);

        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        // With a customer the title reads like "Category(Customer)"; with none, or one that is
        // only whitespace, it is just the category name.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(customerName)) {
            ((TextView) findViewById(R.id.txvTitle)).setText(mDailyWorkCategoryEntity.getName());//设置标题
        } else {
            ((TextView) findViewById(R.id.txvTitle)).setText(String.format("%s(%s)", mDailyWorkCategoryEntity.getName(), customerName));//设置标题
        }

        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_save);
        // With more than one step, onPageSelected shows the button once the last page is reached.
        btnRight.setVisibility(getWorkStepConfigList().size()== 1? View.VISIBLE:View.GONE);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));

        mViewPager = (ViewPager) findViewById(R.id.viewPager1);
        mViewPager.setOnPageChangeListener(this);
        // Up to four pages on each side of the current one stay alive, which lets exitAfterSave
        // and save reach their fragments.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(mViewPagerAdapter = new WorkManagerViewPagerAdapter(this, getWorkStepConfigList(), getChildArgs()));

        mTabGroup = (RadioGroup) findViewById(R.id.radioGroup1);
        mTabGroup.setOnCheckedChangeListener(this);
        mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        LayoutInflater mInflater = LayoutInflater.from(this);
        //用inflate的方式加载布局，使radiobutton样式有效
        RadioGroup.LayoutParams tabItemLayoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,RadioGroup.LayoutParams.MATCH_PARENT);
        for (WorkStep step : getWorkStepConfigList()) {
            // Inflated with a null parent so the item layout's style applies; the layout params
            // are given when the button is added to the group.
            RadioButton btn = (RadioButton) mInflater.inflate(R.layout.dailywork_manager_step_tab_item, null);
            if(step.Title == null)
                btn.setText(step.TitleResId);
            else
                btn.setText(step.Title);
            // The step is stored as the tag so onCheckedChanged can turn a checked button back
            // into a page index.
            btn.setTag(step);
            step.TabButton = btn;

            // A required step shows the red dot unless it was visited before (flag 1) and its
            // check now reports no errors. For example, a step with flag 0 always gets the dot,
            // and a visited step with one error also gets it.
            if (step.Required)  {
                boolean hadShow = false;
                if((mState.getStepHadShowed(step.ID) == 1) ) {
                    List<String> errList = step.check();
                    hadShow = ((errList==null) || (errList.size() == 0));

                }
                if(hadShow){
                    step.TabButton.setCompoundDrawables(null,null,null,null);

                }else
                    step.TabButton.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.ic_oval_read_bg),null);

            }
            mTabGroup.addView(btn,tabItemLayoutParams);
        }
        // On a first open, tab 0 is checked and marked visited here. Page 0 is already the pager's
        // current item, so onPageSelected would not report it.
        if(mState.getLastPageSelectedIndex() == -1) {
            mState.setLastPageSelectedIndex(0);
            WorkStep step = getWorkStepConfigList().get(0);
            step.TabButton.setChecked(true);
            mState.putStepHadShowed(step.ID,1);
        }
        else{
            // Restoring waits for the first layout so the tab buttons have positions for
            // smoothScrollTheButton. The listener removes itself so the restore runs only once.
            mHorizontalScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    mHorizontalScrollView.removeOnLayoutChangeListener(this);
                    restoreLastWorkStep();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            // The back key is consumed and the quit dialog is shown instead of closing the screen.
            case KeyEvent.KEYCODE_BACK:
                showWarningQuitDialog();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        // The previously selected page is told it was left only when the selection really changes.
        if(mState.getLastPageSelectedIndex() != position) {
            VSfaBaseFragment fragmentInstance = mViewPagerAdapter.getFragmentInstance(mState.getLastPageSelectedIndex());
            if (fragmentInstance != null) {
                fragmentInstance.performPageUnSelected();//关闭掉上一个页面
            }
        }
        final VSfaBaseFragment fragmentNow = mViewPagerAdapter.getFragmentInstance(position);
        if (fragmentNow != null) {
            // If the new page is not visible yet, a task reposts itself on the decor view every
            // millisecond until the fragment is visible, then calls performPageSelected.
            if (fragmentNow.isVisible()) {
                fragmentNow.performPageSelected();
            } else {
                getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (fragmentNow.isVisible()) {
                            fragmentNow.performPageSelected();
                        } else {
                            getWindow().getDecorView().postDelayed(this, 1);
                        }
                    }
                }, 1);
            }
        }
        mState.setLastPageSelectedIndex(position);
        // The listener is removed while the tab is checked, so onCheckedChanged does not call
        // setCurrentItem again and re-enter this method.
        mTabGroup.setOnCheckedChangeListener(null);
        WorkStep selectWorkStep = getWorkStepConfigList().get(position);
        selectWorkStep.hadShowed = true;
        mState.putStepHadShowed(selectWorkStep.ID,1);
        RadioButton pageButton = selectWorkStep.TabButton;
        pageButton.setChecked(true);
        smoothScrollTheButton(pageButton);
        mTabGroup.setOnCheckedChangeListener(this);
        // For example, with three steps the save button appears only at position 2.
        if(position==getWorkStepConfigList().size()-1){
            btnRight.setVisibility(View.VISIBLE);
        }else
            btnRight.setVisibility(View.GONE);
        hideSoftKeyboard();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both IDs are kept so a recreated screen reuses them. exitAfterSave saves each fragment's
        // input before the state is written.
        outState.putString("mTaskImageUploadId", mTaskImageUploadId);
        outState.putString("mDailyWorkID", mDailyWorkID);
        exitAfterSave();
        super.onSaveInstanceState(outState);
    }

    /**
     * An out-of-range stored index falls back to 0; for example, an index of 5 with three steps
     * becomes 0. Checking the tab fires onCheckedChanged, which moves the pager to that page. It
     * is called from the layout listener in onCreate and from RestoreLastWorkStepRunnable.
     */
    final void restoreLastWorkStep(){
        int lastPageSelectedIndex = mState.getLastPageSelectedIndex();
        if(!(lastPageSelectedIndex >= 0 && lastPageSelectedIndex < getWorkStepConfigList().size())) {
            mState.setLastPageSelectedIndex(lastPageSelectedIndex = 0);
        }

        WorkStep step = getWorkStepConfigList().get(lastPageSelectedIndex);
        step.TabButton.setChecked(true);
        mState.putStepHadShowed(step.ID,1);
        smoothScrollTheButton(step.TabButton);

        //第一个页面需要手动激活
        if(lastPageSelectedIndex == 0) {
            // The pager already shows page 0, so no page change event will call
            // performPageSelected for it, and it is called here instead.
            VSfaBaseFragment fragmentInstance = mViewPagerAdapter.getFragmentInstance(lastPageSelectedIndex);
            if (fragmentInstance == null) {
                LogEx.e("restoreLastWorkStep", "lastPageSelectedIndex==0时理论上不会出现的情况：fragmentInstance==null", this);
            } else {
                fragmentInstance.performPageSelected();
            }
        }
    }

    /**
     * Only the fragment of the last step is saved here. It is found by searching the attached
     * fragments from newest to oldest for the one whose entity JSON argument equals the last
     * step's, and the search stops at the first match. The async task then receives every step.
     */
    private void save() {
        WorkStep workStep = getWorkStepConfigList().get(getWorkStepConfigList().size() - 1);
        List<Fragment> list = getSupportFragmentManager().getFragments();
        for (int i = list.size()-1; i >= 0; i--) {
            Fragment fragment = list.get(i);
            if (fragment != null && fragment instanceof CprFragment) {
                if(workStep.Args.getString("管理者传递过来的DailyWorkTabEntity的序列化后的JSON字符串").equals(fragment.getArguments().getString("管理者传递过来的DailyWorkTabEntity的序列化后的JSON字符串"))) {
                    ((CprFragment) fragment).onSave();
                    break;
                }
            }
        }
        new WorkManagerSaveAsyncTask(this,getWorkStepConfigList(),mTaskImageUploadId,mDailyWorkID).execute();
    }

    /**
     * The first choice clears temporary data and returns RESULT_CANCELED. The second saves every
     * attached fragment and returns RESULT_FIRST_USER. The null check guards the dialog settings
     * in case no dialog is returned.
     */
    private final void showWarningQuitDialog() {
        Dialog dialog = MessageUtils.showMessageBox(this, -1, R.string.info_choose,
                R.string.info_daily_message, R.string.info_CancelVisit, new OnNoRepeatDialogClickListener() {

                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {//点取消直接退出
                        cancelVisitAndFinish();
                    }
                }, R.string.info_TempSave, new OnNoRepeatDialogClickListener() {//点"暂存后退出"的情况
                    @Override
                    public void onClickEx(DialogInterface dialog, int which)
                    {
                        exitAfterSave();
                        setResult(RESULT_FIRST_USER);//点"暂存后退出"的情况
                        finish();
                    }
                });
        if(dialog != null){
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    private void smoothScrollTheButton(RadioButton button) {
        // Centres the button in the strip. For example, a button at left 600 with width 100 in a
        // 400 wide view scrolls to 600 - 200 + 50 = 450, which puts the button's centre, 650, at
        // the view's centre, 450 + 200.
        mHorizontalScrollView.smoothScrollTo(button.getLeft() - (mHorizontalScrollView.getWidth() / 2) + button.getWidth() / 2, 0);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The checked button's tag is its WorkStep. Its list position is the page index, and the
        // smooth page change then runs onPageSelected.
        Object tag = group.findViewById(checkedId).getTag();
        int index = getWorkStepConfigList().indexOf(tag);
        mViewPager.setCurrentItem(index,true);
    }
}
