package net.fentalio.vsfa.v102v.customer.storelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 门店列表(W:MDLB):定位后向服务器按距离取门店,最近的在前;点开看门店详情。 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class NearStoreListActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** Network location on and a fix every second until located. */
    static void networkFixes(double lat, double lng, BooleanSupplier located) throws InterruptedException {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 30 && !located.getAsBoolean(); i++) {
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(lng);
            fix.setAccuracy(30);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            pump(1000);
        }
    }

    @Test
    public void listsServerStoresNearestFirstAndShowsOne() throws Exception {
        // The company shows GPS (C312 = 1): without it the screen never locates and lists nothing.
        // Network location is on before the screen starts locating.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        NearStoreListActivity list = CustomerJobs.openTile("zhangsan", NearStoreListActivity.class);
        ListView lv = list.findViewById(R.id.listView);
        // The list has a header row (pull to refresh) before the stores.
        int top = lv.getHeaderViewsCount();
        android.widget.ListAdapter stores = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        // The screen locates without GPS (network fixes). A fix west of the seeded Shanghai stores:
        // the dealer at 121.44 is the nearest.
        networkFixes(31.23, 121.40, () -> stores.getCount() > 0);

        // The stores are drawn on screen at a phone's size; the user taps the nearest one's row.
        AppStartTest.screenshot(list, 1920, "nearby-stores");
        assertTrue(lv.isShown() && lv.getChildCount() > top);
        android.view.View row = AppStartTest.drawnRow(lv, top);
        assertTrue(row.getHeight() > 0 && row.getBottom() <= lv.getHeight());
        assertEquals("华东食品经销商", ((TextView) row.findViewById(R.id.txvCustomerName)).getText().toString());
        // The dealer lies east of the fix, at the same latitude: its row shows that direction and distance.
        assertEquals("东 3.37km", ((TextView) row.findViewById(R.id.tv_distance)).getText().toString());
        AppStartTest.tapDrawnRow(lv, top);
        Intent next = shadowOf(list).getNextStartedActivity();
        StoreInfoViewActivity store = Robolectric.buildActivity(StoreInfoViewActivity.class, next).setup().get();
        TextView code = store.findViewById(R.id.txv_customerCode);
        for (int i = 0; i < 50 && code.getText().length() == 0; i++) pump(200);
        assertEquals("D001", code.getText().toString());
        assertEquals("王经理", ((TextView) store.findViewById(R.id.txv_contactsPerson)).getText().toString());
    }
}
