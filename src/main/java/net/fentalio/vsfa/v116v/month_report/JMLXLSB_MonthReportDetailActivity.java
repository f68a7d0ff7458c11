/*
 * Shows one monthly payment record in detail: its month label and total, a per-fee-type breakdown,
 * and that month's daily sale records, with buttons to open an appeal or confirm receipt. The
 * record's TID arrives as an intent extra, getMs285Entity loads and caches the record on first
 * use, and the other getters read through it. onCreate fills both lists once, while onResumeNow
 * re-reads the record's ConfirmStatus on each resume to hide or relabel the two buttons.
 * Confirming goes through a question dialog and the web API, and only the API's completion
 * callback sets RESULT_OK and closes the screen.
 */
package net.fentalio.vsfa.v116v.month_report;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v114v.jmlxlsb.MS214_SalePutEntity;
import net.fentalio.vsfa.v114v.jmlxlsb.list.JMLXLSB_ListActivity;
import net.fentalio.vsfa.v114v.jmlxlsb.list.JMLXLSB_ListFilterOptions;
import net.fentalio.vsfa.v114v.jmlxlsb.list.JMLXLSB_ListItemDetailActivity;

public class JMLXLSB_MonthReportDetailActivity extends VSfaBaseActivity {
    /**
     * Intent extra key for the monthly record's TID; startActivity writes it and getMs285Tid reads
     * it back.
     */
    protected static final String EXTRA_KEY_STR_MS285_TID = "MS285_TID";
    /**
     * Cached record, null until getMs285Entity first loads it.
     */
    protected MS285_PaymentMonthlyEntity mMS285_PaymentMonthlyEntity;

    /**
     * The given activity serves both as the Intent's context and as the launcher, so no result is
     * requested here.
     */
    public static void startActivity(BaseActivity activity, String ms_285_tid) {
        Intent intent = new Intent(activity, JMLXLSB_MonthReportDetailActivity.class);
        intent.putExtra(EXTRA_KEY_STR_MS285_TID, ms_285_tid);
        activity.startActivity(intent);
    }

    /**
     * Loads the sale records dated within the record's month. MonthCode is parsed as yyyyMM and
     * the calendar is moved to the month's first and then its last actual day, so "202402" gives
     * the range 2024-02-01 to 2024-02-29. Any Throwable along the way is logged and an empty list
     * is returned, so onCreate can always pass the result to an adapter.
     */
    @NonNull
    protected List<MS214_SalePutEntity> getDailyDetailItems() {
        try {
            final Calendar selectYearMonth = DateTimeUtils.parseAsCalendar("yyyyMM", getMs285Entity().getMonthCode());
            JMLXLSB_ListFilterOptions filterOptions = new JMLXLSB_ListFilterOptions();
            selectYearMonth.set(Calendar.DAY_OF_MONTH, selectYearMonth.getActualMinimum(Calendar.DAY_OF_MONTH));
            filterOptions.setStartDateTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", selectYearMonth));
            // getActualMaximum follows the real month length, so 30-day months and leap Februaries
            // get the right end date.
            selectYearMonth.set(Calendar.DAY_OF_MONTH, selectYearMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
            filterOptions.setEndDateTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", selectYearMonth));
            return new MS214_SalePutEntity.DAO(mContext).getList(filterOptions);
        } catch (Throwable e) {
            LogEx.e(this.getClass().getSimpleName(), "getDailyDetailItems", e);
            return new ArrayList<>();
        }
    }

    /**
     * Queries through DAO_XLSB on the first call and reuses the cached instance afterwards;
     * because getItemByTid may return null, a missing record leaves the field null and is looked
     * up again on the next call.
     */
    protected MS285_PaymentMonthlyEntity getMs285Entity() {
        if (mMS285_PaymentMonthlyEntity == null) {
            mMS285_PaymentMonthlyEntity = new MS285_PaymentMonthlyEntity.DAO_XLSB(mContext).getItemByTid(getMs285Tid());
        }
        return mMS285_PaymentMonthlyEntity;
    }

    protected String getMs285Tid() {
        return BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_MS285_TID);
    }

    protected CharSequence getTotalAmount() {
        return NumberFormatUtils.getPrice(getMs285Entity().getTotalCoin());
    }

    /**
     * Queried fresh on every call rather than cached.
     */
    protected List<TypeDetailViewModel> getTypeDetails() {
        return new TypeDetailViewModel.DAO(mContext).getListByMs285Id(getMs285Tid());
    }

    protected CharSequence getYearAndMonth() {
        return getMs285Entity().getMonthName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jml_xlsb_month_report_detail);

        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText("账单详情");
        // Inserts the record's MonthName into the z1010 string resource.
        getTextView(R.id.txvDate).setText(String.format(TextUtils.getString(R.string.z1010), getYearAndMonth()));
        getTextView(R.id.txvAmount).setText(String.format("￥%s", getTotalAmount()));

