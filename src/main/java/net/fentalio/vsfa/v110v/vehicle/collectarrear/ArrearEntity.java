/*
 * One customer receivable as returned by the server; every amount stays a string and is parsed
 * where it is used.
 */
package net.fentalio.vsfa.v110v.vehicle.collectarrear;

import net.fentalio.framework.db.BaseEntity;

public class ArrearEntity extends BaseEntity{
    public String TID;          //单据ID
    public String DateTime;     //日期
    public String NoVerification;   //未核销金额
    public String Verification;     //已核销金额
    public String TradeSum;     //交易金额
    public String SourceNumber; //单据号
}
