package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderFragment_MPU;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5JavascriptBridgeOuter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The order step's H5 promotion (v132; CM01 EnablePromotionV5.H5): the product picker opens on the promotion page, whose
 * chosen promotion products and discounts come through the page's bridge calls setNeedSaveDataJson and
 * setResultOkAndFinish (made here, since Robolectric runs no page script).
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionH5OrderJobsTest {
    static final String PROMOTION = "5e1f0a7c-0000-4000-8000-0000000005a1";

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
     * One line typed on the list; from the picker's promotion page two 纯牛奶250ml at the promotion price 50 and a
     * discount of 10: the order is saved with the promotion line, its use record and discount row queued for upload, its
     * total raised by 100 and its receivable lowered by the discount.
     */
    /** Calls a bridge method that the page's script would call (declared on an anonymous subclass). */
    static void call(Object bridge, String method) throws Exception {
        java.lang.reflect.Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        m.invoke(bridge);
    }

    @Test
    public void thePromotionPagesProductsAndDiscountAreSavedWithTheOrder() throws Exception {
        ReturnLimitJobsTest.setting("EnablePromotionV5.H5", "1");
        WorkManagerActivity work = VisitJobsTest.openVisit();
        // The picker opens on its promotion tab; the goods are ticked on its Product tab.
        ActivityController<SelectProductActivity> goods = OrderStepJobsTest.openPicker(work, VehicleOrderFragment_MPU.class);
        AppStartTest.tap(AppStartTest.onScreen(goods.get().findViewById(R.id.btnProduct)));
        pump(500);
        AppStartTest.layOut(goods.get(), 1920);
        OrderStepJobsTest.pickAll(work, goods, R.id.cbChoice);
        OrderStepJobsTest.eachLine(work, OrderStepJobsTest.page(work, VehicleOrderFragment_MPU.class), R.id.edtCount, (i, box) -> {
            if (i == 0) box.setText("1");
        });
        pump(500);
        View page = null;
        for (Fragment f : work.getSupportFragmentManager().getFragments()) if (f.getClass() == VehicleOrderFragment_MPU.class) page = f.getView();
        // The picker opens on its promotion tab: the promotion page, whose bridge takes the chosen promotion's products and
        // discount and hands the choice back.
        OrderStepJobsTest.views(page, R.id.btnAddProduct).get(0).performClick();
        pump(1000);
        Intent pick = shadowOf(work).peekNextStartedActivityForResult().intent;
        SelectProductActivity picker = Robolectric.buildActivity(SelectProductActivity.class, pick).setup().get();
        pump(1000);
        WebView web = ((WebLayout) picker.findViewById(R.id.webLayout)).getWebView("test");
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("/H5/Module/EShop/EShopV2.dist/#/pages/app/promotionListApp") && url.contains("FromModule=Order"));
        PromotionH5JavascriptBridgeOuter bridge = (PromotionH5JavascriptBridgeOuter) shadowOf(web).getJavascriptInterface("azyk");
        bridge.setNeedSaveDataJson("Order", "productList", "[{\"ProductID\":\"2575af19-5f05-56bf-9e45-ffb65ffe4e13\",\"ProductName\":\"纯牛奶250ml\",\"Spec\":\"250ml*24\","
                + "\"SKU\":\"2575af19-5f05-56bf-9e45-ffb65ffe4e13\",\"ProductUnit\":\"箱\",\"PromotionPrice\":\"50\",\"Price\":\"60\",\"Count\":\"2\","
                + "\"SalesPromotionID\":\"" + PROMOTION + "\",\"UseTypeKey\":\"01\",\"Remark\":\"\"}]");
        bridge.setNeedSaveDataJson("Order", "promotionAmount", "[{\"SalesPromotionID\":\"" + PROMOTION + "\",\"DiscountAmount\":\"10\"}]");
        call(bridge, "setResultOkAndFinish");
        pump(500);
        assertTrue(picker.isFinishing());
        // As in OrderStepJobsTest: the picker's finish took the host's finish-app receiver with it under Robolectric.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(work);
        shadowOf(work).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        pump(1000);
        // The step turns to its promotion tab (its page shows what was chosen).
        assertTrue(((RadioButton) page.findViewById(R.id.btn2)).isChecked());
        OrderStepJobsTest.finishVisit(work);
        // 酸奶200g 1 x 48 on the list, 2 x 50 from the promotion, 10 off.
        assertEquals("148 10 138", ExchangeStepJobsTest.scalar("SELECT CAST(TotalSum AS INTEGER) || ' ' || CAST(Privilege AS INTEGER) || ' ' || CAST(Receivable AS INTEGER) FROM MS92_DeliveryOrder"));
        assertEquals("纯牛奶250ml 2 50", ExchangeStepJobsTest.scalar("SELECT x.ProductName || ' ' || CAST(x.Count AS INTEGER) || ' ' || CAST(x.Price AS INTEGER) FROM TS34_DeliveryOrderDetail x"
                + ExchangeStepJobsTest.QUEUED + "'TS34_DeliveryOrderDetail' WHERE x.SalePromotionID = '" + PROMOTION + "'"));
        assertEquals("1", ExchangeStepJobsTest.scalar("SELECT COUNT(*) FROM TS331_SalesPromotion_UseRecord x" + ExchangeStepJobsTest.QUEUED
                + "'TS331_SalesPromotion_UseRecord' WHERE x.SalesPromotionID = '" + PROMOTION + "'"));
        assertEquals("10", ExchangeStepJobsTest.scalar("SELECT CAST(x.Amount AS INTEGER) FROM TS345_OrderPromotionDetail x" + ExchangeStepJobsTest.QUEUED
                + "'TS345_OrderPromotionDetail' WHERE x.SalesPromotionID = '" + PROMOTION + "'"));
    }
}
