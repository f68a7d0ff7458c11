/*
 * Turns purchase-and-stock-in use-type keys into display names and badge styling. getUseTypeName
 * first looks for a name configured in the system key group "C181". If that name is empty or only
 * whitespace, it uses a built-in name for the key. initTextView shows that name on a TextView and
 * picks the background level from the same key.
 */
package net.fentalio.vsfa.v117v.stock.add;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v002v.entity.SCM03_SystemKey;

public class PurchaseAndStockInEnum
{
    public static final String Key_01_本品 = "01";
    public static final String Key_02_赠品 = "02";

    @NonNull
    private static Map<String,String> getKeyValues()
    {
        return SCM03_SystemKey.getKeyValues("C181");
    }

    /**
     * A null value becomes empty for the switch, so it goes to the default branch and is
     * concatenated as "null", giving "未知null". An unlisted key such as "07" gives "未知07".
     */
    public static String getUseTypeName(@Nullable String value)
    {
        String defaultName;
        switch (TextUtils.valueOfNoNull(value))
        {
            case Key_01_本品:defaultName = "本品";break;
            case Key_02_赠品:defaultName = "赠品";break;
            default:defaultName = "未知" + value; break;
        }
        return TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(getKeyValues().get(value), defaultName);
    }

    public static void initTextView(TextView textView, String useTypeKey)
    {
        textView.setVisibility(View.VISIBLE);
        textView.setText(getUseTypeName(useTypeKey));
        // Key "01" gets level 1, "02" gets level 3, and anything else gets level 4. The TextView
        // needs a non-null background whose drawing depends on its level, such as a level-list.
        switch (TextUtils.valueOfNoNull(useTypeKey))
        {
            case Key_01_本品:textView.getBackground().setLevel(1);break;
            case Key_02_赠品:textView.getBackground().setLevel(3);break;
            default: textView.getBackground().setLevel(4);break;
        }
    }
}
