package net.fentalio.vsfa.v129v.jmlmp;

import static net.fentalio.vsfa.AppStartTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.AutoFlowLayout;
import net.fentalio.vsfa.v031v.worktemplate.type01.CustomerListPlanRouteActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSelectModeActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import vsfa.backend.BackendServer;

/**
 * 兼管客户(计划拜访 > 搜索):岗位在 BlockParttimeDutys 里时,选客户的列表加上服务器的兼管客户,
 * 按负责人、再按线路筛选;选中的客户作为结果交回计划拜访。
 */
@RunWith(RobolectricTestRunner.class)
public class GaoJiDutyAndBabyMomCustomerListActivityTest {
    private static final String LISI_ACCOUNT = "1aa9eec3-c3b5-506b-b41c-169974cbc256";

    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** The persons hold the part-time duty PT01, which the tenant lists; 李四 has a store on each of two routes. */
    private static void seedPartTimeDuty() throws Exception {
        BackendServer server = AppStartTest.server();
        server.putRow("CM01_LesseeCM", row("TID", "5c1e0a3e-2b7d-4c1a-8f10-300000000002", "LesseeCMKey", "BlockParttimeDutys",
                "LesseeCMValue", "PT01", "Belong", "1", "IsDelete", "0"));
        server.putRow("MS02_Person", row("TID", "02b79dcd-904a-529f-acb5-3dadc8403bb0", "PersonName", "张三", "PersonNumber", "ZHANGSAN",
                "Phone", "13800000000", "Duty", "PT01", "IsEnabled", "1", "IsDelete", "0"));
        server.putRow("MS02_Person", row("TID", "210c4aec-3e13-5c6c-8b66-43bc2c54e254", "PersonName", "李四", "PersonNumber", "LISI",
                "Phone", "13800000001", "Duty", "PT01", "IsEnabled", "1", "IsDelete", "0"));
        String[][] stores = {
                {"5c1e0a3e-2b7d-4c1a-8f10-400000000001", "李四周一店", "413a4154-2582-505f-badd-7ba1352207f8"},
                {"5c1e0a3e-2b7d-4c1a-8f10-400000000002", "李四周三店", "12417d4a-94d1-5072-8c41-3c206aa8a496"}};
        int n = 0;
        for (String[] s : stores) {
            n++;
            server.putRow("MS07_Customer", row("TID", s[0], "CustomerName", s[1], "CustomerNumber", "L00" + n, "CustomerTypeKey", "1",
                    "LAT", "31.25", "LNG", "121.45", "StatusKey", "1", "IsEnabled", "1", "IsDelete", "0"));
            server.putRow("RS07_Customer_User", row("TID", s[0].replace("8f10-4", "8f10-5"), "CustomerID", s[0], "AccountID", LISI_ACCOUNT, "IsDelete", "0"));
            server.putRow("RS14_Route_Customer", row("TID", s[0].replace("8f10-4", "8f10-6"), "RouteID", s[2], "CustomerID", s[0], "IsDelete", "0"));
        }
    }

    @Test
    public void picksAPartTimeCustomerByPersonAndRoute() throws Exception {
        seedPartTimeDuty();
        CustomerListPlanRouteActivity plan = CustomerJobs.openTile("zhangsan", CustomerListPlanRouteActivity.class);
        plan.findViewById(R.id.imgBtnSearch).performClick();
        pump(500);
        ShadowActivity.IntentForResult started = shadowOf(plan).getNextStartedActivityForResult();
        assertEquals(GaoJiDutyAndBabyMomCustomerListActivity.class.getName(), started.intent.getComponent().getClassName());
        GaoJiDutyAndBabyMomCustomerListActivity pick = Robolectric.buildActivity(GaoJiDutyAndBabyMomCustomerListActivity.class, started.intent).setup().get();
        AutoFlowLayout persons = pick.findViewById(R.id.spnBelonPerson);
        for (int i = 0; i < 50 && persons.getChildCount() == 0; i++) pump(200);
        assertEquals(1, persons.getChildCount());
        assertEquals("李四", persons.getAdapter().getItem(0));

        AppStartTest.layOut(pick, 1920);
        assertTrue(persons.getChildAt(0).isShown());
        persons.getChildAt(0).performClick();
        AutoFlowLayout routes = pick.findViewById(R.id.lvRoute);
        int wednesday = -1;
        for (int i = 0; i < routes.getChildCount(); i++) if ("周三线路".equals(routes.getAdapter().getItem(i))) wednesday = i;
        // his two routes, and the blank tag of the seed's 惠民便利店, which is on none
        assertEquals(3, routes.getChildCount());
        AppStartTest.layOut(pick, 1920);
        assertTrue(routes.getChildAt(wednesday).isShown());
        routes.getChildAt(wednesday).performClick();
        ListView lv = pick.findViewById(android.R.id.list);
        for (int i = 0; i < 50 && lv.getAdapter().getCount() != 1; i++) pump(200);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("李四周三店", ((CustomerEntity) lv.getAdapter().getItem(0)).getCustomerName());

        AppStartTest.layOut(pick, 1920);
        AppStartTest.tapDrawnRow(lv, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        Intent data = shadowOf(pick).getResultIntent();
        assertEquals("5c1e0a3e-2b7d-4c1a-8f10-400000000002", CustomerListSelectModeActivity.getCustomerEntityFromIntentData(data).getTID());
    }
}
