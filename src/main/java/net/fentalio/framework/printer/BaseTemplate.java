package net.fentalio.framework.printer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 打印模板基类：保存纸宽(PrintHelper在打印前按蓝牙设置写入)，并按纸宽提供排版方法
 */
public abstract class BaseTemplate implements IPrintTemplate {
    /**
     * 纸宽(mm)，未设置时按80
     */
    private int mPaperType = 80;

    @Override
    public int getPaperType() {
        return mPaperType;
    }

    public void setPaperType(int paperType) {
        mPaperType = paperType;
    }

    /**
     * 当前纸宽每行可打印的半角字符数
     */
    public int getMaxCountOfPrintableChars() {
        return PrintUtils.getMaxCountOfPrintableChars(getPaperType());
    }

    public int getPrintCount(@Nullable String text) {
        return PrintUtils.getPrintCount(text);
    }

    public String padLeft(@Nullable String text, int length) {
        return PrintUtils.padLeft(text, length);
    }

    public String padRight(@Nullable String text, int length) {
        return PrintUtils.padRight(text, length);
    }

    /**
     * 左侧文字靠左，右侧文字靠右，占满一行
     */
    public String padLeftAndRight(@NonNull String fixedText, @NonNull String customizeText) {
        return PrintUtils.padLeftAndRight(fixedText, customizeText, getPaperType());
    }

    public String padLeftCenterRight(@NonNull String leftColumn, @NonNull String centerColumn, @NonNull String rightColumn) {
        return PrintUtils.padLeftCenterRight(leftColumn, centerColumn, rightColumn, getPaperType());
    }
}
