/*
 * Holds the state of one batch print: the item list parsed from the intent JSON, the index of the
 * item being printed, and a status per item TID. Statuses are the five shared KeyValueEntity
 * constants and are compared by identity. setCurrentPrintStatus is the only place the index and
 * statuses change: FINISHED moves the index on, while REQUESTING and ABORT also rewrite the status
 * of every unfinished item. Nothing is saved or restored, so the state lasts only as long as this
 * instance.
 */
package net.fentalio.vsfa.v110v.vehicle.hongchong;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.R;

class HongChongBatchPrintModel implements IBaseModel {
    public static final String INTENT_EXTRA_KEY_STR_LIST_JSON = "ListJson";
    /**
     * Set by initModelAsync; getList returns it directly, so it is null before then.
     */
    private List<HongChongEntity.HongChongInfoData> mList;

    public static final KeyValueEntity PRINT_STATUS_WATTING
            = new KeyValueEntity("WATTING", TextUtils.getString(R.string.h1437));
    public static final KeyValueEntity PRINT_STATUS_REQUESTING
            = new KeyValueEntity("REQUESTING", TextUtils.getString(R.string.f1058));
    public static final KeyValueEntity PRINT_STATUS_PRINTING
            = new KeyValueEntity("PRINTING", TextUtils.getString(R.string.h1425));
    public static final KeyValueEntity PRINT_STATUS_FINISHED
            = new KeyValueEntity("FINISHED", TextUtils.getString(R.string.h1427));
    public static final KeyValueEntity PRINT_STATUS_ABORT
            = new KeyValueEntity("ABORT", TextUtils.getString(R.string.h1426));
    /**
     * Items absent from the map count as WATTING.
     */
    private final Map<String, KeyValueEntity> mVisitIdAndStatusMap = new HashMap<>();
    /**
     * Index of the item being printed; it only grows, by one per FINISHED.
     */
    private int mCurrentIndex = 0;

    @NonNull
    public List<HongChongEntity.HongChongInfoData> getList() {
        return mList;
    }

    @Nullable
    public HongChongEntity.HongChongInfoData getNextPrintData() {
        if (mCurrentIndex < 0 || mCurrentIndex >= getList().size()) {
            return null;
        }
        return getList().get(mCurrentIndex);
    }

    public KeyValueEntity getStatus(String visitId) {
        KeyValueEntity status = mVisitIdAndStatusMap.get(visitId);
        if(status==null) status=PRINT_STATUS_WATTING;
        return status;
    }

    @NonNull
    public String getStatusKey(String visitId) {
        KeyValueEntity status = mVisitIdAndStatusMap.get(visitId);
        if(status==null) return PRINT_STATUS_WATTING.getKey();
        return status.getKey();
    }

    @NonNull
    public CharSequence getStatusName(String visitId) {
        KeyValueEntity status = mVisitIdAndStatusMap.get(visitId);
        if(status==null) return PRINT_STATUS_WATTING.getValue();
        return status.getValue();
    }

    @Override
    public void initModelAsync(@NonNull Bundle extraData) throws Exception {
        // Parses the JSON extra written by HongChongBatchPrintActivity.startActivity into the item
        // list.
        mList = JsonUtils.fromJson(extraData.getString(INTENT_EXTRA_KEY_STR_LIST_JSON), new TypeToken<ArrayList<HongChongEntity.HongChongInfoData>>() {}.getType(), new ArrayList<>());
    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {

    }

    /**
     * The current index must point at an item, otherwise get throws IndexOutOfBoundsException. For
     * example, with items A, B and C: REQUESTING and then PRINTING mark A, and FINISHED records A
     * and moves to B. If B's fetch is cancelled, ABORT marks B and C; a later REQUESTING removes
     * both entries so they read WATTING again, and then B becomes REQUESTING.
     */
    public void setCurrentPrintStatus(KeyValueEntity printStatus) {
        if (printStatus == PRINT_STATUS_FINISHED) {
            HongChongEntity.HongChongInfoData item = getList().get(mCurrentIndex);
            mVisitIdAndStatusMap.put(item.TID,printStatus);
            mCurrentIndex++;
            // Returns early so that FINISHED is not also written to the item the index now points
            // at.
            return;
        } else if(printStatus == PRINT_STATUS_REQUESTING){
            for (HongChongEntity.HongChongInfoData data : getList()) {
                if(mVisitIdAndStatusMap.get(data.TID)!=PRINT_STATUS_FINISHED){
                    mVisitIdAndStatusMap.remove(data.TID);
                }
            }
        } else if (printStatus == PRINT_STATUS_ABORT){
            for (HongChongEntity.HongChongInfoData data : getList()) {
                if(mVisitIdAndStatusMap.get(data.TID)!=PRINT_STATUS_FINISHED){
                    mVisitIdAndStatusMap.put(data.TID,PRINT_STATUS_ABORT);
                }
            }
        }
        HongChongEntity.HongChongInfoData item = getList().get(mCurrentIndex);
        mVisitIdAndStatusMap.put(item.TID,printStatus);
    }
}
