package net.fentalio.vsfa.v004v.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.io.File;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.CameraUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduFaceVerifyApi;

/**
 * 本人验证:用前置相机拍一张本人照,与实名认证的手持身份证照联网比对.
 * 比对通过时 onSuccess(带得分和照片路径);取消、拍照失败或未通过后放弃时 onFailed.
 * isForce 为 true 时不允许跳过(界面上没有"跳过",只能重拍或取消).
 */
public class OpenCameraFaceVerifyActivity extends VSfaBaseActivity {
    private static final String EXTRA_KEY_BOL_IS_FORCE = "IsForce";
    private static final String EXTRA_KEY_BOL_IS_FACE_VALIDATED = "IsFaceValidated";
    private static final String EXTRA_KEY_DBL_SCORE = "Score";
    private static final String EXTRA_KEY_INT_LIVENESS = "Liveness";
    private static final String EXTRA_KEY_STR_IMAGE_PATH = "ImagePath";
    private static final int REQUEST_CODE_TAKE_PHOTO = 779;

    public interface OnActivityResultListener {
        void onSuccess(boolean isFaceValidated, double score, int liveness, String imagePath);

        void onIdCardAddedSuccess();

        void onFailed();
    }

    public static void start(@NonNull AvoidOnActivityResultStarter starter, boolean isForce, @NonNull OnActivityResultListener listener) {
        Intent intent = new Intent(starter.getContext(), OpenCameraFaceVerifyActivity.class);
        intent.putExtra(EXTRA_KEY_BOL_IS_FORCE, isForce);
        starter.startActivityForResult(intent, (resultCode, data) -> {
            if (resultCode == RESULT_OK && data != null) {
                listener.onSuccess(data.getBooleanExtra(EXTRA_KEY_BOL_IS_FACE_VALIDATED, false),
                        data.getDoubleExtra(EXTRA_KEY_DBL_SCORE, 0),
                        data.getIntExtra(EXTRA_KEY_INT_LIVENESS, 0),
                        data.getStringExtra(EXTRA_KEY_STR_IMAGE_PATH));
            } else {
                listener.onFailed();
            }
        });
    }

    private String mImagePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_camera_face_verify);
        getTextView(R.id.txvTitle).setText(R.string.face_verify_title);
        getView(R.id.btnTakePhoto).setOnClickListener(v -> takePhoto());
        getView(R.id.btnCancel).setOnClickListener(v -> onBackPressed());
        getView(R.id.btnSkip).setVisibility(getIntent().getBooleanExtra(EXTRA_KEY_BOL_IS_FORCE, false) ? android.view.View.GONE : android.view.View.VISIBLE);
        getView(R.id.btnSkip).setOnClickListener(v -> onBackPressed());
        if (savedInstanceState == null) {
            takePhoto();
        } else {
            mImagePath = savedInstanceState.getString(EXTRA_KEY_STR_IMAGE_PATH);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_KEY_STR_IMAGE_PATH, mImagePath);
    }

    private void takePhoto() {
        PermissionUtils.showResonTipsThenRequestPermissions(getContext(), () -> {
            File photoFile = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath());
            mImagePath = photoFile.getAbsolutePath();
            if (VSfaConfig.getTakePhotoIsUseBuiltInCamera() && BuiltInCameraStartHelper.isCanUseOpenCamera()) {
                //前置相机,只拍一张
                BuiltInCameraStartHelper.takePhotoWithOpenCamera(this, photoFile, REQUEST_CODE_TAKE_PHOTO, 1, true, false, 0);
            } else {
                CameraUtils.startSystemDefaultImageCaptureAppForResult(this, photoFile, REQUEST_CODE_TAKE_PHOTO);
            }
        }, "android.permission.CAMERA");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_TAKE_PHOTO || resultCode != RESULT_OK) {
            return;
        }
        if (data != null && BuiltInCameraStartHelper.getTakedPhotoFilePathList(data) != null
                && !BuiltInCameraStartHelper.getTakedPhotoFilePathList(data).isEmpty()) {
            mImagePath = BuiltInCameraStartHelper.getTakedPhotoFilePathList(data).get(0);
        }
        if (mImagePath == null || !new File(mImagePath).isFile()) {
            LogEx.w(getClass().getSimpleName(), "onActivityResult", "照片不存在", mImagePath);
            return;
        }
        //缩小、转正后再比对
        Bitmap bitmap = ImageUtils.getResizedImage(mImagePath, VSfaConfig.getImageMaxSize());
        if (bitmap != null) {
            bitmap = ImageUtils.rotaingImageView(ImageUtils.readPictureDegree(mImagePath), bitmap);
            ImageUtils.saveBitmapToSd(bitmap, VSfaConfig.getImageQuantity(), mImagePath);
            ImageUtils.recycleQuietly(bitmap);
        }
        ImageUtils.setImageViewBitmap(getImageView(R.id.imageView), mImagePath);
        final String imagePath = mImagePath;
        new BaiduFaceVerifyApi(this).checkIsNewPhotoSameAsIDCardSCOnline(imagePath, score -> {
            Intent result = new Intent();
            result.putExtra(EXTRA_KEY_BOL_IS_FACE_VALIDATED, true);
            result.putExtra(EXTRA_KEY_DBL_SCORE, score == null ? 0 : score);
            result.putExtra(EXTRA_KEY_INT_LIVENESS, 0);
            result.putExtra(EXTRA_KEY_STR_IMAGE_PATH, imagePath);
            setResult(RESULT_OK, result);
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
