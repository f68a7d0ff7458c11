/*
 * Print-width helpers for text-only receipts. Width is counted in half-width units, and text is
 * padded with spaces to fill fixed-width columns or the two halves of a line. getPrintCount
 * underlies every other method, so all padding works in print units rather than in char counts.
 */
package net.fentalio.framework.printer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.utils.TextUtils;

public class PrintUtils
{

    public PrintUtils()
    {
    }

    /**
     * The Small font gives 72 units per line; every other PrintFontHeight gives 48.
     */
    public static int getOneLineMaxCount(PrintFontHeight fontHeight)
    {
        switch (fontHeight){
            case Small:
                return  72;
            default:
                return 48;
        }
    }

    /**
     * 半角字符(ASCII)按1个宽度计数，其它字符(如汉字、全角符号)按2个宽度计数
     */
    public static final int getPrintCount(@Nullable String text)
    {
        char[] charArray = TextUtils.valueOfNoNull(text).toCharArray();
        int count = 0;
        for (char c : charArray)
        {
            // c / 128 == 0 holds only for chars below 128. Example: "a中" counts 1 + 2 = 3.
            if (Character.valueOf(c).charValue() / 128 == 0) {
                count++;
            } else {
                count = count + 2;
            }
        }
        return count;
    }

    /**
     * 将两段文本分别放在一行(48宽度)的左右两半中
     */
    public static String getPrintText(@Nullable String leftText, @Nullable String rightText)
    {
        // Null sides become empty, and each half of the line is 24 units wide. When both sides
        // reach 24, they are joined with one space and the line runs past 48.
        if (leftText == null) leftText = "";
        if (rightText == null) rightText = "";
        if (getPrintCount(leftText) >= 24 && getPrintCount(rightText) >= 24)
        {
            return leftText + " " + rightText;
        }
        if (getPrintCount(leftText) > 24 && getPrintCount(rightText) < 24)
        {
            // offset is how far the left text runs past 24. Example: left 30 and right 10 give
            // offset 6, so the right text is padded to 18 and the line is 48 wide.
            int offset = -(24 - getPrintCount(leftText));
            return leftText + (getPrintCount(leftText) + getPrintCount(rightText) >= 48
                    ? padLeft(" " + rightText, 24 - offset)
                    : padLeft(rightText, 24 - offset));
        }
        if (getPrintCount(leftText) < 24 && getPrintCount(rightText) > 24)
        {
            int offset = -(24 - getPrintCount(rightText));
            // The centring stops one unit before the right text, so a space always parts them.
            int leftPadding = Math.min((24 - getPrintCount(leftText)) / 2, 24 - offset - getPrintCount(leftText) - 1);
            String paddedLeft = padLeft(leftText, getPrintCount(leftText) + leftPadding);
            // padRight adds nothing to text already at its target, so the extra space is what
            // parts the halves when together they fill the line.
            return (getPrintCount(leftText) + getPrintCount(rightText) >= 48
                    ? padRight(paddedLeft + " ", 24 - offset)
                    : padRight(paddedLeft, 24 - offset)) + rightText;
        }
        // The remaining cases centre each text in its own half. Example: left "abc" (3) gets 10
        // spaces on each side, making 23 units, and right "xy" (2) gets 11 leading spaces. Odd
        // remainders are dropped, so the line can be shorter than 48.
        int leftPadding = (24 - getPrintCount(leftText)) / 2;
        String paddedLeft = padLeft(leftText, getPrintCount(leftText) + leftPadding);
        String centeredLeft = padRight(paddedLeft, getPrintCount(paddedLeft) + leftPadding);
        int rightPadding = (24 - getPrintCount(rightText)) / 2;
        return centeredLeft + padLeft(rightText, getPrintCount(rightText) + rightPadding);
    }

    /**
     * @param length 目标打印宽度(半角字符数)
     */
    public static final String padLeft(@Nullable String text, int length)
    {
        if (text == null) text = "";
        int originalLength = getPrintCount(text);
        StringBuilder builder = new StringBuilder(text);
        // Inserts spaces at the front until the print width reaches length; text already at or
        // past length is returned unchanged and never cut.
        while (originalLength < length){
            builder.insert(0, " ");
            originalLength++;
        }
        return builder.toString();
    }

    /**
     * 返回两端对齐后的文本
     * @param fixedText 左侧内容
     * @param customizeText 靠右对齐的内容
     */
    public static String padLeftAndRight(@NonNull String fixedText, @NonNull String customizeText, int paperType) {
        // Example: 58 mm paper (32 units) and fixedText "Total:" (6 units) pad customizeText to 26
        // units, so it ends at the right edge.
        return fixedText + PrintUtils.padLeft(customizeText, PrintUtils.getMaxCountOfPrintableChars(paperType) - PrintUtils.getPrintCount(fixedText));
    }

    public static String padLeftCenterRight(@NonNull String leftColumn, @NonNull String centerColumn, @NonNull String rightColumn, int paperType) {
        int centerColumnLength = PrintUtils.getPrintCount(centerColumn);
        // The left column gets half of the space left after the centre, and the right column gets
        // the rest. Example: 48 units with a centre 11 wide gives left 18 and right 48-18-11 = 19.
        int leftRightLength  = (PrintUtils.getMaxCountOfPrintableChars(paperType) - centerColumnLength)/2;
        return PrintUtils.padRight(leftColumn,  leftRightLength) + centerColumn + PrintUtils.padLeft(rightColumn, PrintUtils.getMaxCountOfPrintableChars(paperType) - leftRightLength - centerColumnLength);
    }

    /**
     * @param length 目标打印宽度(半角字符数)
     */
    public static final String padRight(@Nullable String text, int length)
    {
        if (text == null) text = "";
        int originalLength = getPrintCount(text);
        StringBuilder builder = new StringBuilder(text);
        // Appends spaces until the print width reaches length; never truncates.
        while (originalLength < length){
            builder.append(" ");
            originalLength++;
        }
        return builder.toString();
    }

    /**
     * 58mm纸宽每行可打印32个半角字符，其它纸宽按48个
     */
    public static int getMaxCountOfPrintableChars(int paperType){
        return paperType == 58 ? 32 : 48;
    }
}
