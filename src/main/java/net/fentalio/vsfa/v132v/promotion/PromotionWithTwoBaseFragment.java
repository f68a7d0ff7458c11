/*
 * Hosts two work fragments in two stacked containers and switches between them with a two-button
 * radio group, delegating back, save, page-selected and page-unselected events to whichever one is
 * checked. The children are created by subclasses and added only once the main view has a size.
 * Each child receives this fragment's arguments with promotion mode switched on. A page selection
 * that arrives before any child exists is held in a flag and replayed on the next child attach.
 * Total-info refreshes come from a local broadcast registered per work step in onCreateViewEx and
 * unregistered in onDestroy, and from the initial call when the total bar is set up.
 */
package net.fentalio.vsfa.v132v.promotion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.IStateManager;
import net.fentalio.vsfa.v001v.common.WorkSuperBaseFragment;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;

public abstract class PromotionWithTwoBaseFragment<T extends IStateManager> extends WorkBaseFragment<T>
{
    protected static final String TAG = "PromotionWithTwoBaseFragment";

    /**
     * Set when onPageSelected finds no current child. It is cleared and acted on by the first
     * child attached afterwards.
     */
    private boolean isNeedInvokePerformPageSelected;
    protected TextView txvTotalAmountOfAll;
    protected TextView txvTotalAmount1;
    protected TextView txvTotalAmount2;

    protected Fragment getCurrentFragment()
    {
        // Any state other than btn1 checked, including no button checked, falls back to the second
        // container.
        if(getRadioGroup(R.id.radioGroup).getCheckedRadioButtonId() == R.id.btn1) {
            return getChildFragmentManager()
                    .findFragmentById(R.id.fragment1);
        }
        return getChildFragmentManager()
                .findFragmentById(R.id.fragment2);
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment)
    {
        super.onAttachFragment(childFragment);
        // Each child gets the parent's arguments bundle before the promotion-mode flag is added,
        // so the child sees both the parent's arguments and the flag.
        childFragment.setArguments(getArguments());
        childFragment.requireArguments().putBoolean("WORK_WITH_PROMOTION_MODE", true);
        if(isNeedInvokePerformPageSelected)
        {
            isNeedInvokePerformPageSelected = false;
            if(getView() != null)
            {
                // Posted with no delay so performPageSelected runs after the attach in progress
                // has finished, not from inside the attach callback.
                getView().postDelayed(() -> ((WorkBaseFragment<?>) childFragment).performPageSelected(), 0);
            }
        }
    }

    @Override
    public boolean onBack()
    {
        // Back is offered to the visible child first, and this fragment's own handling runs only
        // when that child is not a WorkBaseFragment.
        Fragment f = getCurrentFragment();
        if(f instanceof WorkBaseFragment<?>)
        {
            return ((WorkBaseFragment<?>)f).onBack();
        }
        return super.onBack();
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View mainView = inflater.inflate(R.layout.work_step_with_two_fragment_for_promotion, container, false);
        onCreateViewEx_initTabGroup();
        onCreateViewEx_initFragments(mainView);
        onCreateViewEx_SearchBar(mainView);

        // The total bar is set up before the broadcast receiver is registered, so the first
        // refreshTotalInfo call comes from setup and not from a broadcast.
        onCreateViewEx_TotalInfoBar(mainView);
        PromotionManager.RefreshTotalInfoLocalBroadcast_registerReceiver(getWorkStepId(), PromotionWithTwoBaseFragment.this::refreshTotalInfo);
        return mainView;
    }

    protected void onCreateViewEx_TotalInfoBar(View mainView)
    {
        txvTotalAmount1 = (TextView) mainView.findViewById(R.id.tvx_sell_TotalAmount);
        txvTotalAmount2 = (TextView) mainView.findViewById(R.id.txvTotalAmount);
        txvTotalAmountOfAll = (TextView)mainView.findViewById(R.id.txvOrderTotal);
        // Runs during onCreateViewEx, before the children are added, so subclass implementations
        // must cope with child fragments that do not exist yet.
        refreshTotalInfo();
    }

