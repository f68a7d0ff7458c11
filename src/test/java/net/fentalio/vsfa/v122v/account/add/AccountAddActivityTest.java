package net.fentalio.vsfa.v122v.account.add;

import static net.fentalio.vsfa.v113v.fee.smry.FeeAddActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v109v.jmlb.exchange.ExchangeCoinJobTest;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Staff account application (W:ZHSQ, zhangsan): photos, person (typed), duty, dealer, role, recruiting and bank card sent; the application is listed pending; its detail shows it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class AccountAddActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    private static void pump(long ms) throws InterruptedException {
        for (long i = 0; i < ms / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Waits (up to 30 s of real time, as a loaded machine may need) until the list holds at least n rows, each of the tab's status. */
    private static void waitForTab(ListAdapter rows, String status, int n) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && !ofStatus(rows, status, n); ) pump(100);
    }

    private static boolean ofStatus(ListAdapter rows, String status, int n) {
        for (int i = 0; i < rows.getCount(); i++) if (!status.equals(((AccountAddReviewData) rows.getItem(i)).StatusKey)) return false;
        return rows.getCount() >= n;
    }

    /** Takes one photo with the camera the button opens and hands it back. */
    private static void takePhoto(Activity add, int button) throws Exception {
        add.findViewById(button).performClick();
        pump(500);
        Intent cameraIntent = shadowOf(add).getNextStartedActivity();
        Activity camera = Robolectric.buildActivity(Class.forName(cameraIntent.getComponent().getClassName()).asSubclass(Activity.class), cameraIntent).setup().get();
        camera.findViewById(R.id.take_photo).performClick();
        pump(500);
        shadowOf(add).receiveResult(cameraIntent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        pump(1000);
    }

    /** Taps the field, then the item shown as text in the list dialog it opens. */
    private static void pick(Activity add, int field, String text) throws Exception {
        add.findViewById(field).performClick();
        pump(1500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = dialog.findViewById(android.R.id.list);
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            String shown = item instanceof KeyValueEntity ? ((KeyValueEntity) item).getValue() : ((CustomerEntity) item).getCustomerName();
            if (text.equals(shown)) {
                items.setSelection(i);
                AppStartTest.layOut(dialog.getWindow(), 1920);
                AppStartTest.tapDrawnRow(items, i);
                pump(1500);
                return;
            }
        }
        throw new AssertionError("no " + text + " to pick");
    }

    @Test
    public void anApplicationIsSentAndListed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        Activity list = FeeManagerListActivityTest.openWorkTile("zhangsan", AccountAddListActivity.class);
        list.findViewById(R.id.btnRight).performClick();
        Activity add = FeeManagerListActivityTest.startNext(list);
        assertTrue(add instanceof AccountAddActivity);

        takePhoto(add, R.id.btnTakePhoto3); // holding the ID card
        takePhoto(add, R.id.btnTakePhoto1); // ID card
        takePhoto(add, R.id.btnTakePhoto2); // bank card
        // the OCR's box for the plain photo ("non_idcard") is closed; the fields are typed into the boxes the user sees
        AlertDialog ocr = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) ocr = (AlertDialog) d;
        AppStartTest.layOut(ocr.getWindow(), 1920);
        AppStartTest.tap(ocr.getButton(DialogInterface.BUTTON_POSITIVE));
        type(add, add.findViewById(R.id.edtPersonName), "王小明");
        type(add, add.findViewById(R.id.edtIdCardNumber), "110105199003071239");
        type(add, add.findViewById(R.id.edtPhone), "13800138000");
        type(add, add.findViewById(R.id.edtBankCardNumber), "6222021234567890128");
        type(add, add.findViewById(R.id.edtRemark), "门店新开");
        pick(add, R.id.txvName, "导购员");
        pick(add, R.id.txvSelectOrg, "华东食品经销商");
        pick(add, R.id.txvModelName, "门店导购");
        pick(add, R.id.txvType, "社会招聘");

        // As in OrderStepJobsTest: the cameras' finish took the add screen's finish-app receiver with it under Robolectric.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(add);
        add.findViewById(R.id.btnRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(3000);
        assertTrue(add.isFinishing());

        Activity again = Robolectric.buildActivity(AccountAddListActivity.class, list.getIntent()).setup().get();
        pump(3000);
        ListAdapter rows = ((RecyclerListView) again.findViewById(android.R.id.list)).getListAdapter();
        AccountAddReviewData sent = null;
        for (int i = 0; i < rows.getCount(); i++) {
            if ("王小明".equals(((AccountAddReviewData) rows.getItem(i)).PersonName)) sent = (AccountAddReviewData) rows.getItem(i);
        }
        assertNotNull(sent);
        assertEquals("01", sent.StatusKey);
        assertEquals("13800138000", sent.Phone);
        assertEquals("华东食品经销商", sent.DealerName);
        Map<String, String> kept = null;
        for (Map<String, String> r : ExchangeCoinJobTest.storeRows("AccountEntry")) if ("王小明".equals(r.get("PersonName"))) kept = r;
        assertEquals("6222021234567890128|门店新开", kept.get("BankCardNO") + "|" + kept.get("ApplyRemark"));

        // the applicant opens it from the drawn list
        AppStartTest.layOut(again, 1920);
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == sent) ((RecyclerListView) again.findViewById(android.R.id.list)).getChildAt(i).performClick();
        }
        Activity detail = FeeManagerListActivityTest.startNext(again);
        assertTrue(detail instanceof AccountAddDetailActivity);
        assertEquals("王小明", ((TextView) detail.findViewById(R.id.edtPersonName)).getText().toString());
        assertEquals("新增 - 待审核", ((TextView) detail.findViewById(R.id.txvStatus)).getText().toString());
        assertEquals("导购员", ((TextView) detail.findViewById(R.id.txvName)).getText().toString());
        assertEquals("社会招聘", ((TextView) detail.findViewById(R.id.txvType)).getText().toString());
        AppStartTest.layOut(detail, 1920);
        TextView role = detail.findViewById(R.id.txvModelName);
        assertTrue(role.isShown());
        assertEquals("门店导购", role.getText().toString());
        AppStartTest.screenshot(detail, 1920, "account-add-detail");

        // the status tabs ask for their own applications: each row under the passed tab is passed, the new one under the pending tab
        again.findViewById(R.id.btn3).performClick();
        waitForTab(rows, "03", 0);
        assertTrue(ofStatus(rows, "03", 0));
        again.findViewById(R.id.btn1).performClick();
        waitForTab(rows, "01", 1);
        assertTrue(ofStatus(rows, "01", 1));
        boolean listed = false;
        for (int i = 0; i < rows.getCount(); i++) listed |= "王小明".equals(((AccountAddReviewData) rows.getItem(i)).PersonName);
        assertTrue(listed);
    }
}
