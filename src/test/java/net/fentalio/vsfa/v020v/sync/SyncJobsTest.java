package net.fentalio.vsfa.v020v.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.sylatia.datasync2.SyncFullWorkThread;
import com.sylatia.datasync2.SyncTaskManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The sync jobs against the stand-in backend: full sync, record upload, photo upload, sync screen. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    @Rule
    public final StandInBackend backend = new StandInBackend();

    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timeout");
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private static String status(String taskId) {
        return SyncTaskManager.getTaskStatus(taskId);
    }

    /** A message read on the phone: its recipient row is queued for upload under the given task. */
    private static String readMessage() {
        String tid = DBHelper.getString("select TID from RS22_Message_Recipient limit 1");
        DBHelper.execSQLByArgs("update RS22_Message_Recipient set IsReceived = 1, ReceivedDateTime = ?1 where TID = ?2", "2024-03-01 10:00:00", tid);
        SyncTaskManager.createUploadData(tid, "RS22_Message_Recipient", tid);
        SyncService.startUploadDataService(VSfaApplication.getInstance(), "Message", tid, false);
        return tid;
    }

    @Test
    public void firstFullSyncFillsTheLocalTables() throws Exception {
        backend.loginForSync();
        Robolectric.buildService(SyncFullService.class).create().startCommand(0, 1);
        await(() -> "2".equals(DBHelper.getString("select f_status from t_sync_task_record where f_sync_type = '4'")));
        assertEquals("3", DBHelper.getString("select count(0) from MS07_Customer"));
        assertEquals("13", DBHelper.getString("select count(0) from SMS07_SystemMenu"));
        assertEquals("20", DBHelper.getString("select S.Quantity from MS33_Stock S"
                + " inner join MS10_Warehouse W on W.TID = S.WarehouseID and W.IsVehicle = 1"
                + " inner join MS06_Product P on P.TID = S.ProductID and P.ProductNumber = 'P001'"));
    }

    @Test
    public void savedRecordIsUploadedAndSeenByTheServer() throws Exception {
        backend.loginForSync();
        new SyncFullWorkThread(VSfaApplication.getInstance(), true, null).run();
        String tid = readMessage();
        SyncFullWorkThread.uploadData(VSfaApplication.getInstance(), null);
        assertEquals("2", status(tid));
        assertTrue(backend.server.getUploadedRows("RS22_Message_Recipient").stream()
                .anyMatch(r -> tid.equals(r.get("TID")) && "1".equals(r.get("IsReceived"))));
    }

    @Test
    public void photoIsUploadedInChunks() throws Exception {
        backend.loginForSync();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] photo = new byte[70000];//three 32K blocks
        new Random(1).nextBytes(photo);
        File file = new File(VSfaConfig.getImageSDFolderPath() + "proof/p1.jpg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), photo);
        SyncTaskManager.createUploadImage("T1", "proof/p1.jpg");
        SyncService.startUploadImageService(VSfaApplication.getInstance(), "Proof_photo", "T1", "0", false);
        new SyncFullWorkThread(VSfaApplication.getInstance(), false, null).run();
        assertEquals("2", SyncTaskManager.getTaskStatusOfImage("T1"));
        assertArrayEquals(photo, backend.server.getUploadedFile("proof/p1.jpg"));
    }

    @Test
    public void syncScreenRetriesAFailedUpload() throws Exception {
        backend.loginForSync();
        new SyncFullWorkThread(VSfaApplication.getInstance(), true, null).run();
        SyncTaskManager.getSyncState().getSyncRequest().setToken("expired");
        String tid = readMessage();
        SyncFullWorkThread.uploadData(VSfaApplication.getInstance(), null);
        assertEquals("3", status(tid));

        backend.loginForSync();
        SyncTaskManagerActivity activity = Robolectric.buildActivity(SyncTaskManagerActivity.class).setup().visible().get();
        ListView uploads = activity.findViewById(R.id.task_list);
        View retry = uploads.getAdapter().getView(0, null, uploads).findViewById(R.id.btnExecute);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        await(() -> "2".equals(status(tid)));
    }
}
