/*
 * Collects a person's identity-card record: front, back and hand-held card photos, plus name, card
 * number, phone and optionally address. The three camera flows each end in onActivityResult, which
 * processes the photo and stores a PhotoPanelEntity in the matching field; the front photo also
 * triggers OCR that fills name and card number. Saving runs checkIsInvalidInput, then either a
 * face comparison between the front and hand-held photos or, after more than three failed
 * attempts, a confirmation dialog. The record is then built once and either written locally with
 * queued uploads, or sent to the server with only the images queued.
 */
package net.fentalio.vsfa.v109v.jmlb.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.CheckUtils;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v004v.camera.BuiltInCameraStartHelper;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduFaceVerifyApi;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduOcrIdCardApi;

public class IdentityVerificationAddActivity extends VSfaBaseActivity {

    /**
     * Request codes used to route each camera result in onActivityResult and to pick the camera
     * flow in takePhotoNow; the three values must stay distinct.
     */
    private static final int REQUEST_CODE_SFZ_ZM = 7793;
    private static final int REQUEST_CODE_SFZ_FM = 7792;
    private static final int REQUEST_CODE_SFZ_SC = 7791;

    private ImageView imgPhoto01;
    private ImageView imgPhoto02;
    private ImageView imgPhoto03;
    /**
     * Last processed photo for each card side; null until a capture succeeds, and
     * checkIsInvalidInput refuses to save while any is null.
     */
    private PhotoPanelEntity mLastPhotoPanelEntity_SFZ_ZM;
    private PhotoPanelEntity mLastPhotoPanelEntity_SFZ_FM;
    private PhotoPanelEntity mLastPhotoPanelEntity_SFZ_SC;
    /**
     * Created lazily by getBaiduFaceVerify; its retry count is read by onSaveClick, the status-key
     * logic and the online request, so all three must share this one instance.
     */
    private BaiduFaceVerifyApi mBaiduFaceVerify;

