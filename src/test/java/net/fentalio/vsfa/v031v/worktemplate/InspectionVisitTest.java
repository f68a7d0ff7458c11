package net.fentalio.vsfa.v031v.worktemplate;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.type04.WorkType04MainVisitActivity;
import net.fentalio.vsfa.v031v.worktemplate.type04.WorkType04OnLineFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** 门店检核 (template 04): the stores around the user's fix come from the server (online tab), it is inspected through the template's steps. */
@RunWith(RobolectricTestRunner.class)
public class InspectionVisitTest extends TemplateJobs {
    @Test
    public void aNearbyStoreIsInspectedAndTheWorkRecordUploaded() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WorkType04MainVisitActivity main = (WorkType04MainVisitActivity) openTemplate("门店检核");
        WorkType04OnLineFragment online = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof WorkType04OnLineFragment) online = (WorkType04OnLineFragment) f;
        ListView lv = online.getView().findViewById(R.id.listView);
        // The locating dialog starts when its window gains focus, which Robolectric does not report by itself.
        android.app.Dialog picker = null;
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) if (d instanceof net.fentalio.framework.gps.ValidLocationPicker) picker = d;
        picker.onWindowFocusChanged(true);
        pump(500);
        for (int i = 0; i < 30 && lv.getAdapter().getCount() == 0; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // The device's WGS-84 fix; converted to BD-09 it lies by 好又多超市 (31.23, 121.47).
            fix.setLatitude(31.2319);
            fix.setLongitude(121.4655);
            fix.setAccuracy(8);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            Shadows.shadowOf(lm).simulateLocation(fix);
            pump(1000);
        }
        // Within the default 200 m radius, nearest first: 好又多超市 and 李四's 惠民便利店 (110 m); the other stores are over a kilometre away.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("2aa1117d-50d3-5001-92e2-a9c6358caf2c", ((net.fentalio.vsfa.v102v.customer.CustomerEntity) lv.getAdapter().getItem(0)).getTID());
        AppStartTest.layOut(main, 1920);
        AppStartTest.tapDrawnRow(lv, 0);
        pump(1000);
        String id = finishVisit((WorkStepManagerActivity) next(main));
        assertEquals("c9e56c7f-ef9c-5524-8740-6dfd0d172cf8", DBHelper.getStringByArgs("SELECT WorkTemplateID FROM MS140_WorkRecord WHERE TID = ?", id));
        assertEquals("2aa1117d-50d3-5001-92e2-a9c6358caf2c", DBHelper.getStringByArgs("SELECT CustomerID FROM MS140_WorkRecord WHERE TID = ?", id));
    }
}
