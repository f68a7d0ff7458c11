/*
 * Checks, before a visit to a customer below the current user, whether required extension fields
 * from the CM11 configuration for the customer's category are still empty, and then either runs
 * the caller's continuation or shows a dialog listing them. checkBeforeVisit lets the visit go on
 * straight away when the switch is off, the customer is not below the current user, the customer
 * is not found locally, the category has no configuration, or no required field is missing.
 * isFieldValueFilled decides what counts as filled for each control type. Any exception also lets
 * the visit go on.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v102v.customer.CustomerDynamicAddActivityOpenHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

/**
 * 客户必填字段校验
 * <p>
 * 对“下级客户”在拜访前检查“客户档案扩展字段-基础数据配置(CM11)”中标记为必填(IsRequiredFill=1)但未填写的字段，
 * 提示用户后决定是否继续拜访。
 * <p>
 * 功能开关: 总控模版CM01参数EnableCustomerRequiredFieldCheckBeforeVisit, 默认false(开关没打开不提示)
 */
public class CustomerRequiredFieldChecker
{
    public static final String TAG = "CustomerRequiredFieldChecker";

    /**
     * Every early exit calls onOk directly. The dialog path returns without calling it, and onOk
     * then runs only from the first button, and only when continuing is enabled.
     */
    public static void checkBeforeVisit(final AvoidOnActivityResultStarter startWorkWorker,
                                        final String customerId, final Runnable onOk)
    {
        try
        {
            if (!CM01_LesseeCM.getBoolOnlyFromMainServer("EnableCustomerRequiredFieldCheckBeforeVisit", false))
            {
                if (onOk != null)
                {
                    onOk.run();
                }
                return;
            }

            //非当前用户下级的客户不校验
            if (!CustomerEntity.CustomerDao.isBelowCurrentUser(customerId))
            {
                LogEx.i(TAG, "not below user, no check needed.");
                if (onOk != null)
                {
                    onOk.run();
                }
                return;
            }

            CustomerEntity customer = new CustomerEntity.CustomerDao(startWorkWorker.getContext()).getCustomerDetail(customerId);
            if (customer == null)
            {
                LogEx.w(TAG, "居然在本地找不到这个客户!cusId=", customerId);
                if (onOk != null)
                {
                    onOk.run();
                }
                return;
            }

            // configList is used without a null check, so a null here would throw and reach the
            // catch, which lets the visit go on.
            List<CM11_BasiceDataConfigEntity> configList = new CM11_BasiceDataConfigEntity.DAO(startWorkWorker.getContext())
                    .getBaseDataConfigByCustormerCategoryKey(customer.getCustormerCategoryKey());

            if (configList.isEmpty())
            {
                //CM11配置为空,跳过校验
                LogEx.w(TAG, "no config for category: " + customer.getCustormerCategoryKey() + ", skip check.");
                if (onOk != null)
                {
                    onOk.run();
                }
                return;
            }

            ArrayList<String> missingFieldList = new ArrayList<String>();
            // The ignore list is matched against FieldName, while the message lists LableText, so
            // entries here must be field names, not labels.
            List<String> ignoreFieldNameList = CM01_LesseeCM.getListOnlyFromMainServer("CustomerRequiredFieldCheckerIgnoreFieldNameList");
            for (CM11_BasiceDataConfigEntity config : configList)
            {
                // Only rows whose IsRequiredFill is exactly the string "1" are checked. Rows with
                // a blank field name are then skipped because there is nothing to look up.
                if (!"1".equals(config.getIsRequiredFill()))
                {
                    continue;
                }

                String fieldName = config.getFieldName();
                if (TextUtils.isEmptyOrOnlyWhiteSpace(fieldName))
                {
                    continue;
                }

                if (!isFieldValueFilled(customer, config))
                {
                    if (ignoreFieldNameList.contains(fieldName))
                    {
                        LogEx.d(TAG, "检测到必填项未填写,但是此字段在CM01忽略清单", fieldName, customer.getCustomerID());
                        continue;
                    }
                    missingFieldList.add(config.getLableText());
                }
            }

            if (missingFieldList.isEmpty())
            {
                if (onOk != null)
                {
                    onOk.run();
                }
                return;
            }

            //有未填写的必填字段,提示用户
            StringBuilder message = new StringBuilder();
            message.append(TextUtils.getString(R.string.info_RequiredFieldsNotFilled)).append("\n");
            for (String fieldLabel : missingFieldList)
            {
                message.append("· ").append(fieldLabel).append("\n");
            }

            LogEx.w(TAG, "检测到必填项未填写", customer.getCustomerName(), customer.getCustomerID(), missingFieldList);

            final CustomerEntity finalCustomer = customer;
            // Chooses the first button. When true, it reads b1019 and runs onOk. When false, it
            // reads as cancel-visit and has no listener, so editing the customer is the only
            // action left.
            final boolean enableContinue = CM01_LesseeCM.getBoolOnlyFromMainServer("CustomerRequiredFieldCheckerEnableContinue");
            MessageUtils.showQuestionMessageBox(startWorkWorker.getContext(), null, message,
                    TextUtils.getString(enableContinue ? R.string.b1019 : R.string.info_CancelVisit),
                    enableContinue ? new OnNoRepeatDialogClickListener()
                    {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which)
                        {
                            if (onOk != null)
                            {
                                onOk.run();
                            }
                        }
                    } : null,
                    VSfaI18N.getGlobalReplacedString(TextUtils.getString(R.string.label_edit_customer)),
                    new OnNoRepeatDialogClickListener()
                    {
                        // Opens the customer editor with request code 0 and does not run onOk, so
                        // the visit does not start from this button.
                        @Override
                        public void onClickEx(DialogInterface dialog, int which)
                        {
                            //打开客户编辑
                            CustomerDynamicAddActivityOpenHelper.startEditForResult(startWorkWorker, 0, finalCustomer.getCustomerID());
                        }
                    });
        }
        catch (Exception ex)
        {
            LogEx.e(TAG, customerId, ex);
            //异常时放行,避免阻塞主流程
            if (onOk != null)
            {
                onOk.run();
            }
        }
    }

    /**
     * 检查扩展字段是否已填写
     */
    public static boolean isFieldValueFilled(CustomerEntity customer, CM11_BasiceDataConfigEntity config)
    {
        // A null control type key makes the string switch throw NullPointerException, which the
        // caller's catch turns into letting the visit go on.
        String ctlTypeKey = config.getCtlTypeKey();
        switch (ctlTypeKey)
        {
            case "ORG":
                // The organisation field counts as filled when the lookup by customer id returns
                // non-null.
                return MS03_OrganizationEntity.DAO.getOrgIdAndNameByMs07Id(customer.getCustomerID()) != null;
            case "map":
                // Both longitude and latitude must be non-blank; one alone counts as empty.
                return TextUtils.isNotEmptyAndNotOnlyWhiteSpace(customer.getLNG())
                        && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(customer.getLAT());
            case "XZQY":
                return TextUtils.isNotEmptyAndNotOnlyWhiteSpace(customer.getStateRegionID());
            case "CusJXS":
            case "MultiCusJXS":
                // Both dealer control types count as filled when at least one dealer id is
                // present.
                return !customer.getDealerIdLowerCaseList().isEmpty();
            default:
                // Other control types read the customer value stored under the configured field
                // name.
                return TextUtils.isNotEmptyAndNotOnlyWhiteSpace(customer.getValue(config.getFieldName()));
        }
    }
}