    protected void onCreateViewEx_initFragments(View mainView)
    {
        // The transaction is deferred until the main view has been measured, which is why
        // getCurrentFragment can return null in the meantime.
        ViewUtils.runOnSizeReady(mainView, () ->{
            try
            {
                Fragment fragment1 = getFragmentInstance1();
                Fragment fragment2 = getFragmentInstance2();
                LogEx.i(TAG, "fragment1=", fragment1,"fragment2=", fragment2);

                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction t = fm.beginTransaction();
                // Both children are added in one transaction and stay attached; switching tabs
                // later only changes the visibility of their containers.
                t.add(R.id.fragment1, fragment1);
                t.add(R.id.fragment2, fragment2);
                t.commit();
            }
            catch (Exception ex){
                LogEx.e(TAG, mFragment.getClass().getSimpleName(), ex);
            }
            return null;
        });
    }

    /**
     * Supplies the child placed in the first container, which is shown while btn1 is checked.
     */
    abstract protected WorkBaseFragment<?> getFragmentInstance1();

    abstract protected WorkBaseFragment<?> getFragmentInstance2();

    abstract protected void onCreateViewEx_SearchBar(View mainView);

    protected void onCreateViewEx_initTabGroup()
    {
        getRadioGroup(R.id.radioGroup).setOnCheckedChangeListener((group, checkedId) ->
        {
            int showId;
            int hideId;
            // btn1 selects the first container, and any other checked ID selects the second,
            // matching getCurrentFragment.
            if(checkedId == R.id.btn1)
            {
                showId = R.id.fragment1;
                hideId = R.id.fragment2;
            }
            else
            {
                showId = R.id.fragment2;
                hideId = R.id.fragment1;
            }

            // The outgoing child is told it is unselected before the incoming one is selected, so
            // the two never both count as the selected page.
            Fragment oldFragment = getChildFragmentManager().findFragmentById(hideId);
            if(oldFragment instanceof VSfaBaseFragment)
            {
                ((VSfaBaseFragment)oldFragment).performPageUnSelected();
            }
            getView(hideId).setVisibility(View.GONE);

            getView(showId).setVisibility(View.VISIBLE);
            Fragment newFragment =  getChildFragmentManager().findFragmentById(showId);
            if(newFragment instanceof VSfaBaseFragment)
            {
                ((VSfaBaseFragment)newFragment).performPageSelected();
            }
        });
    }

    @Override
    public void onDestroy()
    {
        PromotionManager.RefreshTotalInfoLocalBroadcast_unregisterReceiver(getWorkStepId());
        super.onDestroy();
    }

    @Override
    public void onPageSelected()
    {
        // When the customer has no enabled promotion the tabs are hidden, but the child for the
        // checked button is still the one selected below.
        if(PromotionManager.isEnableAndHadPromotion(getCustomerID()))
        {
            getView(R.id.radioGroup).setVisibility(View.VISIBLE);
        }
        else
        {
            getView(R.id.radioGroup).setVisibility(View.GONE);
        }
        Fragment f = getCurrentFragment();
        // Null means the children have not been added yet, so the selection is deferred to
        // onAttachFragment.
        if (f == null)
        {
            isNeedInvokePerformPageSelected = true;
        }
        else if (f instanceof VSfaBaseFragment)
        {
            ((VSfaBaseFragment)f).performPageSelected();
        }
    }

    @Override
    public void onPageUnSelected()
    {
        Fragment f = getCurrentFragment();
        if(f instanceof VSfaBaseFragment)
        {
            ((VSfaBaseFragment)f).performPageUnSelected();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        //有意不调用super，不保存状态
    }

    @Override
    public void onSave(String strCustomerUID)
    {
        // Only the visible child saves, under the customer UID with ".TwoMode" appended, for
        // example "C1" becomes "C1.TwoMode".
        Fragment f = getCurrentFragment();
        if(f instanceof WorkSuperBaseFragment<?>)
        {
            ((WorkSuperBaseFragment<?>)f).onSave(strCustomerUID+".TwoMode");
        }
    }

    /**
     * Called once while the total bar is set up and again for each refresh broadcast sent for this
     * work step.
     */
    protected abstract void refreshTotalInfo();
}
