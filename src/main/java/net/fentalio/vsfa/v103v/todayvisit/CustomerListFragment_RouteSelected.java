/*
 * Supplies the visit list for the single route chosen for today, looking its customers up by that
 * route's ID. The ID comes from stored state, or from a database query on today's route use
 * records when state holds none, or from the fragment argument when both are blank. getEntitys
 * fails if no ID is found. State lives in a static soft reference to an InnerState that is rebuilt
 * from the application context whenever it has been cleared, so the stored values carry over
 * rather than the object.
 */
package net.fentalio.vsfa.v103v.todayvisit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;

import java.lang.ref.SoftReference;
import java.util.List;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class CustomerListFragment_RouteSelected extends CustomerListFragment_Planned implements AdapterView.OnItemClickListener {
    public static final String EXTRA_KEY_STR_SELECTED_ROUTE_ID = "选择的当日需要拜访的路线ID";
    public static final String EXTRA_KEY_STR_SELECTED_ROUTE_NAME = "选择的当日需要拜访的路线NAME";

    @Override
    protected List<TodayVisitItemEntity> getEntitys() {
        // Throws rather than querying with a blank ID; an ID made only of whitespace counts as
        // missing.
        String selectedTodayRouteID = getState().getTodaySelectedRouteId();
        if(TextUtils.isEmptyOrOnlyWhiteSpace(selectedTodayRouteID)){
            throw new RuntimeException("线路拜访时未确定当天的线路ID【理论不会出现】");
        }
        return new TodayVisitItemEntity.Dao(this.getActivity()).getTodayVisitCustomerListDetailByRouteId(selectedTodayRouteID);
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The argument is stored only when state and the database fallback both give a blank ID.
        // It is stored before delegating to the parent, so any later getEntitys call reads it from
        // state.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getState().getTodaySelectedRouteId())) {
            getState().setTodaySelectedRouteId(getArguments().getString(EXTRA_KEY_STR_SELECTED_ROUTE_ID));
        }
        return super.onCreateViewEx(inflater,container, savedInstanceState);
    }


    private static SoftReference<InnerState> mState = null;

    /**
     * Static and shared by every instance. When the garbage collector has cleared the soft
     * reference, a fresh InnerState is built on the application context and reads the same stored
     * keys.
     */
    public static InnerState getState(){
        InnerState state = mState == null ? null : mState.get();
        if (state == null) {
            state = new InnerState(VSfaApplication.getInstance());
            mState = new SoftReference<>(state);
        }
        return state;
    }

    public static class InnerState extends BaseState {

        /**
         * Every InnerState uses this directory, and clearAll wipes it through
         * BaseState.clearStateDir.
         */
        private static String dirName = "routeSelectedState";

        public static void clearAll(Context context) {
            BaseState.clearStateDir(context, dirName);
        }

        public InnerState(Context context) {
            super(context, dirName, "RouteSelected");
        }

        private String getTodayDateString(String key) {
            return getString("TodayDateString" + key, "");
        }

        public String getTodaySelectedRouteId() {
            String value = getString("SelectedRouteIdToday", "");
            // A stored value wins without touching the database, so a stored "R1" returns "R1".
            // Only an empty stored value runs the query, which matches the first ten characters of
            // VisitDate against the current date-time among undeleted records with no
            // WorkTemplateID. The query result is not written back.
            return value.equals("") ? DBHelper.getStringByArgs("SELECT RouteID FROM MS169_RouteUseRecord WHERE IsDelete=0 AND (WorkTemplateID isnull Or WorkTemplateID == '') AND date(substr(VisitDate, 1, 10)) = date(substr(?1, 1, 10))", new String[]{VSfaInnerClock.getCurrentDateTime4DB()}) : value;
        }

        public void setTodaySelectedRouteId(String routeId) {
            // Commits at once so that an InnerState rebuilt later sees the value.
            putString("SelectedRouteIdToday", routeId).commit();
        }

        public boolean isHadSelectedRouteToday(String key) {
            return getTodayDateString(key).contains(VSfaInnerClock.getCurrentYMD());
        }

        private void setTodayDateString(String key, String todayDateString) {
            putString("TodayDateString" + key, todayDateString).commit();
        }
    }
}
