package net.fentalio.vsfa.v121v.ai;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 陈列检查(AI) with an item's score limit (MS144): a choice that takes the item past it is taken back, and so is its score. Its own class: one login per test class. */
@RunWith(RobolectricTestRunner.class)
public class ShelfScoreLimitJobsTest {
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
    public void aChoiceOverTheItemsScoreLimitIsTakenBackWithItsScore() throws Exception {
        // In 陈列AI拜访, each can chosen for 本品陈列 scores 5, the item at most 8; the setting takes back a choice past it.
        AppStartTest.server().putRow("MS144_CPRItemScore", AppStartTest.row("TID", "3c1d5e7a-2b4f-5a6c-9d8e-1f0a2b3c4d5e", "CPRItemID", "95c49531-41a7-5e1a-836d-a96bf1d617be",
                "WorkTemplateID", "b878ad1c-f845-529b-b875-70376728a205", "ScoreRule", "{\"rule_type\":\"text\",\"DefaultScore\":5}", "UpLimitScore", "8", "DownLimitScore", "0", "IsEnabled", "1", "IsDelete", "0"));
        WorkStepManagerActivity work = ShelfAiJobsTest.openShelfCheck("IsCprScoreMoreThanUpLimitThenLimitInput", "1");
        ListView tree = ShelfAiJobsTest.tree(work);
        for (int can = 0; can < 2; can++) { // 红罐, then 蓝罐
            AppStartTest.layOut(work, 1920);
            GridView cans = null;
            for (int i = 0; cans == null && i < tree.getChildCount(); i++) {
                GridView g = ShelfAiJobsTest.find(AppStartTest.drawnRow(tree, tree.getFirstVisiblePosition() + i), GridView.class);
                if (g != null && g.getAdapter().getCount() > 0 && "红罐".equals(g.getAdapter().getItem(0))) cans = g;
            }
            AppStartTest.tapDrawnRow(cans, can);
            pump(500);
        }
        // The object row, closed again, shows the items' score: 5, that of 红罐, the one choice left.
        AppStartTest.tapDrawnRow(tree, 0);
        pump(500);
        AppStartTest.layOut(work, 1920);
        assertEquals("Z1021: 5.0", ((TextView) AppStartTest.drawnRow(tree, 0).findViewById(R.id.txvScore)).getText().toString());
    }
}
