/*
 * Holds one table row of display values: a head row and a foot row come from the static factories,
 * and body rows are filled through the setters. Values are stored as given and formatted only when
 * read. The foot row's m本次得分 is the sum over the body rows. The two difference getters subtract
 * the standard value from the current value and wrap the result in green font markup when it is
 * positive, or red when it is zero or negative.
 */
package net.fentalio.vsfa.v126v.must_sell;

import android.text.Html;

import androidx.annotation.NonNull;

import java.math.BigDecimal;
import java.util.List;

import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.Utils;

public class MustSellItemStandard4TableRowVM {
    private boolean isTheHeadLine;
    private boolean isTheFootLine;
    private CharSequence m项目名称;
    private String mItemCode;

    /**
     * These hold the raw text passed to the setters; the getters format it on each read, so
     * callers may pass unformatted numbers.
     */
    private CharSequence m标准得分;
    private CharSequence m标准数量;
    private CharSequence m本次得分;
    private CharSequence m本次数量;
    public static MustSellItemStandard4TableRowVM newHeadLine(){
        MustSellItemStandard4TableRowVM obj = new MustSellItemStandard4TableRowVM();
        obj.isTheHeadLine=true;
        return  obj;
    }
    /**
     * Sums what get本次得分 returns for each row, which is already passed through getRoundPoint with
     * zero places, so formatted values are added rather than raw ones. An empty list gives a foot
     * row built from BigDecimal.ZERO.
     */
    public static MustSellItemStandard4TableRowVM newFootLine(@NonNull List<MustSellItemStandard4TableRowVM> list){
        BigDecimal sum总本次得分= BigDecimal.ZERO;
        for (MustSellItemStandard4TableRowVM item :list) {
            sum总本次得分 = sum总本次得分.add(Utils.obj2BigDecimal(item.get本次得分()));
        }

        MustSellItemStandard4TableRowVM obj = new MustSellItemStandard4TableRowVM();
        obj.isTheFootLine=true;
        obj.set本次得分(NumberFormatUtils_getScore(sum总本次得分));
        return  obj;
    }
    private static CharSequence NumberFormatUtils_getScore(Object obj_score) {
        return NumberFormatUtils.getRoundPoint(obj_score,0);
    }
    public String getItemCode() {
        return mItemCode;
    }

    public void setItemCode(String itemCode) {
        mItemCode = itemCode;
    }

    /**
     * With m本次得分 8 and m标准得分 10, b3 is -2 and is shown in red. Only a strictly positive difference
     * turns green, so an exact match of 0 is also red. Html.fromHtml turns the font tag into
     * styled text.
     */
    public CharSequence get差异得分(){
        BigDecimal b1 = Utils.obj2BigDecimal(m本次得分);
        BigDecimal b2 = Utils.obj2BigDecimal(m标准得分);
        BigDecimal b3 = b1.subtract(b2);
        if(b3.compareTo(BigDecimal.ZERO)>0)
            return Html.fromHtml(String.format("<font color=\"green\">%s</font>",NumberFormatUtils_getScore(b3)));
        else {
            return Html.fromHtml(String.format("<font color=\"red\">%s</font>",NumberFormatUtils_getScore(b3)));
        }
    }
    /**
     * Works like get差异得分 on the quantity fields, except the difference is formatted with getInt
     * instead of the zero-place score format.
     */
    public CharSequence get差异数量(){
        BigDecimal b1 = Utils.obj2BigDecimal(m本次数量);
        BigDecimal b2 = Utils.obj2BigDecimal(m标准数量);
        BigDecimal b3 = b1.subtract(b2);
        if(b3.compareTo(BigDecimal.ZERO)>0)
            return Html.fromHtml(String.format("<font color=\"green\">%s</font>",NumberFormatUtils.getInt(b3)));
        else {
            return Html.fromHtml(String.format("<font color=\"red\">%s</font>",NumberFormatUtils.getInt(b3)));
        }
    }


    public CharSequence get本次得分() {
        return NumberFormatUtils_getScore(m本次得分);
    }
    public void set标准数量(CharSequence m标准数量) {
        this.m标准数量 = m标准数量;
    }
    public void set标准得分(CharSequence m标准得分) {
        this.m标准得分 = m标准得分;
    }
    public void set本次得分(CharSequence m本次得分) {
        this.m本次得分 = m本次得分;
    }

    /**
     * Item code "01" shows the current quantity as an integer; every other code, including a null
     * one, uses getRoundPoint with one place.
     */
    public CharSequence get本次数量() {
        if("01".equals(this.getItemCode()))
            return NumberFormatUtils.getInt(m本次数量);
        return NumberFormatUtils.getRoundPoint(m本次数量,1);
    }
    public void set本次数量(CharSequence m本次数量) {
        this.m本次数量 = m本次数量;
    }

    public CharSequence get标准数量() {
        return NumberFormatUtils.getInt(m标准数量);
    }

    public CharSequence get项目名称() {
        return m项目名称;
    }
    public void set项目名称(CharSequence m项目名称) {
        this.m项目名称 = m项目名称;
    }

    public boolean isTheFootLine() {
        return isTheFootLine;
    }

    public boolean isTheHeadLine() {
        return isTheHeadLine;
    }


}
