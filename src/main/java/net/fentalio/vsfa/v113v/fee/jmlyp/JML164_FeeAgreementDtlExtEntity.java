/*
 * Maps one row of the JML164_FeeAgreementDtlExt table to string-valued properties read and written
 * through BaseEntity by column name, so each name must match a column. The nested DAO looks up the
 * row that is not deleted for a given fee agreement.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;

public class JML164_FeeAgreementDtlExtEntity extends BaseEntity {
    public static final String TABLE_NAME = "JML164_FeeAgreementDtlExt";
    public String getFeeAgreementID(){return getValueNoNull("FeeAgreementID");}
    public void setFeeAgreementID(String value){setValue("FeeAgreementID",value);}
    public String getFeeItemID(){return getValueNoNull("FeeItemID");}
    public void setFeeItemID(String value){setValue("FeeItemID",value);}
    public String getIsDelete(){return getValueNoNull("IsDelete");}
    public void setIsDelete(String value){setValue("IsDelete",value);}
    public String getJMLBX_PM(){return getValueNoNull("JMLBX_PM");}
    public void setJMLBX_PM(String value){setValue("JMLBX_PM",value);}
    public String getJMLBX_Total(){return getValueNoNull("JMLBX_Total");}
    public void setJMLBX_Total(String value){setValue("JMLBX_Total",value);}
    public String getTID(){return getValueNoNull("TID");}
    public void setTID(String value){setValue("TID",value);}

    public static class DAO extends BaseEntityDao2<JML164_FeeAgreementDtlExtEntity> {
        public DAO(Context context) {
            super(context);
        }

        public JML164_FeeAgreementDtlExtEntity getItemByMs174Id(String feeRsgMs174ID){
            // Returns one entity whose FeeAgreementID equals the argument and whose IsDelete is 0;
            // ?1 binds the first element of the argument array.
            return getItemByArgs("SELECT * FROM "+TABLE_NAME+" WHERE IsDelete=0 AND FeeAgreementID=?1",new String[]{feeRsgMs174ID});
        }


        @Override
        public String getTableName() {
            return JML164_FeeAgreementDtlExtEntity.TABLE_NAME;
        }
    }
}
