package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.FeeFragment;
import net.fentalio.vsfa.v113v.fee.jmlmp.FeeViewActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Renew an agreement (fee mode JMLMP, EnableOneKeyNewFee): the visit's fee step asks the server which agreements may
 * be renewed (JML.FeeAgreement.RenewVerify) and marks them; the agreement's view opens the server's OneKeyNewFee page
 * for it; when the page has renewed it on the server and closes itself (its bridge call, made here: Robolectric runs
 * no page script), the view asks again and no longer offers the renewal.
 */
@RunWith(RobolectricTestRunner.class)
public class FeeRenewJmlmpJobTest {
    private static final String FY0003 = "5d2e8f10-6a4b-5c3d-8e9f-0a1b2c3d4e03"; // in force (05 已生效), tables_fee.json

    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    private static String day(int fromToday) {
        return java.time.LocalDate.now(java.time.ZoneId.of("GMT+8")).plusDays(fromToday).toString();
    }

    @Test
    public void theRenewPageOpensForTheAgreementAndTheRenewalIsNoLongerOffered() throws Exception {
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("IsDelete", "0", "TID", "0989efd1-4051-5f50-9034-a24591653b97", "LesseeCMKey", "C461", "LesseeCMValue", "JMLMP", "Belong", "1"));
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("IsDelete", "0", "TID", "3e1a9c20-5b7d-5f10-9a2b-6c7d8e9f0a21", "LesseeCMKey", "EnableOneKeyNewFee", "LesseeCMValue", "1", "Belong", "1"));

        WorkManagerActivity work = VisitJobsTest.openVisit();
        RadioGroup tabs = work.findViewById(R.id.radioGroup1);
        int tab = OrderStepJobsTest.tabOf(tabs, FeeFragment.class);
        for (int i = 1; i <= tab; i++) {
            ((RadioButton) tabs.getChildAt(i)).setChecked(true);
            pump(800);
        }
        pump(1500);
        View page = null;
        for (Fragment f : work.getSupportFragmentManager().getFragments()) if (f.getClass() == FeeFragment.class) page = f.getView();
        ListView agreements = page.findViewById(android.R.id.list);
        int row = -1, other = -1;
        for (int w = 0; w < 30 && (row < 0 || agreements.getAdapter().getView(row, null, agreements).findViewById(R.id.btnOneKey).getVisibility() != View.VISIBLE); w++) {
            pump(200); // the renew statuses come from the server after the list
            for (int i = 0; i < agreements.getAdapter().getCount(); i++) {
                Object item = agreements.getAdapter().getItem(i);
                if (item instanceof MS174_FeeAgreementEntity) {
                    if (FY0003.equals(((MS174_FeeAgreementEntity) item).getTID())) row = i;
                    if ("FY0001".equals(((MS174_FeeAgreementEntity) item).getFeeNumber())) other = i;
                }
            }
        }
        // the one in force is offered for renewal, the one not audited (FY0001, 02 未审核) is not
        assertEquals(View.VISIBLE, agreements.getAdapter().getView(row, null, agreements).findViewById(R.id.btnOneKey).getVisibility());
        assertEquals(View.GONE, agreements.getAdapter().getView(other, null, agreements).findViewById(R.id.btnOneKey).getVisibility());

        agreements.performItemClick(null, row, row);
        Activity view = FeeManagerListActivityTest.startNext(work);
        assertTrue(view instanceof FeeViewActivity);
        assertEquals(View.VISIBLE, view.findViewById(R.id.btnOneKey).getVisibility());
        view.findViewById(R.id.btnOneKey).performClick();
        WebActivity web = (WebActivity) FeeManagerListActivityTest.startNext(view);
        WebView webView = ((WebLayout) web.findViewById(R.id.webLayout)).getWebView("test");
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.contains("/H5/Module/OneKeyNewFee/OneKeyNewFee.dist/") && url.contains("FeeId=" + FY0003));
        try (InputStream in = new URL(url).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(url + "\n" + html, html.contains("<p id=\"path\">/H5/Module/OneKeyNewFee/OneKeyNewFee.dist/</p>"));
        }

        // What the page's script sends the server: the renewal, the next term of the same agreement.
        AppStartTest.server().putRow("MS174_FeeAgreement", AppStartTest.row("IsDelete", "0", "TID", "3e1a9c20-5b7d-5f10-9a2b-6c7d8e9f0a22", "CustomerID", "2aa1117d-50d3-5001-92e2-a9c6358caf2c",
                "FeeNumber", "FY0003-1", "FeeStatus", "01", "StartDate", day(21) + " 00:00:00 000", "EndDate", day(111) + " 00:00:00 000"));
        ((WebJavascriptBridge) shadowOf(webView).getJavascriptInterface("azyk")).close();
        pump(500);
        assertTrue(web.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(view);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(view);
        for (int i = 0; i < 30 && view.findViewById(R.id.btnOneKey).getVisibility() == View.VISIBLE; i++) pump(200);
        assertEquals(View.GONE, view.findViewById(R.id.btnOneKey).getVisibility());
    }
}
