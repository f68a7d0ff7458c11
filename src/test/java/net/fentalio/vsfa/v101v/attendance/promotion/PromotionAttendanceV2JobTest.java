package net.fentalio.vsfa.v101v.attendance.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Promoter attendance 2 (CXYKQ02) from the launcher as zhangsan: the store is picked from the customer list, located, with a photo. */
@RunWith(RobolectricTestRunner.class)
// Real bitmaps, so the photo panel decodes the camera's photo as a device does.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromotionAttendanceV2JobTest extends AttendanceJobs {
    @Test
    public void aSignInAtThePickedStoreIsSavedAndUploaded() throws Exception {
        Activity today = openWorkTile("zhangsan", PromotionAttendanceTodayRecordV2Activity.class);
        today.findViewById(R.id.btnSignIn).performClick();
        Activity pick = follow(today);
        // The promoter stands at 好又多超市 (seed MS07 at 31.23, 121.47; the device's fix is converted to GCJ-02) and picks it.
        String store = "2aa1117d-50d3-5001-92e2-a9c6358caf2c";
        ListView customers = pick.findViewById(android.R.id.list);
        int row = 0;
        while (!store.equals(((CustomerEntity) customers.getAdapter().getItem(row)).getTID())) row++;
        CustomerJobs.tapDrawnRow(pick.getWindow(), customers, row);
        shadowOf(today).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        PromotionAttendanceActivity sign = (PromotionAttendanceActivity) follow(today);
        TextView place = sign.findViewById(R.id.txvShowLocation);
        gpsFixesAt(31.2319, 121.4654, () -> place.getText().length() > 0);

        takePhotoThroughThePanel(sign, sign.findViewById(R.id.gridView1));
        sign.findViewById(R.id.btnRight).performClick();
        idle();
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), sign.isFinishing());

        // A V2 sign-in stores no attendance type.
        Object tid = DBHelper.getScalar("SELECT TID FROM MS209_PromotionAttendance WHERE AttendanceType IS NULL", new Object[0]);
        assertEquals(store, DBHelper.getStringByArgs("SELECT CustomerID FROM MS209_PromotionAttendance WHERE TID = ?1", String.valueOf(tid)));
        assertTrue(uploaded("MS209_PromotionAttendance", tid));
        assertTrue(photoUploaded(tid));
    }
}
