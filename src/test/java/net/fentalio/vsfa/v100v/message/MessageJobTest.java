package net.fentalio.vsfa.v100v.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The inbox from the Work tab's MS01 tile: a type with its unread count, the message listed once; reading the message clears it and uploads the read state. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AttendanceJobs.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AttendanceJobs.stopServer();
    }

    private static String unreadText(MessageTypeListActivity types) throws InterruptedException {
        ListView list = types.findViewById(R.id.listView);
        return ((TextView) CustomerJobs.drawnRow(types.getWindow(), list, 0).findViewById(R.id.txvMessageTime)).getText().toString();
    }

    @Test
    public void readingTheUnreadMessageClearsTheTypesCount() throws Exception {
        MessageTypeListActivity types = (MessageTypeListActivity) AttendanceJobs.openWorkTile("zhangsan", MessageTypeListActivity.class);
        assertEquals(types.getString(R.string.label_unread_msg_count, "1"), unreadText(types));

        ListView typeList = types.findViewById(R.id.listView);
        CustomerJobs.tapDrawnRow(types.getWindow(), typeList, 0);
        MessageListActivity messages = (MessageListActivity) AttendanceJobs.follow(types);
        ListView messageList = messages.findViewById(R.id.listView);
        // the message is listed once: the download gives the account only its own recipient rows (RS22)
        assertEquals(1, messageList.getAdapter().getCount() - messageList.getHeaderViewsCount() - messageList.getFooterViewsCount());
        CustomerJobs.tapDrawnRow(messages.getWindow(), messageList, messageList.getHeaderViewsCount());
        assertTrue(AttendanceJobs.follow(messages) instanceof MessageDetailActivity);

        types.onResumeNow();
        assertEquals(types.getString(R.string.label_unread_msg_count, "0"), unreadText(types));
        assertEquals("1", String.valueOf(DBHelper.getScalar("SELECT COUNT(*) FROM t_sync_task_record_detail WHERE f_table_name = 'RS22_Message_Recipient'", new Object[0])));
    }
}
