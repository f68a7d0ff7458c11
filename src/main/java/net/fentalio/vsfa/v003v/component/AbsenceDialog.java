/*
 * Shows a modal single-choice dialog listing absence types and passes the tapped entry to a
 * registered callback. The constructor inflates the layout, fills a ListView through an inner
 * adapter over the caller's list, and shows the dialog at once. A listener set right after
 * construction is in place before any tap arrives, because taps are handled later. Both a row tap
 * and the close control end in dismiss, but only a row tap notifies the listener.
 */
package net.fentalio.vsfa.v003v.component;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedList;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v101v.attendance.OfficialAbsenceActivity;
import net.fentalio.vsfa.v101v.attendance.PersonalAbsenceActivity;

public class AbsenceDialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Activity context;
    private Dialog mDialog;
    private LinkedList<PersonalAbsenceActivity.InnerItem> list;
    private ListView lvSingleChoice;
    private AbsenceChangeListener listener;

    /**
     * The list is stored by reference and shared with the adapter, so its current contents are
     * read when rows are drawn and when a row is tapped.
     */
    public AbsenceDialog(Activity context, LinkedList<PersonalAbsenceActivity.InnerItem> absenceTypeList) {
        this.context = context;
        this.list = absenceTypeList;
        initPopuptWindow();
    }


    /**
     * The null and isShowing checks make a second call, or a call after the dialog has closed, do
     * nothing.
     */
    public void dismiss() {
        if ((this.mDialog != null) && (this.mDialog.isShowing())) {
            this.mDialog.dismiss();
        }
    }

    /**
     * Each call builds and shows a new Dialog and stores it in mDialog, which is the dialog
     * dismiss then closes.
     */
    public void initPopuptWindow() {
        View localView = context.getLayoutInflater().inflate(R.layout.dialog_absence, null, false);
        localView.findViewById(R.id.tvClose).setOnClickListener(this);//点击关闭按钮关闭
        TextView tvType = localView.findViewById(R.id.tvType);
        // The heading depends on which activity opened the dialog, and any other Activity keeps
        // the layout's default text.
        if (context instanceof OfficialAbsenceActivity) {
            tvType.setText(R.string.label_OfficeType);
        } else if (context instanceof PersonalAbsenceActivity) {
            tvType.setText(R.string.label_LeaveType);
        }


        lvSingleChoice = localView.findViewById(R.id.lvSingleChoice);
        SingleAdapter adapter = new SingleAdapter(list);
        lvSingleChoice.setOnItemClickListener(this);
        lvSingleChoice.setAdapter(adapter);
        mDialog = new Dialog(context, R.style.return_sales_stocksatus_dialog_Style);
        mDialog.setContentView(localView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Touches outside do not close the dialog, so the close control and row taps are the ways
        // the code closes it.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();


    }

    //当前Adapter
    private class SingleAdapter extends BaseAdapter {

        private LinkedList<PersonalAbsenceActivity.InnerItem> list;

        public SingleAdapter(LinkedList<PersonalAbsenceActivity.InnerItem> list) {
            super();
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row gets a fresh SingleView whose title comes from TextUtils.valueOfNoNull
            // applied to NameResId and whose picture is ImageResId.
            SingleView view = new SingleView(context);
            view.setTitle(TextUtils.valueOfNoNull(list.get(position).NameResId));
            view.setPic(list.get(position).ImageResId);
            return view;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvClose:
                dismiss();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            listener.absenceChange(list.get(lvSingleChoice.getCheckedItemPosition()));
        }
        dismiss();
    }


    /**
     * The listener is optional, and with none set a row tap only closes the dialog.
     */
    public void setAbsenceChangeListener(AbsenceChangeListener listener) {
        this.listener = listener;
    }

    //当前实体回调接口
    public interface AbsenceChangeListener {
        void absenceChange(PersonalAbsenceActivity.InnerItem item);
    }


}
