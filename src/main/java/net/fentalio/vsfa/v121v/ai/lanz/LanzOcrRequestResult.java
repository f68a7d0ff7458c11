/*
 * Models the OCR service's response and turns its list of detected SKUs into an AI_OCR_Result. The
 * status checks tell the caller whether to fail, poll again or report that nothing was found.
 * convertAI_OCR_RequestResult2AI_OCR_Result then either counts SKUs or maps them to indicator item
 * values, depending on the OCR type.
 */
package net.fentalio.vsfa.v121v.ai.lanz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.MS432_AIOCRItemMapEntity;

public class LanzOcrRequestResult
{
    public int code;//200:OK
    public String msg;
    public transient String JSON;

    public LanzOcrRequestResultParameters data;

    /**
     * True for any code other than 200 or a missing data block; the other two checks return false
     * when data is null.
     */
    public boolean isHadError()
    {
        return this.code != 200 || this.data == null;
    }

    /**
     * 是否需要等待识别完成，稍后重新获取
     * @return true 是需要等待识别
     */
    public boolean isNeedWaiting()
    {
        return this.data != null && this.data.status == 1;
    }

    /**
     * 未识别到任何东西
     */
    public boolean isNoResult()
    {
        // Status 2 counts as empty when the SKU list is null or has no entries.
        return this.data != null && this.data.status == 2 &&
                (this.data.skuList == null || this.data.skuList.isEmpty());
    }

    public LanzOcrRequestResultImageError[] getImageErrList()
    {
        //TODO:未实现
        return new LanzOcrRequestResultImageError[0];
    }

    /**
     * Fills the given result, or a new one when null, and returns it. data and its skuList must be
     * non-null. Types other than 2 and 6 leave the result unchanged.
     */
    public static AI_OCR_Result convertAI_OCR_RequestResult2AI_OCR_Result(int aiOcrType, LanzOcrRequestResult aiOcrRequestResult, AI_OCR_Result aiOcrResult)
    {
        DebugInfoBuilder debugInfoBuilder = new DebugInfoBuilder();
        if(aiOcrResult == null)
        {
            aiOcrResult = new AI_OCR_Result(aiOcrType);
        }
        for(LanzOcrRequestResultSkuInfo skuInfo : aiOcrRequestResult.data.skuList)
        {
            if(aiOcrType == 2)
            {//按识别到的商品ID累加数量
                // Reads the stored count for the SKU id, adds one and writes it back, so each
                // detection raises that id's count by one.
                aiOcrResult.putString(2, TextUtils.valueOfNoNull(skuInfo.skuId), String.valueOf(Utils.obj2int(aiOcrResult.getString(skuInfo.skuId)) + 1));
            }
            else if(aiOcrType == 6)
            {//识别到的商品ID，转换为已映射的指标项名称和值
                KeyValueEntity nameAndValueKeyValue = MS432_AIOCRItemMapEntity.DAO.getCPRItemNameAndValueByProductNumber(skuInfo.skuId);
                // SKUs with no mapping are skipped and collected for a single warning after the
                // loop.
                if(nameAndValueKeyValue == null)
                {
                    debugInfoBuilder.append(skuInfo.skuId, "|", skuInfo.skuName, "|", "无法通过MS432获取其映射的指标项名称和值\n");
                    continue;
                }
                String cprItemId = nameAndValueKeyValue.getKey();
                String cprItemValueIndex = nameAndValueKeyValue.getValue();

                String oldValue = aiOcrResult.getString(cprItemId);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(oldValue))
                {
                    aiOcrResult.putString(6, cprItemId, cprItemValueIndex);
                }
                else
                {
                    // The item's value is a comma-joined set of indices: old "1,3" plus "3" stays
                    // "1,3", while plus "2" it becomes "1,3,2".
                    List<String> oldValueList = new ArrayList<>(Arrays.asList(TextUtils.fastSplit(',', oldValue)));
                    if(!oldValueList.contains(cprItemValueIndex))
                    {
                        oldValueList.add(cprItemValueIndex);
                    }
                    aiOcrResult.putString(6, cprItemId, android.text.TextUtils.join(",", oldValueList));
                }
            }
        }
        if(debugInfoBuilder.length() > 0)
        {
            LogEx.w("解析识别结果", "部分数据有问题", debugInfoBuilder);
        }
        return aiOcrResult;
    }
}
