/*
 * Lets the user submit payment proof for one monthly payment record. The record is looked up by
 * the tid passed in the intent extras, and its person, month and amount are shown. In redo mode
 * the audit remark of the earlier proof is shown as well. Photos come from the camera panel or a
 * gallery pick and collect in mTakedPhotoList, which the grid adapter displays; a data-set
 * observer hides the add slot once the configured maximum is reached. Submitting needs at least
 * one photo and a remark, then a confirmation. After that, invokeProof runs and its callback
 * stores a proof row plus one picture row per photo in a transaction, queues uploads, starts the
 * sync services and closes the screen.
 */
package net.fentalio.vsfa.v116v.month_report.sh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.UriUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelAdapter;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v116v.month_report.MS285_PaymentMonthlyEntity;
import net.fentalio.vsfa.v116v.month_report.MS285_PaymentMonthlyWebApi;

public class JMLBSH_MonthReportProofActivity extends VSfaBaseActivity {
    private static final String TAG = "JMLBSH_MonthReportProofActivity";

    /**
     * Extra keys written by startActivity and read back through BundleHelper.getArgs. The first
     * holds the monthly record tid, the second the redo flag read by isReJuZhen.
     */
    private static final String EXTRA_KEY_STR_MS285_TID = "MS285_TID";
    private static final String EXTRA_KEY_BOL_IS_RE_DO = "IsReDo";

    /**
     * Assigned in onCreate when the grid is set up, so it is null before then.
     */
    private PhotoPanelAdapter mAdapterPicList;
    /**
     * The one photo list shared by the grid adapter, the delete action, both choosers and onSave.
     * It is final so the adapter keeps pointing at the same instance while items are added and
     * removed.
     */
    private final List<PhotoPanelEntity> mTakedPhotoList = new ArrayList<PhotoPanelEntity>();
    /**
     * Cache filled lazily by getMs285Entity.
     */
    private MS285_PaymentMonthlyEntity mMS285_PaymentMonthlyEntity;

    /**
     * Entry point: puts the tid and the redo flag into the intent extras and starts the screen
     * with a plain startActivity.
     */
    public static void startActivity(Context baseContext, CharSequence ms285TId, boolean areadyKnow) {
        Intent intent = new Intent(baseContext, JMLBSH_MonthReportProofActivity.class);
        intent.putExtra(EXTRA_KEY_STR_MS285_TID, ms285TId);
        intent.putExtra(EXTRA_KEY_BOL_IS_RE_DO, areadyKnow);
        baseContext.startActivity(intent);
    }

    /**
     * Loads the record on the first call and reuses it on later calls. If the lookup returns null,
     * the field stays null and the next call queries again.
     */
    protected MS285_PaymentMonthlyEntity getMs285Entity()
    {
        if(mMS285_PaymentMonthlyEntity == null) {
            mMS285_PaymentMonthlyEntity = new MS285_PaymentMonthlyEntity.DAO_XLSB(mContext).getItemByTid(getMs285Tid());
        }
        return mMS285_PaymentMonthlyEntity;
    }

    /**
     * Reads the tid from the launch extras each time it is called; nothing is cached here.
     */
    protected String getMs285Tid() {
        Bundle args = BundleHelper.getArgs(this);
        return args.getString(EXTRA_KEY_STR_MS285_TID);
    }

    private boolean isReJuZhen() {
        Bundle args = BundleHelper.getArgs(this);
        return args.getBoolean(EXTRA_KEY_BOL_IS_RE_DO);
    }

