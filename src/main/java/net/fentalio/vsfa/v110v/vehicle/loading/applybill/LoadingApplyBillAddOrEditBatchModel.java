/*
 * Keeps the editable list of batch rows for one screen. initModelAsync fills it from the launching
 * Bundle, addNewItem, removeListItem and setPhoto change it, checkIsHadError validates it, and
 * onSave hands it back inside an Intent. getListItems returns the live list itself, so whoever
 * displays it sees and edits the same instance that onSave sends. The saved-state hooks are empty,
 * so nothing is written to or read from saved instance state here.
 */
package net.fentalio.vsfa.v110v.vehicle.loading.applybill;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

public class LoadingApplyBillAddOrEditBatchModel implements IBaseModel {
    public static final String EXTRA_KEY_JSON_RESULT_LIST = "ResultList";
    public static final String EXTRA_KEY_BOL_READ_ONLY = "ReadOnlyMode";
    public static final String EXTRA_KEY_MAP_LARGEST_PRODUCT_IDAND_BATCH_ITEM_LIST_MAP = "LargestProductIDAndBatchItemListMap";
    public static final String EXTRA_KEY_STR_PRODUCT_ID = "ProductId";
    /**
     * Final and never replaced, so the reference returned by getListItems stays in step with every
     * add, remove and photo update.
     */
    private final ArrayList<LoadingApplyBillAddOrEditBatchItem> mListItems = new ArrayList<>();
    private boolean isReadOnlyMode;

    @Override
    public void initModelAsync(@NonNull Bundle bundle) throws Exception {
        // A missing key gives false, so the screen is editable unless the caller asks otherwise.
        isReadOnlyMode = bundle.getBoolean(EXTRA_KEY_BOL_READ_ONLY);
        ArrayList<LoadingApplyBillAddOrEditBatchItem> listItems = bundle.getParcelableArrayList(EXTRA_KEY_JSON_RESULT_LIST);
        // A null or empty incoming list leaves mListItems empty; otherwise the rows are appended
        // to whatever is already in it.
        if(listItems != null && listItems.size() > 0){
            mListItems.addAll(listItems);
        }
    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {

    }

    public void addNewItem() {
        LoadingApplyBillAddOrEditBatchItem loadingApplyBillAddOrEditBatchItem = new LoadingApplyBillAddOrEditBatchItem();
        // The UUID is the row's identity for setPhoto; name and photo start null and count starts
        // at 0, so a new row fails checkIsHadError until all three are filled.
        loadingApplyBillAddOrEditBatchItem.setID(RandomUtils.getRrandomUUID());
        mListItems.add(loadingApplyBillAddOrEditBatchItem);
    }

    public void removeListItem(LoadingApplyBillAddOrEditBatchItem item) {
        // The item class defines no equals of its own, so this removes only the exact instance
        // passed in.
        mListItems.remove(item);
    }

    public List<LoadingApplyBillAddOrEditBatchItem> getListItems() {
        return mListItems;
    }

    /**
     * Walks the rows in order and stops at the first problem, checking blank name, then count <=
     * 0, then blank photo path, and toasting the 1-based row number. E.g. with rows [complete,
     * count 0] the loop reaches i = 1 and formats p1223 with 2, returning true. An empty list
     * returns false.
     */
    public boolean checkIsHadError() {
        LoadingApplyBillAddOrEditBatchItem batchItem;
        for (int i = 0, size = mListItems.size(); i < size; i++) {
            batchItem = mListItems.get(i);
            if(TextUtils.isEmptyOrOnlyWhiteSpace(batchItem.getBatchName())){
               ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1222),i+1));
               return true;
            }else if(batchItem.getBatchCount()<=0){
                ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1223),i+1));
                return true;
            }else if(TextUtils.isEmptyOrOnlyWhiteSpace(batchItem.getPhotoPath())){
                ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1224),i+1));
                return true;
            }
        }
        return false;
    }

    public boolean isReadOnlyMode() {
        return isReadOnlyMode;
    }

    public void onSave(@NonNull Activity activity, @NonNull Runnable1<Intent> runnable) {
        Intent intent = activity.getIntent();
        // Puts the list into this activity's own launching Intent rather than a new one, then
        // gives that Intent to the callback, which decides how to return it.
        intent.putParcelableArrayListExtra(EXTRA_KEY_JSON_RESULT_LIST, mListItems);
        runnable.run(intent);
    }

    public void setPhoto(String itemID, PhotoPanelEntity photoPanelEntity) {
        for (LoadingApplyBillAddOrEditBatchItem mListItem : mListItems) {
            // Every row whose ID matches gets the photo's save path; because IDs come from random
            // UUIDs, normally exactly one row matches.
            if (mListItem.getID().equals(itemID)) {
                mListItem.setPhotoPath(photoPanelEntity.getOriginalPath4save());
            }
        }
    }
}
