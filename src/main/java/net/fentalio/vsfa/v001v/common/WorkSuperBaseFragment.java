/*
 * Base for visit-work fragments that read their visit, customer and work-step context from the
 * fragment arguments and save their data when they leave the screen. Plain string getters read
 * arguments by fixed keys, and the step and template entities are parsed from JSON arguments once
 * and cached. The state manager is looked up from the host activity, which must implement
 * IStateManagerMapper, with the type taken from the subclass's generic argument. onPageUnSelected
 * and onSaveInstanceState both route into onSave(String), which logs and calls the subclass's
 * onSave().
 */
package net.fentalio.vsfa.v001v.common;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.ReflectUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS139_WorkStepEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

/**
 * T is the state-manager type that the no-argument getStateManager() looks up.
 */
public abstract class WorkSuperBaseFragment<T extends IStateManager> extends VSfaBaseFragment {
    /**
     * Resolved once in the constructor from the concrete subclass's type argument; when it stays
     * null, getStateManager() throws instead of looking up.
     */
    private final Class<T> tClass;

    //region 常用的Extra
    public static final String ARGUMENTS_EXTRA_KEY_STR_VISIT_RECORD_ID = "通过getArguments()传递过来的拜访记录（VisitRecord）对应KEY";
    public static final String ARGUMENTS_EXTRA_KEY_STR_CUSTOMER_GROUP_ID_02_PRODUCT_DOWNLOADED = "产品客户组id";
    public static final String ARGUMENTS_EXTRA_KEY_STR_CUSTOMER_GROUP_ID_03_PRODUCT_PRICE_DOWNLOADED = "产品价格客户组id";
    @Deprecated
    public static final String ARGUMENTS_EXTRA_KEY_INT_FRAGMENT_LOCATION = "每一个fragmnt当前位置";

    public static final String ARGUMENTS_EXTRA_KEY_STR_WORK_CUSTOMER_ID = "拜访的客户ID";

    public static final String ARGUMENTS_EXTRA_KEY_STR_WORK_CUSTOMER_LEVEL_KEY = "拜访的客户CustomerLevelKey";

    public static final String ARGUMENTS_EXTRA_KEY_STR_WORK_STEP_GROUP_ID = "WorkStepGroupID";

    public static final String ARGUMENTS_EXTRA_KEY_STR_WORK_STEP_ID = "记录当前Fragment所属的WorkStep的ID";
    public static final String ARGUMENTS_EXTRA_KEY_STR_WORK_STEP_TITLE = "记录当前Fragment所属的WorkStep的Title显示名称";

    public static final String ARGUMENTS_EXTRA_KEY_STR_MS139_ENTITY_JSON = "MS139_WorkStepEntity JSON Entity";

    public static final String ARGUMENTS_EXTRA_KEY_STR_WORK_DISTANCE = "拜访时与客户的距离差";

    public static final String ARGUMENTS_EXTRA_KEY_STR_WORK_ADDRESS = "拜访的客户地址";

    public static final String ARGUMENTS_EXTRA_KEY_STR_WORK_CUSTOMER_NAME = "拜访的客户名称";

    public static final String ARGUMENTS_EXTRA_KEY_STR_WORK_CUSTOMER_NUMBER = "拜访的客户编码";

    public static final String ARGUMENTS_EXTRA_KEY_STR_WORK_CUSTOMER_PAYMENTTYPE = "拜访的客户支付类型";

    public static final String ARGUMENTS_EXTRA_KEY_STR_WORK_CUSTOMER_PHONE_OR_TEL = "拜访的客户PhoneOrTel";

    //endregion 常用的Extra
    private Boolean isHongChongModifyMode = null;

    public WorkSuperBaseFragment() {
        // Uses ReflectUtils to read the IStateManager type argument from this instance's class, so
        // a subclass must name a concrete T.
        this.tClass = ReflectUtils.getActualParameterizedType(this, IStateManager.class);
    }

    @Nullable
    public String getCustomerID() {
        return getNullableArgStringByKey(ARGUMENTS_EXTRA_KEY_STR_WORK_CUSTOMER_ID);
    }

    @Nullable
    public String getAddress(){
        return getNullableArgStringByKey(ARGUMENTS_EXTRA_KEY_STR_WORK_ADDRESS);
    }

    @Nullable
    public String getContactorPhoneOrTel () {
        return getNullableArgStringByKey(ARGUMENTS_EXTRA_KEY_STR_WORK_CUSTOMER_PHONE_OR_TEL);
    }

    @Nullable
    public String getCustomerLevelKey(){
        return getNullableArgStringByKey(ARGUMENTS_EXTRA_KEY_STR_WORK_CUSTOMER_LEVEL_KEY);
    }

