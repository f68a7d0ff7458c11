/*
 * A full-screen dialog for editing a private copy of fee audit list search options: a date range
 * (a quick 3/7/30-day button or two date pickers), customer and person names, an organization and
 * a channel picked from tree dialogs, and one status picked from a grid. onCreate builds the views
 * through initView, so the view lookups in the other methods assume onCreate has already run. Save
 * validates the dates, copies every control back into the copy, hands it to the listener and
 * dismisses. Cancelling by button, back key or outside tap drops the edits and leaves the caller's
 * object as it was.
 */
package net.fentalio.vsfa.v113v.fee.smry.audit01;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Calendar;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseFullScreenDialog;
import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;
import net.fentalio.vsfa.v003v.component.TreeDialog;
import net.fentalio.vsfa.v003v.component.TreeDialog4Channel;
import net.fentalio.vsfa.v003v.component.TreeDialog4Organization;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v113v.fee.FeeStatusSMRY;

public class FeeAudit01ListSearchDialog extends BaseFullScreenDialog {
    /**
     * Called only from onSaveClick, with the edited copy. It may be null, and then saving just
     * closes the dialog.
     */
    private OnEnsureSearchListener mOnEnsureSearchListener;
    private FeeAudit01ListSearchOptions mSearchOptions;
    private RadioGroup rgDate;
    private TreeDialog4Channel mTreeDialog4Channel;
    private TreeDialog4Organization mTreeDialog4Organization;
    /**
     * Status key of the checked grid cell. Null means no cell is checked, and onSaveClick writes
     * it to the options unchanged.
     */
    private String mSelectedStatusKey;

    interface OnEnsureSearchListener {
        void onEnsureSearch(FeeAudit01ListSearchOptions searchOptions);
    }

