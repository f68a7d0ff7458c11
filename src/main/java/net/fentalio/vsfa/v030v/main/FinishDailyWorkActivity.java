/*
 * Shows a calendar of the user's work days and lets them confirm that one day, or every unfinished
 * day, is finished. Each work day gets a mark whose text is its count of un-uploaded records and
 * whose colour shows its state: green when finished, red when unfinished, gray for today until the
 * daily limit time has passed. Confirming a day goes through onDateClick. If local data is still
 * pending, a full sync runs first and its success callback calls invokeWebApi; otherwise
 * invokeWebApi is called directly. The async result arrives in onAsyncGetInterfaceCompleted, which
 * records the dates as finished and refreshes the calendar. mClickDates is the shared state that
 * carries the chosen dates across these asynchronous steps.
 */
package net.fentalio.vsfa.v030v.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.CalendarGridView;
import net.fentalio.vsfa.v009v.float_helper.FloatHelper;
import net.fentalio.vsfa.v020v.sync.OnSyncTaskFinishedListener;
import net.fentalio.vsfa.v020v.sync.SyncFullService;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;

/**
 * Acts as the completion listener for the confirm request built in invokeWebApi, so the server
 * answer comes back to onAsyncGetInterfaceCompleted.
 */
public class FinishDailyWorkActivity extends VSfaBaseActivity implements AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<FinishDailyWorkModel.DailyFinishResponseChild>{
    private static final String TAG = "FinishDailyWorkActivity";
    private CalendarGridView mCalendarGridView;
    /**
     * Holds the dates of the pending finish request. It is written before a sync or request starts
     * and read later in the sync callback and in onAsyncGetInterfaceCompleted.
     */
    private String[] mClickDates;
    /**
     * Maps a date to its un-uploaded record count, kept as a string. A date is removed once it is
     * finished, so the finish-all total no longer counts it.
     */
    private Map<String, String> mUnUploadDateAndCountMap;
    /**
     * Only these dates get marks, respond to clicks and can be finished.
     */
    private List<String> mWorkDateList;
    /**
     * Created lazily by getState, so it should be read through that method and not directly.
     */
    private FinishDailyWorkModel.FinishedDateState mInnerState;

    /**
     * Adds one mark per work date; a date with no entry in the count map gets an empty string as
     * its text.
     */
    private void addMarks(CalendarGridView calendarGridView) {
        for (String date : mWorkDateList) {
            calendarGridView.addMark(date, mUnUploadDateAndCountMap.containsKey(date) ? mUnUploadDateAndCountMap.get(date) : "");
        }
    }

    /**
     * Built on first use with this activity as its argument, and the same instance is reused
     * afterwards.
     */
    private FinishDailyWorkModel.FinishedDateState getState() {
        if (mInnerState == null) {
            mInnerState = new FinishDailyWorkModel.FinishedDateState(this);
        }
        return mInnerState;
    }

