/*
 * Tracks which customer is being visited under each work template. Each template id gets its own
 * store (the constructor argument, which the static helpers fill with a work template id) holding
 * the customer as JSON. The nested VisitingWorkTemplateIdState keeps one shared JSON map from
 * template id to customer id. setVisitingInfo writes or clears both together, and the static
 * lookups read the shared map first and then open the per-template store to rebuild the entity.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public class WorkStepVisitingCustomerState extends BaseState
{
    private static final String KEY_SelectOrgId = "selectOrgId";
    private static final String KEY_VisitingCustomer = "visitingCustomer";
    public static final String WORK_TYPE_BASE_NAME = "LastWorkTemplateVisitingCustomer";

    public WorkStepVisitingCustomerState(String userId)
    {
        super(VSfaApplication.getInstance(), new String[]{"workTemplate",userId},WORK_TYPE_BASE_NAME);
    }

    public String getOrgId(){return getString(KEY_SelectOrgId, "");}
    public void setOrgId(String value){putString(KEY_SelectOrgId, value).commit();}

    /**
     * Raw stored JSON, or "" when no customer was set.
     */
    public String getWorkCustomerEntityJson(){
        return getString(KEY_VisitingCustomer, "");
    }

    @Nullable
    public WorkCustomerEntity getWorkCustomerEntity(){
        return JsonUtils.fromJson(getString(KEY_VisitingCustomer, ""),WorkCustomerEntity.class);
    }

    @Nullable
    public CustomerEntity getCustomerEntity() {
        WorkCustomerEntity workCustomerEntity = getWorkCustomerEntity();
        // No stored customer yields null instead of a conversion attempt.
        if (workCustomerEntity == null)return null;
        return workCustomerEntity.changeWorkCustomer2CustomerEntity();
    }
    public void setCustomer(@NonNull WorkCustomerEntity value){
        putString(KEY_VisitingCustomer, JsonUtils.toJson(value)).commit();
    }

    /**
     * Clears only the shared template-to-customer map; the per-template customer stores are left
     * as they are.
     */
    public static void clearVisitingInfo()
    {
        new VisitingWorkTemplateIdState().clear();
    }

    /**
     * A null entity ends the visit for that template: its customer store is cleared and its map
     * entry removed. Otherwise the customer JSON is written first, then the map entry pointing to
     * it.
     */
    public static void setVisitingInfo(String workTemplateId, @Nullable WorkCustomerEntity workCustomerEntity)
    {
        if(workCustomerEntity != null) {
            new WorkStepVisitingCustomerState(workTemplateId).setCustomer(workCustomerEntity);
            new VisitingWorkTemplateIdState().putVisitingWorkTemplateIdAndCustomerId(workTemplateId,workCustomerEntity.getCustomerID());
        }
        else {
            new WorkStepVisitingCustomerState(workTemplateId).clear();
            new VisitingWorkTemplateIdState().removeVisitingWorkTemplateId(workTemplateId);
        }
    }

    /**
     * 判断是否存在拜访中的门店
     */
    public static boolean isHadVisitingCustomer()
    {
        Map<String, String> visitingWorkTemplateIdAndCustomerIdMap = new VisitingWorkTemplateIdState().getVisitingWorkTemplateIdAndCustomerIdMap();
        // True only when the shared map exists and holds at least one entry.
        return visitingWorkTemplateIdAndCustomerIdMap != null && !visitingWorkTemplateIdAndCustomerIdMap.isEmpty();
    }
    public static boolean isDisableMultiCustomerVisitingAndHadVisitingCustomerAndNotCurrentWorkTemplate(MS137_WorkTemplateEntity ms137_workTemplateEntity)
    {
        // First gate: only work type keys "01", "02", "04", "06" and "08" are subject to the
        // check; every other type returns false.
        if(!Arrays.asList(
                "01",
                "02",
                "04",
                "06",
                "08").contains(ms137_workTemplateEntity.getWorkTypeKey()))
            return false;
        // Second gate: the CM01_LesseeCM switch must be on, otherwise multiple visits are allowed
        // and the result is false.
        if(!CM01_LesseeCM.isDisableMultiCustomerVisiting())
            return false;

        Map<String, String> visitingWorkTemplateIdAndCustomerIdMap = new VisitingWorkTemplateIdState().getVisitingWorkTemplateIdAndCustomerIdMap();
        if(visitingWorkTemplateIdAndCustomerIdMap == null || visitingWorkTemplateIdAndCustomerIdMap.isEmpty())return false;
        // More than one visiting entry is logged as an error and yields false rather than
        // blocking.
        if(visitingWorkTemplateIdAndCustomerIdMap.size()!=1)
        {
            LogEx.e("DisableMultiCustomerVisiting","\u5224\u65ad\u662f\u5426\u5b58\u5728\u62dc\u8bbf\u4e2d\u7684\u95e8\u5e97,\u4e14\u4e0d\u662f\u5f53\u524d\u5de5\u4f5c\u6a21\u677f(\u6392\u9664\u6389\u81ea\u5df1)",visitingWorkTemplateIdAndCustomerIdMap,ms137_workTemplateEntity.getTID(),ms137_workTemplateEntity.getWorkTemplateName());
            return false;
        }
        LogEx.d("DisableMultiCustomerVisiting","\u51c6\u5907\u62dc\u8bbf\u7684ms137ID=",ms137_workTemplateEntity.getTID(),ms137_workTemplateEntity.getWorkTemplateName(),"\u62dc\u8bbf\u4e2d\u7684\u4fe1\u606f=",JsonUtils.toJson(visitingWorkTemplateIdAndCustomerIdMap));
        // True only when exactly one template is visiting and it is not this one. For example,
        // with map {T1: C9}, template T2 gives true and T1 gives false.
        return !visitingWorkTemplateIdAndCustomerIdMap.containsKey(ms137_workTemplateEntity.getTID());
    }

    /**
     * 获取指定客户ID号的拜访中客户实体
     * 可根据此方法来获取是否有在拜访中的同一个客户
     * @param customerID 客户ID号
     * @return 如果指定的客户ID不是当前拜访中的客户,则返回null,否则返回对应的客户实体
     */
    @Nullable
    public static CustomerEntity getVisitingCustomerEntityById(String customerID)
    {
        Map<String, String> visitingWorkTemplateIdAndCustomerIdMap = new VisitingWorkTemplateIdState().getVisitingWorkTemplateIdAndCustomerIdMap();
        if(visitingWorkTemplateIdAndCustomerIdMap == null || visitingWorkTemplateIdAndCustomerIdMap.isEmpty())return null;
        for (Map.Entry<String, String> workTemplateIdAndCustomerIdEntry : visitingWorkTemplateIdAndCustomerIdMap.entrySet())
        {
            String msid = workTemplateIdAndCustomerIdEntry.getKey();
            String visitingCustomerID = workTemplateIdAndCustomerIdEntry.getValue();

            // customerID must not be null. With several templates visiting the same customer, the
            // match found first in HashMap order is returned.
            if(customerID.equals(visitingCustomerID))
            {
                // May be null if that template's store holds no customer. Unlike
                // getVisitingCustomerEntityByMs137Id, no visit status is set on this result.
                return new WorkStepVisitingCustomerState(msid).getCustomerEntity();
            }
        }
        return null;
    }

    /**
     * 返回在拜访中的客户实体
     * <br>先通过{@link #getVisitingWorkCustomerEntityByMs137Id(String)}获取,然后再转换为CustomerEntity
     * @param workTemplateId 工作模板ID
     * @return 返回拜访中的实体,如果该工作模板下没有拜访中的客户,则返回null
     */
    @Nullable
    public static CustomerEntity getVisitingCustomerEntityByMs137Id(String workTemplateId)
    {
        WorkCustomerEntity workCustomerEntity = getVisitingWorkCustomerEntityByMs137Id(workTemplateId);
        if (workCustomerEntity==null)return null;
        CustomerEntity customerEntity = workCustomerEntity.changeWorkCustomer2CustomerEntity();
        if (customerEntity==null)return null;
        // The status is set on the converted CustomerEntity too, so both ById-by-template methods
        // return code "1".
        customerEntity.setVisitStatusCodeString(String.valueOf(1));
        return customerEntity;
    }

    /**
     * 返回在拜访中的(原)客户实体
     * @param workTemplateId 工作模板ID
     * @return 返回拜访中的实体,如果该工作模板下没有拜访中的客户,则返回null
     */
    @Nullable
    public static WorkCustomerEntity getVisitingWorkCustomerEntityByMs137Id(@NonNull String workTemplateId)
    {
        // A blank id returns null without opening a per-template store.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(workTemplateId))return null;
        WorkCustomerEntity workCustomerEntity = new WorkStepVisitingCustomerState(workTemplateId).getWorkCustomerEntity();
        if (workCustomerEntity==null)return null;
        // Applied to a freshly parsed object; the stored JSON is not changed.
        workCustomerEntity.setVisitStatusCodeString(String.valueOf(1));
        return workCustomerEntity;
    }

    /**
     * Built without the per-template path but with the outer WORK_TYPE_BASE_NAME, so one map is
     * shared by all templates.
     */
    static class VisitingWorkTemplateIdState extends BaseState
    {
        private static final String KEY_MAP = "VisitingWorkTemplateIdMap";
        public VisitingWorkTemplateIdState()
        {
            super(BaseApplication.getInstance(),WORK_TYPE_BASE_NAME);
        }

        @SuppressWarnings("ConstantConditions")
        @Nullable
        public Map<String, String> getVisitingWorkTemplateIdAndCustomerIdMap()
        {
            // Null when the map was never stored or was removed after its last entry.
            return getObjectFromJson(KEY_MAP,new TypeToken<HashMap<String, String>>(){}.getType());
        }

        /**
         * Read-modify-write of the whole map; an existing template id has its customer id
         * replaced.
         */
        public void putVisitingWorkTemplateIdAndCustomerId(String workTemplateId, String customerId)
        {
            Map<String, String> visitingWorkTemplateIdAndCustomerIdMap = getVisitingWorkTemplateIdAndCustomerIdMap();
            if(visitingWorkTemplateIdAndCustomerIdMap == null)
                visitingWorkTemplateIdAndCustomerIdMap = new HashMap<>();
            visitingWorkTemplateIdAndCustomerIdMap.put(workTemplateId, customerId);

            putObjectAsJson(KEY_MAP, visitingWorkTemplateIdAndCustomerIdMap).commit();
        }

        /**
         * Does nothing when the map or the id is absent. Removing the last entry deletes the key
         * entirely, so later reads get null.
         */
        public void removeVisitingWorkTemplateId(@NonNull String workTemplateId)
        {
            Map<String, String> visitingWorkTemplateIdAndCustomerIdMap = getVisitingWorkTemplateIdAndCustomerIdMap();
            if(visitingWorkTemplateIdAndCustomerIdMap == null)
                return;
            if(!visitingWorkTemplateIdAndCustomerIdMap.containsKey(workTemplateId))
                return;
            visitingWorkTemplateIdAndCustomerIdMap.remove(workTemplateId);
            if(visitingWorkTemplateIdAndCustomerIdMap.isEmpty())
            {
                remove(KEY_MAP);
            }
            else
            {
                putObjectAsJson(KEY_MAP, visitingWorkTemplateIdAndCustomerIdMap);
            }
            // The one commit here covers either the key removal or the rewritten map.
            commit();
        }
    }
}
