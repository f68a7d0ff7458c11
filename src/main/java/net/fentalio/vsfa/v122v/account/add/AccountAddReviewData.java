/*
 * Holds display fields for one account application; a new instance starts with operation key "01"
 * and its matching name, and every other field starts null.
 */
package net.fentalio.vsfa.v122v.account.add;

public class AccountAddReviewData {
    public String OperationKey = "01";
    public String OperationName = "新增";
    public String MakerDateTime;
    public String StatusKey;
    /**
     * 申请单编码
     */
    public String TID;

    /**
     * 申请人姓名
     */
    public String PersonName;
    /**
     * 申请人手机号
     */
    public String Phone;
    /**
     * 申请人职务
     */
    public String DutyName;
    /**
     * 申请人所属经销商
     */
    public String DealerName;
    /**
     * 申请理由
     */
    public String Remark;
}
