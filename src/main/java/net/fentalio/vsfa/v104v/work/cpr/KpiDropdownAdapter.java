/*
 * Backs the dropdown of a MultiAutoCompleteTextView for one KPI item at a time, listing its
 * choices with check marks for multi-choice or radio marks for single choice.
 * setCurrentViewAndEntity must be called first, since clicks and text updates use the stored view
 * and entity. Each click toggles a choice on the entity and rewrites the field as the chosen
 * values joined by commas.
 */
package net.fentalio.vsfa.v104v.work.cpr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.MultiAutoCompleteTextView;

import java.lang.reflect.Method;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v104v.work.cpr.entity.KpiItemEntity;

class KpiDropdownAdapter extends BaseAdapterEx<String> implements AdapterView.OnItemClickListener
{
    private MultiAutoCompleteTextView mCuurentView;
    private KpiItemEntity mCurrentEntity;
    private boolean isMultiChoice;
    public KpiDropdownAdapter(Context context)
    {
        super(context, R.layout.work_kpi_item_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, String item)
    {
        CheckedTextView checkedTextView = (CheckedTextView)convertView;
        checkedTextView.setCheckMarkDrawable(isMultiChoice ? R.drawable.btn_check_selector:R.drawable.btn_radio_selector);
        checkedTextView.setText(item);
        // A row is checked when its text is among the entity's chosen values, so rows are redrawn
        // from the entity rather than from any state held in the adapter.
        checkedTextView.setChecked(mCurrentEntity != null && mCurrentEntity.getHadInputOrChoiceValues().contains(item));
        return convertView;
    }

    @Override
    protected List<String> performFiltering(List<String> list, CharSequence filterKey, Object... params)
    {
        // Typed text never narrows the list, so every choice stays visible.
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        CheckedTextView checkedTextView = (CheckedTextView)view;
        // The tapped row's mark flips at once; other rows, such as a previously chosen radio, only
        // change when they are bound again.
        checkedTextView.setChecked(!checkedTextView.isChecked());
        String item = (String)parent.getItemAtPosition(position);
        mCurrentEntity.setHadInputOrAddOrRemoveChoiceValue(item);
        showText();
    }

    public void setCurrentViewAndEntity(MultiAutoCompleteTextView view, KpiItemEntity entity, boolean isMultiChoice)
    {
        mCuurentView = view;
        mCurrentEntity = entity;
        this.isMultiChoice = isMultiChoice;
        // If the reflective call fails, the exception is printed and ignored, and the closing
        // behaviour stays as it was.
        try {
            Method m = view.getClass().getMethod("setDropDownDismissedOnCompletion", boolean.class);
            m.invoke(view,!this.isMultiChoice);// 通过反射设置选择后是否自动关闭下拉框：多选时不关闭
        } catch(Exception e) {
            e.printStackTrace();
        }
        super.setOriginalItems(entity.getChoiceArray());
        showText();
    }
    @SuppressLint("NewApi")
    private void showText()
    {
        try {
            // Passing false asks the view not to filter on the new text; if that overload throws,
            // the plain setText is used instead.
            mCuurentView.setText(TextUtils.join(",  ", mCurrentEntity.getHadInputOrChoiceValues()), false);
        } catch (Exception ex){
            LogEx.e("setText(CharSequence text, boolean filter)果然报错了！", ex);
            mCuurentView.setText(TextUtils.join(",  ", mCurrentEntity.getHadInputOrChoiceValues()));
        }
    }
}
