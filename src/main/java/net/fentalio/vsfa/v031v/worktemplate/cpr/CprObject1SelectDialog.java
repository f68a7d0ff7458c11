/*
 * A dialog that cannot be cancelled shows first-level reference objects as check boxes, narrows
 * them by name as the user types, and tracks the checked entities in mLastCheckedList. A caller
 * can seed that selection with setLastCheckedList before the rows are drawn. Each row's check box
 * adds its entity to the shared list or removes it. Sure passes that same list object to the
 * listener and dismisses. Clear empties the list and redraws the rows, and Cancel closes without
 * notifying.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr;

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
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.CprSimpleObjectEntity;

/**
 *  双层对象参照选择（一级）
 */
public class CprObject1SelectDialog extends BaseDialog implements View.OnClickListener, TextWatcher {

    private ListView listView;
    private EditText edtCprObjectName;
    private Button btnSure, btnClear, btnCancel;

    private InnerAdapter cprObject1Adapter;

    /**
     * getView, onCheckedChanged and the Clear button all read or change this list, and matching
     * uses each entity's equals.
     */
    private final List<CprSimpleObjectEntity> mLastCheckedList = new ArrayList<>();
    private final OnReceiverCheckedObjectListener listener;
    private final List<CprSimpleObjectEntity> listData;

    public CprObject1SelectDialog(Context context, List<CprSimpleObjectEntity> listData,
                                  OnReceiverCheckedObjectListener listener) {
        super(context);
        super.setCancelable(false);
        super.setCanceledOnTouchOutside(false);
        this.listener = listener;
        this.listData = listData;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The text listener is attached in onCreate before the adapter is built, so this guard
        // avoids a null dereference if the text changes in between.
        if (cprObject1Adapter == null)return;
        // The whole current text is filtered again on every edit, not just the added characters.
        cprObject1Adapter.filter(s.toString());
    }

    @Override
    public void onBackPressed() {
        //屏蔽返回键
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnCancel) {
            cancel();
        } else if (id == R.id.btnClear) {
            // Clearing alone would leave visible rows checked, so the refresh makes getView
            // re-read the empty list and uncheck them.
            mLastCheckedList.clear();
            cprObject1Adapter.refresh();
        } else if (id == R.id.btnSure) {
            // The listener gets the dialog's own list rather than a copy.
            listener.onReceiveCheckedObject1List(mLastCheckedList);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_cpr_1_select_dialog);

        TextView title = (TextView) findViewById(R.id.txvTitle);
        title.setText("添加");

        edtCprObjectName = (EditText) findViewById(R.id.edtCprObjectName);
        edtCprObjectName.addTextChangedListener(this);

        listView = (ListView) findViewById(R.id.listCprObjects);
        btnSure = (Button) findViewById(R.id.btnSure);
        btnClear = (Button) findViewById(R.id.btnClear);
        btnCancel = (Button) findViewById(R.id.btnCancel);

        btnSure.setOnClickListener(this);
        btnClear.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        cprObject1Adapter = new InnerAdapter(
                VSfaApplication.getInstance(),
                R.layout.work_cpr_1_select_list_items,
                listData);
        listView.setAdapter(cprObject1Adapter);
    }

    /**
     * The list is replaced in place because the field is final and the adapter reads it directly;
     * a null argument makes addAll throw.
     */
    public void setLastCheckedList(List<CprSimpleObjectEntity> cprObject1List) {
        mLastCheckedList.clear();
        mLastCheckedList.addAll(cprObject1List);
    }

    public class InnerAdapter extends BaseAdapterEx2<CprSimpleObjectEntity>
            implements CompoundButton.OnCheckedChangeListener
    {

        public InnerAdapter(Context context, int layoutId, List<CprSimpleObjectEntity> list) {
            super(context, layoutId, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent,
                            CprSimpleObjectEntity entity) {

            // The row layout's root view must be a CheckBox, or this cast fails.
            CheckBox checkBox = (CheckBox) convertView;

            checkBox.setText(entity.Name);
            checkBox.setTag(entity);
            // The listener is detached before setChecked so that restoring a recycled row's state
            // does not fire onCheckedChanged and add or remove an entity.
            checkBox.setOnCheckedChangeListener(null);

            if (mLastCheckedList != null && mLastCheckedList.contains(entity)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            checkBox.setOnCheckedChangeListener(this);
            return convertView;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag set in getView tells which entity this row currently shows.
            CprSimpleObjectEntity entity = (CprSimpleObjectEntity) buttonView.getTag();
            if (isChecked) {
                //选中
                if (!mLastCheckedList.contains(entity)) {
                    mLastCheckedList.add(entity);
                }
            } else  {
                //取消选中
                if (mLastCheckedList.contains(entity)) {
                    mLastCheckedList.remove(entity);
                }
            }
        }

        @Override
        protected List<CprSimpleObjectEntity> performFiltering(List<CprSimpleObjectEntity> originalList, CharSequence query, Object... extraArgs) {
            // An empty query returns the unfiltered list itself.
            if (TextUtils.isEmpty(query)) {
                return originalList;
            }
            List<CprSimpleObjectEntity> result = new ArrayList<>();
            for (CprSimpleObjectEntity simpleObjectEntity : originalList) {
                // The match is a case-sensitive substring test, so the query "A1" keeps "BA12" but
                // not "ba12".
                if (simpleObjectEntity.Name.contains(query)) {
                    result.add(simpleObjectEntity);
                }
            }
            return result;
        }
    }

    /**
     * Sure calls this once with the final selection, and Cancel never calls it.
     */
    public interface OnReceiverCheckedObjectListener{
        void onReceiveCheckedObject1List(List<CprSimpleObjectEntity> objectList);
    }
}
