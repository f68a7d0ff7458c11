/*
 * Defines the three sales-return type codes and supplies their key/name choices from system key
 * group C061. When the lessee allows only money-mode returns, the choices are cut down to the
 * money type alone.
 */
package net.fentalio.vsfa.v104v.work.return_sales;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.SCM03_SystemKey;

public class ReturnSalesType {
    public static final String ReturnSalesType_01_AsMoney = "01";
    public static final String ReturnSalesType_02_AsProduct = "02";
    public static final String ReturnSalesType_03_AsGifProduct = "03";

    @NonNull
    public static List<KeyValueEntity> getKeyAndNameList(){
        // The single entry takes its name from the full C061 map, so its label matches the
        // unrestricted list.
        if(CM01_LesseeCM.isReturnSalesOnlyEnableMoneyMode()) {
            //仅启用销退金额模式时,销退单只能选择销退金额
            return Collections.singletonList(new KeyValueEntity(ReturnSalesType_01_AsMoney,getKeyAndNameMapOfAll().get(ReturnSalesType_01_AsMoney)));
        }else{
            return SCM03_SystemKey.getKeyValueList("C061");
        }
    }
    @NonNull
    public static Map<String, String> getKeyAndNameMap() {
        if(CM01_LesseeCM.isReturnSalesOnlyEnableMoneyMode()) {
            //仅启用销退金额模式时,销退单只能选择销退金额
            HashMap<String, String> map = new HashMap<>(1);
            map.put(ReturnSalesType_01_AsMoney,getKeyAndNameMapOfAll().get(ReturnSalesType_01_AsMoney));
            return map;
        }else{
            return SCM03_SystemKey.getKeyValues("C061");
        }
    }

    @NonNull
    private static Map<String, String> getKeyAndNameMapOfAll() {
        return SCM03_SystemKey.getKeyValues("C061");
    }

    @Nullable
    public static String getName(String useTypeKey) {
        return getKeyAndNameMapOfAll().get(useTypeKey);
    }

    /**
     * True for product and gift-product returns, whose rows are saved and shown with a price of 0.
     */
    public static boolean isHadNoPrice(String returnTypeKey) {
        return ReturnSalesType_02_AsProduct.equals(returnTypeKey)
                ||ReturnSalesType_03_AsGifProduct.equals(returnTypeKey);
    }
}
