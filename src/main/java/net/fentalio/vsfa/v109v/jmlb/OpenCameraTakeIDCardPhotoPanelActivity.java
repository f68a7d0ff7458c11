/*
 * A photo panel screen for ID-card pictures. openPhotoPanel starts it from a fragment, with
 * PhotoPanelArgs as an extra. takePhoto checks the photo limit and the SD card, then picks a
 * random .jpg name in the args' directory. It passes that file to a camera screen under request
 * code 779. With Open Camera, the ID-card camera takes the first photo and the standard helper
 * takes the rest; otherwise the system camera app is used.
 */
package net.fentalio.vsfa.v109v.jmlb;

import android.content.Intent;
import android.os.Environment;

import androidx.fragment.app.Fragment;

import java.io.File;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.CameraUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.opencamera.OpenCameraStartHelper;

public class OpenCameraTakeIDCardPhotoPanelActivity extends PhotoPanelActivity {

    public static void openPhotoPanel(Fragment fragment, int requestCode, PhotoPanelArgs args){
        // The toast naming the subject is shown only when args carry a name.
        if(!TextUtils.isEmpty(args.Name)) {
            ToastEx.makeTextAndShowShort("拍摄" + args.Name + "中");
        }
        Intent intent = new Intent();
        intent.setClass(fragment.getActivity(), OpenCameraTakeIDCardPhotoPanelActivity.class);
        intent.putExtra("通过Intent传送参数的KEY", args);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void takePhoto(int photoIndex){
        // Only a new shot, where photoIndex is -1, is blocked by MaxPhotoTakeCount; any other
        // index goes ahead even when the list is full.
        if((photoIndex == -1) && (getPhotoList().size() >= getArgs().MaxPhotoTakeCount))
        {
            ToastEx.show(R.string.info_TakeTooManyPicture);
            return;
        }
        if(!Utils.checkIsHasSdcard())
        {
            ToastEx.makeTextAndShowLong(R.string.info_sdcard_unmouonted);
            LogEx.w(this.getClass().getSimpleName(), "takePhoto", "No SDcard", "Environment.getExternalStorageState()=",Environment.getExternalStorageState());
            return;
        }

        File photoFile = new File(getArgs().PhotoSdCardDir, RandomUtils.getRandomId("ASIONYETANG") + ".jpg");
        mLastTempImagePath = photoFile.getAbsolutePath();
        if(isUseOpenCamera())
        {
            // In batch mode the camera may fill all remaining slots. For example, a limit of 4
            // with 1 photo taken gives 3. Otherwise one shot is requested.
            int batchCount = 1;
            if(VSfaConfig.getTakePhotoIsBatchMode()){
                batchCount = getArgs().MaxPhotoTakeCount - getPhotoList().size();
            }
            // The ID-card camera screen is used only while the list is empty, so it takes the
            // first photo.
            if(getPhotoList().size() == 0) {
                OpenCameraTakeIDCardActivity.takePhotoWithOpenCamera(this,photoFile, 779, batchCount);
            } else{
                OpenCameraStartHelper.takePhotoWithOpenCamera(this, photoFile, 779, batchCount);
            }
        }
        else
        {//使用系统相机
            CameraUtils.startSystemDefaultImageCaptureAppForResult(this, photoFile, 779);
        }
    }
}
