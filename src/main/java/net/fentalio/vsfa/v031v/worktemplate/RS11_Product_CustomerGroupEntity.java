/*
 * Wraps the RS11_Product_CustomerGroup table with a DAO that saves a batch of entities in one
 * call.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.exception.LogEx;

public class RS11_Product_CustomerGroupEntity  extends BaseEntity {

    public static class Dao extends BaseEntityDao<RS11_Product_CustomerGroupEntity> {

        public static final String tableName = "RS11_Product_CustomerGroup";

        public Dao(Context context) {
            super(context);
        }

        /**
         * Exceptions from the base save are logged as warnings and swallowed, so a failed batch
         * returns normally and the caller cannot detect the failure.
         */
        public void save(List<RS11_Product_CustomerGroupEntity> list) {
            try {
                save(tableName, list);
            }catch (Exception e){
                LogEx.w("RS11_Product_CustomerGroupEntity",e);
            }

        }
    }


}
