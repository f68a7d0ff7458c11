package net.fentalio.vsfa.v004v.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.fentalio.ai.baidu.BaiduCameraStartHelper;
import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.CameraUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduAccessTokenApi;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduOcrApiConfig;

/**
 * 拍照面板:按 {@link PhotoPanelArgs} 拍照(内置相机/系统相机/AI相机),把照片压缩、转正、加水印后加入 PhotoList.
 * StartMode=TAKE_PHOTO_ONLY 时一打开就启动相机,相机返回后立即带结果关闭;
 * StartMode=TAKE_PHOTO_WITH_THUMBNAIL 时显示已拍照片(可查看大图、删除、继续拍),返回键带结果关闭.
 * 结果:RESULT_OK,data 中 {@link #getPhotoPanelArgs(Intent)} 的 PhotoList 为全部照片(传入的 + 新拍的).
 */
public class PhotoPanelActivity extends VSfaBaseActivity implements AdapterView.OnItemClickListener {
    private static final String EXTRA_KEY_ARGS = "通过Intent传送参数的KEY";
    private static final String EXTRA_KEY_INT_AI_OCR_TYPE = "AI_OCR_TYPE";
    private static final String STATE_KEY_LAST_TEMP_IMAGE_PATH = "mLastTempImagePath";
    /** 所有相机都用同一个请求码返回 */
    private static final int REQUEST_CODE_TAKE_PHOTO = 779;

    @NonNull
    public static PhotoPanelArgs getPhotoPanelArgs(Intent intent) {
        return intent.getParcelableExtra(EXTRA_KEY_ARGS);
    }

    private static Intent getStartIntent(AvoidOnActivityResultStarter starter, PhotoPanelArgs args) {
        Intent intent = new Intent(starter.getContext(), PhotoPanelActivity.class);
        intent.putExtra(EXTRA_KEY_ARGS, args);
        return intent;
    }

    public static void openPhotoPanel(AvoidOnActivityResultStarter starter, int requestCode, PhotoPanelArgs args) {
        starter.startActivityForResult(getStartIntent(starter, args), requestCode);
    }

    public static void openPhotoPanel(AvoidOnActivityResultStarter starter, PhotoPanelArgs args, AvoidOnActivityResultListener listener) {
        starter.startActivityForResult(getStartIntent(starter, args), listener);
    }

    /**
     * AI识别用的照片:开启百度AI相机时用它拍(Args.OtherArgs 中的 KeyInfo/taskId 一并交给相机),否则同普通拍照;
     * 结果的 data 中带回 "AI_OCR_TYPE"
     */
    public static void openPhotoPanel4Ai(AvoidOnActivityResultStarter starter, int aiOcrType, PhotoPanelArgs args, AvoidOnActivityResultListener listener) {
        starter.startActivityForResult(getStartIntent(starter, args).putExtra(EXTRA_KEY_INT_AI_OCR_TYPE, aiOcrType), listener);
    }

    public static void openPhotoPanel4Ai(AvoidOnActivityResultStarter starter, int requestCode, int aiOcrType, PhotoPanelArgs args) {
        starter.startActivityForResult(getStartIntent(starter, args).putExtra(EXTRA_KEY_INT_AI_OCR_TYPE, aiOcrType), requestCode);
    }

    private PhotoPanelArgs mArgs;
    /** 最近一次交给相机的照片文件路径(系统相机把照片写到这里) */
    protected String mLastTempImagePath;
    protected PhotoPanelAdapter mAdapter;

    protected PhotoPanelArgs getArgs() {
        if (mArgs == null) {
            mArgs = getPhotoPanelArgs(getIntent());
        }
        return mArgs;
    }

    @NonNull
    protected List<PhotoPanelEntity> getPhotoList() {
        if (getArgs().PhotoList == null) {
            getArgs().PhotoList = new ArrayList<>();
        }
        return getArgs().PhotoList;
    }

    private boolean isTakePhotoOnlyMode() {
        return getArgs().StartMode == PhotoPanelArgs.StartModes.TAKE_PHOTO_ONLY;
    }

