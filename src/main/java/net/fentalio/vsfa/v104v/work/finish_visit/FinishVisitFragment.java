/*
 * Runs the finish-visit work step. It shows the visit start time, a live end time and elapsed
 * time, and the visit note, plus optional next-visit, remark, web page, customer comment and work
 * task sections. All user choices and JavaScript results go into one FinishVisitNeedSaveData
 * object. That object is loaded lazily from the state manager and written back in onSave. A
 * Handler ticks once a second while the page is selected and resumed. The host activity must
 * implement IFinishVisit, and some features also need it to be a WorkStepManagerActivity.
 */
package net.fentalio.vsfa.v104v.work.finish_visit;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;
import net.fentalio.vsfa.v003v.component.WebWorkStepFragment;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v102v.customer.comment.CustomerCommentManager;
import net.fentalio.vsfa.v102v.customer.comment.MS258_CusCommentEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;

public class FinishVisitFragment extends WorkBaseFragment<FinishVisitManager> implements Handler.Callback {
    private FinishVisitNeedSaveData mNeedSaveData;
    /**
     * Throws when the activity does not implement IFinishVisit, and also when it is null, because
     * instanceof is false for null.
     */
    @NonNull
    private IFinishVisit getFinishVisiActivity() {
        if (!(getActivity() instanceof IFinishVisit))
            throw new RuntimeException();
        return (IFinishVisit) getActivity();
    }

    /**
     * Returns the cached object, else the one held by the state manager, else a new empty one, so
     * it never returns null. Picker callbacks, the JavaScript bridge and onSave therefore all
     * share the same instance.
     */
    @NonNull
    public FinishVisitNeedSaveData getNeedSaveData() {
        if(mNeedSaveData == null) {
            mNeedSaveData = getStateManager().getNeedSaveData();
        }
        if(mNeedSaveData == null) {
            mNeedSaveData = new FinishVisitNeedSaveData();
        }
        return mNeedSaveData;
    }

    private TextView txvWorkVisitEndTime;
    private Calendar mVisitStartTime;
    /**
     * Parsed once from the host's string in the "yyyy-MM-dd HH:mm:ss SSS" format and cached. If
     * parsing fails, the error is logged and the current time is used, so the elapsed time starts
     * near zero.
     */
    private Calendar getVisitStartTime()
    {
        if(mVisitStartTime == null)
        {
            try {
                mVisitStartTime = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", getFinishVisiActivity().getVisitStartTime());
            } catch (ParseException e) {
                LogEx.e(getWorkStepTitle(),this.getClass().getName(),e);
                mVisitStartTime = VSfaInnerClock.getCurrentCalendar();
            }
        }
        return mVisitStartTime;
    }

    @Nullable
    private WorkStepManagerActivity getWorkStepManagerActivity() {
        if(getActivity() instanceof WorkStepManagerActivity)
        {
            return (WorkStepManagerActivity)getActivity();
        }
        return null;
    }

    /**
     * Uses message what=0 as the timer tick; this class handles it in handleMessage.
     */
    private final Handler handler = new Handler(this);
    /**
     * Each tick shows the current time and the time since the visit started, then schedules the
     * next tick one second later. The loop keeps going until what=0 messages are removed. The
     * difference in milliseconds is formatted in GMT so that it reads as a duration with no local
     * offset: 3,723,000 ms shows "01:03:43". Because HH is the hour of the day, 25 hours
     * (90,000,000 ms) shows "01:00:00".
     */
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        txvWorkVisitEndTime.setText(VSfaInnerClock.getCurrentDateTime(DATETIME_PATTERN));
        long elapse = VSfaInnerClock.getCurrentCalendar().getTimeInMillis() - getVisitStartTime().getTimeInMillis();
        if(mSimpleDateFormatGMT == null) {
            mSimpleDateFormatGMT = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            mSimpleDateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        txvWorkVisitCostTime.setText(mSimpleDateFormatGMT.format(new Date(elapse)));
        handler.sendEmptyMessageDelayed(0,1000);
        return true;
    }

    private TextView txvWorkVisitCostTime;
    private SimpleDateFormat mSimpleDateFormatGMT;
    /**
     * Used for both the start time and the ticking end time.
     */
    private final static String DATETIME_PATTERN = "yyyy年MM月dd日 HH:mm:ss";
    private EditText edtVisitmark;

