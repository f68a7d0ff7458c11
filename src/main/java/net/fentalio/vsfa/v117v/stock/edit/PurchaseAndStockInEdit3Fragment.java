/*
 * Third step of the purchase edit flow: the bill type, date and remark. Input listeners write each
 * change straight into the shared model: the radio buttons set the type code, the date picker sets
 * the date text, and typing sets the remark. onModelReady goes the other way and fills the widgets
 * from the model. Because the widgets are filled after the listeners are added, that filling also
 * passes through them.
 */
package net.fentalio.vsfa.v117v.stock.edit;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;

import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

public class PurchaseAndStockInEdit3Fragment extends PurchaseAndStockInEditBaseFragment {
    @Override
    public int getLayoutResId() {
        return R.layout.activity_purchase_stock_in_add3;
    }

    @Override
    public void initDefaultView() {
        // btn0 maps to type code "01" and btn1 to "02". Any other checked id throws, so a new
        // radio button in the layout needs a matching branch here.
        getRadioGroup(R.id.radioGroup).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.btn0) {
                    getDataModel().setSelectedType("01");
                } else if (checkedId == R.id.btn1) {
                    getDataModel().setSelectedType("02");
                } else {
                    throw new IllegalStateException("Unexpected value: " + checkedId);
                }
            }
        });
        getTextView(R.id.txvDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date currently shown, read in the yyyy-MM-dd pattern.
                // The picked date updates both the label and the model, and the two keep the same
                // string.
                new DateTimePicker2(getContext(), new DateTimePicker2.OnDateTimePickedListener() {
                    @Override
                    public void onDateTimePicked(Calendar selectedDateTime, String calendarStringValue) {
                        getTextView(R.id.txvDate).setText(calendarStringValue);
                        getDataModel().setSelectedDate(calendarStringValue);
                    }
                }).setCalendarStringPattern("yyyy-MM-dd")
                        .setCalendarStringValue(((TextView) v).getText())
                        .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                        .show();
            }
        });
        getEditText(R.id.edtRemark).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The remark is stored on every edit, and a null Editable is stored as its no-null
                // text.
                getDataModel().setRemark(TextUtils.valueOfNoNull(s));
            }
        });

    }

    @Override
    public void onModelReady() {
        // Only "01" and "02" check a button. Any other type code leaves the radio group as it is.
        switch (getDataModel().getSelectedType()){
            case "01":
                getRadioGroup(R.id.radioGroup).check(R.id.btn0);
                break;
            case "02":
                getRadioGroup(R.id.radioGroup).check(R.id.btn1);
                break;
        }

        getTextView(R.id.txvDate).setText(getDataModel().getSelectedDate());
        // Setting the remark text calls afterTextChanged, which writes the same value back into
        // the model.
        getEditText(R.id.edtRemark).setText(getDataModel().getRemark());
    }
}
