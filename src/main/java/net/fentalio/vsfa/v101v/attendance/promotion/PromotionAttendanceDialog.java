/*
 * A single-choice dialog lists key/value pairs read from the local database, either customers or
 * shifts depending on ShowType. The entry whose key equals the given selected id starts checked.
 * Tapping any entry hands it to the subclass through onSelected and then closes the dialog.
 */
package net.fentalio.vsfa.v101v.attendance.promotion;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.R;

public abstract class PromotionAttendanceDialog extends BaseDialog {

    /**
     * Chooses both the dialog title and which SQL resource fills the list.
     */
    enum ShowType {Customer, Flight}

    private ShowType mShowType;
    private List<KeyValueEntity> mValueEntities = new ArrayList<>();
    /**
     * The key to show as checked; it is compared with each entry's key on every getView.
     */
    private String mSelectedId;

    public PromotionAttendanceDialog(Activity activity, ShowType showType, String SelectedId) {
        super(activity);
        this.mShowType = showType;
        this.mSelectedId = SelectedId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_promotion_attendance);
        // The query runs in onCreate, so the list contents are fixed for the life of the dialog.
        switch (mShowType) {
            case Customer:
                ((TextView) findViewById(R.id.tvType)).setText("选择网点");
                mValueEntities.addAll(DBHelper.getKeyValueEntityList(DBHelper.getCursor(R.string.sql_getCustomerIdAndCustomerName)));
                break;
            case Flight:
                ((TextView) findViewById(R.id.tvType)).setText("选择班次");
                mValueEntities.addAll(DBHelper.getKeyValueEntityList(DBHelper.getCursor(R.string.sql_getFlightDescList)));
                break;
        }
        SingleAdapter singleAdapter = new SingleAdapter(getContext(), mValueEntities);
        ListView lvSingleChoice = findViewById(R.id.lvSingleChoice);
        lvSingleChoice.setAdapter(singleAdapter);
        findViewById(R.id.tvClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    private class SingleAdapter extends BaseAdapterEx2<KeyValueEntity> {
        SingleAdapter(Context context, List<KeyValueEntity> list) {
            super(context, R.layout.dialog_promotion_attendance_item, list);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent, KeyValueEntity itemData) {
            CheckBox checkBox = convertView.findViewById(R.id.cb_selecet);
            checkBox.setText(itemData.getValue());
            // Checked state is worked out again on each bind rather than stored, so reused row
            // views show the right state.
            boolean isSelected = itemData.getKey().equals(mSelectedId);
            checkBox.setChecked(isSelected);
            // Tapping an entry, even the one already checked, reports it through onSelected and
            // then dismisses the dialog, so the check never toggles off.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KeyValueEntity dataAt = mValueEntities.get(position);
                    onSelected(dataAt);
                    dismiss();
                }
            });
            return convertView;
        }
    }

    /**
     * Subclasses receive the chosen entry here; it is called before the dialog is dismissed.
     */
    public abstract void onSelected(KeyValueEntity name);

}
