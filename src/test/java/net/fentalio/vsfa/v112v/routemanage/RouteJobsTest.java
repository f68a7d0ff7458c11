package net.fentalio.vsfa.v112v.routemanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest;
import net.fentalio.vsfa.v112v.routemanage.entity.RouteInfoEntity;
import net.fentalio.vsfa.v112v.routemanage.review.RouteReviewListActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v113v.fee.smry.FeeAddActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** Route application (W: LXSQ) by the salesman, its name typed into the tapped box, then its audit (W: LXSH) by the manager. */
@RunWith(RobolectricTestRunner.class)
public class RouteJobsTest {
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
    public void aRouteIsAppliedForThenPassed() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        Activity list = FeeManagerListActivityTest.openWorkTile(main, RouteListActivity.class);
        list.findViewById(R.id.btnRight).performClick();
        Activity apply = FeeManagerListActivityTest.startNext(list);
        apply.findViewById(R.id.btnAddCustomer).performClick();
        Activity pick = FeeManagerListActivityTest.startNext(apply);
        StockMenuJobsTest.pump(pick);
        // The map tab hides the search box and shows its load-map bar; the list tab brings the box back with the list.
        AppStartTest.layOut(pick, 1920);
        for (int tab : new int[]{R.id.rbtnMap, R.id.rbtnList}) {
            assertTrue(pick.findViewById(tab).isShown());
            pick.findViewById(tab).performClick();
            StockMenuJobsTest.pump(pick);
            AppStartTest.layOut(pick, 1920);
            assertEquals(tab == R.id.rbtnMap ? 1 : 0, ((ViewPager) pick.findViewById(R.id.viewPager)).getCurrentItem());
            assertEquals(tab == R.id.rbtnList, pick.findViewById(R.id.edtCustomerName).isShown());
            if (tab == R.id.rbtnMap) AppStartTest.onScreen(pick.findViewById(R.id.llStart));
        }
        ListView customers = pick.findViewById(R.id.lv_vehicle_out_or_in_show);
        java.util.List<String> picked = new java.util.ArrayList<>();
        for (int i = 0; i < 2; i++) {
            picked.add(((TextView) AppStartTest.drawnRow(customers, i).findViewById(R.id.txvCustomerName)).getText().toString());
            AppStartTest.tap(AppStartTest.drawnRow(customers, i).findViewById(R.id.llRootLayout));
        }
        pick.findViewById(R.id.btnRight).performClick();
        shadowOf(apply).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertEquals("2", ((TextView) apply.findViewById(R.id.txvReadyCustomers)).getText().toString());
        // The count reads beside its label, and the picked stores are drawn as rows within the list.
        AppStartTest.layOut(apply, 1920);
        AppStartTest.onScreen(apply.findViewById(R.id.txvReadyCustomersLabel));
        RecyclerView stores = apply.findViewById(R.id.rvRouteCustomer);
        assertEquals(2, stores.getChildCount());
        for (int i = 0; i < 2; i++) {
            View row = AppStartTest.onScreen(stores.getChildAt(i));
            assertTrue(row.getBottom() <= stores.getHeight());
            assertTrue(picked.remove(((TextView) row.findViewById(R.id.txvCustomerName)).getText().toString()));
        }
        FeeAddActivityTest.type(apply, apply.findViewById(R.id.edtRouteName), "周一线路");
        // As in JMLRXSB_ListActivityTest: the store picker's finish took this screen's finish-app receiver with it under Robolectric.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(apply);
        apply.findViewById(R.id.btnRight).performClick();
        StockMenuJobsTest.pump(apply);
        assertTrue(AppStartTest.server().getRows("Route.Route").stream().anyMatch(r -> "周一线路".equals(r.get("RouteName"))));
        shadowOf(list).receiveResult(apply.getIntent(), shadowOf(apply).getResultCode(), null);
        StockMenuJobsTest.pump(list);
        ListView routes = list.findViewById(R.id.lvRoute);
        AppStartTest.layOut(list, 1920);
        RouteInfoEntity.Routes applied = (RouteInfoEntity.Routes) routes.getAdapter().getItem(0);
        assertEquals("周一线路", ((TextView) AppStartTest.drawnRow(routes, 0).findViewById(R.id.txvRouteName)).getText().toString());
        assertEquals("01", applied.getStatus());
        // applied today
        assertTrue(((TextView) AppStartTest.drawnRow(routes, 0).findViewById(R.id.tvDateTime)).getText().toString().startsWith(java.time.LocalDate.now(java.time.ZoneId.of("GMT+8")).toString() + " "));
        // The applied route's own screen names it in its title.
        AppStartTest.tapDrawnRow(routes, 0);
        Activity applied01 = FeeManagerListActivityTest.startNext(list);
        AppStartTest.layOut(applied01, 1920);
        assertEquals("Z1014: Text route review: 周一线路", ((TextView) AppStartTest.onScreen(applied01.findViewById(R.id.txvTitle))).getText().toString());
        AppStartTest.back(applied01);

