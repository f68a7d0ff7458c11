/*
 * Holds the settings of one fee reduction method. Its list getters create an empty list on first
 * read so callers never get null, and flags stored as ints or strings are exposed as booleans.
 */
package net.fentalio.vsfa.v113v.fee;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;

/*
减免方式配置表
 */
public class MS175_FeeItemConfigEntity {
    public int RuleLevel;

    public List<RuleUnit> UnitRule;
    private int IsRepeatable;//是否可累计(分次结算)
    private int MaxEndDate_yyyyMMdd;//最晚结束时间

    /**
     * Once created, the returned list is the field itself, so items the caller adds stay in this
     * object.
     */
    @NonNull
    public List<String> getBindingFeeProductIdList() {
        if (FeeProduct == null){
            FeeProduct = new ArrayList<>();
        }
        return FeeProduct;
    }
    private List<String> FeeProduct;//费用项目ID
    @Nullable
    @Deprecated
    public Calendar getMaxEndDate() {
        // Zero or a negative value means no limit is configured, and null is returned without a
        // warning.
        if (MaxEndDate_yyyyMMdd <= 0){
            return null;
        }
        try {
            // Values at or below this threshold are treated as misconfigured: a warning is logged,
            // a toast shows the value, and null is returned instead of a date.
            if (MaxEndDate_yyyyMMdd <= 20191231){
                LogEx.w("协议的签订结束时间配置有误", "MaxEndDate_yyyyMMdd <= 20191231", "MaxEndDate_yyyyMMdd=", MaxEndDate_yyyyMMdd);
                ToastEx.show("MaxEndDate_yyyyMMdd配置有误:" + MaxEndDate_yyyyMMdd);
                return null;
            }
            // Above the threshold the int is read as yyyyMMdd; a value that cannot be parsed falls
            // to the catch and also gives null with a toast.
            return DateTimeUtils.parseAsCalendar("yyyyMMdd",String.valueOf(MaxEndDate_yyyyMMdd));
        } catch (ParseException e) {
            LogEx.w("协议的签订结束时间配置有误", "MaxEndDate_yyyyMMdd=", MaxEndDate_yyyyMMdd, e);
            ToastEx.show("MaxEndDate_yyyyMMdd配置有误:" + MaxEndDate_yyyyMMdd);
            return null;
        }
    }
    private String Ratio;//整箱独代金券/零箱独代金券
    @Nullable
    public String getRatio() {
        return Ratio;
    }

    public void setRatio(String ratio){
        Ratio = ratio;
    }

    @NonNull
    public List<Integer> getSpecialMonthList() {
        if (SpecialMonthList == null){
            SpecialMonthList = new ArrayList<>();
        }
        return SpecialMonthList;
    }

    public void setSpecialMonthList(@NonNull List<Integer> value) {
        SpecialMonthList = value;
    }
    private List<Integer> SpecialMonthList;

    private String IsNeedSelectPinXiang = "0";//是否按品项维度设费,是-1,否-0
    /**
     * True only when the string converts to 1; the default "0" makes it false.
     */
    public boolean isNeedSelectPinXiang(){
        return Utils.obj2int(IsNeedSelectPinXiang) == 1;
    }

    public boolean isRepeatable(){
        // Any value other than 1, including the default 0, counts as not repeatable.
        return IsRepeatable == 1;
    }

    @NonNull
    public List<RuleUnit> getUnitRule() {
        // UnitRule is public, so reading the field directly can still give null; this getter fills
        // it in first.
        if (UnitRule == null) {
            UnitRule = new ArrayList<>();
        }
        return UnitRule;
    }

    public static class RuleUnit{
        public RuleUnit(int seq, String unit, int digits, int minCount, int factor) {
            this.Seq = seq;
            this.Unit = unit;
            this.Digits = digits;
            this.MinCount = minCount;
            this.Factor = factor;
        }
        public int Seq;
        public String Unit;
        public int Digits;
        public int MinCount;
        public int Factor;
    }
}
