package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v132v.promotion.SellFragment_TwoModeWithPromotion;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The van sale under promotions (v132; CM01 EnablePromotionV5): the seeded limited-time special price
 * (type 03, every customer) sells 纯牛奶 at 50 instead of 60 from 3 cases up.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionSellJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * The sale step opens in two pages; from the picker's promotion tab the special price is taken (one tap on +
     * goes straight to the rule's 3 cases); the saved sale note has the promotion's line at its price.
     */
    @Test
    public void aSaleMeetingTheSpecialPriceRuleIsSavedAtThePromotionPrice() throws Exception {
        ReturnLimitJobsTest.setting("EnablePromotionV5", "1");
        WorkManagerActivity work = VisitJobsTest.openVisit();
        View page = ExchangeStepJobsTest.openStep(work, SellFragment_TwoModeWithPromotion.class).getView();
        pump(1000);
        page.findViewById(R.id.btnAddProduct).performClick();
        pump(1000);
        Intent pick = shadowOf(work).peekNextStartedActivityForResult().intent;
        ActivityController<SelectProductActivity> picker = Robolectric.buildActivity(SelectProductActivity.class, pick).setup();
        pump(1500);
        RadioButton promotionTab = picker.get().findViewById(R.id.btnPromotion);
        assertEquals(View.VISIBLE, promotionTab.getVisibility());
        AppStartTest.layOut(picker.get(), 1920);
        AppStartTest.tap(AppStartTest.onScreen(promotionTab));
        pump(500);
        layout(picker.get().getWindow().getDecorView());
        ListView promotions = picker.get().findViewById(R.id.lv_product);
        assertEquals(1, promotions.getAdapter().getCount());
        AppStartTest.drawnRow(promotions, 0).performClick();
        pump(500);
        Dialog tejia = ShadowDialog.getLatestDialog();
        layout(tejia.getWindow().getDecorView());
        pump(500);
        layout(tejia.getWindow().getDecorView());
        tejia.findViewById(R.id.ivCounterPlus).performClick();
        pump(500);
        assertEquals("3", ((TextView) tejia.findViewById(R.id.txvCount)).getText().toString());
        tejia.findViewById(R.id.btnSave).performClick();
        pump(500);
        picker.get().findViewById(R.id.btnSave).performClick();
        pump(500);
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(work);
        shadowOf(work).receiveResult(pick, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        pump(1000);
        OrderStepJobsTest.finishVisit(work);
        assertEquals("2575af19-5f05-56bf-9e45-ffb65ffe4e13 3 50 c7a1e3f0-5d2b-5a4c-9e61-7b3d2f1a0c91", ExchangeStepJobsTest.scalar(
                "SELECT x.ProductID || ' ' || CAST(x.Count AS INTEGER) || ' ' || CAST(x.Price AS INTEGER) || ' ' || x.SalesPromotionID FROM TS09_SaleNoteDetail x" + ExchangeStepJobsTest.QUEUED + "'TS09_SaleNoteDetail'"));
        assertEquals("150", ExchangeStepJobsTest.scalar("SELECT CAST(TotalSum AS INTEGER) FROM MS31_SaleNote"));
    }
}
