/*
 * Tallies product quantities and amounts by product category name and by unit, then shows them as
 * styled text in a popup list or prints them on a receipt printer. Callers feed lines through the
 * add methods, which update three flat maps and, for the use-type variants, a nested tree of use
 * type → category → unit → price held in TotalInfo4All. Units are ordered by a package level read
 * once from the product table, and this helper is itself the Comparator used for that ordering.
 * The popup rows and the unit subtotal text are built lazily and cached until clear() resets the
 * tallies.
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
import java.util.Collection;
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
import net.fentalio.vsfa.v137v.jml.MasterSlaveServerModeManager;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.ProductPinLeiOrFenLeiEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v007v.print.VSfaBasePrintTemplate;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * 产品总计信息
 */
public class ProductTotalInfoHelper implements Comparator<String> {
    /**
     * Category name → (unit name → count). The outer LinkedHashMap keeps first-added order, which
     * popup rows and printed lines follow; the inner HashMap has no order, so every display path
     * sorts unit names with compare() first.
     */
    private final Map<String, Map<String, Integer>> mBelongNameAndTotalCountMap = new LinkedHashMap<>();
    /**
     * 按用途类型、品类、单位、价格分组的汇总信息
     */
    private final TotalInfo4All mTotalInfo4All = new TotalInfo4All();
    /**
     * Sum of realPrice per category name. A category gets an entry only once a non-null realPrice
     * is added for it. Whether this map is empty decides if the popup shows the amount column.
     */
    private final Map<String, BigDecimal> mBelongNameAndTotalAmountMap = new HashMap<>();
    /**
     * Unit name → count across all categories; the source for
     * getTotalCountDisplayStringByUnitName().
     */
    private final Map<String, Integer> mTotalUnitNameAndCountMap = new HashMap<>();
    /**
     * Popup rows, one per category, filled by refreshTotalInfo() only while the list is empty.
     */
    private final List<TotalInfo> mTotalInfoListByBelongName = new ArrayList<>();
    /**
     * Unit name → package level, loaded from the database on the first compare() and kept for the
     * life of the helper, even across clear().
     */
    private transient Map<String, String> mUnitNameAndPackageLevelMap;
    private transient ProductPinLeiOrFenLeiEntity.Dao mPinLeiDAO;
    /**
     * Cached unit subtotal text; only clear() sets it back to null.
     */
    private CharSequence mTotalCountDisplayStringByUnitName;
    /**
     * 单位的箱级别取自从域(副库)的产品表
     */
    private final boolean mIsSlaveDomain;

    /**
     * Defaults to reading package levels from the main domain.
     */
    public ProductTotalInfoHelper() {
        this(false);
    }

    public ProductTotalInfoHelper(boolean isSlaveDomain) {
        mIsSlaveDomain = isSlaveDomain;
    }
    private transient BasePopupWindow4List<TotalInfo> mTotalCountDetailPopupWindow;

    /**
     * Builds one line per map entry as "unit: count", then a blank line and the grand total. For
     * {A:3, B:2} it gives two lines and a total of 5. Lines follow the given map's iteration
     * order. Values must be non-null, because unboxing a null Integer throws.
     */
    @NonNull
    public static CharSequence getTotalInfoDisplayString(@NonNull Map<String, Integer> totalInfoMap) {
        StringBuilder sb = new StringBuilder();
        int sumTotalCount = 0; //合计数量
        for (Map.Entry<String, Integer> entry : totalInfoMap.entrySet()) {
            String unitName = entry.getKey();
            Integer count = entry.getValue();
            sumTotalCount += count;
            sb.append(String.format("<font color='#787878'>%s：</font>" + "<font color='#323232'><b>%s</b></font><font color='#787878'> 箱</font>" + "<br/>", unitName, NumberUtils.getInt(count)));
        }
        sb.append(String.format("<br/><font color='#323232'>%s：</font>" + "<font color='#323232'><b>%s</b></font><font color='#787878'> 箱</font>", "合计", NumberUtils.getInt(sumTotalCount)));
        return Html.fromHtml(sb.toString());
    }

    /**
     * Resolves the category key to its name through the DAO, then tallies exactly as the by-name
     * variant.
     */
    public void addCountByProductBelongKeyAndUnitName(String productBelongKey, String unitName, int count, BigDecimal realPrice) {
        addCountByProductBelongNameAndUnitName(getPinLeiDAO().getBelongNameByBelongKey(productBelongKey), unitName, count, realPrice);
    }

