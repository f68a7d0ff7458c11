package net.fentalio.vsfa.v110v.vehicle.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sylatia.datasync2.StandInBackend;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v110v.vehicle.VanSales;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The vehicle stock screen shows the vehicle warehouse's stock per product as the server holds it. */
@RunWith(RobolectricTestRunner.class)
public class VehicleInventoryActivityTest {
    @Rule
    public final StandInBackend backend = new StandInBackend();

    @Test
    public void showsTheVehicleStockPerProduct() throws Exception {
        VanSales.login(backend);
        VehicleInventoryActivity_MPU activity = Robolectric.buildActivity(VehicleInventoryActivity_MPU.class).setup().get();
        VanSales.pump(3000);
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown.append(((TextView) row.findViewById(R.id.tv_review_name)).getText()).append(':')
                    .append(((TextView) row.findViewById(R.id.tv_stock_count)).getText().toString().trim()).append(';');
        }
        assertTrue(shown.toString(), shown.toString().contains("纯牛奶250ml:20 箱"));
        assertTrue(shown.toString(), shown.toString().contains("酸奶200g:12"));
    }
}
