package net.fentalio.vsfa.v004v.camera;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import net.fentalio.opencamera.OpenCameraStartHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

@RunWith(RobolectricTestRunner.class)
public class PhotoPanelActivityTest {
    /** Photos live on the SD card, as the callers' PhotoSdCardDir (ImageUtils.saveBitmapToSd writes there) */
    private final File mFolder = new File(Environment.getExternalStorageDirectory(), "photos");

    private String newJpeg(String name) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mFolder.mkdirs();
        File file = new File(mFolder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    /** 拍照面板:带入已有照片,相机返回的照片加入列表,返回键把全部照片交回调用方 */
    @Test
    public void cameraPhotosAreAddedToThePassedListAndReturnedOnBack() throws Exception {
        PhotoPanelArgs args = new PhotoPanelArgs();
        args.Name = "门头照";
        args.MaxPhotoTakeCount = 3;
        args.MaxPhotoSize = 1024;
        args.PhotoQuantity = 80;
        args.mIsNeedAddWaterMark = false;
        args.StartMode = PhotoPanelArgs.StartModes.TAKE_PHOTO_WITH_THUMBNAIL;
        args.PhotoSdCardDir = mFolder.getAbsolutePath();
        args.PhotoList = new ArrayList<>(Collections.singletonList(new PhotoPanelEntity(newJpeg("old.jpg"), "2024-01-01 08:00:00 000")));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PhotoPanelActivity.class).putExtra("通过Intent传送参数的KEY", args);
        ActivityController<PhotoPanelActivity> controller = Robolectric.buildActivity(PhotoPanelActivity.class, start).setup();
        PhotoPanelActivity activity = controller.get();

        // 点"添加"格子打开相机,相机交回一张照片
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        GridView grid = activity.findViewById(R.id.gridView);
        CustomerJobs.tapDrawnRow(activity.getWindow(), grid, 1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent camera = Shadows.shadowOf(activity).getNextStartedActivity();
        Intent cameraResult = new Intent();
        cameraResult.putStringArrayListExtra(OpenCameraStartHelper.EXTRA_KEY_STR_TAKED_PHOTO_FILE_PATH_LIST, new ArrayList<>(Collections.singletonList(newJpeg("new.jpg"))));
        Shadows.shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, cameraResult);
        activity.onBackPressed();

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        PhotoPanelArgs result = PhotoPanelActivity.getPhotoPanelArgs(Shadows.shadowOf(activity).getResultIntent());
        assertEquals(2, result.PhotoList.size());
        assertEquals(new File(mFolder, "new.jpg").getAbsolutePath(), result.PhotoList.get(1).getOriginalPath());
    }

    /** 相机交回多张照片而其中一张读不到时,其余照片照样加入列表 */
    @Test
    public void aPhotoThatCannotBeReadDoesNotDropTheOthers() throws Exception {
        PhotoPanelArgs args = new PhotoPanelArgs();
        args.MaxPhotoTakeCount = 3;
        args.MaxPhotoSize = 1024;
        args.PhotoQuantity = 80;
        args.mIsNeedAddWaterMark = false;
        args.StartMode = PhotoPanelArgs.StartModes.TAKE_PHOTO_WITH_THUMBNAIL;
        args.PhotoSdCardDir = mFolder.getAbsolutePath();
        String second = newJpeg("second.jpg");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PhotoPanelActivity.class).putExtra("通过Intent传送参数的KEY", args);
        PhotoPanelActivity activity = Robolectric.buildActivity(PhotoPanelActivity.class, start).setup().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        CustomerJobs.tapDrawnRow(activity.getWindow(), activity.findViewById(R.id.gridView), 0);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent camera = Shadows.shadowOf(activity).getNextStartedActivity();
        String unsaved = new File(mFolder, "first.jpg").getAbsolutePath();// 相机列出了它,却没写成文件
        ArrayList<String> taken = new ArrayList<>(java.util.Arrays.asList(unsaved, second));
        Shadows.shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(OpenCameraStartHelper.EXTRA_KEY_STR_TAKED_PHOTO_FILE_PATH_LIST, taken));
        activity.onBackPressed();

        PhotoPanelArgs result = PhotoPanelActivity.getPhotoPanelArgs(Shadows.shadowOf(activity).getResultIntent());
        assertEquals(1, result.PhotoList.size());
        assertEquals(second, result.PhotoList.get(0).getOriginalPath());
    }
}
