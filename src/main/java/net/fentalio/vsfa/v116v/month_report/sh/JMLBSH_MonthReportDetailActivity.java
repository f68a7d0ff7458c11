/*
 * Shows one month's payment bills: each monthly payment row is listed with a status remark and
 * possible actions, and amounts are totalled into four buckets (passed, proof pending, no proof,
 * not paid). refreshFromDB runs from onResumeNow and whenever the no-pay dialog is dismissed. It
 * resets the totals, rebuilds the list from the local database and then writes the totals into the
 * header. The totals are summed as a side effect of building the list, so they are only correct
 * after getListViewModelByMonthCode has run. Rows in state "01" with ProofStatus 1 or 3 get two
 * actions: a no-pay dialog and a proof screen.
 */
package net.fentalio.vsfa.v116v.month_report.sh;

import android.content.DialogInterface;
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
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v116v.month_report.MS285_PaymentMonthlyEntity;
import net.fentalio.vsfa.v116v.month_report.PayStatusKey;

public class JMLBSH_MonthReportDetailActivity extends VSfaBaseActivity {
    /**
     * onCreate treats the first four characters as the year and the rest as the month, so a null
     * value, or one shorter than four characters, throws.
     */
    public static final String EXTRA_KEY_STR_MONTH_CODE = "MonthCode";//月份代码 必传

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The month code is read before the title is set, because the date text is built from it.
        mMonthCode = BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_MONTH_CODE);
        setContentView(R.layout.jmlbsh_month_report_detail);
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText("月度账单");
        // The month code is split at index 4, and both parts fill the two placeholders of the
        // R.string.z1029 pattern.
        getTextView(R.id.txvDate).setText(String.format(TextUtils.getString(R.string.z1029), mMonthCode.substring(0, 4), mMonthCode.substring(4)));
        // The adapter starts with no items; refreshFromDB supplies them.
        getListView(android.R.id.list).setAdapter(mAdapter = new BaseAdapterEx3<LisItemViewModel>(mContext, R.layout.jmlbsh_month_report_detail_item, null) {
            @Override
            public void convertView(@NonNull ViewHolder viewHolder, @NonNull final LisItemViewModel listVM) {
                viewHolder.getTextView(R.id.txvPerson).setText(listVM.getPersonName());
                viewHolder.getTextView(R.id.txvAmount).setText(listVM.getAmount());
                viewHolder.getTextView(R.id.txvNumber).setText(listVM.getCardNumber());
                ((View) viewHolder.getTextView(R.id.txvNumber).getParent()).setVisibility(listVM.isNeedShowActions() ? View.VISIBLE : View.GONE);
                viewHolder.getTextView(R.id.txvRemark).setText(listVM.getRemark());
                // Rows that never set a corner image pass 0 here, which is the int field's
                // default.
                viewHolder.getImageView(R.id.ic_corner).setImageResource(listVM.getRightCornerImageResource());
                viewHolder.getView(R.id.layoutAction).setVisibility(listVM.isNeedShowActions() ? View.VISIBLE : View.GONE);
                viewHolder.getView(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing the dialog reloads the whole screen, so any local change made
                        // by the no-pay flow shows in both the row and the totals.
                        JMLBSH_MonthReportNoPayDialog.show(mContext, listVM.getID(), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                refreshFromDB();
                            }
                        });
                    }
                });
                // ReJuZhen is true only for ProofStatus 3 with PayStatusKey "01", which selects
                // the re-submit label.
                viewHolder.getTextView(android.R.id.button2).setText(listVM.isReJuZhen() ? "重新举证" : "举证");
                viewHolder.getView(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JMLBSH_MonthReportProofActivity.startActivity(mContext, listVM.getID(), listVM.isReJuZhen());
                    }
                });
            }
        });
    }

    private String mMonthCode;
    private BaseAdapterEx3<LisItemViewModel> mAdapter;

    /**
     * Holds display values already prepared for one row. Its defaults (no remark, no actions,
     * corner resource 0) are what a row shows when its status matches no case.
     */
    private class LisItemViewModel extends BaseEntity {
        private CharSequence mRemark;
        private CharSequence mPersonName;
        private CharSequence mAmount;
        private CharSequence mCardNumber;
        private boolean mNeedShowActions;
        private boolean mReJuZhen;
        private int mRightCornerImageResource;
        private String mID;

        public CharSequence getAmount() {
            return mAmount;
        }

        public void setAmount(CharSequence amount) {
            mAmount = amount;
        }

        public CharSequence getCardNumber() {
            return mCardNumber;
        }

        public void setCardNumber(CharSequence cardNumber) {
            mCardNumber = cardNumber;
        }

        public String getID() {
            return mID;
        }

        public void setID(String ID) {
            mID = ID;
        }

        public CharSequence getPersonName() {
            return mPersonName;
        }

        public void setPersonName(CharSequence personName) {
            mPersonName = personName;
        }

        public CharSequence getRemark() {
            return mRemark;
        }

        public void setRemark(CharSequence remark) {
            mRemark = remark;
        }

        public int getRightCornerImageResource() {
            return mRightCornerImageResource;
        }

        public void setRightCornerImageResource(int rightCornerImageResource) {
            mRightCornerImageResource = rightCornerImageResource;
        }

        public boolean isNeedShowActions() {
            return mNeedShowActions;
        }

        public void setNeedShowActions(boolean needShowActions) {
            mNeedShowActions = needShowActions;
        }

        public boolean isReJuZhen() {
            return mReJuZhen;
        }

        public void setReJuZhen(boolean reJuZhen) {
            mReJuZhen = reJuZhen;
        }
    }

    /**
     * The month code goes in under EXTRA_KEY_STR_MONTH_CODE, which is the key onCreate reads
     * through BundleHelper.
     */
    public static void startActivity(BaseActivity context, String monthCode) {
        Intent intent = new Intent(context, JMLBSH_MonthReportDetailActivity.class);
        intent.putExtra(EXTRA_KEY_STR_MONTH_CODE, monthCode);
        context.startActivity(intent);
    }


    @Override
    protected void onResumeNow() {
        refreshFromDB();
    }

    /**
     * The bucket totals are filled in by getListViewModelByMonthCode_ComputeAmount during each
     * refresh.
     */
    private BigDecimal mAmountHadPass = BigDecimal.ZERO;//  已通过
    private BigDecimal mAmountHadProof = BigDecimal.ZERO;//已举证待审
    private BigDecimal mAmountNoProof = BigDecimal.ZERO;// 未举证
    private BigDecimal mAmountNoPay = BigDecimal.ZERO;//    暂不支付(退回)

    private void refreshFromDB() {
        // The totals must be reset here because ComputeAmount only adds to them. Without the
        // reset, every refresh would add the same rows again.
        mAmountHadPass = BigDecimal.ZERO;//  已通过
        mAmountHadProof = BigDecimal.ZERO;//已举证待审
        mAmountNoProof = BigDecimal.ZERO;// 未举证
        mAmountNoPay = BigDecimal.ZERO;//    暂不支付(退回)
        // This must run before the four text views are set, because building the list is what
        // fills the totals.
        mAdapter.setOriginalItems(getListViewModelByMonthCode(mMonthCode));//经销商是否可举证在此处控制
        mAdapter.refresh();
        getTextView(R.id.txvAmountHadPass).setText(NumberFormatUtils.getPrice(mAmountHadPass));//  已通过
        getTextView(R.id.txvAmountHadProof).setText(NumberFormatUtils.getPrice(mAmountHadProof));//已举证待审
        getTextView(R.id.txvAmountNoProof).setText(NumberFormatUtils.getPrice(mAmountNoProof));// 未举证
        getTextView(R.id.txvAmountNoPay).setText(NumberFormatUtils.getPrice(mAmountNoPay));//    暂不支付(退回)
    }

    @NonNull
    private List<LisItemViewModel> getListViewModelByMonthCode(String monthCode) {
        List<LisItemViewModel> listViewModel = new ArrayList<>();
        // The rows come from the JiFenCoin DAO's query for this month code. Each row is both
        // summed and converted in a single pass.
        for (MS285_PaymentMonthlyEntity entity : new MS285_PaymentMonthlyEntity.DAO_JiFenCoin(mContext).getLisForSHByMonthCode(monthCode)) {
            // The same money value feeds both the totals and the displayed amount; 0.0 is passed
            // as the fallback for TotalCoin.
            BigDecimal money = Utils.obj2BigDecimal(entity.getTotalCoin(), 0.0);
            getListViewModelByMonthCode_ComputeAmount(entity, money);
            listViewModel.add(getListViewModelByMonthCode_Convert2ViewModel(entity, money));
        }
        return listViewModel;
    }

    /**
     * For PayStatusKey "01", ProofStatus 1 or 3 goes to no proof and 2 goes to proof pending. For
     * "02", only ProofStatus 2 counts, as passed. "03" counts as not paid whatever the proof
     * status is. Example: a "01" row with ProofStatus 3 and TotalCoin 50 adds 50 to
     * mAmountNoProof. Combinations that are not covered are logged and added to no bucket.
     */
    private void getListViewModelByMonthCode_ComputeAmount(MS285_PaymentMonthlyEntity entity, BigDecimal money) {
        // A switch on a String needs a non-null value, or it throws NullPointerException.
        switch (entity.getPayStatusKey()) {
            case PayStatusKey.PayState_01_初始:
                // 0 is passed as the fallback for ProofStatus; 0 matches no case and lands in the
                // logged default.
                switch (Utils.obj2int(entity.getProofStatus(), 0)) {
                    case 1:
                    case 3:
                        mAmountNoProof = mAmountNoProof.add(money);
                        break;
                    case 2:
                        mAmountHadProof = mAmountHadProof.add(money);
                        break;
                    default:
                        LogEx.w(this.getClass().getSimpleName(), "int 经销商举证状态：1初始；2已举证；3重新举证;出现未知的值 ProofStatus=", entity.getProofStatus());
                        break;
                }
                break;
            case PayStatusKey.PayState_02_完成:
                switch (Utils.obj2int(entity.getProofStatus(), 0)) {
                    case 2:
                        mAmountHadPass = mAmountHadPass.add(money);
                        break;
                    case 1:
                    case 3:
                        LogEx.w(this.getClass().getSimpleName(),
                                "状态=02完成时，经销商举证状态（1初始；2已举证；3重新举证）居然不是2已举证；ProofStatus=", entity.getProofStatus());
                        break;
                    default:
                        LogEx.w(this.getClass().getSimpleName(),
                                "int 经销商举证状态：1初始；2已举证；3重新举证;出现未知的值 ProofStatus=", entity.getProofStatus());
                        break;
                }
                break;
            case PayStatusKey.PayState_03_退回:
                mAmountNoPay = mAmountNoPay.add(money);
                break;
            default:
                LogEx.w(this.getClass().getSimpleName(), "PayStatusKey Varchar(50) 状态：01初始；02完成；03暂不支付(退回);出现未知的值 PayStatusKey=", entity.getPayStatusKey());
                break;

        }
    }


    /**
     * The status cases mirror ComputeAmount, so a row's remark and corner image agree with the
     * bucket it was counted in; the two switches must be changed together.
     */
    private LisItemViewModel getListViewModelByMonthCode_Convert2ViewModel(MS285_PaymentMonthlyEntity entity, BigDecimal money) {
        LisItemViewModel listViewModel = new LisItemViewModel();
        listViewModel.setID(entity.getTID());
        listViewModel.setPersonName(entity.getPersonName());
        listViewModel.setAmount(String.format("￥%s", NumberFormatUtils.getPrice(money)));
        switch (entity.getPayStatusKey()) {
            case PayStatusKey.PayState_01_初始:
                switch (Utils.obj2int(entity.getProofStatus(), 0)) {
                    case 1:
                        // Only rows in the initial state with ProofStatus 1 or 3 expose the no-pay
                        // and proof actions.
                        listViewModel.setNeedShowActions(true);
                        break;
                    case 3:
                        listViewModel.setNeedShowActions(true);
                        listViewModel.setReJuZhen(true);
                        break;
                    case 2:
                        // The proof date is read from the undeleted MS286_PaymentMonthlyProof row
                        // for this payment whose StatusKey is '01'.
                        String 举证日期 = DBHelper.getStringByArgs("select ProofDateTime\n" +
                                "from MS286_PaymentMonthlyProof\n" +
                                "where MS285ID=?1\n" +
                                "and IsDelete=0\n" +
                                "and StatusKey='01';", new String[]{entity.getTID()});
                        // The date is reformatted to yyyy-MM-dd and followed by the proof-pending
                        // label.
                        listViewModel.setRemark(VSfaInnerClock.getNewPatternFromDBDateTime(举证日期, "yyyy-MM-dd") + " 举证待审");
                        break;
                    default:
                        LogEx.w(this.getClass().getSimpleName(), "int 经销商举证状态：1初始；2已举证；3重新举证;出现未知的值 ProofStatus=", entity.getProofStatus());
                        break;
                }
                break;
            case PayStatusKey.PayState_02_完成:
                switch (Utils.obj2int(entity.getProofStatus(), 0)) {
                    case 2:
                        // For completed rows, the passed date shown is LastPayStatusTime.
                        listViewModel.setRemark(VSfaInnerClock.getNewPatternFromDBDateTime(entity.getLastPayStatusTime(), "yyyy-MM-dd") + " 举证通过");//审核举证通过
                        listViewModel.setRightCornerImageResource(R.drawable.ic_corner);
                        break;
                    case 1:
                    case 3:
                        LogEx.w(this.getClass().getSimpleName(),
                                "状态=02完成时，经销商举证状态（1初始；2已举证；3重新举证）居然不是2已举证；ProofStatus=", entity.getProofStatus());
                        break;
                    default:
                        LogEx.w(this.getClass().getSimpleName(),
                                "int 经销商举证状态：1初始；2已举证；3重新举证;出现未知的值 ProofStatus=", entity.getProofStatus());
                        break;
                }
                break;
            case PayStatusKey.PayState_03_退回:
                // For not-paid rows, LastPayStatusTime is the time that invokeNoPay stamps locally
                // when it succeeds.
                listViewModel.setRemark(VSfaInnerClock.getNewPatternFromDBDateTime(entity.getLastPayStatusTime(), "yyyy-MM-dd") + " 暂不支付");
                listViewModel.setRightCornerImageResource(R.drawable.ic_corner_off);
                break;
            default:
                LogEx.w(this.getClass().getSimpleName(), "PayStatusKey Varchar(50) 状态：01初始；02完成；03暂不支付(退回);出现未知的值 PayStatusKey=", entity.getPayStatusKey());
                break;
        }
        // Column F11 of the person row is loaded only for rows that show actions, which are
        // exactly the rows whose number line convertView makes visible.
        if (listViewModel.isNeedShowActions())
            listViewModel.setCardNumber(DBHelper.getStringByArgs(
                    "select F11 from MS02_Person where tid=?1", new String[]{entity.getPersonID()}
            ));
        return listViewModel;
    }

}
