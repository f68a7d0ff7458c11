/*
 * Builds the collection step's finance records, filled in but not saved. It makes a customer bill
 * (MS99), a payment note (MS38) tied to a bill, and a fee row (MS223) in two variants. Each
 * builder stamps the last login's account and person when VSfaConfig has one, and leaves those
 * fields unset otherwise. A payment note copies its customer, operator and times from a bill, so
 * the bill must be built first. Fee amounts are negated before they are stored, and whether a fee
 * starts approved depends on the lessee's automatic-audit setting.
 */
package net.fentalio.vsfa.v104v.work.make_collections;

import java.math.BigDecimal;

import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v010v.login.LoginEntity;

/**
 * 收款工作步创建FinanceTable对应的对象的工厂类
 */
public class FinanceTableFactory {
    public static MS99_CustomerBillEntity createCustomerBillEntity(String customerId, String visitRecordId, String vechileID, String contractRequestNo) {
        // Delegates with an empty paid amount, so PaidMoney is set to "".
        return createCustomerBillEntity(customerId, visitRecordId, vechileID, "", contractRequestNo);
    }

    public static MS99_CustomerBillEntity createCustomerBillEntity(String customerId, String visitRecordId, String vechileID, String useBillAmount, String contractRequestNo) {
        MS99_CustomerBillEntity customerBillEntity = new MS99_CustomerBillEntity();
        // The bill's TID is the visit record ID, and ModuleKeyID copies it below. CustomerBillNO
        // and SourceNumber both take contractRequestNo.
        customerBillEntity.setTID(visitRecordId);
        customerBillEntity.setIsDelete("0");
        customerBillEntity.setDeliveryTaskID(VSfaConfig.getDeliveryTaskID());
        customerBillEntity.setCustomerBillNO(contractRequestNo);
        customerBillEntity.setSourceNumber(contractRequestNo);
        customerBillEntity.setCustomerID(customerId);
        customerBillEntity.setVisitID(visitRecordId);
        customerBillEntity.setVechileID(vechileID);
        customerBillEntity.setModuleKey("10");
        customerBillEntity.setModuleKeyID(customerBillEntity.getTID());
        customerBillEntity.setCurrentVerification("0");
        customerBillEntity.setVerificationStauts("0");
        customerBillEntity.setNumberTypeKey("01");
        LoginEntity lastLoginEntity = VSfaConfig.getLastLoginEntity();
        // Without a last login, the operator, collector and maker fields stay unset, and so does
        // MakerDateTime.
        if (lastLoginEntity != null) {
            customerBillEntity.setOptPersonID(lastLoginEntity.getPersonID());
            customerBillEntity.setOptAccountID(lastLoginEntity.getAccountID());
            customerBillEntity.setCollectionPersonID(lastLoginEntity.getPersonID());
            customerBillEntity.setCollectionAccountID(lastLoginEntity.getAccountID());
            customerBillEntity.setMakerAccountID(lastLoginEntity.getAccountID());
            customerBillEntity.setMakerPersonName(lastLoginEntity.getPersonName());
            customerBillEntity.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        }
        customerBillEntity.setApprovalStatus(CM01_LesseeCM.getDefaultStatus4Ms99());
        // The approval account and person copy the collection fields, so these lines must stay
        // after the login block. With no login, they copy whatever the unset collection fields
        // return.
        customerBillEntity.setApprovalAccountID(customerBillEntity.getCollectionAccountID());
        customerBillEntity.setApprovalPersonID(customerBillEntity.getCollectionPersonID());
        customerBillEntity.setApprovalDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        customerBillEntity.setOptDate(VSfaInnerClock.getCurrentDateTime4DB());
        customerBillEntity.setOptDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        customerBillEntity.setPaidMoney(useBillAmount);
        customerBillEntity.setBusinessKey(null);
        // The bill status is "0" when isEnableJieSuan is on and "1" otherwise.
        customerBillEntity.setCustomerBillStatus(CM01_LesseeCM.isEnableJieSuan() ? "0" : "1");
        customerBillEntity.setIsAutomaticVerification(CM01_LesseeCM.isHadHeXiaoRawValue());
        return customerBillEntity;
    }

