package net.fentalio.vsfa.v100v.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sylatia.datasync2.SyncTestApp;

import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The inbox rules the message jobs rest on (the screens wait for the app's shell in the build):
 * a type lists its messages still valid now, newest first; opening one marks the account's copy read
 * once, so the unread count drops and its read state is uploaded only the first time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncTestApp.class)
public class MessageInboxRulesTest {
    private static final String ME = "acc-1";

    private static void message(String tid, String type, String start, String end, String recipientTid, String account, int received) {
        DBHelper.execSQLByArgs("INSERT INTO MS40_Message (TID, Title, MessageTypeKey, StartDate, EndDate, IsDelete) VALUES (?, ?, ?, ?, ?, 0)",
                tid, "title " + tid, type, start, end);
        DBHelper.execSQLByArgs("INSERT INTO RS22_Message_Recipient (TID, MessageID, AccountID, IsReceived, IsDelete) VALUES (?, ?, ?, ?, 0)",
                recipientTid, tid, account, received);
    }

    @Test
    public void aTypeListsItsValidMessagesAndOpeningOneReadsItOnce() {
        String now = "2024-06-01 10:00:00 000";
        message("m-old", "1", "2024-05-01 00:00:00", "2099-12-31 00:00:00", "r-old", ME, 1);
        message("m-new", "1", "2024-05-20 00:00:00", "2099-12-31 00:00:00", "r-new", ME, 0);
        message("m-expired", "1", "2024-01-01 00:00:00", "2024-02-01 00:00:00", "r-expired", ME, 0);
        message("m-other-type", "2", "2024-05-21 00:00:00", "2099-12-31 00:00:00", "r-other", ME, 0);

        List<MS40_MessageEntity> titles = new MS40_MessageEntity.Dao(RuntimeEnvironment.getApplication()).getTitleList("1", now.substring(0, 20));
        assertEquals(2, titles.size());
        assertEquals("m-new", titles.get(0).getTID());
        assertEquals("m-old", titles.get(1).getTID());
        assertEquals("0", DBHelper.getScalar(R.string.getCodeofIsRead, "m-new"));
        assertEquals(2, Utils.obj2int(DBHelper.getScalar(R.string.getUnReadMessageNumber, ME, now), 0));

        // MessageDetailActivity: the recipient row to upload is read before the message is marked read.
        assertEquals("r-new", DBHelper.getScalar(R.string.sql_get_recipient_message_is_reand_id, "m-new"));
        DBHelper.execSQL(R.string.updateStaueOfRead, "m-new", ME);
        assertEquals("1", DBHelper.getScalar(R.string.getCodeofIsRead, "m-new"));
        assertEquals(1, Utils.obj2int(DBHelper.getScalar(R.string.getUnReadMessageNumber, ME, now), 0));
        assertNull(DBHelper.getScalar(R.string.sql_get_recipient_message_is_reand_id, "m-new"));
    }
}
