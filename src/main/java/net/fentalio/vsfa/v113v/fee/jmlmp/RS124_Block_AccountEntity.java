/*
 * Maps RS124_Block_Account rows that link an account to a block, and adds static lookups for the
 * logged-in account. Both lookups take the account ID from VSfaConfig.getLastLoginEntity() and
 * join live rows to MS320_Block. Each then turns the cursor into a KeyValueEntity with
 * DBHelper.getKeyValueEntity. The dealer lookup also joins MS07_Customer on the block's DealerID
 * to get the dealer's CustomerName.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.database.Cursor;

import androidx.annotation.Nullable;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class RS124_Block_AccountEntity extends BaseEntity {
    public static final String TABLE_NAME = "RS124_Block_Account";

    public String getAccountID() {
        return getValueNoNull("AccountID");
    }

    public void setAccountID(String val) {
        setValue("AccountID", val);
    }

    public String getBlockID() {
        return getValueNoNull("BlockID");
    }

    public void setBlockID(String val) {
        setValue("BlockID", val);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String val) {
        setValue("IsDelete", val);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String val) {
        setValue("TID", val);
    }

    public static class DAO extends BaseEntityDao<RS124_Block_AccountEntity> {
        /**
         * Uses the application instance as its context, so callers pass no Context.
         */
        public DAO() {
            super(VSfaApplication.getInstance());
        }

        @Nullable
        public static String getCurrentAccountBlockDealerID() {
            KeyValueEntity currentAccountBlockDealerIDAndName = getCurrentAccountBlockDealerIDAndName();
            if (currentAccountBlockDealerIDAndName != null) {
                return currentAccountBlockDealerIDAndName.getKey();
            }
            return null;
        }

        /**
         * distinct together with limit 1 yields a single dealer even when the account belongs to
         * several blocks. With no order by, the database decides which row comes first.
         */
        @Nullable
        public static KeyValueEntity getCurrentAccountBlockDealerIDAndName() {
            //当前帐号所属小区的经销商ID和名称，只取第一条
            Cursor cursor = DBHelper.getCursorByArgs("select distinct M.DealerID, C.CustomerName\n" +
                    "from RS124_Block_Account R\n" +
                    "         inner join MS320_Block M\n" +
                    "                    ON M.IsDelete = 0\n" +
                    "                        AND M.TID = R.BlockID\n" +
                    "         inner join MS07_Customer C\n" +
                    "                    ON C.IsDelete = 0\n" +
                    "                        AND C.TID = M.DealerID\n" +
                    "where R.IsDelete = 0\n" +
                    "  and R.AccountID = ?1\n" +
                    "limit 1;", new String[]{VSfaConfig.getLastLoginEntity().getAccountID()});
            // getCurrentAccountBlockDealerID treats the key of this pair as the DealerID column.
            return DBHelper.getKeyValueEntity(cursor);
        }

        @Nullable
        public static KeyValueEntity getCurrentAccountBlockIdAndName() {
            // Unlike the dealer query, this query has no limit or ordering, so an account in
            // several blocks can produce more than one row.
            Cursor cursor = DBHelper.getCursorByArgs("select R.BlockID, M.BlockName\n" +
                    "from RS124_Block_Account R\n" +
                    "         inner join MS320_Block M\n" +
                    "                    ON M.IsDelete = 0\n" +
                    "                        AND M.TID = R.BlockID\n" +
                    "where R.IsDelete = 0\n" +
                    "  and R.AccountID = ?1", new String[]{VSfaConfig.getLastLoginEntity().getAccountID()});
            return DBHelper.getKeyValueEntity(cursor);
        }
    }
}
