/*
 * Subclasses the Open Camera main screen so that it always shows an ID-card layout. A static
 * launcher passes the maximum shot count and the file output path as extras and starts the screen
 * for a result.
 */
package net.fentalio.vsfa.v109v.jmlb;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.LayoutRes;

import java.io.File;

import net.fentalio.vsfa.R;
import net.sourceforge.opencamera.MainActivity;
import net.fentalio.opencamera.OpenCameraStartHelper;

public class OpenCameraTakeIDCardActivity extends MainActivity {

    /**
     * Throws a RuntimeException when OpenCameraStartHelper.isCanUseOpenCamera() is false, so
     * callers have to check that first.
     */
    public static void takePhotoWithOpenCamera(Activity activity,File savePath,int requestCode, int maxTakeCount)
    {
        if(!OpenCameraStartHelper.isCanUseOpenCamera())
        {
            throw new RuntimeException("当前系统版本过低,不支持使用OpenCamera相机");
        }
        Intent intent = new Intent(activity, OpenCameraTakeIDCardActivity.class);
        intent.putExtra("不支持外界随便调用,只能从Helper类启动", 1);
        intent.putExtra("最大可拍照张数", maxTakeCount);
        intent.putExtra("文件保存路径", savePath.getAbsolutePath());
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // The layout ID passed in by the base class is ignored, and this ID-card layout is always
        // used instead.
        super.setContentView(R.layout.activity_camera_idcard);
    }
}
