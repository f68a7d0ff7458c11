/*
 * Restricts a product's sale price to a list of configured dealer prices for the customer being
 * visited, but only when the lessee flag read by isEnable is on. initSingleInstance stores the
 * visited customer's ID, name and channel key in static fields. Every later lookup passes the ID
 * and channel key to DealerPriceRuleConfig.getItemWithCache, so only one visit context exists at a
 * time. setProductPrice sets the product price to a configured price or clears it, and
 * setOnClickListener turns the price field into a button that opens a picker of those prices.
 * saveTs126ToList adds a rate record for a sale line whose price matches a rule of type "3".
 */
package net.fentalio.vsfa.v128v.dealer_price_rule;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS182_ProductLastSalesPriceEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v003v.component.PriceEditView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCacheByCustomerId;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v104v.work.sell.TS09_SaleNoteDetailEntity;

public class DealerPriceRuleManager {
    /**
     * Visit context written by initSingleInstance and reset by clear; the ID and channel key
     * select the cached price-rule config for every lookup below.
     */
    private static String sCurrentVisitCustomerID;
    private static String sCurrentVisitCustomerName;
    private static String sCurrentVisitCustomerChannelKey;
    private static String sCurrentVisitCustomerChannelName;
    /**
     * Log tag shared by every LogEx call in this class.
     */
    private static final String TAG = "日薪规则配置";

    /**
     * Also resets mLastLogKey, so the next empty-rule-list log can fire again for the same product
     * group.
     */
    public static void clear() {
        if (!isEnable()) return;
        mLastLogKey = null;
        sCurrentVisitCustomerID = null;
        sCurrentVisitCustomerName = null;
        sCurrentVisitCustomerChannelKey = null;
        sCurrentVisitCustomerChannelName = null;
    }

