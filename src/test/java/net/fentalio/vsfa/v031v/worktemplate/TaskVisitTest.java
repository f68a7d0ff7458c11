package net.fentalio.vsfa.v031v.worktemplate;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 任务拜访 (template 09): the assigned tasks (MS257) downloaded and listed, its stores fetched from the server, one visited through the template's steps. */
@RunWith(RobolectricTestRunner.class)
public class TaskVisitTest extends TemplateJobs {
    @Test
    public void aTaskStoreIsVisitedAndTheWorkRecordUploaded() throws Exception {
        login();
        // A second task assigned after the morning's sync: the list's own download brings it.
        java.util.Map<String, String> task = new java.util.LinkedHashMap<>();
        task.put("TID", "5b0c1e7a-3f2d-5a41-9c6e-7d8f9a0b1c31");
        task.put("TaskName", "陈列整改");
        task.put("TaskNumber", "RW0002");
        task.put("TaskStatusKey", "01");
        task.put("StartDate", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
        task.put("EndDate", "2099-12-31");
        task.put("IsDelete", "0");
        sServer.putRow("MS257_WorkTask", task);
        Activity tasks = tapTile("任务拜访");
        pump(2000);
        ListView lv = tasks.findViewById(R.id.listView);
        assertEquals(2, lv.getAdapter().getCount());
        AppStartTest.layOut(tasks, 1920);
        AppStartTest.tapDrawnRow(lv, 0);
        pump(1000);
        Activity detail = next(tasks);
        ListView stores = detail.findViewById(R.id.listView);
        for (int i = 0; i < 30 && stores.getAdapter().getCount() == 0; i++) pump(200);
        assertEquals(2, stores.getAdapter().getCount());
        AppStartTest.layOut(detail, 1920);
        AppStartTest.tapDrawnRow(stores, 0);
        pump(1000);
        String id = finishVisit((WorkStepManagerActivity) next(detail));
        assertEquals("dba20829-51f8-5778-ae37-ee381e3255da", DBHelper.getStringByArgs("SELECT WorkTemplateID FROM MS140_WorkRecord WHERE TID = ?", id));
    }
}
