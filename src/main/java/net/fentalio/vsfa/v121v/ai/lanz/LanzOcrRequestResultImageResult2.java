/*
 * Holds a Number string with its Count, plus a key constant.
 */
package net.fentalio.vsfa.v121v.ai.lanz;

public class LanzOcrRequestResultImageResult2 {

    public static final String KEY_STR_COUNT_WITH_UPPER_CASE_NUMBER = "AI_OCR_RESULT_COUNT";
    /**
     * 数字
     */
    String Number;
    int Count;
}
