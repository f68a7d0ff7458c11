/*
 * Hosts two child sell pages in one screen and switches between them with a radio group: btn1
 * shows fragment1, and any other choice shows fragment2. Every child gets this page's arguments
 * with the "WoShouOrderMode" flag set. Page selection, save and back events go to the child that
 * is currently visible. Two local broadcasts affect the UI: one jumps to the btn2 page, and the
 * other, sent when the online request for the sell screen finishes, shows the radio group and an
 * optional tip for WoShou-enabled customers.
 */
package net.fentalio.vsfa.v130v.jml_woshou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.WorkSuperBaseFragment;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v104v.work.sell.SellFragment_MPU;

public class SellFragment_TwoModeWithWoShou extends WorkBaseFragment<SellManager_TwoModeWithWoShou>
{
    /**
     * Kept so it can be unregistered when the view is created again and in onDestroy.
     */
    private BroadcastReceiver mBroadcastReceiver;

    //region 重写本类父类基础方法
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        //不保存状态
    }

    //子Fragment共用本页参数，并标记为握手订单模式
    @Override
    public void onAttachFragment(@NonNull Fragment childFragment)
    {
        super.onAttachFragment(childFragment);

        // Each child receives the parent's arguments, and the WoShou order mode flag is then set
        // on the child's own arguments.
        childFragment.setArguments(getArguments());
        childFragment.requireArguments().putBoolean("WoShouOrderMode", true);

    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.new_work_sell_two_mode_with_woshou_fragment, container, false);

        // A WoShou tip click raised for SellFragment_MPU switches this screen to the btn2 tab.
        WoShouManager.ShowTipOnClick_RegisterEvent(SellFragment_MPU.class, new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                try
                {
                    // The event can arrive after the fragment is detached. With no context the
                    // view lookups below are skipped.
                    if (getContext() == null)
                    {
                        return;
                    }

                    //切换到btn2对应的页面
                    getRadioGroup(R.id.radioGroup).check(R.id.btn2);
                }
                catch (Exception ex)
                {
                    LogEx.e(getWorkStepTitle(), "ShowTipOnClick_RegisterEvent", ex);
                }
            }
        });
        getRadioGroup(R.id.radioGroup).setOnCheckedChangeListener((group, checkedId) ->
        {
            int oldId;
            int newId;
            // Any checked id other than btn1 is treated as the fragment2 tab.
            if(checkedId ==  R.id.btn1)
            {
                newId = R.id.fragment1;
                oldId = R.id.fragment2;
            }
            else
            {
                newId = R.id.fragment2;
                oldId = R.id.fragment1;
            }
            Fragment oldFragment = this.getChildFragmentManager().findFragmentById(oldId);
            // The old child is told it is unselected before it is hidden, and the new child is
            // told it is selected only after it becomes visible.
            if (oldFragment instanceof VSfaBaseFragment)
            {
                ((VSfaBaseFragment)oldFragment).performPageUnSelected();
            }
            getView(oldId).setVisibility(View.GONE);
            getView(newId).setVisibility(View.VISIBLE);
            Fragment newFragment = this.getChildFragmentManager().findFragmentById(newId);
            if (newFragment instanceof VSfaBaseFragment)
            {
                ((VSfaBaseFragment) newFragment).performPageSelected();
            }
        });


        // Removes the receiver left from an earlier view creation, so each broadcast is handled by
        // only one receiver.
        if (mBroadcastReceiver != null)
        {
            LocalBroadcastUtils.unregisterReceiver(mBroadcastReceiver);
        }
        mBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (WoShouManager.isCurrentCustomerEnable(SellFragment_TwoModeWithWoShou.this))
                {
                    getView(R.id.radioGroup).setVisibility(View.VISIBLE);
                    // The tip is set up as an endless marquee: a repeat limit of -1 repeats it
                    // without end, and the focus settings let the single-line TextView scroll.
                    if (WoShouManager.isEnableShowOnlyCanSelectInWoShouTabTips())
                    {
                        getTextView(R.id.txvTips).setVisibility(View.VISIBLE);
                        getTextView(R.id.txvTips).setSingleLine(true);
                        getTextView(R.id.txvTips).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        getTextView(R.id.txvTips).setMarqueeRepeatLimit(-1);
                        getTextView(R.id.txvTips).setFocusable(true);
                        getTextView(R.id.txvTips).setFocusableInTouchMode(true);
                    }
                }
            }
        };
        // Listens only for the "WhenOnRequestOnlineFinished4Sell" action.
        LocalBroadcastUtils.registerReceiver(mBroadcastReceiver, new IntentFilter("WhenOnRequestOnlineFinished4Sell"));

        return view;
    }


    @Override
    public void onPageSelected()
    {
        // The tabs are shown only to WoShou-enabled customers. Otherwise the radio group is hidden
        // and the page stays on whichever child is checked.
        if (WoShouManager.isCurrentCustomerEnable(this))
        {
            getView(R.id.radioGroup).setVisibility(View.VISIBLE);
        }
        else
        {
            getView(R.id.radioGroup).setVisibility(View.GONE);
        }
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof VSfaBaseFragment)
        {
            ((VSfaBaseFragment)currentFragment).performPageSelected();
        }
    }

    @Override
    public void onPageUnSelected()
    {
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof VSfaBaseFragment)
        {
            ((VSfaBaseFragment)currentFragment).performPageUnSelected();
        }
    }

    @Override
    public void onSave(String waitingRequestCode)
    {
        Fragment currentFragment = getCurrentFragment();
        // Only the visible child saves. The ".TwoMode" suffix on the request code marks saves that
        // come through this screen.
        if (currentFragment instanceof WorkSuperBaseFragment)
        {
            ((WorkSuperBaseFragment)currentFragment).onSave(waitingRequestCode + ".TwoMode");
        }
    }

    protected Fragment getCurrentFragment()
    {
        RadioGroup radioGroup = getRadioGroup(R.id.radioGroup);
        // With btn1 checked this returns fragment1. In every other case, including no checked
        // button (-1), it returns fragment2.
        int id = radioGroup.getCheckedRadioButtonId() ==  R.id.btn1 ? R.id.fragment1 : R.id.fragment2;
        return this.getChildFragmentManager().findFragmentById(id);
    }

    @Override
    public boolean onBack()
    {
        Fragment currentFragment = getCurrentFragment();
        // The visible child handles back first when it is a WorkBaseFragment, and its answer is
        // returned as is. Otherwise the base behaviour applies.
        if (currentFragment instanceof WorkBaseFragment)
        {
            return ((WorkBaseFragment)currentFragment).onBack();
        }
        return super.onBack();
    }

    @Override
    public void onDestroy()
    {
        // Unregistered before super.onDestroy so the receiver stops getting broadcasts once the
        // fragment is gone.
        LocalBroadcastUtils.unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }
    //endregion
}
