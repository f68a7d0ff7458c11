package net.fentalio.vsfa.v110v.vehicle.hongchong;

import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;

/**
 * Every section is held as one String, not a typed object. Section names match nested classes in
 * HongChongEntity and HongChongEntity_MPU, such as DetailsQueryBill and CashAwardMoney.
 */
public class HongChongInfoDetail extends AsyncBaseEntity<HongChongInfoDetail> {
    public String DetailsQueryBill;//账单
    public String DetailsQueryTradeNote;//交易结款
    public String DetailsQueryNoChargeAgainstFinanceFee;//未冲销财务费用
    public String DetailsQueryChargeAgainstFinanceFee;//冲销执行财务费用
    public String DetailsQueryReceivable;//应收款详情
    public String DetailsQueryCashAwardCardK;//返现卡K
    public String DetailsQueryCashAwardCardH;//返现卡H商品
    public String DetailsQueryCashAwardCardJ;//返现卡J
    public String DetailsQueryOrderGoods;//订单详情

    public String DetailsQueryReplaceInDetail;//替单换入 明细
    public String DetailsQueryReplaceOutDetail;//替单换出 明细

    public String CashAwardMoney;//返现金额
    public String VehicleNumber;//主车车牌

    public String ReturnTotalWeight;//退总重
    public String ReturnTotalSum;//退货总额
    public String OrderTotalWeight;//订发总重
    public String OrderTotalSum;//订发总额
    /**
     * These two start lower case, unlike the other totals, so references must use this exact
     * spelling.
     */
    public String salesTotalWeight;//销售总重
    public String salesTotalSum;//销售总额

    public String DetailsQuerySales;//销售详情
    public String DeliveryTotalSum;//入库金额

    public String DetailsQueryReturn;//退货详情
    public String DetailsQueryDelivery;//配送入库详情
}
