/*
 * Hosts two fee pages behind a two-button radio group, one page per container, and passes page
 * selection and back presses to whichever child the checked button picks. The children are added
 * only once the root view has a measured size. A page-selected call that arrives before then is
 * stored in a flag and replayed to the first child that attaches. Switching tabs unselects and
 * hides the old container before it shows and selects the new one, and each child is given this
 * fragment's arguments.
 */
package net.fentalio.vsfa.v137v.jml;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v113v.fee.jmlmp.FeeFragment;
import net.fentalio.vsfa.v113v.fee.jmlmp.FeeWorkManager;

public class TwoFeeFragment extends WorkBaseFragment<FeeWorkManager> {
    public static final String TAG = "TwoFeeFragment";
    /**
     * Set by onPageSelected when no child exists yet, and cleared by the next onAttachFragment, so
     * only one child gets the deferred call.
     */
    public boolean isNeedInvokePerformPageSelected;

    public TwoFeeFragment() {
    }

    public Fragment getCurrentFragment() {
        RadioGroup radioGroup = getRadioGroup(R.id.radioGroup);
        // btn1 maps to container fragment1, and any other checked id, including none checked, maps
        // to fragment2; the result is null until the size-ready transaction has run.
        return getChildFragmentManager().findFragmentById(radioGroup.getCheckedRadioButtonId() == R.id.btn1 ? R.id.fragment1 : R.id.fragment2);
    }

    @Override
    public void onAttachFragment(@NonNull Fragment newChildFragment) {
        super.onAttachFragment(newChildFragment);
        newChildFragment.setArguments(getArguments());//子Fragment共用本页面的参数
        if(isNeedInvokePerformPageSelected) {
            isNeedInvokePerformPageSelected = false;
            if(getView() != null) {
                // The zero-delay post runs performPageSelected after the attach callback returns,
                // not inside it; the cast assumes every child is a WorkBaseFragment.
                getView().postDelayed(() -> ((WorkBaseFragment)newChildFragment).performPageSelected(),0);
            }
        }
    }

    @Override
    public boolean onBack() {
        Fragment currentFragment = getCurrentFragment();
        if(currentFragment instanceof WorkBaseFragment){
            // The child decides whether the back press is consumed; this fragment's own handling
            // runs only when the current child is null or not a WorkBaseFragment.
            return ((WorkBaseFragment) currentFragment).onBack();
        }
        return super.onBack();
    }

    @Override
    public View onCreateViewEx(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.work_step_with_two_fee_fragment, parent, false);

        // The tab listener is registered now, but the children are only scheduled here and exist
        // later, so early listener or page callbacks can find no child.
        onCreateViewEx_initTabGroup();
        onCreateViewEx_initFragments(view);
        return view;
    }

    public void onCreateViewEx_initFragments(View view) {
        // The transaction waits until the view has a size, which is why onPageSelected can run
        // with no child and must defer through the flag.
        ViewUtils.runOnSizeReady(view, () -> {
            try {
                Fragment fragment1 = new FeeFragment();
                // The two children are FeeFragment classes from different packages; fragment1 uses
                // the imported one.
                Fragment fragment2 = new net.fentalio.vsfa.v113v.fee.jmlyp.FeeFragment();
                LogEx.i(TAG,"fragment1=",fragment1,"fragment2=",fragment2);
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.fragment1, fragment1);
                fragmentTransaction.add(R.id.fragment2, fragment2);
                fragmentTransaction.commit();
            } catch (Exception e) {
                // Failures are logged and not rethrown, so the page stays up with empty
                // containers.
                LogEx.e(TAG, mFragment.getClass().getSimpleName(), e);
            }
            return null;
        });
    }

    public void onCreateViewEx_initTabGroup() {
        getRadioGroup(R.id.radioGroup).setOnCheckedChangeListener((group, checkedId) -> {
            int nextToCheck,nextToUncheck;
            if(checkedId == R.id.btn1){
                nextToCheck = R.id.fragment1;
                nextToUncheck = R.id.fragment2;
            }else {
                nextToCheck = R.id.fragment2;
                nextToUncheck = R.id.fragment1;
            }

            // The outgoing child is unselected before its container is hidden, and the incoming
            // container is shown before its child is selected, so a child is never selected while
            // GONE.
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

    }

    @Override
    public void onPageSelected() {
        Fragment fragment = getCurrentFragment();
        if(fragment == null){
            // Children appear only after layout; the flag makes onAttachFragment replay this
            // selection.
            isNeedInvokePerformPageSelected = true;
            return;
        }

        if(fragment instanceof VSfaBaseFragment){
            ((VSfaBaseFragment) fragment).performPageSelected();
        }
    }

    @Override
    public void onPageUnSelected() {
        // With no child yet, the unselect is simply dropped.
        Fragment fragment = getCurrentFragment();
        if(fragment instanceof VSfaBaseFragment){
            ((VSfaBaseFragment) fragment).performPageUnSelected();
        }
    }
}
