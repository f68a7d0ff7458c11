/*
 * Hosts a two-page ViewPager, the first page listing downloaded organization nodes and the second
 * choosing organizations to download, with a RadioGroup acting as tabs kept in step with the pages
 * in both directions. The work template passed in as JSON only sets the title. Pages report adds
 * and deletions through setIsHaveAddDownNewOrDeleteOrganzation, and that flag decides on back
 * whether the caller gets RESULT_OK. Page changes are forwarded to the fragments as
 * page-unselected and page-selected calls.
 */
package net.fentalio.vsfa.v031v.worktemplate.type04;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;

/*组织下级页面，拜访流程里设置*/
public class ManagerDownByOrganizationActivity extends VSfaBaseActivity implements RadioGroup.OnCheckedChangeListener,ViewPager.OnPageChangeListener
{

    private ViewPager mViewPager;
    private ManagerDownPagerAdapter mViewPageAdapter;
    /**
     * Position of the page selected last, starting at 0, so onPageSelected can tell the previous
     * fragment it lost focus.
     */
    private int LastPageSelectedIndex;
    private RadioGroup radioGroup;
    /**
     * Set by the hosted fragments after a download is recorded or an organization is deleted; read
     * only in onBackPressed.
     */
    private boolean mIsAddNewOrDeleteOrg=false;//标记是否增加了下级没？
    /**
     * Order matters: index 0 is the downloaded list and index 1 the selection page, matching the
     * page numbers onCheckedChanged assigns to btnDown and btnOraganization.
     */
    private List<Class<?>> getFragmentClasses()
    {
        List fragmentClzList = new ArrayList<>();
        fragmentClzList.add(ManagerDownFragment.class);
        fragmentClzList.add(ManagerSelectOrganizationDownFragment.class);
        return fragmentClzList;
    }

    @Override
    public void onBackPressed() {
        // The launching intent is returned with RESULT_OK only when something changed, so the
        // caller knows to reload; otherwise no result is set here.
        if(mIsAddNewOrDeleteOrg)
        {
            setResult(Activity.RESULT_OK,getIntent());
        }
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(checkedId==R.id.btnDown)
            mViewPager.setCurrentItem(0,true);
        else     if(checkedId==R.id.btnOraganization)
            mViewPager.setCurrentItem(1,true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manager_organization_down);
        getImageButton(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                             onBackPressed();
            }
        });


        // When the parse yields null, the generic title is used instead of the one formatted with
        // the template name.
        MS137_WorkTemplateEntity currentMS137_WorkTemplateEntity= JsonUtils.fromJson(getIntent().getStringExtra("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);
        getTextView(R.id.txvTitle).setText(currentMS137_WorkTemplateEntity == null ? TextUtils.getString(R.string.z6078) : String.format(TextUtils.getString(R.string.z1135), currentMS137_WorkTemplateEntity.getWorkTemplateName()));
        radioGroup=(RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(this);

       // The offscreen limit set next equals the page count, so neither page is torn down while
       // the user switches between them.
       mViewPager=(ViewPager)getView(R.id.viewPager);
        //noinspection ConstantConditions
        mViewPager.setOffscreenPageLimit(getFragmentClasses().size());
        mViewPager.setAdapter(mViewPageAdapter = new ManagerDownPagerAdapter(this, getFragmentClasses()));
        mViewPager.addOnPageChangeListener(this);


    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int position) {
        if (LastPageSelectedIndex != position) {
            // Only the page being left gets the unselect call; selecting the same position again
            // skips it.
            final VSfaBaseFragment lastFragment = mViewPageAdapter.getFragmentInstance(LastPageSelectedIndex);
            if (lastFragment != null) lastFragment.performPageUnSelected();
        }

        final VSfaBaseFragment currentFragment = mViewPageAdapter.getFragmentInstance(position);
        if (currentFragment != null) {
            //处理Fragment没有在ViewPage中被首次实例化的问题
            if (currentFragment.isVisible()) {
                currentFragment.performPageSelected();
            } else {
                // A page not yet attached is not visible, so the runnable reposts itself every
                // millisecond on the decor view until the fragment reports visible.
                getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (currentFragment.isVisible()) {
                            currentFragment.performPageSelected();
                        } else {
                            getWindow().getDecorView().postDelayed(this, 1);
                        }
                    }
                }, 1);
            }
        }

        LastPageSelectedIndex = position;
        // The listener is detached while the matching radio button is checked, otherwise
        // onCheckedChanged would call setCurrentItem again for the page just selected; it is
        // reattached afterwards. The button is found by child index, so the RadioGroup's children
        // must be in page order.
        radioGroup.setOnCheckedChangeListener(null);
        RadioButton rb=(RadioButton)radioGroup.getChildAt(position);
        rb.setChecked(true);

        radioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
    /**
     * Called from ManagerDownFragment after deleting an organization or receiving a download
     * broadcast for a new one.
     */
    public void setIsHaveAddDownNewOrDeleteOrganzation(boolean isAddNewOrDeleteOrg)//标记是否需要更新下级
    {
        mIsAddNewOrDeleteOrg=isAddNewOrDeleteOrg;
    }
}