    /**
     * 构建收款单数据对象，并将其填充
     */
    public static MS38_CustomerTradeNoteEntity createCustomerTradePayEntity(MS99_CustomerBillEntity customerBillEntity, BigDecimal backSum, String clearingAccountKey, int StepIndex) {
        MS38_CustomerTradeNoteEntity ms38TradeNoteEntity = new MS38_CustomerTradeNoteEntity();
        // The TID comes from getFixedUUID over the bill TID and StepIndex, so each instalment
        // passes its own index. For example, bill TID T with StepIndex 2 gives getFixedUUID(T, 2)
        // and Sort "2".
        ms38TradeNoteEntity.setTID(RandomUtils.getFixedUUID(customerBillEntity.getTID(), StepIndex));
        ms38TradeNoteEntity.setIsDelete("0");
        ms38TradeNoteEntity.setCustomerBillID(customerBillEntity.getTID());
        ms38TradeNoteEntity.setSort(String.valueOf(StepIndex));//分期付款的号码：1，2，3，4，……
        ms38TradeNoteEntity.setCustomerID(customerBillEntity.getCustomerID());
        // The operator, OptDate and TradeDate are taken from the bill, not from the login, so they
        // hold whatever the bill was built with.
        ms38TradeNoteEntity.setOptAccountID(customerBillEntity.getOptAccountID());
        ms38TradeNoteEntity.setOptPersonID(customerBillEntity.getOptPersonID());
        ms38TradeNoteEntity.setOptDate(customerBillEntity.getOptDateTime());
        ms38TradeNoteEntity.setTradeDate(customerBillEntity.getOptDateTime());
        ms38TradeNoteEntity.setTradeCategoryKey("02");//交易类别，02=收款
        ms38TradeNoteEntity.setCoinKey("01");//01=人民币
        ms38TradeNoteEntity.setClearingAccount(clearingAccountKey);//结算账户
        ms38TradeNoteEntity.setCashTypeKey("01");//现金，网银，转账，支票
        // backSum is passed through NumberUtils.getPrice, and the result is stored as TradeSum.
        ms38TradeNoteEntity.setTradeSum(NumberUtils.getPrice(backSum));
        return ms38TradeNoteEntity;
    }

    // TID由visitId、费用类型、金额和是否冲差共同确定，金额按负数记录
    public static MS223_FinanceFeeEntity createFinanceFeeEntity(String customerId, String costType, String totalMoney, String visitId, boolean isChargeAgainst, String clearAccountID, int dataVersion) {
        MS223_FinanceFeeEntity payableEntity = new MS223_FinanceFeeEntity();
        // The seed is the hash of costType, totalMoney and the charge-against flag joined with "|",
        // so each part keeps its own position in the seed.
        payableEntity.setTID(RandomUtils.getFixedUUID(visitId, (costType + "|" + totalMoney + "|" + (isChargeAgainst ? 1 : 0)).hashCode()));
        payableEntity.setIsDelete("0");
        payableEntity.setVisitID(visitId);
        // FinanceNo is fetched from VSfaConfig.getSerialNumber on every call.
        payableEntity.setFinanceNo(VSfaConfig.getSerialNumber());
        payableEntity.setCustomerID(customerId);
        LoginEntity lastLoginEntity = VSfaConfig.getLastLoginEntity();
        // The Opt and maker fields are filled only when there is a last login. The audit fields
        // below copy the Opt fields, so they inherit this condition.
        if (lastLoginEntity != null) {
            payableEntity.setOptAccountID(lastLoginEntity.getAccountID());
            payableEntity.setOptPersonID(lastLoginEntity.getPersonID());
            payableEntity.setMakerAccountID(lastLoginEntity.getAccountID());
            payableEntity.setMakerPersonName(lastLoginEntity.getPersonName());
        }
        payableEntity.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        payableEntity.setOptDate(VSfaInnerClock.getCurrentDateTime4DB());
        payableEntity.setOptDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        // The amount text is read as a double and negated. For example, "12.5" is stored as
        // getPrice(-12.5).
        payableEntity.setTotalMoney(NumberUtils.getPrice(Utils.obj2double(totalMoney, 0) * -1));
        payableEntity.setCashTypeKey("01");
        payableEntity.setClearingType("");
        payableEntity.setCoinKey("01");
        payableEntity.setModuleKey("");
        payableEntity.setModuleKeyID(null);
        payableEntity.setNumberTypeKey("01");
        payableEntity.setFinanceFeeID(null);
        // With automatic audit on, the row starts as "02" and copies the operator and OptDateTime
        // into the audit fields. This branch must therefore follow the login block and the date
        // setters. Otherwise the row starts as "01" and has no auditor.
        if (CM01_LesseeCM.isCostAutomaticAduit()) {
            payableEntity.setStatus("02");//审批状态：02=已审核
            payableEntity.setAduitPersonID(payableEntity.getOptPersonID());
            payableEntity.setAduitAccountID(payableEntity.getOptAccountID());
            payableEntity.setAduitDateTime(payableEntity.getOptDateTime());
        } else {
            payableEntity.setStatus("01");//审批状态：01=待审核
        }
        payableEntity.setIsChargeAgainst(isChargeAgainst ? "1" : "0");
        // setClearAccountID returns early on blank input, so an empty clearAccountID leaves that
        // column unset.
        payableEntity.setClearAccountID(clearAccountID);
        payableEntity.setFeeType(costType);
        payableEntity.setRemark("");
        payableEntity.setDataVersion(dataVersion);
        return payableEntity;
    }

