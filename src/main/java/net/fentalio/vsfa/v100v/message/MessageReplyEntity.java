/*
 * A reply row stored as BaseEntity keyed values, with one getter and setter per column, plus a Dao
 * that reads the replies of a message and saves new ones. savaInReply fills the reply person and
 * account fields from the current login before saving to TS15_MessageReply. Callers therefore set
 * only the message id, TID, text, delete flag and time, as commitReply in MessageDetailActivity
 * does.
 */
package net.fentalio.vsfa.v100v.message;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class MessageReplyEntity extends BaseEntity{
    public String getIsDelete() {
        return getValue("IsDelete");
    }
    public void setIsDelete( String value) {
        setValue("IsDelete", value);
    }
    public String getMessageID() {
        return getValue("MessageID");
    }
    public void setMessageID( String value) {
        setValue("MessageID", value);
    }
    public String getReplyAccountID() {
        return getValue("ReplyAccountID");
    }
    public void setReplyAccountID( String value) {
        setValue("ReplyAccountID", value);
    }
    public String getReplyDateTime() {
        return getValue("ReplyDateTime");
    }
    public void setReplyDateTime( String value) {
        setValue("ReplyDateTime", value);
    }
    public String getReplyPersonID() {
        return getValue("ReplyPersonID");
    }
    public void setReplyPersonID( String value) {
        setValue("ReplyPersonID", value);
    }
    public String getReplyPersonName() {
        return getValue("ReplyPersonName");
    }
    public void setReplyPersonName( String value) {
        setValue("ReplyPersonName", value);
    }
    public String getReplyText() {
        return getValue("ReplyText");
    }
    public void setReplyText( String value) {
        setValue("ReplyText", value);
    }
    public String getReplyType() {
        return getValue("ReplyType");
    }
    public void setReplyType( String value) {
        setValue("ReplyType", value);
    }
    public String getTID() {
        return getValue("TID");
    }
    public void setTID( String value) {
        setValue("TID", value);
    }

    public static class Dao extends BaseEntityDao<MessageReplyEntity> {
        public Dao(Context context) {
            super(context);
        }

        /**
         * Runs the getMessageReplyList SQL resource with the message id as its only argument;
         * MessageDetailActivity passes the message TID.
         */
        public List<MessageReplyEntity> getReplyList(String id)
        {
            return this.getList(R.string.getMessageReplyList,new Object[]{id});
        }

        /**
         * Needs a logged-in entity; any person or account values already on the reply are
         * overwritten, and the result of save is returned unchanged.
         */
        public String savaInReply(MessageReplyEntity reply)
        {
            reply.setValue("ReplyPersonID", VSfaConfig.getLastLoginEntity().getPersonID());
            reply.setValue("ReplyAccountID", VSfaConfig.getLastLoginEntity().getAccountID());
            reply.setValue("ReplyPersonName", VSfaConfig.getLastLoginEntity().getPersonName());
            return save("TS15_MessageReply", reply);
        }
    }
}
