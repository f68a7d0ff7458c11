package net.fentalio.vsfa.v101v.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Clock out (KQ02) from the launcher as zhangsan. */
@RunWith(RobolectricTestRunner.class)
// Real bitmaps, so the photo panel decodes the camera's photo as a device does.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockOutJobTest extends AttendanceJobs {
    @Test
    public void clockOutWithoutASignInAddsTheMissingSignInAndShowsTodaysRecord() throws Exception {
        Activity menu = openWorkTile("zhangsan", AttendanceMenuActivity.class);
        SignOutActivity signOut = (SignOutActivity) clickTile(menu, SignOutActivity.class);
        gpsFixes(() -> signOut.isLocateSucceed);
        takePhotoThroughThePanel(signOut, signOut.findViewById(R.id.gridView1));
        signOut.findViewById(R.id.btnRight).performClick();
        idle();

        String tid = String.valueOf(DBHelper.getScalar("SELECT TID FROM MS16_Attendance WHERE AttendanceType = '1'", new Object[0]));
        assertEquals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), 36, tid.length());
        assertEquals(DBHelper.getScalar("SELECT TID FROM MS16_Attendance WHERE AttendanceType = '0' AND StatusKey = '04'", new Object[0]),
                DBHelper.getScalar("SELECT SignInID FROM MS16_Attendance WHERE AttendanceType = '1'", new Object[0]));
        assertTrue(uploaded("MS16_Attendance", tid));
        assertTrue(photoUploaded(tid));
        assertTrue(follow(signOut) instanceof SignOutReViewActivity);
        // Back on the sub-menu, the clock-out tile now opens today's record.
        boolean review = false;
        for (MenuItem item : ((AttendanceMenuActivity) menu).getMenuItems()) review |= item.ClassType == SignOutReViewActivity.class;
        assertTrue(review);
    }
}