    protected boolean isUseOpenCamera() {
        return VSfaConfig.getTakePhotoIsUseBuiltInCamera() && BuiltInCameraStartHelper.isCanUseOpenCamera();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            //相机页面期间本页面可能被回收,恢复已拍的照片和待接收的照片路径
            PhotoPanelArgs savedArgs = savedInstanceState.getParcelable(EXTRA_KEY_ARGS);
            if (savedArgs != null) mArgs = savedArgs;
            mLastTempImagePath = savedInstanceState.getString(STATE_KEY_LAST_TEMP_IMAGE_PATH);
        }
        setContentView(R.layout.photo_panel);
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btnRight).setOnClickListener(v -> onBackPressed());
        GridView gridView = findViewById(R.id.gridView);
        mAdapter = new PhotoPanelAdapter(this, getPhotoList(), isNeedShowAddButton());
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(this);
        registerForContextMenu(gridView);
        updateTitle();
        if (savedInstanceState == null && isTakePhotoOnlyMode()) {
            takePhoto(-1);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_KEY_ARGS, getArgs());
        outState.putString(STATE_KEY_LAST_TEMP_IMAGE_PATH, mLastTempImagePath);
    }

    private boolean isNeedShowAddButton() {
        return getPhotoList().size() < getArgs().MaxPhotoTakeCount;
    }

    private void refresh() {
        mAdapter.setIsNeedShowAddButton(isNeedShowAddButton());
        mAdapter.refresh();
        updateTitle();
    }

    protected void updateTitle() {
        ((TextView) findViewById(R.id.txvTitle)).setText(String.format(Locale.getDefault(), "%s(%d/%d)",
                TextUtils.valueOfNoNull(getArgs().Name), getPhotoList().size(), getArgs().MaxPhotoTakeCount));
    }

    /**
     * @param photoIndex -1 表示新拍一张(受最大张数限制)
     */
    protected void takePhoto(int photoIndex) {
        if (photoIndex == -1 && getPhotoList().size() >= getArgs().MaxPhotoTakeCount) {
            ToastEx.show(R.string.info_TakeTooManyPicture);
            if (isTakePhotoOnlyMode()) {
                setResult(RESULT_CANCELED);
                finish();
            }
            return;
        }
        if (!Utils.checkIsHasSdcard()) {
            ToastEx.makeTextAndShowLong(net.fentalio.framework.R.string.info_sdcard_unmouonted);
            LogEx.w(getClass().getSimpleName(), "takePhoto", "No SDcard", "Environment.getExternalStorageState()=", Environment.getExternalStorageState());
            return;
        }
        PermissionUtils.showResonTipsThenRequestPermissions(getContext(), this::takePhotoNow, "android.permission.CAMERA");
    }

    protected void takePhotoNow() {
        File photoFile = new File(getArgs().PhotoSdCardDir, RandomUtils.getRandomId("ASIONYETANG") + ".jpg");
        mLastTempImagePath = photoFile.getAbsolutePath();
        int remainCount = Math.max(1, getArgs().MaxPhotoTakeCount - getPhotoList().size());
        int aiOcrType = getIntent().getIntExtra(EXTRA_KEY_INT_AI_OCR_TYPE, -1);
        if (aiOcrType != -1 && AI_OCR_Manager.isEnableBaiduAiCamera(aiOcrType)) {
            takePhotoNow_BaiduAiCamera(aiOcrType, remainCount);
        } else if (isUseOpenCamera()) {
            // 参数依次为: 照片路径, 请求码, 可拍张数(剩余张数), 默认前置相机, 默认对焦模式, 超时(分钟)
            BuiltInCameraStartHelper.takePhotoWithOpenCamera(this, photoFile, REQUEST_CODE_TAKE_PHOTO, remainCount,
                    getArgs().DefaultStartFrontCamera, getArgs().DefaultStartDefaultFocusMode, CM01_LesseeCM.getTakePhotoTimeoutByMinutes());
        } else {
            CameraUtils.startSystemDefaultImageCaptureAppForResult(this, photoFile, REQUEST_CODE_TAKE_PHOTO);
        }
    }

    private void takePhotoNow_BaiduAiCamera(final int aiOcrType, final int remainCount) {
        BaiduAccessTokenApi.getAccessTokenOnlineByApiKeyWithUI(this, BaiduOcrApiConfig.getApiKey(aiOcrType), (token) -> {
            Bundle cameraConfig = AI_OCR_Manager.getBaiduOcrCameraConfig();
            cameraConfig.putAll(getArgs().getOtherArgs());
            cameraConfig.putString("TOKEN", token);
            cameraConfig.putInt("MAX_PHOTO_SIZE", getArgs().MaxPhotoSize);
            BaiduCameraStartHelper.takePhoto(this, new File(getArgs().PhotoSdCardDir), REQUEST_CODE_TAKE_PHOTO, remainCount,
                    VSfaConfig.getTakePhotoIsUseBaiduCameraPhotomosaic(aiOcrType), cameraConfig);
        });
    }

    /**
     * 相机返回(基类 onActivityResult 分发到这里):相机给出的照片列表(及拍摄时间)逐张保存;没有列表时取交给相机的照片文件(系统相机)
     */
    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            List<String> photoPathList = data == null ? null : BuiltInCameraStartHelper.getTakedPhotoFilePathList(data);
            String now = String.valueOf(VSfaInnerClock.getCurrentCalendar().getTimeInMillis());
            try {
                if (photoPathList != null && !photoPathList.isEmpty()) {
                    List<String> dateTimeList = BuiltInCameraStartHelper.getTakedPhotoDateTimeInMillisecondsList(data);
                    for (int i = 0; i < photoPathList.size(); i++) {
                        try {
                            onActivityResult_SaveIt(photoPathList.get(i), i < dateTimeList.size() ? dateTimeList.get(i) : now);
                        } catch (Exception ex) {
                            LogEx.e(getClass().getSimpleName(), "保存照片失败", ex);
                            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.h1014));
                        }
                    }
                } else if (mLastTempImagePath != null && new File(mLastTempImagePath).isFile()) {
                    onActivityResult_SaveIt(mLastTempImagePath, now);
                }
            } catch (Exception ex) {
                LogEx.e(getClass().getSimpleName(), "保存照片失败", ex);
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.h1014));
            }
        }
        if (isTakePhotoOnlyMode()) {
            setResult(resultCode == RESULT_OK ? RESULT_OK : RESULT_CANCELED, getResultIntent());
            finish();
        } else {
            refresh();
        }
    }

    /**
     * 保存一张照片:按 MaxPhotoSize 缩小、按拍摄方向转正、需要时加水印,以 PhotoQuantity 压缩写回原文件,
     * 然后加入 PhotoList(带拍摄时间和定位).可在后台线程调用.
     *
     * @param dateTimeInMilliseconds 拍摄时间(毫秒)
     */
    protected void onActivityResult_SaveIt(String photoPath, String dateTimeInMilliseconds) throws Exception {
        Calendar photoDateTime = VSfaInnerClock.getCurrentCalendar();
        photoDateTime.setTimeInMillis(Utils.obj2long(dateTimeInMilliseconds));
        Bitmap bitmap = ImageUtils.getResizedImage(photoPath, getArgs().MaxPhotoSize);
        if (bitmap == null) {
            throw new Exception("读取照片失败:" + photoPath);
        }
        bitmap = ImageUtils.rotaingImageView(ImageUtils.readPictureDegree(photoPath), bitmap);
        bitmap = WatermarkUtils.addWatermarkWhenNeed(bitmap, getArgs(), photoDateTime);
        String newPath = ImageUtils.saveBitmapToSd(bitmap, getArgs().PhotoQuantity, photoPath);
        ImageUtils.recycleQuietly(bitmap);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(newPath)) {
            throw new Exception("保存照片失败:" + photoPath);
        }
        PhotoPanelEntity entity = new PhotoPanelEntity(newPath,
                new SimpleDateFormat(VSfaInnerClock.PATTERN_DB, Locale.getDefault()).format(photoDateTime.getTime()));
        entity.setGpsInfo(getArgs().GPS);
        getPhotoList().add(entity);
    }

    private Intent getResultIntent() {
        Intent intent = getIntent();
        intent.putExtra(EXTRA_KEY_ARGS, getArgs());
        return intent;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, getResultIntent());
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PhotoPanelEntity item = mAdapter.getItem(position);
        if (item == null || TextUtils.isEmptyOrOnlyWhiteSpace(item.getOriginalPath())) {
            takePhoto(-1);
        } else {
            ShowBigPicActivity.showImage(this, getPhotoPathList(), getPhotoList().indexOf(item));
        }
    }

    private List<String> getPhotoPathList() {
        List<String> paths = new ArrayList<>();
        for (PhotoPanelEntity photo : getPhotoList()) {
            paths.add(photo.getOriginalPath());
        }
        return paths;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        if (position >= getPhotoList().size()) {
            return;//"添加"格子
        }
        menu.add(0, R.string.label_ViewBigPic, 0, R.string.label_ViewBigPic);
        menu.add(0, R.string.label_delete, 1, R.string.label_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (menuInfo == null || menuInfo.position >= getPhotoList().size()) {
            return super.onContextItemSelected(item);
        }
        if (item.getItemId() == R.string.label_ViewBigPic) {
            ShowBigPicActivity.showImage(this, getPhotoPathList(), menuInfo.position);
            return true;
        } else if (item.getItemId() == R.string.label_delete) {
            getPhotoList().remove(menuInfo.position);
            refresh();
            return true;
        }
        return super.onContextItemSelected(item);
    }
}
