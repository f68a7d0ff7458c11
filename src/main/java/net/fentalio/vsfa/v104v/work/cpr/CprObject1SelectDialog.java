/*
 * Shows a dialog that the user cannot cancel, listing CprSimpleObjectEntity items as checkboxes
 * under a name filter box, and collects the items the user ticks. The ticked items live in
 * mLastCheckedList. setLastCheckedList seeds it, the inner adapter reads it when binding rows and
 * updates it from checkbox callbacks, and the clear button empties it. Typing in the name field
 * re-filters the adapter. The sure button hands the list to the listener and dismisses the dialog,
 * while cancel closes it without calling the listener.
 */
package net.fentalio.vsfa.v104v.work.cpr;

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
import net.fentalio.vsfa.v104v.work.cpr.entity.CprSimpleObjectEntity;

public class CprObject1SelectDialog extends BaseDialog implements View.OnClickListener, TextWatcher
{
    private final List<CprSimpleObjectEntity> listData;
    private InnerAdapter cprObject1Adapter;
    private EditText edtCprObjectName;
    private ListView listView;
    private Button btnSure;
    private Button btnClear;
    private Button btnCancel;
    /**
     * Current selection, shared by the dialog and its adapter. Membership is decided by the
     * entity's equals, and the sure button passes this same instance to the listener, not a copy.
     */
    private final List<CprSimpleObjectEntity> mLastCheckedList = new ArrayList<CprSimpleObjectEntity>();
    private final OnReceiverCheckedObjectListener listener;

    public static interface OnReceiverCheckedObjectListener{
        void onReceiveCheckedObject1List(List<CprSimpleObjectEntity> lastCheckedList);
    }

    public CprObject1SelectDialog(Context context, List<CprSimpleObjectEntity> listData, OnReceiverCheckedObjectListener listener)
    {
        super(context);
        // Together with the empty onBackPressed below, these keep the dialog open until one of its
        // three buttons is pressed.
        super.setCancelable(false);
        super.setCanceledOnTouchOutside(false);
        this.listener = listener;
        this.listData = listData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.work_cpr_1_select_dialog);

        ((TextView)this.findViewById(R.id.txvTitle)).setText(R.string.label_add);

        // The watcher is attached before the adapter is created further down, which is why
        // afterTextChanged checks for a null adapter.
        edtCprObjectName = (EditText)this.findViewById(R.id.edtCprObjectName);edtCprObjectName.addTextChangedListener(this);
        listView = (ListView)this.findViewById(R.id.listCprObjects);
        btnSure = (Button)this.findViewById(R.id.btnSure);
        btnClear = (Button)this.findViewById(R.id.btnClear);
        btnCancel = (Button)this.findViewById(R.id.btnCancel);

        btnSure.setOnClickListener(new OnNoRepeatClickListener(this));
        btnClear.setOnClickListener(new OnNoRepeatClickListener(this));
        btnCancel.setOnClickListener(new OnNoRepeatClickListener(this));

        // The adapter filters over listData, and each row reads mLastCheckedList every time it is
        // bound.
        cprObject1Adapter = new InnerAdapter(VSfaApplication.getInstance(), R.layout.work_cpr_1_select_list_items, listData);

        listView.setAdapter(cprObject1Adapter);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Text edits that happen before onCreate builds the adapter are ignored.
        if(cprObject1Adapter == null)return;
        cprObject1Adapter.filter(editable.toString());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSure) {
            listener.onReceiveCheckedObject1List(mLastCheckedList);
            dismiss();
        } else if (v.getId() == R.id.btnClear) {
            // Clearing drops every selection, including items hidden by the current filter, and
            // the adapter is then refreshed so the rows are redrawn from the empty list.
            mLastCheckedList.clear();
            cprObject1Adapter.refresh();
        } else if (v.getId() == R.id.btnCancel) {
            // Cancel does not roll back ticks made in the dialog; they stay in mLastCheckedList
            // until setLastCheckedList replaces them.
            this.cancel();
        }
    }

    /**
     * Replaces the selection with the given entries copied into the dialog's own list, so later
     * ticks in the dialog do not change the caller's list.
     */
    public void setLastCheckedList(List<CprSimpleObjectEntity> cprObject1Changed) {
        this.mLastCheckedList.clear();
        this.mLastCheckedList.addAll(cprObject1Changed);
    }

    @Override
    public void onBackPressed() {

    }

    public class InnerAdapter extends BaseAdapterEx2<CprSimpleObjectEntity> implements CompoundButton.OnCheckedChangeListener
    {

        public InnerAdapter(Context context, int layoutResId, List<CprSimpleObjectEntity> data) {
            super(context, layoutResId, data);
        }

        @Override
        protected List<CprSimpleObjectEntity> performFiltering(List<CprSimpleObjectEntity> fullData, CharSequence filterKey, Object... params)
        {
            // An empty key shows the full list. Otherwise a case-sensitive substring match on Name
            // decides which items stay; for example, key "ab" keeps "xaby" but not "AB".
            if(TextUtils.isEmpty(filterKey))return fullData;
            List<CprSimpleObjectEntity> filterData = new ArrayList<>();
            for(CprSimpleObjectEntity item : fullData){
                if(item.Name.contains(filterKey)){
                    filterData.add(item);
                }
            }
            return filterData;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, CprSimpleObjectEntity entity)
        {
            CheckBox item = (CheckBox) convertView;
            item.setText(entity.Name);
            item.setTag(entity);
            // The listener is detached while the recycled checkbox is set to this entity's state,
            // so binding does not fire onCheckedChanged. It is reattached afterwards so that user
            // taps update the selection.
            item.setOnCheckedChangeListener(null);
            if(mLastCheckedList != null && mLastCheckedList.contains(entity))
            {
                item.setChecked(true);
            }
            else
            {
                item.setChecked(false);
            }
            item.setOnCheckedChangeListener(this);
            return convertView;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // The entity comes from the tag set in getView, and the contains checks keep the list
            // free of duplicates.
            CprSimpleObjectEntity entity = (CprSimpleObjectEntity)buttonView.getTag();
            if(isChecked)
            {
                if(!mLastCheckedList.contains(entity))mLastCheckedList.add(entity);
            }
            else
            {
                if(mLastCheckedList.contains(entity))mLastCheckedList.remove(entity);
            }
        }
    }
}
