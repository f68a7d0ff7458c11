/*
 * Editor for the batch list of one product, where each batch is a name, a count and an optional
 * photo. The list lives in LoadingApplyBillAddOrEditBatchModel, reached through requireDataModel.
 * onModelReady loads the model's items into the adapter, and the add, delete and photo actions
 * change the model and then redraw. Confirming runs checkIsHadError, then the model's onSave,
 * which hands back the Intent that is returned with RESULT_OK. Read-only mode hides confirm and
 * add, makes the row fields read-only and turns a photo tap into a large-image view. In editable
 * mode, back asks for confirmation first.
 */
package net.fentalio.vsfa.v110v.vehicle.loading.applybill;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

public class LoadingApplyBillAddOrEditBatchActivity extends VSfaBaseActivity3<LoadingApplyBillAddOrEditBatchModel> {
    /**
     * initDefaultView creates this adapter. onAddClick and onModelReady use it, so they rely on
     * initDefaultView having run first.
     */
    private BaseAdapterEx3<LoadingApplyBillAddOrEditBatchItem> mAdapter;
    @Override
    public int getLayoutResId() {
        return R.layout.vehicle_loading_add_batch;
    }

    @Override
    public void initDefaultView() {
        initDefaultView_TitleBar();

        RecyclerListView listView = (RecyclerListView) getView(R.id.listView);
        listView.setAdapter(mAdapter = new InnerAdapter(this));
        getView(R.id.btnAdd).setOnClickListener(v -> onAddClick());
    }