	// 客户留言
    private void initCustomerCommentView(View view)
	{
		// The whole comment section is hidden when the customer has no comments.
		List<MS258_CusCommentEntity> dataList = CustomerCommentManager.getCommentList(getCustomerID());
		if(dataList.isEmpty())
		{
			view.findViewById(R.id.layout_customer_comment).setVisibility(View.GONE);
			return;
		}
		
		view.findViewById(R.id.layout_customer_comment).setVisibility(View.VISIBLE);
		ListView lv = view.findViewById(R.id.customer_comment_list);
		lv.setAdapter(new BaseAdapterEx3<MS258_CusCommentEntity>(
				getContext(), R.layout.customer_comment_list_item, dataList) {
			@Override
			public void convertView(@NonNull ViewHolder viewHolder, @NonNull MS258_CusCommentEntity item) {
					viewHolder.getCheckBox(R.id.txvInfo).setText(item.getCommentContent());
					// The listener is removed before setChecked so that restoring the stored state
					// does not trigger a listener bound to an earlier item held by this view
					// holder.
					viewHolder.getCheckBox(R.id.txvInfo).setOnCheckedChangeListener(null);
					// The checked state is read from the per-visit state keyed by the visit record
					// ID, not from the comment entity itself.
					viewHolder.getCheckBox(R.id.txvInfo).setChecked(CustomerCommentManager.getVisitState(getVisitRecordID()).isChecked(item));
					viewHolder.getCheckBox(R.id.txvInfo).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							CustomerCommentManager.getVisitState(getVisitRecordID()).setChecked(item, isChecked);
							// A checked comment shows the style for status "03"; unchecking brings
							// back the item's own status.
							CustomerCommentManager.setTextViewStyle(viewHolder.getTextView(R.id.txvStatus), isChecked ? "03" : item.getStatus());
						}
					});
					// 选中时状态按03显示，否则按item.getStatus()显示
					CustomerCommentManager.setTextViewStyle(viewHolder.getTextView(R.id.txvStatus), viewHolder.getCheckBox(R.id.txvInfo).isChecked() ? "03" : item.getStatus());
			}
		});
    }
    /**
     * Does nothing unless the lessee configuration enables it. If enabled, it shows the next-visit
     * date, the next-visit type picked from the "C256" key list, and the remark picked from the
     * "C257" key list. Each picker writes both key and value into the need-save data.
     */
    private void initShowNextVisitAndType() {
        if(!CM01_LesseeCM.isNeedShowNextVisitAndType())
            return;

        getView(R.id.layout_next_visit).setVisibility(View.VISIBLE);

        getTextView(R.id.txvNextVisitDate).setText(getNeedSaveData().NextVisitDate);
        getTextView(R.id.txvNextVisitDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date currently shown and returns a "yyyy-MM-dd" string.
                // That string becomes both NextVisitDate and the label.
                new DateTimePicker2(getContext(), new DateTimePicker2.OnDateTimePickedListener() {
                    @Override
                    public void onDateTimePicked(Calendar date, String dateString) {
                        getNeedSaveData().NextVisitDate = dateString;
                        getTextView(R.id.txvNextVisitDate).setText(dateString);
                    }
                }).setCalendarStringPattern("yyyy-MM-dd").setCalendarStringValue(getTextView(R.id.txvNextVisitDate).getText()).setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
            }
        });

        getTextView(R.id.txvNextVisitType).setText(getNeedSaveData().SelectedNextVisitTypeValue);
        getTextView(R.id.txvNextVisitType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog needs a live activity, so a click after the activity is gone or
                // finishing does nothing.
                if (getActivity() == null || getActivity().isFinishing())
                    return;
                // The preselection carries only the stored key. The equals listener compares keys
                // only, so it matches the list entry with that key.
                MessageUtils.showSingleChoiceListDialog(getActivity(), TextUtils.getString(R.string.info_choose), SCM04_LesseeKey.getKeyValueEntityList("C256")
                        , new KeyValueEntity(getNeedSaveData().SelectedNextVisitTypeKey, null)
                        , new MessageUtils.OnItemDisplayListener<KeyValueEntity>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull KeyValueEntity item) {
                                return item.getValue();
                            }
                        }, new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                return item1.getKey().equals(item2.getKey());
                            }
                        }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                                // A null selection clears both the key and the value, and the
                                // label becomes empty.
                                getNeedSaveData().SelectedNextVisitTypeKey = selectedItem == null ? null : selectedItem.getKey();
                                getNeedSaveData().SelectedNextVisitTypeValue = selectedItem == null ? null : selectedItem.getValue();
                                getTextView(R.id.txvNextVisitType).setText(getNeedSaveData().SelectedNextVisitTypeValue);
                            }
                        });
            }
        });

        // The remark row is shown under the same configuration check as the next-visit fields.
        getView(R.id.layout_remark).setVisibility(View.VISIBLE);
        getTextView(R.id.txvRemark).setText(getNeedSaveData().SelectedRemarkValue);
        getTextView(R.id.txvRemark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null || getActivity().isFinishing())
                    return;
                MessageUtils.showSingleChoiceListDialog(getActivity(), TextUtils.getString(R.string.info_choose), SCM04_LesseeKey.getKeyValueEntityList("C257")
                        , new KeyValueEntity(getNeedSaveData().SelectedRemarkKey, null)
                        , new MessageUtils.OnItemDisplayListener<KeyValueEntity>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull KeyValueEntity item) {
                                return item.getValue();
                            }
                        }, new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                return item1.getKey().equals(item2.getKey());
                            }
                        }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                                getNeedSaveData().SelectedRemarkKey = selectedItem == null ? null : selectedItem.getKey();
                                getNeedSaveData().SelectedRemarkValue = selectedItem == null ? null : selectedItem.getValue();
                                getTextView(R.id.txvRemark).setText(getNeedSaveData().SelectedRemarkValue);
                            }
                        });
            }
        });
    }

    /**
     * Stays null unless the web view is enabled; onActivityResult checks for that.
     */
    protected WebLayout mWebLayout;
    private void initWebView()
	{
		if(!initWebView_isEnabled())
			return;

		getView(R.id.layoutWeb).setVisibility(View.VISIBLE);
		mWebLayout = (WebLayout)getView(R.id.webLayout);

        // The bridge lets the page read and replace NeedSaveAndUploadTableDataJson and set
        // ErrorListJson on the shared need-save data, so these values are stored on the next
        // onSave. The page can also report must-sell differences and a customer grade to the host
        // activity.
        new WebLayoutConfig(this, mWebLayout).setDefaultWebJavascriptBridge(new WebWorkStepFragment.WebWorkStepJavascriptBridge(this, mWebLayout)
        {
        	  @Override
	        @JavascriptInterface
	        public String getNeedSaveAndUploadTableDataJson()
	        {
	            return getNeedSaveData().NeedSaveAndUploadTableDataJson;
	        }

	        @WorkerThread
	        @JavascriptInterface
	        @Override
	        public void setNeedSaveAndUploadTableDataJson(String value)
	        {
	            // Logs only the length of the JSON, or -1 for null, not its content.
	            LogEx.i(getWorkStepTitle(), "setNeedSaveAndUploadTableDataJson", "json.length=", value == null ? -1 : value.length());
	            getNeedSaveData().NeedSaveAndUploadTableDataJson = value;
	        }

            @WorkerThread
            @JavascriptInterface
            public void responseMustSellDiffInfo(String showDialog, String msg, String diffList) {
                // Reports are dropped unless the lessee configuration enables showing must-sell
                // differences on save. They are forwarded only when the host is a
                // WorkStepManagerActivity.
                if (!CM01_LesseeCM.isEnableOnSaveShowMustSellDiffInfo())
                    return;
                LogEx.d(getWorkStepTitle(), "MustSellDiffInfo", "JS.responseMustSellDiffInfo", showDialog, msg, diffList);
                if (getWorkStepManagerActivity() != null)
                    getWorkStepManagerActivity().onSave_ShowMustSellDiffInfo_setDiffInfo(showDialog, msg, diffList);
            }

            @WorkerThread
            @JavascriptInterface
            public void saveCustomerGrade(String customerGradeID) {
                if(getActivity() instanceof WorkStepManagerActivity)
                {
                    ((WorkStepManagerActivity)getActivity()).setCustomerGradeID("JS.saveCustomerGrade", customerGradeID);
                }
            }
            
	        @Override
			@JavascriptInterface
			public void setErrorListJson(String errorListJson) {
				LogEx.i(getWorkStepTitle(), "setErrorListJson", "errorListJson=", errorListJson);
                getNeedSaveData().ErrorListJson = errorListJson;
	        }
        }).init();
	}

    /**
     * Enabled only when the host is a WorkStepManagerActivity that turns on the finish-visit web
     * view for this step's MS139 entity.
     */
    private boolean initWebView_isEnabled()
	{
		return getActivity() instanceof WorkStepManagerActivity
				&& ((WorkStepManagerActivity)getActivity()).isEnableFinishVisitWebView(getMS139_WorkStepEntity());
	}
	
	private String initWebView_getLoadUrl()
	{
		 // The step's own URL takes priority. When it is empty or only whitespace, the lessee-wide
		 // URL is used instead. Either one is then passed, with the customer ID, to
		 // ServerConfig.getWebServiceUrl.
		 String url = getMS139_WorkStepEntity().getConfig().FinishVisitWebViewUrl;
		 if(TextUtils.isEmptyOrOnlyWhiteSpace(url))
			 url = CM01_LesseeCM.getWorkStepFinishVisitWebViewUrl();
		 url = ServerConfig.getWebServiceUrl(url, getCustomerID());
		 return url;
	}
	
	private void initWebView_onPageSelected()
	{
		// layoutWeb becomes visible only in initWebView when the web view is enabled, so this
		// check also ensures mWebLayout is not null below.
		if(getView(R.id.layoutWeb).getVisibility() != View.VISIBLE)
			return;

        // The must-sell difference info and the customer grade are cleared before each load, so
        // only values the page reports after this load remain on the host.
        if(getActivity() instanceof WorkStepManagerActivity) {
            ((WorkStepManagerActivity)getActivity()).onSave_ShowMustSellDiffInfo_clearDiffInfo();
            ((WorkStepManagerActivity)getActivity()).setCustomerGradeID("onPageSelected", null);
        }

		// The first selection loads the URL; later selections reload the page already loaded.
		if(mWebLayout.isHadLoadedDefaultUrl())
		{
			mWebLayout.reload();
		}else {
			mWebLayout.loadUrl(initWebView_getLoadUrl());
		}
	}

    //=================================================工作任务==================================================
    private void initWorkTask(View view){
        // Shown only when the host is a WorkStepManagerActivity that has a "WorkTask" step key.
        // The button opens the task-creation page in WebActivity, using a URL built with this
        // customer's ID.
        if(getActivity() instanceof WorkStepManagerActivity && ((WorkStepManagerActivity)getActivity()).isHadWorkStepKey("WorkTask")) {
            view.findViewById(R.id.layoutWorkTask).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btnAdd).setOnClickListener((btn)->{
                Intent webIntent = new Intent(getContext(), WebActivity.class);
                webIntent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/WorkTask/WorkTask.dist/#/pages/createTask/taskDetail", getCustomerID()));
                startActivity(webIntent);
            });
        }
    }
    //=================================================工作任务==================================================


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the web layout only when it was created, that is, when the web
        // view is enabled.
        if(mWebLayout != null) {
            mWebLayout.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.work_finish_visit, container, false);

        ((TextView)rootView.findViewById(R.id.txvWorkVisitStartTime)).setText(DateTimeUtils.getFormatedDateTime(DATETIME_PATTERN, getVisitStartTime()));
        // handleMessage writes to these two views, so they must be set before the first tick runs.
        txvWorkVisitEndTime = (TextView)rootView.findViewById(R.id.txvWorkVisitEndTime);
        txvWorkVisitCostTime = (TextView)rootView.findViewById(R.id.txvWorkVisitCostTime);

        // The required marker shows when either the lessee-wide setting or the step's own setting
        // requires a note. INVISIBLE keeps its space in the layout.
        rootView.findViewById(R.id.txvRequired).setVisibility(
                CM01_LesseeCM.isFinishVisitNoteRequired() || getMS139_WorkStepEntity().getConfig().isFinishVisitNoteRequired()
                        ? View.VISIBLE
                        : View.INVISIBLE);

        edtVisitmark = (EditText)rootView.findViewById(R.id.edtVisitmark);
        // The note field starts with the host's stored note, not with the need-save data.
        edtVisitmark.setText(getFinishVisiActivity().getVisitNote());
        initShowNextVisitAndType();
        initWebView();
        initCustomerCommentView(rootView);
        initWorkTask(rootView);
        // These build flags hide the elapsed-time row, but each tick still updates the hidden text
        // view.
        if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS){
            rootView.findViewById(R.id.line2).setVisibility(View.GONE);
            rootView.findViewById(R.id.txvSWorkVisitCostTime).setVisibility(View.GONE);
            txvWorkVisitCostTime.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // The first tick comes after 250 ms, and later ticks come every second from handleMessage.
        handler.sendEmptyMessageDelayed(0,250);

        initWebView_onPageSelected();
    }

    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        // Removing what=0 stops the one-second loop until the page is selected or resumed again.
        handler.removeMessages(0);
    }

    @Override
    public void onPause() {
        handler.removeMessages(0);
        super.onPause();
    }

    @Override
    public void onResume() {
        handler.sendEmptyMessageDelayed(0,250);
        super.onResume();
    }

    @Override
    public void onSave() {
        if(edtVisitmark != null) {
            getNeedSaveData().VisitNote = edtVisitmark.getText().toString();
            getFinishVisiActivity().setVisitNote(edtVisitmark.getText().toString());
        }
        getStateManager().setNeedSaveData(getNeedSaveData());
    }

    /**
     * Contract the host activity must meet. getVisitStartTime must return a string in the
     * "yyyy-MM-dd HH:mm:ss SSS" format, or the start time falls back to the current time.
     */
    public interface IFinishVisit {
        String getVisitStartTime();

        String getVisitNote();

        void setVisitNote(String visitNote);

    }
}
