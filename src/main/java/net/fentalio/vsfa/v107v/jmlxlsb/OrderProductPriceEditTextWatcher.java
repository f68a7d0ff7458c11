/*
 * Validates each edit of an order price field against the product's price rules. It shows a toast
 * on rejection and forwards only accepted prices to the callback. setProductEntity must be called
 * first.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.text.Editable;
import android.text.TextWatcher;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;

/**
 * 订单产品：价格EditText输入框的监听器
 */
public class OrderProductPriceEditTextWatcher implements TextWatcher {
    private ProductEntity mProductEntity;
    private OrderProductCountEditTextWatcher.CompuareProduct mCompuareProduct;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Bounds are re-read on every edit; missing or unparsable values become 0, which disables
        // range checking below.
        Double minPrice = Utils.obj2double(mProductEntity.getNewMinPrice(), 0.0D);
        Double maxPrice = Utils.obj2double(mProductEntity.getNewMaxPrice(), 0.0D);

        // Blank input is ignored silently, so the last accepted price stays with the callback.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())) return;

        Double userWroteCountStr = Utils.obj2double(s.toString(), -1.0D);
        // -1 is the parse-failure fallback, so a typed "-1" is rejected the same way as
        // non-numeric text.
        if (userWroteCountStr == -1) {
            ToastEx.makeTextAndShowShort(VSfaApplication.getInstance().getString(R.string.info_count_error, Integer.MAX_VALUE));
            return;
        }
        // The range applies only when both bounds are nonzero and is inclusive. With min 5 and max
        // 10, 4 and 12 are rejected and 7 or 10 is accepted.
        if (maxPrice != 0.0 && minPrice != 0.0) {
            // Each keystroke is checked, so typing "12" with min 5 first shows a toast for "1".
            if (userWroteCountStr < minPrice) {
                ToastEx.makeTextAndShowLong(VSfaApplication.getInstance().getString(R.string.info_can_not_lower_minPrice, minPrice));
                return;
            } else if (userWroteCountStr > maxPrice) {
                ToastEx.makeTextAndShowLong(VSfaApplication.getInstance().getString(R.string.info_can_not_biger_maxPrice, maxPrice));
                return;
            }
        } else {
            // Without a range the price is fixed: with NewPrice 8.5, "8" is rejected and "8.50" is
            // accepted.
            if (userWroteCountStr.doubleValue() != Utils.obj2double(mProductEntity.getNewPrice(),0D)) {
                ToastEx.makeTextAndShowLong(VSfaApplication.getInstance().getString(R.string.info_count_can_not_change_price));
                return;
            }
        }

        // The text is parsed again here; it already passed validation, so this is the same value
        // as userWroteCountStr.
        mCompuareProduct.afterComparePrice(mProductEntity, Utils.obj2double(s, 0D));
    }

    public ProductEntity getProductEntity() {
        return mProductEntity;
    }

    public void setProductEntity(ProductEntity productEntity, OrderProductCountEditTextWatcher.CompuareProduct compuareProduct) {
        mProductEntity = productEntity;
        mCompuareProduct = compuareProduct;
    }
}
