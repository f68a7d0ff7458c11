/*
 * Lists the customer fields that the list filter and row markers read, so commonPerformFiltering
 * and CustomerListItemMarkerManager work on any entry type that implements it.
 */
package net.fentalio.vsfa.v102v.customer.list;

import java.util.List;

public interface CustomerListItemMarkerInfo
{
    String getCustomerID();

    String getCustomerName();

    String getCustomerNumber();

    String getContactor();

    String getAddress();

    String getContactorTel();

    String getContactorPhone();

    String getCustomerTypeKey();

    /**
     * Key lookup used for "IsValid" and "F12".
     */
    String getValue(String key);

    boolean isFee();

    int getFeeExecuteCheckCount();

    boolean isTheOwnerRemoteMode(String userId);

    String getChannel();

    /**
     * Returned as text; the filter treats values that are not numbers as 0.
     */
    String getNotVisitDayCount();

    String getAddDate();

    List<String> getDealerIdLowerCaseList();
}