    @Nullable
    public String getCustomerPaymentType (){
        return getNullableArgStringByKey(ARGUMENTS_EXTRA_KEY_STR_WORK_CUSTOMER_PAYMENTTYPE);
    }

    @Nullable
    public String getCustomerNumber (){
        return getNullableArgStringByKey(ARGUMENTS_EXTRA_KEY_STR_WORK_CUSTOMER_NUMBER);
    }

    @Nullable
    public String getCustomerName (){
        return getNullableArgStringByKey(ARGUMENTS_EXTRA_KEY_STR_WORK_CUSTOMER_NAME);
    }

    @Nullable
    public String getDistance (){
        return getNullableArgStringByKey(ARGUMENTS_EXTRA_KEY_STR_WORK_DISTANCE);
    }

    @NonNull
    public String getVisitRecordID() {
        return getNonNullArgStringByKey(ARGUMENTS_EXTRA_KEY_STR_VISIT_RECORD_ID);
    }

    /**
     * Parsed lazily; if parsing yields null, the next call parses the argument again.
     */
    private MS139_WorkStepEntity mMS139_WorkStepEntity = null;
    public MS139_WorkStepEntity getMS139_WorkStepEntity() {
        if (mMS139_WorkStepEntity == null) {
            String MS139_JSON = getNullableArgStringByKey(ARGUMENTS_EXTRA_KEY_STR_MS139_ENTITY_JSON);
            mMS139_WorkStepEntity = JsonUtils.fromJson(MS139_JSON, MS139_WorkStepEntity.class);
        }
        return mMS139_WorkStepEntity;
    }

    public String getWorkStepUniqueID() {
        // Dereferences the parsed step entity directly, so this throws NullPointerException when
        // the step JSON argument is absent or does not parse to an entity.
        return getMS139_WorkStepEntity().getWorkStepKey();
    }

    public String getWorkStepGroupID() {
        return getNonNullArgStringByKey(ARGUMENTS_EXTRA_KEY_STR_WORK_STEP_GROUP_ID);
    }

    @NonNull
    public String getWorkStepId() {
        return getNonNullArgStringByKey(ARGUMENTS_EXTRA_KEY_STR_WORK_STEP_ID);
    }

    @NonNull
    public String getWorkStepTitle() {
        return getNonNullArgStringByKey(ARGUMENTS_EXTRA_KEY_STR_WORK_STEP_TITLE);
    }

    public String getWorkTemplateID(){
        // A standard visit (WorkManagerActivity) runs without a work template: then there is no template ID.
        return getMS137_WorkTemplateEntity() == null ? null : getMS137_WorkTemplateEntity().getTID();
    }

    private MS137_WorkTemplateEntity mMS137_WorkTemplateEntity = null;
    /**
     * Same lazy parse-and-cache as the step entity, but read from a key that has no constant of
     * its own.
     */
    public MS137_WorkTemplateEntity getMS137_WorkTemplateEntity() {
        if (mMS137_WorkTemplateEntity == null) {
            String MS137_JSON = getNullableArgStringByKey("当前工作模版Entity对应的JSON");
            mMS137_WorkTemplateEntity = JsonUtils.fromJson(MS137_JSON, MS137_WorkTemplateEntity.class);
        }
        return mMS137_WorkTemplateEntity;
    }

    /**
     * @see IStateManagerMapper
     */
    private int mLastLoggedStateManagerHashCode;
    @NonNull
    public synchronized <X extends IStateManager> X  getStateManager(@NonNull Class<X> tClass) {
        if (tClass == null) {
            throw new NullPointerException("tClass 不能为Null");
        }
        String tClassSimpleName = tClass.getSimpleName();
        // The checks below throw inside this try, so the catch logs them and wraps them in a
        // second RuntimeException.
        try {
            if(getActivity() == null){
                throw new RuntimeException("getActivity() == null");
            }
            if (!(getActivity() instanceof IStateManagerMapper)) {
                throw new RuntimeException("!(getActivity() instanceof IStateManagerMapper)");
            }
            X result = ((IStateManagerMapper) getActivity()).getStateManager(tClass);
            // When the activity has no manager for this type, a fresh instance is made through the
            // public no-arg constructor; a failure there is wrapped by the catch as well.
            if(result == null) {
                result = tClass.newInstance();
                String implClassName = result.getClass().getSimpleName();
                LogEx.w("页面生命周期监测","id=",Integer.toHexString(hashCode()),this.getClass().getSimpleName(),
                        "getStateManager","tClass=",tClassSimpleName,
                        "getActivity().居然返回null,改为自己实例化","result=",tClassSimpleName.equals(implClassName) ? Integer.toHexString(result.hashCode()) : implClassName+"@"+Integer.toHexString(result.hashCode()));
            }
            if(mLastLoggedStateManagerHashCode != result.hashCode()){//避免反复调用时日志一直打印
                String implClassName = result.getClass().getSimpleName();
                mLastLoggedStateManagerHashCode = result.hashCode();
                LogEx.d("页面生命周期监测","id=",Integer.toHexString(hashCode()),this.getClass().getSimpleName(),"getStateManager",
                        "tClass=",tClassSimpleName,
                        "result=",tClassSimpleName.equals(implClassName) ? Integer.toHexString(result.hashCode()) : implClassName+"@"+Integer.toHexString(result.hashCode()));
            }
            return result;
        }catch (Exception ex){
            LogEx.w("页面生命周期监测","id=",Integer.toHexString(hashCode()),this.getClass().getSimpleName(),"getStateManager","tClass=",tClassSimpleName,ex);
            throw new RuntimeException(ex);
        }
    }

