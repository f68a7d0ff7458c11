/*
 * Shows the closing screen of a visit: the start time, a live end time and elapsed time refreshed
 * each second, and an editable visit note read from and written back to the host activity, which
 * must implement IFinishVisit. A Handler drives the clock. Page selection and resume post a first
 * tick after 250 ms, each tick reposts itself a second later, and page deselection and pause
 * remove pending ticks. When BuildConfig.IS_DEV_FOR_JMLM is set, the screen also shows next-visit
 * date, next-visit type and remark pickers whose choices live in mNeedSaveData, which onSave hands
 * to the FinishVisitManager state manager.
 */
package net.fentalio.vsfa.v104v.work;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;

public class FinishVisitFragment extends WorkBaseFragment<FinishVisitManager> implements Handler.Callback
{
    /**
     * Bound to this fragment as its callback, so each message it delivers runs handleMessage; all
     * ticks use what 0, which removeMessages(0) clears.
     */
    private final Handler handler = new Handler(this);
    private EditText edtVisitmark;
    /**
     * Created lazily on the first tick and reused for every later one.
     */
    private SimpleDateFormat mSimpleDateFormatGMT;
    private Calendar mVisitStartTime;
    private TextView txvWorkVisitCostTime;
    private TextView txvWorkVisitEndTime;
    /**
     * Display pattern for the start and end times; elapsed time uses its own HH:mm:ss format
     * instead.
     */
    private final String DATETIME_PATTERN = "yyyy年MM月dd日 HH:mm:ss";
    /**
     * Parses the activity's start-time string once with the pattern yyyy-MM-dd HH:mm:ss SSS and
     * caches the result. A string that fails to parse is logged and replaced by the current clock
     * time, which is cached too, so later elapsed times count from that first call.
     */
    private Calendar getVisitStartTime()
    {
        if(mVisitStartTime == null){
            try
            {
                mVisitStartTime = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", ((IFinishVisit)getActivity()).getVisitStartTime());
            }
            catch (ParseException e)
            {
                LogEx.e(this.getClass().getName(), e);
                mVisitStartTime = VSfaInnerClock.getCurrentCalendar();
            }
        }
        return mVisitStartTime;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each tick re-reads the inner clock so the end time shows the current moment.
        txvWorkVisitEndTime.setText(VSfaInnerClock.getCurrentDateTime(DATETIME_PATTERN));
        long cost = VSfaInnerClock.getCurrentCalendar().getTimeInMillis() - getVisitStartTime().getTimeInMillis();
        // The elapsed milliseconds are formatted as a time of day in GMT, so no zone offset is
        // added: 3,725,000 ms (1 h 2 min 5 s) prints 01:02:05. HH counts hours within a day, so 25
        // hours prints 01.
        if(mSimpleDateFormatGMT == null) {
            mSimpleDateFormatGMT = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            mSimpleDateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        txvWorkVisitCostTime.setText(mSimpleDateFormatGMT.format(new Date(cost)));
        // Reposts the same tick a second later, keeping the clock running until a pause or page
        // change removes what 0.
        handler.sendEmptyMessageDelayed(0, 1000);
        return true;
    }

    @Override
    public View onCreateViewEx(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateViewEx(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.work_finish_visit, container,false);
        TextView txvWorkVisitStartTime = view.findViewById(R.id.txvWorkVisitStartTime);
        // Reading the start time here fills the cache that every later tick uses.
        txvWorkVisitStartTime.setText(DateTimeUtils.getFormatedDateTime(DATETIME_PATTERN, getVisitStartTime()));
        txvWorkVisitEndTime = view.findViewById(R.id.txvWorkVisitEndTime);
        txvWorkVisitCostTime = view.findViewById(R.id.txvWorkVisitCostTime);
        edtVisitmark = view.findViewById(R.id.edtVisitmark);
        // The note starts from the activity's copy, so text stored there by an earlier onSave
        // reappears when the view is built again.
        edtVisitmark.setText(((IFinishVisit)getActivity()).getVisitNote());

        if(BuildConfig.IS_DEV_FOR_JMLM)
        {
            // A copy kept by the state manager replaces the empty default, so choices stored by an
            // earlier onSave are shown again; when none exists, the empty object stays.
            FinishVisitNeedSaveData savedData = getStateManager().getNeedSaveData();
            if(savedData != null) {
                mNeedSaveData = savedData;
            }
            getView(R.id.layout_next_visit).setVisibility(View.VISIBLE);
            getTextView(R.id.txvNextVisitDate).setText(mNeedSaveData.NextVisitDate);
            getTextView(R.id.txvNextVisitDate).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens a date-only picker seeded from the label's current text in yyyy-MM-dd;
                    // the picked string goes both into mNeedSaveData and onto the label.
                    new DateTimePicker2(getContext(), new DateTimePicker2.OnDateTimePickedListener()
                    {
                        @Override
                        public void onDateTimePicked(Calendar calendar, String dateTimeString)
                        {
                            mNeedSaveData.NextVisitDate = dateTimeString;
                            getTextView(R.id.txvNextVisitDate).setText(dateTimeString);
                        }
                    })
                            .setCalendarStringPattern("yyyy-MM-dd")
                            .setCalendarStringValue(getTextView(R.id.txvNextVisitDate).getText())
                            .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                            .show();
                }
            });
            getTextView(R.id.txvNextVisitType).setText(mNeedSaveData.SelectedNextVisitTypeValue);
            getTextView(R.id.txvNextVisitType).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Lists the key/value entries for C256. The preselection is a stub holding
                    // only the saved key, and it matches a real entry because the equals listener
                    // below compares keys only.
                    MessageUtils.showSingleChoiceListDialog(getContext(), "请选择", SCM04_LesseeKey.getKeyValueList("C256"),
                            new KeyValueEntity(mNeedSaveData.SelectedNextVisitTypeKey, null),
                            new MessageUtils.OnItemDisplayListener<KeyValueEntity>(){
                                @Override
                                public CharSequence onItemDisplay(@NonNull KeyValueEntity item)
                                {
                                    return item.getValue();
                                }
                            }, new MessageUtils.OnItemEqualsListener<KeyValueEntity>(){

                        @Override
                        public boolean equals(@NonNull KeyValueEntity obj1, @NonNull KeyValueEntity obj2)
                        {
                            return obj1.getKey().equals(obj2.getKey());
                        }
                    }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>()
                    {
                        @Override
                        public void OnSingleItemsSelected(@Nullable KeyValueEntity obj)
                        {
                            // A null selection clears both key and value; the key is what the
                            // manager persists, and the value is only what is displayed.
                            mNeedSaveData.SelectedNextVisitTypeKey = obj == null ? null : obj.getKey();
                            mNeedSaveData.SelectedNextVisitTypeValue = obj == null ? null : obj.getValue();
                            getTextView(R.id.txvNextVisitType).setText(mNeedSaveData.SelectedNextVisitTypeValue);
                        }
                    });
                }
            });
            getView(R.id.layout_remark).setVisibility(View.VISIBLE);
            getTextView(R.id.txvRemark).setText(mNeedSaveData.SelectedRemarkValue);
            getTextView(R.id.txvRemark).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Same pattern as the next-visit type, over the C257 entries, storing the
                    // remark key and its display value.
                    MessageUtils.showSingleChoiceListDialog(getContext(), "请选择", SCM04_LesseeKey.getKeyValueList("C257"),
                            new KeyValueEntity(mNeedSaveData.SelectedRemarkKey, null),
                            new MessageUtils.OnItemDisplayListener<KeyValueEntity>(){
                                @Override
                                public CharSequence onItemDisplay(@NonNull KeyValueEntity item)
                                {
                                    return item.getValue();
                                }
                            }, new MessageUtils.OnItemEqualsListener<KeyValueEntity>(){

                        @Override
                        public boolean equals(@NonNull KeyValueEntity obj1, @NonNull KeyValueEntity obj2)
                        {
                            return obj1.getKey().equals(obj2.getKey());
                        }
                    }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>()
                    {
                        @Override
                        public void OnSingleItemsSelected(@Nullable KeyValueEntity obj)
                        {
                            mNeedSaveData.SelectedRemarkKey = obj == null ? null : obj.getKey();
                            mNeedSaveData.SelectedRemarkValue = obj == null ? null : obj.getValue();
                            getTextView(R.id.txvRemark).setText(mNeedSaveData.SelectedRemarkValue);
                        }
                    });
                }
            });
        }
        return view;
    }

    @Override
    public void onPageSelected() {
        // The first tick comes 250 ms after the page becomes visible; onPageUnSelected removes it
        // and any later tick.
        handler.sendEmptyMessageDelayed(0, 250);
    }

    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        handler.removeMessages(0);
    }

    @Override
    public void onPause() {
        // Removes pending ticks before the base pause so the clock stops while paused.
        handler.removeMessages(0);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Restarts the clock 250 ms after resuming, as onPageSelected does.
        handler.sendEmptyMessageDelayed(0, 250);
        super.onResume();

    }

    @Override
    public void onSave() {
        // The note field exists only once the view has been built; before that, mNeedSaveData goes
        // to the state manager with its note unchanged.
        if(edtVisitmark != null) {
            mNeedSaveData.VisitNote = edtVisitmark.getText().toString();
            ((IFinishVisit) getActivity()).setVisitNote(edtVisitmark.getText().toString());
        }
        // Runs even when the note field does not exist yet, passing on the picker choices held in
        // mNeedSaveData.
        getStateManager().setNeedSaveData(mNeedSaveData);
    }

    @NonNull
    private FinishVisitNeedSaveData mNeedSaveData = new FinishVisitNeedSaveData();

    /**
     * Contract for the host activity; every cast of getActivity() here assumes it.
     * getVisitStartTime must return text in yyyy-MM-dd HH:mm:ss SSS, otherwise the current time is
     * used instead.
     */
    public interface IFinishVisit {
        String getVisitStartTime();
        String getVisitNote();
        void setVisitNote(String value);
    }
}
