package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderFragment_MPU;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The visit's order step: products picked, counts typed, the visit saved. */
@RunWith(RobolectricTestRunner.class)
public class OrderStepJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    /** The seed's gift (product type 02) beside its goods. */
    static final String GIFT = "赠品水杯";

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    static void collect(View v, int id, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    static List<View> views(View root, int id) {
        List<View> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    static int tabOf(RadioGroup tabs, Class<?> step) {
        for (int i = 0; i < tabs.getChildCount(); i++) if (VisitJobsTest.stepOfTab(tabs, i) == step) return i;
        throw new AssertionError(step.getName());
    }

    /** The page of the visit's step. */
    public static View page(WorkManagerActivity work, Class<?> step) {
        for (Fragment f : work.getSupportFragmentManager().getFragments()) if (f.getClass() == step) return f.getView();
        throw new AssertionError(step.getName());
    }

    /**
     * Hands each line's drawn box (id) of the page's list (the list around its first drawn box) to the action, with the
     * line's number (0 the first line holding the box): the list scrolled to the line as a user scrolls, the screen laid
     * out at a phone's size; fails unless the box is on the screen. Returns how many lines hold the box.
     */
    public static int eachLine(Activity a, View page, int id, BiConsumer<Integer, EditText> action) throws Exception {
        layout(a);
        View list = views(page, id).get(0);
        while (!(list instanceof RecyclerView || list instanceof AbsListView)) list = (View) list.getParent();
        int n = list instanceof RecyclerView ? ((RecyclerView) list).getAdapter().getItemCount() : ((AbsListView) list).getCount();
        int lines = 0;
        for (int i = 0; i < n; i++) {
            if (list instanceof RecyclerView) ((LinearLayoutManager) ((RecyclerView) list).getLayoutManager()).scrollToPositionWithOffset(i, 0);
            else ((AbsListView) list).setSelection(i);
            layout(a);
            List<View> boxes = views(list instanceof RecyclerView ? ((RecyclerView) list).getLayoutManager().findViewByPosition(i) : AppStartTest.drawnRow((AbsListView) list, i), id);
            if (boxes.isEmpty()) continue;
            int[] at = new int[2], top = new int[2];
            boxes.get(0).getLocationInWindow(at);
            list.getLocationInWindow(top);
            assertTrue("line " + lines + ": box not on the screen", boxes.get(0).isShown() && at[1] >= top[1] && at[1] + boxes.get(0).getHeight() <= Math.min(top[1] + list.getHeight(), 1920));
            action.accept(lines++, (EditText) boxes.get(0));
            pump(300);
        }
        return lines;
    }

    /** Opens the visit's tabs up to the given step; on it, btnAddProduct, every product offered ticked (its box) and handed back. Returns how many were offered. */
    public static int pickAllOnStep(WorkManagerActivity work, Class<?> step, int box) throws Exception {
        return pickAll(work, openPicker(work, step), box);
    }

    /** Opens the visit's tabs up to the given step; on it, btnAddProduct: the product picker, laid out at a phone's size. */
    static ActivityController<SelectProductActivity> openPicker(WorkManagerActivity work, Class<?> step) throws Exception {
        RadioGroup tabs = work.findViewById(R.id.radioGroup1);
        int tab = tabOf(tabs, step);
        for (int i = 1; i <= tab; i++) {
            ((RadioButton) tabs.getChildAt(i)).setChecked(true);
            pump(800);
        }
        layout(work);
        views(page(work, step), R.id.btnAddProduct).get(0).performClick();
        pump(1000);
        Intent pick = shadowOf(work).peekNextStartedActivityForResult().intent;
        ActivityController<SelectProductActivity> picker = Robolectric.buildActivity(SelectProductActivity.class, pick).setup();
        pump(1500);
        layout(picker.get());
        // The stock-status filter boxes take their defaults once the filter bar has a size (a layout pass).
        picker.get().getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        pump(1000);
        layout(picker.get());
        return picker;
    }

    /** In the picker, every product offered ticked (its box) and handed back to the visit. Returns how many were offered. */
    static int pickAll(WorkManagerActivity work, ActivityController<SelectProductActivity> picker, int box) throws Exception {
        Intent pick = shadowOf(work).peekNextStartedActivityForResult().intent;
        ListView products = picker.get().findViewById(R.id.lv_product);
        for (View b : views(products, box)) b.performClick();
        picker.get().findViewById(R.id.btnSave).performClick();
        pump(500);
        // Robolectric keeps one list of receivers for all contexts: the picker's finish took the host's
        // registration of the shared finish-app receiver with it, which a device keeps per context.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(work);
        shadowOf(work).receiveResult(pick, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        pump(1000);
        return products.getAdapter().getCount();
    }

    /** Goes on through the remaining tabs and saves the visit. */
    public static void finishVisit(WorkManagerActivity work) throws Exception {
        RadioGroup tabs = work.findViewById(R.id.radioGroup1);
        for (int i = tabs.indexOfChild(tabs.findViewById(tabs.getCheckedRadioButtonId())) + 1; i < tabs.getChildCount(); i++) {
            ((RadioButton) tabs.getChildAt(i)).setChecked(true);
            pump(800);
        }
        work.findViewById(R.id.btnRight).performClick();
        pump(3000);
    }

    /** Picks the gift and every product offered, types counts for all but the first line: only the lines with a count are saved and queued. */
    @Test
    public void anOrderWithSeveralLinesIsSavedWithoutTheLineThatHasNoCount() throws Exception {
        WorkManagerActivity work = VisitJobsTest.openVisit();
        ActivityController<SelectProductActivity> picker = openPicker(work, VehicleOrderFragment_MPU.class);
        // The picker's Gift tab lists the seed's gift alone, ticked there; its Product tab lists the goods again; its Result
        // tab lists what is ticked, the gift alone.
        ListView products = picker.get().findViewById(R.id.lv_product);
        int goods = products.getCount();
        for (int tab : new int[]{R.id.btnGift, R.id.btnProduct, R.id.btnResult, R.id.btnProduct}) {
            AppStartTest.layOut(picker.get(), 1920);
            AppStartTest.tap(AppStartTest.onScreen(picker.get().findViewById(tab)));
            pump(500);
            AppStartTest.layOut(picker.get(), 1920);
            assertEquals(tab == R.id.btnProduct ? goods : 1, products.getCount());
            if (tab == R.id.btnProduct) continue;
            assertTrue(((TextView) AppStartTest.drawnRow(products, 0).findViewById(R.id.tvProductName)).getText().toString().contains(GIFT));
            if (tab == R.id.btnGift) AppStartTest.tap(AppStartTest.onScreen(AppStartTest.drawnRow(products, 0).findViewById(R.id.cbChoice)));
        }
        int offered = pickAll(work, picker, R.id.cbChoice) + 1;
        assertEquals(offered, eachLine(work, page(work, VehicleOrderFragment_MPU.class), R.id.edtCount, (i, box) -> {
            if (i > 0) box.setText(String.valueOf(i + 1));
        }));
        finishVisit(work);
        assertEquals(String.valueOf(offered - 1), String.valueOf(DBHelper.getScalar("SELECT COUNT(*) FROM TS34_DeliveryOrderDetail o JOIN t_sync_task_record_detail d ON d.f_table_id = o.TID AND d.f_table_name = 'TS34_DeliveryOrderDetail' WHERE o.Count > 0", new Object[0])));
        assertEquals("1", String.valueOf(DBHelper.getScalar("SELECT COUNT(*) FROM MS92_DeliveryOrder", new Object[0])));
        // the gift, the last line, is saved on the order as a gift (use type 02)
        assertEquals(GIFT + " 02 4", ExchangeStepJobsTest.scalar("SELECT x.ProductName || ' ' || x.UseTypeKey || ' ' || CAST(x.Count AS INTEGER) FROM TS34_DeliveryOrderDetail x"
                + ExchangeStepJobsTest.QUEUED + "'TS34_DeliveryOrderDetail' WHERE x.UseTypeKey = '02'"));
    }
}
