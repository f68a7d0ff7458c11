/*
 * Shows one month's bill broken down per person. The caller passes a month code and an already
 * formatted total, and onCreate fills the header from those extras. getListViewModelByMonthCode
 * loads the month's payment rows, attaches each row's typed detail lines and sums those lines into
 * display text. Each outer list row then hosts its own inner adapter for those detail lines. Every
 * amount is turned into text before it reaches an adapter, so the adapters only copy strings into
 * views.
 */
package net.fentalio.vsfa.v116v.month_report.sh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v116v.month_report.JMLXLSB_MonthReportDetailActivity;
import net.fentalio.vsfa.v116v.month_report.MS285_PaymentMonthlyEntity;

public class JMLXLSBSH_MonthReportDetailActivity extends VSfaBaseActivity {
    private static final String EXTRA_KEY_STR_MONTH_CODE = "MonthCode";
    private static final String EXTRA_KEY_STR_AMOUNT = "Amount";

    /**
     * Both values travel as String extras, and the amount is shown verbatim in the header, so
     * callers must pass it already formatted, as the list screen does with its currency-prefixed
     * text.
     */
    public static void startActivity(BaseActivity activity, String monthCode,String monthlyAmount) {
        Intent intent = new Intent(activity, JMLXLSBSH_MonthReportDetailActivity.class);
        intent.putExtra(EXTRA_KEY_STR_MONTH_CODE, monthCode);
        intent.putExtra(EXTRA_KEY_STR_AMOUNT, monthlyAmount);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The month code must be non-null and at least four characters long, because the date
        // label splits it with substring(0, 4) and substring(4), and either call throws otherwise.
        String monthCode = BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_MONTH_CODE);

        setContentView(R.layout.jml_xlsbsh_month_report_detail);
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText("月度账单");
        // The first four characters fill the first placeholder of the z1028 format and the rest
        // fill the second, so a six-character code yields a four-character part and a
        // two-character part.
        getTextView(R.id.txvDate).setText(String.format(TextUtils.getString(R.string.z1028)
                , monthCode.substring(0, 4), monthCode.substring(4)));
        getTextView(R.id.txvAmount).setText(BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_AMOUNT));
        getListView(android.R.id.list).setAdapter(new BaseAdapterEx3<LisItemViewModel>(mContext
                , R.layout.jml_xlsbsh_month_report_list_item, getListViewModelByMonthCode(monthCode)) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull LisItemViewModel model) {
                holder.getTextView(R.id.txvPerson).setText(model.getPersonName());
                holder.getTextView(R.id.txvAmount).setText(model.getMonthlyAmount());
                holder.getTextView(R.id.txvTotalAmount).setText(model.getTotalAmount());
                // Each outer row builds a fresh inner adapter over that person's detail lines; the
                // inner model parameter shadows the outer one.
                holder.getListView(R.id.listView).setAdapter(new BaseAdapterEx3<JMLXLSB_MonthReportDetailActivity.TypeDetailViewModel>(mContext
                        , R.layout.jml_xlsb_month_report_list_type_item, model.getTypeDetails()) {
                    @Override
                    public void convertView(@NonNull ViewHolder holder, @NonNull JMLXLSB_MonthReportDetailActivity.TypeDetailViewModel model) {
                        holder.getTextView(R.id.txvName).setText(model.getDisplayName());
                        // The marker is shown only for cash lines, which are the same lines that
                        // feed the cash subtotal.
                        holder.getView(R.id.txvState).setVisibility(model.isCash()? View.VISIBLE:View.GONE);
                        holder.getTextView(R.id.txvAmount).setText(model.getDisplayAmount());
                    }
                });
                holder.getTextView(R.id.txvCashAmount).setText(model.getCashAmount());
            }
        });
    }

    /**
     * The monthly amount comes straight from the stored total coin, while the total and cash
     * amounts are recomputed from the detail lines, so the two figures can differ. The database
     * queries run on the calling thread.
     */
    @NonNull
    private List<LisItemViewModel> getListViewModelByMonthCode(String monthCode) {
        List<LisItemViewModel> list = new ArrayList<>();
        List<MS285_PaymentMonthlyEntity> listDB = new MS285_PaymentMonthlyEntity.DAO_XLSB(mContext)
                .getLisForSHByMonthCode(monthCode);
        for (MS285_PaymentMonthlyEntity entityDB : listDB) {
            LisItemViewModel item = new LisItemViewModel();
            item.setPersonName(entityDB.getPersonName());
            item.setTypeDetails(new JMLXLSB_MonthReportDetailActivity.TypeDetailViewModel.DAO(mContext).getListByMs285Id(entityDB.getTID()));
            item.setMonthlyAmount(String.format("￥%s",NumberFormatUtils.getPrice(entityDB.getTotalCoin())));

            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal cashAmount = BigDecimal.ZERO;
            for (JMLXLSB_MonthReportDetailActivity.TypeDetailViewModel viewModel : item.getTypeDetails()) {
                // Each line's amount is multiplied by its operation value. An amount of 30 with
                // operation -1 contributes -30 and lowers both sums, while an operation of 1 adds
                // the amount unchanged.
                BigDecimal typeAmount = Utils.obj2BigDecimal(viewModel.getAmount(),0.0)
                        .multiply(Utils.obj2BigDecimal(viewModel.getOperation(),1.0));
                amount = amount.add(typeAmount);
                // Cash lines count toward both sums, so lines of 100 (cash) and 40 (not cash) give
                // a total of 140 and a cash amount of 100.
                if (viewModel.isCash()) {
                    cashAmount = cashAmount.add(typeAmount);
                }
            }
            item.setTotalAmount(String.format("￥%s",NumberFormatUtils.getPrice(amount)));
            item.setCashAmount(String.format("￥%s",NumberFormatUtils.getPrice(cashAmount)));
            list.add(item);
        }

        return list;
    }


    /**
     * Row model holding ready-to-display text, plus the detail lines as loaded so the inner
     * adapter can use them directly.
     */
    private class LisItemViewModel extends BaseEntity {
        private CharSequence mPersonName;
        private CharSequence mMonthlyAmount;
        private CharSequence mTotalAmount;
        private CharSequence mCashAmount;
        private List<JMLXLSB_MonthReportDetailActivity.TypeDetailViewModel> mTypeDetails;

        public CharSequence getCashAmount() {
            return mCashAmount;
        }

        public void setCashAmount(CharSequence cashAmount) {
            mCashAmount = cashAmount;
        }

        public CharSequence getMonthlyAmount() {
            return mMonthlyAmount;
        }

        public void setMonthlyAmount(CharSequence monthlyAmount) {
            mMonthlyAmount = monthlyAmount;
        }

        public CharSequence getPersonName() {
            return mPersonName;
        }

        public void setPersonName(CharSequence personName) {
            mPersonName = personName;
        }

        public CharSequence getTotalAmount() {
            return mTotalAmount;
        }

        public void setTotalAmount(CharSequence totalAmount) {
            mTotalAmount = totalAmount;
        }

        public List<JMLXLSB_MonthReportDetailActivity.TypeDetailViewModel> getTypeDetails() {
            return mTypeDetails;
        }

        public void setTypeDetails(List<JMLXLSB_MonthReportDetailActivity.TypeDetailViewModel> typeDetails) {
            mTypeDetails = typeDetails;
        }
    }
}
