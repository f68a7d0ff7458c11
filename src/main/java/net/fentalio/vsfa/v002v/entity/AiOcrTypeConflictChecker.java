/*
 * Decides, before a visit starts, whether the AI-enabled capture items under the visit's work step
 * group use more than one recognition type, and then either runs the caller's continuation or
 * shows a warning. checkBeforeVisit drives the flow: it resolves the step group through
 * getWorkStepGroupId, loads the matching ItemData JSON rows, and turns each row into an AiItemInfo
 * with parseAiItemInfo and parseAiOcrTypeStrictly. It then groups the items by type and formats
 * the groups for the message. Types in EXCLUDED_TYPES and unparsable items are dropped before
 * grouping. Main-server switches decide whether the check runs, whether a dialog may be shown, and
 * whether a conflict blocks the visit.
 */
package net.fentalio.vsfa.v002v.entity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaI18N;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AI识别类型冲突检测。
 *
 * <p>检测拜访所用工作模板对应的工作步骤组下配置的AI识别指标项，如果存在多于一种ItemData内的AiOcrType(排除0/1/2),
 * 则提示用户。
 *
 * <p>注意: 本类只做冲突检测与提示，不做兼容映射或自动识别类型。
 */
public class AiOcrTypeConflictChecker
{
    public static final String TAG = "AiOcrTypeConflictChecker";

    /**
     * Main-server switch keys read by checkBeforeVisit. The first defaults to true and allows the
     * dialog. The second defaults to false and, when true, turns a conflict into a blocked visit.
     */
    public static final String CM01_KEY_SHOW_PROMPT = "AiOcrTypeConflict.ShowPrompt";
    public static final String CM01_KEY_DENY_VISIT = "AiOcrTypeConflict.DenyVisit";

    /**
     * Sentinel returned by parseAiOcrTypeStrictly for any unusable value, so a stored AiOcrType
     * equal to Integer.MIN_VALUE is dropped the same way.
     */
    public static final int AI_OCR_TYPE_INVALID = Integer.MIN_VALUE;
    /**
     * Filled once in the static block below. An item whose parsed type is in this set is skipped
     * before grouping, so 0, 1 and 2 never count toward the number of distinct types.
     */
    public static final Set<Integer> EXCLUDED_TYPES = new LinkedHashSet<>();//排除在检测范围之外的类型
    static
    {
        EXCLUDED_TYPES.add(0);
        EXCLUDED_TYPES.add(1);
        EXCLUDED_TYPES.add(2);
    }

