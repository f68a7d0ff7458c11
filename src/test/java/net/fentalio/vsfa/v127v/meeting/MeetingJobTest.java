package net.fentalio.vsfa.v127v.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Work tab's meeting centre tile opens the server's H5 meeting page; its "record" call opens the recording screen. */
@RunWith(RobolectricTestRunner.class)
public class MeetingJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AttendanceJobs.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AttendanceJobs.stopServer();
    }

    @Test
    public void meetingCentreOpensTheServersMeetingPageAndStartsRecording() throws Exception {
        MeetingLauncher3Activity meeting = (MeetingLauncher3Activity) AttendanceJobs.openWorkTile("zhangsan", MeetingLauncher3Activity.class);
        WebView web = ((WebLayout) meeting.findViewById(R.id.webLayout)).getWebView("test");
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.contains("/H5/Module/Meeting/Meeting.dist/#/pages/meeting/index"));

        Object bridge = shadowOf(web).getJavascriptInterface("azyk");
        bridge.getClass().getMethod("startRecording", String.class, String.class).invoke(bridge, "m419", "t217");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MorningMeetingAddActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("m419", started.getStringExtra("Ms419Id"));
    }
}
