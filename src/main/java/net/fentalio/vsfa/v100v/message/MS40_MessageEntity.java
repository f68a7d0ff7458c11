/*
 * A message row whose fields are stored and read as strings by column name through the base
 * entity's getValue and setValue. A few of them, such as IsReply and the two rs22_ values, have no
 * setter here. The nested Dao runs named SQL resources that return lists of these entities: the
 * titles for one message type, and message detail looked up by TID or by ID.
 */
package net.fentalio.vsfa.v100v.message;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class MS40_MessageEntity extends BaseEntity
{

	public String getContentText()
	{
		return getValue("ContentText");
	}

	public void setContentText(String ContentText)
	{
		setValue("ContentText",ContentText);
	}

	/**
	 * The count is kept as text, so callers must parse it before doing arithmetic.
	 */
	public String getCount()
	{
		return getValue("Count");
	}

	public void setCount(String Count)
	{
		setValue("Count",Count);
	}

	public String getEndDate()
	{
		return getValue("EndDate");
	}


	public void setEndDate(String EndDate)
	{
		setValue("EndDate",EndDate);
	}

	public String getIsDelete()
	{
		return getValue("IsDelete");
	}

	public void setIsDelete(String IsDelete)
	{
		setValue("IsDelete",IsDelete);
	}

	public String getIsReply()
	{
		return getValue("IsReply");
	}

	public String getMessageTypeKey()
	{
		return getValue("MessageTypeKey");
	}

	public void setMessageTypeKey(String MessageTypeKey)
	{
		setValue("MessageTypeKey",MessageTypeKey);
	}

	/**
	 * The key uses a lowercase rs22_ prefix, unlike the method name, so it has to match that exact
	 * label in the query result.
	 */
	public String getRS22_IsReceived()
	{
		return getValue("rs22_IsReceived");
	}

	public String getRS22_TID()
	{
		return getValue("rs22_TID");
	}

	public String getSendAccountID()
	{
		return getValue("SendAccountID");
	}

	public void setSendAccountID(String SendAccountID)
	{
		setValue("SendAccountID", SendAccountID);
	}

	public String getSendDateTime()
	{
		return getValue("SendDateTime");
	}

	public void setSendDateTime(String SendDateTime)
	{
		setValue("SendDateTime",SendDateTime);
	}

	public String getSendPersonID()
	{
		return getValue("SendPersonID");
	}

	public void setSendPersonID(String SendPersonID)
	{
		setValue("SendPersonID", SendPersonID);
	}
	public String getSendPersonName()
	{
		return getValue("SendPersonName");
	}

	public void setSendPersonName(String SendPersonName)
	{
		setValue("SendPersonName", SendPersonName);
	}

	public String getStartDate()
	{
		return getValue("StartDate");
	}

	public void setStartDate(String StartDate)
	{
		setValue("StartDate",StartDate);
	}

	public String getTID()
	{
		return getValue("TID");
	}

	public void setTID(String TID)
	{
		setValue("TID",TID);
	}

	public String getTitle()
	{
		return getValue("Title");
	}

	public void setTitle(String Title)
	{
		setValue("Title",Title);
	}

	/**
	 * Each query method passes its arguments positionally to a SQL string resource and returns
	 * every matching row, never null checks on input.
	 */
	public static class Dao extends BaseEntityDao<MS40_MessageEntity>
	{
		public Dao(Context context)
		{
			super(context);
		}
		/**
		 * Arguments fill the query's parameters in order: the message type key first, then the
		 * current time (messages whose validity has not ended).
		 */
		public List<MS40_MessageEntity> getTitleList(String key,String accid){
			return getList(R.string.getAllMessageTitleOfThatKind,new Object[]{key,accid});
		}


		/**
		 * Returns a list even though a single TID is given; callers get whatever number of rows
		 * the query yields, including none.
		 */
		public List<MS40_MessageEntity> getMessageDetail(String tid){
			return getList(R.string.getMessageDetail,new Object[]{tid});
		}

		/**
		 * Same shape as getMessageDetail, but it runs a separate SQL resource with the ID
		 * argument.
		 */
		public List<MS40_MessageEntity> getMessageDetailByID(String ID){
			return getList(R.string.getMessageDetailById,new Object[]{ID});
		}
	}
}
