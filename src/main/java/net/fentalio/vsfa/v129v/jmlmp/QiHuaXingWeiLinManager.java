/*
 * Keeps, for one work template's state, a set of selected person IDs, a percentage for each of
 * them and a cached list of people who may be chosen, and writes database rows from them on save.
 * Selections, percentages and the choosable list are stored through the base state manager under
 * the keys "SelectedPersonList", "PersonPercent.<id>" and "CouldSelectPersonList", and the two
 * fields mirror them after the first read. check rejects the first selected person whose
 * percentage is zero or below. save writes one row per selected person, plus one row for the
 * logged-in person holding what is left of 100.
 */
package net.fentalio.vsfa.v129v.jmlmp;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.fentalio.framework.db.BaseEntityDao2;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager;
import net.fentalio.vsfa.v010v.login.LoginEntity;

public class QiHuaXingWeiLinManager extends WorkBaseStateManager {

    /**
     * Cached selection of person IDs; null means not loaded yet, and getSelectedPersonList fills
     * it on first use.
     */
    private List<String> mSelectedPersonList;
    /**
     * Cached choosable people; null means not loaded yet, and getCouldSelectPersonList fills it
     * from the stored JSON.
     */
    private List<QiHuaXingWeiLinFragment.ApiResponseData> mCouldSelectPersonList = null;

    public QiHuaXingWeiLinManager(String workTemplateID) {
        super(workTemplateID, "QiHuaXingWeiLin");
    }

    /**
     * Adds the person ID once; adding the same ID again does nothing. The same list object is
     * written back so the stored copy matches the cache.
     */
    public void add2SelectedPersonList(QiHuaXingWeiLinFragment.ApiResponseData item) {
        if (!getSelectedPersonList().contains(item.PersonID)) {
            getSelectedPersonList().add(item.PersonID);
            setSelectedPersonList(getSelectedPersonList());
        }
    }

    @Nullable
    @Override
    public List<String> check(Context context, Bundle bundle) {
        // Checks in selection order and returns at the first failure, so at most one message comes
        // back; null means every selected person passed, and also covers an empty selection.
        for (String personId : getSelectedPersonList()) {
            int percent = getPersonPercent(personId);
            if (percent <= 0) {
                // The name falls back to the raw ID when the person is not in the choosable list.
                return Collections.singletonList(getPersonName(personId) + "比例不能为0");
            }
        }
        return null;
    }

    public void deleteFromSelectedList(String personId) {
        // remove returns false when the ID is absent, and then nothing is rewritten.
        if (getSelectedPersonList().remove(personId)) {
            setSelectedPersonList(getSelectedPersonList());
        }
    }

    @NonNull
    public List<QiHuaXingWeiLinFragment.ApiResponseData> getCouldSelectPersonList() {
        // The JSON is read only while the cache is null, so later changes must go through
        // setCouldSelectPersonList to be seen here.
        if (mCouldSelectPersonList == null) {
            mCouldSelectPersonList = getObjectFromJson("CouldSelectPersonList", new TypeToken<ArrayList<QiHuaXingWeiLinFragment.ApiResponseData>>() {
            }.getType());
        }
        // A missing entry leaves the cache null, so it becomes an empty list and callers never get
        // null.
        if (mCouldSelectPersonList == null) {
            mCouldSelectPersonList = new ArrayList<>();
        }
        return mCouldSelectPersonList;
    }

    public void setCouldSelectPersonList(List<QiHuaXingWeiLinFragment.ApiResponseData> couldSelectPersonList) {
        // A null argument skips the filtering and sorting, and null is cached and stored as given.
        if (couldSelectPersonList != null) {
            String myId = VSfaConfig.getLastLoginEntity().getPersonID();
            // Removes the logged-in person in place through the iterator, so the caller's own list
            // changes too and must be mutable.
            for (Iterator<QiHuaXingWeiLinFragment.ApiResponseData> it = couldSelectPersonList.iterator(); it.hasNext(); ) {
                final QiHuaXingWeiLinFragment.ApiResponseData data = it.next();
                if (data.PersonID.equals(myId)) {
                    it.remove();
                }
            }
            // Sorts a copy by PersonName with String.compareTo, which orders by character code:
            // "Bob" comes before "alice".
            List<QiHuaXingWeiLinFragment.ApiResponseData> newList = new ArrayList<>(couldSelectPersonList);
            Collections.sort(newList, (o1, o2) -> o1.PersonName.compareTo(o2.PersonName));
            couldSelectPersonList = newList;
        }
        this.mCouldSelectPersonList = couldSelectPersonList;
        putObjectAsJson("CouldSelectPersonList", couldSelectPersonList);
        commit();
    }

