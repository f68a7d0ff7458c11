/*
 * Decides whether an H5 page opened through an AvoidOnActivityResultStarter belongs to the other
 * server domain. The path constants are gathered lazily into one shared list. isOtherDomain reads
 * the starter's argument Bundle: an explicit boolean flag wins first, and otherwise the "url"
 * argument is matched against the listed paths by isTheH5InTheVsfaList. The whole check only runs
 * when the last login entity exists and has dual server mode enabled; otherwise the answer is
 * false.
 */
package net.fentalio.vsfa;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class WebH5Manager {

    /**
     * Bundle key read by isOtherDomain; setting it to true forces the other-domain result whatever
     * the URL is.
     */
    public static final String EXTRA_KEY_BOL_IS_THE_OTHER_DOMAIN_H5 = "isTheOtherDomainH5";

    /**
     * Each path is matched as a case-sensitive substring of the full URL, so spelling and case
     * must match the real page exactly; "PageForMn" in the sales order path will not match a URL
     * written with "PageForMN".
     */
    public static final String H5_MODULE_REPORTS_VISIT_VISIT_PERONAL = "/H5/Module/Reports/Visit/VisitPeronal.aspx";
    public static final String H5_MODULE_PAGE_FOR_MN_DELIVERY_DELIVERY_REPORT = "/H5/Module/PageForMN/Delivery/DeliveryReport.aspx";
    public static final String H5_MODULE_PAGE_FOR_MN_CREDIT_CREDIT_PERSONAL = "/H5/Module/PageForMN/Credit/CreditPersonal.aspx";
    public static final String H5_MODULE_STORE_MANAGE_STORE_MANAGE = "/H5/Module/StoreManage/StoreManage.dist";
    public static final String H5_MODULE_REPORTS_VISIT_VISIT = "/H5/Module/Reports/Visit/Visit.aspx";
    public static final String H5_MODULE_PAGE_FOR_MN_ORDER_SALES_ORDER_SALES_ORDER = "/H5/Module/PageForMn/Order/SalesOrder/SalesOrder.aspx";
    public static final String H5_MODULE_PAGE_FOR_MN_INVENTORY_INVENTORY = "/H5/Module/PageForMN/Inventory/Inventory.aspx";
    public static final String H5_MODULE_PAGE_FOR_MN_SHOP_RATE_SHOP_RATE = "/H5/Module/PageForMN/ShopRate/ShopRate.aspx";
    public static final String H5_MODULE_REPORTS_ATTENDANCE_VIEW_ATTENDANCE = "/H5/Module/Reports/Attendance/view.attendance.html";
    public static final String H5_MODULE_REPORTS_CUSTOMER_BILL_CUSTOMER_BILL = "/H5/Module/Reports/CustomerBill/CustomerBill.aspx";
    public static final String H5_MODULE_PAGE_FOR_MN_PERSON_GUIDE_ATTENDANCE_GUIDE_ATTENDANCE = "/H5/Module/PageForMN/Person/GuideAttendance/GuideAttendance.html";
    public static final String H5_MODULE_REPORTS_VISIT_REPORT_VISIT_REPORT = "/H5/Module/Reports/VisitReport/VisitReport.aspx";
    public static final String H5_MODULE_REPORTS_SALE_REPORT_SALE_REPORT = "/H5/Module/Reports/SaleReport/SaleReport.aspx";
    public static final String H5_MODULE_VEHICLE_VEHICLE = "/H5/Module/Vehicle/Vehicle.dist/#/pages/detail";
    public static final String H5_MODULE_MENGNIU_VIEW_VISIT_COMMENT_NG = "/H5/Module/Mengniu/view.visit.comment.ng.html";
    public static final String H5_MODULE_PAGE_FOR_MN_PERSON_SALES_INFO_FOR_PERSONAL_SALES_INFO_FOR_PERSONAL = "/H5/Module/PageForMN/Person/SalesInfoForPersonal/SalesInfoForPersonal.aspx";



    /**
     * Stays null until the first getVSfaH5List call, after which the same list instance is
     * returned every time, so anything a caller adds to it persists.
     */
    private static List<String> sVSfaH5List;
    //本系统H5页面的路径列表
    public static List<String> getVSfaH5List() {
        // Only constants added in this block take part in matching; declaring a new path constant
        // alone changes nothing.
        if(sVSfaH5List == null){
            sVSfaH5List = new ArrayList<>();
            sVSfaH5List.add(H5_MODULE_STORE_MANAGE_STORE_MANAGE);
            sVSfaH5List.add(H5_MODULE_VEHICLE_VEHICLE);
            sVSfaH5List.add(H5_MODULE_MENGNIU_VIEW_VISIT_COMMENT_NG);
            sVSfaH5List.add(H5_MODULE_PAGE_FOR_MN_PERSON_GUIDE_ATTENDANCE_GUIDE_ATTENDANCE);
            sVSfaH5List.add(H5_MODULE_REPORTS_SALE_REPORT_SALE_REPORT);
            sVSfaH5List.add(H5_MODULE_REPORTS_VISIT_REPORT_VISIT_REPORT);
            sVSfaH5List.add(H5_MODULE_PAGE_FOR_MN_DELIVERY_DELIVERY_REPORT);
            sVSfaH5List.add(H5_MODULE_REPORTS_CUSTOMER_BILL_CUSTOMER_BILL);
            sVSfaH5List.add(H5_MODULE_REPORTS_ATTENDANCE_VIEW_ATTENDANCE);
            sVSfaH5List.add(H5_MODULE_PAGE_FOR_MN_SHOP_RATE_SHOP_RATE);
            sVSfaH5List.add(H5_MODULE_PAGE_FOR_MN_INVENTORY_INVENTORY);
            sVSfaH5List.add(H5_MODULE_PAGE_FOR_MN_ORDER_SALES_ORDER_SALES_ORDER);
            sVSfaH5List.add(H5_MODULE_REPORTS_VISIT_VISIT);
            sVSfaH5List.add(H5_MODULE_PAGE_FOR_MN_CREDIT_CREDIT_PERSONAL);
            sVSfaH5List.add(H5_MODULE_PAGE_FOR_MN_PERSON_SALES_INFO_FOR_PERSONAL_SALES_INFO_FOR_PERSONAL);
            sVSfaH5List.add(H5_MODULE_REPORTS_VISIT_VISIT_PERONAL);
        }
        return sVSfaH5List;
    }


    /**
     * Missing arguments, no last login entity, or dual server mode turned off all return false
     * before the explicit flag is read, so the flag has no effect in those cases.
     */
    public static boolean isOtherDomain(AvoidOnActivityResultStarter avoidOnActivityResultStarter) {
        Bundle args = avoidOnActivityResultStarter.getArguments();
        if (args == null || VSfaConfig.getLastLoginEntity() == null || !VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
            return false;
        }

        //1.判断是否有显示指定是第三方域名的URL
        boolean isTheOtherDomain = args.getBoolean(WebH5Manager.EXTRA_KEY_BOL_IS_THE_OTHER_DOMAIN_H5, false);
        if (isTheOtherDomain) {
            return true;
        }
        //2.判断是否本系统H5
        String url = args.getString("url");

        return isTheH5InTheVsfaList(url);
    }

    /**
     * A null, empty or whitespace-only url returns false without scanning; otherwise the first
     * listed path found inside the url returns true, so list order never changes the result.
     */
    public static boolean isTheH5InTheVsfaList(String url) {
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(url)) {
            for (String vsfaH5 : getVSfaH5List()) {
                if (url. contains(vsfaH5)) {
                    return true;
                }
            }
        }
        return false;
    }
}
