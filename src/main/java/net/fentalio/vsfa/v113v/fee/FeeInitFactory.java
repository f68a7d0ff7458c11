/*
 * Picks the fee-agreement screens, list adapters and work-step classes for the tenant's fee mode,
 * the string returned by CM01_LesseeCM.getFeeMode(). Each static method reads that mode again on
 * each call and switches on it, so no state is kept between calls. Modes that have their own
 * customized versions throw a RuntimeException on the generic paths. Unknown modes throw an
 * IllegalStateException in the adapter, add and view paths, but initWorkStep falls back to this
 * package's FeeFragment. The activities started here receive their extras under the key constants
 * declared at the top.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Intent;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v001v.common.WorkStep;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.ColorUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v103v.todayvisit.VisitStateColorConfig;
import net.fentalio.vsfa.v113v.fee.bx.FeeAddActivity;
import net.fentalio.vsfa.v113v.fee.bx.FeeViewActivity;
import net.fentalio.vsfa.v113v.fee.jmlmp.FeeWorkManager;
import net.fentalio.vsfa.v113v.fee.jmlyp_old.FeeAgreementFragment;
import net.fentalio.vsfa.v113v.fee.jmlyp_old.FeeAgreementManager;
import net.fentalio.vsfa.v113v.fee.ydl.FeeAgreementListAdapter;

/**
 * 根据租户的费用模式分发费用相关的界面与适配器
 */
public class FeeInitFactory {
    /**
     * These intent extra keys are shared with the launched fee activities. startAddActivity writes
     * the work type, customer id and customer name, and startViewActivity writes the work type and
     * this fee id key.
     */
    public static final String INTENT_EXTRA_KEY_STR_MS_174_FEE_AGREEMENT_TID = "MS_FEE_ID";//费用协议的表主键
    public static final String INTENT_EXTRA_KEY_STR_WORK_TYPE_KEY = "WorkTypeKey";
    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_ID = "CustomerId";
    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_NAME = "CustomerName";
    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_NUMBER = "CustomerNumber";
    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_PHONE = "CustomerPhone";
    public static final String INTENT_EXTRA_KEY_STR_ADDRESS = "Address";
    public static final String INTENT_EXTRA_KEY_STR_DISTANCE = "Distance";

    /**
     * 获取与指定客户有关联的所有的费用协议
     *
     * @param customerId 所属客户
     */
    public static List<MS174_FeeAgreementEntity> getFeeAgreementList(String customerId) {
        // Only JMLMP is rejected here. Every other mode, unknown ones included, reads the rows
        // through the MS174 DAO with the application instance as context.
        switch (CM01_LesseeCM.getFeeMode()) {
            case "JMLMP": {
                throw new RuntimeException("理论上有自己定制的版本,不会执行到这行代码");
            }
        }
        return new MS174_FeeAgreementEntity.DAO(VSfaApplication.getInstance()).getList(customerId);
    }

    /**
     * YDL gets its own adapter. Any other mode gets the inline BaseAdapterEx3 built on
     * work_fee_listitem with null initial data. Its convertView only succeeds for BX and SMRY, so
     * a wrong mode fails when the first row is bound, not when the adapter is created.
     */
    public static BaseAdapterEx<MS174_FeeAgreementEntity> getMS174_FeeAgreementListAdapter(AvoidOnActivityResultStarter starter, boolean isNeedShowCustomerName, String workTypeKey) {
        switch (CM01_LesseeCM.getFeeMode()) {
            case "YDL": {
                return new FeeAgreementListAdapter(starter, isNeedShowCustomerName, workTypeKey);
            }
        }
        return new BaseAdapterEx3<MS174_FeeAgreementEntity>(starter.getContext(), R.layout.work_fee_listitem, null) {
            // One color config per adapter instance, shared by every row through applyStatusColor.
            private final VisitStateColorConfig mVisitStateColorConfig = new VisitStateColorConfig();

            @Override
            public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull MS174_FeeAgreementEntity entity) {
                TextView txvNumber = holder.getTextView(R.id.txvNumber);
                // With customer names shown, the customer name and fee number are combined:
                // customer "A" with fee "F001" shows "A(F001)".
                txvNumber.setText(isNeedShowCustomerName
                        ? String.format("%s(%s)", entity.getCustomerName(), entity.getFeeNumber())
                        : entity.getFeeNumber());
                holder.getTextView(R.id.txvStatus).setText(entity.getFeeStatusDisplayName());
                // Sets the date range as start~end, each date formatted with the yyyy年MM月dd日
                // pattern. SMRY overwrites this and the number text afterwards in
                // convertView_SMRY.
                holder.getTextView(R.id.txvDate).setText(String.format("%s~%s",
                        VSfaInnerClock.getNewPatternFromDBDateTime(entity.getStartDate(), "yyyy年MM月dd日"),
                        VSfaInnerClock.getNewPatternFromDBDateTime(entity.getEndDate(), "yyyy年MM月dd日")));
                // The common fields are filled first. The mode-specific branch then adds or
                // overrides fields for the same row.
                switch (CM01_LesseeCM.getFeeMode()) {
                    case "BX": {
                        convertView_BX(holder, entity);
                        break;
                    }
                    case "SMRY": {
                        convertView_SMRY(holder, entity);
                        break;
                    }
                    case "LH":
                    case "YDL":
                    case "JXPJ":
                    case "JMLMP":
                    case "JMLYP":
                    case "LHv25":
                    case "JMLYP_OLD": {
                        // These modes are expected to bind rows with their own adapters, so
                        // reaching here means the generic adapter was used for one of them.
                        throw new RuntimeException("理论上有自己定制的版本,不会执行到这行代码");
                    }
                    default: {
                        throw new IllegalStateException("Unexpected value: " + CM01_LesseeCM.getFeeMode());
                    }
                }
            }

            // Shows the status color, the pay-period display name with the exchange count in
            // parentheses, and the amount formatted by NumberUtils.getPrice.
            private void convertView_BX(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull MS174_FeeAgreementEntity entity) {
                applyStatusColor(holder, entity.getFeeStatus());
                holder.getTextView(R.id.txvFeeDuiXianType).setText(String.format("%s(%s)",
                        MS174_FeeAgreementEntity.getFeePayPeriodDisplayName(entity.getPayPeriod()),
                        entity.getFeeExChangeCount()));
                holder.getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(entity.getAmount()));
            }

