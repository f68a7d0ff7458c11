/*
 * Settings screen whose two pages, the scan-selection fragment and the belong-selection fragment,
 * sit in a ViewPager kept in step with a two-button RadioGroup. Checking a button scrolls the
 * pager, and selecting a page checks the matching button, with the group listener detached during
 * that programmatic check so the two do not call each other back.
 */
package net.fentalio.vsfa.v031v.worktemplate.wbysp;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;

@SuppressWarnings("ConstantConditions")
public class WorkWithPersonSettingActivity extends VSfaBaseActivity {

    /**
     * Assigned after the radio listener is installed; the listener reads it only when a check
     * changes.
     */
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
        getTextView(R.id.txvTitle).setText("设置");

        final RadioGroup mTabGroup = (RadioGroup) findViewById(R.id.radioGroup1);
        final RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // btn0 maps to page 0 and btn1 to page 1, with animated scrolling.
                switch (checkedId) {
                    case R.id.btn0:
                        mViewPager.setCurrentItem(0, true);
                        break;
                    case R.id.btn1:
                        mViewPager.setCurrentItem(1, true);
                        break;
                }
            }
        };
        mTabGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);

        mViewPager = (ViewPager) findViewById(R.id.viewPager1);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Detaching first keeps check() from firing the listener and calling
                // setCurrentItem back.
                mTabGroup.setOnCheckedChangeListener(null);
                switch (position) {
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
        // With only two pages, a limit of 1 keeps both fragments alive.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new WorkWithPersonSettingSelectByScanFragment();
                    case 1:
                        return new WorkWithPersonSettingSelectBelongFragment();
                    default:
                        // Positions beyond 1 cannot occur while getCount returns 2.
                        throw new RuntimeException();
                }
            }

            @Override
            public int getCount() {
                return 2;
            }
        });

    }
}
