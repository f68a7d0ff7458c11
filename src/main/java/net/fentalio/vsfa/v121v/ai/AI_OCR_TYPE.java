/*
 * Integer codes for the AI OCR business types. The IntDef lets lint check that annotated int
 * parameters take only one of these values; source retention means nothing survives at runtime.
 * VisitState appends these numbers to stored keys, so renumbering a constant leaves earlier stored
 * data under the old key.
 */
package net.fentalio.vsfa.v121v.ai;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntDef({AI_OCR_TYPE.TYPE_0_ALL, AI_OCR_TYPE.TYPE_10_割箱, AI_OCR_TYPE.TYPE_11_整箱绑赠, AI_OCR_TYPE.TYPE_12_整包绑赠
    , AI_OCR_TYPE.TYPE_13_广宣价签, AI_OCR_TYPE.TYPE_14_造店, AI_OCR_TYPE.TYPE_15_库存, AI_OCR_TYPE.TYPE_16_必销
    , AI_OCR_TYPE.TYPE_17_价签, AI_OCR_TYPE.TYPE_18_促销, AI_OCR_TYPE.TYPE_19_上架率
    , AI_OCR_TYPE.TYPE_20_压仓照, AI_OCR_TYPE.TYPE_21_面粉
    , AI_OCR_TYPE.TYPE_6_CPR, AI_OCR_TYPE.TYPE_7_TECHEN, AI_OCR_TYPE.TYPE_8_堆箱, AI_OCR_TYPE.TYPE_9_堆头
    , AI_OCR_TYPE.TYPE_1_VISIT, AI_OCR_TYPE.TYPE_2_ORDER, AI_OCR_TYPE.TYPE_6_CPR_1})
public @interface AI_OCR_TYPE
{
    int TYPE_0_ALL = 0;//全部任务
    int TYPE_1_VISIT = 1;
    int TYPE_20_压仓照 = 20;
    int TYPE_10_割箱 = 10;
    int TYPE_2_ORDER = 2;
    int TYPE_14_造店 = 14;
    int TYPE_6_CPR = 6;
    // 61 is a separate value from TYPE_6_CPR, so it does not get CPR's unsuffixed-key handling.
    int TYPE_6_CPR_1 = 61;
    int TYPE_9_堆头 = 9;
    int TYPE_8_堆箱 = 8;
    int TYPE_7_TECHEN = 7;
    int TYPE_11_整箱绑赠 = 11;
    int TYPE_12_整包绑赠 = 12;
    int TYPE_13_广宣价签 = 13;
    int TYPE_15_库存 = 15;
    int TYPE_16_必销 = 16;
    int TYPE_17_价签 = 17;
    int TYPE_18_促销 = 18;
    int TYPE_19_上架率 = 19;
    int TYPE_21_面粉 = 21;
}
