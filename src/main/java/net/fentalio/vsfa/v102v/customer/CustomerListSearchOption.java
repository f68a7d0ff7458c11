/*
 * Holds the filter choices for the customer list as plain fields with getters and setters and no
 * checks: channel keys, tag keys, a no-visit day count, a marketing type and a search text.
 */
package net.fentalio.vsfa.v102v.customer;

import java.util.List;

public class CustomerListSearchOption {
    private List<String> mChannels;// 渠道
    private List<String> mMarks;// 标签

    private String mNoVisitDay;// 多少天没拜访：7天，
    // 10天，30天，默认null（未选中）
    private String mType;// 客户营销类型，单选，默认null（未选择）

    private String SearchText;

    public CustomerListSearchOption() {
    }

    /**
     * Sets only the search text, so the channel and tag lists stay null until their setters run.
     */
    public CustomerListSearchOption(String row_name) {
        this.SearchText = row_name;
    }

    public List<String> getChannels() {
        return mChannels;
    }

    public void setChannels(List<String> pChannels) {
        mChannels = pChannels;
    }

    public List<String> getMarks() {
        return mMarks;
    }

    public void setMarks(List<String> pMarks) {
        mMarks = pMarks;
    }

    public String getNoVisitDay() {
        return mNoVisitDay;
    }

    /**
     * The dialog passes an empty string here when no day count is chosen, not the null named in
     * the field comment.
     */
    public void setNoVisitDay(String noVisitDay) {
        mNoVisitDay = noVisitDay;
    }

    public String getSearchText() {
        return SearchText;
    }

    public void setSearchText(String pSearchText) {
        SearchText = pSearchText;
    }


    public String getType() {
        return mType;
    }

    public void setType(String pType) {
        mType = pType;
    }
}
