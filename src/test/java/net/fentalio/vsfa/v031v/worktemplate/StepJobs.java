package net.fentalio.vsfa.v031v.worktemplate;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;

/** What the template step tests share: the pick-a-customer visit opened on its first customer, and a step of it shown. */
public abstract class StepJobs extends TemplateJobs {
    /** From the launcher to 自选拜访's step host for the list's first customer (好又多超市). */
    public static WorkStepManagerActivity openPickCustomerVisit() throws Exception {
        Activity list = openTemplate("自选拜访");
        AppStartTest.layOut(list, 1920);
        AppStartTest.tapDrawnRow(list.findViewById(R.id.listView), 0);
        pump(1000);
        return (WorkStepManagerActivity) next(list);
    }

    /** Pages the host until the step of this class is the current page (an offscreen page's fragment exists before); returns its fragment. */
    public static <T extends Fragment> T showStep(WorkStepManagerActivity work, Class<T> type) throws Exception {
        ViewPager pager = work.findViewById(R.id.viewPager1);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            pump(500);
            for (Fragment f : work.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null && type.isAssignableFrom(work.getWorkStepConfigList().get(i).ClassType)) return type.cast(f);
        }
        throw new AssertionError("no step " + type.getSimpleName());
    }

    public static String finishVisit(WorkStepManagerActivity work) throws Exception {
        return TemplateJobs.finishVisit(work);
    }

    public static boolean uploadedRow(String table, String tid) throws Exception {
        return TemplateJobs.uploadedRow(table, tid);
    }
}
