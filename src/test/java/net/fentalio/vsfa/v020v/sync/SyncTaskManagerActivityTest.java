package net.fentalio.vsfa.v020v.sync;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.sylatia.datasync2.StandInBackend;
import com.sylatia.datasync2.SyncFullWorkThread;
import com.sylatia.datasync2.SyncTaskManager;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The sync screen: a refused upload shows in the upload queue with its retry button, which uploads it. */
@RunWith(RobolectricTestRunner.class)
public class SyncTaskManagerActivityTest {
    @Rule
    public final StandInBackend backend = new StandInBackend();

    @Test
    public void retryButtonUploadsAFailedTask() throws Exception {
        backend.loginForSync();
        new SyncFullWorkThread(VSfaApplication.getInstance(), true, null).run();
        SyncTaskManager.getSyncState().getSyncRequest().setToken("expired");
        String tid = DBHelper.getString("select TID from RS22_Message_Recipient limit 1");
        DBHelper.execSQLByArgs("update RS22_Message_Recipient set IsReceived = 1, ReceivedDateTime = ?1 where TID = ?2", "2024-03-01 10:00:00", tid);
        SyncTaskManager.createUploadData(tid, "RS22_Message_Recipient", tid);
        SyncService.startUploadDataService(VSfaApplication.getInstance(), "Message", tid, false);
        SyncFullWorkThread.uploadData(VSfaApplication.getInstance(), null);
        assertEquals("3", SyncTaskManager.getTaskStatus(tid));

        backend.loginForSync();
        SyncTaskManagerActivity activity = Robolectric.buildActivity(SyncTaskManagerActivity.class).setup().visible().get();
        ListView uploads = activity.findViewById(R.id.task_list);
        View retry = uploads.getAdapter().getView(0, null, uploads).findViewById(R.id.btnExecute);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        for (long end = System.currentTimeMillis() + 30000; !"2".equals(SyncTaskManager.getTaskStatus(tid)); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("upload not retried");
            ShadowLooper.idleMainLooper();
        }
    }
}
