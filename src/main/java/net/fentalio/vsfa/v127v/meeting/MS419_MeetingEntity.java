/*
 * Maps rows of the MS419_Meeting table onto a BaseEntity. Each getter reads its named column
 * through getValueNoNull, and each setter writes it with setValue. The nested DAO works only on
 * rows that have IsDelete 0 and IsEnabled 1 and belong to the AccountID of the last login. When no
 * login is recorded, it answers false or an empty list without querying.
 */
package net.fentalio.vsfa.v127v.meeting;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v010v.login.LoginEntity;

public class MS419_MeetingEntity extends BaseEntity
{
    /**
     * The DAO queries build their SQL from this table name.
     */
    public static final String TABLE_NAME = "MS419_Meeting";
    public String getAccountID(){return getValueNoNull("AccountID");}
    public void setAccountID(String value){setValue("AccountID",value);}
    public String getDealerID(){return getValueNoNull("DealerID");}
    public void setDealerID(String value){setValue("DealerID",value);}
    public String getIsDelete(){return getValueNoNull("IsDelete");}
    public void setIsDelete(String value){setValue("IsDelete",value);}
    public String getIsEnabled(){return getValueNoNull("IsEnabled");}
    public void setIsEnabled(String value){setValue("IsEnabled",value);}
    public String getMeetingNumber(){return getValueNoNull("MeetingNumber");}
    public void setMeetingNumber(String value){setValue("MeetingNumber",value);}
    public String getMeetingTitle(){return getValueNoNull("MeetingTitle");}
    public void setMeetingTitle(String value){setValue("MeetingTitle",value);}
    public String getObjectTypeKey(){return getValueNoNull("ObjectTypeKey");}
    public void setObjectTypeKey(String value){setValue("ObjectTypeKey",value);}
    public String getOrgID(){return getValueNoNull("OrgID");}
    public void setOrgID(String value){setValue("OrgID",value);}
    public String getPersonID(){return getValueNoNull("PersonID");}
    public void setPersonID(String value){setValue("PersonID",value);}
    public String getTID(){return getValueNoNull("TID");}
    public void setTID(String value){setValue("TID",value);}

    public static class DAO extends BaseEntityDao<MS419_MeetingEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Static, so it can be called without a DAO instance. It returns true when at least one
         * matching row exists, from a COUNT query run through DBHelper.
         */
        public static boolean isHadConfig(){
            LoginEntity lastLoginEntity = VSfaConfig.getLastLoginEntity();
            if(lastLoginEntity == null)
                return false;
            // ?1 is a numbered SQLite parameter bound to the first argument, the account ID of the
            // last login fetched again here after the null check.
            return DBHelper.getIntByArgs("SELECT COUNT(0) FROM "+TABLE_NAME+" " +
                    "WHERE IsDelete=0 AND IsEnabled=1 AND AccountID=?1",VSfaConfig.getLastLoginEntity().getAccountID())>0;
        }

        public @NonNull List<MS419_MeetingEntity> getConfigList(){
            if(VSfaConfig.getLastLoginEntity() == null)
                return new ArrayList<>();
            return getListByArgs("SELECT * FROM "+TABLE_NAME+" " +
                    "WHERE IsDelete=0 AND IsEnabled=1 AND AccountID=?1",VSfaConfig.getLastLoginEntity().getAccountID());
        }
    }
}
