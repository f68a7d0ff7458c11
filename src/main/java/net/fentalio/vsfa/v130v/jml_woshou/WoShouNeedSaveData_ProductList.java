/*
 * Holds one saved product or gift list together with its SKU-status entries; getDataBySkuStatus
 * returns the first entry whose SkuStatus equals the key, comparing with Objects.equals so nulls
 * are allowed, or null if none matches.
 */
package net.fentalio.vsfa.v130v.jml_woshou;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class WoShouNeedSaveData_ProductList
{
    public boolean isGiftList;
    public List<WoShouNeedSaveData_SkuStatus> SkuStatusList = new ArrayList<>();
    public WoShouNeedSaveData_ProductList(boolean isGiftList)
    {
        this.isGiftList = isGiftList;
    }

    public WoShouNeedSaveData_SkuStatus getDataBySkuStatus(String STID) {
        for (WoShouNeedSaveData_SkuStatus obj : SkuStatusList) {
            if (Objects.equals(STID, obj.SkuStatus)) {
                return obj;
            }
        }
        return null;
    }
}
