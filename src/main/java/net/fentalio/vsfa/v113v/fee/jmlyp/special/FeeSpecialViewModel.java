/*
 * After the edit model loads the stored special fee, rebuilds the fee item list and map so they
 * hold only fee items referenced by the record's agreements, in agreement order. Agreements with
 * no TS68 row, or whose fee item is not returned as undeleted, are skipped with a warning and get
 * no page.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp.special;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;

class FeeSpecialViewModel extends FeeSpecialEditModel{
    @Override
    public void initModelAsync(@NonNull Bundle bundle) throws Exception {
        super.initModelAsync(bundle);
        // Fresh collections replace whatever the parent's initialization left in these fields.
        mFeeItemIdAndEntityMap = new HashMap<>();
        mFeeItemEntityList = new ArrayList<>();
        MS175_FeeItemEntity.DAO itemDao = new MS175_FeeItemEntity.DAO(VSfaApplication.getInstance());
        for (MS174_FeeAgreementEntity ms174 : mMS174EntityList) {
            TS68_FeeAgreementDtlEntity ts68 = mMS174IdAndTs68FeeItemDetailEntityMap.get(ms174.getTID());
            if (ts68 == null) {
                LogEx.w("FeeSpecialAddModel", "通过协议ID找不到对应的陈列形式FeeItem数据TS68_FeeAgreementDtl", "ms174.TID=", ms174.getTID());
                continue;
            }
            MS175_FeeItemEntity feeItem = itemDao.getNoDeleteItemById(ts68.getFeeItemID());
            if (feeItem == null) {
                LogEx.w("FeeSpecialAddModel", "MS175_FeeItem not found", "ts68.FeeItemID=", ts68.getFeeItemID());
                continue;
            }
            mFeeItemEntityList.add(feeItem);
            mFeeItemIdAndEntityMap.put(feeItem.getTID(), feeItem);
        }
    }
}
