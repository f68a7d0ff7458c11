/*
 * Base class for state managers scoped to one work template. Through BaseState, each instance
 * keeps its state under a directory pair made of STATE_PARENT_DIR_NAME and the workTemplateId, and
 * the static cleanWorkTempSavedData clears that same pair without needing an instance. Subclasses
 * read step, customer and visit details from the current step's arguments Bundle through fixed
 * keys. They override check and save, whose defaults return null.
 */
package net.fentalio.vsfa.v001v.common;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS139_WorkStepEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public abstract class WorkBaseStateManager extends BaseState implements IStateManager {
    protected String mVisitRecordID;

    /**
     * The directory pair given to BaseState must match the one cleanWorkTempSavedData clears,
     * which is why both use STATE_PARENT_DIR_NAME.
     */
    public WorkBaseStateManager(String workTemplateId, String tag) {
        super(VSfaApplication.getInstance()
                , new String[]{STATE_PARENT_DIR_NAME, workTemplateId}, tag);
        mWorkTemplateId = workTemplateId;
    }

    @Nullable
    @Override
    public List<String> check(@NonNull Context context, @NonNull Bundle savedInstanceState) {
        return null;
    }

    @Nullable
    @Override
    public Boolean save(@NonNull Context context, @NonNull Bundle arguments) throws Exception {
        return null;
    }

    @NonNull
    public String getWorkStepId(@NonNull Bundle arguments) {
        return String.valueOf(arguments.getString("\u8bb0\u5f55\u5f53\u524dFragment\u6240\u5c5e\u7684WorkStep\u7684ID"));
    }

    //注意:该title是用于在界面上显示的
    @NonNull
    public String getWorkStepTitle(@NonNull Bundle arguments) {
        return String.valueOf(arguments.getString("\u8bb0\u5f55\u5f53\u524dFragment\u6240\u5c5e\u7684WorkStep\u7684Title\u663e\u793a\u540d\u79f0"));
    }

    /**
     * 以工作步骤定义中的WorkStepKey作为工作步骤的唯一标识
     */
    public String getWorkStepUniqueID(@NonNull Bundle arguments) {
        return getMS139_WorkStepEntity(arguments).getWorkStepKey();
    }

    private final static String KEY_MS139_WorkStepEntity = "MS139_WorkStepEntity JSON Entity";
    /**
     * Parses the step entity from JSON stored in the Bundle each time it is called, with no
     * caching.
     */
    public MS139_WorkStepEntity getMS139_WorkStepEntity(@NonNull Bundle arguments) {
        return JsonUtils.fromJson(arguments.getString(KEY_MS139_WorkStepEntity), MS139_WorkStepEntity.class);
    }

    public boolean isHongChongModifyMode(Bundle bundle) {
        return bundle.getBoolean("HongChongModifyMode");
    }

    protected String mWorkTemplateId ;
    public String getWorkTemplateId(){
        return mWorkTemplateId;
    }

    protected final String getCustomerId(Bundle mCurrentStepStateBundle) {
        return mCurrentStepStateBundle.getString("\u62dc\u8bbf\u7684\u5ba2\u6237ID");
    }

    protected final String getCustomerName(Bundle mCurrentStepStateBundle) {
        return mCurrentStepStateBundle.getString("\u62dc\u8bbf\u7684\u5ba2\u6237\u540d\u79f0");
    }

    /**
     * The first non-null value is cached in mVisitRecordID, so later calls return it even when
     * they are given a different Bundle. While the key is absent, each call reads the Bundle
     * again.
     */
    protected final String getVisitRecordID(Bundle mCurrentStepStateBundle) {
        if(mVisitRecordID == null){
            mVisitRecordID = mCurrentStepStateBundle.getString("\u901a\u8fc7getArguments()\u4f20\u9012\u8fc7\u6765\u7684\u62dc\u8bbf\u8bb0\u5f55\uff08VisitRecord\uff09\u5bf9\u5e94KEY");
        }
        return mVisitRecordID;
    }

    /**
     * 根据拜访客户ID与参数中的“产品价格客户组id”获取实际执行的“产品价格客户组id”
     * @param bundle 参数bundle
     * @return  实际执行的“产品价格客户组id”
     */
    @Nullable
    protected String getProductPriceCustomerGroupdIdFinal(Bundle bundle) {
        // Takes the visited customer's ID and the group ID passed in the Bundle, and lets
        // CustomerEntity.CustomerDao decide which group ID is finally applied.
        String customerId = getCustomerId(bundle);
        String productPriceCustomerGroupdId = bundle.getString("\u4ea7\u54c1\u4ef7\u683c\u5ba2\u6237\u7ec4id");
        return CustomerEntity.CustomerDao.getProductPriceCustomerGroupdIdFinal(customerId,productPriceCustomerGroupdId);
    }

    @Nullable
    public String getProductCustomerGroupIdDownloaded(@NonNull Bundle bundle) {
        return bundle.getString("\u4ea7\u54c1\u5ba2\u6237\u7ec4id");
    }

    //状态存档所在的父目录名
    protected static final String STATE_PARENT_DIR_NAME = "workTemplate";

    @Override
    public void clear(Context context) {
        clear();
    }

    /**
     * 功能:清除该工作流对应的临时存档数据
     */
    public static void cleanWorkTempSavedData(Context context, String workTemplateId) {
        BaseState.clearStateDir(context, STATE_PARENT_DIR_NAME, workTemplateId);
    }
}
