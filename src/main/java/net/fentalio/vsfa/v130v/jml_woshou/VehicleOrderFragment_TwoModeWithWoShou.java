/*
 * Hosts two child order fragments and switches between them with a radio group: btn1 shows
 * fragment1 and any other choice shows fragment2. Back, page-selected, page-unselected and save
 * events are forwarded to whichever child is current. Each child receives the parent's arguments
 * with "WoShouOrderMode" set to true. The radio group is revealed when WoShou is enabled for the
 * current customer, both on page selection and when the online order request finishes. A WoShou
 * tip event switches to the second tab.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.WorkSuperBaseFragment;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderBaseFragment_MPU;

public class VehicleOrderFragment_TwoModeWithWoShou extends WorkBaseFragment<VehicleOrderManager_TwoModeWithWoShou> {
    /**
     * Listens for "WhenOnRequestOnlineFinished4Order". The reference is kept so it can be
     * unregistered when the view is rebuilt and in onDestroy.
     */
    private BroadcastReceiver mBroadcastReceiver;
    protected Fragment getCurrentFragment() {
        return getChildFragmentManager().findFragmentById(getRadioGroup(R.id.radioGroup).getCheckedRadioButtonId() == R.id.btn1 ? R.id.fragment1 : R.id.fragment2);
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Both children get the parent's own Bundle instance, so the flag written next also
        // appears in the parent's arguments.
        childFragment.setArguments(this.getArguments());
        childFragment.requireArguments().putBoolean("WoShouOrderMode", true);
    }

    @Override
    public boolean onBack() {
        Fragment fragment = getCurrentFragment();
        // A child that is a WorkBaseFragment decides the back result. Otherwise the default
        // handling applies.
        if(fragment instanceof WorkBaseFragment)
        {
            return ((WorkBaseFragment)fragment).onBack();
        }
        return super.onBack();
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView =inflater.inflate(R.layout.vehicle_order_two_mode_with_woshou_fragment, container, false);

        // When the tip event fires for VehicleOrderBaseFragment_MPU, btn2 is checked. The
        // checked-change listener below then swaps the visible child. The null-context check
        // ignores events that arrive after the fragment is detached.
        WoShouManager.ShowTipOnClick_RegisterEvent(VehicleOrderBaseFragment_MPU.class, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (VehicleOrderFragment_TwoModeWithWoShou.this.getContext() == null) return;
                    int checkedRadioButtonId;
                    checkedRadioButtonId = R.id.btn2;
                    getRadioGroup(R.id.radioGroup).check(checkedRadioButtonId);
                } catch (Exception ex) {
                    LogEx.e(getWorkStepTitle(), "ShowTipOnClick_RegisterEvent", ex);
                }
            }
        });

        // The outgoing child is told it is unselected before it is hidden, and the incoming child
        // is shown before it is told it is selected.
        getRadioGroup(R.id.radioGroup).setOnCheckedChangeListener((group, checkedId) -> {
            int showFragmentId;
            int hideFragmentId;
            if(checkedId == R.id.btn1)
            {
                showFragmentId = R.id.fragment1;
                hideFragmentId = R.id.fragment2;
            }
            else
            {
                showFragmentId = R.id.fragment2;
                hideFragmentId = R.id.fragment1;
            }
            Fragment oldFragment = getChildFragmentManager().findFragmentById(hideFragmentId);
            if(oldFragment instanceof VSfaBaseFragment)
            {
                ((VSfaBaseFragment)oldFragment).performPageUnSelected();
            }
            getView(hideFragmentId).setVisibility(View.GONE);
            getView(showFragmentId).setVisibility(View.VISIBLE);
            Fragment newFragment = getChildFragmentManager().findFragmentById(showFragmentId);
            if(newFragment instanceof VSfaBaseFragment)
            {
                ((VSfaBaseFragment)newFragment).performPageSelected();
            }
        });
        // Drops the receiver from an earlier view creation, so only one registration stays active
        // per fragment.
        if (mBroadcastReceiver != null) LocalBroadcastUtils.unregisterReceiver(mBroadcastReceiver);
        LocalBroadcastUtils.registerReceiver(mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This receiver can only make the radio group and tip visible. Hiding them happens
                // only in onPageSelected.
                if(WoShouManager.isCurrentCustomerEnable(VehicleOrderFragment_TwoModeWithWoShou.this))
                {
                    getView(R.id.radioGroup).setVisibility(View.VISIBLE);
                    if(WoShouManager.isEnableShowOnlyCanSelectInWoShouTabTips())
                    {
                        getTextView(R.id.txvTips).setVisibility(View.VISIBLE);
                        getTextView(R.id.txvTips).setSingleLine(true);
                        getTextView(R.id.txvTips).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        // A repeat limit of -1 makes the marquee scroll without end. Making the
                        // view focusable lets the single-line marquee animate.
                        getTextView(R.id.txvTips).setMarqueeRepeatLimit(-1);
                        getTextView(R.id.txvTips).setFocusable(true);
                        getTextView(R.id.txvTips).setFocusableInTouchMode(true);
                    }
                }
            }
        },new IntentFilter("WhenOnRequestOnlineFinished4Order"));
        return rootView;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastUtils.unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onPageSelected() {
        // Visibility is checked again on every selection, because the customer's WoShou status may
        // have changed.
        if(WoShouManager.isCurrentCustomerEnable(VehicleOrderFragment_TwoModeWithWoShou.this))
        {
            getView(R.id.radioGroup).setVisibility(View.VISIBLE);
        }
        else
        {
            getView(R.id.radioGroup).setVisibility(View.GONE);
        }

        Fragment fragment = getCurrentFragment();
        if(fragment instanceof VSfaBaseFragment)
        {
            ((VSfaBaseFragment)fragment).performPageSelected();
        }
    }

    @Override
    public void onPageUnSelected() {
        Fragment fragment = getCurrentFragment();
        if(fragment instanceof VSfaBaseFragment)
        {
            ((VSfaBaseFragment)fragment).performPageUnSelected();
        }
    }

    @Override
    public void onSave(String fromTag) {
        Fragment fragment = getCurrentFragment();
        if(fragment instanceof WorkSuperBaseFragment)
        {
            ((WorkSuperBaseFragment)fragment).onSave(fromTag + ".TwoMode");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // 不调用 super, 不保存实例状态
    }
}
