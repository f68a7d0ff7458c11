/*
 * A mutable holder for the customer-list search filters: search text, add-date range, fee option
 * and fee count, no-visit days and mode, types, channels, owners, marks, valid state, dealer ids
 * and business-key/tag ids. Most members are plain getters and setters. A few of them normalise
 * their data: dealer ids are lower-cased and deduplicated, owners are deduplicated in a list
 * created on first add, types are never returned as null, and channels are expanded into each
 * selected key's subtree.
 */
package net.fentalio.vsfa.v102v.customer.list;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeKey;

public class CustomerListSearchOptionsV2 {
    /**
     * The list is final and grows only through addDealerId; the getter hands out this live list,
     * not a copy.
     */
    private final List<String> mDealerIdLowerCaseList = new ArrayList<>();
    private Calendar mCusAddEndDate;
    private String mFeeOption;
    private Calendar mCusAddStartDate;

    private String mNoVisitDay;
    /**
     * Starts as true until setNoVisitDayMode changes it.
     */
    private boolean mNoVisitDayMode = true;

    private List<String> mTypes;
    private List<String> mChannels;
    private List<String> mOwnerList;

    /**
     * Starts at -1, as does mValidState, until a setter assigns a value.
     */
    private int mFeeCheckCount = -1;

    private List<String> mMarks;
    private int mValidState =-1;

    private List<String> mBuKeyAndTagIdList;

    /**
     * Both the check and the stored value are lower-cased, so "AB" and "ab" count as one id; a
     * null id throws on toLowerCase.
     */
    public void addDealerId(String id){
        if(!mDealerIdLowerCaseList.contains(id.toLowerCase())){
            mDealerIdLowerCaseList.add(id.toLowerCase());
        }
    }
    /**
     * The owner list is created on the first add. Repeats are detected with case-sensitive equals,
     * unlike dealer ids.
     */
    public void addSelectedOwner2List(String owner) {
        if(mOwnerList==null){
            mOwnerList = new ArrayList<>();
        }
        if(!mOwnerList.contains(owner)){
            mOwnerList.add(owner);
        }
    }

    public List<String> getBuKeyAndTagIdList() {
        return mBuKeyAndTagIdList;
    }

    public void setBuKeyAndTagIdList(List<String> buKeyAndTagIdList) {
        mBuKeyAndTagIdList = buKeyAndTagIdList;
    }

    /**
     * A null channel list yields a new empty list, and an empty one is returned as is. Otherwise
     * each selected key is expanded under the "C403" tree into itself plus its children. The
     * results are concatenated in selection order without removing repeats.
     */
    @NonNull public List<String> getChannelAndChildrenTotalList(){
        if(mChannels ==null){
            return new ArrayList<>();
        }
        if(mChannels.isEmpty()){
           return mChannels;
        }
        List<String> channelList = new ArrayList<>();
        for(String key:mChannels){
            channelList.addAll(SCM05_LesseeTreeKey.getSelfAndChildrenTotalKeyList("C403", key));
        }
        return channelList;
    }

    public List<String> getChannels() {
        return mChannels;
    }

    public void setChannels(List<String> channels) {
        mChannels = channels;
    }

    public Calendar getCusAddEndDate() {
        return mCusAddEndDate;
    }

    public void setCusAddEndDate(Calendar cusAddEndDate) {
        mCusAddEndDate = cusAddEndDate;
    }

    public Calendar getCusAddStartDate() {
        return mCusAddStartDate;
    }

    public void setCusAddStartDate(Calendar cusAddStartDate) {
        mCusAddStartDate = cusAddStartDate;
    }

    public List<String> getDealerIdLowerCaseList() {
        return mDealerIdLowerCaseList;
    }

    public int getFeeCheckCount() {
        return mFeeCheckCount;
    }

    public void setFeeCheckCount(int feeCheckCount) {
        this.mFeeCheckCount = feeCheckCount;
    }

    public String getFeeOption() {
        return mFeeOption;
    }

    public void setFeeOption(String feeOption) {
        mFeeOption = feeOption;
    }

    public List<String> getMarks() {
        return mMarks;
    }

    public void setMarks(List<String> marks) {
        mMarks = marks;
    }

    public String getNoVisitDay() {
        return mNoVisitDay;
    }
    public void setNoVisitDay(String noVisitDay) {
        mNoVisitDay = noVisitDay;
    }

    /**
     * Null until setOwnerList is called or an owner is added.
     */
    @Nullable
    public List<String> getOwnerList() {
        return mOwnerList;
    }

    public void setOwnerList(List<String> ownerList) {
        mOwnerList = ownerList;
    }

    private String SearchText;
    public String getSearchText() {
        return SearchText;
    }

    public void setSearchText(String searchText) {
        SearchText = searchText;
    }

    public CustomerListSearchOptionsV2(){
    }

    public CustomerListSearchOptionsV2(String searchText){
        SearchText = searchText;
    }

    /**
     * Creates and stores an empty list on the first call, so items added to the returned list are
     * kept.
     */
    @NonNull public List<String> getTypes() {
        if(mTypes==null){
            mTypes = new ArrayList<>();
        }
        return mTypes;
    }

    public void setTypes(List<String> types) {
        mTypes = types;
    }

    public int getValidState() {
        return mValidState;
    }

    public void setValidState(int validState) {
        mValidState = validState;
    }

    public boolean isNoVisitDayMode() {
        return mNoVisitDayMode;
    }

    public void setNoVisitDayMode(boolean noVisitDayMode) {
        mNoVisitDayMode = noVisitDayMode;
    }


    /**
     * Limits fee-option strings to these three constants; SOURCE retention means the check exists
     * only for compile-time tooling.
     */
    @StringDef({FeeOption.ALL,FeeOption.NO_FEE_ONLY,FeeOption.HAD_FEE_ONLY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface FeeOption {
        /** 客户过滤选项(关于费用流程):全部 */
        String ALL = "all";
        /** 客户过滤选项(关于费用流程):有费用 */
        String HAD_FEE_ONLY = "yes";
        /** 客户过滤选项(关于费用流程):无费用*/
        String NO_FEE_ONLY = "no";
    }
}
