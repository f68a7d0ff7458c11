/*
 * Reads and saves customer close requests. A local record goes into the BAIXIANG01_CustomerClose
 * table, and a customer's close status is read with a stored SQL query.
 */
package net.fentalio.vsfa.v102v.customer.close;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

public class BAIXIANG01_CustomerCloseEntity extends BaseEntity {
    public static class CustomerDao extends BaseEntityDao<BAIXIANG01_CustomerCloseEntity> {

        /**
         * 得到客户的关店申请状态
         *
         * @param customerId 客户ID
         * @return 关店申请状态
         */

        public static String getBaiXiangCloseStatu(String customerId) {
            // Runs the close-status SQL with the customer ID as its only argument and passes the
            // scalar through TextUtils.valueOfNoNull. CustomerCloseHelper treats "0" as an
            // application already pending.
            return TextUtils.valueOfNoNull(DBHelper.getScalar(R.string.sql_get_bai_xiang_customer_close_statu, customerId));
        }

        public CustomerDao(Context context) {
            super(context);
        }

        public void save(BAIXIANG01_CustomerCloseEntity entity) {
            // The table name here must match the one CustomerCloseReasonDialog passes to
            // SyncTaskManager.createUploadData, or the saved row and its upload task would name
            // different tables.
            super.save("BAIXIANG01_CustomerClose", entity);
        }
    }
}
