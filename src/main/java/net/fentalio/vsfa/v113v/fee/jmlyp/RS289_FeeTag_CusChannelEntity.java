/*
 * Links fee tags to customer channels. The static lookup widens a channel key to itself and its
 * parent keys in tree "C403" using SCM05_LesseeTreeKey. It then collects the FeeTagKey of every
 * row that is not deleted and whose CusChannel is one of those keys, so tags set on a parent
 * channel also apply to its children.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeKey;

public class RS289_FeeTag_CusChannelEntity extends BaseEntity {
    public static final String TABLE_NAME = "RS289_FeeTag_CusChannel";
    public String getCusChannel(){return getValueNoNull("CusChannel");}
    public void setCusChannel(String value){setValue("CusChannel",value);}
    public String getFeeTagKey(){return getValueNoNull("FeeTagKey");}
    public void setFeeTagKey(String value){setValue("FeeTagKey",value);}
    public String getIsDelete(){return getValueNoNull("IsDelete");}
    public void setIsDelete(String value){setValue("IsDelete",value);}
    public String getTID(){return getValueNoNull("TID");}
    public void setTID(String value){setValue("TID",value);}

    public static class DAO extends BaseEntityDao<RS289_FeeTag_CusChannelEntity> {
        public DAO(Context context) {
            super(context);
        }
        @NonNull
        public static List<String> getFeeTagKeyListByChannelKey(String cusChannelKey) {
            List<String> cusChannelKeyList = SCM05_LesseeTreeKey.getSelfAndParentTotalKeyList("C403", cusChannelKey);
            // The keys are put into the SQL text directly: joining [A,B] with "','" inside the
            // format's quotes gives IN ('A','B'), which is why the argument array is empty.
            return DBHelper.getStringList(DBHelper.getCursorByArgs(String.format(" SELECT FeeTagKey FROM "+TABLE_NAME+" WHERE IsDelete=0 AND CusChannel in ('%s')",TextUtils.join("','",cusChannelKeyList)),new String[]{}));
        }
    }
}
