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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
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
import org.robolectric.annotation.GraphicsMode;

/**
 * Renew an agreement (fee mode JMLMP, EnableOneKeyNewFee): the visit's fee step asks the server which agreements may
 * be renewed (JML.FeeAgreement.RenewVerify) and marks them; the agreement's view opens the server's OneKeyNewFee page
 * for it, which shows the agreement and renews it on the server (its calls to the app's API and its bridge call close,
 * made here as its script makes them: Robolectric runs no page script); the view asks again and no longer offers the
 * renewal, and the next term, to be audited, is listed once the list is pulled down to sync.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        return java.time.LocalDate.now(java.time.ZoneId.of("GMT+8")).plusDays(fromToday).format(java.time.format.DateTimeFormatter.ofPattern("yyyy年MM月dd日"));
    }

    /** The drawn row of the agreement with this number, or null. */
    private static View drawnRow(ListView list, String feeNumber) {
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof MS174_FeeAgreementEntity && feeNumber.equals(((MS174_FeeAgreementEntity) item).getFeeNumber())) return list.getChildAt(i);
        }
        return null;
    }

    /** What the renewal page's script sends to the app's API: the envelope of the page's arguments (after the "?" of its hash route). */
    private static String callApi(WebJavascriptBridge azyk, String url, String action, String parameters) throws Exception {
        java.util.Map<String, String> args = new java.util.HashMap<>();
        for (String p : url.substring(url.indexOf('?', url.indexOf('#')) + 1).split("&")) args.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        HttpURLConnection c = (HttpURLConnection) new URL(azyk.getApiUrl() + "?type=Product&action=" + action).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"AccountID\":\"" + args.get("AccountID") + "\",\"DomainID\":\"" + args.get("DomainID") + "\",\"PersonID\":\"" + args.get("PersonID")
                    + "\",\"Parameters\":" + parameters + "}").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(answer, answer.contains("\"ResultCode\":0"));
            return answer;
        }
    }

    @Test
    public void theRenewPageRenewsTheAgreementAndTheNextTermIsListed() throws Exception {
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
        for (int w = 0; w < 30 && (drawnRow(agreements, "FY0003") == null || drawnRow(agreements, "FY0003").findViewById(R.id.btnOneKey).getVisibility() != View.VISIBLE); w++) {
            pump(200); // the renew statuses come from the server after the list
            AppStartTest.layOut(work, 1920);
        }
        // the one in force is offered for renewal, the one not audited (FY0001, 02 未审核) is not
        View row = drawnRow(agreements, "FY0003");
        assertTrue(row.findViewById(R.id.btnOneKey).isShown());
        assertEquals(View.GONE, drawnRow(agreements, "FY0001").findViewById(R.id.btnOneKey).getVisibility());

        AppStartTest.layOut(work, 1920);
        AppStartTest.tap(drawnRow(agreements, "FY0003").findViewById(R.id.btnOneKey)); // a finger's tap on the row's renewal button opens the row, as a tap beside it does
        Activity view = FeeManagerListActivityTest.startNext(work);
        assertTrue(view instanceof FeeViewActivity);
        AppStartTest.layOut(view, 1920);
        assertTrue(view.findViewById(R.id.btnOneKey).isShown());
        view.findViewById(R.id.btnOneKey).performClick();
        WebActivity web = (WebActivity) FeeManagerListActivityTest.startNext(view);
        WebView webView = ((WebLayout) web.findViewById(R.id.webLayout)).getWebView("test");
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.contains("/H5/Module/OneKeyNewFee/OneKeyNewFee.dist/#/?") && url.contains("FeeId=" + FY0003));
        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // the renewal page: it shows the agreement of its FeeId and its renew button renews it, then closes
        assertTrue(html, html.contains("<button id=\"renew\" onclick=\"renew()\"") && html.contains("api('FeeAgreement.GetFeeAgreement.FeeAgreementDetails',{AgreementID:args.FeeId}")
                && html.contains("api('JML.FeeAgreement.Renew',{FeeId:args.FeeId},function(){azyk.close();})"));
        WebJavascriptBridge azyk = (WebJavascriptBridge) shadowOf(webView).getJavascriptInterface("azyk");
        assertTrue(callApi(azyk, url, "FeeAgreement.GetFeeAgreement.FeeAgreementDetails", "{\"AgreementID\":\"" + FY0003 + "\"}").contains("\"FeeNumber\":\"FY0003\""));
        callApi(azyk, url, "JML.FeeAgreement.Renew", "{\"FeeId\":\"" + FY0003 + "\"}");
        azyk.close();
        pump(500);
        assertTrue(web.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(view);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(view);
        for (int i = 0; i < 30 && view.findViewById(R.id.btnOneKey).getVisibility() == View.VISIBLE; i++) pump(200);
        assertEquals(View.GONE, view.findViewById(R.id.btnOneKey).getVisibility());

        // back in the list through the view's back button (Robolectric drops every context's registration of the app's
        // one finish receiver when the page closes; a device keeps the view's, which its finish unregisters), pulled
        // down: the next term is listed, from the day after FY0003 ends (today+20) for as many days as FY0003 ran
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(view);
        AppStartTest.back(view);
        assertTrue(view.isFinishing());
        AppStartTest.pullDown(page.findViewById(R.id.swipeRefreshLayout));
        View next = null;
        for (int w = 0; w < 30 && next == null; w++) {
            pump(200);
            AppStartTest.layOut(work, 1920);
            next = drawnRow(agreements, "FY0003-1");
        }
        AppStartTest.screenshot(work, 1920, "fee-renewed");
        assertTrue(next.isShown());
        assertEquals(day(21) + "~" + day(71), ((TextView) next.findViewById(R.id.txvDate)).getText().toString());
        // its view: made by 张三 today, signed today
        AppStartTest.tap(next);
        Activity term = FeeManagerListActivityTest.startNext(work);
        assertTrue(term instanceof FeeViewActivity);
        assertTrue(((TextView) term.findViewById(R.id.txvMakeInfo)).getText().toString(), ((TextView) term.findViewById(R.id.txvMakeInfo)).getText().toString().startsWith("张三  " + day(0) + " "));
        assertEquals(java.time.LocalDate.now(java.time.ZoneId.of("GMT+8")).toString(), ((TextView) term.findViewById(R.id.txvFeeSignDate)).getText().toString());
    }
}
