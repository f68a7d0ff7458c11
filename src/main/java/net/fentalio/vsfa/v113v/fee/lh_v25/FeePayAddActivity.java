/*
 * Builds a screen for recording a fee payment: the user picks a pay month, takes one or more
 * photos, and saves after a confirmation. Photos returned by PhotoPanelActivity are added to
 * mTakedPhotoList, which the grid adapter displays and which the item dialog, the capture limit
 * and the pre-save check all read and change. initDefaultView wires the buttons, tips and photo
 * grid, while onModelReady fills in the month only once a data model exists. Saving runs
 * onSaveClick, then checkIsHadError, then a confirmation dialog, then disables the save button,
 * then onSave, which hands the Activity to the model's save.
 */
package net.fentalio.vsfa.v113v.fee.lh_v25;

import android.app.Activity;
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
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelAdapter;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

public class FeePayAddActivity extends VSfaBaseActivity3<FeePayAddModel> {
    private static final String TAG = "FeePayActivity";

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

        initView_Date();
        String tips = VSfaI18N.getResText("AppStr_AddFeePayTakePhotoTips", "");
        // The tips panel is hidden when the localized text is missing, empty or only whitespace,
        // so no blank box is shown.
        getView(R.id.layoutTips).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(tips)?View.GONE:View.VISIBLE);
        getTextView(R.id.txvTips).setText(tips);

        initView_PicList();
    }

    private void initView_Date(){
    }

    /**
     * Holds the photos taken so far and is passed to the adapter, so changes here show up in the
     * grid after refresh.
     */
    protected final @NonNull List<PhotoPanelEntity> mTakedPhotoList = new ArrayList<>();
    protected PhotoPanelAdapter mAdapterPicList;

    protected void initView_PicList() {
        ((GridView) getView(R.id.gridView1)).setAdapter(mAdapterPicList = new PhotoPanelAdapter(mContext, mTakedPhotoList, true));
        ((GridView) getView(R.id.gridView1)).setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, PhotoPanelEntity item) {
                // A grid item with a blank original path is treated as a request to take new
                // photos rather than as an existing photo.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(item.getOriginalPath())) {
                    initView_PicList_onTakePhotoClick();
                    return;
                }
                new AlertDialog.Builder(mContext).setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, Arrays.asList("查看大图", "删除", "重拍")), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // Option 0 opens the full-size viewer at this position, option 1 removes
                        // the photo, and option 2 removes it and then reopens the camera.
                        switch (which) {
                            case 0:
                                ShowBigPicActivity.showImage(mContext, mTakedPhotoList, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                                    @Override
                                    public String getImagePath(PhotoPanelEntity item) {
                                        return item.getOriginalPath();
                                    }
                                });
                                break;
                            case 1:
                                mTakedPhotoList.remove(item);
                                mAdapterPicList.refresh();
                                break;
                            case 2:
                                mTakedPhotoList.remove(item);
                                mAdapterPicList.refresh();
                                // Removal and refresh run before capture, so the
                                // remaining-capacity count in initView_PicList_onTakePhotoClick
                                // already includes the freed slot.
                                initView_PicList_onTakePhotoClick();
                                break;
                        }
                    }
                }).show();
            }
        });
        mAdapterPicList.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Whenever the adapter reports a change, the add button stays visible only while
                // the count is below the limit; with a limit of 9, five photos keep it shown and
                // nine hide it.
                mAdapterPicList.setIsNeedShowAddButton(mTakedPhotoList.size() < VSfaConfig.getImageMaxTakeCount());
            }

            @Override
            public void onInvalidated() {
                // Invalidation is handled the same way as a change, so the add button state is
                // recalculated either way.
                onChanged();
            }
        });
    }

    private void initView_PicList_onTakePhotoClick() {
        PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
        photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
        // Limits capture to the slots that remain; with a limit of 9 and 5 photos already taken,
        // at most 4 more can be taken.
        photoPanelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount() - mTakedPhotoList.size();
        photoPanelArgs.StartMode = 1;
        photoPanelArgs.PhotoList = null;
        // Only the parent folder of the configured photo file for this module is passed as the
        // directory where photos are stored.
        photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("FeePay")).getParentFile().getAbsolutePath();
        photoPanelArgs.mIsNeedAddWaterMark = true;

        PhotoPanelActivity.openPhotoPanel(mActivity, photoPanelArgs, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // A cancelled capture, a missing result intent, or an adapter that is not yet set
                // up leaves the list unchanged.
                if (resultCode != Activity.RESULT_OK || data == null || mAdapterPicList == null)
                    return;
                PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                List<PhotoPanelEntity> photoList = photoPanelArgs.PhotoList;
                if (photoList == null || photoList.isEmpty())
                    return;
                // New photos are appended after the existing ones, so earlier photos keep their
                // positions in the grid.
                mTakedPhotoList.addAll(photoPanelArgs.PhotoList);
                mAdapterPicList.refresh();
            }
        });
    }

    @Override
    public void onModelReady() {
        // Without a model there is nothing to show; after this check requireDataModel is used for
        // the model's values.
        if (getDataModel() == null)
            return;
        // Shows the model's default pay month first; the picker below can replace it when month
        // selection is enabled.
        getTextView(R.id.txvYearMonths).setText(DateTimeUtils.getFormatedDateTime("yyyy年MM月", requireDataModel().getDefaultPayYearMonthCalendar()));
        // A server-side setting decides whether the month can be changed; when it is off, the text
        // only shows the default month.
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableFeePayCanSelectAllMonths")){
            getTextView(R.id.txvYearMonths).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View v) {
                    MessageUtils.showSelectDialog(getContext(),
                            "",
                            requireDataModel().getCouldSelectedPayYearMonthList(),
                            calendar -> DateTimeUtils.getFormatedDateTime("yyyy年MM月", calendar),
                            calendar -> {
                                // A null choice leaves both the stored month and the displayed
                                // text unchanged.
                                if(calendar == null){
                                    return;
                                }
                                requireDataModel().setSelectedPayYearMonthCalendar(calendar);
                                // The text is redrawn from the model's stored selection, not from
                                // the lambda argument, so it shows what the model kept.
                                getTextView(R.id.txvYearMonths).setText(DateTimeUtils.getFormatedDateTime("yyyy年MM月", requireDataModel().getSelectedPayYearMonthCalendar()));
                            });
                }
            });
        }else{
            // Removes all compound drawables from the month text when the month cannot be changed.
            getTextView(R.id.txvYearMonths).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }
    }

    private boolean checkIsHadError() {
        try {
            // Saving needs at least one photo; an empty list shows a toast and blocks the save.
            if (mTakedPhotoList.isEmpty()) {
                ToastEx.showLong(TextUtils.getString(R.string.p1054));
                return true;
            }
        } catch (Exception ex) {
            LogEx.e(TAG, "checkIsOk", ex);
            MessageUtils.showErrorMessageBox(FeePayAddActivity.this, TextUtils.getString(R.string.h1108), TextUtils.getString(R.string.h1178) + ex.getMessage(), false);
            return true;//强行结束
        }
        return false;
    }

    private void onSaveClick() {
        // A screen that is already closing does not start validation or show the confirmation
        // dialog.
        if (isFinishing())
            return;
        if (checkIsHadError())
            return;
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.label_save)
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1039))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // The save button's enabled state guards against a second save, because
                        // the dialog can still fire after a save has started.
                        if (!getTextView(R.id.btnRight).isEnabled()) {
                            LogEx.e(TAG, "居然检测到多次费用发放的动作,命名已经将保存按钮置为不可用了.居然还能触发保存动作!");
                            return;
                        }
                        // The button is disabled before onSave runs, so any later tap or dialog
                        // click stops at the check above.
                        getTextView(R.id.btnRight).setEnabled(false);
                        FeePayAddActivity.this.onSave();
                    }
                })
                .create().show();

    }

    protected void onSave() {
        boolean isFinishing = isFinishing();
        // isDestroyed exists only from API 17, so on older releases only the finishing state is
        // checked.
        boolean isDestroyed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed();
        if (isFinishing || isDestroyed) {
            LogEx.w(TAG, "检测到Activity正在销毁或已经销毁,所以放弃保存,按经验大概率是触发了重复保存!", "finishing=", isFinishing, "destroyed=", isDestroyed);
            return;
        }

        // The Activity is passed to the model, which performs the actual save.
        requireDataModel().save(FeePayAddActivity.this);

    }
}
