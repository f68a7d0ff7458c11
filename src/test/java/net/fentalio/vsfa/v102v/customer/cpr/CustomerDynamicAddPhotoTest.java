package net.fentalio.vsfa.v102v.customer.cpr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.ListView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v102v.customer.list.CustomerListActivity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyFromCusListActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 新增客户的图片项(门头照片):拍两张后点其中一张缩略图选"删除",只删这一张。 */
@RunWith(RobolectricTestRunner.class)
public class CustomerDynamicAddPhotoTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
        AppStartTest.server().putRow("CM11_BasiceDataConfig", AppStartTest.row("TID", "5c1e0a3e-2b7d-4c1a-8f10-000000000005",
                "BaseTableKey", "01", "ReadOnly", "0", "IsCanBeEditedApp", "1", "IsCanBeAddApp", "1", "IsRequiredFill", "0",
                "CtlTypeKey", "pic", "FieldName", "F15", "LableText", "门头照片", "IsAsListAPP", "1", "IsDelete", "0", "IsValid", "1"));
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** The intent as the started screen gets it on a device: through a parcel, so it holds a copy of the photo list. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void deletingATappedPhotoKeepsTheOthers() throws Exception {
        CustomerListActivity list = CustomerJobs.openTile("zhangsan", CustomerListActivity.class);
        list.findViewById(R.id.btnRight).performClick();
        CustomerListNearbyFromCusListActivity nearby = Robolectric.buildActivity(CustomerListNearbyFromCusListActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        pump(3000);
        nearby.findViewById(R.id.imgBtnAdd).performClick();
        pump(1000);
        CustomerDynamicAddActivity add = Robolectric.buildActivity(CustomerDynamicAddActivity.class,
                shadowOf(nearby).getNextStartedActivity()).setup().get();
        pump(1000);
        ListView lv = add.findViewById(R.id.listView);
        CustomerDynamicAddActivityTest.input(add, lv, 0, "测试新店");
        CustomerDynamicAddActivityTest.input(add, lv, 1, "上海市徐汇区1号");
        int pic = 0;
        while (!"pic".equals(((CM11_BasiceDataConfigEntity) lv.getAdapter().getItem(pic)).getCtlTypeKey())) pic++;

        // two photos through the field's add cell, the panel and the camera
        ViewGroup thumbs = CustomerJobs.drawnRow(add.getWindow(), lv, pic).findViewById(R.id.linearLayThum);
        shadowOf(add.getApplication()).grantPermissions("android.permission.CAMERA");
        AppStartTest.tap(AppStartTest.onScreen(thumbs.getChildAt(0)));
        pump(500);
        Activity panel = Robolectric.buildActivity(PhotoPanelActivity.class, parcelled(shadowOf(add).getNextStartedActivityForResult().intent)).setup().get();
        Activity camera = AttendanceJobs.follow(panel);
        camera.findViewById(R.id.take_photo).performClick();
        pump(500);
        camera.findViewById(R.id.take_photo).performClick();
        pump(500);
        if (!camera.isFinishing()) camera.onBackPressed();
        shadowOf(panel).receiveResult(camera.getIntent(), shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        pump(500);
        if (!panel.isFinishing()) panel.onBackPressed();
        shadowOf(add).receiveResult(panel.getIntent(), shadowOf(panel).getResultCode(), shadowOf(panel).getResultIntent());
        pump(500);
        CM11_BasiceDataConfigEntity field = (CM11_BasiceDataConfigEntity) lv.getAdapter().getItem(pic);
        assertEquals(2, field.getHadTakedPhotos().size());
        String second = field.getHadTakedPhotos().get(1).getOriginalPath();

        // the first thumbnail tapped, 删除 chosen
        thumbs = CustomerJobs.drawnRow(add.getWindow(), lv, pic).findViewById(R.id.linearLayThum);
        AppStartTest.tap(AppStartTest.onScreen(thumbs.getChildAt(0)));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        AppStartTest.layOut(menu.getWindow(), 1920);
        AppStartTest.tapDrawnRow(menu.getListView(), 1);
        pump(500);
        assertEquals(1, field.getHadTakedPhotos().size());
        assertEquals(second, field.getHadTakedPhotos().get(0).getOriginalPath());
    }
}
