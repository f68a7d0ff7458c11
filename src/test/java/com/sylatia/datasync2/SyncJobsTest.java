package com.sylatia.datasync2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.google.gson.JsonObject;

import com.sylatia.datasync.DataManager;
import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.vsfa.ZstdHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** Download, upload and photo upload against the stand-in backend, and the retry of a failed task. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncTestApp.class)
public class SyncJobsTest {
    @Rule
    public final StandInBackend backend = new StandInBackend();

    private static BaseApplication app() {
        return BaseApplication.getInstance();
    }

    /** A message read on the phone: its recipient row is queued for upload as one task. */
    private static String readMessageAndQueueUpload() {
        String tid = DBHelper.getString("select TID from RS22_Message_Recipient limit 1");
        DBHelper.execSQLByArgs("update RS22_Message_Recipient set IsReceived = 1, ReceivedDateTime = ?1 where TID = ?2", "2024-03-01 10:00:00", tid);
        SyncTaskManager.createUploadData(tid, "RS22_Message_Recipient", tid);
        SyncTaskInfoDAO.saveOrUpdate(SyncTaskManager.newSyncTaskInfoEntity(tid, "Message", SyncTaskInfo.TASK_TYPE_OF_UPLOAD_DATA));
        return tid;
    }

    @Test
    public void firstFullSyncFillsTheLocalTables() throws Exception {
        backend.loginForSync();
        new SyncFullWorkThread(app(), true, null).run();
        assertEquals("2", DBHelper.getString("select f_status from t_sync_task_record where f_sync_type = '4'"));
        assertEquals("1", DBHelper.getString("select count(0) from MS07_Customer where CustomerNumber = 'C002'"));
        assertEquals("客户", DBHelper.getString("select MenuName from SMS07_SystemMenu where MenuUrl = 'MD01'"));
        assertEquals("20", DBHelper.getString("select S.Quantity from MS33_Stock S"
                + " inner join MS10_Warehouse W on W.TID = S.WarehouseID and W.IsVehicle = 1"
                + " inner join MS06_Product P on P.TID = S.ProductID and P.ProductNumber = 'P001'"));
        assertEquals("2024-01-01 09:00:00 000", DBHelper.getString("select AddDate from MS07_Customer where CustomerNumber = 'C001'"));
        assertNotEquals("1900-01-01", DBHelper.getString("select f_last_sync_time from t_sync_table_time where f_table_name = 'MS07_Customer'"));
    }

    @Test
    public void savedRecordIsUploadedWithZstdAndComesBackWithTheNextDownload() throws Exception {
        backend.loginForSync();
        new SyncFullWorkThread(app(), true, null).run();
        // as the app sets it up when CM01 EnableDataSyncWithZstd is on
        DataManager.getInstance().setBinaryDataOperations(new DataManager.BinaryDataOperations() {
            @Override
            public InputStream getByteArray4Download(byte[] bytes) {
                return ZstdHelper.getByteArray4Download(bytes);
            }

            @Override
            public byte[] getByteArray4Upload(byte[] bytes) {
                return ZstdHelper.getByteArray4Upload(bytes);
            }
        });
        try {
            String tid = readMessageAndQueueUpload();
            SyncFullWorkThread.uploadData(app(), null);
            assertEquals("2", SyncTaskManager.getTaskStatus(tid));
            assertTrue(backend.server.getUploadedRows("RS22_Message_Recipient").stream()
                    .anyMatch(r -> tid.equals(r.get("TID")) && "1".equals(r.get("IsReceived"))));

            DBHelper.execSQLByArgs("update RS22_Message_Recipient set IsReceived = 0 where TID = ?1", tid);
            SyncTaskManager.createDownloadDataTask(app(), "D1", "Message", SyncTaskProcessModes.None, null);
            assertEquals("2", SyncTaskManager.getTaskStatus("D1"));
            assertEquals("1", DBHelper.getStringByArgs("select IsReceived from RS22_Message_Recipient where TID = ?1", tid));
        } finally {
            DataManager.getInstance().setBinaryDataOperations(null);
        }
    }

