/*
 * Filters customer list entries against search options and reports each filter result in a toast.
 * The abstract adapter holds CustomerEntity rows with CustomerListSearchOptionsV2 conditions, and
 * its performFiltering passes them to the static commonPerformFiltering, which works on any
 * CustomerListItemMarkerInfo list. An entry is kept only if it passes every active condition. Two
 * private helpers decide mark and business-unit tag matches. Subclasses bind rows through
 * convertView.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.content.Context;
import android.widget.Filter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseAdapterEx4;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v134v.bu.BUManager;

public abstract class CustomerListBaseAdapter extends BaseAdapterEx4<CustomerEntity, CustomerListSearchOptionsV2>
{
    /**
     * 列表中的客户是否来自副服务器(主从服务器模式)
     */
    protected final boolean mIsSlaveDomain;

    public CustomerListBaseAdapter(Context context, int itemLayout) {
        // Starts with no initial list.
        this(context, itemLayout, null);
    }

    public CustomerListBaseAdapter(Context context, int itemLayout, @Nullable List<CustomerEntity> original) {
        // The customers are treated as coming from the main server, not the slave domain.
        this(context, false, itemLayout, original);
    }

    /**
     * Only this constructor sets mIsSlaveDomain; the shorter ones pass false.
     */
    public CustomerListBaseAdapter(Context context, boolean isSlaveDomain, int itemLayout, @Nullable List<CustomerEntity> original) {
        super(context, itemLayout, original);
        mIsSlaveDomain = isSlaveDomain;
        // The anonymous listener keeps its own isHadFilterOnce flag. The first completed filter
        // shows the p1208 toast with the count. Later results equal to the original size, or any
        // result when the original list is null, show p1203 instead. Example: with 50 originals, a
        // second filter returning 50 shows p1203, while one returning 12 shows p1208 formatted
        // with 12.
        setFilterListener(new Filter.FilterListener() {
            boolean isHadFilterOnce = false;
            @Override
            public void onFilterComplete(int count) {
                if(isHadFilterOnce &&
                        (getOriginaItems() == null || count == getOriginaItems().size()))
                {
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1203));
                }
                else
                {
                    isHadFilterOnce = true;
                    ToastEx.show(String.format(TextUtils.getString(R.string.p1208), count));
                }
            }
        });
    }

    /**
     * 执行过滤
     * <p>当哪个属性没有设置条件或条件值为【空】时，则表示此属性不参与过滤</p>
     * @param original  保存原始数据的列表
     * @param options   过滤条件
     * @return          过滤后的列表
     */
    public static <C extends CustomerListItemMarkerInfo> List<C> commonPerformFiltering(List<C> original, CustomerListSearchOptionsV2 options) {
        String searchKey = options.getSearchText();
        String noVisitDays = options.getNoVisitDay();               // 未拜访天数
        List<String> customerTypes = options.getTypes();            // 客户类型
        List<String> marks = options.getMarks();                    // 标记
        List<String> buTagIds = options.getBuKeyAndTagIdList();    // 业务单元
        List<String> channelChildIds = options.getChannelAndChildrenTotalList();    // 分销渠道
        boolean hasSearchKey = !TextUtils.isEmptyOrOnlyWhiteSpace(searchKey);
        boolean hasNoVisitDays = !TextUtils.isEmptyOrOnlyWhiteSpace(noVisitDays);

        // getTypes must return a non-null list, since isEmpty is called on it without a null
        // check.
        boolean hasCustomerTypes = !customerTypes.isEmpty();

        // Any fee option other than "all" counts as active, including null; in that case neither
        // the "yes" nor the "no" branch rejects an entry.
        boolean hasFeeOption = !"all".equals(options.getFeeOption());//不等于全部，就是有选择的选项
        boolean hasOwner = options.getOwnerList() != null && !options.getOwnerList().isEmpty();
        boolean hasMarks = marks != null && !marks.isEmpty();
        boolean hasBuTagIds = buTagIds != null && !buTagIds.isEmpty();
        boolean hasChannelChildIds = channelChildIds != null && !channelChildIds.isEmpty();
        boolean hasDealerIds = options.getDealerIdLowerCaseList() != null && !options.getDealerIdLowerCaseList().isEmpty();
        boolean hasAddTime = options.getCusAddStartDate() != null || options.getCusAddEndDate() != null;

        // -1 disables a condition. When the lessee switch is off the value is forced to -1, so the
        // option value is ignored.
        int validState = CM01_LesseeCM.isEnableShowCustomerListItemValidCustomerMarker() ? options.getValidState() : -1;
        int hasFeeCheckCount = CM01_LesseeCM.isShowFeeCheckCount() ? options.getFeeCheckCount() : -1;
        // With no active condition the same list instance is returned, not a copy.
        if(!hasNoVisitDays &&
                !hasCustomerTypes &&
                !hasFeeOption &&
                !hasOwner &&
                !hasMarks &&
                !hasBuTagIds &&
                !hasChannelChildIds &&
                !hasSearchKey &&
                !hasDealerIds &&
                !hasAddTime &&
                validState == -1 &&
                hasFeeCheckCount == -1)
        {
            return original;
        }
        // The business-unit tag map is only loaded when tag filtering is active.
        Map<String, BUManager.BuTagOfCustomer> buTagMap = hasBuTagIds ? BUManager.getCustomerIdAndBuTagListMap() : new HashMap<>();
        //未拜访天数
        int intNoVisitDays = Utils.obj2int(noVisitDays, 0);

        // One builder is reused for every entity and cleared before each keyword check.
        StringBuilder builder = new StringBuilder();
        List<C> result = new ArrayList<C>();
        for(C entity : original)
        {
            if(hasNoVisitDays)
            {
                int entityNoVisitDays = Utils.obj2int(entity.getNotVisitDayCount(), 0);
                // In no-visit-day mode an entity must have at least N days, otherwise at most N.
                // Example: N=7 and an entity with 5 days is dropped in that mode and kept outside
                // it. Counts that are not numbers count as 0.
                if( options.isNoVisitDayMode() ? (entityNoVisitDays < intNoVisitDays) : (entityNoVisitDays > intNoVisitDays))
                {
                    continue;
                }
            }
            // Entities with a blank type key are dropped whenever a type filter is set.
            if(hasCustomerTypes &&
                    !(!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getCustomerTypeKey()) && customerTypes.contains(entity.getCustomerTypeKey())))
            {
                continue;
            }

            if(hasFeeOption)
            {
                // "yes" keeps only fee customers and "no" keeps only non-fee ones.
                if(("yes".equals(options.getFeeOption()) && !entity.isFee()) ||
                        ("no".equals(options.getFeeOption()) && entity.isFee()))
                {
                    continue;
                }
            }

            // 判断有效客户
            if(validState > -1){
                boolean isValid = CustomerListItemMarkerManager.isValidCustomer(entity);
                // validState 0 keeps invalid customers and a positive value keeps valid ones.
                // isValidCustomer may call the web API for each entity not already cached.
                if(validState == 0 ? isValid : !isValid)
                    continue;
            }

            // Non-fee customers are dropped. A count option of 0 keeps fee customers with zero
            // checks, and a positive value keeps those with at least one check.
            if(hasFeeCheckCount > -1){
                if(entity.isFee()) {
                    if(hasFeeCheckCount == 0 ? entity.getFeeExecuteCheckCount() != 0 : !(entity.getFeeExecuteCheckCount()>0)) {
                        continue;
                    }
                }else
                    continue;
            }

            // The entity is kept if it matches any of the selected owners.
            if(hasOwner && options.getOwnerList() != null){
                boolean isOk = false;
                for(String o : options.getOwnerList()){
                    if(entity.isTheOwnerRemoteMode(o)){
                        isOk = true;
                        break;
                    }
                }
                if(!isOk) {
                    continue;
                }
            }

            //业务员对应渠道(含一级、二级)
            if(hasChannelChildIds)
            {
                // The channel must be non-blank and appear in the combined channel-and-children
                // list.
                if(!(!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getChannel())
                        && channelChildIds.contains(entity.getChannel())))
                {
                    continue;
                }
            }

            //dealer
            if(hasDealerIds){
                // Entities without dealers are dropped. Otherwise a single shared lower-case
                // dealer ID is enough to keep one. getDealerIdLowerCaseList must not return null.
                if(entity.getDealerIdLowerCaseList().isEmpty()) {
                    continue;
                }
                boolean isOk = false;
                for (String o : options.getDealerIdLowerCaseList()){
                    if (entity.getDealerIdLowerCaseList().contains(o)) {
                        isOk = true;
                        break;
                    }
                }
                if(!isOk){
                    continue;
                }
            }

            //关键字过滤
            if(hasSearchKey)
            {
                // The keyword is matched case-sensitively as a substring of six fields joined
                // together. A null field appends "null", and a match can span two fields. Example:
                // name "AB" followed by number "12" matches "B1".
                builder.delete(0, builder.length());
                builder.append(entity.getCustomerName());
                builder.append(entity.getCustomerNumber());
                builder.append(entity.getContactor());
                builder.append(entity.getAddress());
                builder.append(entity.getContactorTel());
                builder.append(entity.getContactorPhone());
                if(!builder.toString().contains(searchKey))
                {
                    continue;
                }
            }
            if(hasMarks && isNoMatch_mark(marks, entity)) {
                continue;
            }
            if(hasBuTagIds){
                if(isNoMatch_BuTags(buTagMap, buTagIds, entity))
                {
                    continue;
                }
            }
            // An entry with a blank or unparsable add date is dropped. The date is parsed as
            // yyyy-MM-dd, and since only before and after reject, a date equal to a bound is kept.
            if(hasAddTime){
                String addDate = entity.getAddDate();
                if(TextUtils.isEmptyOrOnlyWhiteSpace(addDate)) {
                    continue;
                }
                try{
                Calendar addDateCal = DateTimeUtils.parseAsCalendar("yyyy-MM-dd",addDate);
                if(options.getCusAddStartDate()!= null && addDateCal.before(options.getCusAddStartDate())){
                    continue;
                }
                if(options.getCusAddEndDate()!= null && addDateCal.after(options.getCusAddEndDate())){
                    continue;
                }
                }catch (Exception e){
                    continue;
                }
            }
            result.add(entity);
        }
        return result;
    }

    /**
     * Returns false (a match) when any of the customer's business units has a tag whose
     * BuKey+TagID is selected, or an inner or outer level key under the "INNER." or "OUTTER."
     * prefix that is selected. Example: BuKey "B1" with tag "T9" gives "B1T9". Customers missing
     * from the map, or with no units, never match.
     */
    private static <C extends CustomerListItemMarkerInfo> boolean isNoMatch_BuTags(Map<String, BUManager.BuTagOfCustomer> buTagMap, List<String> buTagIds, C entity) {
        BUManager.BuTagOfCustomer tag = buTagMap.get(entity.getCustomerID());
        if(tag != null)
        {
            if(!tag.getBuList().isEmpty())
            {
                for(BUManager.BuTagOfCustomer_BU bu : tag.getBuList())
                {
                    for(BUManager.BuTagOfCustomer_Tag t : bu.getTags())
                    {
                        if(buTagIds.contains(bu.BuKey + t.getTagID()))
                        {
                            return false;
                        }
                    }
                    if(bu.AppCusLevel != null){
                        if(buTagIds.contains("INNER."+bu.BuKey+bu.AppCusLevel.CusLevelKey)){
                            return false;
                        }
                        if(buTagIds.contains("OUTTER."+bu.BuKey+bu.AppCusLevel.CusOutLevelKey)){
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Reads the comma-separated "F12" value. An entity matches when any of its parts equals a
     * selected mark. Example: "a,b" against ["b"] matches, so the method returns false. When the
     * value is empty, the entity matches only if the selected marks include an empty entry.
     */
    private static <C extends CustomerListItemMarkerInfo> boolean isNoMatch_mark(List<String> marks, C entity) {
        String f12 = entity.getValue("F12");
        if(!TextUtils.isEmpty(f12)){
            String[] ms = f12.split(",");
            boolean isOk = false;
            for(String m:ms){
                for(String n:marks){
                    if(m.equals(n)){
                        isOk = true;
                        break;
                    }
                }
                if(isOk) break;
            }
            return !isOk;
        }
        else
        {
            boolean isOk = false;
            for(String n:marks){
                if (TextUtils.isEmpty(n)) {
                    isOk = true;
                    break;
                }
            }
            return !isOk;
        }
    }

    /**
     * Uses the shared static filter so adapters and other callers filter the same way.
     */
    @Override
    protected List<CustomerEntity> performFiltering(@NonNull List<CustomerEntity> original, @NonNull CustomerListSearchOptionsV2 conditions) {
        return commonPerformFiltering(original, conditions);
    }

    /**
     * Subclasses must bind each row's views here.
     */
    @Override
    public abstract void convertView(@NonNull BaseAdapterEx3.ViewHolder viewHolder, @NonNull CustomerEntity entity);
}
