package net.fentalio.vsfa.v101v.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.fentalio.framework.db.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Field depart and arrive sign-in (KQ05/KQ06) from the launcher as zhangsan. */
@RunWith(RobolectricTestRunner.class)
// Real bitmaps, so the photo panel decodes the camera's photo as a device does.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FieldSignInJobTest extends AttendanceJobs {
    @Test
    public void fieldArrivalIsLinkedToTheDepartureAndBothAreQueued() throws Exception {
        Activity menu = openWorkTile("zhangsan", AttendanceMenuActivity.class);
        signFromList(menu, DepartSignInListActivity.class);
        signFromList(menu, ArrivedSignInListActivity.class);
        Object depart = DBHelper.getScalar("SELECT TID FROM MS45_VacationSign WHERE AttendanceType = '0'", new Object[0]);
        assertEquals(depart, DBHelper.getScalar("SELECT SignInID FROM MS45_VacationSign WHERE AttendanceType = '1'", new Object[0]));
        assertTrue(uploaded("MS45_VacationSign", depart));
        assertTrue(photoUploaded(depart));
        assertTrue(photoUploaded(DBHelper.getScalar("SELECT TID FROM MS45_VacationSign WHERE AttendanceType = '1'", new Object[0])));
    }
}
