/*
 * A camera activity built on MainExActivity for photographing ID cards. Its static launcher checks
 * OpenCamera support and requests camera permission with a reason prompt. It then starts the
 * activity for a result, passing the mode flag, the photo limit and the save path as extras. The
 * activity forces its own layout and swaps in a back-side sample image when the mode flag is set.
 */
package net.fentalio.vsfa.v109v.jmlb.setting;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.LayoutRes;

import java.io.File;

import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.opencamera.MainExActivity;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v004v.camera.BuiltInCameraStartHelper;

public class OpenCameraTakeIDCardActivity extends MainExActivity {
    public static final String EXTRA_KEY_BOL_IS_FAN_MIAN_MODE = "是否显示身份证反面示例图";
    /**
     * Throws a RuntimeException instead of launching when OpenCamera cannot be used. The intent is
     * built only inside the permission callback, so the activity starts only after the camera
     * permission request goes through. The result comes back to the caller under requestCode.
     */
    public static void takePhotoWithOpenCamera(final Activity activity, final boolean isFanMianMode, final File saveFile, final int requestCode, final int maxPhotoCount) {
        if(!BuiltInCameraStartHelper.isCanUseOpenCamera()){
            throw new RuntimeException("当前系统版本过低,不支持使用OpenCamera相机");
        }
        PermissionUtils.showResonTipsThenRequestPermissions(activity,() -> {
            final Intent intent = new Intent(activity, OpenCameraTakeIDCardActivity.class);
            intent.putExtra(EXTRA_KEY_BOL_IS_FAN_MIAN_MODE, isFanMianMode);
            intent.putExtra("不支持外界随便调用,只能从Helper类启动", 1);
            intent.putExtra("最大可拍照张数", maxPhotoCount);
            intent.putExtra("文件保存路径", saveFile.getAbsolutePath());
            activity.startActivityForResult(intent, requestCode);
        },Manifest.permission.CAMERA);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // With the flag absent, the default is false and the layout's own sample image stays.
        if(intent.getBooleanExtra(EXTRA_KEY_BOL_IS_FAN_MIAN_MODE,false)){
            ((ImageView)findViewById(R.id.sampleImage)).setImageResource(R.drawable.shenfenzheng_fm);
        }
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Ignores layoutResID and always inflates activity_camera_idcard, so every setContentView
        // call on this activity, including one from the superclass, gets this layout.
        super.setContentView(R.layout.activity_camera_idcard);
    }
}