            private void convertView_SMRY(BaseAdapterEx3.ViewHolder holder, MS174_FeeAgreementEntity entity) {
                // Overrides the number set in convertView. When customer names are shown, SMRY
                // shows the name alone without the fee number.
                holder.getTextView(R.id.txvNumber).setText(isNeedShowCustomerName ? entity.getCustomerName() : entity.getFeeNumber());
                // Replaces the day-level range with the start month only. The text gravity is
                // changed only in this branch.
                holder.getTextView(R.id.txvDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(entity.getStartDate(), "yyyy年MM月"));
                holder.getTextView(R.id.txvDate).setGravity(Gravity.LEFT);
                applyStatusColor(holder, entity.getFeeStatus());
                // Swaps both row labels for the string resources s1509 and s1346. The maker's name
                // goes into the field that BX uses for the pay period.
                holder.getTextView(R.id.txvLabel1).setText(TextUtils.getString(R.string.s1509));
                holder.getTextView(R.id.txvFeeDuiXianType).setText(entity.getMakerPersonName());
                holder.getTextView(R.id.txvLabel2).setText(TextUtils.getString(R.string.s1346));
                holder.getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(entity.getAmount()));
            }

            /**
             * 按费用状态设置状态标签的文字颜色与边框
             */
            private void applyStatusColor(BaseAdapterEx3.ViewHolder holder, String feeStatus) {
                // Maps fee status codes onto the visit-state keys that VisitStateColorConfig
                // understands, so fee rows reuse the visit colors. For example, "05" maps to
                // needDelivered. Any other code returns early and leaves the status view's color
                // as it was. A null status throws a NullPointerException from the string switch.
                String visitState;
                switch (feeStatus) {
                    case "01": {
                        visitState = "visiting";
                        break;
                    }
                    case "02":
                    case "04":
                    case "07":
                    case "08":
                    case "09": {
                        visitState = "hadDelivered";
                        break;
                    }
                    case "03":
                    case "05": {
                        visitState = "needDelivered";
                        break;
                    }
                    case "06": {
                        visitState = "hadVisit";
                        break;
                    }
                    default: {
                        return;
                    }
                }
                // The text color and the border shape of the status label both come from the same
                // visit state.
                holder.getTextView(R.id.txvStatus).setTextColor(mVisitStateColorConfig.getByVisitState_TextColor(visitState));
                holder.getTextView(R.id.txvStatus).setBackgroundDrawable(ColorUtils.generateShape(mVisitStateColorConfig.getByVisitState_BorderColor(visitState)));
            }
        };
    }

    /**
     * Fills the given WorkStep with the fragment class and an optional state-manager class for the
     * mode. Only JMLMP and JMLYP_OLD get a state manager. Any unlisted mode, BX and SMRY included,
     * gets this package's FeeFragment with no manager, so this method never throws.
     */
    public static void initWorkStep(WorkStep workStep) {
        switch (CM01_LesseeCM.getFeeMode()) {
            case "JMLYP":{workStep.ClassType = net.fentalio.vsfa.v113v.fee.jmlyp.FeeFragment.class;workStep.StateManagerClassType = null;break;}
            case "JMLMP":{workStep.ClassType = net.fentalio.vsfa.v113v.fee.jmlmp.FeeFragment.class;workStep.StateManagerClassType = FeeWorkManager.class;break;}
            case "JMLYP_OLD":{workStep.ClassType = FeeAgreementFragment.class;workStep.StateManagerClassType = FeeAgreementManager.class;break;}
            case "YDL":{workStep.ClassType = FeeFragment.class;workStep.StateManagerClassType = null;break;}
            case "JXPJ":{workStep.ClassType = net.fentalio.vsfa.v113v.fee.jxpj.FeeFragment.class;workStep.StateManagerClassType = null;break;}
            case "LH":{workStep.ClassType = net.fentalio.vsfa.v113v.fee.lh.FeeFragment.class;workStep.StateManagerClassType = null;break;}
            case "LHv25":{workStep.ClassType = net.fentalio.vsfa.v113v.fee.lh_v25.FeeFragment.class;workStep.StateManagerClassType = null;break;}
            default:{workStep.ClassType = FeeFragment.class;workStep.StateManagerClassType = null;break;}
        }
    }

    /**
     * YDL hands off to its own static starter and returns without the shared extras. JMLMP, SMRY,
     * BX, LH and LHv25 only choose the target class here. They then share the extras block below.
     */
    public static void startAddActivity(AvoidOnActivityResultStarter starter, String workTypeKey, String customerId, String customerName) {
        Intent intent = new Intent();
        switch (CM01_LesseeCM.getFeeMode()) {
            case "JMLYP":
            case "JMLYP_OLD":
            case "JXPJ":{
                // These modes start their add screens elsewhere, so nothing is launched for them
                // here.
                throw new RuntimeException("理论上有自己定制的版本,不会执行到这行代码");
            }
            case "JMLMP":{
                intent.setClass(starter.getContext(), net.fentalio.vsfa.v113v.fee.jmlmp.FeeAddActivity.class);break;
            }
            case "YDL":{
                net.fentalio.vsfa.v113v.fee.ydl.FeeAddActivity.startAddActivity(starter, customerId, customerName);return;
            }
            case "SMRY":{
                intent.setClass(starter.getContext(), net.fentalio.vsfa.v113v.fee.smry.FeeAddActivity.class);
                break;
            }
            case "BX":{
                intent.setClass(starter.getContext(), FeeAddActivity.class);
                break;
            }
            case "LH":{
                intent.setClass(starter.getContext(), net.fentalio.vsfa.v113v.fee.lh.FeeAddActivity.class);
                break;
            }
            case "LHv25":{
                intent.setClass(starter.getContext(), net.fentalio.vsfa.v113v.fee.lh_v25.FeeAddActivity.class);
                break;
            }
            default:{
                throw new IllegalStateException("Unexpected value: " + CM01_LesseeCM.getFeeMode());
            }
        }
        {
            {
                {
                    // Every mode that reaches this block gets the same three extras. The request
                    // is launched through the starter with a null callback.
                    intent.putExtra(INTENT_EXTRA_KEY_STR_WORK_TYPE_KEY, workTypeKey);
                    intent.putExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_ID, customerId);
                    intent.putExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_NAME, customerName);
                    starter.startActivityForResult(intent, null);
                }
            }
        }
    }

    public static void startViewActivity(AvoidOnActivityResultStarter starter, String workTypeKey, String feeId) {
        // Every branch that neither returns nor throws assigns the intent, which Java's
        // definite-assignment check requires before it is used below.
        Intent intent;
        switch (CM01_LesseeCM.getFeeMode()) {
        case "YDL":{
            // For YDL nothing is launched and the call is a silent no-op.
            return;
        }
        case "LH":
        case "JMLYP":
        case "JXPJ":
        case "JMLYP_OLD":
        case "LHv25":{
            // LH and LHv25 have add screens in startAddActivity but no view screen here, so
            // viewing in those modes throws.
            throw new RuntimeException("理论上有自己定制的版本,不会执行到这行代码");
        }
        case "JMLMP":{intent = new Intent(starter.getContext(), net.fentalio.vsfa.v113v.fee.jmlmp.FeeViewActivity.class);break;}
        case "SMRY":{intent = new Intent(starter.getContext(), net.fentalio.vsfa.v113v.fee.smry.FeeViewActivity.class);break;}
        case "BX":{intent = new Intent(starter.getContext(), FeeViewActivity.class);break;}
        default:{throw new IllegalStateException("Unexpected value: " + CM01_LesseeCM.getFeeMode());}
        }
        // The view screen receives the work type and the fee id, under the same MS_FEE_ID key that
        // names the fee agreement's primary key.
        intent.putExtra(INTENT_EXTRA_KEY_STR_WORK_TYPE_KEY, workTypeKey);
        intent.putExtra(INTENT_EXTRA_KEY_STR_MS_174_FEE_AGREEMENT_TID, feeId);
        starter.startActivityForResult(intent, null);
    }

}
