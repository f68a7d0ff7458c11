/*
 * Lets the user file a personal leave request or view an existing one. onCreate binds the views
 * and then checks for a VacationRecord under the "data" extra: without one it prepares an editable
 * form with the current start time, pickers and a location picker, and with one it fills the form
 * read-only. In both cases it then loads the leave types for the type dialog. Start and end each
 * take a date picker followed by a time picker that appends the time, and the end values are also
 * kept in fields that save checks. save validates the form, writes a PersonRecordEntity under the
 * TID generated for this instance, queues it for upload and closes the screen.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sylatia.datasync2.SyncTaskManager;

import java.text.ParseException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.AbsenceDialog;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;
import net.fentalio.vsfa.v003v.component.LocationPickerActivity;
import net.fentalio.vsfa.v020v.sync.SyncService;

public class PersonalAbsenceActivity extends VSfaBaseActivity implements
		View.OnClickListener, AbsenceDialog.AbsenceChangeListener {
	/**
	 * Coordinates returned by the location picker; they stay 0.0 if no location is picked, and
	 * save stores them as strings either way.
	 */
	public double latitude;
	public double lonitude;
	/**
	 * End time and date chosen in the pickers; save refuses to proceed while either is blank, so
	 * the end must be set through both dialogs.
	 */
	protected String endTime = "";
	protected String endDate = "";
	/** 表示请假 的详情页面数据 */
	LinkedList<InnerItem> data;
	/**
	 * Precision text from the location picker; null until a location is returned.
	 */
	public String precision;
	Button btnRight;
	TextView txvShowLocation;
	EditText edtMark;
	TextView tv_startdate;
	TextView tv_endDate;
	/**
	 * Type key of a record shown in detail mode; the form's own choice is kept in
	 * checkAbsenceType.
	 */
	String CurrentKey = null;
	private String startTime = "";
	/** 作用：考勤类型 tvAttendanceType */
	protected TextView tvAttendanceType;
	/**
	 * 作用 ：扩展按钮 llabsence
	 * <p>
	 * 功能：一个扩展按钮的layout 点击按钮，出现：年假、事假。。。
	 */
	protected View llabsence;
	/** 作用：年假、事假。。。 tvabsence */
	protected TextView tvabsence;
	/**
	 * 作用： 表示 选中的请假类型
	 */
	protected String checkAbsenceType;

	/**
	 * 判断：进入该界面后详情 or 新增
	 * <p>
	 * 功能：
	 * 进入界面后 如果是获取到的Parcelable对象不为null则显示传过来的界面
	 * */
	protected void FromListWidgetController(VacationRecord Record) {
		CurrentKey = Record.getVacationTypeKey();

		try {
			// This runs after onCreate has set the click listener, which makes the row clickable
			// again, so it must stay after that call to keep the type from being changed.
			llabsence.setClickable(false);
			tvabsence.setText(Record.getVacationType());

			// 0、转换开始时间
			Calendar calendar = DateTimeUtils.parseAsCalendar(
					"yyyy-MM-dd HH:mm:ss SSS", Record.getStartDateTime());// 将数据库的时间String
			// Stored times use "yyyy-MM-dd HH:mm:ss SSS", as written by save, and are shown
			// without seconds, e.g. a stored time part "08:30:00 000" shows as "08:30".
			String date = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd",
					calendar);
			String time = DateTimeUtils.getFormatedDateTime("HH:mm", calendar);
			tv_startdate.setText(date + " " + time);

			// 1、转换结束时间
			calendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS",
					Record.getEndDateTime());
			date = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar);
			time = DateTimeUtils.getFormatedDateTime("HH:mm", calendar);
			tv_endDate.setText(date + " " + time);
		} catch (ParseException e) {
			// If either stored time fails to parse, the type and both times are blanked rather
			// than shown in part; the remark below is still filled.
			tvabsence.setText(null);
			tv_startdate.setText(null);
			tv_endDate.setText(null);
			e.printStackTrace();
		}
		edtMark.setText(Record.getRemark());
		// The remark is locked and the save button hidden, so a shown record cannot be saved again
		// from this screen.
		edtMark.setEnabled(false);
		btnRight.setVisibility(View.INVISIBLE);
	}


	/**
	 * 表示个人组件中，对打开dialg 选中的接口回调
	 */
	public void absenceChange(InnerItem innerItem) {
		// The tag is the leave-type key; save refuses to proceed while it is empty, so choosing a
		// type through this callback is required.
		checkAbsenceType = innerItem.tag;
		tvabsence.setText(innerItem.NameResId);
	}

	/**
	 * 获取 intent 传入的 TID
	 * 
	 * @return
	 */
	private String getStringIntentExtra() {
		// Used by onBackPressed; a screen opened with no TID extra is treated as a new request.
		return getIntent().getStringExtra("TID");
	}

	/**
	 * A fresh random UUID for each activity instance; it becomes the new record's TID and
	 * identifies the upload task, so every save from this instance uses the same key.
	 */
	final String TID = RandomUtils.getRrandomUUID();
	/**
	 * 请假类型选项
	 */
	public static class InnerItem {
		/**
		 * Icon resource; NameResId holds the display text taken from the type list, not a resource
		 * ID.
		 */
		public int ImageResId;
		public String NameResId;
		public String tag;
		public String Name;
	}

	/**
	 * 初始化数据,返回获取的数据
	 * */
	public void initData() {
		// The list is replaced on each call and stays empty when no types load, leaving the dialog
		// nothing to offer.
		data = new LinkedList<InnerItem>();
		InnerItem innerItem;
		Scm03_Entity.Dao scmdao = new Scm03_Entity.Dao(this);
		List<Scm03_Entity> scmlist = scmdao.getVacationName();

		if (scmlist == null || scmlist.isEmpty()) {
			return;
		}
		for (int i = 0; i < scmlist.size(); i++) {
			String key = scmlist.get(i).getKey();
			// Rows without a key are skipped.
			if (key == null) {
				continue;
			}
			innerItem = new InnerItem();
			// Keys "01", "02", "04" and "05" get fixed icons; every other key takes the next icon
			// from mIconResIds.
			if (key.equals("01")) {
				innerItem.tag = key;
				innerItem.ImageResId = R.drawable.ic_sickleave;
				innerItem.NameResId = scmlist.get(i).getValue();
				data.add(innerItem);
			} else if (key.equals("02")) {
				innerItem.tag = key;
				innerItem.ImageResId = R.drawable.ic_visitfamily;
				innerItem.NameResId = scmlist.get(i).getValue();
				data.add(innerItem);
			} else if (key.equals("04")) {
				innerItem.tag = key;
				innerItem.ImageResId = R.drawable.ic_marrayholiday;
				innerItem.NameResId = scmlist.get(i).getValue();
				data.add(innerItem);
			} else if (key.equals("05")) {
				innerItem.tag = key;
				innerItem.ImageResId = R.drawable.ic_yearholiday;
				innerItem.NameResId = scmlist.get(i).getValue();
				data.add(innerItem);
			} else {
				// 其他类型循环使用图标
				innerItem.tag = key;
				// Cycling starts at index 4 and wraps after the last of the seven icons, e.g.
				// three other keys get indexes 4, 5 and 6 and a fourth gets 0; the counter is per
				// instance, so each screen starts again at 4.
				innerItem.ImageResId = mIconResIds[sCurrentIconIndex++];
				innerItem.NameResId = scmlist.get(i).getValue();
				data.add(innerItem);
				if (sCurrentIconIndex >= mIconResIds.length) {
					sCurrentIconIndex = 0;
				}
			}
		}
	}
	/**
	 * 调用父类的方法获取AccountID
	 */
	protected String getAccountID() {
		// Reads the account of the last login from VSfaConfig, not from the application's login
		// entity that savePerson uses.
		return VSfaConfig.getLastLoginEntity().getAccountID();
	}

	public void initView() {
		TextView TextViewTitle = (TextView) findViewById(R.id.txvTitle);
		TextViewTitle.setText(R.string.label_personalabsence);
		// Relies on btnRight already being bound, so onCreate must call initView after finding
		// that button.
		btnRight.setText(R.string.label_save);
	}

	/**
	 * 正常流程控件
	 */
	private void normalControllWidget() {
		// Only the editable form wires click listeners to the location and time views; in detail
		// mode they do not respond.
		txvShowLocation.setOnClickListener(this);
		// 开始时间
		tv_startdate.setText(VSfaInnerClock.getCurrentYMD2());
		tv_startdate.setOnClickListener(this);
		tv_startdate.append(" " + VSfaInnerClock.getCurrentHM());
		tv_endDate.setOnClickListener(this);
	}

	/**
	 * 接收定位页面返回的坐标、精度和地址
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (100 == requestCode
				&& data == null) {
			return;
		}

		// Extras come from LocationPickerActivity: "lon" and "lan" hold the coordinates, plus
		// precision text and an address that replaces the prompt shown in txvShowLocation.
		Bundle bundle = data.getExtras();
		lonitude = bundle.getDouble("lon");// 获取坐标
		latitude = bundle.getDouble("lan");
		precision = bundle
				.getString("定位精度");
		txvShowLocation.setText(bundle.getString("address"));// 获取地址
	}


	/**
	 * 重写：onBackPressed
	 * 
	 * 功能：新增时退出前需确认
	 */
	@Override
	public void onBackPressed() {

		// Without a TID extra the screen asks for confirmation before closing; otherwise it closes
		// at once.
		if (TextUtils.isEmpty(getStringIntentExtra())) {
			MessageUtils.showQuestionMessageBox(this,
					R.string.info_ensure_exit, R.string.answer_no, null,
					R.string.answer_yes, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							PersonalAbsenceActivity.this.finish();
						}
					});
		} else {
			PersonalAbsenceActivity.this.finish();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			// The left button goes through the same confirmation as the hardware back key.
			this.onBackPressed();
			break;
		case R.id.btnRight:
			save();
			break;
		case R.id.llabsence:
			// The dialog receives data as built by initData and reports the choice through
			// absenceChange.
			new AbsenceDialog(PersonalAbsenceActivity.this, data)
					.setAbsenceChangeListener(this);
			break;
		// 开始时间
		case R.id.tv_startdate:
			DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(this,
					"yyyy-MM-dd", new OnValueChangedListener<String>() {

						public void onValueChanged(String oldValue, String newValue) {
							// The picked date replaces the whole start text, then setStartTime
							// opens a time picker that appends the time; if that second picker
							// ends without a change, the text holds only a date.
							tv_startdate.setText(newValue);
							setStartTime();

						}

						@Override
						public void onValueNoChanged(String oldValue) {
						}
					});
			dateTimePickerDialog
					.setCurrentValue(VSfaInnerClock.getCurrentDateTime4DB());
			dateTimePickerDialog
					.setPickerType(DateTimePicker.PickerType.Date);
			dateTimePickerDialog.show();
			dateTimePickerDialog.setCancelBackground(R.drawable.btn_stroke_red,
					getResources().getColor(R.color.text_color_light_red));
			dateTimePickerDialog.setConfirmBackground(
					R.drawable.bg_vehicle_loading_print,
					getResources().getColor(R.color.text_color_white));
			break;
		case R.id.tv_endDate:
			DateTimePickerDialog dateTimePickerDialog2 = new DateTimePickerDialog(this,
					"yyyy-MM-dd", new OnValueChangedListener<String>() {

						public void onValueChanged(String oldValue, String newValue) {
							// The end date is also kept in the endDate field, which save requires
							// along with the end time.
							endDate = newValue;
							tv_endDate.setText(newValue);
							setEndTime();

						}

						@Override
						public void onValueNoChanged(String oldValue) {
						}
					});
			dateTimePickerDialog2
					.setCurrentValue(VSfaInnerClock.getCurrentDateTime4DB());
			dateTimePickerDialog2
					.setPickerType(DateTimePicker.PickerType.Date);
			dateTimePickerDialog2.show();
			dateTimePickerDialog2.setCancelBackground(R.drawable.btn_stroke_red,
					getResources().getColor(R.color.text_color_light_red));
			dateTimePickerDialog2.setConfirmBackground(
					R.drawable.bg_vehicle_loading_print,
					getResources().getColor(R.color.text_color_white));
			break;
		case R.id.txvShowLocation:
			Intent localIntent1 = new Intent(PersonalAbsenceActivity.this,
					LocationPickerActivity.class);
			localIntent1.putExtra("定位显示位置的类型",
					"考勤定位显示");
			// Request code 100 is the code onActivityResult checks for a missing result.
			startActivityForResult(localIntent1, 100);
			break;
		default:
			break;
		}
	}

	/**
	 * Icons cycled by initData for leave types without a fixed icon; seven entries, indexes 0 to
	 * 6.
	 */
	private static int[] mIconResIds = { R.drawable.ic_sickleave,
			R.drawable.ic_marrayholiday, R.drawable.ic_visitfamily,
			R.drawable.ic_yearholiday, R.drawable.ic_goout,
			R.drawable.ic_meeting, R.drawable.ic_learn };
	/**
	 * Starts past the first four icons, which the fixed keys already use.
	 */
	private int sCurrentIconIndex = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personalabsence);

		findViewById(R.id.btnLeft).setOnClickListener(this);
		btnRight = (Button) findViewById(R.id.btnRight);
		tvAttendanceType = (TextView) findViewById(R.id.tvAttendanceType);
		tvAttendanceType.setText(R.string.label_LeaveType);
		btnRight.setOnClickListener(this);
		initView();
		txvShowLocation = (TextView) findViewById(R.id.txvShowLocation);
		edtMark = (EditText) findViewById(R.id.edtMark);
		tv_startdate = (TextView) findViewById(R.id.tv_startdate);
		tv_endDate = (TextView) findViewById(R.id.tv_endDate);
		llabsence = findViewById(R.id.llabsence);
		llabsence.setOnClickListener(this);
		tvabsence = (TextView) findViewById(R.id.tvabsence);

		/** 获取intent Extra 传递来的需要加载数据的 VacationRecord 对象 */
		 VacationRecord addressEntity = getIntent().getParcelableExtra(
				"data");
		// The "data" extra decides the mode: no record means a new editable request, and a record
		// means a read-only detail view.
		if (addressEntity == null) {
			normalControllWidget();
		} else {
			FromListWidgetController(addressEntity);
		}
		// Types load in both modes, so the dialog list exists even though detail mode disables the
		// row.
		initData();
	}

	/** 点击保存时触发 保存数据，跳转返回 */
	public void save() {
		// The view texts are parsed with "yyyy-MM-dd HH:mm", the form the date and time pickers
		// produce together; this local endDate is the view text and shadows the field read on the
		// next line.
		String startDate = tv_startdate.getText().toString().trim();
		String endDate = tv_endDate.getText().toString().trim();
		String endDate1 = this.endDate.trim();
		String EndTime = this.endTime.trim();
		String EndTime2 = null;
		String StartTime2 = null;
		Calendar Starttime;
		Calendar endtime;
		try {
			Starttime = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm",
					startDate);
			endtime = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm", endDate);
			// Converted to the stored form "yyyy-MM-dd HH:mm:ss SSS", e.g. a picked "08:30"
			// becomes "08:30:00 000", which FromListWidgetController parses back.
			StartTime2 = DateTimeUtils.getFormatedDateTime(
					"yyyy-MM-dd HH:mm:ss SSS", Starttime);
			EndTime2 = DateTimeUtils.getFormatedDateTime(
					"yyyy-MM-dd HH:mm:ss SSS", endtime);

			// Equal start and end times pass; only an end strictly before the start is refused.
			if (endtime.before(Starttime)) {
				ToastEx.makeTextAndShowLong("结束时间不能小于开始时间！");
				return;
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
			// A parse failure of either text stops the save with a prompt to pick both times.
			ToastEx.makeTextAndShowLong("请选择完整的开始和结束时间！");
			return;
		}

		String address = txvShowLocation.getText().toString().trim();
		String mark = edtMark.getText().toString().trim();

		// If the location view still shows its prompt, no location was picked, so a placeholder
		// address is stored instead.
		if (address.contains("点击开始定位")) {
			address = "空";
		}
		// Checks run in the order type, remark, end time, end date; the first failure shows a
		// message and nothing is saved.
		if (TextUtils.isEmpty(checkAbsenceType)) {
			ToastEx.makeTextAndShowLong(R.string.info_youhaveNotWriteAbsenceType);
			return;
		}
		if (TextUtils.isEmptyOrOnlyWhiteSpace(mark)
				|| TextUtils.isEmptyOrOnlyWhiteSpace(mark)) {
			ToastEx.show(R.string.info_mark_canot_null);
		} else {
			if (TextUtils.isEmptyOrOnlyWhiteSpace(EndTime)
					|| TextUtils.isEmptyOrOnlyWhiteSpace(EndTime)) {
				ToastEx.show(R.string.info_end_time_can_not_null);
			} else {
				if (TextUtils.isEmptyOrOnlyWhiteSpace(endDate1)
						|| TextUtils.isEmptyOrOnlyWhiteSpace(endDate1)) {
					ToastEx.show(R.string.info_end_time_can_not_null);
				} else {
					SignInActivity signInActivity = new SignInActivity();
					// If this call for MS18_OfficeRecord with the same TID returns true, save
					// stops without a message.
					if (signInActivity.IsHaveDateBefore(
							"MS18_OfficeRecord", TID)) {
						return;
					}
					PersonRecordEntity recordEntity = new PersonRecordEntity();

					recordEntity.setTID(TID);
					// The apply time is the moment of saving; approval starts at "0", and
					// savePerson fills in the person fields.
					recordEntity.setApplyDateTime(VSfaInnerClock
							.getCurrentDateTime4DB());
					recordEntity.setAccuracy(precision);
					recordEntity.setLNG(String.valueOf(lonitude));
					recordEntity.setLAT(String.valueOf(latitude));
					recordEntity.setLocation(address);
					recordEntity.setApprovalStatus("0");/* 值是 0，不能为空和空格 */
					recordEntity.setVacationTypeKey(checkAbsenceType);
					recordEntity.setEndDateTime(EndTime2);
					recordEntity.setStartDateTime(StartTime2);
					recordEntity.setRemark(mark);
					PersonRecordEntity.Dao personDao = new PersonRecordEntity.Dao(getApplicationContext());
					// The record is written locally first, then registered as upload data for
					// MS17_VacationRecord under its TID, and the upload service is started for it
					// before the screen closes.
					personDao.savePerson(recordEntity);
					SyncTaskManager.createUploadData(TID, "MS17_VacationRecord", recordEntity.getTID());
					SyncService.startUploadDataService(this, "Attendance_PersonAbsence", TID);
					PersonalAbsenceActivity.this.finish();
				}
			}
		}
	}

	private void setEndTime() {
		DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(
				PersonalAbsenceActivity.this, "HH:mm",
				new OnValueChangedListener<String>() {

					public void onValueChanged(String oldValue, String newValue) {

						endTime = newValue;
						// The date picker has just set the view to the date alone, so appending
						// gives the "yyyy-MM-dd HH:mm" text that save parses.
						tv_endDate.append(" " + endTime);
					}

					@Override
					public void onValueNoChanged(String oldValue) {
					}
				});
		dateTimePickerDialog
				.setCurrentValue(VSfaInnerClock.getCurrentDateTime4DB());
		// Called only from the date picker's change callback, so a time is always picked after its
		// date.
		dateTimePickerDialog.setPickerType(DateTimePicker.PickerType.Time);
		dateTimePickerDialog.show();
		dateTimePickerDialog.setCancelBackground(R.drawable.btn_stroke_red,
				getResources().getColor(R.color.text_color_light_red));
		dateTimePickerDialog.setConfirmBackground(
				R.drawable.bg_vehicle_loading_print,
				getResources().getColor(R.color.text_color_white));

	}

	private void setStartTime() {
		DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(
				PersonalAbsenceActivity.this, "HH:mm",
				new OnValueChangedListener<String>() {

					public void onValueChanged(String oldValue, String newValue) {

						startTime = newValue;
						// As in setEndTime, the field records only the time, while the view text
						// holds the full value that save uses.
						tv_startdate.append(" " + startTime);

					}

					@Override
					public void onValueNoChanged(String oldValue) {
					}
				});
		dateTimePickerDialog
				.setCurrentValue(VSfaInnerClock.getCurrentDateTime4DB());
		dateTimePickerDialog.setPickerType(DateTimePicker.PickerType.Time);
		dateTimePickerDialog.show();
		dateTimePickerDialog.setCancelBackground(R.drawable.btn_stroke_red,
				getResources().getColor(R.color.text_color_light_red));
		dateTimePickerDialog.setConfirmBackground(
				R.drawable.bg_vehicle_loading_print,
				getResources().getColor(R.color.text_color_white));
	}

}
