/*
 * Decides whether a change to a product's sell quantity in large units may be accepted, by
 * comparing it with counts recognized by AI OCR that are held on the SellManager_MPU state.
 * checkIsCanNotContinue applies only when the build flag and the dealer check both hold. It skips
 * units where isSku is true and SKUs on the new-product list, and then runs a ratio check on the
 * whole order and one on the single product. A static running total is built by the _add and
 * _reset methods and handed to the state manager by _save; the checks read the state manager's
 * stored total, not the static field.
 */
package net.fentalio.vsfa.v129v.jmlmp;

import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS320_BlockEntity;
import net.fentalio.vsfa.v104v.work.sell.SellFragment_MPU;
import net.fentalio.vsfa.v104v.work.sell.SellManager_MPU;

public class SellCountWithAiCountLimitRatioManager {

    /**
     * Static, so shared by every caller; it carries over between passes unless
     * totalBigCountOfSell_reset is called first.
     */
    private static int mTotalBigCountOfSell = 0;

    /**
     * Returns true when the change must be refused and false to let it go on; isTipUser only
     * controls whether the dialog is shown.
     */
    public static boolean checkIsCanNotContinue(String logTag, SellFragment_MPU fragment, ProductUnit newProductUnit,int oldBigCount, int newBigCount, boolean isTipUser) {
        if (!BuildConfig.IS_DEV_FOR_JMLMP) {
            return false;
        }
        if (!MS320_BlockEntity.DAO.is新四合一OfCurrentDealer4JMLMP()) {
            return false;
        }
        if (newProductUnit.isSku()) {
            return false;
        }
        if (ProductUnitEntity.Dao.getNewProductSkuListOfJMLMP().contains(newProductUnit.getSKU())) {
            LogEx.i(logTag, "新品不控制", "pId=", newProductUnit.getProductID(), newProductUnit.getProductName(), "新数=", newBigCount);
            return false;
        }
        // The whole-order check runs first, and the single-product check runs only when that one
        // passes, because || short-circuits.
        if (checkIsHadError(fragment.getStateManager(), oldBigCount, newBigCount, logTag) || checkIsHadErrorOfSingle(fragment.getStateManager(), oldBigCount, newBigCount, logTag, newProductUnit)) {
            if (isTipUser) {
                MessageUtils.showOkMessageBox(fragment.getActivity(), "", getErrorTip());
            }
            return true;
        }
        return false;
    }

    @SuppressWarnings("SameParameterValue")
    public static boolean checkIsHadError(SellManager_MPU stateManager, int oldBigCount, int newBigCount, String logTag) {
        // Swaps this product's old count for the new one in the stored total: a stored 50, old 5
        // and new 8 give 53.
        int newTotalBigCount = (totalBigCountOfSell_get(stateManager) - oldBigCount + newBigCount);
        // A total of zero or below is always allowed.
        if (newTotalBigCount <= 0) {
            return false;
        }
        int oldAiOcrTotalCount = stateManager.getAiOcrTotalCount();
        double limitRatio = CM01_LesseeCM.getSellCountWithAiCountLimitRatio();
        double actualRatio = 0;
        // With no AI count (0 or below) the ratio stays 0 and control falls through to the error,
        // so any positive total is refused. Example: a total of 53 against 40 from AI is 1.325,
        // which passes a limit of 1.5 but fails a limit of 1.2.
        if (oldAiOcrTotalCount > 0) {
            actualRatio = Utils.obj2double(newTotalBigCount) / Utils.obj2double(oldAiOcrTotalCount);
            if (actualRatio <= limitRatio) {
                LogEx.i("Sell", logTag, "AI数量和实际录入数量符合要求的限制", "限制倍数=", limitRatio, "当前倍数=", actualRatio, "Ai数=", oldAiOcrTotalCount, "新数=", newTotalBigCount);
                return false;
            }
        }
        LogEx.w("Sell", logTag, "AI数量和实际录入数量超出的限制的倍数 ", "限制倍数=", limitRatio, "当前倍数=", actualRatio, "Ai数=", oldAiOcrTotalCount, "新数=", newTotalBigCount);
        return true;
    }

