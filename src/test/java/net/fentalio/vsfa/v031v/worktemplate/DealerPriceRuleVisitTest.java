package net.fentalio.vsfa.v031v.worktemplate;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderFragment_MPU;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Dealer price rules (v128; CM01 EnableMS451_DealerPriceRules) on a template visit's order step: the user's dealer
 * allows 55 or 52 for the products of belong 1 (their list prices are neither, so a line's price is left open and picked from the rules).
 */
@RunWith(RobolectricTestRunner.class)
public class DealerPriceRuleVisitTest extends TemplateJobs {
    static void collect(View v, int id, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    @Test
    public void theOrderLinePriceIsPickedFromTheDealerRules() throws Exception {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("TID", java.util.UUID.nameUUIDFromBytes("variants EnableMS451_DealerPriceRules".getBytes()).toString());
        row.put("LesseeCMKey", "EnableMS451_DealerPriceRules");
        row.put("LesseeCMValue", "1");
        row.put("Belong", "1");
        row.put("IsDelete", "0");
        sServer.putRow("CM01_LesseeCM", row);
        Activity list = openTemplate("自选拜访");
        ListView customers = list.findViewById(R.id.listView);
        AppStartTest.layOut(list, 1920);
        AppStartTest.tapDrawnRow(customers, 0);
        pump(1000);
        WorkStepManagerActivity work = (WorkStepManagerActivity) next(list);
        ViewPager pager = work.findViewById(R.id.viewPager1);
        int tab = 0;
        while (work.getWorkStepConfigList().get(tab).ClassType != VehicleOrderFragment_MPU.class) tab++;
        for (int i = 0; i <= tab; i++) {
            pager.setCurrentItem(i);
            pump(500);
        }
        AppStartTest.layOut(work, 1920);
        View page = null;
        for (Fragment f : work.getSupportFragmentManager().getFragments()) if (f.getClass() == VehicleOrderFragment_MPU.class) page = f.getView();
        List<View> add = new ArrayList<>();
        collect(page, R.id.btnAddProduct, add);
        add.get(0).performClick();
        pump(1000);
        Intent pick = shadowOf(work).peekNextStartedActivityForResult().intent;
        ActivityController<SelectProductActivity> picker = Robolectric.buildActivity(SelectProductActivity.class, pick).setup();
        pump(1500);
        AppStartTest.layOut(picker.get(), 1920);
        picker.get().getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        pump(1000);
        AppStartTest.layOut(picker.get(), 1920);
        List<View> boxes = new ArrayList<>();
        collect(picker.get().findViewById(R.id.lv_product), R.id.cbChoice, boxes);
        boxes.get(0).performClick();
        picker.get().findViewById(R.id.btnSave).performClick();
        pump(500);
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(work);
        shadowOf(work).receiveResult(pick, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        pump(1000);
        AppStartTest.layOut(work, 1920);
        List<View> prices = new ArrayList<>();
        collect(page, R.id.edtPrice, prices);
        // The list price is not among the rule's prices: the price is left open, and the box opens the rule's list.
        assertEquals("", ((EditText) prices.get(0)).getText().toString());
        prices.get(0).performClick();
        pump(500);
        ListView choice = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        assertEquals(2, choice.getAdapter().getCount());
        AppStartTest.layOut(ShadowDialog.getLatestDialog().getWindow(), 1920);
        AppStartTest.tapDrawnRow(choice, 1);
        pump(500);
        List<View> counts = new ArrayList<>();
        collect(page, R.id.edtCount, counts);
        ((EditText) counts.get(0)).setText("2");
        pump(500);
        finishVisit(work);
        assertEquals("1 2 52", DBHelper.getString(
                "SELECT p.ProductBelongKey || ' ' || CAST(o.Count AS INTEGER) || ' ' || CAST(o.Price AS INTEGER) FROM TS34_DeliveryOrderDetail o JOIN MS06_Product p ON p.TID = o.ProductID WHERE o.Count > 0"));
    }
}
