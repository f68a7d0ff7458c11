/*
 * Accumulates plan and actual quantities and amounts for order lines, grouped by the belong name
 * the product DAO gives for each product ID and by unit name, and turns them into display and
 * print output. Each addCountByProductIdAndUnitName call updates all the per-belong-name and
 * per-unit totals together. The per-belong-name rows and the overall summary text are built lazily
 * from those totals and then cached, and clear() resets both. Units are always ordered by this
 * class's own compare, which reads package levels from the product table. The rows feed a popup
 * table, a plain-text print snapshot (TotalInfo4Print) and a print-choice dialog.
 */
package net.fentalio.vsfa.v003v.component;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.printer.PrintUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductPinLeiOrFenLeiEntity;
import net.fentalio.vsfa.v007v.print.VSfaBasePrintTemplate;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class ProductTotalInfoHelper4Detail implements Comparator<String>{
    /**
     * Belong name to (unit name to summed plan count). Being a LinkedHashMap, it keeps belong
     * names in first-added order, and refreshTotalInfo emits rows in that order.
     */
    private final Map<String, Map<String,Integer>> mBelongNameAndTotalPlanCountMap = new LinkedHashMap<>();//包含：名称，单位和数值
    /**
     * Gets the same belong-name keys as the plan map, because every add call touches both maps.
     */
    private final Map<String, Map<String,Integer>> mBelongNameAndTotalActualCountMap = new LinkedHashMap<>();
    /**
     * Summed price times plan count per belong name. Only lines added with a non-null price
     * contribute, so this stays empty if no line had a price.
     */
    private final Map<String, BigDecimal> mBelongNameAndTotalPlanAmountMap = new HashMap<>();
    private final Map<String, BigDecimal> mBelongNameAndTotalActualAmountMap = new HashMap<>();
    /**
     * Unit totals summed across all belong names; they feed the summary text, not the per-row
     * display.
     */
    private final Map<String, Integer> mTotalUnitNameAndActualCountMap= new HashMap<>();
    private final Map<String, Integer> mTotalUnitNameAndPlanCountMap= new HashMap<>();
    /**
     * Unit name to highest package level, loaded from the database on first use by
     * getUnitNameAndPackageLevelMap.
     */
    private transient Map<String, String> mUnitNameAndPackageLevelMap;
    private transient ProductPinLeiOrFenLeiEntity.Dao mPinLeiDAO;
    /**
     * Cached rows, one per belong name; getTotalInfoListByBelongName fills it only when it is
     * empty.
     */
    private final List<TotalInfo> mTotalInfoListByBelongName = new ArrayList<>();
    @NonNull
    public CharSequence getTotalCountDisplayStringByUnitName(){//包含总金额和按单位区分的总数量
        // Returns the cached text as built. Only clear() resets this cache, so later add calls are
        // not reflected until then.
        if(mTotalCountDisplayStringByUnitName != null){
            return mTotalCountDisplayStringByUnitName;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("<font color='#323232'>"+" "+LABEL_PLAN_COUNT+"</font>");
        // The unit keys are copied into a list so they can be sorted by package level through
        // compare.
        final ArrayList<String> unitNames = new ArrayList<>(mTotalUnitNameAndPlanCountMap.keySet());
        Collections.sort(unitNames, this);
        for (final String unitName : unitNames) {
            final Integer unitPlanCount = mTotalUnitNameAndPlanCountMap.get(unitName);
            // Units whose total plan count is zero are left out of the line entirely.
            if(unitPlanCount != null && unitPlanCount != 0) {
                sb.append(String.format("<font color='#323232'><b>%1$s</b></font><font color='#787878'>%2$s</font>",
                        NumberUtils.getInt(unitPlanCount),
                        unitName));
            }
        }
        // Puts the lessee-configured spacing between the count part and the amount part.
        sb.append(CM01_LesseeCM.getUnitSpaceChars());
        BigDecimal planAmount = BigDecimal.ZERO;
        // The overall plan amount is the sum over all belong names. With no priced lines it stays
        // BigDecimal.ZERO, and the text still shows a zero amount.
        for (final BigDecimal price : mBelongNameAndTotalPlanAmountMap.values()) {
            planAmount = planAmount.add(price);
        }

        sb.append("<font color='#323232'>"+" "+LABEL_PLAN_AMOUNT+"</font>");
        sb.append(String.format("<font color='red'><b>%1$s</b></font><font color='#787878'>%2$s</font>",
                NumberUtils.getPrice(planAmount),
                "元"));


        sb.append("<br/>");
        // The actual-count label is written before the first unit only, so it appears once
        // whenever at least one unit key exists, even if every actual count is zero.
        boolean isFirst = true;

        unitNames.clear();
        // The same list is reused after clearing and is filled with the actual-count unit keys,
        // which are then re-sorted.
        unitNames.addAll(new ArrayList<>(mTotalUnitNameAndActualCountMap.keySet()));
        Collections.sort(unitNames, this);
        for (final String unitName : unitNames) {
            if(isFirst) {
                sb.append("<font color='#323232'>"+" "+LABEL_ACTUAL_COUNT+"</font>");
                isFirst = false;
            }
            final Integer unitActualCount = mTotalUnitNameAndActualCountMap.get(unitName);
            if(unitActualCount != null && unitActualCount != 0) {
                sb.append(String.format("<font color='#323232'><b>%1$s</b></font><font color='#787878'>%2$s</font>",
                        NumberUtils.getInt(unitActualCount),
                        unitName));
            }
        }
        sb.append(CM01_LesseeCM.getUnitSpaceChars());
        BigDecimal actualAmount = BigDecimal.ZERO;
        for (final BigDecimal price : mBelongNameAndTotalActualAmountMap.values()) {
            actualAmount = actualAmount.add(price);
        }

        sb.append("<font color='#323232'>"+" "+LABEL_ACTUAL_AMOUNT+"</font>");
        sb.append(String.format("<font color='red'><b>%1$s</b></font><font color='#787878'>%2$s</font>",
                NumberUtils.getPrice(actualAmount),
                "元"));

        // Html.fromHtml turns the font markup into styled text. The result is stored so later
        // calls skip the rebuild.
        return mTotalCountDisplayStringByUnitName =  Html.fromHtml(sb.toString());
    }
    private CharSequence mTotalCountDisplayStringByUnitName;

    /**
     * Example: price 2.50, plan 4, actual 3 adds 4 and 3 to this unit's counts under the product's
     * belong name and in the overall unit totals. It also adds 10.00 to the plan amount and 7.50
     * to the actual amount. With a null price the counts are still added but the amounts are not.
     */
    public void addCountByProductIdAndUnitName(final String productID, final String unitName, final int planCount, final int actualCount, final BigDecimal price){
        // The DAO is created lazily; every following update is keyed by this belong name.
        final String belongName = getPinLeiDAO().getBelongNameByProductId(productID);
        Map<String,Integer> belongNamePlanCountMap = mBelongNameAndTotalPlanCountMap.get(belongName);
        if(belongNamePlanCountMap == null){
            belongNamePlanCountMap = new HashMap<>();
            mBelongNameAndTotalPlanCountMap.put(belongName, belongNamePlanCountMap);
        }
        // A missing unit entry starts at zero before the count is added.
        Integer tempCount = belongNamePlanCountMap.get(unitName);
        if(tempCount == null)
            tempCount = 0;
        tempCount += planCount;
        belongNamePlanCountMap.put(unitName, tempCount);

        if(price!=null) {
            // The amount is price times count. BigDecimal keeps the decimal places exact.
            BigDecimal tempPrice = price.multiply(BigDecimal.valueOf(planCount));
            BigDecimal belongNamePrice = mBelongNameAndTotalPlanAmountMap.get(belongName);
            if (belongNamePrice == null) {
                mBelongNameAndTotalPlanAmountMap.put(belongName, tempPrice);
            } else {
                mBelongNameAndTotalPlanAmountMap.put(belongName, belongNamePrice.add(tempPrice));
            }

            tempPrice = price.multiply(BigDecimal.valueOf(actualCount));
            belongNamePrice = mBelongNameAndTotalActualAmountMap.get(belongName);
            if (belongNamePrice == null) {
                mBelongNameAndTotalActualAmountMap.put(belongName, tempPrice);
            } else {
                mBelongNameAndTotalActualAmountMap.put(belongName, belongNamePrice.add(tempPrice));
            }
        }

        // The actual counts mirror the plan counts under the same belong-name and unit keys.
        Map<String,Integer> belongNameActualCountMap = mBelongNameAndTotalActualCountMap.get(belongName);
        if(belongNameActualCountMap == null){
            belongNameActualCountMap = new HashMap<>();
            mBelongNameAndTotalActualCountMap.put(belongName, belongNameActualCountMap);
        }
        tempCount = belongNameActualCountMap.get(unitName);
        if(tempCount == null)
            tempCount = 0;
        tempCount += actualCount;
        belongNameActualCountMap.put(unitName, tempCount);

        // The overall per-unit totals ignore belong name; they feed only
        // getTotalCountDisplayStringByUnitName.
        Integer totalCount = mTotalUnitNameAndPlanCountMap.get(unitName);
        if(totalCount == null)
            totalCount = 0;
        totalCount += planCount;
        mTotalUnitNameAndPlanCountMap.put(unitName, totalCount);

        totalCount = mTotalUnitNameAndActualCountMap.get(unitName);
        if(totalCount == null)
            totalCount = 0;
        totalCount += actualCount;
        mTotalUnitNameAndActualCountMap.put(unitName, totalCount);
    }
    /**
     * Empties every accumulator and both caches (the rows and the summary text), so the next read
     * rebuilds from fresh add calls. The lazily loaded unit-level map and the DAO are kept.
     */
    public void clear(){
        mTotalInfoListByBelongName.clear();
        mBelongNameAndTotalPlanAmountMap.clear();
        mBelongNameAndTotalPlanCountMap.clear();
        mBelongNameAndTotalActualAmountMap.clear();
        mBelongNameAndTotalActualCountMap.clear();
        mTotalUnitNameAndActualCountMap.clear();
        mTotalUnitNameAndPlanCountMap.clear();
        mTotalCountDisplayStringByUnitName = null;
    }
    @Override
    public int compare(String unitName1, String unitName2) {//单位排序
        // Each unit name's package level comes from the database map and is converted with
        // Utils.obj2int.
        int level1 = Utils.obj2int(getUnitNameAndPackageLevelMap().get(unitName1));
        int level2 = Utils.obj2int(getUnitNameAndPackageLevelMap().get(unitName2));
        // Units with a higher package level sort first; equal levels fall back to alphabetical
        // order. For example, a unit at level 2 comes before one at level 1.
        if(level1 == level2)
            return unitName1.compareTo(unitName2);
        else
            return Integer.compare(level2, level1);
    }
    /**
     * Created once per helper, on first use, against the application context.
     */
    public ProductPinLeiOrFenLeiEntity.Dao getPinLeiDAO() {
        if(mPinLeiDAO == null){
            mPinLeiDAO = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance());
        }
        return mPinLeiDAO;
    }

    private static final String LABEL_PLAN_COUNT = "计划总数量:";
    private static final String LABEL_ACTUAL_COUNT = "实际总数量:";
    private static final String LABEL_PLAN_AMOUNT = "计划总金额:";
    private static final String LABEL_ACTUAL_AMOUNT = "实际总金额:";

    /**
     * The header row object is kept so the check below can recognise it by identity.
     */
    private transient TotalInfo mHeadTotalInfo;
    private transient BasePopupWindow4List<TotalInfo> mTotalCountDetailPopupWindow;

    /**
     * Builds the popup on the first call only. The activity, dismiss listener and row adapter from
     * that first call are kept for later calls. On every call it reloads the rows and shows the
     * popup below the anchor.
     */
    public void showTotalCountDetailView(@NonNull final Activity activity,
                                         @NonNull final View popupWindowAnchorView,
                                         @NonNull final View popupWindowOffsetView,
                                         @Nullable final PopupWindow.OnDismissListener onDismissListener){
        if(mTotalCountDetailPopupWindow == null){
            mTotalCountDetailPopupWindow = new BasePopupWindow4List<>(activity);
            mTotalCountDetailPopupWindow.setOnDismissListener(onDismissListener);
            mTotalCountDetailPopupWindow.setListAdapter(new BaseAdapterEx3<TotalInfo>(activity, R.layout.total_count_detail_item_4_loading) {
                @Override
                public void convertView(@NonNull ViewHolder viewHolder, @NonNull TotalInfo item) {
                    viewHolder.getTextView(R.id.txvName).setText(item.getName());
                    viewHolder.getTextView(R.id.txvPlanCount).setText(item.getPlanCount());
                    viewHolder.getTextView(R.id.txvCount).setText(item.getActualCount());

                    // The amount columns are hidden when no added line carried a price, because
                    // the amount maps stay empty in that case.
                    viewHolder.getTextView(R.id.txvAmount)
                            .setVisibility(mBelongNameAndTotalActualAmountMap.isEmpty() ? View.GONE : View.VISIBLE);
                    viewHolder.getTextView(R.id.txvAmount).setText(item.getActualAmount());
                    viewHolder.getTextView(R.id.txvAmountNoPay)
                            .setVisibility(mBelongNameAndTotalPlanAmountMap.isEmpty() ? View.GONE : View.VISIBLE);
                    viewHolder.getTextView(R.id.txvAmountNoPay).setText(item.getPlanAmount());
                }
            });
        }
        // The list passed in is the cached row list, which is built from the totals if it is
        // empty.
        mTotalCountDetailPopupWindow.setListItems(getTotalInfoListByBelongName());
        if(mTotalCountDetailPopupWindow.getListItems()!=null){
             // The header row is a TotalInfo holding column titles in place of values, so the same
             // adapter renders it.
             if(mHeadTotalInfo == null){
                 mHeadTotalInfo = new TotalInfo();
                 mHeadTotalInfo.setName( "品项\n名称");
                 mHeadTotalInfo.setPlanCount("计划\n数量");
                 mHeadTotalInfo.setPlanAmount("计划\n金额");
                 mHeadTotalInfo.setActualCount("实际\n数量");
                 mHeadTotalInfo.setActualAmount("实际\n金额");
             }
            // 表头行只插入一次
            if(mTotalCountDetailPopupWindow.getListItems().size() > 0 && mTotalCountDetailPopupWindow.getListItems().get(0) != mHeadTotalInfo)
                 mTotalCountDetailPopupWindow.getListItems().add(0, mHeadTotalInfo);
        }
        mTotalCountDetailPopupWindow.showAsDropDown(popupWindowAnchorView, popupWindowOffsetView);
    }
    public void hideTotalCountDetailView(){
        // Dismisses only a popup that exists and is currently showing; otherwise this does
        // nothing.
        if(mTotalCountDetailPopupWindow != null && mTotalCountDetailPopupWindow.isShowing()){
            mTotalCountDetailPopupWindow.dismiss();
        }
    }
    @Nullable
    public List<TotalInfo> getTotalInfoListByBelongName(){
        // An empty list triggers a rebuild, so an empty result means no add calls have been made
        // since the last clear().
        if(mTotalInfoListByBelongName.size() == 0) {
            refreshTotalInfo();
        }
        return mTotalInfoListByBelongName;
    }
    /**
     * Snapshots the rows as plain text and the summary as plain text; toString() drops the font
     * styling from the summary.
     */
    public TotalInfo4Print getPrintInfo(){
        TotalInfo4Print totalInfo4Print = new TotalInfo4Print();
        totalInfo4Print.addAllDetailList(getTotalInfoListByBelongName());
        totalInfo4Print.TotalPlanCountAndActualCount = getTotalCountDisplayStringByUnitName().toString();
        return totalInfo4Print;
    }

    /**
     * Print-ready copy of the totals: text rows plus the summary line, printed as a table by
     * printNow(template, printer).
     */
    public static class TotalInfo4Print {
        public String TotalPlanCountAndActualCount;
        /** The rows as they print (text), so that a print record of them reads back. */
        public final List<TotalInfoText> DetailList = new ArrayList<>();
        /**
         * A null or empty list adds nothing. Each row is appended as a TotalInfoText copy.
         */
        public void addAllDetailList(final List<TotalInfo> detailList){
            if(detailList==null || detailList.isEmpty()){
                return;
            }
            for (TotalInfo item : detailList) DetailList.add(new TotalInfoText(item));
        }
        /**
         * Prints a two-column table (name, plan count) for use when no row has an actual count.
         */
        private void printNow(final IPrinter printer,
                               final String format, final int itemNameColumnWidth,
                               final int valueColumnWidth) throws Exception {
            final String header = String.format(format
                    , PrintUtils.padRight("品项",itemNameColumnWidth)
                    , PrintUtils.padLeft("数量",valueColumnWidth)
            );
            printer.printText(header);

            for (TotalInfoText item : DetailList) {
                final String itemName = String.valueOf(item.getName());
                // A name wider than its column is printed on its own line, followed by a line
                // whose name column is blank padding, so the value columns stay aligned.
                if (PrintUtils.getPrintCount(itemName) > itemNameColumnWidth)
                {//如果商品名实在太长了
                    printer.printText(itemName);
                    printer.printText(String.format(format,
                            PrintUtils.padRight("", itemNameColumnWidth)
                            , PrintUtils.padLeft(String.valueOf(item.getPlanCount()).replace(LABEL_PLAN_COUNT,""),valueColumnWidth)
                    ));
                }else{
                    printer.printText(String.format(format,
                            PrintUtils.padRight(itemName,itemNameColumnWidth)
                            , PrintUtils.padLeft(String.valueOf(item.getPlanCount()).replace(LABEL_PLAN_COUNT,""),valueColumnWidth)
                    ));
                }
            }
        }

        /**
         * Returns without printing anything when there are no rows. Otherwise it sizes the
         * columns, prints a bold rule, the table and then the summary line.
         */
        public void printNow(final VSfaBasePrintTemplate template, final IPrinter printer) throws Exception {
            if(DetailList.isEmpty()) return;
            // Each value column is at least as wide as its header word and grows to fit its widest
            // value.
            int valueColumnWidth = PrintUtils.getPrintCount("计划");
            int valueActualColumnWidth = PrintUtils.getPrintCount("实际");
            boolean displayActualCount = false;
            for (TotalInfoText item : DetailList) {
                int tempWidth = PrintUtils.getPrintCount(String.valueOf(item.getPlanCount()).replace(LABEL_PLAN_COUNT,""));
                if(tempWidth>valueColumnWidth)
                    valueColumnWidth = tempWidth;
                // A single row with a non-empty actual count switches the whole table to the
                // three-column layout.
                if(item.getActualCount()!=null && item.getActualCount().length()>0) {
                    displayActualCount = true;
                    tempWidth = PrintUtils.getPrintCount(String.valueOf(item.getActualCount()).replace(LABEL_ACTUAL_COUNT,""));
                    if(tempWidth>valueActualColumnWidth)
                        valueActualColumnWidth = tempWidth;
                }
            }
            String format = displayActualCount?"%s %s %s":"%s %s";
            // The name column gets whatever printable width is left, minus one space per column
            // gap. Example: 32 printable chars, plan width 6 and actual width 5 give 32 - 6 - 2 -
            // 5 = 19.
            final int itemNameColumnWidth = displayActualCount? template.getMaxCountOfPrintableChars() - valueColumnWidth -2 -valueActualColumnWidth:
                    template.getMaxCountOfPrintableChars() - valueColumnWidth -1;
            template.printBoldLine(printer);
            if(displayActualCount) this.printNowWithActualCount(printer, format, itemNameColumnWidth, valueColumnWidth, valueActualColumnWidth);
            else this.printNow(printer, format, itemNameColumnWidth, valueColumnWidth);

            // The lessee setting decides whether the summary line is printed inside the template's
            // larger-text mode.
            if(CM01_LesseeCM.isPrintTotalInfoLarger()){
                template.printWithLarger(printer, () -> {
                    printer.printText(TotalPlanCountAndActualCount);
                });
            }else {
                printer.printText(TotalPlanCountAndActualCount);
            }
        }

        /**
         * Same layout as the two-column printNow, with an actual-count column padded to its own
         * width after the plan column.
         */
        private void printNowWithActualCount(final IPrinter printer,
                                              final String format, final int itemNameColumnWidth,
                                              final int valueColumnWidth,
                                              final int valueActualColumnWidth) throws Exception {
            final String header = String.format(format
                    , PrintUtils.padRight("品项",itemNameColumnWidth)
                    , PrintUtils.padLeft("计划",valueColumnWidth)
                    , PrintUtils.padLeft("实际",valueActualColumnWidth)
            );
            printer.printText(header);

            for (TotalInfoText item : DetailList) {
                final String itemName = String.valueOf(item.getName());
                // Long names are again printed on their own line, with the values on the next line
                // under a blank name column.
                if (PrintUtils.getPrintCount(itemName) > itemNameColumnWidth)
                {//如果商品名实在太长了
                    printer.printText(itemName);
                    printer.printText(String.format(format,
                            PrintUtils.padRight("", itemNameColumnWidth)
                            , PrintUtils.padLeft(String.valueOf(item.getPlanCount()).replace(LABEL_PLAN_COUNT,""),valueColumnWidth)
                            , PrintUtils.padLeft(String.valueOf(item.getActualCount()).replace(LABEL_ACTUAL_COUNT,""),valueActualColumnWidth)
                    ));
                }else{
                    printer.printText(String.format(format,
                            PrintUtils.padRight(itemName,itemNameColumnWidth)
                            , PrintUtils.padLeft(String.valueOf(item.getPlanCount()).replace(LABEL_PLAN_COUNT,""),valueColumnWidth)
                            , PrintUtils.padLeft(String.valueOf(item.getActualCount()).replace(LABEL_ACTUAL_COUNT,""),valueActualColumnWidth)
                    ));
                }
            }
        }

    }
    /**
     * Display row for one belong name; the popup header row reuses it with column titles. The
     * counts are styled text from Html.fromHtml, while the plan amount is held as a String.
     */
    public static class TotalInfo {
        private CharSequence mName;
        private CharSequence mPlanCount;
        private CharSequence mActualCount;
        private String mPlanAmount;
        private CharSequence mActualAmount;
        public CharSequence getActualAmount() {
            return mActualAmount;
        }

        public void setActualAmount( CharSequence actualAmount) {
            mActualAmount = actualAmount;
        }

        public CharSequence getActualCount() {
            return mActualCount;
        }

        public void setActualCount( CharSequence actualCount) {
            mActualCount = actualCount;
        }

        public CharSequence getName() {
            return mName;
        }

        public void setName( CharSequence name) {
            mName = name;
        }

        public String getPlanAmount() {
            return mPlanAmount;
        }

        public void setPlanAmount(String planAmount) {
            mPlanAmount = planAmount;
        }

        public CharSequence getPlanCount() {
            return mPlanCount;
        }

        public void setPlanCount( CharSequence planCount) {
            mPlanCount = planCount;
        }

    }
    /** A TotalInfo row's name and counts as text (what a print shows of them). */
    public static class TotalInfoText {
        private final String mName;
        private final String mPlanCount;
        private final String mActualCount;
        /**
         * Null fields stay null. The others are converted with toString(), which keeps the text
         * and drops any styling.
         */
        TotalInfoText(TotalInfo info) {
            mName = info.getName() == null ? null : info.getName().toString();
            mPlanCount = info.getPlanCount() == null ? null : info.getPlanCount().toString();
            mActualCount = info.getActualCount() == null ? null : info.getActualCount().toString();
        }
        public String getName() {
            return mName;
        }
        public String getPlanCount() {
            return mPlanCount;
        }
        public String getActualCount() {
            return mActualCount;
        }
    }
    /**
     * Builds one row per belong name in plan-map order and appends it to the cached list; it
     * expects the list to be empty, as getTotalInfoListByBelongName only calls it then. For each
     * belong name the plan and actual unit strings are built side by side, one entry per kept
     * unit.
     */
    private void refreshTotalInfo() {
        StringBuilder strRightBelongRight = new StringBuilder();
        StringBuilder strRight = new StringBuilder();
        for (Map.Entry<String, Map<String, Integer>> belongMap4Count : mBelongNameAndTotalPlanCountMap.entrySet()) {
            final String belongName = belongMap4Count.getKey();
            Map<String,Integer> unit4CountMap = belongMap4Count.getValue();
            Map<String,Integer> unit4CountMapActurl = mBelongNameAndTotalActualCountMap.get(belongName);
            // The two builders are reused across belong names, so they are emptied at the start of
            // each one.
            strRightBelongRight.delete(0, strRightBelongRight.length());
            strRight.delete(0, strRight.length());


            final ArrayList<String> unitNames = new ArrayList<>(unit4CountMap.keySet());//单位排序
            Collections.sort(unitNames, this);
            for (final String unitName : unitNames) {
                final Integer unitCountValue = unit4CountMap.get(unitName);
                // The actual-count map is looked up by the same belong name; a missing map gives a
                // null count for every unit.
                final Integer unitCountValueActurl = unit4CountMapActurl==null?null:unit4CountMapActurl.get(unitName);
                // A unit is skipped only when both its plan and actual counts are null or zero. If
                // either side is non-zero, both are written so the plan and actual columns list
                // the same units.
                if (unitCountValue == null||unitCountValue==0) {
                    if (unitCountValueActurl == null || unitCountValueActurl==0) {
                        continue;
                    }
                }
                strRightBelongRight.append(String.format("<font color='#323232'><b>%1$s</b></font><font color='#787878'>%2$s</font>",
                        NumberUtils.getInt(unitCountValue),
                        unitName));
                strRight.append(String.format("<font color='#323232'><b>%1$s</b></font><font color='#787878'>%2$s</font>",
                        NumberUtils.getInt(unitCountValueActurl),
                        unitName));
            }
            TotalInfo totalInfo = new TotalInfo();
            totalInfo.setName(belongName);
            totalInfo.setPlanCount(Html.fromHtml(strRightBelongRight.toString()));
            // The amounts are looked up per belong name and formatted with
            // NumberFormatUtils.getPrice.
            totalInfo.setPlanAmount(NumberFormatUtils.getPrice(mBelongNameAndTotalPlanAmountMap.get(belongName)));
            totalInfo.setActualAmount(NumberFormatUtils.getPrice(mBelongNameAndTotalActualAmountMap.get(belongName)));
            totalInfo.setActualCount(Html.fromHtml(strRight.toString()));
            mTotalInfoListByBelongName.add(totalInfo);
        }
    }
    //region @Map<unitName,packageLevel> getUnitNameAndPackageLevelMap
    @NonNull
    private Map<String, String> getUnitNameAndPackageLevelMap() {
        // The query is run once per helper instance. It maps each distinct product unit to its
        // highest package level, with the level held as a string.
        if(mUnitNameAndPackageLevelMap == null){
            mUnitNameAndPackageLevelMap = DBHelper.getStringMap(DBHelper.getCursorByArgs("select distinct ProductUnit, max(PackageLevel)\n" +
                    "from MS06_Product\n" +
                    "group by ProductUnit;", new String[0]));
        }
        return mUnitNameAndPackageLevelMap;
    }
    //endregion

    //region @void showPrintMenu
    public void showPrintMenu(@NonNull final Context context,
                              @NonNull final Runnable1<ProductTotalInfoHelper4Detail> run){
        // Shows a two-option list. Picking the first option calls the callback with null, picking
        // the second calls it with this helper, and a null choice does nothing.
        MessageUtils.showSingleChoiceListDialog(context, Arrays.asList(
                new KeyValueEntity("0", TextUtils.getString(R.string.info_print_detail)),
                new KeyValueEntity("1", TextUtils.getString(R.string.info_print_pingxiang))
        ), (entity) -> {
            if (entity == null) return;
            switch (entity.getKey()) {
                case "0":
                    run.run(null);
                    break;
                case "1":
                    run.run(this);
                break;
            }
        });
    }
    //endregion
}
