/*
 * Maps rows of the BAIXIANG01_CustomerClose table; its DAO saves an entity under that table name
 * and, through a static method, reads one customer's close status.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

public class BAIXIANG01_CustomerClose_Entity extends BaseEntity {
    public static class CustomerDao extends BaseEntityDao<BAIXIANG01_CustomerClose_Entity> {
        public CustomerDao(Context context) {
            super(context);
        }

        public void save(BAIXIANG01_CustomerClose_Entity customerCloseEntity) {
            save("BAIXIANG01_CustomerClose", customerCloseEntity);
        }

        /**
         * Runs the SQL string resource with the customer ID as its only parameter and passes the
         * scalar result through TextUtils.valueOfNoNull.
         */
        public static String getBaiXiangCloseStatu(String customerId) {return TextUtils.valueOfNoNull(DBHelper.getScalar(R.string.sql_get_bai_xiang_customer_close_statu,new Object[]{customerId}));}
    }
}
