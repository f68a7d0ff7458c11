/*
 * Base for daily-work state managers that stores every named state under one shared directory
 * name, so cleanDailyWorkTempSavedData clears the saved state of all subclasses in a single call.
 */
package net.fentalio.vsfa.v105v.dailywork;

import net.fentalio.framework.BaseState;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.IStateManager;

public abstract class DailyWorkBaseStateManager extends BaseState implements IStateManager {
    private static final String dirName="daily_work_temp_saved_data";
    public DailyWorkBaseStateManager(String name) {
        super(dirName, name);
    }

    public static final void cleanDailyWorkTempSavedData()
    {
        clearStateDir(VSfaApplication.getInstance(), dirName);
    }
}
