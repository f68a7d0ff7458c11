package net.fentalio.vsfa.v100v.message;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

/**
 * TS14_MessageAppendix - 消息附件(名称, 大小, 在图片服务器上的相对地址)
 */
public class MessageAppendixEntity extends BaseEntity {
    public String getAppendixName() {
        return getValue("AppendixName");
    }

    public String getAppendixSize() {
        return getValue("AppendixSize");
    }

    public String getAppendixUrl() {
        return getValue("AppendixUrl");
    }

    public static class Dao extends BaseEntityDao<MessageAppendixEntity> {
        public Dao(Context context) {
            super(context);
        }

        /**
         * 某条消息(TID)的附件列表
         */
        public List<MessageAppendixEntity> getReplyList(String messageID) {
            return getList(R.string.getAppendixList, new Object[]{messageID});
        }
    }
}
