package net.fentalio.vsfa.v122v.account.add;

import java.util.ArrayList;
import java.util.List;

/**
 * Sent as SaveRequest.Parameters on save. ApplyPersonID is filled in at save time. PhotoUrls
 * starts as an empty list, not null.
 */
public class AccountAddSavedData {
    /**
     * 申请理由
     */
    public String ApplyRemark;
    /**
     * 申请人姓名
     */
    public String PersonName;
    /**
     * 申请人手机号
     */
    public String Phone;
    /**
     * 经销商ID
     */
    public String DealerID;
    /**
     * 申请人职务
     */
    public String Duty;
    /**
     * 申请人ID
     */
    public String ApplyPersonID;
    /**
     * 证件照片地址
     */
    public List<String> PhotoUrls = new ArrayList<>();
    public String BelongKey;//归属类型
    /**
     * 证件号码
     */
    public String IDCard;
    public String NickName;//昵称
    public String RoleID;//角色
    public String RecruitTypeKey;//招募类型
    //银行卡信息
    public String OpeningBankName;//开户行
    public String BankCardNO;//银行卡号
    public String BankName;//姓名
    public String EntryAddressKey;//居住地址

}
