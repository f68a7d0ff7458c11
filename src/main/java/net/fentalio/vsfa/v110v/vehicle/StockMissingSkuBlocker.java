/*
 * Decides whether SKUs returned by a stock interface are unusable in the local product table and,
 * if so, blocks the page with a dialog that cannot be cancelled and whose only button finishes the
 * Activity. checkAndBlock copies the non-blank codes and asks probeLocalState for each SKU's local
 * state. It sets aside found SKUs of product type 03 or 06 and reports every other SKU as missing.
 * buildDetailText, buildDetailLine and buildStateText turn up to five of them into text shared by
 * the error log and the dialog, which is posted to the main thread through the shared static
 * handler.
 */
package net.fentalio.vsfa.v110v.vehicle;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity.MissingSkuLocalState;

/**
 * 库存数据缺失SKU阻断器
 *
 * 检测库存接口返回的 SKU 在本地产品表不存在/不可售卖时,弹出阻断 Dialog 并退出页面。
 *
 * 检测口径:
 * - 排除「03奖卡」「06竞品」两类本就不可售卖但仓库里本就存在的产品类型;
 * - 排除后若再无其他 SKU,视为正常情况,不阻断;
 * - 仅当剩余 SKU 在本地不存在/被停用/删除/非最小单位/类型不允许等,才阻断。
 *
 * 调用约束:
 * - 仅在 Activity 可用时弹出阻断 Dialog;
 * - 阻断 Dialog 不可取消,点击确认固定 finish() 当前页面。
 */
public class StockMissingSkuBlocker {
    /** 最多在 Dialog 中展示的缺失 SKU 数量,避免弹窗过长 */
    public static final int MAX_DISPLAY_SKU_COUNT = 5;

    /** 本类日志 Tag */
    public static final String TAG = "StockMissingSkuBlocker";

    /** 主线程 Handler,用于回到主线程弹出 Dialog */
    public static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * 检测 SKU 是否在本地产品表中存在/可售,若检测到异常则弹出阻断 Dialog 并退出页面(使用主库查询)
     *
     * @param activity             调用页面,用于承载弹框与退出页面
     * @param allSkuCodesCollection 解析到的 SKU 集合
     * @param stockSourceNameResId 库存数据来源简要名称
     * @return 是否触发了阻断
     */
    public static boolean checkAndBlock(Activity activity,
                                  Collection<String>allSkuCodesCollection,
                                  int stockSourceNameResId) {
        // Delegates with isSlaveDomain set to false, so the product table is read from the main
        // domain.
        return checkAndBlock(activity, allSkuCodesCollection, stockSourceNameResId, false);
    }

    /**
     * @param activity 调用页面,用于承载弹框与退出页面
     * @param allSkuCodesCollection 解析到的 SKU 集合
     * @param stockSourceNameResId 库存数据来源简要名称
     * @param isSlaveDomain 是否查询副库
     * @return 是否触发了阻断
     */
    public static boolean checkAndBlock(Activity activity,
                                         Collection<String>allSkuCodesCollection,
                                         int stockSourceNameResId,
                                         boolean isSlaveDomain) {
        // A null or empty collection returns false at once, with no query, log or dialog.
        if (allSkuCodesCollection == null || allSkuCodesCollection.isEmpty()) {
            return false;
        }

        //拷贝候选SKU集合,去除空白项
        ArrayList<String> allSkuList = new ArrayList<>();
        // Copies under the caller's collection monitor, so a caller that guards the same
        // collection with it cannot change it during iteration; later steps touch only the private
        // copy, and duplicates are kept.
        synchronized (allSkuCodesCollection) {
            for (String skuCode : allSkuCodesCollection) {
                if (TextUtils.isEmptyOrOnlyWhiteSpace(skuCode)) continue;
                allSkuList.add(skuCode);
            }
        }
        // If every code was blank there is nothing to check, so nothing is blocked.
        if (allSkuList.isEmpty()) return false;
        String stockSourceName = TextUtils.getString(stockSourceNameResId);

        //探测本地产品表状态
        Map<String, MissingSkuLocalState> localStateMap = probeLocalState(allSkuList, isSlaveDomain);

        //可售产品:真正需要检查是否落库的 SKU;被忽略:03奖卡/06竞品,即本就不可售卖但本地存在的正常类型
        List<String> sellableSkuList = new ArrayList<>();
        List<String> ignoredSkuList = new ArrayList<>();
        for (String skuCode : allSkuList) {
            // A SKU missing from the map yields null, which isUnsellableButNormal treats as
            // sellable; when the probe failed and returned an empty map, every SKU lands in the
            // sellable list and is blocked.
            MissingSkuLocalState localState = localStateMap.get(skuCode);
            if (isUnsellableButNormal(localState)) {
                ignoredSkuList.add(skuCode);
            } else {
                sellableSkuList.add(skuCode);
            }
        }

        // Example: input [A (found, type 03), B (found, type 06)] leaves the sellable list empty,
        // so only an info log is written and false is returned.
        if (sellableSkuList.isEmpty()) {
            //全是本就不可售卖但本地存在的 SKU(03奖卡/06竞品),属业务正常,不阻断
            LogEx.i(TAG, "库存接口返回的SKU都是不可售卖但仓库里本就存在的类型(03奖卡/06竞品),属正常情况,不阻断用户继续操作.",
                    "stockSourceName=", stockSourceName, "ignoredCount=", ignoredSkuList.size(), "ignoredSkuList=", ignoredSkuList);
            return false;
        }
        if (!ignoredSkuList.isEmpty()) {
            LogEx.i(TAG, "已剔除不可售卖但仓库里本就存在的类型(03奖卡/06竞品)",
                    "stockSourceName=", stockSourceName, "ignoredCount=", ignoredSkuList.size(), "ignoredSkuList=", ignoredSkuList);
        }

        // From here on, every SKU that was not ignored counts as missing.
        List<String> missingSkuList = sellableSkuList;
        String detail = buildDetailText(missingSkuList, localStateMap);
        //记录错误日志,带上缺失明细,方便定位
        LogEx.e(TAG, "检测到库存接口返回的SKU在本地产品表不可售,相关库存数据已被静默丢弃,需阻断用户继续操作!",
                "stockSourceName=", stockSourceName,
                "missingCount=", missingSkuList.size(),
                "missingSkuList=", missingSkuList,
                "detail=", detail);

        // Returns true even when no dialog can be shown, because the block was detected; on the
        // normal path the dialog is posted and true is returned before it appears.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            //页面已不可用,无法弹出阻断 Dialog
            return true;
        }

