package net.fentalio.vsfa.v110v.vehicle.depart;

import static org.junit.Assert.assertEquals;
import static net.fentalio.vsfa.v110v.vehicle.VanSales.pump;
import static net.fentalio.vsfa.v110v.vehicle.VanSales.vehicleStatus;

import android.widget.TextView;

import com.sylatia.datasync2.StandInBackend;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v110v.vehicle.VanSales;
import net.fentalio.vsfa.v110v.vehicle.back.VehicleInActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Depart: the delivery data comes down, the server confirms the departure; return closes the task. */
@RunWith(RobolectricTestRunner.class)
public class VehicleOutInTest {
    @Rule
    public final StandInBackend backend = new StandInBackend();

    @Test
    public void departsAndReturnsTheVehicle() throws Exception {
        VanSales.login(backend);
        VehicleOutActivity out = Robolectric.buildActivity(VehicleOutActivity.class).setup().get();
        pump(3000);
        assertEquals("01", vehicleStatus());
        ((TextView) out.findViewById(R.id.ed_mileage)).setText("1200");
        ((TextView) out.findViewById(R.id.ed_oil_mass)).setText("30");
        out.findViewById(R.id.btnRight).performClick();
        pump(3000);
        assertEquals("02", vehicleStatus());
        String task = VSfaConfig.getDeliveryTaskID();
        assertEquals(36, task.length());

        VehicleInActivity in = Robolectric.buildActivity(VehicleInActivity.class).setup().get();
        ((TextView) in.findViewById(R.id.ed_mileage)).setText("1260");
        in.findViewById(R.id.btnRight).performClick();
        pump(3000);
        assertEquals("01", vehicleStatus());
        assertEquals("", VSfaConfig.getDeliveryTaskID());
    }
}
