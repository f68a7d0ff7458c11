/*
 * Lets the user attach photos to a fee payment for one agreement and month, then save it. The
 * screen sets up the title bar, a read-only month label, an optional tip and a photo grid backed
 * by mTakedPhotoList. The grid adapter shows that list, and the model's save task later reads it.
 * Tapping the empty add cell opens the photo panel, and the photos it returns are appended to the
 * list. Tapping a photo offers view, delete or retake. Saving needs at least one photo and a
 * confirmation. The save button is then disabled and control passes to the model. The model's task
 * either finishes the screen or re-enables the button.
 */
package net.fentalio.vsfa.v113v.fee.lh;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelAdapter;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

/**
 * 费用发放
 */
public class FeePayAddActivity extends VSfaBaseActivity3<FeePayAddModel> {
    /**
     * Log tag used by the save guards and by the validation error path.
     */
    private static final String TAG = "FeePayActivity";

    /**
     * Created in initView_PicList, so it stays null until the view is built; the photo panel
     * callback checks for that.
     */
    protected PhotoPanelAdapter mAdapterPicList;

    /**
     * Photos taken so far, kept in display order. The grid adapter, the add-button limit check and
     * SaveAsyncTask.onSaveTS133 all read this list. onSaveTS133 turns each entry into one picture
     * row.
     */
    @NonNull
    protected final List<PhotoPanelEntity> mTakedPhotoList = new ArrayList<>();

