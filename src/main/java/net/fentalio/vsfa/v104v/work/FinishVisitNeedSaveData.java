/*
 * Holds what FinishVisitFragment edits and FinishVisitManager persists: the note, the next-visit
 * date, and key/value pairs whose keys are saved and whose values are shown.
 */
package net.fentalio.vsfa.v104v.work;

public class FinishVisitNeedSaveData
{
    public String VisitNote;
    public String NextVisitDate;
    public String SelectedNextVisitTypeKey;
    public String SelectedNextVisitTypeValue;
    public String SelectedRemarkKey;
    public String SelectedRemarkValue;
}