        //post 到主线程弹出阻断 Dialog
        sMainHandler.post(() -> showBlockDialog(activity, missingSkuList.size(), detail, stockSourceName));
        return true;
    }

    /**
     * Only writes an info log with the given counts and does no checking; the Activity's class
     * name is logged, or an empty string when it is null.
     */
    public static void logParseSummary(String message, Activity activity, boolean isSlaveDomain,
                                       String stockSourceName, String hintText,
                                       int responseRowCount, int localMatchedSkuCount,
                                       int missingSkuCount) {
        LogEx.i(TAG, message, "解析完成", stockSourceName, hintText,
                "isSlaveDomain=", isSlaveDomain,
                "接口返回行数=", responseRowCount,
                "本地可比SKU数=", localMatchedSkuCount,
                "缺失SKU数(去重)=", missingSkuCount,
                "activity=", activity == null ? "" : activity.getClass().getName());
    }

    /**
     * 是否是「不可售卖但仓库里本就存在」的 SKU 对应的产品类型(03奖卡 / 06竞品)
     */
    public static boolean isUnsellableButNormal(MissingSkuLocalState localState) {
        // Only a found state can be ignored, so an unknown SKU is never excused by its type.
        if (localState == null || !localState.found) return false;
        return "03".equals(localState.productTypeKey)
                || "06".equals(localState.productTypeKey);
    }

    /** 构造缺失 SKU 的明细描述(每行一个 SKU,最多 MAX_DISPLAY_SKU_COUNT 行),供日志与 Dialog 复用 */
    public static String buildDetailText(List<String> skuList, Map<String, MissingSkuLocalState> localStateMap) {
        if (skuList.isEmpty()) return "";
        // Keeps at most the first five; e.g. 8 SKUs give 5 lines, and showBlockDialog adds a line
        // carrying the total of 8.
        List<String> displaySkuList = skuList.subList(0, Math.min(skuList.size(), MAX_DISPLAY_SKU_COUNT));
        StringBuilder detailBuilder = new StringBuilder();
        for (String skuCode : displaySkuList) {
            // Newlines go only between lines, so the text has no trailing newline.
            if (detailBuilder.length() > 0) detailBuilder.append('\n');
            detailBuilder.append(buildDetailLine(skuCode, localStateMap.get(skuCode)));
        }
        return detailBuilder.toString();
    }

    public static String buildDetailLine(String skuCode, MissingSkuLocalState localState) {
        // Null name or code becomes empty and both are trimmed before the presence checks.
        String productName = localState == null || localState.productName == null ? "" : localState.productName.trim();
        String productCode = localState == null || localState.productCode == null ? "" : localState.productCode.trim();
        boolean hasProductName = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(productName);
        boolean hasProductCode = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(productCode);
        String skuDisplay;
        // Display falls back in order: formatted name with code, name alone, code alone, then the
        // raw SKU code.
        if (hasProductName && hasProductCode) {
            skuDisplay = TextUtils.getString(R.string.label_StockMissingSkuNameAndCode, productName, productCode);
        } else if (hasProductName) {
            skuDisplay = productName;
        } else if (hasProductCode) {
            skuDisplay = productCode;
        } else {
            skuDisplay = TextUtils.valueOfNoNull(skuCode);
        }
        return TextUtils.getString(R.string.label_StockMissingSkuDetailLine, skuDisplay, buildStateText(localState));
    }

    public static String buildStateText(MissingSkuLocalState localState) {
        // Checks run in priority order (not found, deleted, disabled, not minimum unit, then
        // type), so a SKU that is both deleted and disabled shows only the deleted text.
        if (localState == null || !localState.found) {
            return TextUtils.getString(R.string.label_StockMissingSkuStateNotFound);
        }
        if (localState.deleted) return TextUtils.getString(R.string.label_StockMissingSkuStateDeleted);
        if (localState.disabled) return TextUtils.getString(R.string.label_StockMissingSkuStateDisabled);
        if (!localState.minUnit) return TextUtils.getString(R.string.label_StockMissingSkuStateNotMinUnit);

        // Called from checkAndBlock, found types 03 and 06 never reach here because they were
        // ignored earlier.
        String productTypeKey = TextUtils.valueOfNoNull(localState.productTypeKey);
        // Types 01, 02, 04 and 05 that passed every check above get the generic text; any other
        // key, including empty, is shown inside the type-not-allowed text.
        if ("01".equals(productTypeKey)
                || "02".equals(productTypeKey)
                || "04".equals(productTypeKey)
                || "05".equals(productTypeKey)) {
            return TextUtils.getString(R.string.label_StockMissingSkuStateOther);
        }
        return TextUtils.getString(R.string.label_StockMissingSkuStateTypeNotAllowed, productTypeKey);
    }

    /** 探测所有候选 SKU 在本地产品表中的状态;异常时降级为"不翻译名称、不剔除奖卡/竞品",保证主流程不受影响 */
    public static Map<String, MissingSkuLocalState> probeLocalState(List<String> skuList, boolean isSlaveDomain) {
        // Any exception yields an empty map, so no SKU is ignored and every detail line shows the
        // not-found state, while the check itself still runs.
        try {
            return probeLocalStateUnsafe(skuList, isSlaveDomain);
        } catch (Exception ex) {
            LogEx.e(TAG, "探测本地产品状态失败,已降级为不翻译名称、不剔除奖卡/竞品", "isSlaveDomain=", isSlaveDomain, ex);
            return Collections.emptyMap();
        }
    }

    public static Map<String, MissingSkuLocalState> probeLocalStateUnsafe(List<String> skuList, boolean isSlaveDomain) {
        // A new DAO bound to the main or slave domain is created on each call.
        ProductSKUEntity.Dao productSkuDao = new ProductSKUEntity.Dao(isSlaveDomain);
        return productSkuDao.getMissingSkuLocalStateMap(skuList);
    }

    /**
     * 弹出阻断 Dialog:提示库存数据异常,点击确认固定退出当前 Activity,不允许用户继续操作。
     *
     * @param activity     调用页面,点击确认后执行 finish()
     * @param missingCount 缺失 SKU 总数,超过展示上限时追加数量提示
     * @param detail       缺失 SKU 明细描述
     * @param stockSourceName 库存数据来源简要名称
     */
    public static void showBlockDialog(Activity activity, int missingCount,
            String detail, String stockSourceName) {
        // Rechecked because this runs later from the posted runnable, and the page may have closed
        // in between.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        String showDetail = detail;
        // Only when the total exceeds the five shown lines is the count line appended.
        if (missingCount > MAX_DISPLAY_SKU_COUNT) {
            showDetail += "\n" + TextUtils.getString(R.string.label_StockMissingSkuMoreCount, missingCount);
        }
        String message = TextUtils.getString(R.string.label_StockMissingSkuBlockMessage, stockSourceName, missingCount, showDetail);
        // Not cancellable, so back or an outside touch cannot dismiss it; the confirm button,
        // which finishes the Activity, is the only way out.
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(R.string.label_StockMissingSkuBlockTitle)
                .setMessage(message)
                .setPositiveButton(R.string.label_StockMissingSkuBlockConfirm, (dialogInterface, which) -> {
                    LogEx.i(TAG, "用户确认库存数据异常阻断,退出页面.", "stockSourceName=", stockSourceName, "activity=", activity.getClass().getName());
                    activity.finish();
                })
                .create()
                .show();
    }
}
