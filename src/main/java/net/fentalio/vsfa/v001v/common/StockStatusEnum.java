package net.fentalio.vsfa.v001v.common;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

/**
 * 货物状态(库存状态): 01=正常 02=残损 03=临期 04=过期.
 * 各处以 SKU + 状态Key 拼接作为选中项的Key,所以Key固定为两位字符串.
 */
public enum StockStatusEnum {
    NORMAL("01", R.string.stock_status_01, R.color.status_color_light_normal),
    BROKEN("02", R.string.stock_status_02, R.color.status_color_light_damaged),
    EXPIRING("03", R.string.stock_status_03, R.color.status_color_light_advent),
    OVERDUE("04", R.string.stock_status_04, R.color.status_color_light_overdue);

    private final String mKey;
    @StringRes private final int mNameResId;
    @ColorRes private final int mColorResId;

    StockStatusEnum(String key, @StringRes int nameResId, @ColorRes int colorResId) {
        mKey = key;
        mNameResId = nameResId;
        mColorResId = colorResId;
    }

    public String getKey() {
        return mKey;
    }

    @Nullable
    public static StockStatusEnum valueOfKey(@Nullable String key) {
        for (StockStatusEnum item : values()) {
            if (item.mKey.equals(key)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 所有状态Key,按01..04排列
     */
    @NonNull
    public static String[] getKeys() {
        StockStatusEnum[] values = values();
        String[] keys = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            keys[i] = values[i].mKey;
        }
        return keys;
    }

    /**
     * 状态Key的显示名称;未知的Key原样返回,null返回空字符串
     */
    @NonNull
    public static String getStockStatusDisplayName(@Nullable String stockStatusKey) {
        StockStatusEnum item = valueOfKey(stockStatusKey);
        return item == null ? TextUtils.valueOfNoNull(stockStatusKey) : TextUtils.getString(item.mNameResId);
    }

    /**
     * 以状态的名称和颜色显示状态标签;未知的Key只显示Key本身,不改颜色
     */
    public static void initTextView(@Nullable TextView textView, @Nullable String stockStatusKey) {
        if (textView == null) {
            return;
        }
        textView.setVisibility(View.VISIBLE);
        textView.setText(getStockStatusDisplayName(stockStatusKey));
        StockStatusEnum item = valueOfKey(stockStatusKey);
        if (item != null) {
            textView.setTextColor(ResourceUtils.getColor(item.mColorResId));
        }
    }
}
