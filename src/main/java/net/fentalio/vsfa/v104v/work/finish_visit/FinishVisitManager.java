/*
 * Drives the finish-visit step: check validates what the web page handed back, and save writes it.
 * Both read the same FinishVisitNeedSaveData from getNeedSaveData, so the page data must be in
 * place before either runs. check returns a list of messages, or defers to the base class check
 * when nothing here fails. save passes any page table data on to WebWorkStepManager. When the
 * lessee setting asks for it, save also stores a TS98_VisitSummary row and queues that row for
 * upload.
 */
package net.fentalio.vsfa.v104v.work.finish_visit;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebWorkStepManager;
import net.fentalio.vsfa.v031v.worktemplate.entity.TS98_VisitSummaryEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;

/**
 * 拜访小结Webhtml的Manager
 * 
 */
public class FinishVisitManager extends WorkBaseStateManager<FinishVisitNeedSaveData>
{
    /**
     * Constructor，Key固定为FinishVisit
     */
    public FinishVisitManager()
    {
        super("FinishVisit");
    }

    /**
     * @param stepName  标题
     */
    public FinishVisitManager(String stepName)
    {
        super(stepName, "FinishVisit");
    }

    @Override
    public @Nullable List<String> check(Context context, Bundle extrasFromIntent)
    {
        FinishVisitNeedSaveData needSaveData = getNeedSaveData();
        // The note is required when either the lessee setting or the step config asks for it.
        // Because of the ||, the step config is not read when the lessee flag is already true. A
        // null needSaveData counts as a missing note.
        if((CM01_LesseeCM.isFinishVisitNoteRequired() || getMS139_WorkStepEntity(extrasFromIntent).getConfig().isFinishVisitNoteRequired())
            && (needSaveData == null || TextUtils.isEmptyOrOnlyWhiteSpace(needSaveData.VisitNote)))
        {
            return Collections.singletonList("请填写拜访小结");
        }
        // Errors the page reported as a JSON array of strings are returned as they are, and the
        // base check is skipped.
        if(needSaveData != null && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(needSaveData.ErrorListJson))
        {
            return JsonUtils.fromJson(needSaveData.ErrorListJson, new TypeToken<ArrayList<String>>(){}.getType());
        }
        return super.check(context, extrasFromIntent);
    }

    @Override
    public Boolean save(Context context, Bundle extrasFromIntent)throws Exception
    {
        FinishVisitNeedSaveData needSaveData = getNeedSaveData();
        // With no page data there is nothing to write, so save reports false and touches no table.
        if (needSaveData == null) { return false;}

        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(needSaveData.NeedSaveAndUploadTableDataJson))
        {
            WebWorkStepManager.saveAndUploadH5TableData(getWorkStepTitle(extrasFromIntent),
                    getVisitRecordID(extrasFromIntent), needSaveData.NeedSaveAndUploadTableDataJson);
        }

        if (CM01_LesseeCM.isNeedShowNextVisitAndType())
        {
            TS98_VisitSummaryEntity visitSummaryEntity = new TS98_VisitSummaryEntity();
            // TID is the visit record ID, so one visit always maps to the same summary row ID. Of
            // the selected next-visit type and remark, only the Key fields are stored; the Value
            // fields are not written here.
            visitSummaryEntity.setTID(getVisitRecordID(extrasFromIntent));
            visitSummaryEntity.setIsDelete("0");
            visitSummaryEntity.setCustomerID(getCustomerId(extrasFromIntent));
            visitSummaryEntity.setVisitID(getVisitRecordID(extrasFromIntent));
            visitSummaryEntity.setVisitDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            visitSummaryEntity.setNextVisitDate(needSaveData.NextVisitDate);
            visitSummaryEntity.setNextVisitTask(needSaveData.SelectedNextVisitTypeKey);
            visitSummaryEntity.setCommonSummary(needSaveData.SelectedRemarkKey);
            visitSummaryEntity.setOtherSummary(needSaveData.VisitNote);

            // The row is saved before the upload task is created. The task is keyed by the visit
            // record ID and names the table and the row's TID.
            new TS98_VisitSummaryEntity.DAO(context).save(visitSummaryEntity);
            SyncTaskManager.createUploadData(getVisitRecordID(extrasFromIntent),
                    "TS98_VisitSummary", visitSummaryEntity.getTID());
        }
        return true;
    }

}