        AppStartTest.logOut(main);
        Activity review = FeeManagerListActivityTest.openWorkTile("lisi", RouteReviewListActivity.class);
        StockMenuJobsTest.pump(review);
        ListView pending = review.findViewById(R.id.commodity_order_list);
        assertEquals(1, pending.getAdapter().getCount());
        AppStartTest.layOut(review, 1920);
        AppStartTest.tapDrawnRow(pending, 0);
        Activity audit = FeeManagerListActivityTest.startNext(review);
        assertEquals("2", ((TextView) audit.findViewById(R.id.txvReadyCustomers)).getText().toString());
        audit.findViewById(R.id.btnRight).performClick();
        Dialog reason = ShadowDialog.getLatestDialog();
        ListView outcomes = reason.findViewById(R.id.listView);
        AppStartTest.layOut(reason.getWindow(), 1920);
        CheckBox outcome = AppStartTest.drawnRow(outcomes, 0).findViewById(R.id.rd_cost);
        assertTrue(outcome.isShown());
        outcome.performClick();
        assertTrue(outcome.isChecked());
        reason.findViewById(R.id.btnSave).performClick();
        StockMenuJobsTest.pump(audit);
        assertEquals(Activity.RESULT_OK, shadowOf(audit).getResultCode());
        assertTrue(review.findViewById(R.id.rbtnReviewed).isShown());
        AppStartTest.layOut(review, 1920);
        AppStartTest.tap(AppStartTest.onScreen(review.findViewById(R.id.rbtnReviewed)));
        StockMenuJobsTest.pump(review);
        // The reviewed tab's own list draws the route.
        AppStartTest.layOut(review, 1920);
        ViewGroup pages = review.findViewById(R.id.reviewViewPager);
        ListView reviewed = null;
        for (int i = 0; i < pages.getChildCount(); i++) {
            ListView page = pages.getChildAt(i).findViewById(R.id.commodity_order_list);
            if (page != pending && page.getAdapter() != null) reviewed = page;
        }
        assertEquals("周一线路", ((TextView) AppStartTest.drawnRow(reviewed, 0).findViewById(R.id.txvRouteName)).getText().toString());
        assertEquals("02", ((RouteInfoEntity.Routes) reviewed.getAdapter().getItem(0)).getStatus());
        AppStartTest.tapDrawnRow(reviewed, 0);
        Activity passed = FeeManagerListActivityTest.startNext(review);
        AppStartTest.layOut(passed, 1920);
        assertEquals("Text route review: 周一线路", ((TextView) AppStartTest.onScreen(passed.findViewById(R.id.txvTitle))).getText().toString());

        // The route opens again with the phone's location coming at once: its fixes load the map page before the route's
        // stores come from the server, and their coming reloads the page, which reads the stores through its bridge.
        AppStartTest.back(passed);
        LocationManager lm = (LocationManager) review.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AppStartTest.layOut(review, 1920);
        AppStartTest.tapDrawnRow(reviewed, 0);
        Intent open = shadowOf(review).getNextStartedActivity();
        Activity again = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
        for (int i = 0; i < 4; i++) {
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(31.23192);
            fix.setLongitude(121.465451);
            fix.setAccuracy(8);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        }
        StockMenuJobsTest.pump(again);
        WebView map = ((WebLayout) again.findViewById(R.id.webLayout)).getWebView("test");
        assertTrue(String.valueOf(shadowOf(map).getLastLoadedUrl()), String.valueOf(shadowOf(map).getLastLoadedUrl()).contains("routeMarkerClusterer.html"));
        assertEquals("2", ((TextView) again.findViewById(R.id.txvReadyCustomers)).getText().toString());
        assertEquals(1, shadowOf(map).getReloadInvocations());
    }
}