    @Test
    public void readStateOfAnotherMessageTypeIsStillUploadedAfterOneTypesUpload() throws Exception {
        String message = "6f1c2d3e-4a5b-5c6d-8e7f-0a1b2c3d4e5f", recipient = "7a2b3c4d-5e6f-5a7b-9c8d-1e2f3a4b5c6d";
        backend.server.putRow("MS40_Message", Map.of("TID", message, "Title", "盘点通知", "MessageTypeKey", "2", "IsDelete", "0"));
        backend.server.putRow("RS22_Message_Recipient", Map.of("TID", recipient, "MessageID", message,
                "AccountID", "2acd7c33-f812-548a-b532-2e8a8b89a10c", "IsReceived", "0", "IsDelete", "0"));
        backend.loginForSync();
        new SyncFullWorkThread(app(), true, null).run();
        DBHelper.execSQLByArgs("update RS22_Message_Recipient set IsReceived = 1, ReceivedDateTime = ?1", "2024-03-01 10:00:00");
        // the list of type 1 uploads its read state, a later upload of all types the type-2 one
        new SyncMessageRecipientUploadThread(app(), "1").run();
        new SyncMessageRecipientUploadThread(app(), null).run();
        assertTrue(backend.server.getUploadedRows("RS22_Message_Recipient").stream()
                .anyMatch(r -> recipient.equals(r.get("TID")) && "1".equals(r.get("IsReceived"))));
        assertEquals("0", DBHelper.getString("select count(0) from RS22_Message_Recipient where ifnull(f_is_upload, 0) = 0"));
    }

    /** A 70000-byte photo (32K + 32K + the rest) saved as photos/proof/NAME.jpg and queued for upload under task NAME. */
    private static byte[] takePhotoAndQueueUpload(String name) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] photo = new byte[70000];
        new Random(1).nextBytes(photo);
        File file = new File(app().getFilesDir(), "photos/proof/" + name + ".jpg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), photo);
        SyncTaskManager.createUploadImage(name, "proof/" + name + ".jpg");
        SyncTaskInfo task = SyncTaskManager.newSyncTaskInfoEntity(name + SyncTaskManager.IMAGE_EXTEND, "Proof_photo", SyncTaskInfo.TASK_TYPE_OF_UPLOAD_IMAGE);
        task.setUploadImageChannel("0");
        SyncTaskInfoDAO.saveOrUpdate(task);
        return photo;
    }

    @Test
    public void photoIsUploadedInChunks() throws Exception {
        backend.loginForSync();
        byte[] photo = takePhotoAndQueueUpload("p1");
        new SyncFullWorkThread(app(), false, null).run();
        assertEquals("2", SyncTaskManager.getTaskStatusOfImage("p1"));
        assertArrayEquals(photo, backend.server.getUploadedFile("proof/p1.jpg"));
    }

    @Test
    public void interruptedPhotoUploadResumesAtTheSizeTheServerHas() throws Exception {
        JsonObject login = backend.loginForSync();
        byte[] photo = takePhotoAndQueueUpload("p2");
        String syncUrl = login.get("syncUrl").getAsString();
        NetUtils.post(syncUrl.replace("DataSync.ashx", "FileUploadHandler.ashx") + "?file=proof%2Fp2.jpg&action=uploadfile&offset=0&datalength=32768",
                Arrays.copyOf(photo, 32768), false);
        new SyncFullWorkThread(app(), false, null).run();
        assertEquals("2", SyncTaskManager.getTaskStatusOfImage("p2"));
        assertArrayEquals(photo, backend.server.getUploadedFile("proof/p2.jpg"));
    }

    @Test
    public void refusedUploadStaysFailedUntilRetriedAfterLogin() throws Exception {
        backend.loginForSync();
        new SyncFullWorkThread(app(), true, null).run();
        SyncTaskManager.getSyncState().getSyncRequest().setToken("expired");
        String tid = readMessageAndQueueUpload();
        SyncFullWorkThread.uploadData(app(), null);
        assertEquals("3", SyncTaskManager.getTaskStatus(tid));

        backend.loginForSync();
        SyncTaskInfo task = new SyncTaskInfoDAO(app()).getTask("select * from t_sync_task_record where f_id = ?1", tid);
        new SyncTaskProcessThread(app(), false, task, null).run();
        assertEquals("2", SyncTaskManager.getTaskStatus(tid));
    }
}
