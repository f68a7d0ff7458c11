package net.fentalio.vsfa.v101v.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.gps.ValidLocationPicker;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.LocationPickerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Official absence as zhangsan: a new record, its position picked on the form, is saved with that position. */
@RunWith(RobolectricTestRunner.class)
public class OfficialAbsenceJobTest extends AttendanceJobs {
    @Test
    public void thePickedPositionIsSaved() throws Exception {
        workTab("zhangsan");
        // No tile opens the list; it is started as a menu entry starts it.
        Activity list = Robolectric.buildActivity(OfficalAbsenceListActivity.class).setup().get();
        AppStartTest.layOut(list, 1920);
        AppStartTest.tap(list.findViewById(R.id.btnRight));
        Activity form = follow(list);
        AppStartTest.layOut(form, 1920);
        AppStartTest.tap(form.findViewById(R.id.tvabsence));
        idle();
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.lvSingleChoice);
        AppStartTest.layOut(ShadowDialog.getLatestDialog().getWindow(), 1920);
        CustomerJobs.tapDrawnRow(ShadowDialog.getLatestDialog().getWindow(), types, 0);
        assertTrue(((TextView) form.findViewById(R.id.tvabsence)).getText().length() > 0);
        pickLocation(form);
        // the end: today's date, then the time, each confirmed in its picker
        AppStartTest.layOut(form, 1920);
        AppStartTest.tap(form.findViewById(R.id.tv_endDate));
        for (int i = 0; i < 2; i++) {
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            AppStartTest.layOut(picker.getWindow(), 1920);
            AppStartTest.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
            idle();
        }
        ((TextView) form.findViewById(R.id.edtMark)).setText("customer training");
        AppStartTest.layOut(form, 1920);
        AppStartTest.tap(form.findViewById(R.id.btnRight));
        idle();
        assertTrue(form.isFinishing());
        String tid = DBHelper.getStringByArgs("SELECT TID FROM MS18_OfficeRecord WHERE Remark = ?", "customer training");
        assertNotNull(tid);
        // the device's fix of gpsFixes (30.25, 120.16), as the picker hands it back (BD-09, a few hundred metres off)
        assertEquals(120.16, Utils.obj2double(DBHelper.getStringByArgs("SELECT LNG FROM MS18_OfficeRecord WHERE TID = ?", tid), 0), 0.05);
        assertEquals(30.25, Utils.obj2double(DBHelper.getStringByArgs("SELECT LAT FROM MS18_OfficeRecord WHERE TID = ?", tid), 0), 0.05);
        assertTrue(uploaded("MS18_OfficeRecord", tid));
    }

    /** Taps the form's location row: the picker locates on the device's fix, and its Done button hands the position back to the form. */
    static void pickLocation(Activity form) throws Exception {
        AppStartTest.tap(form.findViewById(R.id.txvShowLocation));
        LocationPickerActivity picker = (LocationPickerActivity) follow(form);
        // The locating dialog starts when its window gains focus, which Robolectric does not report by itself.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ValidLocationPicker && d.isShowing()) d.onWindowFocusChanged(true);
        gpsFixes(() -> picker.mCurrentLocation != null);
        assertNotNull("not located", picker.mCurrentLocation);
        idle();
        AppStartTest.layOut(picker, 1920);
        AppStartTest.tap(picker.findViewById(R.id.btnRight));
        idle();
        assertTrue(picker.isFinishing());
        shadowOf(form).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        // As in takePhotoThroughThePanel: the picker's finish took the form's finish-app receiver with it under Robolectric.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(form);
    }
}
