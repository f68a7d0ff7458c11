/*
 * Hosts two child fragments in the containers fragment1 and fragment2, and a radio group switches
 * between them: btn1 shows fragment1, and any other checked ID shows fragment2. Back,
 * page-selected, page-unselected and save calls go to whichever child is current. Each attached
 * child gets this fragment's arguments with WoShouOrderMode set to true. onPageSelected recomputes
 * whether the radio group shows, based on WoShouManager.isCurrentCustomerEnable.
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

public class OrderAllInOneFragment_TwoModeWithWoShou extends WorkBaseFragment<OrderAllInOneManager_TwoModeWithWoShou> {
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Picks the child from the checked button; when no button is checked the ID is -1, which is
     * not btn1, so fragment2 is returned.
     */
    protected Fragment getCurrentFragment() {
        return getChildFragmentManager().findFragmentById(getRadioGroup(R.id.radioGroup).getCheckedRadioButtonId() == R.id.btn1 ? R.id.fragment1 : R.id.fragment2);
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        // The child receives the same Bundle instance as this fragment, so the flag written next
        // also lands in this fragment's arguments. If this fragment has no arguments,
        // requireArguments throws.
        fragment.setArguments(getArguments());
        fragment.requireArguments().putBoolean("WoShouOrderMode", true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        //默认的状态保存被有意跳过
    }

    @Override
    public boolean onBack() {
        // Back is handled by the current child when it is a WorkBaseFragment; otherwise the
        // default handling applies.
        Fragment currentFragment = getCurrentFragment();
        if(currentFragment instanceof WorkBaseFragment){
            return ((WorkBaseFragment) currentFragment).onBack();
        }else{
            return super.onBack();
        }
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_work_order_all_in_one_two_mode_with_woshou_fragment, container, false);
        // The order matters: the outgoing child is told it is unselected before its container is
        // hidden, and the incoming child is told it is selected only after its container is
        // visible.
        getRadioGroup(R.id.radioGroup).setOnCheckedChangeListener((group, checkedId) -> {
            int showViewId;
            int hideViewId;
            if(checkedId == R.id.btn1){
                hideViewId = R.id.fragment2;
                showViewId = R.id.fragment1;
            }else{
                hideViewId = R.id.fragment1;
                showViewId = R.id.fragment2;
            }

            Fragment currentFragment = getChildFragmentManager().findFragmentById(hideViewId);
            if(currentFragment instanceof VSfaBaseFragment){
                ((VSfaBaseFragment) currentFragment).performPageUnSelected();
            }
            getView(hideViewId).setVisibility(View.GONE);

            getView(showViewId).setVisibility(View.VISIBLE);
            Fragment nextFragment = getChildFragmentManager().findFragmentById(showViewId);
            if(nextFragment instanceof VSfaBaseFragment){
                ((VSfaBaseFragment) nextFragment).performPageSelected();
            }
        });
        // The receiver only ever makes the radio group and tips visible and never hides them.
        // Hiding happens in onPageSelected. A previous receiver is unregistered before a new one is
        // registered, and the last one is unregistered in onDestroy.
        if (mBroadcastReceiver != null) {
            LocalBroadcastUtils.unregisterReceiver(mBroadcastReceiver);
        }
        // Reacts to the local broadcast action "WhenOnRequestOnlineFinished4OrderAllInOne", which
        // re-checks whether the current customer is enabled.
        LocalBroadcastUtils.registerReceiver(mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (WoShouManager.isCurrentCustomerEnable(OrderAllInOneFragment_TwoModeWithWoShou.this)) {
                    getView(R.id.radioGroup).setVisibility(View.VISIBLE);
                    if (WoShouManager.isEnableShowOnlyCanSelectInWoShouTabTips()) {
                        getTextView(R.id.txvTips).setVisibility(View.VISIBLE);
                        getTextView(R.id.txvTips).setSingleLine(true);
                        // Single line, marquee ellipsis, a repeat limit of -1 (repeat
                        // indefinitely) and focusability together let the tip text scroll instead
                        // of being cut off.
                        getTextView(R.id.txvTips).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        getTextView(R.id.txvTips).setMarqueeRepeatLimit(-1);
                        getTextView(R.id.txvTips).setFocusable(true);
                        getTextView(R.id.txvTips).setFocusableInTouchMode(true);
                    }
                }
            }
        }, new IntentFilter("WhenOnRequestOnlineFinished4OrderAllInOne"));
        return view;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateViewEx.
        LocalBroadcastUtils.unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onPageSelected() {
        // Showing or hiding depends on the customer flag each time the page is selected, so a
        // later customer change is reflected here.
        if(WoShouManager.isCurrentCustomerEnable(this)){
            getView(R.id.radioGroup).setVisibility(View.VISIBLE);
        }else{
            getView(R.id.radioGroup).setVisibility(View.GONE);
        }

        // Passes selection on to the visible child only, so the hidden child gets no call.
        Fragment currentFragment = getCurrentFragment();
        if(currentFragment instanceof VSfaBaseFragment){
            ((VSfaBaseFragment) currentFragment).performPageSelected();
        }
    }

    @Override
    public void onPageUnSelected() {
        Fragment currentFragment = getCurrentFragment();
        if(currentFragment instanceof VSfaBaseFragment){
            ((VSfaBaseFragment) currentFragment).performPageUnSelected();
        }
    }

    @Override
    public void onSave(String workName) {
        // The child saves under a derived name; for example, workName "Order" becomes
        // "Order.TwoMode". If the current child is not a WorkSuperBaseFragment, nothing is saved.
        Fragment currentFragment = getCurrentFragment();
        if(currentFragment instanceof WorkSuperBaseFragment){
            ((WorkSuperBaseFragment) currentFragment).onSave(workName+".TwoMode");
        }
    }

}
