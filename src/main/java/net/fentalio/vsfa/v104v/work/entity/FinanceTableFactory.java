/*
 * Builds new finance records in memory without saving them: customer bills, trade payment notes
 * tied to a bill, and fee entries whose amount is negated. Each record gets a fresh random UUID as
 * TID, IsDelete "0", and operator fields from the last login when one exists.
 * createCustomerTradePayEntity takes a bill already built and copies its TID, customer, operator
 * and operation time, so the bill must be filled before the note is created.
 */
package net.fentalio.vsfa.v104v.work.entity;

import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v010v.login.LoginEntity;

public class FinanceTableFactory {
    /**
     * Shorthand for a bill whose paid money is the empty string.
     */
    public static MS99_CustomerBillEntity createCustomerBillEntity(String customerID, String visitID, String vechileID, String customerBillNO){
        return createCustomerBillEntity(customerID, visitID, vechileID,"",customerBillNO);
    }
    /**
     * The bill number is written to both CustomerBillNO and SourceNumber, and ModuleKeyID is set
     * to the bill's own TID, so TID has to be assigned first.
     */
    public static MS99_CustomerBillEntity createCustomerBillEntity(String customerID, String visitID, String vechileID,String paidMoney, String customerBillNO){
        MS99_CustomerBillEntity customerBillEntity = new MS99_CustomerBillEntity();
        customerBillEntity.setTID(RandomUtils.getRrandomUUID());
        customerBillEntity.setIsDelete("0");
        customerBillEntity.setDeliveryTaskID(VSfaConfig.getDeliveryTaskID());
        customerBillEntity.setCustomerBillNO(customerBillNO);
        customerBillEntity.setSourceNumber(customerBillNO);
        customerBillEntity.setCustomerID(customerID);
        customerBillEntity.setVisitID(visitID);
        customerBillEntity.setVechileID(vechileID);
        customerBillEntity.setModuleKey("10");
        customerBillEntity.setModuleKeyID(customerBillEntity.getTID());
        customerBillEntity.setCurrentVerification("0");
        customerBillEntity.setNumberTypeKey("01");
        // With no login entity, the operator, collector and maker fields stay unset, and the
        // approval account and person copied from the collection fields below are then unset too.
        LoginEntity loginEntity = VSfaConfig.getLastLoginEntity();
        if(loginEntity != null){
            customerBillEntity.setOptPersonID(loginEntity.getPersonID());
            customerBillEntity.setOptAccountID(loginEntity.getAccountID());
            customerBillEntity.setCollectionPersonID(loginEntity.getPersonID());
            customerBillEntity.setCollectionAccountID(loginEntity.getAccountID());
            customerBillEntity.setMakerAccountID(loginEntity.getAccountID());
            customerBillEntity.setMakerPersonName(loginEntity.getPersonName());
            customerBillEntity.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        }
        // Bills start already approved ("1") with the collector as approver. Approval and
        // operation times read the clock in separate calls, so the two values can differ slightly.
        customerBillEntity.setApprovalStatus("1");
        customerBillEntity.setApprovalAccountID(customerBillEntity.getCollectionAccountID());
        customerBillEntity.setApprovalPersonID(customerBillEntity.getCollectionPersonID());
        customerBillEntity.setApprovalDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        customerBillEntity.setOptDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        customerBillEntity.setPaidMoney(paidMoney);
        customerBillEntity.setBusinessKey(null);
        customerBillEntity.setCustomerBillStatus("0");
        //是否自动核销
        customerBillEntity.setIsAutomaticVerification(CM01_LesseeCM.isHadHeXiaoRawValue());
        return customerBillEntity;
    }
    /**
     * Links the payment to the bill through its TID and reuses the bill's customer, operator and
     * operation time as the trade date. NumberUtils.getPrice formats tradePrice into the trade sum
     * string, and bank becomes the clearing account.
     */
    public static MS38_CustomerTradeNoteEntity createCustomerTradePayEntity(MS99_CustomerBillEntity customerBillEntity, double tradePrice, String bank){
        MS38_CustomerTradeNoteEntity customerTradePayEntity = new MS38_CustomerTradeNoteEntity();
        customerTradePayEntity.setTID(RandomUtils.getRrandomUUID());
        customerTradePayEntity.setIsDelete("0");
        customerTradePayEntity.setCustomerBillID(customerBillEntity.getTID());
        customerTradePayEntity.setCustomerID(customerBillEntity.getCustomerID());
        customerTradePayEntity.setOptAccountID(customerBillEntity.getOptAccountID());
        customerTradePayEntity.setOptPersonID(customerBillEntity.getOptPersonID());
        customerTradePayEntity.setOptDate(customerBillEntity.getOptDateTime());
        customerTradePayEntity.setTradeCategoryKey("02");
        customerTradePayEntity.setCoinKey("01");
        customerTradePayEntity.setClearingAccount(bank);
        customerTradePayEntity.setCashTypeKey(null);
        customerTradePayEntity.setTradeSum(NumberUtils.getPrice(tradePrice));
        return customerTradePayEntity;
    }


