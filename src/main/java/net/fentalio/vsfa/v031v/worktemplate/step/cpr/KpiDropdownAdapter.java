/*
 * Drives the drop-down of a MultiAutoCompleteTextView for KPI choice items, with one adapter
 * rebinding to whichever text view and KPI entity is current. setCurrentViewAndEntity must run
 * before any click is handled: it loads the entity's choice array, sets single or multi mode and
 * writes the current selection into the field. Each click passes the chosen string to the entity
 * and rewrites the field from the entity's values. Filtering is disabled, so every choice stays
 * listed.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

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
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;

public class KpiDropdownAdapter extends BaseAdapterEx<String> implements AdapterView.OnItemClickListener {
    /**
     * The field and entity are both replaced on every setCurrentViewAndEntity call.
     */
    private MultiAutoCompleteTextView mCurrentView;
    private KpiItemEntity mCurrentEntity;
    private boolean isMultiChoice;

    public KpiDropdownAdapter(Context context) {
        super(context, R.layout.work_kpi_item_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, String item) {
        CheckedTextView view = (CheckedTextView) convertView;
        view.setText(item);
        // Multi-choice rows show check boxes; single-choice rows show radio marks.
        view.setCheckMarkDrawable(isMultiChoice ? R.drawable.btn_check_selector : R.drawable.btn_radio_selector);
        // A row is checked when its string is among the entity's current values; before any entity
        // is bound, no row is checked.
        view.setChecked(mCurrentEntity != null && mCurrentEntity.getHadInputOrChoiceValues().contains(item));
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CheckedTextView textView = (CheckedTextView) view;
        // Flips the row mark at once; the entity's values are then updated and the field text is
        // rebuilt from them.
        textView.setChecked(!textView.isChecked());
        mCurrentEntity.setHadInputOrAddOrRemoveChoiceValue(((String) parent.getItemAtPosition(position)));
        showText();
    }

    public void setCurrentViewAndEntity(MultiAutoCompleteTextView textView, KpiItemEntity entity, boolean isMultiChoice) {
        mCurrentView = textView;
        mCurrentEntity = entity;
        this.isMultiChoice = isMultiChoice;
        // setDropDownDismissedOnCompletion 是隐藏方法,只能通过反射调用;多选时不自动关闭下拉选项
        try {
            // Passing !isMultiChoice keeps the drop-down open after a pick in multi-choice mode.
            // If the call fails, the error is only printed and binding continues.
            textView.getClass().getMethod("setDropDownDismissedOnCompletion", boolean.class).invoke(textView, !this.isMultiChoice);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Replaces the listed choices with this entity's choice array.
        super.setOriginalItems(entity.getChoiceArray());
        showText();
    }

    @SuppressLint("NewApi")
    private void showText() {
        try {
            // Values are joined with a comma and two spaces, so [A, B] gives "A,  B".
            mCurrentView.setText(TextUtils.join(",  ", mCurrentEntity.getHadInputOrChoiceValues()), false);//第二个参数表示不触发过滤
        } catch (Exception e) {
            LogEx.e("setText(CharSequence text, boolean filter)果然报错了！", e);
            // The fallback uses the one-argument setText, which does not suppress filtering;
            // performFiltering returns every item anyway.
            mCurrentView.setText(TextUtils.join(",  ", mCurrentEntity.getHadInputOrChoiceValues()));
        }
    }

    @Override
    protected List<String> performFiltering(List<String> originalItems, CharSequence constraint, Object... keys) {
        // The constraint and keys are ignored.
        return originalItems;//全部返回
    }
}
