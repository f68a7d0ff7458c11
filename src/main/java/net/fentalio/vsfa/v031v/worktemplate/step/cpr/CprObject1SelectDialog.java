/*
 * Shows a modal multi-select list of CPR objects that the user narrows by typing part of a name
 * and ticks through checkboxes. The ticks live in one selection list shared by the dialog and its
 * inner adapter, so they survive filtering and row recycling, and setLastCheckedList can seed an
 * earlier choice. Confirming hands that list to the listener and closes the dialog. Clear empties
 * it, and Cancel closes without a callback. Back presses and outside touches do nothing.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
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
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CprSimpleObjectEntity;

public class CprObject1SelectDialog extends BaseDialog implements View.OnClickListener, TextWatcher {
    private final OnReceiverCheckedObjectListener listener;
    private final List<CprSimpleObjectEntity> listData;
    private EditText edtCprObjectName;
    private ListView listView;
    private InnerAdapter cprObject1Adapter;
    private Button btnSure;
    private Button btnClear;
    private Button btnCancel;

    /**
     * Copies the given items into the dialog's own selection list, so later ticks do not change
     * the caller's list.
     */
    public void setLastCheckedList(List<CprSimpleObjectEntity> lastCheckedList) {
        this.mLastCheckedList.clear();
        this.mLastCheckedList.addAll(lastCheckedList);
    }

    /**
     * The current selection, read and changed by InnerAdapter. Being final, it stays the same
     * instance that the listener receives.
     */
    private final List<CprSimpleObjectEntity> mLastCheckedList = new ArrayList<>();

    public CprObject1SelectDialog(Context context, List<CprSimpleObjectEntity> listData, OnReceiverCheckedObjectListener listener) {
        super(context);
        super.setCancelable(false);
        super.setCanceledOnTouchOutside(false);
        this.listener = listener;
        this.listData = listData;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.work_cpr_1_select_dialog);
        {
            TextView txvTitle = (TextView) findViewById(R.id.txvTitle);
            txvTitle.setText(TextUtils.getString(R.string.label_add));

            edtCprObjectName = (EditText) findViewById(R.id.edtCprObjectName);
            // The text watcher is attached before the adapter exists, which is why
            // afterTextChanged checks for a null adapter.
            edtCprObjectName.addTextChangedListener(this);
            listView = (android.widget.ListView) findViewById(R.id.listCprObjects);
            btnSure = (android.widget.Button) findViewById(R.id.btnSure);
            btnClear = (android.widget.Button) findViewById(R.id.btnClear);
            btnCancel = (android.widget.Button) findViewById(R.id.btnCancel);
        }
        btnSure.setOnClickListener(new OnNoRepeatClickListener(this));
        btnClear.setOnClickListener(new OnNoRepeatClickListener(this));
        btnCancel.setOnClickListener(new OnNoRepeatClickListener(this));

        // Rows are built with the application instance as context, over the list passed to the
        // constructor.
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
        if (this.cprObject1Adapter == null) return;
        this.cprObject1Adapter.filter(s.toString());
    }

    @Override
    public void onClick(View v) {
        int layoutId = v.getId();
        if (layoutId == R.id.btnSure) {
            // The listener gets the dialog's own selection list instance, not a copy.
            this.listener.onReceiveCheckedObject1List(mLastCheckedList);
            dismiss();
        } else if (layoutId == R.id.btnClear) {
            mLastCheckedList.clear();
            // Redraws the rows so that every checkbox shows as unticked.
            cprObject1Adapter.refresh();
        } else if (layoutId == R.id.btnCancel) {
            // Closes without telling the listener, and any ticks made before remain in the
            // selection list.
            this.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        //禁用掉返回操作
    }

    /**
     * Adapter whose rows are checkboxes, one per item. It reads and changes the outer dialog's
     * selection list.
     */
    public class InnerAdapter extends BaseAdapterEx2<CprSimpleObjectEntity> implements CompoundButton.OnCheckedChangeListener {
        public InnerAdapter(Context context, int resID, List<CprSimpleObjectEntity> list) {
            super(context, resID, list);
        }

        @Override
        protected List<CprSimpleObjectEntity> performFiltering(List<CprSimpleObjectEntity> data, CharSequence constraint, Object... args) {
            // Empty text shows the whole list. Otherwise the match is a case-sensitive substring
            // test on Name, so "Cola" keeps "Coca Cola" but drops "cola zero".
            if (TextUtils.isEmpty(constraint)) return data;
            List<CprSimpleObjectEntity> result = new ArrayList<>();
            for (CprSimpleObjectEntity obj : data) {
                if (obj.Name.contains(constraint)) {
                    result.add(obj);
                }
            }
            return result;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, CprSimpleObjectEntity item) {
            // The row view itself is used as the CheckBox, and the item is kept as its tag for
            // onCheckedChanged.
            CheckBox checkBox = (CheckBox) convertView;
            checkBox.setText(item.Name);
            checkBox.setTag(item);
            // The listener is detached while the checked state is set from the selection, so
            // rebinding a recycled row adds or removes nothing.
            checkBox.setOnCheckedChangeListener(null);
            // The match uses CprSimpleObjectEntity's equals, as do contains and remove in
            // onCheckedChanged.
            if (mLastCheckedList != null && mLastCheckedList.contains(item)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            checkBox.setOnCheckedChangeListener(this);
            return convertView;
        }


        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CprSimpleObjectEntity obj = (CprSimpleObjectEntity) buttonView.getTag();
            // A tick adds the item only once and an untick removes it, so the selection holds no
            // duplicates.
            if (isChecked) {
                if (!mLastCheckedList.contains(obj)) {
                    mLastCheckedList.add(obj);
                }
            } else {
                if (mLastCheckedList.contains(obj)) {
                    mLastCheckedList.remove(obj);
                }
            }
        }
    }

    /**
     * Called with the selection when the user confirms.
     */
    public interface OnReceiverCheckedObjectListener {
        void onReceiveCheckedObject1List(List<CprSimpleObjectEntity> checkedList);
    }
}