    /**
     * 新建一条费用记录,金额记为负数
     */
    public static MS223_FinanceFeeEntity createFinanceFeeEntity(String courierID, String feeType, String money,  String visitID, boolean isChargeAgainst){
        MS223_FinanceFeeEntity financeFeeEntity = new MS223_FinanceFeeEntity();
        financeFeeEntity.setTID(RandomUtils.getRrandomUUID());
        financeFeeEntity.setIsDelete("0");
        financeFeeEntity.setVisitID(visitID);
        financeFeeEntity.setFinanceNo(VSfaConfig.getSerialNumber());
        // The courier ID is stored in the CustomerID column of the fee record.
        financeFeeEntity.setCustomerID(courierID);

        LoginEntity loginEntity = VSfaConfig.getLastLoginEntity();
        if(loginEntity != null){
            financeFeeEntity.setOptAccountID(loginEntity.getAccountID());
            financeFeeEntity.setOptPersonID(loginEntity.getPersonID());
            financeFeeEntity.setMakerAccountID(loginEntity.getAccountID());
            financeFeeEntity.setMakerPersonName(loginEntity.getPersonName());
        }
        financeFeeEntity.setOptDateTime(VSfaInnerClock.getCurrentDateTime4DB());

        // Parses the money string with 0 as the fallback passed to obj2double, then negates it,
        // e.g. "25.5" becomes -25.5 before getPrice formats it.
        financeFeeEntity.setTotalMoney(NumberUtils.getPrice(Utils.obj2double(money,0d) * (-1d)));
        financeFeeEntity.setClearingType("");
        financeFeeEntity.setCoinKey("01");//货币类型
        financeFeeEntity.setModuleKey("");//全都给空,不给客户编号
        financeFeeEntity.setModuleKeyID(null);
        financeFeeEntity.setNumberTypeKey("01");
        financeFeeEntity.setFinanceFeeID(null);
        //设置审核信息
        if(CM01_LesseeCM.isCostAutomaticAduit()) {
            financeFeeEntity.setStatus("02");//费用状态--01:录入   02:审核 03:核销  04:作废
            financeFeeEntity.setAduitPersonID(financeFeeEntity.getOptPersonID());
            financeFeeEntity.setAduitAccountID(financeFeeEntity.getOptAccountID());
            financeFeeEntity.setAduitDateTime(financeFeeEntity.getOptDateTime());
        }else{
            financeFeeEntity.setStatus("01");//费用状态--01:录入   02:审核 03:核销  04:作废
        }

        // The flag is stored as the string "1" or "0".
        financeFeeEntity.setIsChargeAgainst(isChargeAgainst?"1":"0");
        financeFeeEntity.setFeeType(feeType);
        financeFeeEntity.setRemark("");
        return financeFeeEntity;
    }
}
