package net.fentalio.vsfa.v101v.attendance;

import static org.junit.Assert.assertTrue;

import net.fentalio.framework.db.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Business trip (KQ04) from the launcher as zhangsan. */
@RunWith(RobolectricTestRunner.class)
public class BusinessTripJobTest extends AttendanceJobs {
    @Test
    public void businessTripIsSavedAndQueued() throws Exception {
        applyFromList(ApplyForLeaveOnBusinessListActivity.class);
        String tid = String.valueOf(DBHelper.getScalar("SELECT TID FROM MS18_OfficeRecord WHERE Remark = 'family'", new Object[0]));
        assertTrue(uploaded("MS18_OfficeRecord", tid));
    }
}
