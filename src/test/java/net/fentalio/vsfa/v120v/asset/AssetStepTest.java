package net.fentalio.vsfa.v120v.asset;

import static net.fentalio.vsfa.AppStartTest.row;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v031v.worktemplate.StepJobs;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The template's asset step (资产, step 17): the customer's freezer (MS184) is maintained, its check item (排面数, the asset type's CPR group via RS78) entered; the check row (MS141) is saved with the visit and uploaded; the freezer reported lost from its detail is marked lost and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class AssetStepTest extends StepJobs {
    static final String CUSTOMER = "2aa1117d-50d3-5001-92e2-a9c6358caf2c";
    static final String ASSET = "a55e7000-0000-4000-8000-000000000001";
    static final String GROUP = "a55e7000-0000-4000-8000-0000000000c1";

    /** One freezer in service (status 02) at 好又多超市; its type's check group holds the item 排面数 (whole number). */
    static void putAsset() {
        String type = "a55e7000-0000-4000-8000-0000000000a1";
        sServer.putRow("MS183_AssetType", row("TID", type, "AssetTypeName", "冰柜", "IsDelete", "0"));
        sServer.putRow("MS184_Asset", row("TID", ASSET, "AssetName", "冰柜A", "AssetNumber", "ZC-0001", "AssetTypeID", type,
                "CustomerID", CUSTOMER, "StatusKey", "02", "IsEnabled", "1", "IsDelete", "0"));
        sServer.putRow("RS78_AssetType_CPRGroup", row("TID", "a55e7000-0000-4000-8000-0000000000b1", "AssetTypeID", type, "CPRGroupID", GROUP, "IsDelete", "0"));
        sServer.putRow("RS27_CPRObjectGroup_CPRGroup", row("TID", "a55e7000-0000-4000-8000-0000000000d1", "CPRGroupID", GROUP, "CPRObjectGroupID", "",
                "GroupName", "冰柜检查", "Sequence", "1", "IsEnabled", "1", "IsDelete", "0"));
        sServer.putRow("RS24_CPRGroup_CPRItem", row("TID", "a55e7000-0000-4000-8000-0000000000e1", "CPRGroupID", GROUP, "CPRItemID", "3c7e9a14-5b2d-5f80-a1c6-8d4e2f9b0a71",
                "Sequence", "1", "IsDelete", "0"));
    }

    @Test
    public void theAssetCheckIsSavedWithTheVisit() throws Exception {
        putAsset();
        WorkStepManagerActivity work = openPickCustomerVisit();
        AssetFragment step = showStep(work, AssetFragment.class);
        ListView list = step.getView().findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        AppStartTest.layOut(work, 1920);
        View maintain = AppStartTest.drawnRow(list, 0).findViewById(R.id.btnAssetMaintain);
        assertTrue(maintain.isShown());
        maintain.performClick();
        pump(500);
        ShadowActivity.IntentForResult cpr = shadowOf(work).getNextStartedActivityForResult();
        assertEquals(AssetCprManagerActivity.class.getName(), cpr.intent.getComponent().getClassName());
        AssetCprManagerActivity check = Robolectric.buildActivity(AssetCprManagerActivity.class, cpr.intent).setup().get();
        pump(500);
        ListView items = check.findViewById(android.R.id.list);
        assertEquals(1, items.getAdapter().getCount());
        AppStartTest.layOut(check, 1920);
        EditText count = AppStartTest.drawnRow(items, 0).findViewById(android.R.id.input);
        assertTrue(count.isShown());
        count.setText("5");
        AppStartTest.tap(AppStartTest.onScreen(check.findViewById(R.id.btnRight)));
        pump(500);
        assertTrue(check.isFinishing());
        // Robolectric drops the app's shared finish receiver for every activity when one unregisters it.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(work);
        shadowOf(work).receiveResult(cpr.intent, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        pump(500);

        // The freezer is then reported lost from its detail (遗失 > Yes).
        AppStartTest.layOut(work, 1920);
        View asset = AppStartTest.drawnRow(list, 0).findViewById(R.id.layoutClick);
        AppStartTest.tap(AppStartTest.onScreen(asset));
        pump(500);
        ShadowActivity.IntentForResult detail = shadowOf(work).getNextStartedActivityForResult();
        AssetDetailActivity lost = Robolectric.buildActivity(AssetDetailActivity.class, detail.intent).setup().get();
        lost.findViewById(R.id.btnRight).performClick();
        pump(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(500);
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(work);
        shadowOf(work).receiveResult(detail.intent, shadowOf(lost).getResultCode(), shadowOf(lost).getResultIntent());
        pump(500);

        String visit = finishVisit(work);
        String tid = DBHelper.getStringByArgs("SELECT TID FROM MS141_WorkCPRCollect WHERE WorkRecordID = ? AND Object1ID = ?", visit, ASSET);
        assertEquals("5|排面数", DBHelper.getStringByArgs("SELECT ItemValue || '|' || CPRItemName FROM MS141_WorkCPRCollect WHERE TID = ?", tid));
        assertTrue(uploadedRow("MS141_WorkCPRCollect", tid));
        // The freezer is marked lost (03) by zhangsan, and uploaded.
        assertEquals("03|" + VSfaConfig.getLastLoginEntity().getPersonID(), DBHelper.getStringByArgs("SELECT StatusKey || '|' || LostPersonID FROM MS184_Asset WHERE TID = ? AND LostDate <> ''", ASSET));
        assertTrue(uploadedRow("MS184_Asset", ASSET));
    }
}