    /**
     * 功能说明:
     * 在进入拜访前进行检测。
     * 若存在多种AI识别类型，默认提示用户继续拜访或取消拜访。
     *
     * @param starter 弹窗展示所需的Activity启动器
     * @param workTemplateId 工作模板ID
     * @param customerId 客户ID
     * @param customerGroupIdByDown 下发的客户群ID
     * @param onOk 用户确认后继续执行进入拜访的回调
     */
    public static void checkBeforeVisit(AvoidOnActivityResultStarter starter, String workTemplateId, String customerId,
                                        String customerGroupIdByDown, final Runnable onOk)
    {
        // Set just before each direct onOk.run() in the try block, so that if onOk itself throws,
        // the catch below does not run it a second time.
        boolean okCalled = false;
        try
        {
            // When this switch is off, nothing is queried and the visit goes on at once.
            boolean isCheckEnabled = CM01_LesseeCM.getBoolOnlyFromMainServer("AiOcrTypeConflictChecker.Enable");
            if (!isCheckEnabled)
            {
                if (onOk != null)
                {
                    okCalled = true;
                    onOk.run();
                }
                return;
            }

            Map<Integer, List<AiItemInfo>> conflictInfo = getAiOcrTypeConflictInfo(workTemplateId, customerId, customerGroupIdByDown);
            // Fewer than two distinct kept types is not a conflict: items typed {6, 6} give one
            // key and pass, while {6, 7} give two keys and reach the warning. A null result means
            // no step group resolved or no rows matched.
            if (conflictInfo == null || conflictInfo.size() <= 1)
            {
                if (onOk != null)
                {
                    okCalled = true;
                    onOk.run();
                }
                return;
            }

            String conflictDetail = formatConflictInfo(conflictInfo);
            int typeCount = conflictInfo.size();

            LogEx.w(TAG, "检测到同一个工作模版下配置了多种AI识别类型,会导致数据存储混乱!",
                    "WorkTemplateID=", workTemplateId, "CustomerID=", customerId, "CustomerGroupIdByDown=", customerGroupIdByDown,
                    "AI识别类型数量=", typeCount, "冲突详情=", conflictDetail
            );

            // Read before the dialog decision because both branches below depend on it. Without a
            // dialog it chooses between a blocking toast and letting the visit go on; with a
            // dialog it chooses the buttons.
            final boolean denyVisit = CM01_LesseeCM.getBoolOnlyFromMainServer(CM01_KEY_DENY_VISIT, false);

            StringBuilder message = new StringBuilder();
            message.append(TextUtils.getString(R.string.info_AiOcrTypeConflict)).append("\n").append(conflictDetail);

            Context context = starter.getContext();
            boolean showPrompt = CM01_LesseeCM.getBoolOnlyFromMainServer(CM01_KEY_SHOW_PROMPT, true);
            // The dialog needs a live Activity, so the context counts only if
            // isUsableDialogContext accepts it; otherwise the switch-off and no-context cases are
            // handled alike.
            if (!showPrompt || !isUsableDialogContext(context))
            {
                LogEx.e(TAG, "本次无法弹窗提示用户!", "CM01设置了不提示=", !showPrompt,
                        CM01_KEY_SHOW_PROMPT, "拿不到可用于弹窗的Activity Context=", !isUsableDialogContext(context), "Context=", context,
                        "是否禁止拜访=", denyVisit,
                        "WorkTemplateID=", workTemplateId, "冲突详情=", conflictDetail
                );
                if(denyVisit)//因为CM01设置了禁止拜访,所以拿不到弹窗时依然拦截拜访
                {
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_AiOcrTypeConflict));
                    LogEx.w(TAG, "因为CM01设置了禁止拜访,所以拿不到弹窗时依然拦截拜访");
                }
                else
                {
                    if (onOk != null)
                    {
                        okCalled = true;
                        onOk.run();
                    }
                }
                return;
            }

