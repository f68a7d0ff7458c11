package net.fentalio.vsfa.v102v.customer.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobsTest;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.Calendar;

/** 客户列表(W:MD01):我的客户,本地搜索,筛选(新增日期)与重置。 */
@RunWith(RobolectricTestRunner.class)
public class CustomerListActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void showsMyCustomersAndFiltersByName() throws Exception {
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("TID", "4d2b7e10-3c5a-4f8e-9b61-0a7c2e5d8f31", "LesseeCMKey", "EnableCusListFilterAddDate", "LesseeCMValue", "1", "Belong", "1", "IsDelete", "0"));
        CustomerListActivity list = CustomerJobs.openTile("zhangsan", CustomerListActivity.class);
        pump(2000);
        ListView lv = list.findViewById(android.R.id.list);
        assertEquals(5, lv.getAdapter().getCount());

        ((TextView) list.findViewById(R.id.edtSearch)).setText("联华");
        pump(1500);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("联华便利店", ((TextView) CustomerJobs.drawnRow(list.getWindow(), lv, 0).findViewById(R.id.txvCustomerName)).getText().toString());
        assertTrue(((TextView) list.findViewById(R.id.txvTitle)).getText().toString().endsWith("(1/5)"));

        // Filter: added from tomorrow lists none; Reset then Sure lists every store again.
        ((TextView) list.findViewById(R.id.edtSearch)).setText("");
        pump(1500);
        AppStartTest.layOut(list, 1920);
        AppStartTest.tap(list.findViewById(R.id.imgBtnFiltrate));
        Dialog search = ShadowDialog.getLatestDialog();
        AppStartTest.layOut(search.getWindow(), 1920);
        AppStartTest.tap(search.findViewById(R.id.txvStartDate));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        ((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        AppStartTest.layOut(picker.getWindow(), 1920);
        AppStartTest.tap(picker.getButton(AlertDialog.BUTTON_POSITIVE));
        AppStartTest.tap(search.findViewById(R.id.btnSure));
        pump(1500);
        assertEquals(0, lv.getAdapter().getCount());
        AppStartTest.layOut(list, 1920);
        AppStartTest.tap(list.findViewById(R.id.imgBtnFiltrate));
        AppStartTest.layOut(search.getWindow(), 1920);
        AppStartTest.tap(search.findViewById(R.id.btnReset));
        assertEquals("", ((TextView) search.findViewById(R.id.txvStartDate)).getText().toString());
        AppStartTest.tap(search.findViewById(R.id.btnSure));
        pump(1500);
        assertEquals(5, lv.getAdapter().getCount());

        // A start date turned three days back on the day wheel of the empty field lists the store added that day
        // (未通过小卖部, ${today-3} 10:00) and the one added after it (新开便利店, ${today-1}).
        AppStartTest.layOut(list, 1920);
        AppStartTest.tap(list.findViewById(R.id.imgBtnFiltrate));
        AttendanceJobsTest.pickDay(R.id.txvStartDate, -3);
        Calendar day = VSfaInnerClock.getCurrentCalendar();
        day.add(Calendar.DAY_OF_YEAR, -3);
        assertEquals(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", day), ((TextView) search.findViewById(R.id.txvStartDate)).getText().toString());
        AppStartTest.tap(search.findViewById(R.id.btnSure));
        pump(1500);
        AppStartTest.layOut(list, 1920);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("新开便利店", ((TextView) CustomerJobs.drawnRow(list.getWindow(), lv, 0).findViewById(R.id.txvCustomerName)).getText().toString());
        assertEquals("未通过小卖部", ((TextView) CustomerJobs.drawnRow(list.getWindow(), lv, 1).findViewById(R.id.txvCustomerName)).getText().toString());
    }
}
