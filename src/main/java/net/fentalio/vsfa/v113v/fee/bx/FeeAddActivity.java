/*
 * Drives an Android screen that builds one fee agreement for a customer, then writes it and its
 * detail rows to the local database and queues them for upload. The user picks fee items from a
 * tree list and fills in a count, a remark and a location for each one. The pay-type key then
 * decides the rest: with key "02" the user types an amount per item, and with key "01" the user
 * attaches products with counts beneath each item. Observable maps keyed by fee item TID hold the
 * typed values, and the amount map's observer recomputes the total, which feeds the payment plan
 * list. Start, end and first-pay dates bound how many payments may be chosen. Saving runs
 * checkIsOk, a confirmation dialog, then onSave.
 */
package net.fentalio.vsfa.v113v.fee.bx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.dewinjm.monthyearpicker.MonthYearPickerDialogFragment;
import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseAdapterEx3.ViewHolder;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.HashMapObservable;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C089;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNodeAdapter;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.OnTreeNodeClickListener;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v113v.fee.FeeInitFactory;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.MS177_FeeProductEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS70_FeeExChangeDtlEntity;
import net.fentalio.vsfa.v113v.fee.jmlyp.HandwritingActivity;

public class FeeAddActivity extends VSfaBaseActivity {
    /**
     * Tag passed to LogEx for this screen's log lines.
     */
    private static final String TAG = "FeeAddActivity";
    /**
     * Text format of the start and end fields when the lessee setting picks them by month. The
     * day-based mode uses yyyy-MM-dd instead, and getCurrentSelectedDateOfStart/End turn both
     * forms into calendars.
     */
    protected static final String PATTERN_MONTH_PICKER = "yyyy-MM";
    /**
     * Chosen fee type from the C307 key list. checkIsOk only requires it when the fee-type setting
     * is on; otherwise it may stay null and is then saved as null.
     */
    @Nullable
    protected KeyValueEntity mSelectedFeeType;
    /**
     * Chosen pay type. Key "02" makes isDuiXianCash true and shows an amount input per item, while
     * key "01" shows a product picker under each item. The constructor seeds key "01".
     */
    @Nullable
    protected KeyValueEntity mSelectedFeePayType;
    /**
     * Pay period, seeded with key "02" by the constructor. checkIsOk requires it and onSave writes
     * its key.
     */
    @Deprecated
    @Nullable
    protected KeyValueEntity mSelectedFeePayPeriod;
    /**
     * Highest payment count the count picker offers. computeDuiXianCount derives it from the start
     * and end dates and sets it to 0 when either date is missing or the end comes first.
     */
    protected int mMaxExchangeCount;
    /**
     * Chosen payment count, whose key is the count as text such as "3". It is cleared whenever it
     * exceeds mMaxExchangeCount and must be set before saving.
     */
    @Nullable
    protected KeyValueEntity mSelectedFeePayCount;
    /**
     * Level-0 tree nodes chosen in the fee item dialog, each tagged with its MS175_FeeItemEntity.
     * The tree adapter is built over this very list, so edits to it appear after
     * mAdapterFeiYongXingShi.refresh().
     */
    @NonNull
    protected final List<NLevelTreeNode> mSelectedFeeItemList = new ArrayList<NLevelTreeNode>();
    /**
     * Rows of the payment plan list. computeDuiXianList refills it with a header row first, then
     * one row per payment.
     */
    @NonNull
    protected final List<DuiXianEntity> mDuiXianPlanList = new ArrayList<DuiXianEntity>();
    /**
     * Typed amount per fee item TID, used with pay type "02". initData registers an observer on
     * it, so each change it reports recomputes the total and the plan.
     */
    @NonNull
    protected final HashMapObservable<String,String> mFeeItemIdAndAmountValueMap = new HashMapObservable<String,String>();
    /**
     * Typed count per fee item TID. Both validation and saving require a value above 0 for each
     * selected item.
     */
    @NonNull
    protected final HashMapObservable<String,String> mFeeItemIdAndCountValueMap = new HashMapObservable<String,String>();
    /**
     * Chosen location entry per fee item TID. Its value is displayed in the row, and its key is
     * saved as the detail row's place info.
     */
    @NonNull
    protected final HashMapObservable<String,KeyValueEntity> mFeeItemIdAndPositionInfoValueMap = new HashMapObservable<String,KeyValueEntity>();
    /**
     * Typed remark per fee item TID, copied into the detail row on save.
     */
    @NonNull
    protected final HashMapObservable<String,String> mFeeItemIdAndRemarkValueMap = new HashMapObservable<String,String>();
    /**
     * Typed count per fee item and product pair, keyed by getFeeItemIdWithPidKey.
     */
    @NonNull
    protected final HashMapObservable<String,String> mFeeItemIdWithPidAndCountValueMap = new HashMapObservable<String,String>();
    private final int mDuiXianProductCountDigits;

    /**
     * Builds the pair key from both TIDs joined by a bar, so item "A" with product "P" gives
     * "A|P". The same product under two items therefore keeps two separate counts.
     */
    public static String getFeeItemIdWithPidKey(MS175_FeeItemEntity ms175FeeItemEntity, MS177_FeeProductEntity ms177FeeProductEntity) {
        return ms175FeeItemEntity.getTID() + "|" + ms177FeeProductEntity.getTID();
    }