    /**
     * 让输入框表现为按钮，点击后执行传入的监听（弹出选择框）
     */
    public static void convertEditText2FakeButton(EditText editText, View.OnClickListener onClickListener) {
        // With both focus flags off the field never takes text input, so a tap reaches the click
        // listener and opens the picker instead of the keyboard.
        if (!isEnable()) return;
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);//不获取焦点
        editText.setClickable(true);
        editText.setOnClickListener(onClickListener);
    }

    /**
     * Clears the hint as well, because setOnClickListener may have put a red hint on the field
     * when the list price was not positive.
     */
    public static void convertFakeButton2EditText(EditText editText) {
        if (!isEnable()) return;
        editText.setHint(null);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.setClickable(false);
        editText.setOnClickListener(null);
    }

    @NonNull
    private static List<DealerPriceRuleEntity.PriceRule> getPriceItems(ProductUnit productUnit) {
        if (!isEnable()) return new ArrayList<>();
        DealerPriceRuleConfig dealerPriceRuleConfig = DealerPriceRuleConfig.getItemWithCache(sCurrentVisitCustomerID,sCurrentVisitCustomerChannelKey);
        List<DealerPriceRuleEntity.PriceRule> result = dealerPriceRuleConfig.getPriceItemsByProductBelongKey(productUnit);
        if (result.isEmpty()) {
            // Example: empty lists for groups A, A, B, A pass this check at the first A, at B and
            // at the last A; the cache key below still limits each product ID to one log line per
            // customer.
            if (!productUnit.getProductBelongKey().equals(mLastLogKey)) {
                mLastLogKey = productUnit.getProductBelongKey();
                if (!WhenFullInitSyncThenAutoClearCacheByCustomerId.containsKey(sCurrentVisitCustomerID, "DealerPrice." + productUnit.getProductID())) {
                    WhenFullInitSyncThenAutoClearCacheByCustomerId.put(sCurrentVisitCustomerID, "DealerPrice." + productUnit.getProductID(), Boolean.TRUE);
                    LogEx.i(TAG, "配置的价格列表为空,已忽略", "ProductBelongKey=", productUnit.getProductBelongKey(), productUnit.getProductBelongName());
                }
            }
        }
        return result;
    }

    /**
     * Belong key of the last product whose empty rule list reached the logging check.
     */
    private static String mLastLogKey;

    /**
     * Clears first, so a visit with no args or no channel leaves every field null, and the price
     * helpers then fall back to plain input.
     */
    public static void initSingleInstance(@Nullable WorkStepManagerActivity.WorkCustomerArgs workCustomerArgs) {
        if (!isEnable()) return;
        clear();
        if (workCustomerArgs == null || workCustomerArgs.getCustomerChannelKeyAndName() == null)
            return;
        sCurrentVisitCustomerID = workCustomerArgs.CustomerID;
        sCurrentVisitCustomerName = workCustomerArgs.CustomerName;
        sCurrentVisitCustomerChannelKey = workCustomerArgs.getCustomerChannelKeyAndName().getKey();
        sCurrentVisitCustomerChannelName = workCustomerArgs.getCustomerChannelKeyAndName().getValue();
        LogEx.i(TAG, "channelKey=", sCurrentVisitCustomerChannelKey, sCurrentVisitCustomerChannelName);
    }

    /**
     * Reads the lessee flag from the main server, passing true as the second argument only when
     * either JMLMP dev build flag is set.
     */
    public static boolean isEnable() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableMS451_DealerPriceRules",BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * Only acts when the product has no bigger package, a config and an entity exist, the rules
     * type is "3" and the rule list is non-empty. The first rule whose Sale equals the line price
     * adds one record, which reuses the detail's TID as both its own TID and TS09ID.
     */
    public static void saveTs126ToList(ProductUnit productUnit, TS09_SaleNoteDetailEntity ts09SaleNoteDetailEntity, List<TS126_SaleNoteRateEntity> recordList) {
        if (!isEnable()) return;
        if (productUnit.isHaveBiggerPackage()) {
            return;
        }
        DealerPriceRuleConfig dealerPriceRuleConfig = DealerPriceRuleConfig.getItemWithCache(sCurrentVisitCustomerID,sCurrentVisitCustomerChannelKey);
        if (dealerPriceRuleConfig == null) {
            return;
        }
        DealerPriceRuleEntity dealerPriceRuleEntity = dealerPriceRuleConfig.getDealerPriceRuleEntityByProductBelongKey(productUnit);
        if (dealerPriceRuleEntity == null) {
            return;
        }
        if (!"3".equals(dealerPriceRuleEntity.getRulesType()))
            return;
        List<DealerPriceRuleEntity.PriceRule> priceItems = dealerPriceRuleEntity.getPriceRules();
        if (priceItems == null || priceItems.isEmpty())
            return;
        BigDecimal selectedPrice = Utils.obj2BigDecimal(ts09SaleNoteDetailEntity.getPrice());
        for (DealerPriceRuleEntity.PriceRule priceRule : priceItems) {
            // compareTo ignores scale: a line price of "12.50" matches a Sale of 12.5, whereas
            // BigDecimal.equals would not.
            if (selectedPrice.compareTo(BigDecimal.valueOf(priceRule.Sale)) == 0) {
                TS126_SaleNoteRateEntity ts126SaleNoteRateEntity = new TS126_SaleNoteRateEntity();
                ts126SaleNoteRateEntity.setTID(ts09SaleNoteDetailEntity.getTID());
                ts126SaleNoteRateEntity.setIsDelete("0");
                ts126SaleNoteRateEntity.setTS09ID(ts09SaleNoteDetailEntity.getTID());
                ts126SaleNoteRateEntity.setRate(String.valueOf(priceRule.Rate));
                ts126SaleNoteRateEntity.setCostPrice(ts09SaleNoteDetailEntity.getCostPrice());
                ts126SaleNoteRateEntity.setStandardPrice(ts09SaleNoteDetailEntity.getPrice());
                recordList.add(ts126SaleNoteRateEntity);
                break;
            }
        }
    }

    /**
     * Falls back to a plain input when there is no channel key, when the product has a bigger
     * package, or when there are no rules. Otherwise it turns off the PriceEditView price limit
     * and makes the field open the picker.
     */
    public static void setOnClickListener(Context context, ProductUnit productUnit, EditText edtSalePrice) {
        if (!isEnable()) return;
        if (TextUtils.isEmptyOrOnlyWhiteSpace(sCurrentVisitCustomerChannelKey)) {
            convertFakeButton2EditText(edtSalePrice);
            return;
        }
        if (productUnit.isHaveBiggerPackage()) {
            convertFakeButton2EditText(edtSalePrice);
            return;
        }
        List<DealerPriceRuleEntity.PriceRule> priceItems = getPriceItems(productUnit);
        if (priceItems.isEmpty()) {
            convertFakeButton2EditText(edtSalePrice);
            return;
        }
        if (edtSalePrice instanceof PriceEditView) {
            PriceEditView priceEditView = (PriceEditView) edtSalePrice;
            priceEditView.setEnablePriceLimit(false);
            // A list price of zero or less leaves the field blank with a red hint, so the user
            // must pick a price.
            if (Utils.obj2double(productUnit.getProductPrice()) <= 0) {
                PriceEditView.onPriceChangeListener onPriceChangeListener = priceEditView.getOnPriceChangeListener();
                // The listener is detached around setText(null) so that clearing the field is not
                // reported as a price change; it is put back afterwards.
                priceEditView.setOnPriceChangeListener(null);
                priceEditView.setText(null);
                priceEditView.setHint(TextUtils.getString(net.fentalio.vsfa.R.string.a1017));
                priceEditView.setHintTextColor(Color.RED);
                priceEditView.setOnPriceChangeListener(onPriceChangeListener);
            }
        }
        convertEditText2FakeButton(edtSalePrice, v -> showSelectPriceDialog(context, priceItems, edtSalePrice));
    }

    /**
     * Takes this customer's last sale price when it parses above zero (a missing entry reads as
     * -1) and otherwise the list price. If that value equals a rule's Sale, the formatted Sale
     * becomes the product price; otherwise the price is set to null. Example: with rules 10 and
     * 12, a last price of "12.0" gives 12, and a last price of "11" gives null.
     */
    public static void setProductPrice(ProductUnit productUnit) {
        if (!isEnable()) return;
        if (TextUtils.isEmptyOrOnlyWhiteSpace(sCurrentVisitCustomerChannelKey)) {
            return;//有可能Key被清空了
        }
        if (productUnit.isHaveBiggerPackage()) {
            return;
        }
        List<DealerPriceRuleEntity.PriceRule> priceItems = getPriceItems(productUnit);
        if (priceItems.isEmpty()) {
            return;
        }
        String strLastSalePrice = MS182_ProductLastSalesPriceEntity.DAO.getPidAndLastSalesPriceMapCached(sCurrentVisitCustomerID).get(productUnit.getProductID());
        BigDecimal lastSalesPrice = Utils.obj2BigDecimal(Utils.obj2double(strLastSalePrice, -1) > 0 ? strLastSalePrice : productUnit.getProductPrice());
        for (DealerPriceRuleEntity.PriceRule priceItem : priceItems) {
            if (lastSalesPrice.compareTo(BigDecimal.valueOf(priceItem.Sale)) == 0) {
                productUnit.setProductPrice(NumberUtils.getPrice(priceItem.Sale));
                return;
            }
        }
        productUnit.setProductPrice(null);
    }

    /**
     * Each rule is listed by its formatted Sale. Picking one writes that price into the field, and
     * a null selection leaves the field unchanged.
     */
    private static void showSelectPriceDialog(Context context, final List<DealerPriceRuleEntity.PriceRule> priceItems, EditText edtSalePrice) {
        MessageUtils.showSelectDialog(context, TextUtils.getString(R.string.h1137), priceItems
                , (item) -> NumberUtils.getPrice(item.Sale)
                , (selectPriceRule) -> {
                    if (selectPriceRule == null) return;
                    edtSalePrice.setText(NumberUtils.getPrice(Double.valueOf(selectPriceRule.Sale)));
                });
    }
}