    /**
     * The options are cloned so that edits touch only the copy. Fields the dialog never edits,
     * such as page index and size, carry over from the copy to the listener.
     */
    public FeeAudit01ListSearchDialog(BaseActivity context, FeeAudit01ListSearchOptions searchOptions) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        mSearchOptions = searchOptions.clone();
    }

    /**
     * Offers nine keys, "01" to "09", in that order, each with an empty value; the grid takes its
     * labels from the key alone. Because the method is protected, a subclass can override it to
     * change the statuses offered.
     */
    protected ArrayList<KeyValueEntity> getCouldSelectedStatusList() {
        ArrayList<KeyValueEntity>  couldSelectedStatusList = new ArrayList<>();
        couldSelectedStatusList.add(new KeyValueEntity("01",""));
        couldSelectedStatusList.add(new KeyValueEntity("02",""));
        couldSelectedStatusList.add(new KeyValueEntity("03",""));
        couldSelectedStatusList.add(new KeyValueEntity("04",""));
        couldSelectedStatusList.add(new KeyValueEntity("05",""));
        couldSelectedStatusList.add(new KeyValueEntity("06",""));
        couldSelectedStatusList.add(new KeyValueEntity("07",""));
        couldSelectedStatusList.add(new KeyValueEntity("08",""));
        couldSelectedStatusList.add(new KeyValueEntity("09",""));
        return couldSelectedStatusList;
    }

    public OnEnsureSearchListener getOnEnsureSearchListener() {
        return mOnEnsureSearchListener;
    }

    /**
     * Returns this so the call can be chained onto construction.
     */
    public FeeAudit01ListSearchDialog setOnEnsureSearchListener(OnEnsureSearchListener onEnsureSearchListener) {
        mOnEnsureSearchListener =  onEnsureSearchListener;
        return this;
    }

    /**
     * Fills each control from mSearchOptions and wires the buttons. The organization and the
     * channel each keep their ID in the view tag and their name as text, and onSaveClick reads
     * both back.
     */
    private void initView() {
        setContentView(R.layout.work_fee_audit_list_search_dialog);
        // Tapping the view with the empty ID in this layout cancels, just like the Cancel button.
        getView(android.R.id.empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeeAudit01ListSearchDialog.this.cancel();
            }
        });
        initView_StartAndEndDate();
        getTextView(R.id.edtCustomerName).setText(mSearchOptions.getCustomerName());
        getTextView(R.id.edtPersonName).setText(mSearchOptions.getPersonName());
        getTextView(R.id.txvOrgName).setTag(mSearchOptions.getOrgID());
        getTextView(R.id.txvOrgName).setText(mSearchOptions.getOrgName());
        getTextView(R.id.txvOrgName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOrgClick();
            }
        });
        getTextView(R.id.txvInfo).setTag(mSearchOptions.getChannelID());
        getTextView(R.id.txvInfo).setText(mSearchOptions.getChannelName());
        getTextView(R.id.txvInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChannelClick();
            }
        });
        initView_Status();

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeeAudit01ListSearchDialog.this.cancel();
            }
        });

        findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetClick();
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });
    }

    private void initView_StartAndEndDate() {
        rgDate = (RadioGroup)getView(R.id.rgDate);
        // A quick range ends today and starts 3, 7 or 30 days earlier. clearCheck calls this
        // listener with -1, which matches no branch, so clearing the group never rewrites the
        // dates.
        rgDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.btn_quick_select_date1){
                    selectDateTime(-3);
                }else if(checkedId == R.id.btn_quick_select_date2){
                    selectDateTime(-7);
                }else if(checkedId == R.id.btn_quick_select_date3){
                    selectDateTime(-30);
                }
            }
        });

        getTextView(R.id.btn_start_time).setText(mSearchOptions.getBeginTime());
        getTextView(R.id.btn_start_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        // A hand-picked date clears the quick-range button, so it no longer looks
                        // selected once its dates have changed.
                        rgDate.clearCheck();
                        getTextView(R.id.btn_start_time).setText(newValue);
                    }
                    @Override
                    public void onValueNoChanged(String value) {
                    }
                });
                // The picker opens on the date currently shown, which is empty after a reset.
                dateTimePickerDialog.setCurrentValue(getTextView(R.id.btn_start_time).getText().toString());
                dateTimePickerDialog.setPickerType(DateTimePicker.PickerType.Date);
                dateTimePickerDialog.show();
                dateTimePickerDialog.setCancelBackground(R.drawable.btn_stroke_red, ResourceUtils.getColor(R.color.text_color_light_red));
                dateTimePickerDialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, ResourceUtils.getColor(R.color.text_color_white));
            }
        });

        getTextView(R.id.btn_end_time).setText(mSearchOptions.getEndTime());
        getTextView(R.id.btn_end_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        rgDate.clearCheck();
                        getTextView(R.id.btn_end_time).setText(newValue);
                    }
                    @Override
                    public void onValueNoChanged(String value) {

                    }
                });
                dateTimePickerDialog.setCurrentValue(getTextView(R.id.btn_end_time).getText().toString());
                dateTimePickerDialog.setPickerType(DateTimePicker.PickerType.Date);
                dateTimePickerDialog.show();
                dateTimePickerDialog.setCancelBackground(R.drawable.btn_stroke_red, ResourceUtils.getColor(R.color.text_color_light_red));
                dateTimePickerDialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, ResourceUtils.getColor(R.color.text_color_white));
            }
        });
    }

    private void initView_Status() {
        // The grid starts on the status stored in the options, but changes to this field reach
        // mSearchOptions only on save.
        mSelectedStatusKey = mSearchOptions.getStatus();
        ArrayList<KeyValueEntity> couldSelectedStatusList = getCouldSelectedStatusList();
        GridView gridView = (GridView) getView(R.id.gridView);
        gridView.setAdapter(new BaseAdapterEx3<KeyValueEntity>(mContext, R.layout.work_fee_audit_list_search_dialog_status, couldSelectedStatusList) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull KeyValueEntity item) {
                // The cell text comes from FeeStatusSMRY for the key; the entity's empty value is
                // never shown.
                holder.getCheckedTextView(R.id.txvName).setText(FeeStatusSMRY.getFeeStatusDisplayName(item.getKey()));
                // Matching ignores case. When no status is selected every cell is shown unchecked.
                holder.getCheckedTextView(R.id.txvName).setChecked(mSelectedStatusKey!=null && item.getKey().equalsIgnoreCase(mSelectedStatusKey));
            }
        });
        gridView.setOnItemClickListener(new OnItemClickListenerEx<KeyValueEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long itemId, KeyValueEntity item) {
                // Single selection: a tap replaces the key, and tapping the checked cell again
                // keeps it checked. refresh runs convertView again so the check marks follow the
                // new key.
                mSelectedStatusKey = item.getKey();
                ((BaseAdapterEx)parent.getAdapter()).refresh();
            }
        });
    }

    private void onChannelClick() {
        // The tree dialog is created on the first click and reused after that.
        if(mTreeDialog4Channel ==null){
            mTreeDialog4Channel = new TreeDialog4Channel();
        }
        // The current channel ID is passed from the tag; with no tag, String.valueOf passes the
        // text "null". The chosen node's ID goes into the tag and its name into the text.
        mTreeDialog4Channel.show(mContext, String.valueOf(getTextView(R.id.txvInfo).getTag()), new TreeDialog.OnTreeNodeClickListener() {
            @Override
            public void onTreeNodeClick(TreeNode node) {
                getTextView(R.id.txvInfo).setTag(node.getID());
                getTextView(R.id.txvInfo).setText(node.getName());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView needs the base onCreate to have run first.
        initView();
    }

    private void onOrgClick() {
        if(mTreeDialog4Organization ==null){
            mTreeDialog4Organization = new TreeDialog4Organization();
        }
        mTreeDialog4Organization.show(mContext, String.valueOf(getTextView(R.id.txvOrgName).getTag()), new TreeDialog.OnTreeNodeClickListener() {
            @Override
            public void onTreeNodeClick(TreeNode node) {
                getTextView(R.id.txvOrgName).setTag(node.getID());
                getTextView(R.id.txvOrgName).setText(node.getName());
            }
        });
    }

    private void onResetClick() {
        // Only the controls are cleared; mSearchOptions keeps its values until save. The dates
        // become empty, so save fails validation until both are filled again.
        rgDate.clearCheck();
        getTextView(R.id.btn_start_time).setText("");
        getTextView(R.id.btn_end_time).setText("");
        getEditText(R.id.edtCustomerName).setText(null);
        getEditText(R.id.edtPersonName).setText(null);
        getTextView(R.id.txvOrgName).setText(null);
        getTextView(R.id.txvOrgName).setTag(null);
        getTextView(R.id.txvInfo).setText(null);
        getTextView(R.id.txvInfo).setTag(null);
        // A null key unchecks every cell once the adapter refreshes, and a later save stores a
        // null status.
        mSelectedStatusKey = null;
        ((BaseAdapterEx)((GridView)getView(R.id.gridView)).getAdapter()).refresh();
    }

    private void onSaveClick() {
        // If any check fails, the dialog stays open and mSearchOptions is left unchanged.
        if (!verifyDateIsValid()) return;
        mSearchOptions.setBeginTime(TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText()));
        mSearchOptions.setEndTime(TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText()));
        mSearchOptions.setCustomerName(TextUtils.valueOfNoNull(getTextView(R.id.edtCustomerName).getText()));
        mSearchOptions.setPersonName(TextUtils.valueOfNoNull(getTextView(R.id.edtPersonName).getText()));
        mSearchOptions.setOrgID(TextUtils.valueOfNoNull(getTextView(R.id.txvOrgName).getTag()));
        mSearchOptions.setOrgName(TextUtils.valueOfNoNull(getTextView(R.id.txvOrgName).getText()));
        mSearchOptions.setChannelID(TextUtils.valueOfNoNull(getTextView(R.id.txvInfo).getTag()));
        mSearchOptions.setChannelName(TextUtils.valueOfNoNull(getTextView(R.id.txvInfo).getText()));
        // This is the grid selection and may be null after a reset.
        mSearchOptions.setStatus(mSelectedStatusKey);
        if(getOnEnsureSearchListener()!=null) {
            // The listener receives the same copy object this dialog holds; the dialog is
            // dismissed after it returns.
            getOnEnsureSearchListener().onEnsureSearch(mSearchOptions);
        }
        this.dismiss();
    }

    private void selectDateTime(int delta){
        // The end date is formatted before add() because add changes the same Calendar in place.
        // With delta -7, the start lands seven days before today's end date.
        Calendar now = VSfaInnerClock.getCurrentCalendar();
        getTextView(R.id.btn_end_time).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", now));
        now.add(Calendar.DAY_OF_YEAR, delta);
        getTextView(R.id.btn_start_time).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", now));
    }

    private boolean verifyDateIsValid() {
        // The checks run in a fixed order: blank begin, blank end, unparsable begin, unparsable
        // end, end before begin, end after now. The first failure shows its own message and stops.
        String beginTime = TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText());
        String endTime = TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText());

        if (TextUtils.isEmptyOrOnlyWhiteSpace(beginTime)) {
            ToastEx.show(TextUtils.getString(R.string.p1576));
            return false;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(endTime)) {
            ToastEx.show(TextUtils.getString(R.string.p1589));
            return false;
        }

        try {
            // A null from parsing counts as invalid, and so does any exception, which is caught
            // below.
            Calendar beginDT = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", beginTime);
            if(beginDT==null)
            {
                ToastEx.show(TextUtils.getString(R.string.p1229));
                return false;
            }
            Calendar endDT = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", endTime);
            if(endDT==null)
            {
                ToastEx.show(TextUtils.getString(R.string.p1454));
                return false;
            }
            // Equal dates pass, since before() is false for identical calendars.
            if(endDT.before(beginDT))
            {
                ToastEx.makeTextAndShowLong(R.string.label_endTimeBeforeStartTime);
                return false;
            }

            // The end date is compared with the current reading of VSfaInnerClock, so an end date
            // later than now is rejected.
            if(endDT.after(VSfaInnerClock.getCurrentCalendar()))
            {
                ToastEx.makeTextAndShowLong(R.string.label_endTimeAfterToday);
                return false;
            }
        } catch (Exception e) {
            // The toast adds the exception message to the text, the exception is logged, and
            // validation fails.
            ToastEx.show(TextUtils.getString(R.string.p1333) + e.getMessage());
            LogEx.e(this.getClass().getName(), e);
            return false;
        }

        return true;
    }
}
