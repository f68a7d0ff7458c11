/*
 * Drives a dropdown of KPI choice strings attached to a MultiAutoCompleteTextView, shown as check
 * boxes or radio buttons. setCurrentViewAndEntity must be called first: it binds the view and the
 * KpiItemEntity, loads the entity's choices as the item list and writes the current selection into
 * the field. Each row's checked state is read from the entity's chosen values. Each click toggles
 * a value in the entity and rewrites the field text from it, so the entity, not the rows, holds
 * the selection.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.MultiAutoCompleteTextView;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.KpiItemEntity;

public class KpiDropdownAdapter  extends BaseAdapterEx<String> implements AdapterView.OnItemClickListener {
    private KpiItemEntity mCurrentEntity;
    private MultiAutoCompleteTextView mCurrentView;
    private boolean isMultiChoice;
    public KpiDropdownAdapter(Context context) {
        super(context, R.layout.work_kpi_item_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, String itemData) {
        // The cast assumes each row view is a CheckedTextView, which the dropdown item layout
        // given to the constructor has to supply.
        CheckedTextView textView = (CheckedTextView)convertView;
        textView.setText(itemData);
        textView.setCheckMarkDrawable(isMultiChoice ? R.drawable.btn_check_selector:R.drawable.btn_radio_selector);
        // With no entity bound yet, every row shows unchecked.
        textView.setChecked(mCurrentEntity!= null && mCurrentEntity.getHadInputOrChoiceValues().contains(itemData));
        return convertView;
    }

    @Override
    protected List<String> performFiltering(List<String> originalItems, CharSequence constraint, Object... tag) {
        // Returns the full list unchanged, so typing in the field never narrows the choices.
        return originalItems;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CheckedTextView textView = (CheckedTextView)view;
        textView.setChecked(!textView.isChecked());
        mCurrentEntity.setHadInputOrAddOrRemoveChoiceValue((String) parent.getItemAtPosition(position));
        showText();
    }

    public void setCurrentViewAndEntity(MultiAutoCompleteTextView currentView, KpiItemEntity currentEntity, boolean isMultiChoice){
        mCurrentView  = currentView;
        mCurrentEntity = currentEntity;
        this.isMultiChoice = isMultiChoice;
        try {
            // Looked up by reflection. Passing !isMultiChoice keeps the dropdown open after a pick
            // in multi-choice mode, so several values can be toggled in one go. Any failure is
            // only printed, and setup continues.
            mCurrentView.getClass().getMethod("setDropDownDismissedOnCompletion", boolean.class).invoke(mCurrentView, !this.isMultiChoice);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        super.setOriginalItems(currentEntity.getChoiceArray());
        showText();
    }

    @SuppressLint("NewApi")
    private void showText(){
        try{
            // Joins the chosen values with a comma and two spaces, so [A, B] gives "A,  B". The
            // false argument asks that the new text not trigger filtering. If that overload
            // throws, the plain setText is used instead.
            mCurrentView.setText(TextUtils.join(",  ", mCurrentEntity.getHadInputOrChoiceValues()), false);
        }catch(Exception ex){
            LogEx.e("setText(CharSequence text, boolean filter)果然报错了！", ex);
            mCurrentView.setText(TextUtils.join(",  ", mCurrentEntity.getHadInputOrChoiceValues()));
        }
    }
}
