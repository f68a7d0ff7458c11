package net.fentalio.vsfa.v110v.vehicle.depart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v110v.vehicle.VanSales.next;
import static net.fentalio.vsfa.v110v.vehicle.VanSales.pump;
import static net.fentalio.vsfa.v110v.vehicle.VanSales.vehicleStatus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v110v.vehicle.back.VehicleInActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Depart from the work tab's vehicle bar: oil, mileage and a photo on one screen, a partner picked from the company's other persons, the server confirms the departure; return closes the task. */
@RunWith(RobolectricTestRunner.class)
public class VehicleOutInTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** Shows the work tab anew (its vehicle bar shows the current status) and taps the bar's button; the checks it runs online end in the screen it opens. */
    private static Activity tapVehicleButton(Activity main) throws Exception {
        main.findViewById(R.id.rbtnReview).performClick();
        pump(500);
        main.findViewById(R.id.rbtnWork).performClick();
        pump(1000);
        main.findViewById(R.id.btnVehicleOutOrIn).performClick();
        for (int i = 0; i < 30 && shadowOf(main).peekNextStartedActivity() == null; i++) pump(200);
        return next(main);
    }

    @Test
    public void departsAndReturnsTheVehicle() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(net.fentalio.vsfa.v030v.main.MainManagerActivity.class, "zhangsan", "123456");
        assertEquals("01", vehicleStatus());
        VehicleOutActivity out = (VehicleOutActivity) tapVehicleButton(main);
        pump(3000);
        // Oil, mileage and the photo row all show on the screen.
        AppStartTest.layOut(out, 1920);
        for (int id : new int[]{R.id.ed_oil_mass, R.id.ed_mileage, R.id.llphoto})
            assertTrue(out.getResources().getResourceEntryName(id), out.findViewById(id).getGlobalVisibleRect(new Rect()));
        ((TextView) out.findViewById(R.id.ed_mileage)).setText("1200");
        ((TextView) out.findViewById(R.id.ed_oil_mass)).setText("30");
        // Partners: the picker lists the company's other person (李四; 王五's account is disabled), picked it shows on the screen.
        AppStartTest.tap(out.findViewById(R.id.txvVehicleOutPartnerList));
        pump(1000);
        android.view.View picker = AppStartTest.layOut(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow(), 1920);
        android.widget.ListView persons = picker.findViewById(android.R.id.list);
        assertEquals(1, persons.getAdapter().getCount());
        AppStartTest.tapDrawnRow(persons, 0);
        AppStartTest.tap(picker.findViewById(android.R.id.button2));
        assertEquals("李四", ((TextView) out.findViewById(R.id.txvVehicleOutPartnerList)).getText().toString());

        // The photo row's camera opens the photo panel; its empty cell opens the camera; back hands the photo to the screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        AppStartTest.tap(out.findViewById(R.id.im_mileage_takephoto));
        pump(500);
        Intent panelIntent = shadowOf(out).getNextStartedActivityForResult().intent;
        PhotoPanelActivity panel = Robolectric.buildActivity(PhotoPanelActivity.class, panelIntent).setup().get();
        AppStartTest.layOut(panel, 1920);
        GridView cells = panel.findViewById(R.id.gridView);
        cells.performItemClick(cells.getChildAt(cells.getChildCount() - 1), cells.getChildCount() - 1, 0);
        pump(500);
        Intent cameraIntent = shadowOf(panel).getNextStartedActivity();
        Activity camera = Robolectric.buildActivity(Class.forName(cameraIntent.getComponent().getClassName()).asSubclass(Activity.class), cameraIntent).setup().get();
        camera.findViewById(R.id.take_photo).performClick();
        for (int i = 0; i < 50 && ((net.fentalio.opencamera.MainExActivity) camera).getPhotoCountHadTaked() == 0; i++) pump(200);
        camera.findViewById(R.id.btnBack).performClick();
        pump(300);
        shadowOf(panel).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        pump(500);
        panel.onBackPressed();
        pump(300);
        shadowOf(out).receiveResult(panelIntent, shadowOf(panel).getResultCode(), shadowOf(panel).getResultIntent());
        pump(500);

        out.findViewById(R.id.btnRight).performClick();
        pump(3000);
        assertEquals("02", vehicleStatus());
        String task = VSfaConfig.getDeliveryTaskID();
        assertEquals(36, task.length());
        // The server keeps the departure with its oil, mileage and the photo's path.
        List<Map<String, String>> records = AppStartTest.server().getRows("VehicleCall.VehicleInOrOut");
        Map<String, String> departure = records.get(records.size() - 1);
        assertEquals("Out|" + task, departure.get("Direction") + "|" + departure.get("DeliveryTaskID"));
        assertEquals(30, Double.parseDouble(departure.get("OilQuantity")), 0);
        assertEquals(1200, Double.parseDouble(departure.get("Mileage")), 0);
        assertTrue(departure.get("Pictures"), departure.get("Pictures").contains(".jpg"));
        // The photo file reaches the server with this save: the upload service it starts runs as on a device.
        String url = departure.get("Pictures").replaceAll("(?s).*\"PhotoURL\":\"([^\"]+)\".*", "$1");
        byte[] photo = java.nio.file.Files.readAllBytes(VSfaConfig.getImageSDFile(url).toPath());
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !java.util.Arrays.equals(photo, AppStartTest.server().getUploadedFile(url));) CustomerJobs.runServices(200);
        assertArrayEquals(photo, AppStartTest.server().getUploadedFile(url));

        VehicleInActivity in = (VehicleInActivity) tapVehicleButton(main);
        pump(3000);
        ((TextView) in.findViewById(R.id.ed_mileage)).setText("1260");
        in.findViewById(R.id.btnRight).performClick();
        pump(3000);
        assertEquals("01", vehicleStatus());
        assertEquals("", VSfaConfig.getDeliveryTaskID());
    }
}
