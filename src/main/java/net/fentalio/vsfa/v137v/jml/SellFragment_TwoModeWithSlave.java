/*
 * Hosts a master sell fragment and a slave sell fragment and shows one at a time, switched by a
 * two-button radio group labelled with the server names. Switching, page selection, saving and
 * back presses all go to whichever child is visible, found from the checked button. Each child
 * receives the parent's arguments, marked with the master/slave mode flag, as it attaches.
 */
package net.fentalio.vsfa.v137v.jml;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.WorkSuperBaseFragment;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;

public class SellFragment_TwoModeWithSlave extends WorkBaseFragment<SellManager_TwoModeWithSlave> {

    @Override
    public View onCreateViewEx(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_work_sell_two_mode_with_slave_fragment, container, false);
        ((TextView)view.findViewById(R.id.btn1)).setText(MasterSlaveServerModeManager.getServerNameOfMaster());
        ((TextView)view.findViewById(R.id.btn2)).setText(MasterSlaveServerModeManager.getServerNameOfSlave());
        RadioGroup radioGroupView = getRadioGroup(R.id.radioGroup);
        // The outgoing child is told it is unselected before it is hidden, and the incoming child
        // is told it is selected after it is shown. Any button other than btn1 counts as the slave
        // side.
        radioGroupView.setOnCheckedChangeListener((group, checkedId) -> {
            final int oldFragmentId;
            final int newFragmentId;
            if(checkedId == R.id.btn1){
                newFragmentId = R.id.fragment1;
                oldFragmentId = R.id.fragment2;
            }else{
                newFragmentId = R.id.fragment2;
                oldFragmentId = R.id.fragment1;
            }
            Fragment oldFragment = getChildFragmentManager().findFragmentById(oldFragmentId);
            if(oldFragment instanceof VSfaBaseFragment){
                ((VSfaBaseFragment)oldFragment).performPageUnSelected();
            }
            getView(oldFragmentId).setVisibility(View.GONE);
            getView(newFragmentId).setVisibility(View.VISIBLE);
            Fragment newFragment = getChildFragmentManager().findFragmentById(newFragmentId);
            if(newFragment instanceof  VSfaBaseFragment){
                ((VSfaBaseFragment)newFragment).performPageSelected();
            }
        });
        return view;
    }

    /**
     * Left empty, so this fragment writes nothing into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Both children get the same arguments Bundle as the parent, so the flag put below also
        // lands in the parent's Bundle; requireArguments throws if the parent has no arguments.
        childFragment.setArguments(this.getArguments());
        childFragment.requireArguments().putBoolean(MasterSlaveServerModeManager.ARGUMENTS_EXTRA_KEY_BOL_WORK_WITH_MASTER_SLAVE_SERVER_MODE, true);
    }

    @Override
    public void onPageSelected() {
        // The mode switch is made visible each time this page is selected.
        getView(R.id.radioGroup).setVisibility(View.VISIBLE);
        Fragment fragment = getCurrentFragment();
        if(fragment instanceof VSfaBaseFragment)
            ((VSfaBaseFragment)fragment).performPageSelected();
    }

    public Fragment getCurrentFragment() {
        // btn1 maps to fragment1; anything else, including no checked button (-1), maps to
        // fragment2.
        return getChildFragmentManager().findFragmentById(getRadioGroup(R.id.radioGroup).getCheckedRadioButtonId() == R.id.btn1 ? R.id.fragment1 : R.id.fragment2);
    }

    @Override
    public void onPageUnSelected() {
        Fragment fragment = getCurrentFragment();
        if(fragment instanceof VSfaBaseFragment)
            ((VSfaBaseFragment)fragment).performPageUnSelected();
    }

    @Override
    public void onSave(String workTemplateID) {
        Fragment fragment = getCurrentFragment();
        if(fragment instanceof WorkSuperBaseFragment)
            ((WorkSuperBaseFragment)fragment).onSave(workTemplateID + ".TwoModeWithSlave");
    }

    @Override
    public boolean onBack() {
        Fragment fragment = getCurrentFragment();
        // A child that is a WorkBaseFragment decides back handling on its own; otherwise this
        // fragment's default applies.
        if(fragment instanceof WorkBaseFragment){
            return ((WorkBaseFragment)fragment).onBack();
        }else {
            return super.onBack();
        }
    }
}