    @SuppressWarnings("SameParameterValue")
    public static boolean checkIsHadErrorOfSingle(SellManager_MPU stateManager, int oldBigCount, int newBigCount, String logTag, ProductUnit newProductUnit) {
        // A new count of zero or below, such as clearing the product, is always allowed.
        if (newBigCount <= 0) {
            return false;
        }
        // Without a product-to-AI-count map, the single-product check is not applied.
        Map<String, String> pIdAndAiCount = stateManager.getPidAndAiCount();
        if (pIdAndAiCount == null) {
            return false;
        }

        int ori_bigUnitCount = Utils.obj2int(pIdAndAiCount.get(newProductUnit.getProductID()));
        // An AI count of zero or below for this product puts no limit on it.
        if (ori_bigUnitCount <= 0) {
            LogEx.w("Sell", logTag, "单个AI数量为0允许录入 因为为0就应该只能通过条码扫描添加的,按要求不做单品限制", "Ai数=" , ori_bigUnitCount, "新数=", newBigCount);
            return false; //按要求不做单品限制
        }

        // Example: a new count of 6 against 4 from AI gives 1.5, which is refused when the
        // single-product limit is below 1.5.
        double d = Utils.obj2double(newBigCount) / Utils.obj2double(ori_bigUnitCount);
        double limitRatio = CM01_LesseeCM.getSellCountWithAiCountLimitRatioOfSingle();
        if (d > limitRatio) {
            LogEx.w("Sell", logTag, "单个AI数量和实际录入数量超出的限制的倍数 ", "限制倍数=", CM01_LesseeCM.getSellCountWithAiCountLimitRatioOfSingle(), "当前倍数=", (Utils.obj2double(newBigCount) / Utils.obj2double(ori_bigUnitCount)), "Ai数=", ori_bigUnitCount, "新数=", newBigCount);
            return true;
        }
        return false;
    }

    /**
     * Counts only the units the checks also consider (not isSku, not a new-product SKU), but
     * without the build-flag and dealer conditions.
     */
    public static void totalBigCountOfSell_add(ProductUnit newProductUnit, int newBigCount) {
        if (!newProductUnit.isSku() && !ProductUnitEntity.Dao.getNewProductSkuListOfJMLMP().contains(newProductUnit.getSKU())) {
            mTotalBigCountOfSell += newBigCount;
        }
    }

    public static int totalBigCountOfSell_get(SellManager_MPU stateManager) {
        return stateManager.getTotalBigCountOfSell();
    }

    /**
     * The sell total that the AI ratio limit allows: the AI total times the limit ratio, rounded
     * down; for example, an AI total of 40 with a limit of 1.2 allows 48. Where the limit does not
     * apply (see checkIsCanNotContinue) it is the sell total itself.
     */
    public static int totalBigCountOfSell_getForLimit(SellManager_MPU stateManager) {
        if (!BuildConfig.IS_DEV_FOR_JMLMP || !MS320_BlockEntity.DAO.is新四合一OfCurrentDealer4JMLMP()) {
            return totalBigCountOfSell_get(stateManager);
        }
        return (int) Math.floor(stateManager.getAiOcrTotalCount() * CM01_LesseeCM.getSellCountWithAiCountLimitRatio());
    }

    public static void totalBigCountOfSell_reset() {
        mTotalBigCountOfSell = 0;
    }

    /**
     * Copies the static total into the state manager, where checkIsHadError then reads it through
     * totalBigCountOfSell_get.
     */
    public static void totalBigCountOfSell_save(SellManager_MPU stateManager) {
        stateManager.setTotalBigCountOfSell(mTotalBigCountOfSell);
    }

    public static String getErrorTip() {
        return "订单箱数在【销售箱数举证】体现不足\n1.可删除销售箱数举证照片，重新拍摄\n2.或修改订单箱数";
    }
}
