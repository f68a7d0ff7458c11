/*
 * Reports each edit of an order count field: it parses the text as an int (0 when blank or
 * unparsable), passes it with the bound product to the callback, and marks the check image when
 * the count is positive. setProductEntity must be called before any text change, since the
 * callback is used unconditionally.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;

import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;

/**
 * 订单产品：订购数量EditText输入框的监听器
 */
public class OrderProductCountEditTextWatcher implements TextWatcher {
    private ProductEntity mProductEntity;
    private ImageView mCheckImageView;
    private CompuareProduct mCompuareProduct;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editString) {
        // The callback fires on every edit, so clearing the field reports 0.
        mCompuareProduct.afterCompareCount(mProductEntity,Utils.obj2int(editString,0));
        //数量大于0时才显示为对号
        if (mCheckImageView != null && Utils.obj2int(editString,0) > 0) {
            mCheckImageView.setBackgroundResource(R.drawable.ic_work_check_view_bg_selector_checked);
        }
    }
    /**
     * The image is optional; without it only the callback runs.
     */
    public void setCurrentCheckImageView(ImageView imageView) {
        mCheckImageView = imageView;
    }

    public void setProductEntity(ProductEntity productEntity,CompuareProduct compuareProduct) {
        mProductEntity = productEntity;
        mCompuareProduct = compuareProduct;
    }

    /**
     * This callback is shared with the price watcher, which calls afterComparePrice.
     */
    public interface CompuareProduct {
        void afterCompareCount(ProductEntity productEntity, int count);
        void afterComparePrice(ProductEntity productEntity, double price);
    }
}