    /**
     * Updates three independent tallies: per category and unit, per category amount, and per unit
     * overall. Zero and negative counts are added as given.
     */
    public void addCountByProductBelongNameAndUnitName(String productBelongName, String unitName, int count, BigDecimal realPrice) {
        {
            Map<String, Integer> unitInfoMap = mBelongNameAndTotalCountMap.get(productBelongName);
            // Creates the inner map the first time a category is seen.
            if (unitInfoMap == null) mBelongNameAndTotalCountMap.put(productBelongName, unitInfoMap = new HashMap<>());
            Integer countBefore = unitInfoMap.get(unitName);
            if (countBefore == null) countBefore = 0;
            unitInfoMap.put(unitName, countBefore + count);
        }
        {
            // realPrice is added as given, not multiplied by count, so callers pass the line
            // amount. A null leaves the amount map untouched.
            if (realPrice != null) {
                BigDecimal amountBefore = mBelongNameAndTotalAmountMap.get(productBelongName);
                if (amountBefore == null) {
                    mBelongNameAndTotalAmountMap.put(productBelongName, realPrice);
                } else {
                    mBelongNameAndTotalAmountMap.put(productBelongName, amountBefore.add(realPrice));
                }
            }
        }
        {
            // Overall unit total across categories, also read by the printed subtotal.
            Integer countBefore = mTotalUnitNameAndCountMap.get(unitName);
            if (countBefore == null) countBefore = 0;
            countBefore += count;
            mTotalUnitNameAndCountMap.put(unitName, countBefore);
        }
    }

    /**
     * @param useTypeKey ：用途类型Key
     * @param productBelongKey ：品类Key
     */
    public void addCountByUseTypeProductBelongKeyAndUnitName(String useTypeKey, String productBelongKey, String unitName, int count, BigDecimal price, BigDecimal realPrice) {
        // A null use-type key is passed on as a null name. TotalInfo4All's LinkedHashMap accepts
        // null keys, so such lines form their own group.
        String productBelongName = getPinLeiDAO().getBelongNameByBelongKey(productBelongKey);
        addCountByUseTypeProductBelongNameAndUnitName(useTypeKey == null ? null : C042.getUseTypeLongName(useTypeKey), productBelongName, unitName, count, price, realPrice);
    }

    /**
     * @param useTypeName ：用途类型名称
     * @param productBelongName ：品类名称
     */
    public void addCountByUseTypeProductBelongNameAndUnitName(String useTypeName, String productBelongName, String unitName, int count, BigDecimal price, BigDecimal realPrice) {
        // Feeds the flat tallies and then the nested tree. Each getBy* call creates its node when
        // missing, so the first line for a new combination builds the whole path down to its price
        // node before adding the count.
        addCountByProductBelongNameAndUnitName(productBelongName, unitName, count, realPrice);
        mTotalInfo4All.getByUseTypeName(useTypeName).getByBelongName(productBelongName).getByUnitName(unitName).getByPrice(price).add2TotalCount(count);
    }

    /**
     * Resets every tally and both cached views. The package-level map, the DAO and the popup are
     * kept for reuse.
     */
    public void clear() {
        mTotalInfoListByBelongName.clear();
        mBelongNameAndTotalCountMap.clear();
        mTotalInfo4All.clear();
        mBelongNameAndTotalAmountMap.clear();
        mTotalUnitNameAndCountMap.clear();
        mTotalCountDisplayStringByUnitName = null;
    }

    /**
     * Orders units by descending package level, with ties broken by name. If unit A has level 3
     * and B has level 1, Integer.compare(1, 3) returns -1, so A sorts first.
     */
    @Override
    public int compare(String unit1, String unit2) {
        int unit1PackageLevel = Utils.obj2int(getUnitNameAndPackageLevelMap().get(unit1));
        int unit2PackageLevel = Utils.obj2int(getUnitNameAndPackageLevelMap().get(unit2));
        if (unit1PackageLevel == unit2PackageLevel) { //箱级别相同的单位时，按名称排序
            return unit1.compareTo(unit2);
        } else { //箱级别大的单位，要显示在前面
            return Integer.compare(unit2PackageLevel, unit1PackageLevel);
        }
    }

