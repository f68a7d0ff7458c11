/*
 * Wraps one CPR group row as a key-value entity read through getValue. JsonUtils converts it to
 * and from JSON, and a nested DAO loads groups for the current visitor type.
 */
package net.fentalio.vsfa.v104v.work.cpr.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class CprGroupEntity extends BaseEntity {

    public static CprGroupEntity fromJson(String json) {
        // Deserialises into a new instance; toJson is the matching direction.
        return JsonUtils.fromJson(json, CprGroupEntity.class);

    }

    public String getCPRGroupID(){
        return getValue("CPRGroupID");
    }

    public String getCPRObjectGroupID(){
        return getValue("CPRObjectGroupID");
    }

    public String getGroupName(){
        return getValue("GroupName");
    }

    /**
     * ModeKey 映射：
     * 02 -> 2
     * 03 -> 3
     * 其余 -> 1
     */
    public int getModeKey() {
        // setModeKey stores the raw string, so writing "02" reads back as 2, while an empty or
        // unknown code reads back as 1.
        switch (getValueNoNull("ModeKey")) {
            case "02":
                return 2;
            case "03":
                return 3;
            case "01":
            default:
                return 1;
        }
    }

    public void setModeKey(String modeKey){
        setValue("ModeKey", modeKey);
    }

    public String getPlace() {
        return getValue("Place");
    }

    public String getRS27_TID(){ return getValue("RS27_TID");}

    public String getRS28_TID(){ return getValue("RS28_TID");}

    public String toJson() {
        return JsonUtils.toJson(this);
    }

    public static class DAO extends BaseEntityDao<CprGroupEntity> {

        public DAO(Context context) {
            super(context);
        }

        public List<CprGroupEntity> getList(String cusId, String visitRecord) {
            // Binds the current visitor type ID and the visit record ID, in that order, to
            // sql_cpr_get_groups.
            return super.getList(R.string.sql_cpr_get_groups, new Object[]{VSfaConfig.getCurrentVisitorTypeID(), visitRecord});
        }

        public List<CprGroupEntity> getListByCategoryGroupID(String CategoryGroupID) {
            // Uses the same visitor type binding, with the category group ID as the second
            // argument.
            return super.getList(R.string.get_sql_cpr_get_groups_by_CPRCategoryGroupID, new Object[]{VSfaConfig.getCurrentVisitorTypeID(),CategoryGroupID});
        }


    }
}
