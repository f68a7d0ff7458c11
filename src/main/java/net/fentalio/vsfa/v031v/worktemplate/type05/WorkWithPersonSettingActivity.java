/*
 * Settings screen with two swipeable pages, a scan-based selection and a belong-to selection, kept
 * in step with a two-button radio group in both directions. When the lessee setting limits this
 * screen to scan mode, the radio group is hidden and neither listener is attached. The pager still
 * holds both pages in that case.
 */
package net.fentalio.vsfa.v031v.worktemplate.type05;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class WorkWithPersonSettingActivity extends VSfaBaseActivity {
    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_with_person_setting);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.label_Setting));

        mViewPager = (ViewPager)findViewById(R.id.viewPager1);
        // With only two pages, a limit of one keeps both fragments alive while the user switches
        // between them.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position){
                    case 0:
                        return new WorkWithPersonSettingSelectByScanFragment();
                    case 1:
                        return new WorkWithPersonSettingSelectBelongFragment();
                }
                // Positions other than 0 and 1 throw, and getCount keeps the pager inside that
                // range.
                throw new RuntimeException();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        if(CM01_LesseeCM.isEnableWorkWithPersonOnlyShowScanQrMode()){
            findViewById(R.id.radioGroup1).setVisibility(View.GONE);
            return;
        }

        final RadioGroup mTabGroup = ((RadioGroup)findViewById(R.id.radioGroup1));
        final RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Other ids are ignored; the pager moves with animation.
                if(checkedId == R.id.btn0){
                    mViewPager.setCurrentItem(0, true);
                }else  if(checkedId == R.id.btn1){
                    mViewPager.setCurrentItem(1, true);
                }
            }
        };
        mTabGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The listener is detached while the button is checked from code, so the check
                // does not call setCurrentItem back into the pager; it is reattached afterwards.
                mTabGroup.setOnCheckedChangeListener(null);
                switch (position){
                    case 0:
                        mTabGroup.check(R.id.btn0);
                        break;
                    case 1:
                        mTabGroup.check(R.id.btn1);
                        break;
                }
                mTabGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
