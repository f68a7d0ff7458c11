/*
 * Holds the fee pay type keys of system key category C089. It tests whether a key is the 02 cash
 * type and looks up a key's display name in that category.
 */
package net.fentalio.vsfa.v002v.entity;

import net.fentalio.framework.db.KeyValueEntity;

public class C089 {
    public static final String CODE_CATEGORY_FEE_PAY_TYPE = "C089";
    public static final String FeePayType_01_物品 = "01";
    public static final String FeePayType_02_现金 = "02";

    public static boolean isDuiXianCashType(KeyValueEntity feePayType) {
        // A null entity is never the cash type; otherwise its key decides.
        return feePayType != null && isDuiXianCashType(feePayType.getKey());
    }

    public static boolean isDuiXianCashType(String feePayTypeKey) {
        return FeePayType_02_现金.equals(feePayTypeKey);
    }

    public static String getName(String key) {
        return SCM03_SystemKey.getNameByKey(CODE_CATEGORY_FEE_PAY_TYPE, key);
    }
}