    //region 标题栏
    protected void initDefaultView_TitleBar(){
        getView(R.id.btnLeft).setOnClickListener(v-> onBackPressed());
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2096));
        getTextView(R.id.btnRight).setText(R.string.label_sure);
        getTextView(R.id.btnRight).setOnClickListener(v-> onSaveClick());
    }

    private void onAddClick() {
        requireDataModel().addNewItem();
        // The items are set again from the model after adding, so the new item shows up in the
        // list.
        mAdapter.setOriginalItems(requireDataModel().getListItems());
        mAdapter.refresh();
    }
    @Override
    public void onBackPressed() {
        // In read-only mode there is nothing to lose, so back exits at once without the dialog.
        if(requireDataModel().isReadOnlyMode()){
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_warning_infomation)
                .setMessage(R.string.info_ensure_exit)
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, (dialog, which) -> LoadingApplyBillAddOrEditBatchActivity.super.onBackPressed()).show();
    }//endregion 标题栏
    @Override
    public void onModelReady() {
        mAdapter.setOriginalItems(requireDataModel().getListItems());
        mAdapter.refresh();
        // Read-only mode is applied after the items load, and it hides both the confirm button and
        // the add button.
        if(requireDataModel().isReadOnlyMode()){
            getView(R.id.btnRight).setVisibility(View.GONE);
            getView(R.id.btnAdd).setVisibility(View.GONE);
        }
    }

    private void onSaveClick() {
        // If validation reports an error, the screen stays open and no result is set.
        if(requireDataModel().checkIsHadError()) return;
        // The model builds the result Intent. The calling screen reads ProductId and ResultList
        // from it once the screen finishes with RESULT_OK.
        requireDataModel().onSave(this, data -> {
            setResult(RESULT_OK, data);
            finish();
        });
    }

    private static class InnerAdapter extends BaseAdapterEx3<LoadingApplyBillAddOrEditBatchItem> {
        private final LoadingApplyBillAddOrEditBatchActivity mOuterThis;

        public InnerAdapter(LoadingApplyBillAddOrEditBatchActivity outerThis) {
            // The adapter starts with no items. onModelReady and onAddClick supply them through
            // setOriginalItems.
            super(outerThis, R.layout.vehicle_loading_add_batch_item, null);
            mOuterThis = outerThis;
        }

        @Override
        public void convertView(@NonNull final ViewHolder viewHolder, @NonNull final LoadingApplyBillAddOrEditBatchItem item) {
            // Rows are numbered from one, so position 0 shows "1.". Because row views are reused,
            // old text watchers are cleared before setText, and then a watcher bound to this item
            // is added. This keeps the setText call and later edits from writing into a different
            // item.
            viewHolder.getTextView(R.id.txvOrderNumber).setText(String.format("%d.", viewHolder.position + 1));
            ((EditTextEx2) viewHolder.getView(R.id.edtName)).clearAllTextChangedListener();
            ((EditTextEx2) viewHolder.getView(R.id.edtName)).setText(item.getBatchName());
            ((EditTextEx2) viewHolder.getView(R.id.edtName)).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
                @Override
                public void afterTextChangedEx(Editable s) {
                    // The name is stored trimmed whenever the text changes, so leading and
                    // trailing spaces never reach the model.
                    item.setBatchName(s.toString().trim());
                }
            });
            viewHolder.getView(R.id.ivDelete).setOnClickListener(v -> onDeleteClick(item));
            ((EditTextEx2) viewHolder.getView(R.id.edtCount)).clearAllTextChangedListener();
            ((EditTextEx2) viewHolder.getView(R.id.edtCount)).setText(NumberUtils.getInt(item.getBatchCount()));
            ((EditTextEx2) viewHolder.getView(R.id.edtCount)).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
                @Override
                public void afterTextChangedEx(Editable s) {
                    // Utils.obj2int turns the edited text into the stored count. The field itself
                    // shows the count through NumberUtils.getInt.
                    item.setBatchCount(Utils.obj2int(s));
                }
            });
            ImageView img = (ImageView) viewHolder.getView(R.id.photo_taker);
            img.setOnClickListener(v -> onTakePhotoClick(item));
            String photoPath = item.getPhotoPath();
            // A row with a saved photo path loads that image. Otherwise it shows the add-image
            // placeholder.
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(photoPath)){
                SyncServiceDwonCustomerImage.setImage(mContext, img, photoPath);
            }else{
                img.setImageResource(R.drawable.ic_add_image);
            }

            // Read-only rows cannot be edited or deleted. The name field gets a right margin, and
            // the delete icon is hidden.
            if(requireDataModel().isReadOnlyMode()){
                ViewUtils.makeEditTextReadOnly(viewHolder.getView(R.id.edtName));
                ViewUtils.setMarginRight(viewHolder.getView(R.id.edtName), (int) ResourceUtils.getDimension(R.dimen.base_unit_size));
                viewHolder.getView(R.id.ivDelete).setVisibility(View.GONE);
                ViewUtils.makeEditTextReadOnly(viewHolder.getView(R.id.edtCount));
            }
        }

        private void onDeleteClick(@NonNull LoadingApplyBillAddOrEditBatchItem item) {
            new AlertDialog.Builder(mContext)
                    .setCancelable(true)
                    .setTitle(TextUtils.getString(R.string.label_delete))
                    .setMessage(TextUtils.getString(R.string.f1007))
                    .setNegativeButton(R.string.answer_no, null)
                    .setPositiveButton(R.string.answer_yes, (dialog, which) -> {
                        // The item is removed from the model only after the user confirms, and
                        // then the list is redrawn.
                        requireDataModel().removeListItem(item);
                        refresh();
                    }).show();
        }

        private void onTakePhotoClick(@NonNull LoadingApplyBillAddOrEditBatchItem item) {
            // In read-only mode a tap only opens the large-image viewer. In editable mode, a row
            // without a photo goes straight to the camera.
            if(requireDataModel().isReadOnlyMode()){
                ShowBigPicActivity.showImage(mContext, Collections.singletonList(item.getPhotoPath()), 0, s -> s);
            }else{
                if (TextUtils.isEmptyOrOnlyWhiteSpace(item.getPhotoPath())) {
                    onTakePhotoClickNew(item);
                } else {
                    // LinkedHashMap keeps insertion order, so the dialog's index `which` picks the
                    // matching entry through keySet().toArray()[which].
                    LinkedHashMap<String, Runnable1<LoadingApplyBillAddOrEditBatchItem>> menuList = new LinkedHashMap<>();
                    menuList.put("查看大图", aItem -> ShowBigPicActivity.showImage(mContext, Collections.singletonList(aItem.getPhotoPath()), 0, s -> s));
                    menuList.put("重拍", LoadingApplyBillAddOrEditBatchActivity.InnerAdapter.this::onTakePhotoClickNew);
                    new AlertDialog.Builder(mContext)
                            .setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, new ArrayList<>(menuList.keySet())),
                                    (dialog, which) -> menuList.get(menuList.keySet().toArray()[which]).run(item))
                            .show();
                }
            }
        }

        /**
         * Opens the photo panel for a single watermarked photo, tagged with the item's ID. The
         * result then goes back to the same item through setPhoto.
         */
        private void onTakePhotoClickNew(@NonNull LoadingApplyBillAddOrEditBatchItem item) {
            PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
            photoPanelArgs.ID = item.getID();
            photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
            photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();

            photoPanelArgs.MaxPhotoTakeCount = 1;
            photoPanelArgs.StartMode = 1;
            photoPanelArgs.PhotoList = null;
            // Photos are saved into the parent folder of the user's image save path.
            photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
            photoPanelArgs.mIsNeedAddWaterMark = true;

            PhotoPanelActivity.openPhotoPanel(mOuterThis, photoPanelArgs, new AvoidOnActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    // Cancelling or returning no data leaves the item's photo unchanged.
                    if (resultCode != RESULT_OK || data == null) return;
                    PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                    // Only the first returned photo is used, which matches the limit of one photo
                    // set above.
                    if (photoPanelArgs.PhotoList != null && !photoPanelArgs.PhotoList.isEmpty()) {
                        requireDataModel().setPhoto(photoPanelArgs.ID, photoPanelArgs.PhotoList.get(0));
                        refresh();
                    }
                }
            });
        }

        /**
         * As a static nested class the adapter holds no implicit outer reference, so the model is
         * reached through the stored outer activity.
         */
        private LoadingApplyBillAddOrEditBatchModel requireDataModel() {
            return mOuterThis.requireDataModel();
        }
    }
}
