/*
 * Exposes read-only award-card product columns (AwardCardID, ProductID, ProductName and
 * productUnit) from BaseEntity's value map, and its Dao lists them with a query that takes no
 * arguments.
 */
package net.fentalio.vsfa.v104v.work.entity;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;

public class RS59_AwardCardProduct extends BaseEntity {

    public String getAwardCardID() {
        return getValue("AwardCardID");
    }

    public String getProductID() {
        return getValue("ProductID");
    }

    public String getProductName() {
        return getValue("ProductName");
    }

    public String getproductUnit() {
        // The key is the lowercase "productUnit", matching this getter's spelling rather than the
        // capitalized form of the other keys.
        return getValue("productUnit");
    }


    public static class Dao extends BaseEntityDao<RS59_AwardCardProduct> {
        public Dao() {
            super(VSfaApplication.getInstance());
        }

        public List<RS59_AwardCardProduct> getRS59_AwardProductTypeList() {
            return getList(R.string.sql_getRS59_award_product, new Object[]{});
        }
    }


}