    /**
     * Keeps the header label in step with the month shown, and wires the two arrow areas to move
     * the calendar back or forward one month.
     */
    private void initCalendarGridView(final CalendarGridView calendar) {
        calendar.setOnCalendarDateChangedListener(new CalendarGridView.OnCalendarDateChangedListener() {
            @Override
            public void onCalendarDateChanged(int year, int month) {
                showCurrentYearMonth(year, month);
            }
        });
        ((RelativeLayout) findViewById(R.id.popupwindow_calendar_last_month)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar.lastMonth();
            }
        });
        ((RelativeLayout) findViewById(R.id.popupwindow_calendar_next_month)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar.nextMonth();
            }
        });

    }

    /**
     * Must run before addMarks and before the click and marker listeners fire, because they all
     * read this list and this map.
     */
    private void initData() {
        mUnUploadDateAndCountMap = net.fentalio.framework.db.DBHelper.getStringMap(net.fentalio.framework.db.DBHelper.getCursor(R.string.sql_get_work_days_un_upload_date_and_count));
        mWorkDateList = MS173_PersonDayDimEntity.DAO.getWorkDateList();
    }

    public void invokeWebApi(final String[] mClickDates) {
        // When the first chosen date is not today and FloatHelper.autoShowWhenOnFinishDailyWork()
        // returns true, nothing is sent.
        if(!VSfaInnerClock.getCurrentYMD3().equals(mClickDates[0]) && FloatHelper.autoShowWhenOnFinishDailyWork()){
            return;
        }
        // If the model returns no getter, no request is made and no callback follows.
        AsyncGetInterface getter = FinishDailyWorkModel.getConfirmInterface(mContext, mClickDates, this);
        if (getter != null) {
            getter.setDialogMessage("提交工作完成中...").execute();
        }
    }

    @Override
    public void onAsyncGetInterfaceCompleted(@Nullable FinishDailyWorkModel.DailyFinishResponseChild result) throws Exception {
        // A null result is treated as a network failure: only a toast is shown, and no date is
        // marked.
        if (result == null) {
            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
            return;
        }
        // A server-side error leaves all local state untouched and shows the server's message.
        if (result.isResultHadError()) {
            LogEx.d(TAG, "invokeResultPost ResultHadError", result.Message);
            MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.label_message), result.Message);
            return;
        }
        LogEx.d(TAG, "invokeResultPost object", JsonUtils.toJson(result));
        LogEx.d(TAG, "invokeResultPost mClickDates", JsonUtils.toJson(mClickDates));
        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.label_finish_work));
        // Each confirmed date is updated in three places (the in-memory state, the count map and
        // the database), so the refreshed calendar draws it green.
        for (String date : mClickDates) {
            getState().addDate(date);
            mUnUploadDateAndCountMap.remove(date);
            MS173_PersonDayDimEntity.DAO.finishWorkByDate(date);
        }
        mCalendarGridView.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finish_daily_work);

        getTextView(R.id.txvTitle).setText(R.string.title_finish_daily_work);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        initData();

        mCalendarGridView = (CalendarGridView) findViewById(R.id.popupwindow_calendar);

        // The finish-all button is hidden here but still fully configured, so showing it again
        // needs no other change.
        getButton(R.id.btnRight).setVisibility(View.GONE);
        getButton(R.id.btnRight).setText(R.string.label_finish_all_date_work);
        getButton(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> dateList = new ArrayList<>();
                int count = 0;
                // Collects every unfinished work date and adds up their un-uploaded counts; a
                // missing or non-numeric count counts as 0. Example: A has "3", B has no entry, C
                // is finished with "5"; this gives dates [A, B] and a count of 3.
                for (String date : mWorkDateList) {
                    if (!getState().isDateFinished(date)) {
                        dateList.add(date);
                        count += mUnUploadDateAndCountMap.containsKey(date) ? Utils.obj2int(mUnUploadDateAndCountMap.get(date), 0) : 0;
                    }
                }
                if (dateList.size() == 0) {
                    ToastEx.show(R.string.info_all_date_work_had_finished);
                } else {

                    if (mClickDates == null) {
                        mClickDates = new String[dateList.size()];
                    }
                    mClickDates = dateList.toArray(mClickDates);
                    // With a count of 0 the message is null, so the dialog shows only its title.
                    String message = count > 0 ? getString(R.string.info_un_upload_info, String.valueOf(count)) : null;
                    // The OK label sits on the negative button and Cancel on the positive one. OK
                    // starts the upload sync, whose success callback submits mClickDates.
                    new AlertDialog.Builder(FinishDailyWorkActivity.this)
                            .setCancelable(false)
                            .setTitle(getString(R.string.title_is_sure_finished_all_date_work))
                            .setMessage(message)
                            .setNegativeButton(android.R.string.ok, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    showUploadProgrssDialog();
                                }
                            })
                            .setPositiveButton(android.R.string.cancel, null)
                            .create().show();
                }
            }
        });

        initCalendarGridView(mCalendarGridView);

        showCurrentYearMonth(mCalendarGridView.getCalendarYear(), mCalendarGridView.getCalendarMonth());
        mCalendarGridView.setOnMarkerViewCreatedListener(new CalendarGridView.OnMarkerViewCreatedListener() {
            @Override
            public void onMarkerViewCreated(String date, View markView) {
                ((TextView) markView).setText(mUnUploadDateAndCountMap.containsKey(date) ? mUnUploadDateAndCountMap.get(date) : null);
                // Finished dates are green and unfinished ones red. Today is shown gray instead of
                // red while the current time is at or before the limit time, because it cannot be
                // finished until then.
                if (getState().isDateFinished(date)) {
                    markView.setBackgroundResource(R.drawable.calendar_bg_tag_green);
                } else {
                    markView.setBackgroundResource(R.drawable.calendar_bg_tag_red);
                    if(date.equals(VSfaInnerClock.getCurrentYMD3())
                            && VSfaInnerClock.getCurrentCalendar().compareTo(FinishDailyWorkModel.getFinishDailyWorkLimitTimeCalendar())<=0){
                        markView.setBackgroundResource(R.drawable.calendar_bg_tag_gray);
                    }
                }
            }
        });
        addMarks(mCalendarGridView);
        mCalendarGridView.setOnCalendarClickListener(new CalendarGridView.OnCalendarClickListener() {
            @Override
            public void onCalendarClick(int row, int col, final String date) {
                // Clicks on dates that are not work days are ignored.
                if (!mWorkDateList.contains(date)) {
                    return;
                }
                if (getState().isDateFinished(date)) {
                    ToastEx.show(getString(R.string.info_current_date_work_had_finished, date));
                }else if(!date.equals(VSfaInnerClock.getCurrentYMD3())) {
                    new AlertDialog.Builder(FinishDailyWorkActivity.this)
                            .setCancelable(false)
                            .setTitle(TextUtils.getString(R.string.info_ensure_work_finished, date))
                            .setNegativeButton(android.R.string.ok, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    LogEx.d(TAG, "date=",date,"CurrentYMD3=",VSfaInnerClock.getCurrentYMD3());
                                    onDateClick(date);
                                }
                            })
                            .setPositiveButton(android.R.string.cancel, null)
                            .create().show();
                }else if(VSfaInnerClock.getCurrentCalendar().compareTo(FinishDailyWorkModel.getFinishDailyWorkLimitTimeCalendar())>0){
                                StringBuilder templateNamesBuilder = new StringBuilder();
                                templateNamesBuilder.append("完成后将【不能】继续以下作业:\n\n");
                    for (MS137_WorkTemplateEntity templateEntity :
                            new MS137_WorkTemplateEntity.DAO(getApplicationContext())
                                    .getCurrentRoleWorkTemplateList()) {
                                    templateNamesBuilder.append(" · ").append(templateEntity.getWorkTemplateName()).append("\n");
                    }
                                new AlertDialog.Builder(FinishDailyWorkActivity.this)
                                    .setCancelable(false)
                                    .setTitle(TextUtils.getString(R.string.j1031))
                                    .setMessage(templateNamesBuilder.toString())
                                    .setPositiveButton(android.R.string.cancel, null)
                                    .setNegativeButton(android.R.string.ok, new OnNoRepeatDialogClickListener() {
                                        @Override
                                        public void onClickEx(DialogInterface dialog, int which) {
                                            LogEx.d(TAG, "date=",date
                                                    ,"LimitTime=", DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", FinishDailyWorkModel.getFinishDailyWorkLimitTimeCalendar())
                                                    ,"Current=", DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", VSfaInnerClock.getCurrentCalendar()));
                                            onDateClick(date);
                                        }
                                    })
                                    .show();

                }else{
                    String timeText = String.format(TextUtils.getString(R.string.z1091), DateTimeUtils.getFormatedDateTime("HH:mm", FinishDailyWorkModel.getFinishDailyWorkLimitTimeCalendar()));
                    MessageUtils.showErrorMessageBox(mActivity, TextUtils.getString(R.string.h1071), timeText, false);
                }
            }
        });
    }

    private void onDateClick(String date) {
        // Any template name still in progress blocks finishing; the user is told which one and
        // nothing is submitted.
        String existTemplateName = VSfaConfig.getWorkingTemplateName();
        if(existTemplateName!=null){
            MessageUtils.showOkMessageBox(mActivity, TextUtils.getString(R.string.h1071), existTemplateName +" 存在未完成工作");
            return;
        }

        // When data or images are still waiting to upload, a full sync runs first. Its success
        // callback reads mClickDates to know which date to submit.
        if (FinishDailyWorkModel.getUnUploadDataAndImageCount() > 0) {
            showUploadProgrssDialog();
            mClickDates = new String[]{date};
        } else {
            // With nothing pending, the single date is submitted at once.
            mClickDates = new String[]{date};
            invokeWebApi(mClickDates);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen always starts a full sync with a dialog, so data produced here still
        // gets uploaded.
        SyncFullService.startFullSyncWithDialogWhenOnDestroy();
    }

    private void showCurrentYearMonth(int year, int month) {
        // Month is passed as given by the calendar callbacks and getCalendarMonth, both as
        // strings.
        getTextView(R.id.popupwindow_calendar_month).setText(getString(R.string.label_year_and_mouth, String.valueOf(year), String.valueOf(month)));
    }

    public void showUploadProgrssDialog() {
        // Without a network, only a toast is shown; no sync runs and so no finish request is sent.
        if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext())) {
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
        } else {
            SyncFullService.startFullSyncWithDialog(FinishDailyWorkActivity.this, new OnSyncTaskFinishedListener() {
                @Override
                public void onTaskFinished(boolean success) {
                    // A failed sync skips the submission, so the chosen dates stay unfinished and
                    // can be tried again.
                    if (success) {
                        FinishDailyWorkActivity.this.invokeWebApi(mClickDates);
                    }
                }
            });
        }
    }
}