    // TID直接使用visitId，金额按负数记录
    public static MS223_FinanceFeeEntity createFinanceFeeEntityV5(String customerId, String visitId, BigDecimal totalMoney, int dataVersion,
                                                                  boolean isChargeAgainst, String clearAccountID) {
        MS223_FinanceFeeEntity payableEntity = new MS223_FinanceFeeEntity();
        // The TID is the visit ID itself, so every fee built by this variant for the same visit
        // gets the same TID. This variant also sets no FeeType or Remark.
        payableEntity.setTID(visitId);
        payableEntity.setIsDelete("0");
        payableEntity.setVisitID(visitId);
        payableEntity.setFinanceNo(VSfaConfig.getSerialNumber());
        payableEntity.setCustomerID(customerId);
        LoginEntity lastLoginEntity = VSfaConfig.getLastLoginEntity();
        if (lastLoginEntity != null) {
            payableEntity.setOptAccountID(lastLoginEntity.getAccountID());
            payableEntity.setOptPersonID(lastLoginEntity.getPersonID());
            payableEntity.setMakerAccountID(lastLoginEntity.getAccountID());
            payableEntity.setMakerPersonName(lastLoginEntity.getPersonName());
        }
        payableEntity.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        payableEntity.setOptDate(VSfaInnerClock.getCurrentDateTime4DB());
        payableEntity.setOptDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        // The BigDecimal goes through Utils.obj2double and is then negated, the same way the
        // string amount is handled in createFinanceFeeEntity.
        payableEntity.setTotalMoney(NumberUtils.getPrice(Utils.obj2double(totalMoney, 0) * -1));
        payableEntity.setCashTypeKey("01");
        payableEntity.setClearingType("");
        payableEntity.setCoinKey("01");
        payableEntity.setModuleKey("");
        payableEntity.setModuleKeyID(null);
        payableEntity.setNumberTypeKey("01");
        payableEntity.setFinanceFeeID(null);
        if (CM01_LesseeCM.isCostAutomaticAduit()) {
            payableEntity.setStatus("02");//审批状态：02=已审核
            payableEntity.setAduitPersonID(payableEntity.getOptPersonID());
            payableEntity.setAduitAccountID(payableEntity.getOptAccountID());
            payableEntity.setAduitDateTime(payableEntity.getOptDateTime());
        } else {
            payableEntity.setStatus("01");//审批状态：01=待审核
        }
        payableEntity.setIsChargeAgainst(isChargeAgainst ? "1" : "0");
        payableEntity.setClearAccountID(clearAccountID);
        payableEntity.setDataVersion(dataVersion);
        return payableEntity;
    }
}
