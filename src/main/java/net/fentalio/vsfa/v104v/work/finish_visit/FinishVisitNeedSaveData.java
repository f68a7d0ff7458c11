/*
 * Carries the values the finish-visit page hands back: the visit note, next-visit date, selected
 * keys and values, table-data JSON and error JSON.
 */
package net.fentalio.vsfa.v104v.work.finish_visit;

import net.fentalio.vsfa.v001v.common.INeedSaveData;

/**
 * 保存数据用的的VO对象
 * 
 */
public class FinishVisitNeedSaveData implements INeedSaveData
{
    public String NeedSaveAndUploadTableDataJson;
    public String VisitNote;
    public String NextVisitDate;
    public String ErrorListJson;

    public String SelectedNextVisitTypeValue;
    public String SelectedNextVisitTypeKey;

    public String SelectedRemarkValue;
    public String SelectedRemarkKey;
}
