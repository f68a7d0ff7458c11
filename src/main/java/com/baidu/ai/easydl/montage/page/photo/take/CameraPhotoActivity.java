package com.baidu.ai.easydl.montage.page.photo.take;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.baidu.ai.easydl.montage.page.photo.IHandlerConst;

import net.fentalio.ai.Logger;
import net.fentalio.ai.baidu.R;

/**
 * 带重叠校验的连拍相机：每张照片与上一张的边缘条带比对(ImageHash)通过后才保存，
 * 照片保存在 savePath/slotIndex/imageIndex.jpg，保存后回调onImageSaveCompleted
 */
public class CameraPhotoActivity extends FragmentActivity implements IHandlerConst, ILightSensorStatus {
    private final Logger logger = Logger.getLogger("CameraPhotoActivity");

    protected PhotoSaveOption photoSaveOption;
    protected int slotIndex;
    protected int newImageIndex;

    private CameraPhotoControl mCameraPhotoControl;
    private TextureView mTextureView;
    private ImageView mShadeLeft;
    private ImageView mShadeTop;
    private ImageView mTipsImage;
    private TextView mTipsText;

    private final Handler mUiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MESSAGE_PHOTO_TAKEN:
                    // arg1: 1=参考条带在左边; arg2: 下一张照片的序号
                    ImageView shade = msg.arg1 == 1 ? mShadeLeft : mShadeTop;
                    mShadeLeft.setVisibility(msg.arg1 == 1 ? View.VISIBLE : View.GONE);
                    mShadeTop.setVisibility(msg.arg1 == 1 ? View.GONE : View.VISIBLE);
                    shade.setImageBitmap((Bitmap) msg.obj);
                    // The strip of a photo loaded from an earlier session keeps the index; a new
                    // photo moves it on by one.
                    if (msg.arg2 > newImageIndex) {
                        newImageIndex = msg.arg2;
                        onImageSaveCompleted(photoSaveOption.getCurrentPath() + "/" + (msg.arg2 - 1) + ".jpg");
                    }
                    break;
                case MESSAGE_PHOTO_TAKEN_ERROR:
                    Toast.makeText(CameraPhotoActivity.this, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_HASH_COMPARE_CORRECT:
                case MESSAGE_SENSOR_CORRECT:
                    showTip(R.drawable.tips_image_correct, "可以拍照");
                    break;
                case MESSAGE_HASH_COMPARE_WRONG:
                    showTip(R.drawable.tips_image_warning, Boolean.TRUE.equals(msg.obj) ? "请与左侧画面重叠" : "请与上方画面重叠");
                    break;
                case MESSAGE_IMAGE_NUM_EXCEED:
                    showTip(R.drawable.tips_image_error, "已达到最大拍照数量");
                    break;
                case MESSAGE_ORIENTATION_SENSOR_WRONG:
                    showTip(R.drawable.tips_image_warning, "请保持手机竖直");
                    break;
                case MESSAGE_LIGHT_SENSOR_TOO_DARK:
                    showTip(R.drawable.tips_image_warning, "光线太暗");
                    break;
                case MESSAGE_LIGHT_SENSOR_TOO_BRIGHT:
                    showTip(R.drawable.tips_image_warning, "光线太亮");
                    break;
                default:
                    break;
            }
        }
    };

    private void showTip(int imageResId, String text) {
        mTipsImage.setImageResource(imageResId);
        mTipsText.setText(text);
    }

    /**
     * 照片已保存
     */
    public void onImageSaveCompleted(String absoluteFilePath) {
        logger.info("Image saved: " + absoluteFilePath);
    }

    /**
     * 恢复保存的拍照位置；首次启动时从 文件保存路径 的第0槽第0张开始
     */
    protected void setPhotoSaveOption(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getSerializable("photoSaveOption") != null) {
            photoSaveOption = (PhotoSaveOption) savedInstanceState.getSerializable("photoSaveOption");
        } else {
            photoSaveOption = new PhotoSaveOption(getIntent().getStringExtra("文件保存路径"), 0, 0);
        }
        slotIndex = photoSaveOption.getSlotIndex();
        newImageIndex = photoSaveOption.getImageStartIndex();
    }

    /**
     * getCurrentPath() is savePath/slotIndex.
     */
    private String getSavePath() {
        String currentPath = photoSaveOption.getCurrentPath();
        return currentPath.substring(0, currentPath.lastIndexOf('/'));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_photo);
        setPhotoSaveOption(savedInstanceState);
        mTextureView = findViewById(R.id.camera_texture);
        mShadeLeft = findViewById(R.id.shade_left);
        mShadeTop = findViewById(R.id.shade_top);
        mTipsImage = findViewById(R.id.image_tips);
        mTipsText = findViewById(R.id.text_tips);
        findViewById(R.id.photo_operator_take).setOnClickListener(v -> {
            if (mCameraPhotoControl != null) {
                mCameraPhotoControl.takePhoto();
            }
        });
        findViewById(R.id.button_finish).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.button_torch).setOnClickListener(v -> {
            boolean isOn = !Boolean.TRUE.equals(v.getTag());
            if (mCameraPhotoControl != null && mCameraPhotoControl.turnTorchAndStart(isOn)) {
                v.setTag(isOn);
                ((ImageView) v).setImageResource(isOn ? R.drawable.torch_on : R.drawable.torch_off);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each start continues from the next index, so the saved strip of the last photo is the
        // reference for the first new one.
        photoSaveOption = new PhotoSaveOption(getSavePath(), slotIndex, newImageIndex);
        mCameraPhotoControl = new CameraPhotoControl(mTextureView, mUiHandler, photoSaveOption);
    }

    @Override
    protected void onPause() {
        if (mCameraPhotoControl != null) {
            mCameraPhotoControl.release();
            mCameraPhotoControl = null;
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("photoSaveOption", new PhotoSaveOption(getSavePath(), slotIndex, newImageIndex));
    }
}
