/*
 * Maps one contact row, including its group key and group name, as string fields over the
 * framework's base entity. Its Dao loads lists of contacts or groups through queries kept as
 * string resources; one query is filtered by group key and one by TID.
 */
package net.fentalio.vsfa.v060v.contacts;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class Demo01_MailListEntity extends BaseEntity {

    public String getEmail() {
        return getValueNoNull("Email");
    }

    public void setEmail(String Email) {
        this.setValue("Email", Email);
    }

    public String getGroupName() {
        return getValueNoNull("GroupName");
    }

    public void setGroupName(String GroupName) {
        this.setValue("GroupName", GroupName);
    }

    public String getMailGroupKey() {
        // Groups are selected by this key; the list screen treats an empty key as no filter.
        return getValueNoNull("MailGroupKey");
    }

    public void setMailGroupKey(String MailGroupKey) {
        this.setValue("MailGroupKey", MailGroupKey);
    }

    public String getName() {
        return getValueNoNull("Name");
    }

    public void setName(String Name) {
        this.setValue("Name", Name);
    }

    public String getNameEn() {
        return getValueNoNull("NameEn");
    }

    public void setNameEn(String NameEn) {
        this.setValue("NameEn", NameEn);
    }

    public String getPic() {
        return getValueNoNull("Pic");
    }

    public void setPic(String Pic) {
        this.setValue("Pic", Pic);
    }

    public String getPositionName() {
        return getValueNoNull("PositionName");
    }

    public void setPositionName(String PositionName) {
        this.setValue("PositionName", PositionName);
    }

    public String getTID() {
        // Passed between screens to reopen a contact; see getMailInfo.
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        this.setValue("TID", TID);
    }

    public String getTel() {
        return getValueNoNull("Tel");
    }

    public void setTel(String Tel) {
        this.setValue("Tel", Tel);
    }

    public static class Dao extends BaseEntityDao<Demo01_MailListEntity> {

        public Dao(Context context) {
            super(context);
        }

        public List<Demo01_MailListEntity> getAllGroupList() {
            // Every contact, used when the "all" entry or an empty key is chosen.
            return getList(R.string.getAllGroupList);
        }

        public List<Demo01_MailListEntity> getAllGroupName() {
            // One entity per group, read for GroupName and MailGroupKey by the group picker.
            return getList(R.string.getAllGroupName);
        }

        public List<Demo01_MailListEntity> getGroupList(String groupKey) {
            // Contacts of one group; the key is passed as the query argument.
            return getList(R.string.getGroupList, groupKey);
        }

        public Demo01_MailListEntity getMailInfo(String tid) {
            List<Demo01_MailListEntity> list = getList(R.string.getMailInfo, tid);
            // No match gives null, which makes the details screen close; with several matches only
            // the first is used.
            return list.isEmpty() ? null : list.get(0);
        }
    }
}
