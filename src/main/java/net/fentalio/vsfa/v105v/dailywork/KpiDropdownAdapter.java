/*
 * Drop-down adapter for a KPI input field that lists an entity's choice values and shows the
 * values already chosen as checked. setCurrentViewAndEntity must run before the drop-down is used:
 * it binds the text view and entity, loads the entity's choices as items and writes the current
 * selection into the view. Each item click toggles the row, updates the entity with the clicked
 * value and rewrites the view text as the chosen values joined by a comma and two spaces. Typed
 * text never narrows the list, because performFiltering returns the full copy unchanged.
 */
package net.fentalio.vsfa.v105v.dailywork;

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

class KpiDropdownAdapter extends BaseAdapterEx<String> implements AdapterView.OnItemClickListener {
    private MultiAutoCompleteTextView mCuurentView;
    private boolean isMultiChoice;
    private KpiItemEntity mCurrentEntity;

    public KpiDropdownAdapter(Context context) {
        super(context, R.layout.dailywork_kpi_item_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, String itemData) {
        CheckedTextView tv = (CheckedTextView)convertView;
        // Check boxes for multiple choice and radio buttons for single choice.
        tv.setCheckMarkDrawable(isMultiChoice ?  R.drawable.btn_check_selector : R.drawable.btn_radio_selector);
        tv.setText(itemData);
        // The checked state is read from the entity rather than from the view, so recycled rows
        // always match the current selection.
        tv.setChecked(mCurrentEntity != null && mCurrentEntity.getHadInputOrChoiceValues().contains(itemData));
        return convertView;
    }

    @Override
    protected List<String> performFiltering(List<String> dataFullCopy, CharSequence filterText, Object... filterParams) {
        return dataFullCopy;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CheckedTextView tv = (CheckedTextView)view;
        tv.setChecked(!tv.isChecked());
        // Depends on mCurrentEntity set by setCurrentViewAndEntity; the text is then rebuilt from
        // the entity's updated values.
        mCurrentEntity.setHadInputOrAddOrRemoveChoiceValue((String) parent.getItemAtPosition(position));
        showText();
    }
    public void setCurrentViewAndEntity(final MultiAutoCompleteTextView view, KpiItemEntity entity,
                                        boolean isMultiChoice) {
        this.isMultiChoice = isMultiChoice;
        this.mCuurentView = view;
        this.mCurrentEntity = entity;
        //多选时不关闭，单选时关闭
        try {
            // Found by reflection with getMethod, which sees only public methods; if the lookup or
            // call fails, the error is printed and the view keeps its default dismissal behaviour.
            view.getClass().getMethod("setDropDownDismissedOnCompletion", boolean.class).invoke(view,!this.isMultiChoice);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.setOriginalItems(entity.getChoiceArray());
        showText();
    }

    @SuppressLint("NewApi")
    private void showText() {
        try {
            // The two-argument setText with false sets the text without starting filtering; if
            // that call throws, the one-argument setText is used instead.
            mCuurentView.setText(TextUtils.join(",  ", mCurrentEntity.getHadInputOrChoiceValues()), false);
        } catch (Exception ex) {
            LogEx.e("setText(CharSequence text, boolean filter)果然报错了！", ex);
            mCuurentView.setText(TextUtils.join(",  ", mCurrentEntity.getHadInputOrChoiceValues()));
        }
    }
}
