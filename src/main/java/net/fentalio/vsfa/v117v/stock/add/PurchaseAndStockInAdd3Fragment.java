/*
 * Collects a date and a free-text remark into the shared data model. Tapping the date text opens a
 * date-only picker, seeded from the text's current value and formatted with the pattern
 * yyyy-MM-dd. The picked string is written to both the view and the model. Every remark edit is
 * copied into the model. onModelReady pushes the stored values back into both views.
 */
package net.fentalio.vsfa.v117v.stock.add;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

public class PurchaseAndStockInAdd3Fragment extends PurchaseAndStockInAddBaseFragment {

    @Override
    public int getLayoutResId() {
        return R.layout.activity_purchase_stock_in_add3;
    }

    @Override
    public void initDefaultView() {
        getTextView(R.id.txvDate).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new DateTimePicker2(getContext(), new DateTimePicker2.OnDateTimePickedListener() {
                    @Override
                    public void onDateTimePicked(Calendar selectedDate, String dateTimeString) {
                        // The view and the model are updated together, and both hold the formatted
                        // string rather than the Calendar.
                        getTextView(R.id.txvDate).setText(dateTimeString);
                        getDataModel().setSelectedDate(dateTimeString);
                    }
                }).setCalendarStringPattern("yyyy-MM-dd").setCalendarStringValue(((TextView)v).getText()).setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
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
                // Edits made before the model exists are not stored.
                if(getDataModel()==null){return;}
                // After each edit the whole current text is stored, not the change alone.
                getDataModel().setRemark(TextUtils.valueOfNoNull(s));
            }
        });

    }

    @Override
    public void onModelReady() {
        getTextView(R.id.txvDate).setText(getDataModel().getSelectedDate());
        // Setting this text fires the remark watcher, which writes the same value back into the
        // model.
        getEditText(R.id.edtRemark).setText(getDataModel().getRemark());
    }
}
