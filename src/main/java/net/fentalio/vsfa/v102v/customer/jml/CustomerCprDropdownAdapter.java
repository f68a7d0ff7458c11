/*
 * Runs the dropdown of a MultiAutoCompleteTextView that lists key/value items, with each row's
 * check mark taken from the selection held in a CM11_BasiceDataConfigEntity.
 * setCurrentEntityOrCurrentView must be called first: it binds the view and entity, picks single
 * or multiple choice, loads the items and writes the current selection into the text field. Each
 * click toggles the row, hands the item to the entity, then rewrites the field through showText,
 * so the entity is the single source of what is selected.
 */
package net.fentalio.vsfa.v102v.customer.jml;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.MultiAutoCompleteTextView;

import java.lang.reflect.Method;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

public class CustomerCprDropdownAdapter extends BaseAdapterEx<KeyValueEntity> implements AdapterView.OnItemClickListener {
    private MultiAutoCompleteTextView mCurrentView;
    private boolean isMultiChoice;
    private CM11_BasiceDataConfigEntity mCurrentEntity;
    public CustomerCprDropdownAdapter(Context context) {
        super(context, R.layout.work_kpi_item_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, KeyValueEntity item) {
        // The cast needs convertView to be a CheckedTextView; a null or other view fails here.
        boolean checked = false;
        CheckedTextView checkedTextView = (CheckedTextView) convertView;
        checkedTextView.setCheckMarkDrawable(isMultiChoice ? R.drawable.btn_check_selector : R.drawable.btn_radio_selector);
        // In multiple-choice mode a row is checked when any stored item has the same key, so
        // matching is by key and not by object.
        if(isMultiChoice){
            List<KeyValueEntity> checkedList = mCurrentEntity.getMultiChoiceKeyValueEntity();
            for(KeyValueEntity kv:checkedList){
                if(item.getKey().equals(kv.getKey())){
                    checked = true;
                    break;
                }
            }
        }else{
            // In single-choice mode only the row whose key equals the stored single-choice key is
            // checked; item.getKey() must not be null.
            checked = item.getKey().equals(mCurrentEntity.getSingleChoiceKey());
        }
        checkedTextView.setChecked(checked);
        checkedTextView.setText(item.getValue());
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CheckedTextView checkedTextView = (CheckedTextView) view;
        // The check mark flips at once, and the entity's stored selection is updated just below;
        // both steps are needed to keep the row and the entity in step.
        checkedTextView.setChecked(!checkedTextView.isChecked());
        if(isMultiChoice){
            mCurrentEntity.setCheckBoxCheck((KeyValueEntity) parent.getItemAtPosition(position));
        }else{
            mCurrentEntity.setCustomerChecked((KeyValueEntity) parent.getItemAtPosition(position));
        }
        showText();
    }
    public void setCurrentEntityOrCurrentView(CM11_BasiceDataConfigEntity currentEntity,
                                              MultiAutoCompleteTextView currentView,
                                              List<KeyValueEntity> list,
                                              boolean isMultiChoice){
        mCurrentView = currentView;
        mCurrentEntity = currentEntity;
        this.isMultiChoice = isMultiChoice;
        try {
            // Calls setDropDownDismissedOnCompletion by reflection with the inverse of the mode,
            // so the dropdown stays open after a pick in multiple-choice mode and closes in
            // single-choice mode; if the call fails, the trace is printed and setup goes on.
            Method method = mCurrentView.getClass().getMethod("setDropDownDismissedOnCompletion",boolean.class);
            method.invoke(mCurrentView,!this.isMultiChoice);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Items are loaded before showText so the field shows the entity's selection as soon as
        // the view is bound.
        super.setOriginalItems(list);
        showText();
    }
    @SuppressLint("NewApi")
    private void showText(){
        try {
            if(isMultiChoice){
                StringBuffer sb = new StringBuffer();
                for(KeyValueEntity item :mCurrentEntity.getMultiChoiceKeyValueEntity()){
                    sb.append(item.getValue());
                    sb.append(",");
                }
                if(TextUtils.isEmpty(sb.toString())){
                    mCurrentView.setText("",false);
                }else{
                    int endIndex = sb.toString().lastIndexOf(",");
                    mCurrentView.setText(sb.toString().subSequence(0,endIndex),false);
                }
            }else{
                mCurrentView.setText(mCurrentEntity.getSingleChoiceValue(),false);
            }
        } catch (Exception e) {
            LogEx.e("setText(CharSequence text, boolean filter)果然报错了！", e);
            if(isMultiChoice){
                StringBuffer sb = new StringBuffer();
                for(KeyValueEntity item :mCurrentEntity.getMultiChoiceKeyValueEntity()){
                    sb.append(item.getValue());
                    sb.append(",");
                }
                if(TextUtils.isEmpty(sb.toString())){
                    mCurrentView.setText("");
                }else{
                    int endIndex = sb.toString().lastIndexOf(",");
                    mCurrentView.setText(sb.toString().subSequence(0,endIndex));
                }
            }else{
                mCurrentView.setText(mCurrentEntity.getSingleChoiceValue());
            }
        }
    }

    /**
     * Returns the list unchanged, so text typed into the field never narrows the dropdown.
     */
    @Override
    protected List<KeyValueEntity> performFiltering(List<KeyValueEntity> list,CharSequence str,Object... args) {
        return list;
    }
}
