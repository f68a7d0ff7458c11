/*
 * A CheckBox that passes a key/value item on to a RadioButtonEx.CustomerCprCompoundButton callback
 * through setCheckBoxCheck. The callback field starts null, so setCheckBoxInterface must be called
 * before setCheckBoxKeyValue.
 */
package net.fentalio.vsfa.v102v.customer.jml;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import net.fentalio.framework.db.KeyValueEntity;

public class CheckBoxEx  extends CheckBox {
    private RadioButtonEx.CustomerCprCompoundButton mRadioCpr;
    public CheckBoxEx(Context context) {
        super(context);
    }

    public CheckBoxEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCheckBoxInterface(RadioButtonEx.CustomerCprCompoundButton radioCpr)
    {
        mRadioCpr = radioCpr;
    }

    public void setCheckBoxKeyValue(KeyValueEntity keyValueEntity)
    {
        mRadioCpr.setCheckBoxCheck(keyValueEntity);
    }
}
