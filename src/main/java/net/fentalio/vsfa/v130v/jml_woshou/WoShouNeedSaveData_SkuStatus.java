/*
 * Save record for one SKU-status row, with count and prices all held as strings.
 */
package net.fentalio.vsfa.v130v.jml_woshou;

public class WoShouNeedSaveData_SkuStatus {
    public String JML135Tid;
    public String SkuStatus;
    public String ProductUnitId;
    public String Remark;
    public String Count;
    public String Price;
    public String SuggestionPrice;
}
