/*
 * Records the cashing of award cards for a visit, with approval, maker, collection, verification
 * and total fields kept as string columns of MS126_CashAwardCard. Its Dao, created from the
 * application instance, finds the record of a visit and saves records under TABLE_NAME. IsDelete
 * and VechileID have setters but no getters here, so they can be written and not read through this
 * class.
 */
package net.fentalio.vsfa.v104v.work.entity;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;

public class MS126CashAwardCardEntity extends BaseEntity{
    /**
     * The table Dao.save writes to; changing this value changes where saved records are stored.
     */
    public static final String TABLE_NAME = "MS126_CashAwardCard";

    public String getAccountID(){return getValue("AccountID");}
    public void setAccountID(String value){setValue("AccountID",value);}

    public String getApprovalAccountID(){return getValue("ApprovalAccountID");}
    public void setApprovalAccountID(String value){setValue("ApprovalAccountID",value);}

    public String getApprovalDateTime(){return getValue("ApprovalDateTime");}
    public void setApprovalDateTime(String value){setValue("ApprovalDateTime",value);}

    public String getApprovalPersonID(){return getValue("ApprovalPersonID");}
    public void setApprovalPersonID(String value){setValue("ApprovalPersonID",value);}

    public String getApprovalPersonName(){return getValue("ApprovalPersonName");}
    public void setApprovalPersonName(String value){setValue("ApprovalPersonName",value);}

    public String getCashAwardCardNumber(){return getValue("CashAwardCardNumber");}
    public void setCashAwardCardNumber(String value){setValue("CashAwardCardNumber",value);}

    public String getCashDateTime(){return getValue("CashDateTime");}
    public void setCashDateTime(String value){setValue("CashDateTime",value);}

    /**
     * The column key is spelled CollectionStauts, and both the getter and the setter use that
     * exact spelling.
     */
    public String getCollectionStauts(){return getValue("CollectionStauts");}
    public void setCollectionStauts(String value){setValue("CollectionStauts",value);}

    public String getCustomerID(){return getValue("CustomerID");}
    public void setCustomerID(String value){setValue("CustomerID",value);}

    public String getDeliveryTaskID(){return getValue("DeliveryTaskID");}
    public void setDeliveryTaskID(String value){setValue("DeliveryTaskID",value);}

    public String getMakerAccountID(){return getValue("MakerAccountID");}
    public void setMakerAccountID(String value){setValue("MakerAccountID",value);}

    public String getMakerPersonName(){return getValue("MakerPersonName");}
    public void setMakerPersonName(String value){setValue("MakerPersonName",value);}

    public String getNumberTypeKey(){return getValue("NumberTypeKey");}
    public void setNumberTypeKey(String value){setValue("NumberTypeKey",value);}

    public String getPersonID(){return getValue("PersonID");}
    public void setPersonID(String value){setValue("PersonID",value);}

    public String getStatus(){return getValue("Status");}
    public void setStatus(String value){setValue("Status",value);}

    public String getTID(){return getValue("TID");}
    public void setTID(String value){setValue("TID",value);}

    public String getTotalSum(){return getValue("TotalSum");}
    public void setTotalSum(String value){setValue("TotalSum",value);}

    public String getVerification(){return getValue("Verification");}
    public void setVerification(String value){setValue("Verification",value);}

    public String getVisitID(){return getValue("VisitID");}
    public void setVisitID(String value){setValue("VisitID",value);}

    public void setIsDelete(String value){setValue("IsDelete",value);}
    public void setVechileID(String value){setValue("VechileID",value);}

    public static class Dao extends BaseEntityDao<MS126CashAwardCardEntity>
    {
        /**
         * Takes its context from the application instance, so no context has to be passed in.
         */
        public Dao() {
            super(VSfaApplication.getInstance());
        }

        /**
         * Returns the first row the query yields for the visit, or null when none match, so
         * callers must check for null; any further rows are ignored.
         */
        public MS126CashAwardCardEntity findCashAwardCardForVisitID(String VisitID){
            List<MS126CashAwardCardEntity> MS126List = getList(R.string.sql_findCashAwardCardForVisitID,new Object[]{VisitID});
            return MS126List.isEmpty() ? null : MS126List.get(0);
        }

        /**
         * Delegates to the inherited save with TABLE_NAME, so callers pass only the entity.
         */
        public void save(MS126CashAwardCardEntity modelEntity){
            save(TABLE_NAME,modelEntity);
        }
    }
}