    @Override
    public void onBackPressed() {
        // Leaves at once only when the remark is blank and no photo has been added. Otherwise it
        // asks for confirmation; the "No" button has a null listener, so it only closes the
        // dialog.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtRemark).getText()) && mTakedPhotoList.size() <= 0) {
            super.onBackPressed();
        }else{
            MessageUtils.showQuestionMessageBox(mContext, R.string.info_ensure_exit, net.fentalio.framework.R.string.label_No, null
                    , net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            // Calls finish directly, because super.onBackPressed is not reachable
                            // from the dialog callback.
                            finish();
                        }
                    }
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jmlbsh_month_report_proof);

        // Routes the left button through onBackPressed, so the same unsaved-input guard applies.
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Sets the title to "payment proof" and the right button label to "submit".
        getTextView(R.id.txvTitle).setText("支付举证");
        getTextView(R.id.btnRight).setText("提交");
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order: photos first, then the remark. The first check that fails
                // shows its toast and stops the submit.
                if(mTakedPhotoList.isEmpty()) {
                    ToastEx.show(TextUtils.getString(R.string.a1008));
                    return;
                }
                if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtRemark).getText())) {
                    ToastEx.show(TextUtils.getString(R.string.p1545));
                    return;
                }

                // onSave runs only after the user confirms.
                MessageUtils.showQuestionMessageBox(mContext, R.string.info_ensure_to_confirm_proof, net.fentalio.framework.R.string.label_No, null
                        , net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                onSave();
                            }
                        }
                );
            }
        });

        // These lines dereference the loaded record directly, so the launch tid must match a
        // stored record.
        getTextView(R.id.txvPerson).setText(getMs285Entity().getPersonName());
        getTextView(R.id.txvDate).setText(getMs285Entity().getMonthName());
        getTextView(R.id.txvAmount).setText(NumberFormatUtils.getPrice(getMs285Entity().getTotalCoin()));

        // In redo mode the info bar shows AuditRemark from the proof row for this tid that has
        // IsDelete=0 and StatusKey '03'. ?1 is bound to getMs285Tid.
        if(isReJuZhen()){
            getView(R.id.layoutInfoBar).setVisibility(View.VISIBLE);
            getTextView(R.id.txvInfo).setText(DBHelper.getStringByArgs("select AuditRemark\n" +
                    "from MS286_PaymentMonthlyProof\n" +
                    "where MS285ID=?1\n" +
                    "and IsDelete=0\n" +
                    "and StatusKey='03';", getMs285Tid()));
        }else{
            getView(R.id.layoutInfoBar).setVisibility(View.GONE);
        }

        // An item with a blank original path is treated as the add slot, and tapping it opens the
        // source chooser. Any other item offers "view large image" and "delete".
        GridView gridView = (GridView) findViewById(R.id.gridView1);
        gridView.setAdapter(mAdapterPicList = new PhotoPanelAdapter(JMLBSH_MonthReportProofActivity.this, mTakedPhotoList, true));
        gridView.setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id, final PhotoPanelEntity item) {
                if (TextUtils.isEmptyOrOnlyWhiteSpace(item.getOriginalPath())) {
                    onTakePhotoClick();
                } else {
                    new AlertDialog.Builder(mContext).setAdapter(
                            new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, Arrays.asList("查看大图", "删除"))
                            , new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            // The viewer receives the whole list and the tapped
                                            // position, and reads each image path from
                                            // getOriginalPath.
                                            ShowBigPicActivity.showImage(mContext, mTakedPhotoList, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                                                @Override
                                                public String getImagePath(PhotoPanelEntity entity) {
                                                    return entity.getOriginalPath();
                                                }
                                            });
                                            break;
                                        case 1:
                                            // Removes by object rather than by index. It then
                                            // refreshes the grid so the view and the add-slot
                                            // check pick up the change.
                                            mTakedPhotoList.remove(item);
                                            mAdapterPicList.refresh();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }).show();
                }
            }
        });
        // On each data-set change the add slot is shown only while slots remain. For example, with
        // a maximum of 9: 9 photos gives 9<9 false, so the slot is hidden; deleting one gives 8<9,
        // so it returns.
        mAdapterPicList.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                mAdapterPicList.setIsNeedShowAddButton(mTakedPhotoList.size() < VSfaConfig.getImageMaxTakeCount());
            }

            @Override
            public void onInvalidated() {
                // An invalidation is handled exactly like a change.
                onChanged();
            }
        });
    }


    /**
     * Hands the local save to invokeProof as a Runnable, so the rows below are written only when
     * that call runs it.
     */
    private void onSave(){
        // Captured as final so the inner classes and the error log can use it.
        final String ms285Tid = getMs285Tid();
        MS285_PaymentMonthlyWebApi.JiFenCoin.invokeProof(mContext, getMs285Tid(), new Runnable() {
            @Override
            public void run() {
                try{
                    // All writes and queueing for one submission happen inside a single DBHelper
                    // transaction. Any exception thrown in it reaches the catch below, which
                    // toasts and logs and leaves the screen open.
                    DBHelper.runInTransaction(new DBHelper.TransactionRunnable<Object, Object>() {
                        @Nullable
                        @Override
                        public Object runInTransaction(Object... args) throws Exception {
                            // Builds a new proof row with a fresh UUID, linked to the monthly
                            // record and the logged-in person. Status is set to "01" and every
                            // audit field is cleared, ready for a new review.
                            MS286_PaymentMonthlyProofEntity ms286PaymentMonthlyProofEntity = new MS286_PaymentMonthlyProofEntity();
                            ms286PaymentMonthlyProofEntity.setTID(RandomUtils.getRrandomUUID());
                            ms286PaymentMonthlyProofEntity.setIsDelete("0");
                            ms286PaymentMonthlyProofEntity.setMS285ID(ms285Tid);
                            ms286PaymentMonthlyProofEntity.setProofPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
                            ms286PaymentMonthlyProofEntity.setProofDateTime(VSfaInnerClock.getCurrentDateTime4DB());
                            ms286PaymentMonthlyProofEntity.setProofRemark(TextUtils.valueOfNoNull(getTextView(R.id.edtRemark).getText()));
                            ms286PaymentMonthlyProofEntity.setStatusKey("01");
                            ms286PaymentMonthlyProofEntity.setAuditAccountID(null);
                            ms286PaymentMonthlyProofEntity.setAuditPersonID(null);
                            ms286PaymentMonthlyProofEntity.setAuditPersonName(null);
                            ms286PaymentMonthlyProofEntity.setAuditDate(null);
                            ms286PaymentMonthlyProofEntity.setAuditRemark(null);
                            new MS286_PaymentMonthlyProofEntity.DAO(mContext).save(ms286PaymentMonthlyProofEntity);
                            // Queues the proof row for upload under its own TID, then starts the
                            // data upload service for it.
                            SyncTaskManager.createUploadData(ms286PaymentMonthlyProofEntity.getTID(), "MS286_PaymentMonthlyProof", ms286PaymentMonthlyProofEntity.getTID());
                            SyncService.startUploadDataService(mContext,"PaymentMonthlyProof",ms286PaymentMonthlyProofEntity.getTID());


                            VSfaConfig.getImageSDFile("").getAbsolutePath();

                            TS120_PaymentProofPicEntity.DAO dao = new TS120_PaymentProofPicEntity.DAO(mContext);
                            // Gives each picture its place in list order, so three photos get
                            // sequences "0", "1" and "2".
                            int i = 0;
                            for (PhotoPanelEntity photo : mTakedPhotoList) {
                                TS120_PaymentProofPicEntity proofPic  = new TS120_PaymentProofPicEntity();
                                proofPic.setTID(RandomUtils.getRrandomUUID());
                                proofPic.setIsDelete("0");
                                proofPic.setMS286ID(ms286PaymentMonthlyProofEntity.getTID());
                                proofPic.setPhotoURL(photo.getOriginalPath4save());
                                proofPic.setSequence(String.valueOf(i++));
                                dao.save(proofPic);

                                // Each picture queues two uploads under the proof TID: its data
                                // row and its image file.
                                SyncTaskManager.createUploadData(ms286PaymentMonthlyProofEntity.getTID(), "TS120_PaymentProofPic", proofPic.getTID());
                                SyncTaskManager.createUploadImage(ms286PaymentMonthlyProofEntity.getTID(), proofPic.getPhotoURL());
                            }
                            // Starts the image upload service only when at least one photo was
                            // queued.
                            if(mTakedPhotoList.size()>0) {
                                SyncService.startUploadImageService(mContext, "PaymentMonthlyProofPhoto", ms286PaymentMonthlyProofEntity.getTID());
                            }
                            return null;
                        }
                    });
                    // Reached only after the transaction returns without throwing; then it reports
                    // success, sets RESULT_OK and closes.
                    ToastEx.show(TextUtils.getString(R.string.info_commit_success));
                    setResult(Activity.RESULT_OK);
                    finish();
                }catch(Exception ex){
                    ToastEx.show(String.format("保存申诉信息时出现未知异常:%s", ex.getMessage()));
                    // Logs the tid and the remark text together with the exception so the failed
                    // submission can be traced.
                    LogEx.e(TAG, "ms285Tid=", ms285Tid, "edtRemark=", getTextView(R.id.edtRemark).getText(), ex);
                }
            }
        });
    }

    /**
     * Shows a two-option source picker, camera or file, with items compared by key and labelled by
     * value.
     */
    private void onTakePhotoClick() {
        MessageUtils.showSingleChoiceListDialog(mContext, TextUtils.getString(R.string.info_choose), Arrays.asList(
                new KeyValueEntity("KEY_TAKE_PHOTO", TextUtils.getString(R.string.label_TakePhoto)),
                new KeyValueEntity("KEY_BY_FILE", TextUtils.getString(R.string.h1414))
        ), null, new MessageUtils.OnItemDisplayListener<KeyValueEntity>() {
            @Override
            public CharSequence onItemDisplay(@NonNull KeyValueEntity entity) {
                return entity.getValue();
            }
        }, new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
            @Override
            public boolean equals(@NonNull KeyValueEntity e1, @NonNull KeyValueEntity e2) {
                return e1.getKey().equals(e2.getKey());
            }
        }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
            @Override
            public void OnSingleItemsSelected(@Nullable KeyValueEntity entity) {
                // A null selection falls back to the camera.
                switch (entity == null ? "KEY_TAKE_PHOTO" : entity.getKey()) {
                    case "KEY_TAKE_PHOTO":
                        openImageOrFileChooser_TakePhoto();
                        break;
                    case "KEY_BY_FILE":
                        openImageOrFileChooser_ShowFileChooser();
                        break;
                    default:
                        break;
                }
            }
        });
    }
    //提取SD卡上图片的路径
    private void openImageOrFileChooser_ShowFileChooser() {
        // Asks for any openable image through a system chooser. If no activity can handle it, a
        // long toast is shown instead.
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            Intent chooserIntent = Intent.createChooser(i, "File Browser");

            //采用新的Api来处理回调结果
            startActivityForResult(
                    chooserIntent
                    , new AvoidOnActivityResultListener() {
                        @Override
                        public void onActivityResult(int resultCode, Intent data) {
                            // Copies the picked content URI into a new file under the user photo
                            // path, then resizes and re-saves it through cookingImage. A blank
                            // result returns quietly, because cookingImage has already shown its
                            // own toast.
                            if (resultCode == Activity.RESULT_OK && data != null) {
                                try {
                                    File file = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath());
                                    UriUtils.copyProviderFile2NewPath(mContext, data.getData(), file);
                                    String tempCacheFilePath = file.getAbsolutePath();
                                    tempCacheFilePath = cookingImage(tempCacheFilePath);
                                    if (TextUtils.isEmptyOrOnlyWhiteSpace(tempCacheFilePath)) {
                                        return;
                                    }
                                    PhotoPanelEntity photoPanelEntity = new PhotoPanelEntity();
                                    photoPanelEntity.setOriginalPath(tempCacheFilePath);
                                    photoPanelEntity.setPhotoDate(VSfaInnerClock.getCurrentDateTime4DB());
                                    mTakedPhotoList.add(photoPanelEntity);
                                    mAdapterPicList.refresh();
                                } catch (Throwable ex) {
                                    ToastEx.show("从相册选择照片出现未知异常:" + ex.getMessage());
                                    LogEx.e(TAG, ex);
                                }
                            }
                        }
                    });
        } catch (ActivityNotFoundException ex) {
            ToastEx.showLong(R.string.info_CanNotFoundGallery);
        }
    }

    /**
     * Decodes the image scaled to the configured maximum size and saves it at the configured
     * quality into a new file from getImageSDFile. The bitmap is recycled once saving is done. It
     * returns null, after a log entry and a toast, when decoding fails or the saved path is blank.
     */
    private String cookingImage(String path) {
        Bitmap bitmap = ImageUtils.getResizedImage(path,
                VSfaConfig.getImageMaxSize());
        if (bitmap == null) {
            LogEx.e(TAG, "拍照处理失败", path);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1291));
            return null;
        }
        String newPath = ImageUtils.saveBitmapToSd(bitmap,
                VSfaConfig.getImageQuantity(), VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getAbsolutePath());
        ImageUtils.recycleQuietly(bitmap);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(newPath)) {
            LogEx.e(getClass().getName(), "saveBitmapToSd失败！返回的新路径为空！", path);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1080));
            return null;
        }
        return newPath;
    }

    /**
     * Opens the camera panel with only the remaining slots; for example, a maximum of 9 with 4
     * photos already taken allows 5. The target directory is the parent of a file path from
     * getImageSDFile, and no watermark is added.
     */
    private void openImageOrFileChooser_TakePhoto() {
        PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
        photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
        photoPanelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount() - mTakedPhotoList.size();
        photoPanelArgs.StartMode = 1;
        photoPanelArgs.PhotoList = null;
        photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
        photoPanelArgs.mIsNeedAddWaterMark = false;
        PhotoPanelActivity.openPhotoPanel(mActivity, photoPanelArgs
                , new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        // A cancel or a missing result leaves the list unchanged.
                        if (resultCode != Activity.RESULT_OK || data == null) {
                            return;
                        }
                        PhotoPanelArgs dataResult = PhotoPanelActivity.getPhotoPanelArgs(data);
                        // Appends the returned photos after any existing ones, then refreshes the
                        // grid so the add-slot check runs again.
                        if (dataResult.PhotoList != null && !dataResult.PhotoList.isEmpty()) {
                            mTakedPhotoList.addAll(dataResult.PhotoList);
                            mAdapterPicList.refresh();
                        }
                    }
                });
    }
}