    /**
     * Returns true when saving must stop. The only rule is that there are no photos, which shows a
     * toast. Any exception is logged, shown in an error dialog and also counts as an error, so a
     * failed check never lets the save go ahead.
     */
    private boolean checkIsHadError() {
        try {
            if (mTakedPhotoList.isEmpty()) {
                ToastEx.showLong(TextUtils.getString(R.string.p1054));
                return true;
            }
            return false;
        } catch (Exception ex) {
            LogEx.e(TAG, "checkIsOk", ex);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1108), TextUtils.getString(R.string.h1178) + ex.getMessage(), false);
            return true;
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.work_fee_pay_lh;
    }

    @Override
    public void initDefaultView() {
        getView(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }));
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2046));
        getTextView(R.id.btnRight).setText(R.string.label_save);
        getTextView(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        }));

        // The month is fixed by the model, so the label's drawables are cleared and it works only
        // as display text.
        initView_Date();

        {
            // The tip comes from a localized resource with an empty default; a missing, empty or
            // whitespace-only tip hides the whole tips layout.
            String tips = VSfaI18N.getResText("AppStr_AddFeePayTakePhotoTips", "");
            View layoutTips = getView(R.id.layoutTips);
            layoutTips.setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(tips) ? View.GONE : View.VISIBLE);
            getTextView(R.id.txvTips).setText(tips);
        }
        initView_PicList();
    }

    private void initView_Date() {
        getTextView(R.id.txvYearMonths).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }


    /**
     * A click on a grid cell either opens the camera for the placeholder cell or shows a
     * three-item action dialog for a real photo. The observer registered at the end keeps the add
     * cell in step with the photo limit.
     */
    protected void initView_PicList() {
        ((GridView) getView(R.id.gridView1)).setAdapter(mAdapterPicList = new PhotoPanelAdapter(mContext, mTakedPhotoList, true));
        ((GridView) getView(R.id.gridView1)).setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id, final PhotoPanelEntity item) {
                // An entry with a blank original path is treated as the add-photo cell rather than
                // a real photo.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(item.getOriginalPath())) {
                    initView_PicList_onTakePhotoClick();
                    return;
                }

                //noinspection unchecked
                new AlertDialog.Builder(mContext)
                        .setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, Arrays.asList(new String[]{"查看大图", "删除", "重拍"})),
                                new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        // Dialog index 0 shows the full list of photos, starting
                                        // at the tapped one. Index 1 only removes the photo. Index
                                        // 2 removes it and then reopens the photo panel, so the
                                        // user can take a replacement.
                                        switch (which) {
                                            case 0:
                                                ShowBigPicActivity.showImage(mContext, mTakedPhotoList, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                                                    @Override
                                                    public String getImagePath(final PhotoPanelEntity photoPanelEntity) {
                                                        return photoPanelEntity.getOriginalPath();
                                                    }
                                                });
                                                break;
                                            case 2:
                                                // Removing before opening the panel frees a slot, so
                                                // the remaining count computed in
                                                // initView_PicList_onTakePhotoClick includes the
                                                // removed photo.
                                                mTakedPhotoList.remove(item);
                                                mAdapterPicList.refresh();
                                                initView_PicList_onTakePhotoClick();
                                                break;
                                            case 1:
                                                mTakedPhotoList.remove(item);
                                                mAdapterPicList.refresh();
                                                break;
                                        }
                                    }
                                }).show();
            }
        });
        // The observer runs after every refresh and decides whether the add cell is shown. For
        // example, with a maximum of 5 the cell shows at 0 to 4 photos and is hidden at 5.
        mAdapterPicList.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                mAdapterPicList.setIsNeedShowAddButton(mTakedPhotoList.size() < VSfaConfig.getImageMaxTakeCount());
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
    }

    /**
     * Opens the photo panel using size, quality and folder settings from VSfaConfig. It allows
     * only the remaining slots: with a maximum of 5 and 2 photos taken, MaxPhotoTakeCount is 3.
     */
    private void initView_PicList_onTakePhotoClick() {
        PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
        photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
        photoPanelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount() - mTakedPhotoList.size();
        photoPanelArgs.StartMode = 1;
        // The panel starts with no photos, so only newly taken photos come back, and they are
        // appended rather than replacing the list.
        photoPanelArgs.PhotoList = null;
        photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("FeePay")).getParentFile().getAbsolutePath();
        photoPanelArgs.mIsNeedAddWaterMark = true;
        PhotoPanelActivity.openPhotoPanel(mActivity, photoPanelArgs, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // The list changes only when the result is OK, data is present and the returned
                // list is not empty. New photos go after the existing ones, and refresh triggers
                // the observer's add-cell check.
                if (resultCode == RESULT_OK && data != null) {
                    if (mAdapterPicList != null) {
                        PhotoPanelArgs resultArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                        if (resultArgs.PhotoList != null && !resultArgs.PhotoList.isEmpty()) {
                            mTakedPhotoList.addAll(resultArgs.PhotoList);
                            mAdapterPicList.refresh();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onModelReady() {
        // Nothing is shown until the model exists; past this check, requireDataModel runs only
        // with a non-null model.
        if (getDataModel() == null) {
            return;
        }

        getTextView(R.id.txvYearMonths).setText(requireDataModel().getCurrentPayYearMonth4Display());
    }

    /**
     * Passes control to the model's async save unless the activity is finishing or destroyed.
     * isDestroyed is checked only on API 17 and later; on older versions the activity counts as
     * not destroyed.
     */
    protected void onSave() {
        boolean finishing = isFinishing();
        boolean destroyed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed();
        if (finishing || destroyed) {
            LogEx.w(TAG, "检测到Activity正在销毁或已经销毁,所以放弃保存,按经验大概率是触发了重复保存!",
                    "finishing=", finishing, "destroyed=", destroyed);
            return;
        }
        requireDataModel().save(this);
    }

    /**
     * Validation runs first, and only then the confirmation dialog. Choosing yes disables the save
     * button before saving starts.
     */
    private void onSaveClick() {
        if (this.isFinishing()
                || checkIsHadError()
                ) {
            return;
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.label_save)
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1039))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // The disabled save button guards against a second confirmation.
                        // SaveAsyncTask.onPostExecute enables it again only when the save fails.
                        if (!getTextView(R.id.btnRight).isEnabled()) {
                            LogEx.e(TAG, "居然检测到多次费用发放的动作,命名已经将保存按钮置为不可用了.居然还能触发保存动作!");
                            return;
                        }
                        getTextView(R.id.btnRight).setEnabled(false);
                        onSave();
                    }
                })
                .create().show();
    }
}
