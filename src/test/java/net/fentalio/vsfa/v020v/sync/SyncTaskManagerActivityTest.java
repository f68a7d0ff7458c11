package net.fentalio.vsfa.v020v.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.sylatia.datasync2.SyncFullWorkThread;
import com.sylatia.datasync2.SyncRequest;
import com.sylatia.datasync2.SyncTaskManager;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The sync screen from the More tab: an upload the server refused shows in the upload queue with its retry button, which uploads it. */
@RunWith(RobolectricTestRunner.class)
public class SyncTaskManagerActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AttendanceJobs.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AttendanceJobs.stopServer();
    }

    @Test
    public void retryButtonUploadsAFailedTask() throws Exception {
        Activity main = net.fentalio.vsfa.AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        SyncRequest session = SyncTaskManager.getSyncState().getSyncRequest();
        String token = session.getToken();
        session.setToken("expired");
        String tid = DBHelper.getString("select TID from RS22_Message_Recipient limit 1");
        DBHelper.execSQLByArgs("update RS22_Message_Recipient set IsReceived = 1, ReceivedDateTime = ?1 where TID = ?2", "2024-03-01 10:00:00", tid);
        SyncTaskManager.createUploadData(tid, "RS22_Message_Recipient", tid);
        SyncService.startUploadDataService(VSfaApplication.getInstance(), "Message", tid, false);
        SyncFullWorkThread.uploadData(VSfaApplication.getInstance(), null);
        assertEquals("3", SyncTaskManager.getTaskStatus(tid));
        // the upload the service was started for has run just above
        while (org.robolectric.Shadows.shadowOf(VSfaApplication.getInstance()).getNextStartedService() != null) ;
        session.setToken(token);

        main.findViewById(R.id.rbtnMore).performClick();
        AttendanceJobs.idle();
        ListView more = main.findViewById(R.id.listView);
        for (int i = 0; i < more.getAdapter().getCount(); i++) {
            if (((MenuItem) more.getAdapter().getItem(i)).NameResId == R.string.label_asny_data) CustomerJobs.tapDrawnRow(main.getWindow(), more, i);
        }
        SyncTaskManagerActivity activity = (SyncTaskManagerActivity) AttendanceJobs.follow(main);
        ListView uploads = activity.findViewById(R.id.task_list);
        View retry = CustomerJobs.drawnRow(activity.getWindow(), uploads, 0).findViewById(R.id.btnExecute);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertTrue(retry.isShown());
        retry.performClick();
        for (long end = System.currentTimeMillis() + 30000; !"2".equals(SyncTaskManager.getTaskStatus(tid)); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("upload not retried");
            ShadowLooper.idleMainLooper();
        }
    }
}
