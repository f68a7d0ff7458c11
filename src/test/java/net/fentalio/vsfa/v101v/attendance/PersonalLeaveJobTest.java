package net.fentalio.vsfa.v101v.attendance;

import static org.junit.Assert.assertTrue;

import net.fentalio.framework.db.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Personal leave (KQ03) from the launcher as zhangsan. */
@RunWith(RobolectricTestRunner.class)
public class PersonalLeaveJobTest extends AttendanceJobs {
    @Test
    public void personalLeaveIsSavedPendingAndQueued() throws Exception {
        applyFromList(ApplyForLeaveOnPersonalListActivity.class);
        String tid = String.valueOf(DBHelper.getScalar("SELECT TID FROM MS17_VacationRecord WHERE ApprovalStatus = '0' AND Remark = 'family'", new Object[0]));
        assertTrue(uploaded("MS17_VacationRecord", tid));
    }
}
