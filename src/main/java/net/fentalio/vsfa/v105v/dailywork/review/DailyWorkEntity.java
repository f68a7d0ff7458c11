/*
 * Row model for the daily work review tabs, tab details and the two object levels. Its getters
 * read named columns, and only DailyWorkID and CustomerName pass through TextUtils.valueOfNoNull.
 * The nested DAO wraps SQL string resources that list tabs, tab details and first- and
 * second-level names. It also has two probes that tell the detail fragment which list mode to use.
 */
package net.fentalio.vsfa.v105v.dailywork.review;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;

/**
 * @function   日常工作
 */
public class DailyWorkEntity extends BaseObjectEntity {

    /**
     * DailyWorkID 日常巡访ID
     */
    public String getDailyWorkID() {
        return TextUtils.valueOfNoNull( getValue("DailyWorkID"));
    }

    /**CustomerName 客户名称*/
    public String getCustomerName() {
        return TextUtils.valueOfNoNull(  getValue("CustomerName"));
    }


    /**RS32_TID 商品分类*/
    public String getRS32_TID() {
        return getValue("RS32_TID");
    }

    /**MS60_TID 日常工作第一级ID*/
    public String getMS60_TID() {
        return getValue("MS60_TID");
    }
    /**ItemName 日常工作第一级名字*/
    public String getItemName() {
        return getValue("ItemName");
    }

    /**Obj1ID 日常工作第一级ID*/
    public String getObj1ID() {
        return getValue("Obj1ID");
    }

    /**Obj1Name 日常工作第一级名字*/
    public String getObj1Name() {
        return getValue("Obj1Name");
    }

    /**Obj2ID 日常工作第二级ID*/
    public String getObj2ID() {
        return getValue("Obj2ID");
    }

    /**Obj2Name 日常工作第二级名字*/
    public String getObj2Name() {
        return getValue("Obj2Name");
    }

    /**
     * 日常工作分组名称
     */
    public String getGroupName(){
        return getValue("GroupName");
    }

    public static class DailyWorkEntityDao extends BaseEntityDao<DailyWorkEntity>{
        public DailyWorkEntityDao(Context context) {
            super(context);
        }

        public List<DailyWorkEntity> getTabList(String dailyWorkID){
            return super.getList(R.string.sql_dailywork_get_tabs,dailyWorkID);
        }

        public List<DailyWorkEntity> getTabDetailList(Object... params){
            return super.getList(R.string.sql_dailywork_get_tabs_detail, params);
        }

        public List<DailyWorkEntity> getObj1NameList(Object... params){
            return super.getList(R.string.sql_dailywork_get_obj1_name, params);
        }

        public ArrayList<List<DailyWorkEntity>> getObj2NameList(List<DailyWorkEntity> list, String DailyWorkID){
            ArrayList<List<DailyWorkEntity>> obj2NameList = new ArrayList<List<DailyWorkEntity>>();
            for (int i = 0; i < list.size(); i++) {
                // Rows whose Obj1ID is null add no entry. The result holds one list per row with a
                // non-null Obj1ID, in input order.
                if (list.get(i).getObj1ID()!=null) {
                    // Query arguments go in this order: Obj1ID, RS32_TID, DailyWorkID.
                    obj2NameList.add(super.getList(R.string.sql_dailywork_get_obj2_name,
                            list.get(i).getObj1ID().toString(),
                            list.get(i).getRS32_TID().toString(), DailyWorkID));
                }
            }
            return obj2NameList;
        }

        public boolean getHaveObj1(Object... params){
            boolean result=false;
            List<DailyWorkEntity> entity=super.getList(R.string.sql_dailywork_get_haveobj1, params);
            if (entity != null && entity.size() != 0) {
                // Returns false for a null or empty result. Otherwise only the first row counts:
                // true when its Obj1ID is non-null.
                result=entity.get(0).getObj1ID() != null;
            }
            return result;
        }

        public boolean getHaveObj2(Object... params){
            boolean result= false;
            // Decides from the first returned row only, and takes that row without checking the
            // list size. The result is true when its Obj2ID is non-null.
            DailyWorkEntity entity = super.getList(R.string.sql_dailywork_get_haveobj2, params).get(0);
            if (entity.getObj2ID()!=null){
                result = true;
            }
            return result;
        }
    }
}
