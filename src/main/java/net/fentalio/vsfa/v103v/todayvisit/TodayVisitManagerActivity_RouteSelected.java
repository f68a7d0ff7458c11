/*
 * Variant of TodayVisitManagerActivity whose pager has two pages, a route-selected customer list
 * and then an unplanned customer list, built once and cached.
 */
package net.fentalio.vsfa.v103v.todayvisit;

import java.util.ArrayList;

public class TodayVisitManagerActivity_RouteSelected extends TodayVisitManagerActivity {

    @Override
    protected ArrayList<Class<?>> getStepFragmentClasses() {
        if(mStepFragmentClasses == null) {
            mStepFragmentClasses = new ArrayList<>();
            mStepFragmentClasses.add(CustomerListFragment_RouteSelected.class);
            mStepFragmentClasses.add(CustomerListFragment_UnPlanned.class);
        }
        return mStepFragmentClasses;
    }

}
