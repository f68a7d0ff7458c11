/*
 * Holds the paging and filter values sent with each stock report list request, and the model
 * changes its page index in place as pages arrive. The defaults are page 1, page size 0, no report
 * type and term "01".
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import androidx.annotation.NonNull;

public class ReportProductStockListSearchOptions implements Cloneable{
    private int mPageIndex = 1;
    private int mPageSize;
    private String mRptType;
    private String mTerm = "01";

    @NonNull
    @Override
    protected ReportProductStockListSearchOptions clone(){
        ReportProductStockListSearchOptions result = null;
        try {
            result = (ReportProductStockListSearchOptions)super.clone();
        } catch (CloneNotSupportedException e) {
            result = new ReportProductStockListSearchOptions();
        }
        return result;
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    public void setPageIndex(int mPageIndex) {
        this.mPageIndex = mPageIndex;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public void setPageSize(int mPageSize) {
        this.mPageSize = mPageSize;
    }

    public String getRptType() {
        return mRptType;
    }

    public void setRptType(String mRptType) {
        this.mRptType = mRptType;
    }

    public String getTerm() {
        return mTerm;
    }

    public void setTerm(String mTerm) {
        this.mTerm = mTerm;
    }
}
