/*
 * Lists unplanned customers and reorders them by distance once a valid location arrives.
 * getEntitys loads the entities requested with "02" and records their count, which
 * reportCustomerCount then shows as the only visible counter. Sorting runs in a background task
 * that locks the list. The adapter is refreshed on the UI thread afterward, even if sorting threw.
 */
package net.fentalio.vsfa.v103v.todayvisit;

import android.view.View;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class CustomerListFragment_UnPlanned extends CustomerListFragment_Planned {
    protected int mCustomerCount;
    @Override
    protected List<TodayVisitItemEntity> getEntitys() {
        List<TodayVisitItemEntity> entities = new TodayVisitItemEntity.Dao(this.getActivity()).getUnPlanedEntitys("02");
        // Kept so reportCustomerCount can show the size of the last loaded list; it stays 0 before
        // any load.
        mCustomerCount = entities.size();
        return entities;
    }

    @Override
    protected void reportCustomerCount() {
        // All four counters are hidden first, and then only the total is shown again.
        txv_计划数量.setVisibility(View.GONE);
        txv_拜访数量.setVisibility(View.GONE);
        txv_未配送数量.setVisibility(View.GONE);
        txv_总数量.setVisibility(View.GONE);

        txv_总数量.setVisibility(View.VISIBLE);
        txv_总数量.setText(getString(R.string.label_total_customer_count,NumberUtils.getInt(mCustomerCount)));
    }

    @Override
    protected void onReceivedValidLocationAndSort(final List<TodayVisitItemEntity> mEntitys, final BaseAdapterEx innerAdapter) {
        LogEx.i(this.getClass().getSimpleName(),"onReceivedValidLocationAndSort","start",mEntitys.size());
        new ParallelAsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... params) {
            try{
                // Locks on the list itself, so other code synchronizing on the same list never
                // sees it half sorted.
                synchronized (mEntitys) {
                    Collections.sort(mEntitys, new Comparator<TodayVisitItemEntity>() {
                        // Read once when the comparator is built, so the whole sort uses one
                        // snapshot of the last visit state.
                        final String lastCustomerId = mLastVisitState.getLastVisitCustomerID();
                        final boolean isOutLine = mLastVisitState.getLastVisitCustomerIsOutLine();
                        @Override
                        public int compare(TodayVisitItemEntity entity1, TodayVisitItemEntity entity2) {
                            // When the last visit is flagged out-of-line, that customer sorts
                            // before every other one. When both or neither entity match it,
                            // distance decides.
                            if (isOutLine) {
                                if (entity1.getCustomerID().equals(lastCustomerId) && !entity2.getCustomerID().equals(lastCustomerId)) {
                                    return -1;
                                } else if (entity2.getCustomerID().equals(lastCustomerId) && !entity1.getCustomerID().equals(lastCustomerId)) {
                                    return 1;
                                }
                            }
                            // Distances sort in ascending order, with -1 treated as
                            // Double.MAX_VALUE. For example, 5.0, -1 and 2.0 come out as 2.0, 5.0,
                            // -1, and two -1 values compare equal.
                            double d1 = entity1.getDistance(), d2 = entity2.getDistance();
                            if (d1 == d2) {
                                return 0;
                            } else {
                                // a distance of -1 means unknown and sorts last
                                return (d1 == -1.0 ? Double.MAX_VALUE : d1) >
                                        (d2 == -1.0 ? Double.MAX_VALUE : d2) ? 1 : -1;
                            }
                        }
                    });
                }
                LogEx.i(getClass().getSimpleName(),"onReceivedValidLocationAndSort","sort finished");
            } catch (Exception e) {
                // Errors are only logged; returning null afterward still lets onPostExecute
                // refresh the adapter.
                LogEx.e(CustomerListFragment_UnPlanned.class.getSimpleName(),e);
            }
                return null;
        }
            @Override
            protected void onPostExecute(Void ignore) {
                innerAdapter.refresh();
            }
        }.execute();
    }

}
