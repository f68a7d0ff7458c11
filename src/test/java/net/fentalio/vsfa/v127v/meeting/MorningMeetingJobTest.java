package net.fentalio.vsfa.v127v.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Work tab's morning-meeting videos (ZHSP), from the launcher as zhangsan. */
@RunWith(RobolectricTestRunner.class)
public class MorningMeetingJobTest extends AttendanceJobs {
    /** A 5-second video from the camera is saved, uploaded with its file, and listed. */
    @Test
    public void aRecordedMorningMeetingIsUploadedAndListed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        MorningMeetingListActivity list = (MorningMeetingListActivity) openWorkTile("zhangsan", MorningMeetingListActivity.class);
        list.findViewById(R.id.btnAdd).performClick();
        MorningMeetingAddActivity add = (MorningMeetingAddActivity) follow(list);
        idle();
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        java.io.File video = new java.io.File(camera.getStringExtra(net.fentalio.opencamera.OpenCameraStartHelper.EXTRA_KEY_STR_OUTPUT_ABSOLUTE_PATH));
        video.getParentFile().mkdirs();
        byte[] bytes = new byte[50000];
        new java.util.Random(2).nextBytes(bytes);
        java.nio.file.Files.write(video.toPath(), bytes);
        long now = android.os.SystemClock.elapsedRealtime();
        shadowOf(add).receiveResult(camera, android.app.Activity.RESULT_OK, new Intent().putExtra("文件保存路径", video.getAbsolutePath())
                .putExtra("TakedVideoElapsedRealtimeStart", now - 5000).putExtra("TakedVideoElapsedRealtimeEnd", now));
        // on a phone's screen the play button shows under the video
        net.fentalio.vsfa.AppStartTest.layOut(add, 1920);
        android.view.View play = add.findViewById(R.id.btnOpen);
        AppStartTest.onScreen(play);
        add.findViewById(R.id.btnRight).performClick();
        idle();
        // the big-file warning: "upload now"
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(add.isFinishing());

        Object tid = net.fentalio.framework.db.DBHelper.getScalar("SELECT TID FROM MS444_MorningMeetVideo WHERE VideoSecondLength = '5'", new Object[0]);
        assertTrue(uploaded("MS444_MorningMeetVideo", tid));
        String url = net.fentalio.framework.db.DBHelper.getStringByArgs("SELECT VideoUrl FROM MS444_MorningMeetVideo WHERE TID = ?1", String.valueOf(tid));
        for (int i = 0; i < 50 && !"2".equals(com.sylatia.datasync2.SyncTaskManager.getTaskStatusOfImage(String.valueOf(tid))); i++) idle();
        org.junit.Assert.assertArrayEquals(bytes, sServer.getUploadedFile(url));

        // the list reloads (recreate) on the add screen's RESULT_OK
        MorningMeetingListActivity again = org.robolectric.Robolectric.buildActivity(MorningMeetingListActivity.class, list.getIntent()).setup().get();
        idle();
        net.fentalio.vsfa.v003v.component.RecyclerListView rows = again.findViewById(android.R.id.list);
        assertEquals(1, rows.getListAdapter().getCount());
    }
}
