/*
 * Screen for creating, editing or viewing a business-absence record (an MS18_OfficeRecordEntity);
 * onCreate picks the mode from the intent's TID and edit-mode extras. In new and edit modes,
 * clicks on the type row, time fields, location row and state rows open pickers. Their results
 * land in view text and tags, in the type key and in the coordinate fields. onSaveClick then runs
 * checkIsHadError to turn that state into a record, asks for confirmation, stores it and queues it
 * for upload, and in edit mode the stored record is replaced by one under this instance's fresh
 * TID. View mode fills the same widgets read-only, shows approval details, and allows editing only
 * while the approval status is "0", by relaunching itself with the edit flag.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylatia.datasync2.SyncTaskManager;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.SCM03_SystemKey;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV2;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;
import net.fentalio.vsfa.v003v.component.LocationPickerActivity;
import net.fentalio.vsfa.v003v.component.TreeDialog;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v020v.sync.SyncService;

public class ApplyForLeaveOnBusinessActivity extends VSfaBaseActivity implements View.OnClickListener, ApplyForLeaveTypeSelectDialog.AbsenceChangeListener {
    /*** 传递过来的：类型名称，用于显示*/
    public static final String EXTRA_KEY_STR_VACATION_TYPE_NAME = "VacationType";
    /**
     * Boolean extra; together with a TID it selects edit mode instead of read-only view mode, and
     * onEditClick sets it to true when relaunching.
     */
    public static final String EXTRA_KEY_BOL_IS_EDIT_MODE = "IsEditMode";
    /**
     * ID of an existing record; when it is absent or empty, onCreate opens a blank form.
     * onBackPressed checks the same key through the literal "TID".
     */
    public static final String EXTRA_KEY_STR_ID = "TID";

    /**
     * Fresh UUID per activity instance, used as the TID of the record being saved and as the first
     * argument of every upload task call; in edit mode the record is therefore stored under this
     * new ID rather than its old one.
     */
    private final String TID = RandomUtils.getRrandomUUID();

    /**
     * 当前请假的类型
     */
    private String mSelectedTypeKey;
    /**
     * Choices for the type dialog, built only by initData, so it stays null in view mode, where
     * the type row gets no click listener.
     */
    private LinkedList<ApplyForLeaveCouldSelectTypeItem> mCouldSelectTypeItemList;

    /**
     * Called by ApplyForLeaveTypeSelectDialog when a type is picked; the key is what
     * checkIsHadError validates and stores, while the name is only displayed.
     */
    @Override
    public void absenceChange(ApplyForLeaveCouldSelectTypeItem data) {
        mSelectedTypeKey = data.Key;
        getTextView(R.id.tvabsence).setText(data.Name);
    }

    /**
     * Icons for type keys other than "01", "02" and "03", handed out in turn by initData.
     */
    private static int[] mIconResIds = new int[]{R.drawable.ic_goout,
            R.drawable.ic_meeting,
            R.drawable.ic_learn,
            R.drawable.ic_sickleave,
            R.drawable.ic_marrayholiday,
            R.drawable.ic_visitfamily,
            R.drawable.ic_yearholiday};
    /**
     * Next index into mIconResIds; starting at 3, the first extra type gets ic_sickleave, the
     * fourth gets ic_yearholiday, and the fifth wraps to index 0.
     */
    private int sCurrentIconIndex = 3;

    /**
     * 判断输入内容是否合法
     */
    private MS18_OfficeRecordEntity checkIsHadError() {
        // Returns the filled record, or null after a toast at the first failed check, in this
        // order: type, start time, end time, time order, start and end state (variant only),
        // remark. Every record built here starts with approval status "0" and an empty approval
        // remark.
        MS18_OfficeRecordEntity officeRecordEntity = new MS18_OfficeRecordEntity();
        officeRecordEntity.setTID(TID);
        officeRecordEntity.setApprovalRemark("");
        officeRecordEntity.setApprovalStatus("0");
        officeRecordEntity.setRecordDateTime(VSfaInnerClock.getCurrentDateTime4DB());

        if (TextUtils.isEmpty(mSelectedTypeKey)) {
            ToastEx.makeTextAndShowLong(R.string.info_youhaveNotWriteOfficeType);
            return null;
        }
        officeRecordEntity.setOfficeTypeKey(mSelectedTypeKey);

        try {
            String startTime = getTextView(R.id.tv_startdate).getText().toString().trim();
            if (TextUtils.isEmptyOrOnlyWhiteSpace(startTime)) {
                ToastEx.show(R.string.info_start_time_can_not_null);
                return null;
            }

            String endTime = getTextView(R.id.tv_endDate).getText().toString().trim();
            if (TextUtils.isEmptyOrOnlyWhiteSpace(endTime)) {
                ToastEx.show(R.string.info_end_time_can_not_null);
                return null;
            }

            // Both fields hold the picker's minute format; an equal start and end passes, and only
            // an end strictly earlier is rejected, e.g. start 09:00 and end 08:30 on the same day
            // gives a toast.
            Calendar startTimes = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm", startTime);
            Calendar endTimes = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm", endTime);
            if (endTimes.before(startTimes)) {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1456));
                return null;
            }

            // Stored in the DB pattern at minute precision, so a picked 10:30 becomes 10:30:00
            // 000.
            officeRecordEntity.setStartDateTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", startTimes));
            officeRecordEntity.setEndDateTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", endTimes));
        } catch (ParseException e) {
            LogEx.e(mContext.getClass().getSimpleName(), "时间转换出错了", e);
        }

        //该定制版本需选择起止省份
        if (VSfaConfig.getLastLoginEntity().isMadeForBrandsSMRY()) {
            // The tags are KeyValueEntity pairs of region ID and name, set by the tree dialog or
            // restored in edit mode; a view without a tag means no state was chosen.
            KeyValueEntity startStateData = (KeyValueEntity) getTextView(R.id.txvStartState).getTag();
            if (startStateData == null) {
                ToastEx.show(TextUtils.getString(R.string.p1569));
                return null;
            }
            KeyValueEntity endStateData = (KeyValueEntity) getTextView(R.id.txvEndState).getTag();
            if (endStateData == null) {
                ToastEx.show(TextUtils.getString(R.string.p1571));
                return null;
            }
            officeRecordEntity.setStartStateRegionID(startStateData.getKey());
            officeRecordEntity.setStartStateName(startStateData.getValue());
            officeRecordEntity.setEndStateRegionID(endStateData.getKey());
            officeRecordEntity.setEndStateName(endStateData.getValue());
        }

        // If no location was picked (and none was restored for an edit), these are the unset field
        // values: "0.0" for both coordinates and a null accuracy.
        officeRecordEntity.setLNG(String.valueOf(mLonitude));
        officeRecordEntity.setLAT(String.valueOf(mLatitude));
        officeRecordEntity.setAccuracy(mPrecision);
        String location = getTextView(R.id.txvShowLocation).getText().toString().trim();
        // The prompt text still showing means no location was picked, so an empty location is
        // stored instead of the prompt.
        if (location.contains("点击开始定位")) {
            location = "";
        }
        officeRecordEntity.setLocation(location);

        // Checked last, so a blank remark is reported only once all earlier fields pass.
        String remark = getEditText(R.id.edtMark).getText().toString().trim();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(remark)) {
            ToastEx.show(R.string.info_mark_canot_null);
            return null;
        }
        officeRecordEntity.setRemark(remark);
        return officeRecordEntity;
    }

    /**
     * Shows the full tree path for a region ID found in the loaded tree, else falls back to the
     * name stored with the record.
     */
    private CharSequence getRegionName(String regionID,String valueIfNull){
        TreeNode node = getRegionTreeNodeMap().get(regionID);
        if(node == null){
            return valueIfNull;
        }else {
            return TreeNode.getFullTreeNodePathDisplayString(node);
        }
    }

    /**
     * Loaded lazily and together on first use; the map indexes tree nodes by ID for restoring
     * names and preselecting nodes.
     */
    private List<TreeNode> mRegionTreeNodeList;
    private Map<String, TreeNode> mRegionTreeNodeMap;

    private List<TreeNode> getRegionTreeNodeList(){
        if(mRegionTreeNodeList == null){
            // The map is created empty and handed to the DAO call that builds the list, so both
            // fields are assigned in this one step.
            mRegionTreeNodeMap = new HashMap<String,TreeNode>();
            mRegionTreeNodeList = new StateRegionTreeEntityV2.Dao(VSfaApplication.getInstance()).getListStateRegionEntity(mRegionTreeNodeMap);
        }
        return mRegionTreeNodeList;
    }

    public Map<String, TreeNode> getRegionTreeNodeMap() {
        if(mRegionTreeNodeMap == null){
            // Building the list is what creates the map, so this call makes sure it exists before
            // it is returned.
            getRegionTreeNodeList();
        }
        return mRegionTreeNodeMap;
    }

    /**
     * 初始化信息;
     */
    public void initData() {
        // Rebuilt on each call. Keys "01", "02" and "03" get fixed icons; any other key takes the
        // next icon in rotation. Example: keys 01, 04, 05 give ic_meeting, ic_sickleave,
        // ic_marrayholiday.
        mCouldSelectTypeItemList = new LinkedList<>();
        List<KeyValueEntity> typeList = SCM03_SystemKey.getKeyValueList("C002");
        // With no configured types the list stays empty and the type dialog has nothing to offer.
        if (typeList.isEmpty()) {
            return;
        }
        for (int i = 0; i < typeList.size(); i++) {
            KeyValueEntity data = typeList.get(i);
            String typeKey = data.getKey();

            ApplyForLeaveCouldSelectTypeItem item = new ApplyForLeaveCouldSelectTypeItem();

            if (typeKey.equals("01")) {
                item.Key = typeKey;
                item.ImageResId = R.drawable.ic_meeting;
                item.Name = data.getValue();
                mCouldSelectTypeItemList.add(item);
            } else if (typeKey.equals("02")) {
                item.Key = typeKey;
                item.ImageResId = R.drawable.ic_goout;
                item.Name = data.getValue();
                mCouldSelectTypeItemList.add(item);
            } else if (typeKey.equals("03")) {
                item.Key = typeKey;
                item.ImageResId = R.drawable.ic_learn;
                item.Name = data.getValue();
                mCouldSelectTypeItemList.add(item);
            } else {
                item.Key = typeKey;
                item.ImageResId = mIconResIds[sCurrentIconIndex++];
                item.Name = data.getValue();
                mCouldSelectTypeItemList.add(item);
                // After index 6 is used the next extra type starts again from index 0.
                if (sCurrentIconIndex >= mIconResIds.length) {
                    sCurrentIconIndex = 0;
                }
            }
        }
    }

    /**
     * 初始化界面;
     */
    public void initView() {
        setContentView(R.layout.personalabsence);
        getView(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.title_officialAbsence);
        getTextView(R.id.tvAttendanceType).setText(R.string.label_OfficeType);

        // The location row is shown only when the login entity's isMadeForBrandsSMRY flag is set;
        // checkIsHadError requires the state rows under the same flag.
        getView(R.id.layout_gps).setVisibility(VSfaConfig.getLastLoginEntity().isMadeForBrandsSMRY() ? View.VISIBLE : View.GONE);
    }

    /**
     * @return 是否是以编辑模式进入
     */
    private boolean isEditMode() {
        return getIntent().getBooleanExtra(EXTRA_KEY_BOL_IS_EDIT_MODE, false);
    }

    /**
     * Set from the location picker result or restored in edit mode; they stay 0 and null if
     * neither happens.
     */
    private double mLonitude;// 经度
    private double mLatitude;// 纬度
    private String mPrecision;// 定位精度

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code used when the location picker is started from onClick; other
        // results, or a picker closed without data, leave the fields unchanged.
        if (100 != requestCode || null == data) {
            return;
        } else {
            Bundle locationBundle = data.getExtras();
            // The extras carry longitude, latitude (under "lan"), precision and the address text;
            // only the address is displayed.
            mLonitude = locationBundle.getDouble("lon");
            mLatitude = locationBundle.getDouble("lan");
            mPrecision = locationBundle.getString("定位精度");
            String detailLocation = locationBundle.getString("address");
            TextView mtvLocation = getTextView(R.id.txvShowLocation);
            mtvLocation.setText(detailLocation);
        }

    }

    @Override
    public void onBackPressed() {
        // View mode (an ID without the edit flag) leaves at once; new and edit modes ask for
        // confirmation first so unsaved input is not dropped by a single press.
        if (this.getIntent().hasExtra("TID") && !isEditMode()) {
            super.onBackPressed();
            return;
        }
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_exit,
                R.string.answer_no, null,
                R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface arg0, int arg1) {
                        finish();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.btnRight) {
            onSaveClick();
        } else if (id == R.id.llabsence) {
            // The dialog reports the chosen type back through absenceChange.
            new ApplyForLeaveTypeSelectDialog(this, mCouldSelectTypeItemList).setAbsenceChangeListener(this);
        } else if (id == R.id.tv_startdate) {
            //监听开始时间
            DateTimePickerDialog dialog = new DateTimePickerDialog(this, "yyyy-MM-dd HH:mm", new OnValueChangedListener<String>() {
                @Override
                public void onValueChanged(String oldValue, String newValue) {
                    ApplyForLeaveOnBusinessActivity.this.getTextView(R.id.tv_startdate).setText(newValue);
                }

                @Override
                public void onValueNoChanged(String value) {
                }
            });
            // The picker opens at the field's current text, and only a changed value is written
            // back to the field.
            dialog.setCurrentValue(getTextView(R.id.tv_startdate).getText().toString());
            dialog.setPickerType(DateTimePicker.PickerType.DateTime);
            dialog.show();
            dialog.setCancelBackground(R.drawable.btn_stroke_red, getResources().getColor(R.color.text_color_light_red));
            dialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, getResources().getColor(R.color.text_color_white));
        } else if (id == R.id.tv_endDate) {
            //监听结束时间
            DateTimePickerDialog dialog = new DateTimePickerDialog(this, "yyyy-MM-dd HH:mm", new OnValueChangedListener<String>() {
                @Override
                public void onValueChanged(String oldValue, String newValue) {
                    ApplyForLeaveOnBusinessActivity.this.getTextView(R.id.tv_endDate).setText(newValue);
                }

                @Override
                public void onValueNoChanged(String value) {
                }
            });
            dialog.setCurrentValue(getTextView(R.id.tv_endDate).getText().toString());
            dialog.setPickerType(DateTimePicker.PickerType.DateTime);
            dialog.show();
            dialog.setCancelBackground(R.drawable.btn_stroke_red, getResources().getColor(R.color.text_color_light_red));
            dialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, getResources().getColor(R.color.text_color_white));
        } else if (id == R.id.txvShowLocation) {
            //定位
            Intent intent = new Intent(this, LocationPickerActivity.class);
            intent.putExtra("定位显示位置的类型", "考勤定位显示");
            startActivityForResult(intent, 100);
        } else if (id == R.id.txvStartState || id == R.id.txvEndState) {
            // The view's current tag, if any, is used to preselect the matching node when the tree
            // opens.
            final KeyValueEntity data = (KeyValueEntity) v.getTag();
            new StateRegionTreeEntityV2.TreeDialog4StateRegion(mContext, TextUtils.getString(R.string.info_choose), getRegionTreeNodeList(),
                    new TreeDialog.OnTreeNodeClickListener() {
                        @Override
                        public void onTreeNodeClick(TreeNode treeNode) {
                            //如果该节点未并入 RegionTreeNodeMap，则添加
                            if (!getRegionTreeNodeMap().containsKey(treeNode.getID())) {
                                getRegionTreeNodeMap().put(treeNode.getID(), treeNode);
                            }

                            // The tag is what checkIsHadError reads; the text shows the node's
                            // full path.
                            v.setTag(new KeyValueEntity(treeNode.getID(), treeNode.getName()));
                            ((TextView) v).setText(TreeNode.getFullTreeNodePathDisplayString(treeNode));
                        }
                    }).show(data == null ? null : getRegionTreeNodeMap().get(data.getKey()));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // This local TID shadows the field: it is the ID of an existing record, while the field is
        // the ID a save will use.
        final String TID = getIntent().getStringExtra(EXTRA_KEY_STR_ID);
        if (TextUtils.isEmpty(TID)) {
            onCreateForNew();
        } else if (isEditMode()) {
            onCreateForEdit(TID);
        } else {
            onCreateForView(TID);
        }
    }

    private void onCreateForEdit(String TID) {
        // Edit mode reuses the new-record wiring, then overwrites its defaults, such as the start
        // time set to now, with the stored values.
        onCreateForNew();

        MS18_OfficeRecordEntity officeRecordEntity = new MS18_OfficeRecordEntity.DAO(this).getOfficeByTID(TID);
        // If no record has that ID the form stays a blank new record.
        if (officeRecordEntity == null) return;
        this.mSelectedTypeKey = officeRecordEntity.getOfficeTypeKey();
        // The type name comes from the launching intent, not from the record; only the type key is
        // restored from the record.
        getTextView(R.id.tvabsence).setText(TextUtils.valueOfNoNull(getIntent().getStringExtra(EXTRA_KEY_STR_VACATION_TYPE_NAME)));
        //时间
        try {
            getTextView(R.id.tv_startdate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(officeRecordEntity.getStartDateTime(), "yyyy-MM-dd HH:mm"));
            getTextView(R.id.tv_endDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(officeRecordEntity.getEndDateTime(), "yyyy-MM-dd HH:mm"));
        } catch (Exception ex) {
            // If a stored time cannot be reformatted, the raw DB strings are shown instead.
            LogEx.e(mContext.getClass().getSimpleName(), ex);
            getTextView(R.id.tv_startdate).setText(officeRecordEntity.getStartDateTime());
            getTextView(R.id.tv_endDate).setText(officeRecordEntity.getEndDateTime());
        }
        getTextView(R.id.txvStartState).setText(getRegionName(officeRecordEntity.getStartStateRegionID(),officeRecordEntity.getStartStateName()));
        // Restored tags let a save pass the state checks without picking the regions again.
        getTextView(R.id.txvStartState).setTag(new KeyValueEntity(officeRecordEntity.getStartStateRegionID(),officeRecordEntity.getStartStateName()));
        getTextView(R.id.txvEndState).setText(getRegionName(officeRecordEntity.getEndStateRegionID(),officeRecordEntity.getEndStateName()));
        getTextView(R.id.txvEndState).setTag(new KeyValueEntity(officeRecordEntity.getEndStateRegionID(),officeRecordEntity.getEndStateName()));
        // The stored position is restored too, so saving keeps it unless a new one is picked.
        mLonitude = Utils.obj2double(officeRecordEntity.getLNG(), 0);
        mLatitude = Utils.obj2double(officeRecordEntity.getLAT(), 0);
        mPrecision = officeRecordEntity.getAccuracy();
        getTextView(R.id.txvShowLocation).setText(officeRecordEntity.getLocation());
        getEditText(R.id.edtMark).setText(officeRecordEntity.getRemark());
    }

    private void onCreateForNew() {
        initData();
        getTextView(R.id.btnRight).setText(R.string.label_save);
        getTextView(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener(this));

        getView(R.id.llabsence).setOnClickListener(new OnNoRepeatClickListener(this));

        getTextView(R.id.tv_startdate).setText(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm"));
        getTextView(R.id.tv_startdate).setOnClickListener(new OnNoRepeatClickListener(this));
        getTextView(R.id.tv_endDate).setOnClickListener(new OnNoRepeatClickListener(this));

        getView(R.id.txvShowLocation).setOnClickListener(new OnNoRepeatClickListener(this));
        getTextView(R.id.txvStartState).setOnClickListener(new OnNoRepeatClickListener(this));
        getTextView(R.id.txvEndState).setOnClickListener(new OnNoRepeatClickListener(this));
    }

    protected void onCreateForView(String TID) {
        // Read-only display; no picker listeners are wired here, and a missing record leaves the
        // layout unfilled.
        MS18_OfficeRecordEntity officeRecordEntity = new MS18_OfficeRecordEntity.DAO(this).getOfficeByTID(TID);
        if (officeRecordEntity == null) return;
        // Only a record still at status "0" can be edited; otherwise the right button is hidden.
        if ("0".equalsIgnoreCase(officeRecordEntity.getApprovalStatus())) {
            getTextView(R.id.btnRight).setText(R.string.label_edit);
            getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onEditClick();
                }
            });
        } else {
            getTextView(R.id.btnRight).setVisibility(View.GONE);
        }
        getView(R.id.llabsence).setClickable(false);
        getTextView(R.id.tvabsence).setText(TextUtils.valueOfNoNull(getIntent().getStringExtra(EXTRA_KEY_STR_VACATION_TYPE_NAME)));
        //时间
        try {
            getTextView(R.id.tv_startdate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(officeRecordEntity.getStartDateTime(), "yyyy-MM-dd HH:mm"));
            getTextView(R.id.tv_startdate).setEnabled(false);
            getTextView(R.id.tv_endDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(officeRecordEntity.getEndDateTime(), "yyyy-MM-dd HH:mm"));
            getTextView(R.id.tv_endDate).setEnabled(false);
        } catch (Exception ex) {
            LogEx.e(mContext.getClass().getSimpleName(), ex);
            getTextView(R.id.tv_startdate).setText(officeRecordEntity.getStartDateTime());
            getTextView(R.id.tv_startdate).setEnabled(false);
            getTextView(R.id.tv_endDate).setText(officeRecordEntity.getEndDateTime());
            getTextView(R.id.tv_endDate).setEnabled(false);
        }
        getTextView(R.id.txvStartState).setText(getRegionName(officeRecordEntity.getStartStateRegionID(),officeRecordEntity.getStartStateName()));
        getTextView(R.id.txvEndState).setText(getRegionName(officeRecordEntity.getEndStateRegionID(),officeRecordEntity.getEndStateName()));
        getEditText(R.id.edtMark).setText(officeRecordEntity.getRemark());
        getEditText(R.id.edtMark).setEnabled(false);

        getView(R.id.layoutApprovalInfo).setVisibility(View.VISIBLE);
        // Statuses "1" and "2" show the approver and the reformatted approval time; any other
        // value is shown through a format string with the raw status and the unformatted time.
        switch (officeRecordEntity.getApprovalStatus()) {
            case "0":
                getTextView(R.id.txvApprovalStatus).setText(TextUtils.getString(R.string.label_to_audit));
                getTextView(R.id.txvApprovalInfo).setText(TextUtils.getString(R.string.s1387));
                getTextView(R.id.txvApprovalRemark).setText(TextUtils.getString(R.string.s1387));
                break;
            case "1":
                getTextView(R.id.txvApprovalStatus).setText(TextUtils.getString(R.string.text_label_Checked));
                getTextView(R.id.txvApprovalInfo).setText(String.format("%s  -  %s",
                        officeRecordEntity.getApprovalPersonName(),
                        VSfaInnerClock.getNewPatternFromDBDateTime(officeRecordEntity.getApprovalDateTime(), "yyyy-MM-dd HH:mm")));
                getTextView(R.id.txvApprovalRemark).setText(officeRecordEntity.getApprovalRemark());
                break;
            case "2":
                getTextView(R.id.txvApprovalStatus).setText(TextUtils.getString(R.string.text_label_UnChecked));
                getTextView(R.id.txvApprovalInfo).setText(String.format("%s  -  %s",
                        officeRecordEntity.getApprovalPersonName(),
                        VSfaInnerClock.getNewPatternFromDBDateTime(officeRecordEntity.getApprovalDateTime(), "yyyy-MM-dd HH:mm")));
                getTextView(R.id.txvApprovalRemark).setText(officeRecordEntity.getApprovalRemark());
                break;
            default:
                getTextView(R.id.txvApprovalStatus).setText(String.format(TextUtils.getString(R.string.z1124), officeRecordEntity.getApprovalStatus()));
                getTextView(R.id.txvApprovalInfo).setText(String.format("%s  -  %s",
                        officeRecordEntity.getApprovalPersonName(),
                        officeRecordEntity.getApprovalDateTime()));
                getTextView(R.id.txvApprovalRemark).setText(officeRecordEntity.getApprovalRemark());
                break;
        }

        // Run last, after all fields are set, to hide the row indicator images across the whole
        // window.
        traversalView((ViewGroup) this.getWindow().getDecorView());
    }

    /**
     * Depth-first walk that hides each ImageView tagged "ic_right_indicator" (case-insensitive)
     * and descends into every other ViewGroup; a null root returns at once.
     */
    public static void traversalView(ViewGroup rootView) {
        if (rootView == null) {
            return;
        }
        View child;
        for (int i = 0; i < rootView.getChildCount(); i++) {
            child = rootView.getChildAt(i);
            if (child instanceof ImageView
                    && "ic_right_indicator".equalsIgnoreCase(String.valueOf(child.getTag()))) {
                child.setVisibility(View.GONE);
            } else if (child instanceof ViewGroup) {
                traversalView((ViewGroup) child);
            }
        }
    }

    private void onEditClick() {
        // Copies the current intent, so the TID and type name carry over, and adds the edit flag
        // so the new instance opens in edit mode.
        Intent intent = new Intent(getIntent());
        intent.putExtra(EXTRA_KEY_BOL_IS_EDIT_MODE, true);
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // When the editor saves, this read-only screen passes RESULT_OK up and closes,
                // since the record it shows has been deleted and replaced.
                if (resultCode == RESULT_OK) {
                    ApplyForLeaveOnBusinessActivity.this.setResult(resultCode);
                    ApplyForLeaveOnBusinessActivity.this.finish();
                }
            }
        });
    }


    public void onSaveClick() {
        // Guards against a second save once finish() has been called.
        if(isFinishing()){
            return;
        }

        // Stops without validating or saving when SignInActivity's IsHaveDateBefore reports true
        // for this table and TID.
        if(new SignInActivity().IsHaveDateBefore("MS18_OfficeRecord",TID)){
            return;
        }

        final MS18_OfficeRecordEntity record = checkIsHadError();
        if (record == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.info_ensure_save).setCancelable(true)
                .setNegativeButton(net.fentalio.framework.R.string.label_No, null)
                .setPositiveButton(net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialogInterface, int i) {
                        MS18_OfficeRecordEntity.DAO officeRecordDao = new MS18_OfficeRecordEntity.DAO(getApplicationContext());
                        // Edit mode deletes the old record and queues an upload task for its ID
                        // before the replacement is saved under this instance's TID.
                        if (isEditMode()){
                            String parentTID = getIntent().getStringExtra(EXTRA_KEY_STR_ID);
                            officeRecordDao.delete(parentTID);
                            SyncTaskManager.createUploadData(TID,"MS18_OfficeRecord",parentTID);
                        }
                        officeRecordDao.save(record);
                        SyncTaskManager.createUploadData(TID,"MS18_OfficeRecord", record.getTID());
                        SyncService.startUploadDataService(mContext, "Attendance_VacationRecord",TID);

                        // RESULT_OK lets a caller, such as a view-mode instance waiting in
                        // onEditClick, close as well.
                        ApplyForLeaveOnBusinessActivity.this.setResult(RESULT_OK);
                        finish();
                    }
                }).show();
    }
}
