/*
 * Shows master and slave vehicle-order pages behind a two-button radio group, labelled with the
 * server names that MasterSlaveServerModeManager supplies. Each child gets this fragment's
 * arguments plus a MasterSlaveServerMode flag. Page selection, back presses and saves go to
 * whichever child the checked button picks. Switching buttons unselects and hides the old
 * container, then shows and selects the new one. Instance state is not saved.
 */
package net.fentalio.vsfa.v137v.jml;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.WorkSuperBaseFragment;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;

public class VehicleOrderFragment_TwoModeWithSlave extends WorkBaseFragment<VehicleOrderManager_TwoModeWithSlave> {
    @Override
    public View onCreateViewEx(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vehicle_order_two_mode_with_slave_fragment, parent, false);

        ((TextView)view.findViewById(R.id.btn1)).setText(MasterSlaveServerModeManager.getServerNameOfMaster());
        ((TextView)view.findViewById(R.id.btn2)).setText(MasterSlaveServerModeManager.getServerNameOfSlave());


        // The unselect runs before the hide, and the show runs before the select, so the incoming
        // child becomes visible before it receives selection.
        getRadioGroup(R.id.radioGroup).setOnCheckedChangeListener((radioGroup, checkedId) -> {
            int nextToCheck,nextToUncheck;
            if(checkedId == R.id.btn1){
                nextToCheck = R.id.fragment1;
                nextToUncheck = R.id.fragment2;
            }else {
                nextToCheck = R.id.fragment2;
                nextToUncheck = R.id.fragment1;
            }

            Fragment fragment = getChildFragmentManager().findFragmentById(nextToUncheck);
            if(fragment instanceof VSfaBaseFragment){
                ((VSfaBaseFragment) fragment).performPageUnSelected();
            }
            getView(nextToUncheck).setVisibility(View.GONE);

            getView(nextToCheck).setVisibility(View.VISIBLE);
            fragment = getChildFragmentManager().findFragmentById(nextToCheck);
            if(fragment instanceof VSfaBaseFragment){
                ((VSfaBaseFragment) fragment).performPageSelected();
            }
        });

        return  view;
    }

    public Fragment getCurrentFragment() {
        RadioGroup radioGroup = getRadioGroup(R.id.radioGroup);
        // btn1 selects container fragment1; any other state, including none checked, selects
        // fragment2.
        return getChildFragmentManager().findFragmentById(radioGroup.getCheckedRadioButtonId() == R.id.btn1 ? R.id.fragment1 : R.id.fragment2);
    }

    @Override
    public void onAttachFragment(@NonNull Fragment newChildFragment) {
        super.onAttachFragment(newChildFragment);
        newChildFragment.setArguments(getArguments());//子Fragment共用本页面的参数
        // requireArguments throws if the bundle set just above is null, so this fragment must have
        // arguments before children attach.
        newChildFragment.requireArguments().putBoolean("MasterSlaveServerMode", true);//标记为主从服务器模式
    }

    @Override
    public boolean onBack() {
        Fragment currentFragment = getCurrentFragment();
        if(currentFragment instanceof WorkBaseFragment){
            // The child decides whether back is consumed; the superclass handles it only when the
            // child is null or not a WorkBaseFragment.
            return ((WorkBaseFragment) currentFragment).onBack();
        }
        return super.onBack();
    }

    /**
     * 不保存实例状态
     * */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

    }

    @Override
    public void onPageSelected() {
        // The radio group is made visible on every selection, before the current child is
        // notified.
        getView(R.id.radioGroup).setVisibility(View.VISIBLE);
        Fragment fragment = getCurrentFragment();
        if(fragment instanceof VSfaBaseFragment){
            ((VSfaBaseFragment) fragment).performPageSelected();
        }
    }

    @Override
    public void onPageUnSelected() {
        Fragment fragment = getCurrentFragment();
        if(fragment instanceof VSfaBaseFragment){
            ((VSfaBaseFragment) fragment).performPageUnSelected();
        }
    }

    @Override
    public void onSave(String taskProcessDetail) {
        // The child saves under the caller's key plus a suffix, so "X" becomes
        // "X.TwoModeWithSlave"; nothing is saved when the current child is not a
        // WorkSuperBaseFragment.
        Fragment fragment = getCurrentFragment();
        if(fragment instanceof WorkSuperBaseFragment){
            ((WorkSuperBaseFragment)fragment).onSave(taskProcessDetail+".TwoModeWithSlave");
        }
    }
}
