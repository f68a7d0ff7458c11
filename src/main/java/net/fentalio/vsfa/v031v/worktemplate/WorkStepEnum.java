/*
 * Defines the string codes that identify each kind of work step. The codes are strings, so "01"
 * and "1" are different values and the leading zero matters. Most are two-digit numbers; some are
 * words, and some extend a number with a suffix, such as "17.LiangGu" and "21_VOL". Several are
 * marked @Deprecated but keep their codes, so values already stored still match.
 */
package net.fentalio.vsfa.v031v.worktemplate;

public class WorkStepEnum {
    public final static String VisitStep_BeginVisit = "01";
    public final static String VisitStep_CustomerInfo = "02";
    public final static String VisitStep_KPI = "03";
    public final static String VisitStep_Sell = "04";
    public final static String VisitStep_ReturnSales = "05";
    public final static String VisitStep_Order = "06";
    public final static String VisitStep_MakeCollections = "07";
    public final static String VisitStep_FinishVisit = "08";
    public final static String VisitStep_CPR = "09";
    public final static String VisitStep_CollectGPS = "10";
    public final static String VisitStep_CollectDoorPhoto = "11";
    public final static String VisitStep_Cost = "12";
    public final static String VisitStep_Reserve = "13";
    public final static String VisitStep_Award = "14";
    @Deprecated
    public final static String VisitStep_Order_JML = "15";
    public final static String VisitStep_Delivery = "16";
    public final static String VisitStep_Asset = "17";
    public final static String VisitStep_Asset_JML_LIANG_GU = "17.LiangGu";
    @Deprecated
    public final static String VisitStep_New_Order = "18";

    /**
     * This code is also used by VisitStep_Order_JML_FromCheXiao, so matching on "20" cannot tell
     * the two constants apart.
     */
    public final static String VisitStep_Exchange_Order = "20";
    public final static String VisitStep_Exchange_Product = "21";
    @Deprecated
    public final static String VisitStep_Exchange_Product2 = "22";

    @Deprecated
    public final static String VisitStep_Order_JML_FromCheXiao = "20";
    public final static String VisitStep_JML_CustomerLevelUpgrade = "25";
    public final static String VisitStep_JML_CompetingProduct = "26";

    public final static String VisitStep_Order_AllInOne = "27";
    public final static String VisitStep_Order_VOL = "28";

    /**
     * Adds a suffix to the "21" code of VisitStep_Exchange_Product, so a plain equality check
     * treats it as a different step.
     */
    public final static String VisitStep_Exchange_Product_VOL = "21_VOL";
    public static final String VisitStep_ReportWuLiao = "ReportWuLiao";
    public static final String VisitStep_SalesReport = "SalesReport";
    public static final String VisitStep_WorkTask = "WorkTask";
    public static final String VisitStep_Order_JML_XLSB2 = "24";
    public static final String VisitStep_Report_Product_Stock = "23";

    public static final String VisitStep_PriceTag = "PriceTag";

    /**
     * （货架）临期功能使用此工作步骤类型
     */
    public static final String VisitStep_Report_Sku_Date = "Freshness";

    public static final String VisitStep_企划行为令 = "29";

}