    /**
     * Sums only the selected people; the logged-in person's share is not part of the selection.
     * For example, selections at 30 and 20 give 50. It returns 0 when there is no login entity.
     */
    public int getOthersTotalPercent() {
        LoginEntity lastLoginEntity = VSfaConfig.getLastLoginEntity();
        if(lastLoginEntity == null) {
            return 0;
        }

        int totalPercent = 0;
        for (String personId : getSelectedPersonList()) {
            totalPercent += getPersonPercent(personId);
        }
        return totalPercent;
    }

    /**
     * Linear search of the choosable list; when the ID is not found it returns the ID itself.
     */
    public String getPersonName(String personId) {
        for (QiHuaXingWeiLinFragment.ApiResponseData item : getCouldSelectPersonList()) {
            if (item.PersonID.equals(personId)) {
                return item.PersonName;
            }
        }
        return personId;
    }

    /**
     * An absent key reads as 0, as does any value that setPersonPercent was given at zero or
     * below, since such values remove the key.
     */
    public int getPersonPercent(String personId) {
        return getInt("PersonPercent." + personId, 0);
    }

    @NonNull
    public List<String> getSelectedPersonList() {
        if (mSelectedPersonList == null) {
            mSelectedPersonList = getStringList("SelectedPersonList");
        }
        if (mSelectedPersonList == null) {
            mSelectedPersonList = new ArrayList<>();
        }
        return mSelectedPersonList;
    }

    /**
     * Caches the reference and puts the list, but does not commit.
     */
    public void setSelectedPersonList(List<String> selectedPersonList) {
        this.mSelectedPersonList = selectedPersonList;
        putStringList("SelectedPersonList", selectedPersonList);
    }

    @Override
    public Boolean save(Context context, Bundle bundle) throws Exception {
        final BaseEntityDao2<JML220_QiHuaWorkPersonIDEntity> dao = new JML220_QiHuaWorkPersonIDEntity.DAO(context);
        // Example: A at 30 and B at 20 give rows A=30 and B=20, and then the logged-in person's
        // row gets 100 - 50 = 50.
        int totalPercent = 0;
        for (String personId : getSelectedPersonList()) {
            final int personPercent = getPersonPercent(personId);
            totalPercent += personPercent;

            final JML220_QiHuaWorkPersonIDEntity entity = new JML220_QiHuaWorkPersonIDEntity();
            // Each row gets a fresh random TID, which is also the key passed to the upload queue.
            entity.setTID(RandomUtils.getRrandomUUID());
            entity.setIsDelete("0");
            entity.setWorkRecordID(getVisitRecordID(bundle));
            entity.setPersonID(personId);
            entity.setRate(String.valueOf(personPercent));
            dao.save(entity);
            // Queues the new row for upload under the visit record ID taken from the bundle.
            SyncTaskManager.createUploadData(getVisitRecordID(bundle), "JML220_QiHuaWorkPersonID", entity.getTID());
        }

        // After the loop, the logged-in person's row carries the remainder of 100.
        final JML220_QiHuaWorkPersonIDEntity entity = new JML220_QiHuaWorkPersonIDEntity();
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setIsDelete("0");
        entity.setWorkRecordID(getVisitRecordID(bundle));
        entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        entity.setRate(String.valueOf(100 - totalPercent));
        dao.save(entity);
        SyncTaskManager.createUploadData(getVisitRecordID(bundle), "JML220_QiHuaWorkPersonID", entity.getTID());

        return true;
    }

    /**
     * Zero or negative removes the key instead of storing the value, so getPersonPercent reads 0
     * and check rejects that person while they stay selected.
     */
    public void setPersonPercent(String personId, int personPercent) {
        if(personPercent <= 0) {
            remove("PersonPercent." + personId);
        } else {
            putInt("PersonPercent." + personId, personPercent);
        }
        commit();
    }
}
