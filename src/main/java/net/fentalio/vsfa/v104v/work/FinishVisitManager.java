/*
 * Persists the finish-visit choices gathered by FinishVisitFragment through a state manager named
 * FinishVisit, optionally bound to a record ID. When BuildConfig.IS_DEV_FOR_JMLM is set, save
 * turns the stored FinishVisitNeedSaveData into a new visit summary row and queues it for upload;
 * otherwise it writes nothing and reports success.
 */
package net.fentalio.vsfa.v104v.work;

import android.content.Context;
import android.os.Bundle;

import com.sylatia.datasync2.SyncTaskManager;

import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v104v.work.entity.TS98_VisitSummaryEntity;

public class FinishVisitManager extends WorkBaseStateManager<FinishVisitNeedSaveData>
{
    public FinishVisitManager() {
        super("FinishVisit");

    }
    public FinishVisitManager(String recordID) {
        super(recordID,"FinishVisit");

    }
    @Override
    public Boolean save(Context context, Bundle bundle) throws Exception {
        if(BuildConfig.IS_DEV_FOR_JMLM)
        {
            FinishVisitNeedSaveData needSaveData = getNeedSaveData();
            // Returns false only when the flag is set and no data was ever stored; every other
            // path returns true.
            if(needSaveData == null) return false;
            TS98_VisitSummaryEntity visitSummaryEntity = new TS98_VisitSummaryEntity();
            // A fresh UUID is made on each save; the same TID then identifies the row in the
            // upload queue entry below.
            visitSummaryEntity.setTID(RandomUtils.getRrandomUUID());
            visitSummaryEntity.setIsDelete("0");
            visitSummaryEntity.setCustomerID(getCustomerId(bundle));
            visitSummaryEntity.setVisitID(getVisitRecordID(bundle));
            visitSummaryEntity.setVisitDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            visitSummaryEntity.setNextVisitDate(needSaveData.NextVisitDate);
            // Keys, not display values, are stored for the next-visit type and the remark; the
            // free-text note goes into OtherSummary.
            visitSummaryEntity.setNextVisitTask(needSaveData.SelectedNextVisitTypeKey);
            visitSummaryEntity.setCommonSummary(needSaveData.SelectedRemarkKey);
            visitSummaryEntity.setOtherSummary(needSaveData.VisitNote);
            new TS98_VisitSummaryEntity.DAO(context).save(visitSummaryEntity);
            SyncTaskManager.createUploadData(getVisitRecordID(bundle), "TS98_VisitSummary", visitSummaryEntity.getTID());
        }
        return true;
    }
}
