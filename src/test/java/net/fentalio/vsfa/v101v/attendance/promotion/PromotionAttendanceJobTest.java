package net.fentalio.vsfa.v101v.attendance.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Promoter attendance (CXYKQ) from the launcher as zhangsan: today's planned store and shift are taken, located, with a photo. */
@RunWith(RobolectricTestRunner.class)
// Real bitmaps, so the photo panel decodes the camera's photo as a device does.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromotionAttendanceJobTest extends AttendanceJobs {
    @Test
    public void aSignInAtTodaysPlannedStoreIsSavedAndUploaded() throws Exception {
        Activity today = openWorkTile("zhangsan", PromotionAttendanceTodayRecordActivity.class);
        today.findViewById(R.id.btnSignIn).performClick();
        PromotionAttendanceActivity sign = (PromotionAttendanceActivity) follow(today);
        TextView place = sign.findViewById(R.id.txvShowLocation);
        gpsFixes(() -> place.getText().length() > 0);

        takePhotoThroughThePanel(sign, sign.findViewById(R.id.gridView1));
        sign.findViewById(R.id.btnRight).performClick();
        idle();
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), sign.isFinishing());

        // the store of today's plan (seed MS207)
        assertEquals("2aa1117d-50d3-5001-92e2-a9c6358caf2c", DBHelper.getScalar("SELECT CustomerID FROM MS209_PromotionAttendance WHERE AttendanceType = '0'", new Object[0]));
        Object tid = DBHelper.getScalar("SELECT TID FROM MS209_PromotionAttendance WHERE AttendanceType = '0'", new Object[0]);
        assertTrue(uploaded("MS209_PromotionAttendance", tid));
        assertTrue(photoUploaded(tid));
    }
}
