package net.fentalio.vsfa.v101v.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Business trip (KQ04) as zhangsan: a pending trip, stored with its position, is edited from the list and saved again. */
@RunWith(RobolectricTestRunner.class)
public class BusinessTripEditJobTest extends AttendanceJobs {
    @Test
    public void anEditedTripKeepsItsPosition() throws Exception {
        // zhangsan's pending trip of yesterday, located, which the login's sync brings
        sServer.putRow("MS18_OfficeRecord", AppStartTest.row("TID", "5d2c8e41-7a3b-4f96-b1e0-3c9d7f2a6b18", "AccountID", "2acd7c33-f812-548a-b532-2e8a8b89a10c",
                "PersonID", "02b79dcd-904a-529f-acb5-3dadc8403bb0", "PersonName", "张三", "OfficeTypeKey", "01", "ApprovalStatus", "0",
                "StartDateTime", day(-1, "yyyy-MM-dd") + " 09:00:00 000", "EndDateTime", day(1, "yyyy-MM-dd") + " 18:00:00 000",
                "RecordDateTime", day(-1, "yyyy-MM-dd") + " 08:30:00 000", "Remark", "dealer visit",
                "LNG", "121.4655", "LAT", "31.2319", "Accuracy", "8.0", "Location", "上海市黄浦区南京东路", "IsDelete", "0"));
        Activity list = clickTile(openWorkTile("zhangsan", AttendanceMenuActivity.class), ApplyForLeaveOnBusinessListActivity.class);
        AppStartTest.layOut(list, 1920);
        AppStartTest.tapDrawnRow((ListView) list.findViewById(R.id.lv_attenceList), 0);
        Activity view = follow(list);
        AppStartTest.layOut(view, 1920);
        AppStartTest.tap(view.findViewById(R.id.btnRight));
        Activity edit = follow(view);
        AppStartTest.layOut(edit, 1920);
        AppStartTest.tap(edit.findViewById(R.id.btnRight));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(edit.isFinishing());
        // the edit replaces the trip: the new row has the stored position, not none
        String tid = DBHelper.getStringByArgs("SELECT TID FROM MS18_OfficeRecord WHERE Remark = ? AND IsDelete = 0", "dealer visit");
        assertEquals("121.4655 31.2319 8.0 上海市黄浦区南京东路", DBHelper.getStringByArgs("SELECT LNG || ' ' || LAT || ' ' || Accuracy || ' ' || Location FROM MS18_OfficeRecord WHERE TID = ?", tid));
        assertTrue(uploaded("MS18_OfficeRecord", tid));
    }
}
