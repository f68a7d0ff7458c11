/*
 * Collects the constants and helpers for the promotion H5 flow. They fill and read the extras and
 * arguments that carry work template ID, module code and order date, and check the lessee switch
 * that enables the feature. Other helpers mark a result intent as coming from the H5 page, and
 * save or restore product and discount lists as JSON through a PromotionH5StateInterface. The list
 * helpers build their keys by appending a fixed suffix to the product group key. They return null,
 * not an empty list, when nothing usable is stored or parsing fails.
 */
package net.fentalio.vsfa.v132v.promotion.h5;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v001v.common.WorkSuperBaseFragment;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class PromotionH5Manager {
    public static final String MODULE_CODE_OF_ORDER = "Order";
    public static final String MODULE_CODE_OF_SELL = "Sell";
    public static final String KEY_STR_JSON_PRODUCT_LIST = "productList";
    public static final String KEY_STR_JSON_PROMOTION_AMOUNT = "promotionAmount";
    public static final String KEY_STR_WORK_TEMPLATE_ID = "WORK_TEMPLATE_ID";
    public static final String KEY_STR_MODULE_CODE = "PromotionH5FromModuleCode";
    public static final String KEY_STR_ORDER_DATE = "PromotionH5OrderDate";
    public static final String KEY_BOL_FROM_PROMOTION_H5 = "FromPromotionH5";
    public static final int REQUEST_CODE = 311555;
    private static final String TAG = "PromotionH5Manager";

    /**
     * Both overloads put the same three extras; this one takes the work template ID from the
     * fragment.
     */
    public static void initStartSelectProductActivityIntent(final WorkSuperBaseFragment<?> fragment, final Intent intent, final String moduleCode, final String orderDate) {
        intent.putExtra(PromotionH5Manager.KEY_STR_WORK_TEMPLATE_ID, fragment.getWorkTemplateID());
        intent.putExtra(PromotionH5Manager.KEY_STR_MODULE_CODE, moduleCode);
        intent.putExtra(KEY_STR_ORDER_DATE, orderDate);
    }

    public static void initStartSelectProductActivityIntent(String workTemplateId, final Intent intent, final String moduleCode, final String orderDate) {
        intent.putExtra(PromotionH5Manager.KEY_STR_WORK_TEMPLATE_ID, workTemplateId);
        intent.putExtra(PromotionH5Manager.KEY_STR_MODULE_CODE, moduleCode);
        intent.putExtra(KEY_STR_ORDER_DATE, orderDate);
    }

    /**
     * Returns null when the starter has no arguments bundle or the bundle lacks the key.
     */
    public static String getWorktemplateId(final AvoidOnActivityResultStarter activityResultStarter) {
        Bundle arguments = activityResultStarter.getArguments();
        if (arguments == null)
            return null;
        return arguments.getString(KEY_STR_WORK_TEMPLATE_ID);
    }

    public static String getFromModuleCode(final AvoidOnActivityResultStarter activityResultStarter) {
        Bundle arguments = activityResultStarter.getArguments();
        if (arguments == null)
            return null;
        return arguments.getString(KEY_STR_MODULE_CODE);
    }

    /**
     * Falls back to today's date only when there is no arguments bundle at all; a bundle without
     * the order date key still yields null.
     */
    public static String getOrderDate(final AvoidOnActivityResultStarter activityResultStarter) {
        Bundle arguments = activityResultStarter.getArguments();
        if (arguments == null)
            return VSfaInnerClock.getCurrentYMD3();
        return arguments.getString(KEY_STR_ORDER_DATE);
    }

    /**
     * Reads the EnablePromotionV5.H5 lessee setting as a boolean.
     */
    public static boolean isEnable() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnablePromotionV5.H5");
    }

    public static boolean isActivityResultOk(int requestCode, final Intent data) {
        return requestCode == Activity.RESULT_OK && data != null &&
                data.getBooleanExtra(KEY_BOL_FROM_PROMOTION_H5, false);
    }

    /**
     * Reuses the given intent when there is one, otherwise creates one, then sets the flag that
     * isActivityResultOk looks for.
     */
    public static Intent getResultOkIntent(@Nullable Intent intent) {
        if (intent == null)
            intent = new Intent();
        intent.putExtra(KEY_BOL_FROM_PROMOTION_H5, true);
        return intent;
    }

    /**
     * Writes the list as JSON under the product group key plus productList, so key P1 becomes
     * P1productList, the same key getProductList reads. A serialization or storage failure is
     * logged and swallowed.
     */
    public static void restoreAndSave2StateManager(final PromotionH5StateInterface promotionH5StateInterface, String productBelongKey, final List<PromotionH5Product> productList, String moduleCode) {
        try {
            {
                promotionH5StateInterface.setPromotionH5SavedDataJson(productBelongKey + KEY_STR_JSON_PRODUCT_LIST, JsonUtils.toJson(productList));
            }
        } catch (Exception e) {
            LogEx.e(TAG, "restoreAndSave2StateManager", e);
        }
    }

    public static List<PromotionH5Product> getProductList(final PromotionH5StateInterface promotionH5StateInterface, String productBelongKey) {
        try {
            String jsonProductList;
            {
                jsonProductList = promotionH5StateInterface.getPromotionH5SavedDataJson(productBelongKey + KEY_STR_JSON_PRODUCT_LIST);
            }
            // Empty or whitespace-only JSON and the literal [] both give null, so callers test for
            // null rather than for an empty list.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(jsonProductList))
                return null;
            LogEx.i(TAG, "getProductList", productBelongKey, "json=", jsonProductList);
            if ("[]".equals(jsonProductList))
                return null;
            return JsonUtils.fromJson(jsonProductList, new TypeToken<ArrayList<PromotionH5Product>>() {
            }.getType());
        } catch (Exception e) {
            LogEx.e(TAG, "getProductList", e);
            return null;
        }
    }

    public static List<PromotionH5DiscountInfo> getDiscountInfoList(final PromotionH5StateInterface promotionH5StateInterface, String productBelongKey) {
        try {
            // The discount JSON sits under the product group key plus promotionAmount, for example
            // P1promotionAmount.
            String promotionAmount = promotionH5StateInterface.getPromotionH5SavedDataJson(productBelongKey + KEY_STR_JSON_PROMOTION_AMOUNT);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(promotionAmount))
                return null;
            LogEx.i(TAG, "getDiscountInfo", productBelongKey, "json=", promotionAmount);
            // Besides [], an empty object {} is also treated as having no discounts and returns
            // null.
            if ("[]".equals(promotionAmount) || "{}".equals(promotionAmount))
                return null;
            return JsonUtils.fromJson(promotionAmount, new TypeToken<ArrayList<PromotionH5DiscountInfo>>() {
            }.getType());
        } catch (Exception e) {
            LogEx.e(TAG, "getDiscountInfo", e);
            return null;
        }
    }
}
