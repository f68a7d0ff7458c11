package net.fentalio.vsfa.v130v.jml_woshou;

import static net.fentalio.vsfa.AppStartTest.row;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.StepJobs;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A template visit's order step in grip-agreement mode (v130; CM01 EnableWoShouOrderMode, EnableWoShouOrderMode06 and
 * Enable.JML.CusApp.CusCheck): the visit's start check (JML.CusApp.CusCheck) hands the customer's rules, the JML135
 * rule "买二赠一" (2 of belong 1 bring 1 free).
 */
@RunWith(RobolectricTestRunner.class)
public class WoShouVisitTest extends StepJobs {
    static final String RULE = "a0e5b0c0-0000-4000-8000-000000000135";

    static void setting(String key) {
        sServer.putRow("CM01_LesseeCM", row("TID", java.util.UUID.nameUUIDFromBytes(("woshou " + key).getBytes()).toString(),
                "LesseeCMKey", key, "LesseeCMValue", "1", "Belong", "1", "IsDelete", "0"));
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

    static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 8000);
    }

    /** The page's add button (of this text, if given); in the picker the product of this name ticked (its box) and handed back. */
    static void add(WorkStepManagerActivity work, View page, String button, int box, String product) throws Exception {
        layout(work.getWindow().getDecorView());
        for (View b : views(page, R.id.btnAddProduct)) if (button == null || button.contentEquals(((TextView) b).getText())) b.performClick();
        pump(1000);
        Intent pick = shadowOf(work).peekNextStartedActivityForResult().intent;
        ActivityController<SelectProductActivity> picker = Robolectric.buildActivity(SelectProductActivity.class, pick).setup();
        pump(1500);
        layout(picker.get().getWindow().getDecorView());
        picker.get().getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        pump(1000);
        layout(picker.get().getWindow().getDecorView());
        ViewGroup list = picker.get().findViewById(R.id.lv_product);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) views(row, R.id.tvProductName).get(0)).getText().toString().startsWith(product)) views(row, box).get(0).performClick();
        }
        picker.get().findViewById(R.id.btnSave).performClick();
        pump(500);
        // As in the other step tests: the picker's finish took the host's finish-app receiver with it under Robolectric.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(work);
        shadowOf(work).receiveResult(pick, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        pump(1000);
        layout(work.getWindow().getDecorView());
    }

    /**
     * On the plain page one 酸奶200g; on the grip page, under the rule, two 纯牛奶250ml sold and one given: the order holds
     * the plain line and the rule's lines (the given one at 0) with its total, and the grip bill is saved and uploaded.
     */
    @Test
    public void aGripOrderIsSavedWithItsRuleLinesAndBill() throws Exception {
        setting("EnableWoShouOrderMode");
        setting("EnableWoShouOrderMode06");
        setting("Enable.JML.CusApp.CusCheck");
        sServer.putRow("JML135_WSXYPromotion", row("TID", RULE, "RuleName", "买二赠一", "RuleExplanation", "进店2件赠1件",
                "StartDate", "2020-01-01 00:00:00", "EndDate", "2099-12-31 00:00:00", "IsEffective", "1", "IsDelete", "0",
                "RuleJosn", "{\"SalesObj\":{\"PackageLevel\":\"1\",\"TotalCount\":\"2\",\"ObjList\":[{\"ObjType\":\"02\",\"ObjID\":\"1\"}]},"
                        + "\"GiftsObj\":{\"PackageLevel\":\"1\",\"TotalCount\":\"1\",\"ObjList\":[{\"ObjType\":\"02\",\"ObjID\":\"1\"}]}}"));
        // A product outside the rule (belong 2), which the plain page offers.
        sServer.putRow("MS06_Product", row("TID", "a0e5b0c0-0000-4000-8000-0000000006a1", "ProductName", "果汁1L", "ProductNumber", "P901",
                "ProductShortName", "果汁1L", "SKU", "a0e5b0c0-0000-4000-8000-0000000006a1", "Spec", "1L*12", "ProductUnit", "箱", "ProductUnitID", "1",
                "StandardPrice", "30.00", "CostPrice", "20.00", "MinPrce", "25.00", "MaxPrice", "35.00", "ProductCategoryKey", "1", "ProductBelongKey", "2",
                "ProductTypeKey", "01", "IsEnabled", "1", "IsDelete", "0"));
        WorkStepManagerActivity work = openPickCustomerVisit();
        pump(1000);
        VehicleOrderFragment_TwoModeWithWoShou step = showStep(work, VehicleOrderFragment_TwoModeWithWoShou.class);
        assertEquals(View.VISIBLE, step.getView().findViewById(R.id.radioGroup).getVisibility());
        View plain = step.getChildFragmentManager().findFragmentById(R.id.fragment1).getView();
        add(work, plain, null, R.id.cbChoice, "果汁");
        ((TextView) views(plain, R.id.edtCount).get(0)).setText("1");
        pump(500);
        ((android.widget.RadioGroup) step.getView().findViewById(R.id.radioGroup)).check(R.id.btn2);
        pump(1000);
        View page = step.getChildFragmentManager().findFragmentById(R.id.fragment2).getView();
        add(work, page, "添加产品", R.id.cbNormal, "纯牛奶");
        ((TextView) views(page, R.id.txvCount).get(0)).setText("2");
        pump(500);
        add(work, page, "添加赠品", R.id.cbNormal, "纯牛奶");
        ((TextView) views(page, R.id.txvCount).get(1)).setText("1");
        pump(500);
        finishVisit(work);
        String order = DBHelper.getString("SELECT TID FROM MS92_DeliveryOrder");
        assertEquals("150", DBHelper.getStringByArgs("SELECT CAST(TotalSum AS INTEGER) FROM MS92_DeliveryOrder WHERE TID = ?", order));
        assertEquals("果汁1L 01 1 30 -|纯牛奶250ml 01 2 60 " + RULE + "|纯牛奶250ml 02 1 0 " + RULE, DBHelper.getStringByArgs(
                "SELECT group_concat(ProductName || ' ' || UseTypeKey || ' ' || CAST(Count AS INTEGER) || ' ' || CAST(Price AS INTEGER) || ' ' || IFNULL(SalePromotionID, '-'), '|') FROM"
                        + " (SELECT * FROM TS34_DeliveryOrderDetail WHERE OrderID = ? ORDER BY IFNULL(SalePromotionID, ''), UseTypeKey)", order));
        String bill = DBHelper.getStringByArgs("SELECT TID FROM JML137_WSXY_Bill WHERE BillID = ? AND BillType = '02' AND JML135ID = ?", order, RULE);
        assertTrue(uploadedRow("JML137_WSXY_Bill", bill));
    }
}
