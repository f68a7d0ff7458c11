package net.fentalio.vsfa.v004v.camera;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import net.fentalio.opencamera.OpenCameraStartHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPanelActivityTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private String newJpeg(String name) throws Exception {
        File file = new File(mFolder.getRoot(), name);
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
        args.PhotoSdCardDir = mFolder.getRoot().getAbsolutePath();
        args.PhotoList = new ArrayList<>(Collections.singletonList(new PhotoPanelEntity(newJpeg("old.jpg"), "2024-01-01 08:00:00 000")));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PhotoPanelActivity.class).putExtra("通过Intent传送参数的KEY", args);
        ActivityController<PhotoPanelActivity> controller = Robolectric.buildActivity(PhotoPanelActivity.class, start).setup();
        PhotoPanelActivity activity = controller.get();

        Intent cameraResult = new Intent();
        cameraResult.putStringArrayListExtra(OpenCameraStartHelper.EXTRA_KEY_STR_TAKED_PHOTO_FILE_PATH_LIST, new ArrayList<>(Collections.singletonList(newJpeg("new.jpg"))));
        activity.onActivityResult(779, Activity.RESULT_OK, cameraResult);
        activity.onBackPressed();

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        PhotoPanelArgs result = PhotoPanelActivity.getPhotoPanelArgs(Shadows.shadowOf(activity).getResultIntent());
        assertEquals(2, result.PhotoList.size());
        assertEquals(new File(mFolder.getRoot(), "new.jpg").getAbsolutePath(), result.PhotoList.get(1).getOriginalPath());
    }
}