    /**
     * Created on first use with the application instance and reused afterwards.
     */
    public ProductPinLeiOrFenLeiEntity.Dao getPinLeiDAO() {
        if (mPinLeiDAO == null) {
            mPinLeiDAO = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance());
        }
        return mPinLeiDAO;
    }

    /**
     * Returns the live tree held by this helper, so later adds change what the caller holds.
     */
    @NonNull
    public TotalInfo4All getPrintInfo() {
        return mTotalInfo4All;
    }

    /**
     * Returns "0" for an unknown category or when every unit count is zero. Otherwise units are
     * sorted by level, and each is written as a bold count directly followed by the unit name.
     * With {B:2, A:5} and A at the higher level, the text reads "5A2B".
     */
    public CharSequence getTotalCountDisplayStringByBelongName(String belongName) {
        Map<String, Integer> totalInfoMap = mBelongNameAndTotalCountMap.get(belongName);
        if (totalInfoMap == null || totalInfoMap.isEmpty()) {
            return "0";
        }
        //按箱级别大小进行排名
        ArrayList<String> sortedUnitNames = new ArrayList<>(totalInfoMap.keySet());
        Collections.sort(sortedUnitNames, ProductTotalInfoHelper.this);

        StringBuilder sb = new StringBuilder();
        for (String unitName : sortedUnitNames) {
            Integer count = totalInfoMap.get(unitName);
            if (count == null || count == 0) continue;
            sb.append(String.format("<font color='#323232'><b>%1$s</b></font><font color='#787878'>%2$s</font>", NumberUtils.getInt(count), unitName));
        }
        // Every unit was skipped as zero, so the plain "0" is returned instead of empty markup.
        if (sb.length() == 0) return "0";

        return Html.fromHtml(sb.toString());
    }

    /**
     * 按箱级别大小显示
     *
     * @return 合计显示文字
     */
    @NonNull
    public CharSequence getTotalCountDisplayStringByUnitName() {
        // Once built, the text is returned unchanged until clear(). If all counts are zero it is
        // empty text, not "0" as in the per-category version.
        if (mTotalCountDisplayStringByUnitName != null) return mTotalCountDisplayStringByUnitName;
        StringBuilder sb = new StringBuilder();
        //按箱级别大小进行排名
        ArrayList<String> sortedUnitNames = new ArrayList<>(mTotalUnitNameAndCountMap.keySet());
        Collections.sort(sortedUnitNames, this);

        for (String unitName : sortedUnitNames) {
            Integer count = mTotalUnitNameAndCountMap.get(unitName);
            if (count == null || count == 0) continue;
            sb.append(String.format("<font color='#323232'><b>%1$s</b></font><font color='#787878'>%2$s</font>", NumberUtils.getInt(count), unitName));
        }
        // Assigns and returns the cache in one step.
        return mTotalCountDisplayStringByUnitName = Html.fromHtml(sb.toString());
    }

    /**
     * Built only while the list is empty, so rows reflect the tallies at the first call after a
     * clear(). If there are no categories, every call tries the rebuild again.
     */
    public @Nullable List<TotalInfo> getTotalInfoListByBelongName() {
        if (mTotalInfoListByBelongName.size() == 0) refreshTotalInfo();
        return mTotalInfoListByBelongName;
    }

    @NonNull
    private Map<String, String> getUnitNameAndPackageLevelMap() {
        // Groups the product table by unit and keeps the highest PackageLevel, so a unit used at
        // several levels ranks by its largest one. mIsSlaveDomain is passed to getSql to pick the
        // domain the query runs against.
        if(mUnitNameAndPackageLevelMap == null) {
            mUnitNameAndPackageLevelMap = DBHelper.getStringMap(DBHelper.getCursorByArgs(MasterSlaveServerModeManager.getSql(mIsSlaveDomain, "" +
                    "select distinct ProductUnit, max(PackageLevel)\n" +
                    "from MS06_Product\n" +
                    "group by ProductUnit;"),   new String[0]));
        }
        return mUnitNameAndPackageLevelMap;
    }

    /**
     * Does nothing when the popup was never created or is not showing.
     */
    public void hideTotalCountDetailView() {
        if (mTotalCountDetailPopupWindow != null && mTotalCountDetailPopupWindow.isShowing()) {
            mTotalCountDetailPopupWindow.dismiss();
        }
    }

    /**
     * Prints nothing when no counts exist. Otherwise it prints a bold rule, then one line per
     * category and non-zero unit with the name at left and count plus unit at right, then a thin
     * rule and the overall unit subtotal.
     */
    public void printWithBelongNameTotalCount(VSfaBasePrintTemplate printTemplate, IPrinter printer) throws Exception {
        if (mBelongNameAndTotalCountMap.isEmpty()) return;
        printTemplate.printBoldLine(printer);
        for(Map.Entry<String, Map<String, Integer>> item : mBelongNameAndTotalCountMap.entrySet()){
            String belongName = item.getKey();
            Map<String, Integer> totalInfoMap = item.getValue();
            //按箱级别大小进行排名
            ArrayList<String> sortedUnitNames = new ArrayList<>(totalInfoMap.keySet());
            Collections.sort(sortedUnitNames, ProductTotalInfoHelper.this);
            for (String unitName : sortedUnitNames) {
                Integer count = totalInfoMap.get(unitName);
                if (count == null || count == 0) continue;
                // Concatenation puts the number directly before the unit name, e.g. 5 and the unit
                // give "5" followed by the unit.
                printer.printText(printTemplate.padLeftAndRight(belongName, count + unitName));
            }
        }
        printTemplate.printLine(printer);
        // String.valueOf on the Spanned subtotal prints its plain text without the markup.
        printer.printText(printTemplate.padLeftAndRight("小计数量:",
                String.valueOf(getTotalCountDisplayStringByUnitName())));
    }

    /**
     * Appends a row per category in first-added order. It is called only while the list is empty,
     * so rows are not duplicated. The amount is looked up by category name and may be absent for
     * categories that had no realPrice.
     */
    private void refreshTotalInfo() {
        StringBuilder sb = new StringBuilder();
        for(Map.Entry<String, Map<String, Integer>> item : mBelongNameAndTotalCountMap.entrySet()){
            String belongName = item.getKey();
            Map<String, Integer> totalInfoMap = item.getValue();
            //按箱级别大小进行排名
            sb.delete(0, sb.length());
            ArrayList<String> sortedUnitNames = new ArrayList<>(totalInfoMap.keySet());
            Collections.sort(sortedUnitNames, ProductTotalInfoHelper.this);

            for (String unitName : sortedUnitNames) {
                Integer count = totalInfoMap.get(unitName);
                if (count == null || count == 0) continue;
                sb.append(String.format("<font color='#323232'><b>%1$s</b></font><font color='#787878'>%2$s</font>", NumberUtils.getInt(count), unitName));
            }

            TotalInfo totalInfo = new TotalInfo();
            totalInfo.setName(belongName);
            totalInfo.setCount(Html.fromHtml(sb.toString()));
            totalInfo.setAmount(NumberFormatUtils.getPrice(mBelongNameAndTotalAmountMap.get(belongName)));
            mTotalInfoListByBelongName.add(totalInfo);
        }
    }

    /**
     * Offers two print modes. Key "0" runs the callback with null, and key "1" passes this helper
     * so the caller can print per-category totals. A null selection runs nothing.
     */
    public void showPrintMenu(@NonNull Context context, @NonNull Runnable1<ProductTotalInfoHelper> onPrintModeChosen) {
        MessageUtils.showSingleChoiceListDialog(context, Arrays.asList(new KeyValueEntity("0", TextUtils.getString(R.string.info_print_detail)),
                new KeyValueEntity("1", TextUtils.getString(R.string.info_print_pingxiang))
        ), (entity) -> {
            if (entity == null) return;
            String key = entity.getKey();
            switch (key) {
                case "0":
                    onPrintModeChosen.run(null);
                    break;
                case "1":
                    onPrintModeChosen.run(this);
                    break;
            }
        });
    }

    /**
     * @param isDropDownFromRoot true时直接在root(如顶部统计栏)下方弹出，不按anchorView限制高度
     */
    public void showTotalCountDetailView(@NonNull Activity activity, @NonNull View root, @Nullable View anchorView, @Nullable PopupWindow.OnDismissListener onDismissListener, boolean isDropDownFromRoot) {
        // The anchored layout is used only when not dropping from root and an anchor exists; every
        // other case drops the popup directly below root.
        if (!isDropDownFromRoot && anchorView != null) {
            showTotalCountDetailView(activity, root, anchorView, onDismissListener);
            return;
        }
        initTotalCountDetailPopupWindow(activity, onDismissListener);
        // Sets rows on every show, though the row list itself is the cached one.
        mTotalCountDetailPopupWindow.setListItems(getTotalInfoListByBelongName());
        mTotalCountDetailPopupWindow.showAsDropDown(root);
    }

    /**
     * Drops below root, with placement relative to anchorView handled by BasePopupWindow4List.
     */
    public void showTotalCountDetailView(@NonNull Activity activity, @NonNull View root, @NonNull View anchorView, @Nullable PopupWindow.OnDismissListener onDismissListener) {
        initTotalCountDetailPopupWindow(activity, onDismissListener);
        mTotalCountDetailPopupWindow.setListItems(getTotalInfoListByBelongName());
        mTotalCountDetailPopupWindow.showAsDropDown(root, anchorView);
    }

    /**
     * The popup and adapter are created once per helper. The dismiss listener from the first call
     * is the one kept, and listeners passed later are not applied.
     */
    private void initTotalCountDetailPopupWindow(@NonNull Activity activity, @Nullable PopupWindow.OnDismissListener onDismissListener) {
        if (mTotalCountDetailPopupWindow == null) {
            mTotalCountDetailPopupWindow = new BasePopupWindow4List<TotalInfo>(activity);
            mTotalCountDetailPopupWindow.setOnDismissListener(onDismissListener);

            BaseAdapterEx3<TotalInfo> baseAdapterEx3 = new BaseAdapterEx3<TotalInfo>(activity, R.layout.total_count_detail_item) {
                @Override
                public void convertView(@NonNull ViewHolder holder, @NonNull TotalInfo totalInfo) {
                    holder.getTextView(R.id.txvName).setText(totalInfo.getName());
                    holder.getTextView(R.id.txvCount).setText(totalInfo.getCount());
                    holder.getTextView(R.id.txvAmount).setText(totalInfo.getAmount());
                    // The amount and money views appear together only when at least one realPrice
                    // was recorded.
                    holder.getTextView(R.id.txvAmount).setVisibility( mBelongNameAndTotalAmountMap.isEmpty() ? View.GONE : View.VISIBLE );
                    holder.getTextView(R.id.txvMoney).setVisibility( !mBelongNameAndTotalAmountMap.isEmpty() ? View.VISIBLE : View.GONE );
                }
            };

            mTotalCountDetailPopupWindow.setListAdapter(baseAdapterEx3);
        }
    }

    /**
     * Root of the print tree, keyed by use-type name in first-added order.
     */
    public static class TotalInfo4All {
        private final Map<String, TotalInfo4UseType> mUseTypeNameAndInfoMap = new LinkedHashMap<>();

        public void clear() {
            mUseTypeNameAndInfoMap.clear();
        }

        public TotalInfo4UseType getByUseTypeName(String useTypeName) {
            TotalInfo4UseType totalInfoMap = mUseTypeNameAndInfoMap.get(useTypeName);
            if (totalInfoMap == null)
                mUseTypeNameAndInfoMap.put(useTypeName, totalInfoMap = new TotalInfo4UseType(useTypeName));
            return totalInfoMap;
        }

        public boolean isNotEmpty() {
            return mUseTypeNameAndInfoMap.size() > 0;
        }

        /**
         * Prints one block per use type in the order the types were first added.
         */
        public void print(VSfaBasePrintTemplate printTemplate, IPrinter printer) throws Exception {
            if(mUseTypeNameAndInfoMap.isEmpty()) return;
            for (TotalInfo4UseType totalInfo4UseType : mUseTypeNameAndInfoMap.values()){
                printWithUseTypeBelongNameNow(printTemplate, printer, totalInfo4UseType);
            }
        }

        /**
         * Skips use types with no categories. The header line is printed only when the name has
         * non-whitespace text, so a null or blank use type prints rows without a header.
         */
        private void printWithUseTypeBelongNameNow(VSfaBasePrintTemplate printTemplate, IPrinter printer, TotalInfo4UseType totalInfoMap) throws Exception {
            if (totalInfoMap.isEmpty()) return;

            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(totalInfoMap.getUseTypeName())) {
                printTemplate.printHeaderLine(printer, totalInfoMap.getUseTypeName());
            }

            // Column widths come from the widest values seen while adding. The 3 reserves one
            // character for each of the three spaces in the "%s %s %s %s" row format, and the name
            // column takes what remains.
            int MaxPrintCountOfName = totalInfoMap.getMaxPrintCountOfName(printTemplate, 3);
            int MaxPrintCountOfCount = totalInfoMap.getMaxPrintCountOfCount();
            int MaxPrintCountOfPrice = totalInfoMap.getMaxPrintCountOfPrice();
            int MaxPrintCountOfAmount = totalInfoMap.getMaxPrintCountOfAmount();
            printer.printText(String.format("%s %s %s %s",
                    PrintUtils.padRight("品项", MaxPrintCountOfName),
                    PrintUtils.padLeft("数量", MaxPrintCountOfCount),
                    PrintUtils.padLeft("单价", MaxPrintCountOfPrice),
                    PrintUtils.padLeft("金额", MaxPrintCountOfAmount)));
            // Walks category → unit → price in first-added order, giving one printed row per price
            // node.
            for (TotalInfo4Belong totalInfoMap4Belong : totalInfoMap.getBelongInfoList()) { // 品项1    1+1    1000  100.00
                for (TotalInfo4Unit totalInfoMap4Unit : totalInfoMap4Belong.mUnitNameAndInfoMap.values()) {
                    for (TotalInfo4Price totalInfoMap4Price : totalInfoMap4Unit.mPriceAndInfoMap.values()) {
                        // Skips price nodes whose net count is zero or below, e.g. after adding +2
                        // and then -2.
                        if (totalInfoMap4Price.getTotalCount() <= 0) continue;
                        if (PrintUtils.getPrintCount(totalInfoMap4Belong.getBelongName()) > MaxPrintCountOfName) { // 品项名过长时单独占一行
                            // The name goes on its own line, then the figures follow under a blank
                            // name column so the columns stay aligned.
                            printer.printText(totalInfoMap4Belong.getBelongName());
                            printer.printText(String.format("%s %s %s %s",
                                    PrintUtils.padRight("", MaxPrintCountOfName),
                                    PrintUtils.padLeft(totalInfoMap4Price.getTotalCount() + totalInfoMap4Unit.getUnitName(), MaxPrintCountOfCount),
                                    PrintUtils.padLeft(totalInfoMap4Price.getPriceText(), MaxPrintCountOfPrice),
                                    PrintUtils.padLeft(totalInfoMap4Price.getTotalAmountText(), MaxPrintCountOfAmount)
                            ));
                        } else {
                            printer.printText(String.format("%s %s %s %s",
                                    PrintUtils.padRight(totalInfoMap4Belong.getBelongName(), MaxPrintCountOfName),
                                    PrintUtils.padLeft(totalInfoMap4Price.getTotalCount() + totalInfoMap4Unit.getUnitName(), MaxPrintCountOfCount),
                                    PrintUtils.padLeft(totalInfoMap4Price.getPriceText(), MaxPrintCountOfPrice),
                                    PrintUtils.padLeft(totalInfoMap4Price.getTotalAmountText(), MaxPrintCountOfAmount)
                            ));
                        }
                    }
                }
            }
            // Ends the block with the use type's unit subtotal on the left and its total amount on
            // the right.
            printer.printText(printTemplate.padLeftAndRight("小计数量:" + totalInfoMap.getTotalCountDisplayStringByUnitName(), "金额:" + totalInfoMap.getTotalAmountText()));
        }
    }

    /**
     * One use type's subtree. Every descendant node holds a reference to it, so adds anywhere
     * below update its column widths, unit totals and total amount.
     */
    public static class TotalInfo4UseType {
        private final String UseTypeName;
        private final Map<String, TotalInfo4Belong> mBelongNameAndInfoMap = new LinkedHashMap<>();
        private final Map<String, Integer> mUnitNameAndTotalCountMap = new HashMap<>();
        private int MaxPrintCountOfCount = 0;
        private int MaxPrintCountOfPrice = 0;
        private int MaxPrintCountOfAmount = 0;
        /**
         * Grows by each added line's price × count, through add2TotalAmount.
         */
        private BigDecimal mTotalAmount = BigDecimal.ZERO;

        public TotalInfo4UseType(String useTypeName) {
            UseTypeName = useTypeName;
        }

        public void add2TotalAmount(BigDecimal singleAmount) {
            mTotalAmount = mTotalAmount.add(singleAmount);
        }

        /**
         * Non-positive counts are not recorded, so this unit total only ever grows.
         */
        public void addCountGroupByUnitName(String unitName, int count) {
            if(count<=0) return;
            Integer totalCount = mUnitNameAndTotalCountMap.get(unitName);
            if (totalCount == null) totalCount = 0;
            mUnitNameAndTotalCountMap.put(unitName, totalCount + count);
        }

        public Collection<TotalInfo4Belong> getBelongInfoList() {
            return mBelongNameAndInfoMap.values();
        }

        public TotalInfo4Belong getByBelongName(String productBelongName) {
            TotalInfo4Belong totalInfoMap = mBelongNameAndInfoMap.get(productBelongName);
            if (totalInfoMap == null)
                mBelongNameAndInfoMap.put(productBelongName, totalInfoMap = new TotalInfo4Belong(this, productBelongName));
            return totalInfoMap;
        }

        public int getMaxPrintCountOfAmount() {
            return MaxPrintCountOfAmount;
        }

        public void setMaxPrintCountOfAmount(int maxPrintCountOfAmount) {
            // Never narrower than the header "金额".
            this.MaxPrintCountOfAmount = Math.max(maxPrintCountOfAmount, PrintUtils.getPrintCount("金额"));
        }

        public int getMaxPrintCountOfCount() {
            return MaxPrintCountOfCount;
        }

        public void setMaxPrintCountOfCount(int maxPrintCountOfCount) {
            // Never narrower than the header "数量".
            this.MaxPrintCountOfCount = Math.max(maxPrintCountOfCount, PrintUtils.getPrintCount("数量"));
        }

        /**
         * Takes what is left for the name after the other columns. A 32-character line with widths
         * 6, 6 and 8 and 3 reserved leaves 32-6-6-8-3 = 9.
         */
        public int getMaxPrintCountOfName(VSfaBasePrintTemplate printTemplate, int extraReservedCount) {
            return printTemplate.getMaxCountOfPrintableChars() - getMaxPrintCountOfCount() - getMaxPrintCountOfPrice() - getMaxPrintCountOfAmount() - extraReservedCount;
        }

        public int getMaxPrintCountOfPrice() {
            return MaxPrintCountOfPrice;
        }

        public void setMaxPrintCountOfPrice(int maxPrintCountOfPrice) {
            // Never narrower than the header "单价".
            this.MaxPrintCountOfPrice = Math.max(maxPrintCountOfPrice, PrintUtils.getPrintCount("单价"));
        }

        public String getTotalAmountText() {
            return NumberUtils.getPrice(mTotalAmount);
        }

        /**
         * Turns the per-unit totals into text through ProductUnit, then into a plain String.
         */
        public String getTotalCountDisplayStringByUnitName() {
            return String.valueOf(ProductUnit.getTotalUnitAndCountDisplayText(mUnitNameAndTotalCountMap, ""));
        }

        public String getUseTypeName() {
            return UseTypeName;
        }

        public boolean isEmpty() {
            return mBelongNameAndInfoMap.isEmpty();
        }
    }

    /**
     * Category node. It hands its owning use type down to each unit node it creates.
     */
    public static class TotalInfo4Belong {
        private final String BelongName;
        private final Map<String, TotalInfo4Unit> mUnitNameAndInfoMap = new LinkedHashMap<>();
        private final transient TotalInfo4UseType mTotalInfo4UseType;

        public TotalInfo4Belong(TotalInfo4UseType totalInfo4UseType, String belongName) {
            BelongName = belongName;
            mTotalInfo4UseType = totalInfo4UseType;
        }

        public String getBelongName() {
            return BelongName;
        }

        public TotalInfo4Unit getByUnitName(String unitName) {
            TotalInfo4Unit totalInfoMap = mUnitNameAndInfoMap.get(unitName);
            if (totalInfoMap == null)
                mUnitNameAndInfoMap.put(unitName, totalInfoMap = new TotalInfo4Unit(mTotalInfo4UseType, unitName));
            return totalInfoMap;
        }
    }

    /**
     * Unit node. Price keys are BigDecimal, whose equals compares scale too, so 1.0 and 1.00 make
     * separate price rows.
     */
    public static class TotalInfo4Unit {
        private final String UnitName;
        private final Map<BigDecimal, TotalInfo4Price> mPriceAndInfoMap = new LinkedHashMap<>();
        private final transient TotalInfo4UseType mTotalInfo4UseType;

        public TotalInfo4Unit(TotalInfo4UseType totalInfo4UseType, String unitName) {
            mTotalInfo4UseType = totalInfo4UseType;
            UnitName = unitName;
        }

        public TotalInfo4Price getByPrice(BigDecimal price) {
            TotalInfo4Price totalInfoMap = mPriceAndInfoMap.get(price);
            if (totalInfoMap == null)
                mPriceAndInfoMap.put(price, totalInfoMap = new TotalInfo4Price(mTotalInfo4UseType, this, price));
            return totalInfoMap;
        }

        public String getUnitName() {
            return UnitName;
        }
    }

    /**
     * Leaf holding the running count for one use type, category, unit and price. It keeps the
     * owner's column widths and total amount in step.
     */
    public static class TotalInfo4Price {
        private final BigDecimal Price;
        private final String PriceText;
        private final transient TotalInfo4UseType mTotalInfo4UseType;
        private final transient TotalInfo4Unit mTotalInfo4Unit;
        private int mTotalCount;
        private String mTotalAmountText;

        public TotalInfo4Price(TotalInfo4UseType totalInfo4UseType, TotalInfo4Unit totalInfo4Unit, BigDecimal price) {
            mTotalInfo4Unit = totalInfo4Unit;
            Price = price;
            PriceText = NumberUtils.getPrice(price);
            mTotalInfo4UseType = totalInfo4UseType;
            // A new price node widens the owner's price column whenever its formatted text is
            // longer.
            mTotalInfo4UseType.setMaxPrintCountOfPrice(Math.max(mTotalInfo4UseType.getMaxPrintCountOfPrice(), PrintUtils.getPrintCount(PriceText)));
        }

        /**
         * Accumulates the count and refreshes the owner's unit total, the count column width, this
         * row's amount text and the owner's total amount. The count column width is measured on
         * count plus unit name.
         */
        public void add2TotalCount(int count) {
            mTotalCount += count;
            mTotalInfo4UseType.addCountGroupByUnitName(mTotalInfo4Unit.getUnitName(), count);
            mTotalInfo4UseType.setMaxPrintCountOfCount(Math.max(mTotalInfo4UseType.getMaxPrintCountOfCount(), PrintUtils.getPrintCount(mTotalCount + mTotalInfo4Unit.getUnitName())));
            // The row amount is always recomputed from the full count. Price 12.5 with adds of 2
            // then 3 gives 25, then 62.5.
            BigDecimal newTotalAmount = Price.multiply(BigDecimal.valueOf(mTotalCount));
            mTotalAmountText = NumberUtils.getPrice(newTotalAmount);
            // Adds only the change, Price × new total minus Price × old total, which equals Price
            // × count. In the example the owner's total grows by 25, then by 37.5.
            mTotalInfo4UseType.add2TotalAmount(newTotalAmount.subtract(Price.multiply(BigDecimal.valueOf(mTotalCount-count))));

            mTotalInfo4UseType.setMaxPrintCountOfAmount(Math.max(mTotalInfo4UseType.getMaxPrintCountOfAmount(), PrintUtils.getPrintCount(mTotalAmountText)));
        }

        public String getPriceText() {
            return PriceText;
        }

        public String getTotalAmountText() {
            return mTotalAmountText;
        }

        public int getTotalCount() {
            return mTotalCount;
        }
    }

    /**
     * One popup row: the category name, its styled unit counts and its formatted amount.
     */
    public static class TotalInfo {
        private CharSequence mName;
        private CharSequence mCount;
        private CharSequence mAmount;

        public CharSequence getAmount() {
            return mAmount;
        }

        public void setAmount(CharSequence amount) {
            mAmount = amount;
        }

        public CharSequence getCount() {
            return mCount;
        }

        public void setCount(CharSequence count) {
            mCount = count;
        }

        public CharSequence getName() {
            return mName;
        }

        public void setName(CharSequence name) {
            mName = name;
        }
    }
}
