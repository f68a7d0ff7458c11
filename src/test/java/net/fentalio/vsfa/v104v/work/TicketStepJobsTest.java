package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import java.util.List;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v116v.ticket.TicketFragment_MPU;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The visit's award step: award-card products counted in, the redemption saved. */
@RunWith(RobolectricTestRunner.class)
public class TicketStepJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /**
     * The seeded product card (one card per 2 of 纯牛奶) shows under its type with a count box: one card typed in is
     * redeemed for 2 of the product, saved and queued with its detail.
     * (The add button's product list counts one unit per pick and then smooth-scrolls the card list to the card;
     * under Robolectric that scroll never settles once the list has a size, so the count box is used here.)
     */
    @Test
    public void redeemedCardsAreSavedAndQueued() throws Exception {
        WorkManagerActivity work = VisitJobsTest.openVisit();
        View page = ExchangeStepJobsTest.openStep(work, TicketFragment_MPU.class).getView();
        List<View> cards = OrderStepJobsTest.views(page, R.id.edtCount);
        assertEquals(1, cards.size());
        ((EditText) cards.get(0)).setText("1");
        pump(500);
        OrderStepJobsTest.finishVisit(work);
        assertEquals("1", ExchangeStepJobsTest.scalar("SELECT COUNT(*) FROM MS126_CashAwardCard x" + ExchangeStepJobsTest.QUEUED + "'MS126_CashAwardCard'"));
        assertEquals("1", ExchangeStepJobsTest.scalar("SELECT COUNT(*) FROM TS47_CashAwardCardDetail x" + ExchangeStepJobsTest.QUEUED + "'TS47_CashAwardCardDetail'"
                + " WHERE x.AwardCardNum = 1 AND x.ProductNum = 2 AND x.ProductID = '2575af19-5f05-56bf-9e45-ffb65ffe4e13'"));
    }
}
