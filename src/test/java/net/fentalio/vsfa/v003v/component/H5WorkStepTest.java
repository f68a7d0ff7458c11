package net.fentalio.vsfa.v003v.component;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.StepJobs;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The template's H5 step (H5Step01, type 04): the step loads its C290 page from the stand-in, and the page's call
 * azyk.setNeedSaveAndUploadTableDataJson (made here, since Robolectric runs no page script) hands over a row that is
 * saved with the visit and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class H5WorkStepTest extends StepJobs {
    @Test
    public void thePagesRowIsSavedWithTheVisit() throws Exception {
        WorkStepManagerActivity work = openPickCustomerVisit();
        WebWorkStepFragment step = showStep(work, WebWorkStepFragment.class);
        WebLayout layout = step.getView().findViewById(R.id.webLayout);
        WebView web = layout.getWebView("test");
        // The step's page was loaded, then (the step being selected) told so by the last script the step ran.
        assertTrue(layout.isHadLoadedDefaultUrl());
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("onAppPageSelected"));
        String url = layout.getWebLayoutConfig().getLaunchUrl();
        assertTrue(url, url.contains("/H5/Module/WorkStep/Display.aspx"));
        assertTrue(WebActivityTest.fetch(url).contains("<h3 id=\"module\">Display</h3>"));
        WebWorkStepFragment.WebWorkStepJavascriptBridge bridge = (WebWorkStepFragment.WebWorkStepJavascriptBridge) shadowOf(web).getJavascriptInterface("azyk");
        String tid = "6b1d2c3e-4f50-5a61-8b72-9c83d4e5f601";
        bridge.setNeedSaveAndUploadTableDataJson("{\"MS141_WorkCPRCollect\":[{\"TID\":\"" + tid + "\",\"IsDelete\":\"0\",\"CPRItemName\":\"陈列面\",\"ItemValue\":\"4\"}]}");
        pump(500);

        finishVisit(work);
        assertEquals("陈列面|4", DBHelper.getStringByArgs("SELECT CPRItemName || '|' || ItemValue FROM MS141_WorkCPRCollect WHERE TID = ?", tid));
        assertTrue(uploadedRow("MS141_WorkCPRCollect", tid));
    }
}
