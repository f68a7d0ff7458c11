/*
 * Shows a search form for a customer list and pushes the chosen criteria back into that list's
 * adapter as a filter. The spinner choices come from the adapter's extra data, an array whose
 * first three slots hold mutable string lists of customer types, levels and channels. Each list
 * gets the localized All entry at its head, and the channel list is also sorted. Pressing search
 * closes the dialog and then either builds a CustomerSearchOptions object for BaseAdapterEx4
 * adapters or calls the adapter's four-argument filter. A next-visit-date field with a date picker
 * is shown only when the IS_DEV_FOR_JMLM build flag is set.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx4;
import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;

public class CustomerSearchDialog extends BaseDialog {
    /**
     * The adapter is both the source of the spinner options and the target of the filter, so its
     * extra data must be filled before the dialog is created.
     */
    private final BaseAdapterEx<?> mListAdapter;
    public CustomerSearchDialog(Context context, BaseAdapterEx<?> listAdapter) {
        super(context);
        mListAdapter = listAdapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_search_dialog);

        ((TextView)findViewById(R.id.txvTitle)).setText(R.string.label_search);

        final EditText edtCustomerName = (EditText)findViewById(R.id.edtCustomerName);
        // Expects extra data to be an Object[] holding at least three LinkedList<String> entries;
        // those lists are changed in place, so the adapter keeps the added All entries, and the
        // contains checks stop a reopened dialog from adding a second one.
        Object[] searchOptions = ((Object[])mListAdapter.getExtraData());
        LinkedList<String> customerTypeList = (LinkedList<String>) searchOptions[0];
        if(!customerTypeList.contains(getContext().getString(R.string.label_All))) {
            customerTypeList.addFirst(getContext().getString(R.string.label_All));
        }
        final Spinner spnCustomerClassName = (Spinner) findViewById(R.id.spnCustomerType);
        spnCustomerClassName.setAdapter(new ArrayAdapter<Object>(getContext(), R.layout.spinner_text_view_only, customerTypeList.toArray()));

        LinkedList<String> customerDJList = (LinkedList<String>) searchOptions[1];
        if(!customerDJList.contains(getContext().getString(R.string.label_All))) {
            customerDJList.addFirst(getContext().getString(R.string.label_All));
        }
        final Spinner spnCustomerLevel = (Spinner) findViewById(R.id.spnCustomerLevel);
        spnCustomerLevel.setAdapter(new ArrayAdapter<Object>(getContext(), R.layout.spinner_text_view_only, customerDJList.toArray()));

        // All is taken out before sorting so it is not sorted into the middle, then put back at
        // the front; for example [B, All, A] becomes [All, A, B].
        LinkedList<String> customerQDList = (LinkedList<String>) searchOptions[2];
        customerQDList.remove(getContext().getString(R.string.label_All));
        Object[] customerQDObjArray = customerQDList.toArray();
        Arrays.sort(customerQDObjArray);
        // The list is refilled in place rather than replaced, so the adapter's own list object
        // ends up sorted too.
        customerQDList.clear();
        for(int i=0;i< customerQDObjArray.length;i++) {
            customerQDList.add((String)customerQDObjArray[i]);
        }
        if(!customerQDList.contains(getContext().getString(R.string.label_All))) {
            customerQDList.addFirst(getContext().getString(R.string.label_All));
        }
        final Spinner spnCustomerChannel = (Spinner) findViewById(R.id.spnCustomerChannel);
        spnCustomerChannel.setAdapter(new ArrayAdapter<Object>(getContext(), R.layout.spinner_text_view_only, customerQDList.toArray()));
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // The dialog is dismissed first; the field views stay readable afterwards because
                // the listener holds them.
                dismiss();

                // BaseAdapterEx4 adapters get a typed options object with nulls turned into empty
                // text, while others get the raw selected items; in both cases a spinner left on
                // All passes the localized All text itself.
                if(mListAdapter instanceof BaseAdapterEx4){
                    CustomerSearchOptions options = new CustomerSearchOptions();
                    options.Name = TextUtils.valueOfNoNull(edtCustomerName.getText());
                    options.ClassName = TextUtils.valueOfNoNull(spnCustomerClassName.getSelectedItem());
                    options.Level = TextUtils.valueOfNoNull(spnCustomerLevel.getSelectedItem());
                    options.Channel = TextUtils.valueOfNoNull(spnCustomerChannel.getSelectedItem());
                    if(BuildConfig.IS_DEV_FOR_JMLM) options.NextVisitDate = TextUtils.valueOfNoNull(getTextView(R.id.txvNextVisitDate).getText());
                    ((BaseAdapterEx4<?, CustomerSearchOptions>)mListAdapter).filter(options);
                }else {
                    mListAdapter.filter(edtCustomerName.getText().toString(),
                            spnCustomerClassName.getSelectedItem(),
                            spnCustomerLevel.getSelectedItem(),
                            spnCustomerChannel.getSelectedItem());
                    // Only this branch clears the name field, so with typed options the last name
                    // typed stays in the field.
                    edtCustomerName.setText("");
                }
            }
        });

        // The date row and its picker are wired only under this flag; otherwise NextVisitDate
        // keeps its empty default.
        if(BuildConfig.IS_DEV_FOR_JMLM){
            getView(R.id.lineNextVisitDate).setVisibility(View.VISIBLE);
            ((View)getTextView(R.id.txvNextVisitDate).getParent()).setVisibility(View.VISIBLE);
            getTextView(R.id.txvNextVisitDate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker starts from the text already shown, read with the yyyy-MM-dd
                    // pattern, and writes the picked value back to the same view, which the search
                    // button then reads.
                    new DateTimePicker2(getContext(), new DateTimePicker2.OnDateTimePickedListener() {
                        @Override
                        public void onDateTimePicked(Calendar calendar, String selectedValue) {
                            getTextView(R.id.txvNextVisitDate).setText(selectedValue);
                        }
                    })
                            .setCalendarStringPattern("yyyy-MM-dd")
                            .setCalendarStringValue(getTextView(R.id.txvNextVisitDate).getText())
                            .setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
                }
            });
        }
    }

    /**
     * Every criterion defaults to empty text rather than null, so consumers can compare fields
     * without null checks.
     */
    public static class CustomerSearchOptions{
        public @NonNull String SearchText = "";
        public @NonNull String Name = "";
        public @NonNull String ClassName = "";
        public @NonNull String Level = "";
        public @NonNull String Channel = "";
        public @NonNull String NextVisitDate = "";

        public CustomerSearchOptions(){
        }

        /**
         * Builds options from a single free-text query, with null turned into empty text.
         */
        public CustomerSearchOptions(String searchText){
            SearchText = TextUtils.valueOfNoNull(searchText);
        }
    }
}