        // Top list has one row per fee type: its name, its amount signed and coloured by
        // getDisplayAmount, and a state marker shown only for cash rows.
        getListView(R.id.listView).setAdapter(new BaseAdapterEx3<TypeDetailViewModel>(mContext, R.layout.jml_xlsb_month_report_list_type_item, getTypeDetails()) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull TypeDetailViewModel model) {
                holder.getTextView(R.id.txvName).setText(model.getDisplayName());
                holder.getView(R.id.txvState).setVisibility(model.isCash() ? View.VISIBLE : View.GONE);
                holder.getTextView(R.id.txvAmount).setText(model.getDisplayAmount());
            }
        });

        // Bottom list reuses the sale-list adapter over this month's daily records; tapping one
        // opens that record read-only, keyed by its TID.
        getListView(android.R.id.list).setAdapter(new JMLXLSB_ListActivity.InnerAdapter(mContext, getDailyDetailItems()));
        getListView(android.R.id.list).setOnItemClickListener(new OnItemClickListenerEx<MS214_SalePutEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MS214_SalePutEntity model) {
                Intent intent = new Intent(getApplicationContext(), JMLXLSB_ListItemDetailActivity.class);
                intent.putExtra("主表ID", model.getTID());
                intent.putExtra("ReadOnlyMode", true);
                startActivityForResult(intent, 0);
            }
        });

        // Opens the appeal screen for this TID only when isCanDoAppeal allows it.
        getView(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCanDoAppeal(getMs285Tid())) {
                    JMLXLSB_MonthReportAppealActivity.startActivity(JMLXLSB_MonthReportDetailActivity.this.mContext, getMs285Tid());
                }
            }
        });
        getView(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCanDoConfirmHadReceived(getMs285Tid())) {
                    // Only the Yes choice calls the web API, and the screen closes with RESULT_OK
                    // only after the API's completion callback runs.
                    MessageUtils.showQuestionMessageBox(mContext, R.string.info_ensure_to_confirm, net.fentalio.framework.R.string.label_No, null, net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            MS285_PaymentMonthlyWebApi.invokeHadReceived(mActivity, getMs285Tid(), new Runnable() {
                                @Override
                                public void run() {
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on resume, so the buttons follow status changes made on other screens such as the
     * appeal screen. A record at ConfirmStatus 3 hides both buttons; otherwise one at
     * ConfirmStatus 2 keeps the appeal button but relabels it for viewing the existing appeal.
     */
    @Override
    protected void onResumeNow() {
        if (MS285_PaymentMonthlyEntity.DAO.isHadReceived(getMs285Tid())) {
            getView(android.R.id.button1).setVisibility(View.GONE);
            getView(android.R.id.button2).setVisibility(View.GONE);
        } else if (MS285_PaymentMonthlyEntity.DAO.isHadAppeal(getMs285Tid())) {
            getTextView(android.R.id.button1).setText("查看申诉");
        }
    }

    /**
     * Gate for the appeal button; returns true here, and a subclass can override it to block the
     * action for a TID.
     */
    protected boolean isCanDoAppeal(String tid) {
        return true;
    }

    /**
     * Gate for the confirm-receipt button; returns true here, and a subclass can override it.
     */
    protected boolean isCanDoConfirmHadReceived(String tid) {
        return true;
    }

    /**
     * One row of the fee-type breakdown, read through the column names that DAO's query selects:
     * Name, Operation, IsCash and Amount.
     */
    public static class TypeDetailViewModel extends BaseEntity {
        public boolean isCash() {
            // Only a value that obj2int turns into 1 counts as cash.
            return Utils.obj2int(getValueNoNull("IsCash"), 0) == 1;
        }

        public CharSequence getDisplayName() {
            return getValueNoNull("Name");
        }

        public CharSequence getOperation() {
            return getValueNoNull("Operation");
        }

        /**
         * Signs the formatted amount by Operation: 1 shows it unchanged, -1 shows it red with a
         * leading minus, and any other value, including one obj2int cannot convert (default
         * Integer.MIN_VALUE), shows it red with a (NaN) prefix. All three pass through HtmlCompat,
         * so the result is a styled CharSequence.
         */
        public CharSequence getDisplayAmount() {
            final String originalAmount = NumberFormatUtils.getPrice(getAmount());
            switch (Utils.obj2int(getOperation(), Integer.MIN_VALUE)) {
                case 1:
                    return HtmlCompat.fromHtml(String.format("%s", originalAmount), 0);
                case -1:
                    return HtmlCompat.fromHtml(String.format("<font color='red'>-%s</font>", originalAmount), 0);
                default:
                    return HtmlCompat.fromHtml(String.format("<font color='red'>(NaN)%s</font>", originalAmount), 0);
            }
        }

        public CharSequence getAmount() {
            return getValueNoNull("Amount");
        }

        public static class DAO extends BaseEntityDao<TypeDetailViewModel> {
            public DAO(@NonNull Context context) {
                super(context);
            }

            /**
             * Joins each detail row of the given record to its parent MS285 row and to its fee
             * type by key, aliasing D.Coin as Amount so getAmount can read it; the single argument
             * binds ?1.
             */
            public List<TypeDetailViewModel> getListByMs285Id(String ms285Id) {
                return super.getListByArgs("select T.Key,T.Name,T.Operation,D.IsCash,D.Coin AS Amount\n" +
                        "from TS119_PaymentMonthlyDetail D\n" +
                        "inner join MS285_PaymentMonthly M on M.TID=D.MS285ID\n" +
                        "inner join MS284_SalePutFeeType T on T.Key = D.SalePutFeeTypeKey\n" +
                        "WHERE D.MS285ID = ?1", new String[]{ms285Id});
            }
        }
    }
}
