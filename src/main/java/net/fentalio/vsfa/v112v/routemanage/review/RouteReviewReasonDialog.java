/*
 * A dialog for choosing exactly one review option from a key/value list and typing an optional
 * remark. A map holds each entry's checked state and mSelectItem holds the chosen entry; the row
 * adapter keeps both in step as boxes are ticked. Save refuses to close without a choice, and
 * otherwise passes the chosen key and the remark to the listener.
 */
package net.fentalio.vsfa.v112v.routemanage.review;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.vsfa.R;

public class RouteReviewReasonDialog implements View.OnClickListener {
    private Activity mContext;
    private Dialog mCloseDialog;

    private EditText edtCloseReason;

    /**
     * The caller's entries are copied into this list, which also backs the rows.
     */
    private List<KeyValueEntity> mExpenditureList=new ArrayList<>();
    /**
     * The checked entry, or null when none is checked. Save requires it to be non-null.
     */
    private KeyValueEntity mSelectItem;
    /**
     * Checked state for each entry. setChecd sets every other entry to false whenever one is
     * checked.
     */
    private Map<KeyValueEntity,Boolean> map =new HashMap<>();
    private OnReviewListener mReviewListener;

    public void dismiss() {
        if (mCloseDialog != null && mCloseDialog.isShowing()) {
            mCloseDialog.dismiss();
        }
    }

    /**
     * Builds the dialog without showing it, so the caller must call show().
     */
    public RouteReviewReasonDialog(Activity context, List<KeyValueEntity> list){
        this.mContext = context;
        mExpenditureList.addAll(list);
        initPopuptWindow();
    }

    /**
     * Opens at once, with the entry whose key matches selectItem's (the last submitted review)
     * already checked; with no match nothing is checked.
     */
    public RouteReviewReasonDialog(Activity context, List<KeyValueEntity> list, KeyValueEntity selectItem){
        this.mContext = context;
        mExpenditureList.addAll(list);
        // If several entries share the key, the last match becomes the selection.
        for (KeyValueEntity item : mExpenditureList) {
            if (selectItem != null && item.getKey().equals(selectItem.getKey())) mSelectItem = item;
        }
        initPopuptWindow();
        show();
    }

    public void initPopuptWindow() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.close_reason_dialog, null, false);
        TextView textView = ((TextView) view.findViewById(R.id.txvTitle));
        textView.setText(R.string.text_label_lxsh);

        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(new AddCostAdapter(mContext, mExpenditureList));

        view.findViewById(R.id.tvClose).setOnClickListener(new OnNoRepeatClickListener(this));

        // mSelectItem must already be set when this runs, which is why the other constructor
        // assigns it first. Entries whose key equals the selected key start checked, and all
        // others start unchecked.
        for (int i = 0; i < mExpenditureList.size(); i++) {
            KeyValueEntity bean = mExpenditureList.get(i);
            String s = bean.getKey();
            String st = mSelectItem != null ? TextUtils.valueOfNoNull(mSelectItem.getKey()) : "";

            map.put(bean, s.equals(st));
        }

        edtCloseReason = ((EditText)view.findViewById(R.id.edtRemark));

        edtCloseReason.setHint(R.string.text_label_InputCheckRemark);
        view.findViewById(R.id.btnSave).setOnClickListener(new OnNoRepeatClickListener(this));
        ButtonEx btnCancel = ((ButtonEx) view.findViewById(R.id.btnCancel));
        btnCancel.setVisibility(View.VISIBLE);
        btnCancel.setOnClickListener(new OnNoRepeatClickListener(this));

        mCloseDialog = new Dialog(mContext, R.style.return_sales_stocksatus_dialog_Style);
        mCloseDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Touching outside does not close the dialog; the close and cancel buttons and a valid
        // save do.
        mCloseDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.tvClose || id == R.id.btnCancel)
        {
            dismiss();
        }
        else if (id == R.id.btnSave)
        {
                // With nothing checked, a toast is shown and the dialog stays open.
                if(mSelectItem==null){
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1572));
                    return;
                }

                // The remark may be empty and is passed on as typed.
                String s = edtCloseReason.getText().toString();

                // The listener is optional; the dialog is dismissed after a valid save whether or
                // not one is set.
                if(mReviewListener!=null){
                    mReviewListener.onReviewComplete(mSelectItem.getKey(),s);
                }

                dismiss();
        }
    }

    public void setOnReviewListener(OnReviewListener listener) {
        mReviewListener = listener;
    }

    public void show() {
        mCloseDialog.show();
    }

    private class AddCostAdapter extends BaseAdapterEx3<KeyValueEntity> {

        public AddCostAdapter(Context context, List<KeyValueEntity> list) {
            super(context, R.layout.addcost_dialog_item, list);
        }

        @Override
        public void convertView(ViewHolder holder, final KeyValueEntity item) {
            CheckBox checkBox = holder.getCheckBox(R.id.rd_cost);
            // The old listener is detached before setChecked, so a recycled row's previous
            // listener does not fire and change another entry's selection.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(map.get(item));

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking a box makes its entry the only selection. Unchecking it leaves
                    // nothing selected.
                    if(isChecked){
                        mSelectItem=item;
                        setChecd(item);
                    }else{
                        map.put(item,false);
                        mSelectItem=null;
                    }
                }
            });

            checkBox.setText(TextUtils.valueOfNoNull(TextUtils.valueOfNoNull(item.getValue())));
        }



        private void setChecd(KeyValueEntity item){

            // Entries are compared by identity. With three entries, checking the second sets the
            // map to false, true, false, and refresh redraws the rows so the other two boxes show
            // unchecked.
            for (KeyValueEntity key :map.keySet()) {
                if(item==key){
                    map.put(key,true);
                }else {
                    map.put(key,false);
                }
            }
            refresh();
        }
    }

    public interface OnReviewListener {
        void onReviewComplete(String selectKey,String remark);
    }
}
