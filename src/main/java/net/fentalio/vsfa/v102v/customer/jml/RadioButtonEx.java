/*
 * A RadioButton that passes a key/value item to a CustomerCprCompoundButton through
 * setCustomerChecked; setRadioInterface must be called before setCustomerCprKeyValue, since the
 * field starts null.
 */
package net.fentalio.vsfa.v102v.customer.jml;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import net.fentalio.framework.db.KeyValueEntity;

public class RadioButtonEx extends RadioButton {
    private CustomerCprCompoundButton mCompoundBtn;
    public RadioButtonEx(Context context) {
        super(context);
    }

    public RadioButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomerCprKeyValue(KeyValueEntity keyValueEntity){
        mCompoundBtn.setCustomerChecked(keyValueEntity);
    }

    public void setRadioInterface(CustomerCprCompoundButton checkbox){
        mCompoundBtn = checkbox;
    }
    /**
     * One callback interface serves both buttons: RadioButtonEx calls setCustomerChecked, and
     * CheckBoxEx calls setCheckBoxCheck.
     */
    public interface CustomerCprCompoundButton{
        void setCustomerChecked(KeyValueEntity keyValueEntity);
        void setCheckBoxCheck(KeyValueEntity keyValueEntity);
    }
}
