/*
 * A modal dialog that lets the user tick items from a list of DailyWorkSimpleObjectEntity, with
 * the list narrowed live by the text typed into the name field. When Sure is pressed, the ticked
 * items go to the listener. The ticked set is kept in mLastCheckedList, which setLastCheckedList
 * can fill before the dialog is shown. The adapter reads this set to draw each checkbox and writes
 * to it when a box is toggled, so ticks survive filtering and row reuse. Clear empties the set and
 * redraws the rows. Cancel closes the dialog without calling the listener.
 */
package net.fentalio.vsfa.v105v.dailywork;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.widget.CleanableEditText;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v105v.dailywork.entity.DailyWorkSimpleObjectEntity;

public class CprObject1SelectDialog extends BaseDialog implements View.OnClickListener, TextWatcher
{
    private final OnReceiverCheckedObjectListener listener;
    private final List<DailyWorkSimpleObjectEntity> listData;
    private EditText edtCprObjectName;

    private ListView listView;
    private Button btnSure;
    private Button btnClear;
    private Button btnCancel;
    private InnerAdapter cprObject1Adapter;
    /**
     * Final and only ever cleared or refilled, never replaced, so the adapter and the listener
     * always see the same list object.
     */
    private final List<DailyWorkSimpleObjectEntity> mLastCheckedList = new ArrayList<>();

    public interface OnReceiverCheckedObjectListener
    {
        void onReceiveCheckedObject1List(List<DailyWorkSimpleObjectEntity> checkedList);
    }

    public CprObject1SelectDialog(Context context, List<DailyWorkSimpleObjectEntity> cprObject1List, OnReceiverCheckedObjectListener listener)
    {
        super(context);
        // With cancel and outside touch both off, and the back key ignored, the three buttons are
        // the only way to close the dialog.
        super.setCancelable(false);
        super.setCanceledOnTouchOutside(false);
        this.listener = listener;
        this.listData = cprObject1List;
    }

    @Override
    public void onBackPressed() {} //禁止返回键

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On every touch down anywhere in the dialog, the soft keyboard opened by the search field
        // is hidden. The event is still passed on, so the tap also reaches the list or button.
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View clickedView) {
        int id = clickedView.getId();
        if(id == R.id.btnSure){
            // The listener gets the live list, not a copy, so a later Clear in this dialog also
            // empties any reference the receiver keeps without copying.
            listener.onReceiveCheckedObject1List(mLastCheckedList);
            dismiss();
        }
        else if(id == R.id.btnClear){
            mLastCheckedList.clear();
            // Redraws the rows so getView, which ticks rows from mLastCheckedList, can show them
            // all unticked.
            cprObject1Adapter.refresh();
        }
        else if(id == R.id.btnCancel){
            // The listener is not called, but any ticks made stay in mLastCheckedList if the same
            // dialog is shown again.
            cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dailywork_cpr_1_select_dialog);

        TextView txvTitle = (TextView) findViewById(R.id.txvTitle);
        txvTitle.setText(TextUtils.getString(R.string.label_add));

        edtCprObjectName = (CleanableEditText) findViewById(R.id.edtCprObjectName);
        // The watcher is registered before the adapter is created below, which is why
        // afterTextChanged checks for a null adapter.
        edtCprObjectName.addTextChangedListener(this);

        listView = (ListView) findViewById(R.id.listCprObjects);
        btnSure = (Button) findViewById(R.id.btnSure);
        btnClear = (Button) findViewById(R.id.btnClear);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnSure.setOnClickListener(new OnNoRepeatClickListener(this));
        btnClear.setOnClickListener(new OnNoRepeatClickListener(this));
        btnCancel.setOnClickListener(new OnNoRepeatClickListener(this));

        cprObject1Adapter = new InnerAdapter(VSfaApplication.getInstance(), R.layout.work_cpr_1_select_list_items, listData);
        listView.setAdapter(cprObject1Adapter);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if(cprObject1Adapter == null){
            return;
        }
        cprObject1Adapter.filter(s.toString());
    }

    public class InnerAdapter extends BaseAdapterEx2<DailyWorkSimpleObjectEntity> implements CompoundButton.OnCheckedChangeListener {

        public InnerAdapter(Context context, int resource, List<DailyWorkSimpleObjectEntity> data) {
            super(context, resource, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, DailyWorkSimpleObjectEntity currentData) {
            // Assumes the root of the row layout is a CheckBox. The entity is stored in the tag
            // for onCheckedChanged to read back.
            CheckBox cb = (CheckBox) convertView;
            cb.setText(currentData.Name);
            cb.setTag(currentData);
            // The listener is detached while the state is restored, so setChecked does not run
            // onCheckedChanged and edit mLastCheckedList. Matching uses List.contains, so it
            // depends on the entity's equals.
            cb.setOnCheckedChangeListener(null);
            if(mLastCheckedList!=null
            && mLastCheckedList.contains(currentData)){
                cb.setChecked(true);
            }
            else{
                cb.setChecked(false);
            }
            cb.setOnCheckedChangeListener(this);
            return convertView;
        }

        @Override
        protected List<DailyWorkSimpleObjectEntity> performFiltering(List<DailyWorkSimpleObjectEntity> list, CharSequence constraint, Object... params) {
            // An empty filter text shows the full list.
            if(TextUtils.isEmpty(constraint)){
                return list;
            }
            List<DailyWorkSimpleObjectEntity> newList = new ArrayList<DailyWorkSimpleObjectEntity>();
            for (DailyWorkSimpleObjectEntity item : list) {
                // A case-sensitive substring match on Name, e.g. "ab" keeps "cabin" but not "ABC".
                if (item.Name.contains(constraint)) {
                    newList.add(item);
                }
            }
            return newList;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            DailyWorkSimpleObjectEntity currentData = (DailyWorkSimpleObjectEntity) buttonView.getTag();
            if(isChecked){
                // These checks keep each entity in the list at most once.
                if(!mLastCheckedList.contains(currentData)){
                    mLastCheckedList.add(currentData);
                }
            }
            else{
                if(mLastCheckedList.contains(currentData)){
                    mLastCheckedList.remove(currentData);
                }
            }
        }
    }

    /**
     * Copies the entries into the existing list, so later changes to the caller's list do not
     * affect this dialog. Call this before the dialog is shown, so the first rows drawn are
     * ticked.
     */
    public void setLastCheckedList(List<DailyWorkSimpleObjectEntity> checkedList) {
        mLastCheckedList.clear();
        mLastCheckedList.addAll(checkedList);
    }
}