    /**
     * Returns true and shows a message at the first failed check, so the user sees one problem at
     * a time. Checks run in order: photos, name, card number format, duplicate card number, phone,
     * the address when the address row is enabled, and finally a match against the logged-in
     * person's stored card number.
     */
    private boolean checkIsInvalidInput() {
        if(mLastPhotoPanelEntity_SFZ_ZM==null){
            ToastEx.show(TextUtils.getString(R.string.p1532));
            return true;
        }
        if(mLastPhotoPanelEntity_SFZ_FM==null){
            ToastEx.show(TextUtils.getString(R.string.p1530));
            return true;
        }
        if(mLastPhotoPanelEntity_SFZ_SC==null){
            ToastEx.show(VSfaI18N.getResTextFormat(getString(R.string.info_need_take_photo),
                    getString(R.string.label_sc_idcard), "AppStrShouChiPhoto"));
            return true;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(TextUtils.valueOfNoNull(getTextView(R.id.edtName).getText()))) {
            ToastEx.show(TextUtils.getString(R.string.p1546));
            return true;
        }

        // Upper-cased before validation and the duplicate lookup, so a trailing lowercase check
        // letter "x" is compared as "X"; onSave_getTS115_identityVerificationEntity applies the
        // same conversion.
        String idCardNumber = TextUtils.valueOfNoNull(getTextView(R.id.edtIdCardNumber).getText()).toUpperCase();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(idCardNumber)) {
            ToastEx.show(TextUtils.getString(R.string.s1629));
            return true;
        }
        if (!CheckUtils.isIDCardNumber(idCardNumber)) {
            ToastEx.show(TextUtils.getString(R.string.s1629));
            return true;
        }
        if (TS115_IdentityVerificationEntity.DAO.isHadTheSame(idCardNumber)) {
            MessageUtils.showErrorMessageBox(mContext,
                    TextUtils.getString(R.string.h1110),
                    TextUtils.getString(R.string.h1230), false);
            return true;
        }
        String edtPhone = TextUtils.valueOfNoNull(getTextView(R.id.edtPhone).getText());
        if (TextUtils.isEmptyOrOnlyWhiteSpace(edtPhone)) {
            ToastEx.show(TextUtils.getString(R.string.p1551));
            return true;
        }
        if (!CheckUtils.isMobilePhoneNumber(edtPhone)) {
            ToastEx.show(TextUtils.getString(R.string.p1551));
            return true;
        }
        if(CM01_LesseeCM.isEnableInputAddressAtAddIdCard() &&
                TextUtils.isEmptyOrOnlyWhiteSpace(TextUtils.valueOfNoNull(getTextView(R.id.edtAddress).getText()))){
            ToastEx.show(TextUtils.getString(R.string.p1554));
            return true;
        }
        // The stored-number match is enforced only when the server list is non-empty and contains
        // the current duty name; otherwise any valid number passes.
        List<String> list = CM01_LesseeCM.getListOnlyFromMainServer("TS115.Add.EnableCheckIdCardDutyNameList");
        if(list.size()>0 && list.contains(VSfaConfig.getCurrentDutyName())){
            String idCardNumber1741 = DBHelper.getStringByArgs("select IDCard from MS02_Person where TID=?1",new String[]{VSfaConfig.getLastLoginEntity().getPersonID()});
            if (!idCardNumber.equals(idCardNumber1741)) {
                MessageUtils.showOkMessageBox(mActivity, "身份证号不一致","员工档案中的身份证号为"+idCardNumber1741);
                return true;
            }
        }
        return false;
    }

    /**
     * Lazy creation keeps one instance for the life of the activity, so its retry count
     * accumulates across repeated save attempts.
     */
    public BaiduFaceVerifyApi getBaiduFaceVerify() {
        if(mBaiduFaceVerify == null){
            mBaiduFaceVerify = new BaiduFaceVerifyApi(mContext);
        }
        return mBaiduFaceVerify;
    }

    /**
     * True when the localized text for key "AppStrShouChiPhoto", looked up with the default label
     * as its fallback, equals that default label. The result picks which example image the
     * hand-held photo slot shows.
     */
    private boolean isScMode(){
        String prefix = getString(R.string.label_sc_idcard);
        return prefix.equals(VSfaI18N.getResText("AppStrShouChiPhoto", prefix));
    }

    /**
     * Any result other than RESULT_OK is ignored, so cancelling the camera keeps the previously
     * taken photo and its preview.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != Activity.RESULT_OK){
            return;
        }
        // The path and time lists are read by the same index, so they are expected to have equal
        // length.
        List<String> fileList = BuiltInCameraStartHelper.getTakedPhotoFilePathList(data);
        List<String> timeList = BuiltInCameraStartHelper.getTakedPhotoDateTimeInMillisecondsList(data);
        switch (requestCode) {
            case REQUEST_CODE_SFZ_SC:
                // Each returned photo overwrites the field, so only the last one is kept; if
                // processing that last one fails the field becomes null and the example image is
                // restored. An empty list leaves the field unchanged.
                for (int i = 0; i < fileList.size(); i++) {
                    mLastPhotoPanelEntity_SFZ_SC = onActivityResult_SaveIt(fileList.get(i), timeList.get(i));
                }
                if(mLastPhotoPanelEntity_SFZ_SC != null) {
                    if (!ImageUtils.setImageViewBitmap(imgPhoto03, mLastPhotoPanelEntity_SFZ_SC.getOriginalPath())) {
                        LogEx.w(getClass().getSimpleName(), "身份证 手持照片 显示失败", mLastPhotoPanelEntity_SFZ_SC.getOriginalPath());
                    }
                }
                else{
                    imgPhoto03.setImageResource(isScMode()?R.drawable.shenfenzheng_sc_eg:R.drawable.shenfenzheng_sc_eg2);
                }
                break;
            case REQUEST_CODE_SFZ_FM:
                for (int i = 0; i < fileList.size(); i++) {
                    mLastPhotoPanelEntity_SFZ_FM = onActivityResult_SaveIt(fileList.get(i), timeList.get(i));
                }
                if(mLastPhotoPanelEntity_SFZ_FM != null) {
                    if (!ImageUtils.setImageViewBitmap(findViewById(R.id.imgPhoto02), mLastPhotoPanelEntity_SFZ_FM.getOriginalPath())) {
                        LogEx.w(getClass().getSimpleName(), "身份证 反面 显示失败",mLastPhotoPanelEntity_SFZ_FM.getOriginalPath());
                    }
                }
                else{
                    imgPhoto02.setImageResource(R.drawable.shenfenzheng_fm_eg);
                }
                break;
            case REQUEST_CODE_SFZ_ZM:
                for (int i = 0; i < fileList.size(); i++) {
                    mLastPhotoPanelEntity_SFZ_ZM = onActivityResult_SaveIt(fileList.get(i), timeList.get(i));
                }
                if(mLastPhotoPanelEntity_SFZ_ZM != null) {
                    if (!ImageUtils.setImageViewBitmap(imgPhoto01, mLastPhotoPanelEntity_SFZ_ZM.getOriginalPath())) {
                        LogEx.w(getClass().getSimpleName(), "身份证 正面 显示失败",mLastPhotoPanelEntity_SFZ_ZM.getOriginalPath());
                    }
                }
                else{
                    imgPhoto01.setImageResource(R.drawable.shenfenzheng_zm_eg);
                }
                // OCR is requested after every front-photo result; the callback writes the
                // returned key into the card-number box and the value into the name box, replacing
                // anything the user has typed.
                BaiduOcrIdCardApi.ocrOnline(mContext, mLastPhotoPanelEntity_SFZ_ZM, new Runnable1<KeyValueEntity>() {
                    @Override
                    public void run(KeyValueEntity obj) {
                        IdentityVerificationAddActivity.this.getTextView(R.id.edtName).setText(obj.getValue());
                        IdentityVerificationAddActivity.this.getTextView(R.id.edtIdCardNumber).setText(obj.getKey());
                    }
                });
                break;
        }

    }

    /**
     * Loads the photo scaled to the configured maximum, rotates it by its stored orientation,
     * writes it back with the configured quality, and returns an entity holding the capture time
     * and the original path. Returns null after logging and toasting at the first failing step.
     */
    protected PhotoPanelEntity onActivityResult_SaveIt(String newFilePath,String dateTimeInMilliseconds) {
        Bitmap rotateBitmap;
        rotateBitmap = ImageUtils.getResizedImage(newFilePath, VSfaConfig.getImageMaxSize());
        if (rotateBitmap == null){
            LogEx.e(getClass().getSimpleName(), "拍照处理失败", newFilePath);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1291));
            return null;
        }
        // Rotation must come after the resize check, since both steps hand the bitmap along and
        // either can yield null.
        int degree = ImageUtils.readPictureDegree(newFilePath);
        rotateBitmap = ImageUtils.rotaingImageView(degree, rotateBitmap);

        if (rotateBitmap == null) {
            LogEx.e("自动旋转照片失败",newFilePath);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1465));
            return null;
        }

        Calendar calendar = InnerClock.getCurrentCalendar(); //对于即时拍照需求，设置正确的时间
        // A time string that cannot be parsed becomes 0, which sets the calendar to the epoch
        // instead of the current time.
        calendar.setTimeInMillis(Utils.obj2long(dateTimeInMilliseconds, 0L));

        PhotoPanelEntity panelEntity;
        // The returned path is only checked for emptiness; the entity below records newFilePath.
        // The bitmap is recycled right after the write because nothing else uses it.
        String saveFilePath = ImageUtils.saveBitmapToSd(rotateBitmap, VSfaConfig.getImageQuantity(), newFilePath);
        ImageUtils.recycleQuietly(rotateBitmap);

        if(TextUtils.isEmptyOrOnlyWhiteSpace(saveFilePath)){
            LogEx.e(getClass().getName(), "saveBitmapToSd失败！返回的新路径为空！", newFilePath);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1080));
            return null;
        }
        panelEntity = new PhotoPanelEntity();
        // For example, a capture at 12:05:30.250 is stored as "... 12:05:30 250", with
        // milliseconds after a space rather than a dot.
        panelEntity.setPhotoDate(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", calendar));
        panelEntity.setOriginalPath(newFilePath);
        return panelEntity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_person_add);
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2083));
        // Save stays disabled until the agreement checkbox is ticked; see the listener below.
        getTextView(R.id.btnRight).setEnabled(false);
        getTextView(R.id.btnRight).setText(TextUtils.getString(R.string.label_save));
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveClick();
            }
        });

        imgPhoto01 = (ImageView) findViewById(R.id.imgPhoto01);
        // Each preview is restored only when an entity already exists, so a fresh screen keeps the
        // layout's placeholder images.
        if(mLastPhotoPanelEntity_SFZ_ZM != null) {
            ImageUtils.setImageViewBitmap(imgPhoto01, mLastPhotoPanelEntity_SFZ_ZM.getOriginalPath());
        }
        findViewById(R.id.btnTakePhoto1).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto(REQUEST_CODE_SFZ_ZM);
            }
        }));

        imgPhoto02 = (ImageView) findViewById(R.id.imgPhoto02);
        if(mLastPhotoPanelEntity_SFZ_FM != null) {
            ImageUtils.setImageViewBitmap(findViewById(R.id.imgPhoto02), mLastPhotoPanelEntity_SFZ_FM.getOriginalPath());
        }
        findViewById(R.id.btnTakePhoto2).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto(REQUEST_CODE_SFZ_FM);
            }
        }));

        getTextView(R.id.txvTips).setText(VSfaI18N.getResTextFormat(getString(R.string.info_need_take_photo),
                getString(R.string.label_sc_idcard), "AppStrShouChiPhoto"));
        imgPhoto03 = (ImageView) findViewById(R.id.imgPhoto03);
        // The example image is set before the saved-photo check so an existing hand-held photo
        // replaces it.
        imgPhoto03.setImageResource(isScMode()?R.drawable.shenfenzheng_sc_eg:R.drawable.shenfenzheng_sc_eg2);
        if(mLastPhotoPanelEntity_SFZ_SC != null) {
            ImageUtils.setImageViewBitmap(findViewById(R.id.imgPhoto03), mLastPhotoPanelEntity_SFZ_SC.getOriginalPath());
        }
        findViewById(R.id.btnTakePhoto3).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto(REQUEST_CODE_SFZ_SC);
            }
        }));

        ((View)getView(R.id.edtAddress).getParent()).setVisibility(CM01_LesseeCM.isEnableInputAddressAtAddIdCard() ? View.VISIBLE : View.GONE);
        // Hides or shows both the address row and the view just before it, presumably its label,
        // using the same lessee setting that decides whether checkIsInvalidInput requires an
        // address.
        ViewUtils.getSiblingView(((View)getView(R.id.edtAddress).getParent()),-1).setVisibility(CM01_LesseeCM.isEnableInputAddressAtAddIdCard() ? View.VISIBLE : View.GONE);
        getCheckBox(R.id.ckbSure).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getTextView(R.id.btnRight).setEnabled(isChecked);
            }
        });
        // With the agreement enabled, the user opens it in a web page and must tick the box to
        // enable Save. Otherwise the box is ticked in code, which fires the listener above and
        // enables Save, and is then made invisible while still taking up its space.
        if ("1".equals(CM01_LesseeCM.getValueOnlyFromMainServer("ShowUserAgreement"))) {
            getView(R.id.txvUserAgreement).setVisibility(View.VISIBLE);
            getView(R.id.txvUserAgreement).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, WebActivity.class);
                    intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/Pay/UserAgreement.html", ""));
                    startActivity(intent);
                }
            });
        } else {
            getCheckBox(R.id.ckbSure).setChecked(true);
            getCheckBox(R.id.ckbSure).setVisibility(View.INVISIBLE);
            getView(R.id.txvUserAgreement).setVisibility(View.GONE);
        }
    }

    /**
     * The lessee setting decides the path: online sends the record to the server and needs a
     * network; offline saves it locally and queues it for sync.
     */
    private void onSave() {
        if(CM01_LesseeCM.isCoinNeedOnline()) {
            onSave_online();
        }else{
            onSave_offline_save2db();
        }
    }

    /**
     * Validation runs first, so the photo fields dereferenced below are non-null by then. With a
     * retry count of 4 or more the face check is skipped and a non-cancelable dialog asks the user
     * to confirm; otherwise the front and hand-held photos are compared and onSave runs only
     * through the success callback.
     */
    private void onSaveClick(){
        if(checkIsInvalidInput()){
            return;
        }
            if (getBaiduFaceVerify().getReTryCount() > 3) {
                MessageUtils.showDialogSafely(new AlertDialog.Builder(mContext).setCancelable(false)
                        .setMessage(TextUtils.getString(R.string.f1026))
                        .setPositiveButton(net.fentalio.framework.R.string.label_Confirm, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                onSave();
                            }
                        }).create());
                return;
            }
            getBaiduFaceVerify().checkIsIdCardZmSameAsSc(mLastPhotoPanelEntity_SFZ_ZM.getOriginalPath(), mLastPhotoPanelEntity_SFZ_SC.getOriginalPath(), new Runnable() {
                @Override
                public void run() {
                    onSave();
                }
            });
    }

    /**
     * Builds a new record with a fresh random TID and the current time. Reading the address as
     * null when its row is disabled stores no value rather than an empty string.
     */
    private TS115_IdentityVerificationEntity onSave_getTS115_identityVerificationEntity() {
        String name = TextUtils.valueOfNoNull(getTextView(R.id.edtName).getText());
        String idCardNumber = TextUtils.valueOfNoNull(getTextView(R.id.edtIdCardNumber).getText()).toUpperCase();
        String edtPhone = TextUtils.valueOfNoNull(getTextView(R.id.edtPhone).getText());
        String MS_Address = !CM01_LesseeCM.isEnableInputAddressAtAddIdCard() ?
                null : TextUtils.valueOfNoNull(getTextView(R.id.edtAddress).getText());
        TS115_IdentityVerificationEntity ts115 = new TS115_IdentityVerificationEntity();
        ts115.setTID(RandomUtils.getRrandomUUID());
        ts115.setIsDelete("0");
        ts115.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        ts115.setVerifiedDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        ts115.setIDCardName(name);
        ts115.setIDCardNumber(idCardNumber);
        ts115.setPhoneNumber(edtPhone);
        ts115.setAddress(MS_Address);
        ts115.setIDCardZM(mLastPhotoPanelEntity_SFZ_ZM.getOriginalPath4save());
        ts115.setIDCardFM(mLastPhotoPanelEntity_SFZ_FM.getOriginalPath4save());
        ts115.setIDCardSC(mLastPhotoPanelEntity_SFZ_SC.getOriginalPath4save());
        // 人脸核验重试超过次数时固定为"01"，否则取服务端配置的默认值
        String statusKey = "01";
        if (!CM01_LesseeCM.isEnableBaiduFaceVerify() || getBaiduFaceVerify().getReTryCount() <= 3) {
            if (CM01_LesseeCM.isEnableBaiduFaceVerify()) {
                statusKey = "02";
            }
            statusKey = CM01_LesseeCM.getValueOnlyFromMainServer("TS115.Add.DefaultStatusKey", statusKey);
        }
        ts115.setStatusKey(statusKey);
        return ts115;
    }

    /**
     * The record insert, the image and data upload tasks, and both service starts all run inside
     * one transaction. An exception from any step leaves the screen open with the error message
     * shown, and success closes it with RESULT_OK.
     */
    private void onSave_offline_save2db() {
        try {
            DBHelper.runInTransaction(os -> {
                TS115_IdentityVerificationEntity ts115 = onSave_getTS115_identityVerificationEntity();
                new TS115_IdentityVerificationEntity.DAO(mContext).save(ts115);
                // One tag groups the three image tasks and the data task, so the sync services can
                // treat them as one batch.
                String tag = RandomUtils.getRrandomUUID();
                onSave_uploadImages(ts115, tag);
                SyncTaskManager.createUploadData(tag, "TS115_IdentityVerification", ts115.getTID());
                SyncService.startUploadDataService(mContext, "IdCardInfo", tag);

                return null;
            });
            ToastEx.show(TextUtils.getString(R.string.info_save_success));
            setResult(Activity.RESULT_OK);
            finish();
        } catch (Exception ex) {
            ToastEx.makeTextAndShowLong(ex.getMessage());
            LogEx.e(getClass().getSimpleName(), "save", ex);
        }
    }

    /**
     * Stops before building anything when no network is available. The built record supplies the
     * request fields but is not written to the local table on this path; its TID is not sent.
     */
    private void onSave_online() {
        if (!NetUtils.checkNetworkIsAvailable(mContext)) {
            LogEx.w(getClass().getSimpleName(), "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
            return;
        }
        final TS115_IdentityVerificationEntity ts115 = onSave_getTS115_identityVerificationEntity();
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse4ContractSign>()
                .setActionName("Contract.ContractManage.ContractSign")
                .addRequestParams("IDCardName", ts115.getIDCardName())
                .addRequestParams("IDCardNumber", ts115.getIDCardNumber())
                .addRequestParams("PhoneNumber", ts115.getPhoneNumber())
                .addRequestParams("Address", ts115.getAddress())
                .addRequestParams("IDCardZM", ts115.getIDCardZM())
                .addRequestParams("IDCardFM", ts115.getIDCardFM())
                .addRequestParams("IDCardSC", ts115.getIDCardSC())
                .addRequestParams("StatusKey", getBaiduFaceVerify().getReTryCount() > 3 ? "01" : "02")//校验失败次数是否超过三次
                .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception ex) {
                        MessageUtils.showOkMessageBox(mContext, "", ex.getMessage());
                    }
                })
                .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse4ContractSign>() {
                    @Override
                    public void onRequestSuccess(@NonNull ApiResponse4ContractSign response) {
                        // On success only the photos are queued, under a new random tag. If
                        // electronic contracts are enabled the returned page is opened; otherwise
                        // the screen closes with RESULT_OK.
                        try {
                            DBHelper.runInTransaction(os -> {
                                onSave_uploadImages(ts115, RandomUtils.getRrandomUUID());
                                return null;
                            });
                            if(CM01_LesseeCM.isEnableEContract()) {
                                onSave_online_openUrl(response.Data.PageUrl);
                            }else{
                                ToastEx.show(TextUtils.getString(R.string.info_save_success));
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        } catch (Exception ex) {
                            ToastEx.makeTextAndShowLong(ex.getMessage());
                            LogEx.e(getClass().getSimpleName(), "save", ex);
                        }
                    }
                }).requestAsyncWithDialog(mContext, ApiResponse4ContractSign.class);
    }

    /**
     * Relative addresses are resolved against the web service base, while anything starting with
     * "http" (which also covers "https") is used as-is. The web page is started before this screen
     * finishes, so it appears in its place.
     */
    private void onSave_online_openUrl(@NonNull String url){
        Intent intent = new Intent(mContext, WebActivity.class);
        intent.putExtra("url", url.startsWith("http") ?
                url
                : ServerConfig.getWebServiceUrl(url, null));
        intent.putExtra("title", "在线签约合同");
        mContext.startActivity(intent);
        ToastEx.show(TextUtils.getString(R.string.info_save_success));
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * All three photos are queued under the caller's tag before the upload service starts for that
     * tag. Any exception from a queue call reaches the caller's transaction and keeps the service
     * from starting.
     */
    private void onSave_uploadImages(TS115_IdentityVerificationEntity ts115, String tag) throws Exception {
        SyncTaskManager.createUploadImage(tag, ts115.getIDCardZM());
        SyncTaskManager.createUploadImage(tag, ts115.getIDCardFM());
        SyncTaskManager.createUploadImage(tag, ts115.getIDCardSC());
        SyncService.startUploadImageService(mContext, "IdCardPhotos", tag);
    }

    /**
     * A code of -1 is ignored. Without mounted external storage the capture is refused and the
     * storage state is logged. Otherwise the camera permission is requested, with a reason shown
     * first, and takePhotoNow runs from that callback.
     */
    protected void takePhoto(int requestCode) {
        if(requestCode == -1) return;

        if (!Utils.checkIsHasSdcard()) {
            ToastEx.makeTextAndShowLong(net.fentalio.framework.R.string.info_sdcard_unmouonted);
            LogEx.w(getClass().getSimpleName(), "takePhoto", "No SDcard","Environment.getExternalStorageState()=", Environment.getExternalStorageState());
            return;
        }


        PermissionUtils.showResonTipsThenRequestPermissions(getContext(), new Runnable() {
            @Override
            public void run() {
                takePhotoNow(requestCode);
            }
        }, "android.permission.CAMERA");
    }

    /**
     * Each capture gets a new target file under the user's photo path. Both card sides use the
     * ID-card camera and differ only in the boolean passed; every other code, including the
     * hand-held one, uses the built-in camera, with the front camera chosen by a lessee setting.
     */
    protected void takePhotoNow(final int requestCode) {
        File imageFile = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath());
        if(requestCode == REQUEST_CODE_SFZ_ZM){
            ToastEx.show(TextUtils.getString(R.string.p1534));
            OpenCameraTakeIDCardActivity.takePhotoWithOpenCamera(this, false, imageFile, requestCode, 1);
        }else if(requestCode == REQUEST_CODE_SFZ_FM) {
            ToastEx.show(TextUtils.getString(R.string.p1531));
            OpenCameraTakeIDCardActivity.takePhotoWithOpenCamera(this, true, imageFile, requestCode, 1);
        }else{
            ToastEx.show(VSfaI18N.getResTextFormat(getString(R.string.info_need_take_photo),
                    getString(R.string.label_sc_idcard), "AppStrShouChiPhoto"));
            BuiltInCameraStartHelper.takePhotoWithOpenCamera(this, imageFile, requestCode, 1,
                    CM01_LesseeCM.isDefaultStartFrontCamera4TakeShouChiIdCardPhoto());
        }
    }
}
