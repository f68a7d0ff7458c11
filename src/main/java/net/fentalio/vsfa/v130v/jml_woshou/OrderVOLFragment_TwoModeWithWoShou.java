/*
 * Hosts two child fragments in the fragment1 and fragment2 containers and lets a radio group
 * switch between them, showing one and hiding the other. Page selection, back handling and saving
 * are forwarded only to the child that is visible. Each attached child gets this fragment's
 * arguments with "WoShouOrderMode" set to true. A local broadcast receiver listens for
 * "WhenOnRequestOnlineFinished4OrderVOL" and shows the radio group, and optionally a scrolling
 * tip, when WoShouManager enables the current customer.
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

import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.WorkSuperBaseFragment;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;

public class OrderVOLFragment_TwoModeWithWoShou extends WorkBaseFragment<OrderVOLManager_TwoModeWithWoShou>
{

    protected Fragment getCurrentFragment() {
       // btn1 selects fragment1, and any other checked id, including none, selects fragment2.
       return getChildFragmentManager().findFragmentById(getRadioGroup(R.id.radioGroup).getCheckedRadioButtonId() == R.id.btn1 ? R.id.fragment1 : R.id.fragment2);
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        // The child gets the very Bundle this fragment holds, so the flag put next also shows up
        // in this fragment's own arguments. If this fragment has no arguments, requireArguments
        // throws.
        fragment.setArguments(getArguments());
        fragment.requireArguments().putBoolean("WoShouOrderMode", true);
    }

    @Override
    public boolean onBack() {
        Fragment fragment = getCurrentFragment();
        if(fragment instanceof WorkBaseFragment) {
            return ((WorkBaseFragment) fragment).onBack();
        }
        return super.onBack();
    }

    /**
     * The empty body writes nothing to outState and skips the parent implementation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater,  @Nullable ViewGroup container,  @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_work_order_vol_two_mode_with_woshou_fragment, container, false);

        // On a switch, the outgoing child is told it is unselected before its container is hidden.
        // The incoming child is told it is selected only after its container is visible.
        getRadioGroup(R.id.radioGroup).setOnCheckedChangeListener((group, checkedId) -> {
            int showFragmentId;
            int hideFragmentId;
            if(checkedId == R.id.btn1)
            {
                showFragmentId = R.id.fragment1;
                hideFragmentId = R.id.fragment2;
            }else{
                showFragmentId = R.id.fragment2;
                hideFragmentId = R.id.fragment1;
            }
            Fragment hideFragment = getChildFragmentManager().findFragmentById(hideFragmentId);
            if(hideFragment instanceof VSfaBaseFragment)
                ((VSfaBaseFragment) hideFragment).performPageUnSelected();
            getView(hideFragmentId).setVisibility(View.GONE);
            getView(showFragmentId).setVisibility(View.VISIBLE);
            Fragment showFragment = getChildFragmentManager().findFragmentById(showFragmentId);
            if(showFragment instanceof VSfaBaseFragment)
                ((VSfaBaseFragment) showFragment).performPageSelected();
        });

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(WoShouManager.isCurrentCustomerEnable(OrderVOLFragment_TwoModeWithWoShou.this))
                {
                    getView(R.id.radioGroup).setVisibility(View.VISIBLE);
                    if(WoShouManager.isEnableShowOnlyCanSelectInWoShouTabTips())
                    {
                        getTextView(R.id.txvTips).setVisibility(View.VISIBLE);
                        // A marquee only scrolls when the text is single-line, ellipsized with
                        // MARQUEE and focusable. A repeat limit of -1 makes it repeat forever.
                        getTextView(R.id.txvTips).setSingleLine(true);
                        getTextView(R.id.txvTips).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        getTextView(R.id.txvTips).setMarqueeRepeatLimit(-1);
                        getTextView(R.id.txvTips).setFocusable(true);
                        getTextView(R.id.txvTips).setFocusableInTouchMode(true);
                    }
                }
            }
        };
        // Registered each time the view is created and unregistered in onDestroyView. The
        // reference is then cleared so that it is not unregistered twice.
        LocalBroadcastUtils.registerReceiver(mBroadcastReceiver, new IntentFilter("WhenOnRequestOnlineFinished4OrderVOL"));
        return view;
    }

    private BroadcastReceiver mBroadcastReceiver;
    @Override
    public void onDestroyView() {
        if(mBroadcastReceiver != null) {
            LocalBroadcastUtils.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastUtils.unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onPageSelected() {
        // The radio group stays visible only while the current customer is enabled. Otherwise it
        // is hidden, but the selected child is still forwarded the event.
        if(WoShouManager.isCurrentCustomerEnable(this))
        {
            getView(R.id.radioGroup).setVisibility(View.VISIBLE);
        }else{
            getView(R.id.radioGroup).setVisibility(View.GONE);
        }

        Fragment fragment = getCurrentFragment();
        if(fragment instanceof VSfaBaseFragment)
            ((VSfaBaseFragment) fragment).performPageSelected();
    }

    @Override
    public void onPageUnSelected() {
        Fragment fragment = getCurrentFragment();
        if(fragment instanceof VSfaBaseFragment)
            ((VSfaBaseFragment) fragment).performPageUnSelected();
    }

    @Override
    public void onSave(String errorMessagePrefix) {
        Fragment fragment = getCurrentFragment();
        if(fragment instanceof WorkSuperBaseFragment)
            ((WorkSuperBaseFragment) fragment).onSave(errorMessagePrefix + ".TwoMode");
    }

}