    @NonNull
    public T getStateManager() {
        if (tClass == null) {
            throw new RuntimeException("子类没有绑定 IStateManager 状态管理者的泛型");
        }
        return getStateManager(tClass);
    }

    public boolean isHongChongModifyMode(){
        if (isHongChongModifyMode == null) {
            // Cached after the first call; with no arguments, or no such key, the mode is false.
            isHongChongModifyMode = (getArguments()!=null) && getArguments().getBoolean("HongChongModifyMode",false);
        }
        return isHongChongModifyMode;
    }

    @Override
    protected void onPageUnSelected() {
        super.onPageUnSelected();
        hideSoftKeyboard();
        // A detached fragment skips saving, though the keyboard is still hidden.
        if(isAdded()) {
            onSave("Base.onPageUnSelected");
            LogEx.d("页面生命周期监测","id=",Integer.toHexString(hashCode()),this.getClass().getSimpleName(),"onPageUnSelected.isAdded=true","invoked onSave");
        }
    }

    /**
     * 每个子类应该重写此方法，实现数据自动保存功能
     * （必须确保可以重复调用,即时没有Change,也要能自动保存）
     */
    public void onSave() {
    }

    public void onSave(String from){
        // getWorkStepTitle() returns an empty string, not null, when the title argument is
        // missing, so logging never sees null here.
        LogEx.i(getClass().getSimpleName(), getWorkStepTitle(), "onSave", "from=", from);
        onSave();
    }

    //region 当手机调用时,系统数据会进行自动将页面信息保存,此时如果要关闭就要注意到这一点
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves before super.onSaveInstanceState so the subclass data is stored before the system
        // records the page state.
        onSave("onSaveInstanceState");
        LogEx.d("页面生命周期监测","id=",Integer.toHexString(hashCode()),this.getClass().getSimpleName(),"onSaveInstanceState","invoked onSave");
        super.onSaveInstanceState(outState);
    }
    //endregion

    @Nullable
    public String getProductCustomerGroupIdDownloaded() {
        return getNullableArgStringByKey(ARGUMENTS_EXTRA_KEY_STR_CUSTOMER_GROUP_ID_02_PRODUCT_DOWNLOADED);
    }

    @Nullable
    public String getProductCustomerGroupdIdFinal() {
        // Both inputs may be null; the final group ID is decided by CustomerDao from the customer
        // and the downloaded group ID.
        return CustomerEntity.CustomerDao.getProductCustomerGroupdIdFinal(getCustomerID(), getProductCustomerGroupIdDownloaded());
    }

    @Nullable
    public String getProductPriceCustomerGroupdIdFinal() {
        // Same as the product group lookup, but for price groups, reading the price-group argument
        // inline.
        return CustomerEntity.CustomerDao.getProductPriceCustomerGroupdIdFinal(getCustomerID(), getNullableArgStringByKey(ARGUMENTS_EXTRA_KEY_STR_CUSTOMER_GROUP_ID_03_PRODUCT_PRICE_DOWNLOADED));
    }

    @NonNull
    private String getNonNullArgStringByKey(String key){
        // With no arguments or no such key the result is "", so callers of the @NonNull getters
        // must treat empty as missing.
        if(getArguments() != null && getArguments().containsKey(key))
            return TextUtils.valueOfNoNull(getArguments().getString(key));
        else
            return "";
    }

    @Nullable
    private String getNullableArgStringByKey(String key){
        // Returns null both when arguments are absent and when the key is missing.
        if(getArguments() != null && getArguments().containsKey(key))
            return getArguments().getString(key);
        else
            return null;
    }
}
