/*
 * Work-state manager for a customer's "Fee" step. save does nothing and returns null. check
 * returns one message per asset of the customer with stock-taking enabled, but only when the
 * main-server config flag is on; otherwise the list is empty.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v120v.asset.MS184_AssetEntity;

public class FeeWorkManager extends WorkBaseStateManager {
    public FeeWorkManager(String customerId) {
        super(customerId, "Fee");
    }

    @Override
    public Boolean save(Context context, Bundle feeData) throws Exception {
        return null;
    }

    @Override
    public List<String> check(Context context, Bundle data2Save) {
        List<String> resultList = new ArrayList<>();
        // Reads the flag from the main server only, unlike the second-server-first lookups used
        // elsewhere.
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("资产盘点")) {
            for (MS184_AssetEntity asset:new MS184_AssetEntity.DAO(context).getList4jmlmp(getCustomerId(data2Save))) {
                if (asset.isEnablePanDian()) {
                    resultList.add(String.format(TextUtils.getString(R.string.z1163),asset.getAssetNumber()));
                }
            }
        }
        return resultList;
    }
}
