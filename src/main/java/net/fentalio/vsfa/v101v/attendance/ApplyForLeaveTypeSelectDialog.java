/*
 * Builds a modal dialog that lists selectable leave or absence types, and shows it as soon as the
 * object is constructed. A row tap passes the matching entry from the shared list to the
 * registered listener and then closes the dialog. The close label only dismisses. The header reads
 * differently depending on whether the host activity is the business or the personal leave screen.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedList;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.SingleView;

public class ApplyForLeaveTypeSelectDialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Shared with SingleAdapter, so list row positions line up with indices in this list.
     */
    private LinkedList<ApplyForLeaveCouldSelectTypeItem> list;
    private Activity context;
    private Dialog mDialog;
    private ListView lvSingleChoice;
    private AbsenceChangeListener listener;

    /**
     * The dialog is already showing when the constructor returns. Callers attach the listener
     * afterward with setAbsenceChangeListener, before the user taps a row.
     */
    public ApplyForLeaveTypeSelectDialog(Activity context, LinkedList<ApplyForLeaveCouldSelectTypeItem> list) {
        this.context = context;
        this.list = list;
        initPopuptWindow();
    }

    public void dismiss() {
        // The guard makes extra dismiss calls do nothing once the dialog is hidden.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @SuppressLint("InflateParams")
    public void initPopuptWindow() {
        View contentView = context.getLayoutInflater().inflate(R.layout.dialog_absence, null, false);
        contentView.findViewById(R.id.tvClose).setOnClickListener(new OnNoRepeatClickListener(this));
        TextView tvtype = (TextView) contentView.findViewById(R.id.tvType);
        // Any other host activity keeps the header text from the layout.
        if (context instanceof ApplyForLeaveOnBusinessActivity) {
            tvtype.setText(R.string.label_OfficeType);
        } else if (context instanceof ApplyForLeaveOnPersonalActivity) {
            tvtype.setText(R.string.label_LeaveType);
        }
        lvSingleChoice = (ListView) contentView.findViewById(R.id.lvSingleChoice);
        SingleAdapter adapter = new SingleAdapter(list);
        lvSingleChoice.setOnItemClickListener(this);
        lvSingleChoice.setAdapter(adapter);
        mDialog = new Dialog(context, R.style.return_sales_stocksatus_dialog_Style);
        mDialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Touching outside the dialog does not close it; a row tap or the close label does.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvClose) {
            dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no listener registered, a tap only dismisses the dialog.
        if (listener != null) {
            listener.absenceChange(list.get(lvSingleChoice.getCheckedItemPosition()));
        }
        dismiss();
    }

    public void setAbsenceChangeListener(AbsenceChangeListener listener) {
        this.listener = listener;
    }

    public interface AbsenceChangeListener {
        void absenceChange(ApplyForLeaveCouldSelectTypeItem type);
    }

    /**
     * Renders each entry of the shared list as a SingleView showing the entry's name and image.
     */
    private class SingleAdapter extends BaseAdapter {

        private LinkedList<ApplyForLeaveCouldSelectTypeItem> list;

        public SingleAdapter(LinkedList<ApplyForLeaveCouldSelectTypeItem> list) {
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
            // Builds a new row view on every call instead of reusing convertView.
            // TextUtils.valueOfNoNull keeps a missing Name from being passed to setTitle.
            SingleView singleView = new SingleView(context);
            singleView.setTitle(TextUtils.valueOfNoNull(list.get(position).Name));
            singleView.setPic(list.get(position).ImageResId);
            return singleView;
        }
    }
}