    /**
     空内容或只有一行时右对齐,否则左对齐*/
    public static void initEditTextGravityRightOnEmptyOrLineCount1GravityLeft4Else(TextView textView) {
        // The watcher is added once per view, since rebinding passes the same view again.
        if (textView.getTag(R.id.edtFeeItemRemark) == null) {
        // The keyed tag serves only as a marker. This leaves the plain tag free for the
        // TextWatcher that the adapter stores with setTag(Object) on the same remark field.
        textView.setTag(R.id.edtFeeItemRemark, Boolean.TRUE);
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that is not blank and does not fit on one line aligns left; blank or
                // single-line text aligns right.
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(textView.getText()) && textView.getLineCount() != 1) {
                    textView.setGravity(Gravity.LEFT);
                } else {
                    textView.setGravity(Gravity.RIGHT);
                }
            }
        });
        }
        // Registered on every call, unlike the watcher. Rebinding a reused view therefore
        // re-checks the gravity once its new text has been laid out, when getLineCount reflects
        // that text.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself at once, so it acts on a single layout pass only.
                textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(textView.getText()) && textView.getLineCount() != 1) {
                    textView.setGravity(Gravity.LEFT);
                } else {
                    textView.setGravity(Gravity.RIGHT);
                }
            }
        });
    }

    /**
     * Seeds defaults so that pay type and pay period are non-null before any dialog opens: period
     * key "02" and pay type key "01", which puts product pickers under each item.
     */
    public FeeAddActivity() {
        mDuiXianProductCountDigits = 0;
        mSelectedFeePayPeriod = new KeyValueEntity("02", MS174_FeeAgreementEntity.getFeePayPeriodDisplayName("02"));
        mSelectedFeePayType = new KeyValueEntity("01", C089.getName("01"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. initData registers the amount observer first, and initView then
        // inflates the layout that refreshTotalAmount writes into. restoreData and restoreView run
        // last so they see a built screen; restoreView fetches the online tips.
        super.onCreate(savedInstanceState);
        initData();
        initView();
        refreshTotalAmount();
        restoreData();
        restoreView();
    }

    @Override
    public void onBackPressed() {
        // Asks before leaving. Only the yes answer finishes the screen, so answering no keeps all
        // unsaved input.
        MessageUtils.showQuestionMessageBox(this, R.string.label_sure_back, R.string.answer_no, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * Customer id from the launching intent's "CustomerId" extra. It is used for the tips request,
     * the duplicate check and the saved agreement.
     */
    protected String getCustomerId() {
        return getIntent().getStringExtra("CustomerId");
    }

    /**
     * Customer name from the intent, filled into the title.
     */
    protected String getCustomerName() {
        return getIntent().getStringExtra("CustomerName");
    }

    /**
     * Empty hook. onCreate calls it after the first total refresh and before restoreView.
     */
    protected void restoreData() {

    }

    private void initData() {


        // Each change the amount map reports recomputes the total, which in turn rebuilds the
        // payment plan. Invalidation is routed to the same handler.
        mFeeItemIdAndAmountValueMap.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                refreshTotalAmount();
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
    }

    private void initView() {
        setContentView(R.layout.work_fee_add);

        initView_TitleBar();
        // Pre-fills the agreement number from the configured serial number. checkIsOk rejects a
        // blank one.
        getTextView(R.id.edtFeeNumber).setText(getFeeNumber());

        // The fee type row and the view just before it are shown or hidden together, according to
        // the lessee setting. checkIsOk only demands a fee type when this row is enabled.
        getView(R.id.layoutFeeType).setVisibility(CM01_LesseeCM.isEnableBXFeeType() ? View.VISIBLE : View.GONE);
        ViewUtils.getSiblingView(getView(R.id.layoutFeeType), -1).setVisibility(getView(R.id.layoutFeeType).getVisibility());
        getTextView(R.id.txvFeeType).setText(mSelectedFeeType == null ? "" : mSelectedFeeType.getValue());
        getTextView(R.id.txvFeeType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFeeTypeClick();
            }
        });

        getTextView(R.id.txvFeePayType).setText(mSelectedFeePayType == null ? "" : mSelectedFeePayType.getValue());
        getTextView(R.id.txvFeePayType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFeePayTypeClick();
            }
        });
        getTextView(R.id.txvFeePayCount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFeePayCountClick();
            }
        });

        // These run after the pickers are wired. initView_DateInput already computes the payment
        // count before the plan adapter exists, which is why computeDuiXianList null-checks
        // mAdapterDuiXianPlan.
        initView_DateInput();
        initView_ListView_FeiYongXingShi();
        initView_ListView_DuiXianPlan();
        initView_Signature();
    }

    protected boolean isDuiXianCash(){
        // True only when a pay type is chosen and its key is "02".
        return mSelectedFeePayType !=null && android.text.TextUtils.equals(mSelectedFeePayType.getKey(),"02");
    }

    private CharSequence getFeeNumber() {
        return VSfaConfig.getSerialNumber();
    }

    private String getDefaultStartDate() {
        // In month mode the default start is the current month as yyyy-MM, which
        // getCurrentSelectedDateOfStart later pins to day 1. In day mode it is today's date.
        if (CM01_LesseeCM.isEnableBXFeeStartEndDateSelectAsMonth()) {
            return VSfaInnerClock.getCurrentDateTime(PATTERN_MONTH_PICKER);
        } else {
            return VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd");
        }
    }

    private String getDefaultEndDateCalendar() {
        if (CM01_LesseeCM.isEnableBXFeeStartEndDateSelectAsMonth()) {
            // Month mode sets the day to 1 and then adds a month, so the default end is next month
            // as yyyy-MM. getCurrentSelectedDateOfEnd reads that back as the month's last day.
            Calendar ca = VSfaInnerClock.getCurrentCalendar();
            ca.set(Calendar.DATE, 1);
            ca.add(Calendar.MONTH, 1);
            return DateTimeUtils.getFormatedDateTime(PATTERN_MONTH_PICKER, ca);
        } else {
            // Day mode adds one month and then subtracts a day, so starting on the 10th gives the
            // 9th of next month.
            Calendar ca = VSfaInnerClock.getCurrentCalendar();
            ca.add(Calendar.MONTH, 1);
            ca.add(Calendar.DATE, -1);
            return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", ca);
        }
    }

    private Calendar getDefaultFirstPayDate(Calendar currentSelectedDateOfStart) {
        // Returns a new calendar one month after the given start and leaves the argument
        // untouched; a start on the 10th gives the 10th of next month. onFeeFirstPayDateClick uses
        // it as the earliest first-pay date it accepts.
        Calendar ca = VSfaInnerClock.getCurrentCalendar();
        ca.setTimeInMillis(currentSelectedDateOfStart.getTimeInMillis());
        ca.add(Calendar.MONTH, 1);
        return ca;
    }


    //region 视图初始化
    private void initView_TitleBar() {
        // z1111 is a format string that receives the customer name.
        String title = TextUtils.getString(R.string.z1111);
        title = String.format(title, getCustomerName());
        getTextView(R.id.txvTitle).setText(title);
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48), 0, ScreenUtils.dip2px(52), 0);

        // A single line, marquee ellipsis, unlimited repeats and focusability together let a long
        // title scroll instead of being cut off.
        getTextView(R.id.txvTitle).setSingleLine(true);
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);

        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getButton(R.id.BtnRRight1).setText(R.string.label_save);
        getButton(R.id.BtnRRight1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs before the confirm dialog, so a form that fails it never reaches
                // onSave.
                if(!checkIsOk()){
                    return;
                }

                new AlertDialog.Builder(mActivity).setTitle(R.string.label_save)
                        .setCancelable(true)
                        .setMessage(TextUtils.getString(R.string.f1039))
                        .setNegativeButton(R.string.answer_no, null)
                        .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                onSave();
                            }
                        })
                        .create().show();
            }
        });
        // The second title-bar button has no role on this screen.
        getButton(R.id.BtnRRight2).setVisibility(View.GONE);
    }

    private void initView_DateInput() {
        // The sign date defaults to today. Changing it recomputes the count but does not move the
        // first-pay date.
        getTextView(R.id.txvFeeSignDate).setText(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd"));
        getTextView(R.id.txvFeeSignDate).setOnClickListener(view -> {
            new DateTimePicker2(FeeAddActivity.this, (cal, strValue)
                    -> {
                ((TextView) view).setText(strValue);
                computeDuiXianCount();
            }).setCalendarStringPattern("yyyy-MM-dd")
                    .setCalendarStringValue(((TextView) view).getText())
                    .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                    .show();
        });

        // Start and end get their defaults before computeDuiXianCount runs, so the first count
        // uses both of them.
        getTextView(R.id.txvFeeStartDate).setText(getDefaultStartDate());
        getTextView(R.id.txvFeeStartDate).setOnClickListener(this::showDateTimePicker4StartDate);
        getTextView(R.id.txvFeeEndDate).setText(getDefaultEndDateCalendar());
        getTextView(R.id.txvFeeEndDate).setOnClickListener(this::showDateTimePicker4EndDate);
        computeDuiXianCount();

        // The first pay date starts one month after today, matching getDefaultFirstPayDate for a
        // start of today.
        getTextView(R.id.txvFeeFirstPayDate).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", getDefaultFirstPayDate(VSfaInnerClock.getCurrentCalendar())));
        getTextView(R.id.txvFeeFirstPayDate).setOnClickListener(view -> {
            onFeeFirstPayDateClick();
        });
    }

    private void showDateTimePicker4StartDate(View view) {
        if (CM01_LesseeCM.isEnableBXFeeStartEndDateSelectAsMonth()) {
            TextView textView = (TextView) view;
            Calendar ca = VSfaInnerClock.getCurrentCalendar();
            // Seeds the month picker from the current text. A parse failure is printed, and the
            // picker then falls back to the current month.
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(textView)) {
                try {
                    ca = DateTimeUtils.parseAsCalendar(PATTERN_MONTH_PICKER, textView.getText());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Calendar.MONTH is zero-based, which is why the listener adds 1 when writing back;
            // month index 2 becomes "-03".
            MonthYearPickerDialogFragment dialogFragment = MonthYearPickerDialogFragment.getInstance(ca.get(Calendar.MONTH), ca.get(Calendar.YEAR));
            dialogFragment.setOnDateSetListener((year, monthOfYear) -> {
                ((TextView) view).setText(String.format("%s-%02d", year, monthOfYear + 1));
                // In month mode the first pay date jumps to day 1 of the chosen start month.
                getTextView(R.id.txvFeeFirstPayDate).setText(String.format("%s-%02d-01", year, monthOfYear + 1));
                // The count is computed first; the online tips then need both dates to be present.
                computeDuiXianCount();
                refreshInfoOnline();
            });
            dialogFragment.show(getSupportFragmentManager(), null);
        } else {
            // In day mode the first pay date moves to one month after the chosen start.
            new DateTimePicker2(mActivity, (cal, strValue) -> {
                ((TextView) view).setText(strValue);
                getTextView(R.id.txvFeeFirstPayDate).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", getDefaultFirstPayDate(cal)));
                computeDuiXianCount();
                refreshInfoOnline();
            }).setCalendarStringPattern("yyyy-MM-dd")
                    .setCalendarStringValue(((TextView) view).getText())
                    .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                    .show();
        }
    }

    private void showDateTimePicker4EndDate(View view) {
        if (CM01_LesseeCM.isEnableBXFeeStartEndDateSelectAsMonth()) {
            TextView textView = (TextView) view;
            Calendar ca = VSfaInnerClock.getCurrentCalendar();
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(textView)) {
                try {
                    ca = DateTimeUtils.parseAsCalendar(PATTERN_MONTH_PICKER, textView.getText());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            MonthYearPickerDialogFragment dialogFragment = MonthYearPickerDialogFragment.getInstance(ca.get(Calendar.MONTH), ca.get(Calendar.YEAR));
            dialogFragment.setOnDateSetListener((year, monthOfYear) -> {
                ((TextView) view).setText(String.format("%s-%02d", year, monthOfYear + 1));
                // Choosing an end leaves the first pay date alone. It only refreshes the tips and
                // recomputes the allowed count, which also clears a chosen count that no longer
                // fits.
                refreshInfoOnline();
                computeDuiXianCount();
            });
            dialogFragment.show(getSupportFragmentManager(), null);
        } else {
            new DateTimePicker2(this, (cal, strValue) -> {
                ((TextView) view).setText(strValue);
                refreshInfoOnline();
                computeDuiXianCount();
            }).setCalendarStringPattern("yyyy-MM-dd")
                    .setCalendarStringValue(((TextView) view).getText())
                    .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                    .show();
        }
    }

    private void onFeeFirstPayDateClick() {
        new DateTimePicker2(FeeAddActivity.this, (cal, strValue)
                -> {
            try {
                // Without a start date there is no lower bound, so the pick is dropped, the count
                // is zeroed and a message is shown.
                Calendar startDate = getCurrentSelectedDateOfStart();
                if (startDate == null) {
                    mMaxExchangeCount = 0;
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1509));
                    return;
                }
                Calendar defaultDate = getDefaultFirstPayDate(startDate);
                // A pick earlier than start plus one month is replaced by that bound, and the user
                // is told. For example, with a start on the 10th, a pick of the 5th of next month
                // stores the 10th of next month.
                if (defaultDate.after(cal)) {
                    String defaultDateString = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", defaultDate);
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1049) + defaultDateString);
                    getTextView(R.id.txvFeeFirstPayDate).setText(defaultDateString);
                } else {
                    getTextView(R.id.txvFeeFirstPayDate).setText(strValue);
                }
                // Plan dates derive from this field, so the plan is rebuilt after every change.
                // Any exception inside is only printed.
                computeDuiXianCount();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).setCalendarStringPattern("yyyy-MM-dd")
                .setCalendarStringValue(getTextView(R.id.txvFeeFirstPayDate).getText())
                .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                .show();
    }

    /**
     选择费用形式*/
    private void initView_ListView_FeiYongXingShi() {
        // The select label opens the multi-choice dialog, and the tree below lists the chosen
        // items with their product children.
        getTextView(R.id.txvFeeSelectItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFeeSelectItemClick();
            }
        });

        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setVisibility(View.VISIBLE);
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setNoScrollable(true);
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setEmptyView(findViewById(android.R.id.empty));
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setAdapter(mAdapterFeiYongXingShi = initView_ListView_FeiYongXingShi_getAdapter());
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setOnTreeNodeClickListener(new OnTreeNodeClickListener() {
            // Node clicks are consumed without any action; row interaction goes through the child
            // views wired in convertView.
            @Override
            public boolean onTreeNodeClick(NLevelRecyclerTreeView nLevelRecyclerTreeView, NLevelTreeNode node) {
                return true;
            }
        });
    }

    private void onFeeSelectItemClick() {
        MessageUtils.showMultiChoiceListDialog(mContext,
                "选择费用形式",
                getFeeItemList(),
                mSelectedFeeItemList,
                new MessageUtils.OnItemDisplayListener<NLevelTreeNode>() {
                    @Override
                    public CharSequence onItemDisplay(@NonNull NLevelTreeNode item) {
                        MS175_FeeItemEntity feeItemEntity = (MS175_FeeItemEntity) item.getTag();
                        StringBuilder itemDisplay = new StringBuilder(feeItemEntity.getFeeItemName());
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(feeItemEntity.getFeeItemNumber())) {
                            itemDisplay.append("\n").append(feeItemEntity.getFeeItemNumber());
                        }
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(feeItemEntity.getRemark())) {
                            itemDisplay.append("\n").append(feeItemEntity.getRemark());
                        }
                        return itemDisplay.toString();
                    }
                },
                new MessageUtils.OnItemEqualsListener<NLevelTreeNode>() {
                    @Override
                    public boolean equals(@NonNull NLevelTreeNode left, @NonNull NLevelTreeNode right) {
                        // Items are matched by node ID, so preselection works even across distinct
                        // node objects.
                        return android.text.TextUtils.equals(left.getID(), right.getID());
                    }
                },
                new MessageUtils.OnMultiItemsSelectedListener<NLevelTreeNode>() {
                    @Override
                    public void OnMultiItemsSelected(@Nullable List<NLevelTreeNode> selectedFeeItemList) {
                        // The dialog's result replaces the whole selection, and a null or empty
                        // result leaves nothing selected.
                        mSelectedFeeItemList.clear();
                        if (selectedFeeItemList != null && selectedFeeItemList.size() > 0) {
                            mSelectedFeeItemList.addAll(selectedFeeItemList);
                            // With pay type "01", each chosen item is expanded and gets an empty
                            // placeholder child when it has none; that placeholder renders the
                            // add-product row.
                            if (mSelectedFeePayType != null && "01".equals(mSelectedFeePayType.getKey())) {
                                for (NLevelTreeNode parentNodeItem : selectedFeeItemList) {
                                    parentNodeItem.setIsExpanded(true);
                                    if (parentNodeItem.getChilds().size() == 0) {
                                        parentNodeItem.addChild(new NLevelTreeNode());
                                    }
                                }
                            }
                        }

                        // The list refreshes before the total so both reflect the same selection.
                        // Values typed for dropped items stay in the maps but are neither summed
                        // nor saved.
                        mAdapterFeiYongXingShi.refresh();

                        refreshTotalAmount();
                    }
                });
    }

    private NLevelTreeNodeAdapter initView_ListView_FeiYongXingShi_getAdapter() {
        // The adapter reads mSelectedFeeItemList directly and picks a layout per node through
        // getItemViewLayoutResourceId.
        return new NLevelTreeNodeAdapter(this, mSelectedFeeItemList) {
            @Override
            public void convertView(ViewHolder viewHolder, NLevelTreeNode node, @LayoutRes int layoutResourceID) {
                // Level-0 nodes are fee items, and level-1 nodes are products or the empty
                // placeholder. Any other layout throws a RuntimeException.
                if (layoutResourceID == R.layout.work_fee_add_listitem) {
                    convertView_MS175_FeeItemEntity(viewHolder, node);
                } else if (layoutResourceID == R.layout.work_fee_add_duixian_product_listitem) {
                    convertView_DuiXianProduct(viewHolder, node);
                } else if (layoutResourceID == R.layout.work_fee_add_duixian_product_empty) {
                    /**do nothing*/
                } else {
                    throw new RuntimeException();
                }
            }

            private void convertView_DuiXianProduct(ViewHolder viewHolder, NLevelTreeNode element) {
                MS177_FeeProductEntity feeProduct = (MS177_FeeProductEntity) element.getTag();
                viewHolder.getTextView(R.id.name).setText(feeProduct.getProductName());
                viewHolder.getTextView(R.id.name).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(FeeAddActivity.this.mActivity)
                                .setTitle(feeProduct.getProductName())
                                .setCancelable(true)
                                .setMessage(TextUtils.getString(R.string.f1041))
                                .setNegativeButton(R.string.label_cancel, null)
                                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        // Removes only this product node from its parent. Its
                                        // count stays in the pair map, but save walks only the
                                        // children still present.
                                        element.getParentNode().getChilds().remove(element);
                                        mAdapterFeiYongXingShi.refresh();
                                    }
                                })
                                .create().show();
                    }
                });
                // Binds the count field to the item|product key in
                // mFeeItemIdWithPidAndCountValueMap.
                initEditTextChangedListener_KeyWithMS177_Id(
                        (MS175_FeeItemEntity) element.getParentNode().getTag(),
                        feeProduct,
                        mFeeItemIdWithPidAndCountValueMap,
                        viewHolder.getEditText(R.id.edtCount));

                viewHolder.getView(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx2 editText = viewHolder.getView(R.id.edtCount);
                        // Blank or unreadable text counts as 0. The minus button stops at 0, so a
                        // field at 0 stays 0 instead of becoming -1.
                        BigDecimal value = Utils.obj2BigDecimal(viewHolder.getView(R.id.edtCount), 0.0);
                        value = value.subtract(BigDecimal.ONE);
                        if (value.doubleValue() >= 0) {
                            editText.setText(NumberUtils.getRoundPoint(value, 0));
                        }
                    }
                });
                viewHolder.getView(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx2 editText = viewHolder.getView(R.id.edtCount);
                        BigDecimal value = Utils.obj2BigDecimal(viewHolder.getView(R.id.edtCount), 0.0);
                        value = value.add(BigDecimal.ONE);
                        // Setting the text fires the bound watcher, which stores the new count in
                        // the pair map.
                        editText.setText(NumberUtils.getRoundPoint(value, 0));
                    }
                });
            }

            public void convertView_MS175_FeeItemEntity(ViewHolder viewHolder, NLevelTreeNode element) {
                MS175_FeeItemEntity data = (MS175_FeeItemEntity) element.getTag();
                viewHolder.getTextView(R.id.txvName).setText(data.getFeeItemName());
                viewHolder.getView(R.id.imgDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(FeeAddActivity.this.mActivity)
                                .setTitle(data.getFeeItemName())
                                .setCancelable(true)
                                .setMessage(TextUtils.getString(R.string.f1041))
                                .setNegativeButton(R.string.label_cancel, null)
                                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        // Removing the level-0 node drops the item from the form;
                                        // refreshTotalAmount then leaves its amount out of the
                                        // sum.
                                        mSelectedFeeItemList.remove(element);
                                        mAdapterFeiYongXingShi.refresh();
                                        refreshTotalAmount();
                                    }
                                })
                                .create().show();
                    }
                });
                viewHolder.getTextView(R.id.txvRemark).setText(String.format("%s　　%s", data.getFeeItemNumber(), data.getRemark()));
                // Shows the stored location value for this TID, or clears the field when none is
                // chosen.
                viewHolder.getTextView(R.id.txvFeeItemLocationDesc).setText(mFeeItemIdAndPositionInfoValueMap.get(data.getTID()) != null ? mFeeItemIdAndPositionInfoValueMap.get(data.getTID()).getValue() : null);
                viewHolder.getView(R.id.layout_fee_item_location_desc).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        convertView_MS175_FeeItemEntity_OnLocationDescClick(viewHolder, data);
                    }
                });
                viewHolder.getTextView(R.id.txvUnit).setText(String.format("(%s)", data.getUnit()));
                // The item's digits decide decimal places, hint and keyboard: 0 gives an
                // integer-only field, and anything above 0 allows a decimal point.
                int digists = data.getDigitsAsNumber();
                ((EditTextEx2) viewHolder.getView(R.id.edtCount)).setDecimalPlaces(digists);
                ((EditTextEx2) viewHolder.getView(R.id.edtCount)).setHint(digists == 0 ? R.string.info_kpi_input_type_hint_number : R.string.info_kpi_input_type_hint_decimal);
                ((EditTextEx2) viewHolder.getView(R.id.edtCount)).setInputType(digists == 0 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // Stored counts are re-rounded to the item's digits before binding, so the field
                // shows the value with that many places.
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mFeeItemIdAndCountValueMap.get(data.getTID()))) {
                    mFeeItemIdAndCountValueMap.put(data.getTID(), NumberUtils.getRoundPoint(mFeeItemIdAndCountValueMap.get(data.getTID()), digists));
                }
                initEditTextChangedListener_KeyWithMS175_FeeItemId(
                        data,
                        mFeeItemIdAndCountValueMap,
                        viewHolder.getView(R.id.edtCount));

                viewHolder.getView(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx2 editText = viewHolder.getView(R.id.edtCount);
                        BigDecimal value = Utils.obj2BigDecimal(viewHolder.getView(R.id.edtCount), 0.0);
                        value = value.subtract(BigDecimal.ONE);
                        if (value.doubleValue() >= 0) {
                            // Decreasing stops at 0, and the result is rounded to the item's
                            // digits like the stored value.
                            editText.setText(NumberUtils.getRoundPoint(value, digists));
                        }
                    }
                });
                viewHolder.getView(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx2 editText = viewHolder.getView(R.id.edtCount);
                        BigDecimal value = Utils.obj2BigDecimal(viewHolder.getView(R.id.edtCount), 0.0);
                        value = value.add(BigDecimal.ONE);
                        editText.setText(NumberUtils.getRoundPoint(value, digists));
                    }
                });


                // The remark field gets the gravity helper plus the same per-TID binding, writing
                // into the remark map.
                initEditTextGravityRightOnEmptyOrLineCount1GravityLeft4Else(viewHolder.getEditText(R.id.edtFeeItemRemark));
                initEditTextChangedListener_KeyWithMS175_FeeItemId(
                        data,
                        mFeeItemIdAndRemarkValueMap,
                        viewHolder.getEditText(R.id.edtFeeItemRemark));

                // Both value areas are hidden first because the row view may be reused. Only the
                // one that matches the current pay type is shown again.
                viewHolder.getView(R.id.layout_duixian_cash).setVisibility(View.GONE);
                viewHolder.getView(R.id.layout_duixian_product).setVisibility(View.GONE);
                if (mSelectedFeePayType != null) {
                    if(isDuiXianCash()){
                        viewHolder.getView(R.id.layout_duixian_cash).setVisibility(View.VISIBLE);
                        // In "02" mode the amount field writes into the amount map, whose observer
                        // then updates the total and the plan.
                        initEditTextChangedListener_KeyWithMS175_FeeItemId(
                                data,
                                mFeeItemIdAndAmountValueMap,
                                viewHolder.getView(R.id.layout_duixian_cash).findViewById(R.id.edtCount));

                        viewHolder.getView(R.id.layout_duixian_cash).findViewById(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Looks inside the amount layout, so it reads the amount field
                                // rather than the count field that shares the same id.
                                EditTextEx2 editText = viewHolder.getView(R.id.layout_duixian_cash).findViewById(R.id.edtCount);
                                BigDecimal value = Utils.obj2BigDecimal(editText, 0.0);
                                value = value.subtract(BigDecimal.ONE);
                                if (value.doubleValue() >= 0) {
                                    editText.setText(NumberUtils.getRoundPoint(value, 0));
                                }
                            }
                        });
                        viewHolder.getView(R.id.layout_duixian_cash).findViewById(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EditTextEx2 editText = viewHolder.getView(R.id.layout_duixian_cash).findViewById(R.id.edtCount);
                                BigDecimal value = Utils.obj2BigDecimal(editText, 0.0);
                                value = value.add(BigDecimal.ONE);
                                editText.setText(NumberUtils.getRoundPoint(value, 0));
                            }
                        });
                    }else if ("01".equals(mSelectedFeePayType.getKey())) {
                        // Pay type "01": tapping the add-product row opens the product picker for
                        // this item.
                        viewHolder.getView(R.id.layout_duixian_product).setVisibility(View.VISIBLE);
                        viewHolder.getView(R.id.layout_duixian_product).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                convertView_MS175_FeeItemEntity_onAddDuiXianProduct(element);
                            }
                        });
                    }else {
                        /**do nothing*/
                    }
                }
            }

            private void convertView_MS175_FeeItemEntity_onAddDuiXianProduct(NLevelTreeNode element) {
                List<NLevelTreeNode> elementChildren = element.getChilds();
                // A lone child with a null ID, such as the placeholder, counts as no current
                // choice, so the dialog opens with nothing preselected.
                if (elementChildren.size() == 1 && elementChildren.get(0).getID() == null) {
                    elementChildren = null;
                }

                MessageUtils.showMultiChoiceListDialog(
                        mContext,
                        "添加兑现物品",
                        getDuiXianProductItemList(),
                        elementChildren,
                        new MessageUtils.OnItemDisplayListener<NLevelTreeNode>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull NLevelTreeNode item) {
                                return item.getName();
                            }
                        },
                        new MessageUtils.OnItemEqualsListener<NLevelTreeNode>() {
                            @Override
                            public boolean equals(@NonNull NLevelTreeNode left, @NonNull NLevelTreeNode right) {
                                return android.text.TextUtils.equals(left.getID(), right.getID());
                            }
                        },
                        new MessageUtils.OnMultiItemsSelectedListener<NLevelTreeNode>() {
                            @Override
                            public void OnMultiItemsSelected(@Nullable List<NLevelTreeNode> selectedItemList) {
                                // Children are rebuilt from the result. Each pick is added as
                                // clone() of the cached product node rather than the shared node
                                // itself. An empty result adds a placeholder, which keeps the add
                                // row visible.
                                element.getChilds().clear();
                                if (selectedItemList != null && selectedItemList.size() > 0) {
                                    for (NLevelTreeNode selectedItem : selectedItemList) {
                                        element.addChild(selectedItem.clone());
                                    }
                                } else {
                                    element.addChild(new NLevelTreeNode());
                                }
                                element.setIsExpanded(true);
                                mAdapterFeiYongXingShi.refresh();
                            }
                        }
                );
            }

            private void initEditTextChangedListener_KeyWithMS175_FeeItemId(MS175_FeeItemEntity data, Map<String, String> idAndValueMap, EditText editView) {
                // A reused field keeps its watcher in the plain tag. The watcher is detached
                // before setText, so loading the stored value cannot be written back, possibly
                // under the previous item's TID. It is then pointed at the new item and map and
                // attached again.
                InnerTextWatcher_KeyWithMS175_FeeItemId innerTextWatcher = (InnerTextWatcher_KeyWithMS175_FeeItemId) editView.getTag();
                if (innerTextWatcher == null) {
                    innerTextWatcher = new InnerTextWatcher_KeyWithMS175_FeeItemId();
                    editView.setTag(innerTextWatcher);
                } else {
                    editView.removeTextChangedListener(innerTextWatcher);
                }
                innerTextWatcher.setMS175_FeeItemEntity(data);
                innerTextWatcher.setIdAndValueMap(idAndValueMap);

                // A missing key sets null text, which leaves the field empty.
                editView.setText(idAndValueMap.get(data.getTID()));
                editView.addTextChangedListener(innerTextWatcher);
            }

            private void initEditTextChangedListener_KeyWithMS177_Id(MS175_FeeItemEntity data1, MS177_FeeProductEntity data2, Map<String, String> idAndValueMap, EditText editView) {
                InnerTextWatcher_KeyWithMS177_Id innerTextWatcher = (InnerTextWatcher_KeyWithMS177_Id) editView.getTag();
                if (innerTextWatcher == null) {
                    innerTextWatcher = new InnerTextWatcher_KeyWithMS177_Id();
                    editView.setTag(innerTextWatcher);
                } else {
                    editView.removeTextChangedListener(innerTextWatcher);
                }
                innerTextWatcher.setMS177_FeeProductEntity(data2);
                innerTextWatcher.setMS175_FeeItemEntity(data1);
                innerTextWatcher.setIdAndValueMap(idAndValueMap);

                // The stored pair count is shown rounded to 0 places, matching the integer-only
                // plus and minus steps.
                editView.setText(NumberUtils.getRoundPoint(idAndValueMap.get(getFeeItemIdWithPidKey(innerTextWatcher.mMS175_FeeItemEntity, innerTextWatcher.mMS177_FeeProductEntity)), 0));
                editView.addTextChangedListener(innerTextWatcher);
            }


            @Override
            @LayoutRes
            protected int getItemViewLayoutResourceId(@NonNull NLevelTreeNode node) {
                switch (node.getLevel()) {
                    case 0:
                        return R.layout.work_fee_add_listitem;
                    case 1:
                        // A level-1 node without a tag is the placeholder, so it gets the empty
                        // layout.
                        if(node.getTag() == null){
                            return R.layout.work_fee_add_duixian_product_empty;
                        }else {
                            return R.layout.work_fee_add_duixian_product_listitem;
                        }
                    default:
                        throw new RuntimeException();
                }
            }

            class InnerTextWatcher_KeyWithMS175_FeeItemId implements TextWatcher {
                private Map<String, String> mIdAndValueMap;
                private MS175_FeeItemEntity mMS175_FeeItemEntity;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Stores the raw text under the item's TID, including an empty string when the
                    // field is cleared. For the amount map, this put is what triggers the total
                    // refresh.
                    mIdAndValueMap.put(mMS175_FeeItemEntity.getTID(), s.toString());
                }

                public void setIdAndValueMap(Map<String, String> idAndValueMap) {
                    mIdAndValueMap = idAndValueMap;
                }

                public void setMS175_FeeItemEntity(MS175_FeeItemEntity MS175FeeItemEntity) {
                    mMS175_FeeItemEntity = MS175FeeItemEntity;
                }
            }

            class InnerTextWatcher_KeyWithMS177_Id implements TextWatcher {
                private Map<String, String> mIdAndValueMap;
                private MS177_FeeProductEntity mMS177_FeeProductEntity;
                private MS175_FeeItemEntity mMS175_FeeItemEntity;
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Stores the raw text under the item|product key built from both entities.
                    mIdAndValueMap.put(getFeeItemIdWithPidKey(mMS175_FeeItemEntity, mMS177_FeeProductEntity),s.toString());
                }

                public void setIdAndValueMap(Map<String, String> idAndValueMap) {
                    mIdAndValueMap = idAndValueMap;
                }

                public void setMS177_FeeProductEntity(MS177_FeeProductEntity MS177FeeProductEntity) {
                    mMS177_FeeProductEntity = MS177FeeProductEntity;
                }

                public void setMS175_FeeItemEntity(MS175_FeeItemEntity MS175FeeItemEntity) {
                    mMS175_FeeItemEntity = MS175FeeItemEntity;
                }
            }
        };
    }

    private void convertView_MS175_FeeItemEntity_OnLocationDescClick(ViewHolder viewHolder, MS175_FeeItemEntity data) {
        // Location choices come from the C254 key list. When that list is empty, a message is
        // shown and no dialog opens.
        Map<String, String> items = SCM04_LesseeKey.getKeyValues("C254");
        if (items.size() == 0) {
            ToastEx.makeTextAndShowLong("SCM04.C254配置为空");
            return;
        }

        List<KeyValueEntity> items2 = new ArrayList<>();
        // Keeps only those of the item's configured keys that are non-blank and present in C254,
        // in the item's order, using the C254 value as the label.
        for (String s : data.getPlaceInfoConfig()) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(s)) {
                continue;
            }
            if (!items.containsKey(s)) {
                continue;
            }
            items2.add(new KeyValueEntity(s, items.get(s)));
        }

        KeyValueEntity selectedItem = mFeeItemIdAndPositionInfoValueMap.get(data.getTID());
        MessageUtils.showSingleChoiceListDialog(mContext,
                "选择位置描述",
                items2,
                selectedItem,
                new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity left, @NonNull KeyValueEntity right) {
                        return left.getKey().equals(right.getKey());
                    }
                },
                new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity position) {
                        // A null choice clears both the stored location and its text; otherwise
                        // both are set from the chosen entry.
                        if (position == null) {
                            mFeeItemIdAndPositionInfoValueMap.remove(data.getTID());
                            viewHolder.getTextView(R.id.txvFeeItemLocationDesc).setText(null);
                        } else {
                            mFeeItemIdAndPositionInfoValueMap.put(data.getTID(), position);
                            viewHolder.getTextView(R.id.txvFeeItemLocationDesc).setText(position.getValue());
                        }
                    }
                });
    }

    @Nullable
    protected NLevelTreeNodeAdapter mAdapterFeiYongXingShi;
    @Nullable
    protected List<NLevelTreeNode> mFeeItemEntityList;

    private void initView_ListView_DuiXianPlan() {
        getListView(R.id.lsvDuiXianPlanList).setVisibility(View.VISIBLE);
        getListView(R.id.lsvDuiXianPlanList).setEmptyView(findViewById(R.id.empty));
        getListView(R.id.lsvDuiXianPlanList).setAdapter(mAdapterDuiXianPlan = new BaseAdapterEx3<DuiXianEntity>(
                mContext, R.layout.work_fee_add_duixian_listitem, mDuiXianPlanList) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull DuiXianEntity data) {
                // A row with a null Amount is the header and shows the column labels. Data rows
                // show index, date and amount.
                if (data.Amount == null) {
                    holder.getTextView(R.id.txvIndex).setText(TextUtils.getString(R.string.z2026));
                    holder.getTextView(R.id.txvDate).setText(TextUtils.getString(R.string.z2236));
                    holder.getTextView(R.id.txvAmount).setText(TextUtils.getString(R.string.z2035));
                } else {
                    holder.getTextView(R.id.txvIndex).setText(TextUtils.valueOfNoNull(data.Index));
                    holder.getTextView(R.id.txvDate).setText(TextUtils.valueOfNoNull(data.Date));
                    holder.getTextView(R.id.txvAmount).setText(TextUtils.valueOfNoNull(data.Amount));
                }
            }
        });
    }

    @Nullable
    protected BaseAdapterEx3<DuiXianEntity> mAdapterDuiXianPlan;
    protected List<NLevelTreeNode> mMS177_FeeProductEntityList;

    /**
     * Reads the enabled products from the database; being protected, subclasses may supply another
     * list.
     */
    protected List<MS177_FeeProductEntity> getDuiXianProductItemListFromDB() {
        return new MS177_FeeProductEntity.DAO(getApplicationContext()).getEnabledList();
    }

    protected List<NLevelTreeNode> getDuiXianProductItemList() {
        // Built once and cached, with each product becoming a tree node through newTreeNode. A
        // null or empty result caches an empty list, so the database is not asked again.
        if (mMS177_FeeProductEntityList == null) {
            List<MS177_FeeProductEntity> feeProductEntityList = getDuiXianProductItemListFromDB();
            if (feeProductEntityList != null && !feeProductEntityList.isEmpty()) {
                mMS177_FeeProductEntityList = new ArrayList<NLevelTreeNode>(feeProductEntityList.size());
                for (MS177_FeeProductEntity item : feeProductEntityList) {
                    mMS177_FeeProductEntityList.add(item.newTreeNode());
                }
            } else {
                mMS177_FeeProductEntityList = new ArrayList<NLevelTreeNode>();
            }
        }
        return mMS177_FeeProductEntityList;
    }

    //endregion

    //region 数据初始化
    protected List<NLevelTreeNode> getFeeItemList() {
        // Cached after the first call, with each fee item from the DAO becoming a tree node
        // through getTreeNode. The selection dialog and mSelectedFeeItemList share these node
        // objects, so children added under a node persist while it stays cached.
        if (mFeeItemEntityList != null) {
            return mFeeItemEntityList;
        }
        List<MS175_FeeItemEntity> MS175_FeeItemEntityList = new MS175_FeeItemEntity.DAO(this).getList();
        if (MS175_FeeItemEntityList != null && MS175_FeeItemEntityList.size() > 0) {
            mFeeItemEntityList = new ArrayList<NLevelTreeNode>(MS175_FeeItemEntityList.size());
            for (MS175_FeeItemEntity item : MS175_FeeItemEntityList) {
                mFeeItemEntityList.add(item.getTreeNode());
            }
        } else {
            mFeeItemEntityList = new ArrayList<NLevelTreeNode>();
        }
        return mFeeItemEntityList;
    }

    protected void restoreView() {
        refreshInfoOnline();
    }
    protected void refreshInfoOnline(){
        try {
            // The tips and the view before them are hidden on every call. They are shown again
            // only after a non-blank response.
            getView(R.id.txvTips).setVisibility(View.GONE);
            ViewUtils.getSiblingView(getView(R.id.txvTips), -1).setVisibility(View.GONE);
            // Stops here when the online help setting is off or when either date is missing.
            if (!CM01_LesseeCM.isEnableBXFeeShowHelpOnline()) {
                return;
            }
            if(getCurrentSelectedDateOfStart()==null||getCurrentSelectedDateOfEnd()==null){
                return;
            }

            AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse> apiBuilder = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>();
            apiBuilder.setActionName("FeeActivity.Activity.GetExecStandard");
            // DB dates look like yyyy-MM-dd HH:mm:ss SSS, so the first 10 characters keep just the
            // date.
            apiBuilder.addRequestParams("StartDate", getDBDateOfStart().substring(0, 10));
            apiBuilder.addRequestParams("EndDate", getDBDateOfEnd().substring(0, 10));
            apiBuilder.addRequestParams("CustomerId", getCustomerId());
            apiBuilder.setOnError(error -> {
                MessageUtils.showOkMessageBox(mContext, "", error.getMessage());
            });
            apiBuilder.setOnSuccess(r -> {
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(r.getDisplayText())) {
                    getView(R.id.txvTips).setVisibility(View.VISIBLE);
                    ViewUtils.getSiblingView(getView(R.id.txvTips), -1).setVisibility(View.VISIBLE);
                    getTextView(R.id.txvTips).setText(r.getDisplayText());
                }
            });

            // The request runs asynchronously with a progress dialog. Request errors open a
            // message box, while exceptions thrown while building the request are only logged.
            apiBuilder.requestAsyncWithDialog(mContext, ApiResponse.class);
        } catch (Exception e) {
            LogEx.e(TAG, "", e);
        }
    }
    public static class ExecutiveStandard{
        public String ExecutiveStandard;
    }
    public static class ApiResponse extends AsyncBaseEntity<ApiResponse> {
        public List<ExecutiveStandard> ExecStandardList;

        private StringBuilder info;
        @Nullable
        public CharSequence getDisplayText() {
            // Joins the ExecutiveStandard of each entry in the inherited Data's list with
            // newlines, so two entries give "first\nsecond". The text is built once and cached in
            // info, and null is returned when the list is missing or empty.
            if(info==null&&Data!=null&&Data.ExecStandardList!=null&&Data.ExecStandardList.size()>0){
                info = new StringBuilder();
                for (ExecutiveStandard x : Data.ExecStandardList) {
                    if(info.length()>0){
                        info.append('\n');
                    }
                    info.append(x.ExecutiveStandard);
                }
            }
            return info;
        }
    }
    //endregion


    //region 事件处理
    @Deprecated
    private void onFeePayPeriodClick() {
        // Offers period keys "01" and "02". Key "01" fixes the count at one, disables the count
        // picker and removes its arrow. Key "02" clears the count and enables the picker again.
        // Both rebuild the plan.
        List<KeyValueEntity> items = new ArrayList<>();
        items.add(new KeyValueEntity("01", MS174_FeeAgreementEntity.getFeePayPeriodDisplayName("01")));
        items.add(new KeyValueEntity("02", MS174_FeeAgreementEntity.getFeePayPeriodDisplayName("02")));
        MessageUtils.showSingleChoiceListDialog(mContext,
                "兑现期次",
                items,
                mSelectedFeePayPeriod,
                new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity left, @NonNull KeyValueEntity right) {
                        return left.getKey().equals(right.getKey());
                    }
                },
                new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity feePayPeriod) {
                        mSelectedFeePayPeriod = feePayPeriod;
                        getTextView(R.id.txvFeePayPeriod).setText(mSelectedFeePayPeriod == null ? "" : mSelectedFeePayPeriod.getValue());
                        if (mSelectedFeePayPeriod == null) {
                            return;
                        }
                        switch (mSelectedFeePayPeriod.getKey()) {
                            case "01":
                                mSelectedFeePayCount = new KeyValueEntity("1", "1" + TextUtils.getString(R.string.label_ci));
                                computeDuiXianList();
                                getTextView(R.id.txvFeePayCount).setText(mSelectedFeePayCount == null ? "" : mSelectedFeePayCount.getValue());
                                getTextView(R.id.txvFeePayCount).setEnabled(false);
                                getTextView(R.id.txvFeePayCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                break;
                            case "02":
                                mSelectedFeePayCount = null;
                                computeDuiXianList();
                                getTextView(R.id.txvFeePayCount).setText(mSelectedFeePayCount == null ? "" : mSelectedFeePayCount.getValue());
                                getTextView(R.id.txvFeePayCount).setEnabled(true);
                                getTextView(R.id.txvFeePayCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    private void onFeePayTypeClick() {
        // Offers pay types "01" and "02", labelled through C089 and matched by key.
        List<KeyValueEntity> items = new ArrayList<>();
        items.add(new KeyValueEntity("01", C089.getName("01")));
        items.add(new KeyValueEntity("02", C089.getName("02")));
        MessageUtils.showSingleChoiceListDialog(mContext,
                "兑现方式",
                items,
                mSelectedFeePayType,
                new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity left, @NonNull KeyValueEntity right) {
                        return left.getKey().equals(right.getKey());
                    }
                },
                new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity feePayType) {
                        mSelectedFeePayType = feePayType;
                        getTextView(R.id.txvFeePayType).setText(mSelectedFeePayType == null ? "" : mSelectedFeePayType.getValue());
                        // The summary row and its line are hidden first and shown again only for
                        // the "02" type.
                        getView(R.id.bottomLine).setVisibility(View.GONE);
                        getView(R.id.linearLayoutTongJi).setVisibility(View.GONE);
                        if(isDuiXianCash()){
                            getView(R.id.bottomLine).setVisibility(View.VISIBLE);
                            getView(R.id.linearLayoutTongJi).setVisibility(View.VISIBLE);

                            // Switching to "02" collapses each item and drops its product
                            // children. Their typed counts stay in the pair map but are no longer
                            // saved.
                            for(NLevelTreeNode parentNodeItem:mSelectedFeeItemList){
                                parentNodeItem.setIsExpanded(false);
                                parentNodeItem.getChilds().clear();
                            }
                        } else{
                            // Any other type gives each childless item an expanded placeholder
                            // child and clears all typed amounts; refreshTotalAmount then shows 0.
                            for (NLevelTreeNode parentNodeItem : mSelectedFeeItemList) {
                                if (parentNodeItem.getChilds().size() == 0) {
                                    parentNodeItem.setIsExpanded(true);
                                    parentNodeItem.addChild(new NLevelTreeNode());
                                }
                            }
                            mFeeItemIdAndAmountValueMap.clear();
                            refreshTotalAmount();
                        }
                        // One refresh covers both branches, since both change the nodes and the
                        // row layouts.
                        mAdapterFeiYongXingShi.refresh();
                    }
                });
    }

    private void onFeePayCountClick() {
        List<KeyValueEntity> items = new ArrayList<>();
        // Offers counts from 1 up to mMaxExchangeCount; with a maximum of 0 the dialog has no
        // entries.
        for (int i = 1; i <= mMaxExchangeCount; i++) {
            items.add(new KeyValueEntity("" + i, i + TextUtils.getString(R.string.label_ci)));
        }
        MessageUtils.showSingleChoiceListDialog(mContext,
                "兑现次数",
                items,
                mSelectedFeePayCount,
                new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity left, @NonNull KeyValueEntity right) {
                        return left.getKey().equals(right.getKey());
                    }
                },
                new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity feePayCount) {
                        // The plan is rebuilt before the label changes, so it uses the new count.
                        mSelectedFeePayCount = feePayCount;
                        computeDuiXianList();
                        getTextView(R.id.txvFeePayCount).setText(mSelectedFeePayCount == null ? "" : mSelectedFeePayCount.getValue());
                    }
                });
    }

    private void onFeeTypeClick() {
        // Fee types come from the C307 key list and are matched by key.
        List<KeyValueEntity> items = SCM04_LesseeKey.getKeyValueEntityList("C307");
        MessageUtils.showSingleChoiceListDialog(mContext,
                "陈列类型",
                items,
                mSelectedFeeType,
                (left, right) -> left.getKey().equals(right.getKey()),
                (feeType) -> {
                    mSelectedFeeType = feeType;
                    getTextView(R.id.txvFeeType).setText(mSelectedFeeType == null ? "" : mSelectedFeeType.getValue());
                });
    }

    protected void computeDuiXianList() {
        try{
            // No count or no first pay date means no plan rows. The finally block still refreshes
            // the adapter, so the list empties on screen.
            if(mSelectedFeePayCount==null||TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeFirstPayDate).getText())){
                mDuiXianPlanList.clear();
                return;
            }
            // A count key that is not a number reads as 0, which also empties the plan.
            BigDecimal feePayCount = Utils.obj2BigDecimal(mSelectedFeePayCount.getKey(), 0.0);
            if (feePayCount.intValue() == 0) {
                mDuiXianPlanList.clear();
                return;
            }
            mDuiXianPlanList.clear();
            // A leading row with all fields unset is the header that the adapter renders as
            // labels.
            mDuiXianPlanList.add(new DuiXianEntity());
            // The total is read back from the text that refreshTotalAmount sets, not from the
            // maps, so that text must be current before this runs.
            BigDecimal totalAmount = Utils.obj2BigDecimal(getTextView(R.id.txvTotalAmount).getText(), 0.0);
            // Each payment gets the total divided by the count, rounded down to whole units; a
            // total of 100 over 3 payments gives 33.
            BigDecimal avgAmount = totalAmount.divide(feePayCount, 0, BigDecimal.ROUND_DOWN);
            for (int i = 1; i <= feePayCount.intValue(); i++) {
                DuiXianEntity item = new DuiXianEntity();
                item.Index = i;
                item.Date = computeDuiXianList_getDuiXianDateByIndex(i);
                item.Amount = computeDuiXianList_getAmountByIndex(totalAmount, avgAmount, feePayCount, i == feePayCount.intValue());
                mDuiXianPlanList.add(item);
            }
        }finally {
            // The adapter can still be null while initView_DateInput runs, before the plan list is
            // created.
            if (mAdapterDuiXianPlan != null) mAdapterDuiXianPlan.refresh();
        }
    }

    @NonNull
    private String computeDuiXianList_getAmountByIndex(BigDecimal totalAmount, BigDecimal avgAmount, BigDecimal feePayCount, boolean isLastIndex) {
        // Payments before the last get the average, and the last gets the average plus the
        // remainder. A total of 100 over 3 gives 33, 33 and 34, so the rows add up to the total.
        if (!isLastIndex) {
            return NumberUtils.getInt(avgAmount);
        } else {
            BigDecimal rest = totalAmount.subtract(avgAmount.multiply(feePayCount));
            if (rest.doubleValue() == 0) {
                return NumberUtils.getInt(avgAmount);
            } else {
                return NumberUtils.getInt(avgAmount.add(rest));
            }
        }
    }

    @NonNull
    private String computeDuiXianList_getDuiXianDateByIndex(int i) {
        // The first payment uses the field text as it is. Later payments parse its DB form and add
        // i-1 months, so the third payment falls two months after the first. A parse failure is
        // logged and gives an empty date.
        if (i == 1) {
            return getTextView(R.id.txvFeeFirstPayDate).getText().toString();
        } else {
            try {
                Calendar feeFirstPayDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", getDBDate(R.id.txvFeeFirstPayDate));
                feeFirstPayDate.add(Calendar.MONTH, i - 1);
                return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", feeFirstPayDate);
            } catch (Exception e) {
                LogEx.e(TAG, e);
                return "";
            }
        }
    }

    protected void computeDuiXianCount() {
        try {
            Calendar startDate = getCurrentSelectedDateOfStart();
            Calendar endDate = getCurrentSelectedDateOfEnd();
            if (startDate == null || endDate == null) {
                mMaxExchangeCount = 0;
                return;
            }
            // An end before the start clears the end field, shows a message and zeroes the count.
            if (endDate.before(startDate)) {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1452));
                getTextView(R.id.txvFeeEndDate).setText(null);
                mMaxExchangeCount = 0;
                return;
            }

            int startYear = startDate.get(Calendar.YEAR);
            int startMonth = startDate.get(Calendar.MONTH);
            int startDayOfMonth = startDate.get(Calendar.DAY_OF_MONTH);
            int endYear = endDate.get(Calendar.YEAR);
            int endMonth = endDate.get(Calendar.MONTH);
            int endDayOfMonth = endDate.get(Calendar.DAY_OF_MONTH);
            // Counts whole calendar months between the two dates, ignoring days. Start month index
            // 10 of one year and month 1 of the next give 1 - 10 + 12 = 3.
            int diff = endMonth - startMonth + (endYear - startYear) * 12;
            // A start on day 1 lets a fully covered final month count. Starting on the 1st of
            // month M and ending on the last day of M+2 gives diff 2 plus 1, so 3; ending on any
            // earlier day gives 2.
            if (startDayOfMonth == 1) {
                if (endDayOfMonth == endDate.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    mMaxExchangeCount = diff + 1;
                } else {
                    mMaxExchangeCount = diff;
                }
            } else {
                // Otherwise the anchor is the day before the start day in the end month, or that
                // month's last day when the month is shorter. For a start on the 15th and an end
                // on the 14th three months later, the anchor is the 14th and the count is 3; an
                // end on the 13th gives 2.
                int day = endDate.getActualMaximum(Calendar.DAY_OF_MONTH);
                Calendar ca = VSfaInnerClock.getCurrentCalendar();
                if (day >= startDayOfMonth) {
                    ca.setTimeInMillis(endDate.getTimeInMillis());
                    ca.set(Calendar.DATE, startDayOfMonth - 1);
                } else {
                    ca.setTimeInMillis(endDate.getTimeInMillis());
                    ca.set(Calendar.DATE, day);
                }
                if (endDate.compareTo(ca) >= 0) {
                    mMaxExchangeCount = diff;
                } else {
                    mMaxExchangeCount = diff - 1;
                }
            }
        } catch (Exception e) {
            LogEx.e(TAG, e);
        } finally {
            // Whatever happened above, a chosen count above the new maximum is cleared and the
            // plan is rebuilt. A count key that is not a number reads as 0 and is kept.
            if (mSelectedFeePayCount != null && Utils.obj2int(mSelectedFeePayCount.getKey(), 0) > mMaxExchangeCount) {
                mSelectedFeePayCount = null;
                getTextView(R.id.txvFeePayCount).setText(mSelectedFeePayCount == null ? "" : mSelectedFeePayCount.getValue());
            }
            computeDuiXianList();
        }
    }

    private void refreshTotalAmount() {
        // Sums the amounts of the currently selected items only, with blank or unreadable values
        // counting as 0. The sum is shown as an integer and the plan is rebuilt from it.
        BigDecimal result = BigDecimal.ZERO;
        for (NLevelTreeNode parentNodeItem : mSelectedFeeItemList) {
            MS175_FeeItemEntity data = (MS175_FeeItemEntity) parentNodeItem.getTag();
            result = result.add(Utils.obj2BigDecimal(mFeeItemIdAndAmountValueMap.get(data.getTID()), 0.0));
        }
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getInt(result));
        computeDuiXianList();
    }

    private MS174_FeeAgreementEntity onSave_getMS174_FeeAgreementEntity() throws ParseException {
        MS174_FeeAgreementEntity entity = new MS174_FeeAgreementEntity();
        // Fresh random TID; every detail row and upload task points at it.
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setIsDelete("0");
        // Account and person fields, including the maker's, come from the last login entity.
        entity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        entity.setMakerAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        entity.setMakerPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        entity.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        entity.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        entity.setCustomerID(getCustomerId());
        entity.setFeeStatus("01");
        entity.setFeeNumber(TextUtils.valueOfNoNull(getTextView(R.id.edtFeeNumber).getText()));
        // Dates are stored in DB form. Start and end follow month mode, where they become day 1
        // and the month's last day.
        entity.setSingDate(getDBDate(R.id.txvFeeSignDate));
        entity.setStartDate(getDBDateOfStart());
        entity.setEndDate(getDBDateOfEnd());
        entity.setFirstExChangeDate(getDBDate(R.id.txvFeeFirstPayDate));
        entity.setFeeType(mSelectedFeeType != null ? mSelectedFeeType.getKey() : null);
        // Pay type, period and count must be non-null here; checkIsOk rejects a null in any of
        // them before the confirm dialog can reach onSave.
        entity.setPayType(mSelectedFeePayType.getKey());
        entity.setPayPeriod(mSelectedFeePayPeriod.getKey());
        entity.setFeeExChangeCount(mSelectedFeePayCount.getKey());
        // The signature path is stored relative to the image folder by cutting that folder prefix
        // out of the absolute path.
        entity.setCusBossSignature(mHandwritingImagePath == null ? null : mHandwritingImagePath.replace(VSfaConfig.getImageSDFolderPath(), ""));
        entity.setAmount(TextUtils.valueOfNoNull(getTextView(R.id.txvTotalAmount).getText()));
        entity.setSingleAmount(null);
        entity.setActivityName(TextUtils.valueOfNoNull(getTextView(R.id.edtFeeName).getText()));
        entity.setRemark(TextUtils.valueOfNoNull(getTextView(R.id.edtRemark).getText()));
        entity.setTargetSocre(null);
        entity.setFeeLevelID(null);
        entity.setFeePaymentConfigID(null);
        entity.setFactEndDate(null);
        entity.setFactTargetSocre(null);
        return entity;
    }

    private void onSave_getTs68_Ts70_List(MS174_FeeAgreementEntity fee, List<TS68_FeeAgreementDtlEntity> outTs68_FeeAgreementDtlEntityList, List<TS70_FeeExChangeDtlEntity> outTS70_FeeExChangeDtlEntityList) {
        // Walks the selected items once and fills both output lists, so the TS70 product rows and
        // the TS68 item rows share the agreement TID.
        boolean isDuiXianCash = isDuiXianCash();
        for (NLevelTreeNode parentNodeItem : mSelectedFeeItemList) {
            MS175_FeeItemEntity data = (MS175_FeeItemEntity) parentNodeItem.getTag();
            String feeItemId = data.getTID();
            // Items with a count of 0 or below, including blank counts, produce no rows.
            if (Utils.obj2double(mFeeItemIdAndCountValueMap.get(feeItemId), 0.0) <= 0) {
                continue;
            }
            // In "02" mode an item also needs a positive amount. Otherwise it needs at least one
            // tagged product child with a positive pair count.
            if (isDuiXianCash) {
                if (Utils.obj2double(mFeeItemIdAndAmountValueMap.get(feeItemId), 0.0) <= 0) {
                    continue;
                }
            } else {
                if(parentNodeItem.getChilds().isEmpty()){
                    continue;
                }
                boolean isHadItemValidat = false;
                for (NLevelTreeNode childNodeItem:parentNodeItem.getChilds()) {
                    if(childNodeItem.getTag()==null){
                        continue;
                    }
                    MS177_FeeProductEntity feeProductEntity = (MS177_FeeProductEntity) childNodeItem.getTag();
                    // Products with no positive count are skipped individually, so the item can
                    // still produce a row through its other products.
                    if(Utils.obj2double(mFeeItemIdWithPidAndCountValueMap.get(getFeeItemIdWithPidKey(data,feeProductEntity)), 0.0) <= 0) {
                        continue;
                    }
                    TS70_FeeExChangeDtlEntity ts70 = new TS70_FeeExChangeDtlEntity();
                    ts70.setTID(RandomUtils.getRrandomUUID());
                    ts70.setIsDelete("0");
                    ts70.setFeeAgreementID(fee.getTID());
                    ts70.setFeeItemID(data.getTID());
                    ts70.setFeeProductID(feeProductEntity.getTID());
                    ts70.setProductName(feeProductEntity.getProductName());
                    ts70.setPrice(NumberFormatUtils.getPrice(feeProductEntity.getPrice()));
                    ts70.setCount(mFeeItemIdWithPidAndCountValueMap.get(getFeeItemIdWithPidKey(data,feeProductEntity)));
                    // The row amount is price times count; a price of 2.50 and a count of 4 give
                    // 10.00 before getPrice formats it.
                    ts70.setAmount(NumberFormatUtils.getPrice(Utils.obj2BigDecimal(ts70.getPrice(), 0.0).multiply(Utils.obj2BigDecimal(ts70.getCount(), 0.0))));
                    ts70.setMonthID(null);
                    outTS70_FeeExChangeDtlEntityList.add(ts70);
                    isHadItemValidat = true;
                }

                // An item whose products all lack a count produces no TS68 row; no TS70 rows were
                // added for it either.
                if(!isHadItemValidat){
                    continue;
                }
            }

            TS68_FeeAgreementDtlEntity item = new TS68_FeeAgreementDtlEntity();
            item.setTID(RandomUtils.getRrandomUUID());
            item.setIsDelete("0");
            item.setFeeAgreementID(fee.getTID());
            item.setFeeItemID(feeItemId);
            item.setCount(mFeeItemIdAndCountValueMap.get(feeItemId));
            item.setPlaceInfo(mFeeItemIdAndPositionInfoValueMap.get(feeItemId) != null ? mFeeItemIdAndPositionInfoValueMap.get(feeItemId).getKey() : "");
            item.setRemark(mFeeItemIdAndRemarkValueMap.get(feeItemId));
            // The amount is the typed value in "02" mode and "0" otherwise, where the product rows
            // carry the values.
            item.setAmount(isDuiXianCash ? mFeeItemIdAndAmountValueMap.get(feeItemId) : "0");
            item.setUnitScore(null);
            item.setTargetSocre(null);
            item.setIsUnqualified(null);
            item.setSingleAmount(null);
            outTs68_FeeAgreementDtlEntityList.add(item);
        }
    }

    private String getDBDate(int viewId) throws ParseException {
        // Reads a yyyy-MM-dd field and rewrites it as yyyy-MM-dd HH:mm:ss SSS. A blank or
        // malformed field throws ParseException to the caller.
        Date date = DateTimeUtils.parse("yyyy-MM-dd", getTextView(viewId).getText());
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", date);
    }

    @NonNull
    private String getDBDateOfStart() throws ParseException {
        Calendar c = getCurrentSelectedDateOfStart();
        // Returns an empty string when no start is set.
        if (c == null) return "";
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", c);
    }

    @NonNull
    private String getDBDateOfEnd() throws ParseException {
        Calendar c = getCurrentSelectedDateOfEnd();
        if (c == null) return "";
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", c);
    }

    private Calendar getCurrentSelectedDateOfEnd() throws ParseException {
        // Returns null when the end field is blank. Month mode returns the month's last day; day
        // mode converts the text through its DB form and VSfaInnerClock.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeEndDate))) {
            return null;
        }
        if (CM01_LesseeCM.isEnableBXFeeStartEndDateSelectAsMonth()) {
            Calendar ca = DateTimeUtils.parseAsCalendar(PATTERN_MONTH_PICKER, getTextView(R.id.txvFeeEndDate).getText());
            ca.set(Calendar.DATE, ca.getActualMaximum(Calendar.DATE));
            return ca;
        }
        Calendar result = VSfaInnerClock.getCurrentCalendar();
        result.setTime(VSfaInnerClock.parseDBDateTimeAsDate(getDBDate(R.id.txvFeeEndDate)));
        return result;
    }

    @Nullable
    private Calendar getCurrentSelectedDateOfStart() throws ParseException {
        // Returns null when the start field is blank, and month mode pins the month to day 1.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeStartDate))) {
            return null;
        }
        if (CM01_LesseeCM.isEnableBXFeeStartEndDateSelectAsMonth()) {
            Calendar ca = DateTimeUtils.parseAsCalendar(PATTERN_MONTH_PICKER, getTextView(R.id.txvFeeStartDate).getText());
            ca.set(Calendar.DATE, 1);
            return ca;
        }
        Calendar startDate = VSfaInnerClock.getCurrentCalendar();
        startDate.setTime(VSfaInnerClock.parseDBDateTimeAsDate(getDBDate(R.id.txvFeeStartDate)));
        return startDate;
    }

    protected void onSave() {
        // A second confirm that arrives while the screen is already closing is dropped with a
        // warning. isDestroyed is only queried on API levels that have it.
        if (isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())) {
            LogEx.w(TAG, "检测到Activity正在销毁或已经销毁,所以放弃保存,按经验大概率是触发了重复保存!", "finishing=", isFinishing(), "destroyed=", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()));
            return;
        }

        try {
            // All rows are built before anything is written, so a parse failure here saves
            // nothing.
            MS174_FeeAgreementEntity fee = onSave_getMS174_FeeAgreementEntity();
            List<TS68_FeeAgreementDtlEntity> ts68List = new ArrayList<>();
            List<TS70_FeeExChangeDtlEntity> ts70List = new ArrayList<>();
            onSave_getTs68_Ts70_List(fee, ts68List, ts70List);
            // Each table is saved and then queued for upload under the agreement TID, header
            // first, then the TS68 and TS70 lists. A single upload service start covers all three.
            new MS174_FeeAgreementEntity.DAO(this).save(fee);
            SyncTaskManager.createUploadData(this, fee.getTID(), "MS174_FeeAgreement", fee.getTID());
            new TS68_FeeAgreementDtlEntity.DAO(this).save(ts68List);
            SyncTaskManager.createUploadData(this, fee.getTID(), "TS68_FeeAgreementDtl", "TID", ts68List);
            new TS70_FeeExChangeDtlEntity.DAO(this).save(ts70List);
            SyncTaskManager.createUploadData(this, fee.getTID(), "TS70_FeeExChangeDtl", "TID", ts70List);
            SyncService.startUploadDataService(mContext, "FeeAgreement", fee.getTID());
            // The signature image is queued only when the handwriting setting is on and a path was
            // stored.
            if (CM01_LesseeCM.isNeedShowHandwritingAtFee() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(fee.getCusBossSignature())) {
                SyncTaskManager.createUploadImage(fee.getTID(), fee.getCusBossSignature());
                SyncService.startUploadImageService(mContext, "FeeAgreementPhoto", fee.getTID());
            }
            ToastEx.showLong(TextUtils.getString(R.string.info_work_save_finished));
            // RESULT_OK tells the caller a record was added. The screen then closes and the view
            // screen opens for the new TID.
            setResult(Activity.RESULT_OK);
            finish();
            FeeInitFactory.startViewActivity(mContext, null, fee.getTID());
        } catch (Exception e) {
            LogEx.e(TAG, "onSave", e);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1017), TextUtils.getString(R.string.h1178) + e.getMessage(), false);
        }
    }

    //endregion

    //region 手写

    protected String mHandwritingImagePath;

    private void initView_Signature() {
        // The signature area appears only when the handwriting setting is on, and in that case
        // checkIsOk requires a signature.
        getView(R.id.layoutSignature).setVisibility(CM01_LesseeCM.isNeedShowHandwritingAtFee() ? View.VISIBLE : View.GONE);
        getView(R.id.layoutSignature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeeAddActivity.this.startActivityForResult(new Intent(mContext, HandwritingActivity.class), new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        // A cancelled or empty result keeps any earlier signature path and image.
                        if (resultCode == Activity.RESULT_OK && data != null) {
                            String absolutePath = data.getStringExtra("HandwritingImageAbsolutePath");
                            mHandwritingImagePath = absolutePath;
                            ImageUtils.setImageViewBitmap(getImageView(R.id.imgSignature), absolutePath);
                        }
                    }
                });
            }
        });
    }
    //endregion

    //region 验证

    static class DuiXianEntity {
        /**
         * Payment plan row: Index counts from 1, and Date and Amount are display text. The header
         * row leaves Amount null.
         */
        int Index;
        String Date;
        String Amount;
    }

    private boolean CheckFeeItemIsValid() throws ParseException {
        boolean duiXianCash = isDuiXianCash();
        boolean hasItem = false;
        for (NLevelTreeNode parentNodeItem : mSelectedFeeItemList) {
            MS175_FeeItemEntity data = (MS175_FeeItemEntity) parentNodeItem.getTag();
            // Rejects an item that the DAO reports as already present for this customer within the
            // chosen start and end dates.
            if (isHadTheSameItemInValidDate(
                    getCustomerId(),
                    data,
                    getDBDateOfStart(),
                    getDBDateOfEnd())) {
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1005), data.getFeeItemName()));
                return false;
            }
            String feeItemId = data.getTID();
            // These are the same rules onSave_getTs68_Ts70_List uses to skip items. Here the first
            // failing item stops validation with a message that names it.
            if (Utils.obj2double(mFeeItemIdAndCountValueMap.get(feeItemId), 0.0) <= 0) {
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1006), data.getFeeItemName()));
                return false;
            } else if (duiXianCash) {
                if (Utils.obj2double(mFeeItemIdAndAmountValueMap.get(feeItemId), 0.0) <= 0) {
                    ToastEx.showLong(String.format(TextUtils.getString(R.string.p1004), data.getFeeItemName()));
                    return false;
                }
            } else {
                // Placeholder children have no tag and do not count as products, and every tagged
                // product needs a positive count.
                if(parentNodeItem.getChilds().isEmpty()){
                    ToastEx.showLong(String.format(TextUtils.getString(R.string.p1002), data.getFeeItemName()));
                    return false;
                }
                boolean hasProduct = false;
                for (NLevelTreeNode childNodeItem:parentNodeItem.getChilds()) {
                    if(childNodeItem.getTag()==null){
                        continue;
                    }
                    MS177_FeeProductEntity feeProductEntity = (MS177_FeeProductEntity) childNodeItem.getTag();
                    if (Utils.obj2double(mFeeItemIdWithPidAndCountValueMap.get(getFeeItemIdWithPidKey(data,feeProductEntity)), 0.0) <= 0) {
                        ToastEx.showLong(String.format(TextUtils.getString(R.string.p1003), data.getFeeItemName() ,feeProductEntity.getProductName()));
                        return false;
                    }
                    hasProduct = true;
                }

                if(!hasProduct){
                    ToastEx.showLong(String.format(TextUtils.getString(R.string.p1002), data.getFeeItemName()));
                    return false;
                }
            }
            hasItem = true;
        }
        // At least one selected item is required.
        if(!hasItem){
            ToastEx.showLong(TextUtils.getString(R.string.p1600));
            return false;
        }
        return true;
    }

    protected boolean isHadTheSameItemInValidDate(String customerId, MS175_FeeItemEntity feeItemEntity, String startDate, String endDate) {
        // Delegates to the DAO's static check with a null final argument. Being protected,
        // subclasses may change the check.
        return MS175_FeeItemEntity.DAO.isHadTheSameItemInValidDate(customerId,feeItemEntity,startDate,endDate,null);
    }

    protected boolean checkIsOk() {
        try {
            // Checks run in this order, and the first failure shows its own message. The fee type
            // is only required when its row is enabled.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtFeeNumber).getText())){
                ToastEx.showLong(TextUtils.getString(R.string.p1122));
                return false;
            }else if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeSignDate).getText())){
                ToastEx.showLong(TextUtils.getString(R.string.p1447));
                return false;
            }else if(getCurrentSelectedDateOfStart()==null){
                ToastEx.showLong(TextUtils.getString(R.string.p1230));
                return false;
            }else if(getCurrentSelectedDateOfEnd()==null){
                ToastEx.showLong(TextUtils.getString(R.string.p1455));
                return false;
            }else if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeFirstPayDate).getText())){
                ToastEx.showLong(TextUtils.getString(R.string.p1646));
                return false;
            }else if(CM01_LesseeCM.isEnableBXFeeType() && mSelectedFeeType==null){
                ToastEx.showLong(TextUtils.getString(R.string.p1634));
                return false;
            }else if(mSelectedFeePayType==null){
                ToastEx.showLong(TextUtils.getString(R.string.p1099));
                return false;
            }else if(mSelectedFeePayPeriod==null){
                ToastEx.showLong(TextUtils.getString(R.string.p1101));
                return false;
            }else if(mSelectedFeePayCount==null){
                ToastEx.showLong(TextUtils.getString(R.string.p1102));
                return false;
            }else if(!CheckFeeItemIsValid()){
                return false;
            }else if(CM01_LesseeCM.isNeedShowHandwritingAtFee() && TextUtils.isEmptyOrOnlyWhiteSpace(mHandwritingImagePath)){
                ToastEx.showLong(TextUtils.getString(R.string.p1524));
                return false;
            }else {
                return true;
            }
        } catch (Exception ex) {
            // Date parsing above can throw. The error is logged and shown, and the save is
            // blocked.
            LogEx.e(TAG, "checkIsOk", ex);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1108), TextUtils.getString(R.string.h1178) + ex.getMessage(), false);
            return false;
        }
    }
    //endregion
}
