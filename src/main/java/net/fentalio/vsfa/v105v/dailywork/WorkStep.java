/*
 * Describes one step of the daily work: its title, tab button, fragment class and arguments, and
 * whether the step must be completed. Validation, saving and clearing are delegated to an
 * IStateManager created lazily from StateManagerClassType. A step without one has no problems from
 * check(), and its save() returns null.
 */
package net.fentalio.vsfa.v105v.dailywork;

import android.content.Context;
import android.os.Bundle;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.v001v.common.IStateManager;

/**
 * 工作流程类
 */
public class WorkStep
{
    public String ID;
    public int TitleResId;//中文
    public String Title;//中文
    public Class<? extends IStateManager> StateManagerClassType;
    public Class<?> ClassType;
    public Bundle Args;
    public RadioButton TabButton;
    public boolean hadShowed = false;//浏览过，或者点击过一次，就置为true
    /**
     * When true, the save task reports this step as unfinished if it was never shown.
     */
    public boolean Required = false;//是否必须验证
    private final Context mContext;

    public WorkStep(Context context)
    {
        mContext = context;
    }

    /**
     * Never returns null; an empty list means no problems.
     */
    public List<String> check()
    {
        if (getStateManager() == null)
        {
            return new ArrayList<>();
        } else
        {
            List<String> result = getStateManager().check(mContext, Args);
            if (result == null) return new ArrayList<>();
            return result;
        }
    }

    public void clear()
    {
        if (getStateManager() != null)
        {
            getStateManager().clear(mContext);
        }
    }

    /**
     * One instance per step, created on first use and reused by check, clear and save.
     */
    private IStateManager mStateManager;

    private IStateManager getStateManager()
    {
        if (StateManagerClassType == null)
        {
            return null;
        }

        if (mStateManager == null)
        {
            try
            {
                // Requires an accessible no-argument constructor; a failure is logged and rethrown
                // unchecked.
                mStateManager = StateManagerClassType.newInstance();
            } catch (InstantiationException e)
            {
                LogEx.e(WorkStep.class.getName(), e);
                throw new RuntimeException(e);
            } catch (IllegalAccessException e)
            {
                LogEx.e(WorkStep.class.getName(), e);
                throw new RuntimeException(e);
            }
        }

        return mStateManager;
    }

    /**
     * Returns null when there is no state manager, and otherwise whatever the manager reports.
     */
    public Boolean save() throws Exception
    {
        if (getStateManager() != null)
        {
            return getStateManager().save(mContext, Args);
        }
        return null;
    }

}