            LogEx.w(TAG, "弹窗提示用户", "是否禁止拜访=", denyVisit);
            // When the visit is denied, neither a cancel listener nor a cancel label is passed,
            // and the continue button becomes an acknowledgement that does nothing.
            OnNoRepeatDialogClickListener onCancel = denyVisit ? null : new OnNoRepeatDialogClickListener()
            {
                @Override
                public void onClickEx(DialogInterface dialog, int which)
                {
                    //取消拜访，不做后续操作
                }
            };
            OnNoRepeatDialogClickListener onContinue = new OnNoRepeatDialogClickListener()
            {
                @Override
                public void onClickEx(DialogInterface dialog, int which)
                {
                    // denyVisit is final and captured, so a blocked visit stays blocked whichever
                    // button is pressed. okCalled is not touched here because this runs later,
                    // outside the try block.
                    if (!denyVisit)
                    {
                        if (onOk != null)
                        {
                            onOk.run();
                        }
                    }
                }
            };
            // On this path the method returns right after showing the box, and onOk can run only
            // later through onContinue.
            MessageUtils.showQuestionMessageBox(context, null, message,
                    denyVisit ? null : TextUtils.getString(R.string.info_CancelVisit),
                    onCancel, //如果禁止拜访,取消按钮不显示
                    VSfaI18N.getGlobalReplacedString(TextUtils.getString(denyVisit? R.string.label_got_it: R.string.b1019)), onContinue);
        }
        catch (Exception ex)
        {
            // Any exception from the switches, queries or JSON handling lets the visit go on,
            // unless onOk has already been called.
            LogEx.e(TAG, "AI识别类型冲突检测出现未知异常,本次放行",
                    "WorkTemplateID=", workTemplateId, "CustomerID=", customerId, ex);
            //异常时放行避免阻塞主流程
            if (onOk != null && !okCalled)
            {
                onOk.run();
            }
        }
    }

    /**
     * Returns null when no step group resolves or no rows match. Otherwise it returns a map from
     * AiOcrType to the items using it, which is empty if every item was excluded. Keys are kept in
     * the order types are first seen in the query result.
     */
    public static Map<Integer, List<AiItemInfo>> getAiOcrTypeConflictInfo(
            String workTemplateId,
            String customerId,
            String customerGroupIdByDown)
    {
        String workStepGroupId = getWorkStepGroupId(workTemplateId, customerId, customerGroupIdByDown);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(workStepGroupId))
        {
            LogEx.d(TAG, "解析不到工作步骤组,跳过AI识别类型冲突检测", "WorkTemplateID=", workTemplateId, "CustomerID=", customerId);
            return null;
        }

        //查询该工作步骤组下开启了AI的拍照指标项的ItemData
        String sql = "SELECT distinct CI.ItemData\n" +
                "FROM MS138_WorkStepGroup AS G\n" +
                "         INNER JOIN RS64_WorkStepGroupRelation AS RS64\n" +
                "                    ON RS64.IsDelete = 0\n" +
                "                        AND RS64.WorkStepGroupID = G.TID\n" +
                "         INNER JOIN MS139_WorkStep AS WS\n" +
                "                    ON WS.IsDelete = 0\n" +
                "                        AND WS.TID = RS64.WorkStepID\n" +
                "         INNER JOIN MS50_CPRItem AS CI\n" +
                "                    ON CI.IsDelete = 0\n" +
                "                        AND CI.IsEnabled = 1\n" +
                "                        AND CI.IsCapture = 1\n" +
                "                        AND CI.ControlTypeKey = '04'\n" +
                "                        AND CI.ItemData like '%\"EnableAI\":true%'\n" +
                "                        AND CI.ItemData like '%' || WS.WorkStepKey || '%'\n" +
                "WHERE G.IsDelete = 0\n" +
                "  AND G.TID = ?1";

        // The SQL keeps only enabled capture items with control type '04' whose ItemData text
        // contains both the exact substring "EnableAI":true and the work step key of a step linked
        // to the group. DISTINCT collapses identical ItemData strings, so two items with the same
        // JSON text count once.
        List<String> selectedItemDataList = DBHelper.getStringList(DBHelper.getCursorByArgs(sql, new String[]{workStepGroupId}));
        if (selectedItemDataList == null || selectedItemDataList.isEmpty())
        {
            return null;
        }

        Map<Integer, List<AiItemInfo>> aiOcrType2ItemDataMap = new LinkedHashMap<>();
        for (String itemData : selectedItemDataList)
        {
            // parseAiItemInfo returns null for blank, malformed, AI-disabled or untyped data, so
            // those rows are skipped along with the excluded types.
            AiItemInfo info = parseAiItemInfo(itemData);
            if (info == null || EXCLUDED_TYPES.contains(info.AiOcrType))
            {//排除的类型(包括无法识别和解析的)
                continue;
            }
            // Groups by boxed type, creating the list the first time a type appears.
            List<AiItemInfo> list = aiOcrType2ItemDataMap.get(info.AiOcrType);
            if (list == null)
            {
                //noinspection AutoBoxing
                aiOcrType2ItemDataMap.put(info.AiOcrType, list = new ArrayList<>());
            }
            list.add(info);
        }
        return aiOcrType2ItemDataMap;
    }

    /**
     * Builds one line per type: bullet, display name, slash, number, and then the distinct item
     * names in first-seen order joined by 、, if there are any. Example: {6: [A, A, B]} gives "·
     * CPR指标项识别/6 (A、B)" followed by a newline. The map must not be null.
     */
    public static String formatConflictInfo(Map<Integer, List<AiItemInfo>> aiOcrType2ItemDataMap)
    {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Integer, List<AiItemInfo>> entry : aiOcrType2ItemDataMap.entrySet())
        {
            builder.append("· ").append(getAiOcrTypeName(entry.getKey())).append("/").append(entry.getKey());
            List<String> itemNameList = new ArrayList<>();
            for (AiItemInfo info : entry.getValue())
            {
                // Skips repeated names so each appears once per type. Blank names were stored as
                // "" by parseAiItemInfo and are kept like any other name.
                if (!itemNameList.contains(info.ItemName))
                {
                    itemNameList.add(info.ItemName);
                }
            }
            if (!itemNameList.isEmpty())
            {
                builder.append(" (");
                for (int i = 0; i < itemNameList.size(); i++)
                {
                    if (i > 0)
                    {
                        builder.append("、");
                    }
                    builder.append(itemNameList.get(i));
                }
                builder.append(")");
            }
            builder.append("\n");
        }
        return builder.toString();
    }

    /**
     * Resolves the work step group through up to three lookups and returns the value of the first
     * row from the first lookup that yields rows. The order is customer group id (when one is
     * given), then customer, then the template default. Returns null when all three are empty.
     */
    public static String getWorkStepGroupId(String workTemplateId, String customerId, String customerGroupIdByDown)
    {
        //先尝试根据传入的customerGroupIdByDown找
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(customerGroupIdByDown))
        {
            // Skipped for a blank group id, so the customer lookup is tried instead.
            List<KeyValueEntity> matchList = DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(R.string.sql_get_rs65_and_ms138_id_by_group_id, new String[]{workTemplateId, customerGroupIdByDown}));
            if (matchList != null && !matchList.isEmpty())
            {
                return matchList.get(0).getValue();
            }
        }

        //再根据客户找
        List<KeyValueEntity> matchList = DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(R.string.sql_get_rs65_and_ms138_id, new String[]{workTemplateId, TextUtils.valueOfNoNull(customerId)}));
        if (matchList != null && !matchList.isEmpty())
        {
            return matchList.get(0).getValue();
        }

        //最后取默认配置
        List<KeyValueEntity> defaultList = DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(R.string.sql_get_rs65_and_ms138_id_by_default, new String[]{workTemplateId}));
        if (defaultList != null && !defaultList.isEmpty())
        {
            return defaultList.get(0).getValue();
        }
        return null;
    }

    /**
     * Returns false for null, for a non-Activity context (which is logged), and for an Activity
     * that is finishing. Only a live Activity is accepted for the dialog.
     */
    public static boolean isUsableDialogContext(Context context)
    {
        if (context == null)
        {
            return false;
        }
        if (!(context instanceof Activity))
        {
            LogEx.w(TAG, "Context不是Activity,无法弹窗", "Context=", context.getClass().getName());
            return false;
        }
        return !((Activity) context).isFinishing();
    }

    /**
     * Display label for a type in the conflict message. 61 has its own label separate from 6, and
     * any unlisted value falls to the unknown label.
     */
    public static String getAiOcrTypeName(int type)
    {
        switch (type)
        {
            case 6:
                return "CPR指标项识别";
            case 61:
                return "CPR指标项识别(特殊入口)";
            case 7:
                return "特殊陈列";
            case 8:
                return "堆箱";
            case 9:
                return "堆头";
            case 10:
                return "割箱";
            case 11:
                return "整箱绑赠";
            case 12:
                return "整包绑赠";
            case 13:
                return "广宣价签";
            case 14:
                return "造店";
            case 15:
                return "库存";
            case 16:
                return "必销";
            case 17:
                return "价签";
            case 18:
                return "促销";
            case 19:
                return "上架率";
            case 20:
                return "压仓照";
            case 21:
                return "面粉";
            default:
                return "未知类型";
        }
    }

    /**
     * Returns null, so the item is ignored, when the data is blank, is not valid JSON, has
     * EnableAI missing or not true, lacks an AiOcrType key, or has a type that
     * parseAiOcrTypeStrictly rejects. Otherwise it pairs the type with AiOcrFillCPRItemName, using
     * "" when that name is blank or absent.
     */
    public static AiItemInfo parseAiItemInfo(String itemData)
    {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(itemData))
        {
            return null;
        }
        try
        {
            JSONObject jsonObject = new JSONObject(itemData);
            // Rechecks the flag on the parsed JSON, because the SQL only matched it as text.
            if (!jsonObject.optBoolean("EnableAI", false))
            {
                return null;
            }
            if(!jsonObject.has("AiOcrType"))
            {
                LogEx.d(TAG, "该指标项开启了AI但是没有配置AiOcrType,已忽略", itemData);
                return null;
            }
            int aiOcrType = parseAiOcrTypeStrictly(jsonObject, itemData);
            if (aiOcrType == AI_OCR_TYPE_INVALID) return null;
            String itemName = jsonObject.optString("AiOcrFillCPRItemName", "");
            return new AiItemInfo(aiOcrType, TextUtils.isEmptyOrOnlyWhiteSpace(itemName) ? "" : itemName);
        } catch (JSONException e)
        {
            LogEx.w(TAG, "解析ItemData失败,已忽略该指标项", itemData, e);
            return null;
        }
    }

    /**
     * Accepts an integer, a string holding an integer after trimming, or another number with no
     * fractional part, and returns AI_OCR_TYPE_INVALID for anything else. Examples: 7 and " 7 "
     * give 7, and 7.0 gives 7, while "7.0", 7.5 and true are rejected.
     */
    public static int parseAiOcrTypeStrictly(JSONObject jsonObject, String itemData)
    {
        Object rawValue;
        try
        {
            rawValue = jsonObject.get("AiOcrType");
        } catch (JSONException e)
        {
            LogEx.w(TAG, "读取AiOcrType失败,已忽略该指标项", itemData, e);
            return AI_OCR_TYPE_INVALID;
        }

        // org.json yields Integer for small whole-number literals, so the common case ends here.
        if (rawValue instanceof Integer)
        {
            return (Integer) rawValue;
        }

        if (rawValue instanceof String)
        {
            String raw = ((String) rawValue).trim();
            try
            {
                return Integer.parseInt(raw);
            } catch (NumberFormatException e)
            {
                LogEx.e(TAG, "AiOcrType是字符串但无法解析为整数,已忽略该指标项", "AiOcrType=", rawValue, "ItemData=", itemData);
                return AI_OCR_TYPE_INVALID;
            }
        }

        //其它数字类型(如Double)只接受没有小数部分的值
        if (rawValue instanceof Number)
        {
            double asDouble = ((Number) rawValue).doubleValue();
            // Checks that the value is whole and finite: 8.0 passes and is cast to 8, while NaN
            // fails the equality with its floor and is rejected like 8.5.
            if (asDouble == Math.floor(asDouble) && !Double.isInfinite(asDouble))
            {
                return (int) asDouble;
            }
            LogEx.e(TAG, "AiOcrType是浮点数且带有小数部分,已忽略该指标项", "AiOcrType=", rawValue, "ItemData=", itemData);
            return AI_OCR_TYPE_INVALID;
        }

        // Reached for booleans, nested objects or arrays, and JSONObject.NULL.
        LogEx.e(TAG, "AiOcrType的类型非法,已忽略该指标项", "AiOcrType=", rawValue, "类型=", rawValue == null ? "null" : rawValue.getClass().getName(), "ItemData=", itemData);
        return AI_OCR_TYPE_INVALID;
    }

    /**
     * Immutable pair of a parsed type and the item name shown in the conflict message.
     */
    public static class AiItemInfo
    {
        public final int AiOcrType;
        public final String ItemName;

        public AiItemInfo(int aiOcrType, String itemName)
        {
            AiOcrType = aiOcrType;
            ItemName = itemName;
        }
    }
}
