/*
 * Stores the daily-work screens' progress as key-value pairs: the last selected page, the category
 * ID and name of an unfinished job, the customer picked on the list screen, and the last section
 * shown for each step. Every setter commits at once, so a read made right after the write sees the
 * value.
 */
package net.fentalio.vsfa.v105v.dailywork;

import androidx.annotation.NonNull;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.utils.TextUtils;

public class LastDailyWorkState extends BaseState
{
    public LastDailyWorkState(){
        super("LastDailyWork");
    }

    /**
     * 最后一次访问页面的序号（-1表示未知）
     */
    public int getLastPageSelectedIndex()
    {
        // A default of -1 means no page has been saved yet.
        return mPreferences.getInt("LastPageSelectedIndex", -1);
    }

    /**
     * 最后一次访问页面的序号（-1表示未知）
     */
    public void setLastPageSelectedIndex(int LastPageSelectedIndex)
    {
        mEditor.putInt("LastPageSelectedIndex", LastPageSelectedIndex).commit();
    }

    /**
     * 如果当前作业的类别ID不为空，则说明某个作业未完成
     */
    public String getMS55WorkCategoryID()
    {
        // MenuListActivity treats any non-empty value as a lock: tapping a different category
        // shows a warning instead of opening it.
        return getString("MS55WorkCategoryID",null);
    }

    /**
     * 如果当前作业的类别ID不为空，则说明某个作业未完成
     */
    public void setMS55WorkCategoryID(String v)
    {
        putString("MS55WorkCategoryID",v).commit();
    }

    /**
     * 如果当前作业的类别名称，用于提示未完成作业的类别名称
     */
    public String getMS55WorkCategoryName()
    {
        return getString("MS55WorkCategoryName",null);
    }

    /**
     * 如果当前作业的类别名称，用于提示未完成作业的类别名称
     */
    public void setMS55WorkCategoryName(String v)
    {
        putString("MS55WorkCategoryName",v).commit();
    }

    /**
     * 每一步最后显示的是第几节(0 表示第一节，-1 表示该步骤未被访问过)
     */
    public int getStepHadShowed(String step)
    {
        // The step string itself is the key, in the same store as the fixed keys, so a step name
        // must not equal another key used here, such as "LastPageSelectedIndex".
        return mPreferences.getInt(TextUtils.valueOfNoNull(step),-1);
    }

    /**
     * 列表界面选择的客户ID
     */
    @NonNull
    public String getWorkSelectCustomerId()
    {
        // Defaults to "" when nothing is stored, and MenuListActivity reads an empty value as "no
        // customer chosen yet".
        return TextUtils.valueOfNoNull(getString("DailyWorkSelectCustomerId", ""));
    }
    /**
     * 列表界面选择的客户ID
     */
    public void setWorkSelectCustomerId(String s)
    {
        putString("DailyWorkSelectCustomerId",s).commit();
    }

    /**
     * 列表界面选择的客户名称
     */
    public String getWorkSelectCustomerName()
    {
        return getString("DailyWorkSelectCustomerName", null);
    }
    /**
     * 列表界面选择的客户名称
     */
    public void setWorkSelectCustomerName(String s)
    {
        putString("DailyWorkSelectCustomerName",s).commit();
    }

    /**
     * 标记该步骤最后一次显示在第几节
     */
    public void putStepHadShowed(String step, int index)
    {
        // The key is built the same way as in getStepHadShowed, so the two stay paired for any
        // step string.
        mEditor.putInt(TextUtils.valueOfNoNull(step),index).commit();
    }
}
