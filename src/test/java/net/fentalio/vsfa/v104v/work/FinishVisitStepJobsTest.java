package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v104v.work.finish_visit.FinishVisitFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The visit's finish step: the visit's duration shown, a note typed, saved on the visit row. */
@RunWith(RobolectricTestRunner.class)
public class FinishVisitStepJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void theNoteTypedOnTheFinishStepIsSavedOnTheVisit() throws Exception {
        WorkManagerActivity work = VisitJobsTest.openVisit();
        RadioGroup tabs = work.findViewById(R.id.radioGroup1);
        for (int i = 1; i < tabs.getChildCount(); i++) {
            ((RadioButton) tabs.getChildAt(i)).setChecked(true);
            pump(800);
        }
        View page = null;
        for (Fragment f : work.getSupportFragmentManager().getFragments()) if (f.getClass() == FinishVisitFragment.class) page = f.getView();
        // The time spent at the customer so far (hh:mm:ss), from the visit's start.
        String spent = ((TextView) page.findViewById(R.id.txvWorkVisitCostTime)).getText().toString();
        assertTrue(spent, spent.matches("\\d\\d:\\d\\d:\\d\\d"));
        ((EditText) page.findViewById(R.id.edtVisitmark)).setText("货架已整理");
        pump(300);
        work.findViewById(R.id.btnRight).performClick();
        pump(3000);
        // The visit row carries the note and its start and end, and is queued for upload.
        assertEquals("货架已整理/1", DBHelper.getString("SELECT v.Remark || '/' || (v.EndDateTime > v.StartDateTime) FROM MS23_Visit v JOIN t_sync_task_record_detail d ON d.f_table_id = v.TID AND d.f_table_name = 'MS23_Visit'"));
    }
}
