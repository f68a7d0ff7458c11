package net.fentalio.vsfa.v104v.work.order;

import static net.fentalio.vsfa.AppStartTest.row;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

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
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The credit check of the VOL order step (28, in 自选拜访's steps for this class; CM01 EnableVolCusCreditLimit): selecting
 * the step asks JML.CusCredit.Query, which the stand-in answers from its credit row for 好又多超市 (credit 100).
 */
@RunWith(RobolectricTestRunner.class)
public class CusCreditVisitTest extends StepJobs {
    static final String CUSTOMER = "2aa1117d-50d3-5001-92e2-a9c6358caf2c";

    static void collect(View v, int id, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    static void layout(View root, int height) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, height);
    }

    /** The VOL order step in 自选拜访's step group, the tenant's credit setting, and the customer's credit row. */
    static void putCreditSetup() {
        sServer.putRow("CM01_LesseeCM", row("TID", java.util.UUID.nameUUIDFromBytes("visit EnableVolCusCreditLimit".getBytes()).toString(),
                "LesseeCMKey", "EnableVolCusCreditLimit", "LesseeCMValue", "1", "Belong", "1", "IsDelete", "0"));
        // Without the dealer price service (EnableOrderVOLPrice) the step has no stock figures: the tenant turns its stock tip off.
        sServer.putRow("CM01_LesseeCM", row("TID", java.util.UUID.nameUUIDFromBytes("visit OrderVOLMainStockIsNotEnoughTip".getBytes()).toString(),
                "LesseeCMKey", "OrderVOLMainStockIsNotEnoughTip", "LesseeCMValue", "0", "Belong", "1", "IsDelete", "0"));
        sServer.putRow("MS139_WorkStep", row("TID", "c4ed1700-0000-4000-8000-000000000028", "WorkStepKey", "28", "WorkStepTypeKey", "01",
                "WorkStepName", "订单(VOL)", "IsDelete", "0"));
        sServer.putRow("RS64_WorkStepGroupRelation", row("TID", "c4ed1700-0000-4000-8000-000000000064", "WorkStepGroupID", "ecab9916-934f-5703-9872-a540d6d27b4c",
                "WorkStepID", "c4ed1700-0000-4000-8000-000000000028", "Sequence", "12", "IsDelete", "0"));
        sServer.putRow("JML.CusCredit", row("CustomerID", CUSTOMER, "CreditAmount", "100", "Msg", "授信额度不足"));
    }

    /**
     * Five cases of 矿泉水550ml at 24 make 120, above the credit: leaving the step tells the user the server's message, and
     * the order is saved aside (category 02) with its total and uploaded.
     */
    @Test
    public void anOrderAboveTheCustomersCreditIsSavedAside() throws Exception {
        putCreditSetup();
        WorkStepManagerActivity work = openPickCustomerVisit();
        OrderVOLFragment_MPU step = showStep(work, OrderVOLFragment_MPU.class);
        pump(1000);
        layout(work.getWindow().getDecorView(), 1920);
        List<View> add = new ArrayList<>();
        collect(step.getView(), R.id.btnAddProduct, add);
        add.get(0).performClick();
        pump(1000);
        Intent pick = shadowOf(work).peekNextStartedActivityForResult().intent;
        ActivityController<SelectProductActivity> picker = Robolectric.buildActivity(SelectProductActivity.class, pick).setup();
        pump(1500);
        layout(picker.get().getWindow().getDecorView(), 1920);
        picker.get().getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        pump(1000);
        layout(picker.get().getWindow().getDecorView(), 1920);
        List<View> boxes = new ArrayList<>();
        collect(picker.get().findViewById(R.id.lv_product), R.id.cbNormal, boxes);
        boxes.get(0).performClick();
        picker.get().findViewById(R.id.btnSave).performClick();
        pump(500);
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(work);
        shadowOf(work).receiveResult(pick, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        pump(1000);
        layout(work.getWindow().getDecorView(), 1920);
        List<View> counts = new ArrayList<>();
        collect(step.getView(), R.id.edtCount, counts);
        ((EditText) counts.get(0)).setText("5");
        pump(500);
        ViewPager pager = work.findViewById(R.id.viewPager1);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        pump(1000);
        assertEquals("授信额度不足", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        finishVisit(work);
        String order = DBHelper.getString("SELECT TID FROM MS92_DeliveryOrder");
        assertEquals("120 02", DBHelper.getStringByArgs("SELECT CAST(TotalSum AS INTEGER) || ' ' || OrderCategory FROM MS92_DeliveryOrder WHERE TID = ?", order));
        assertTrue(uploadedRow("MS92_DeliveryOrder", order));
    }
}
