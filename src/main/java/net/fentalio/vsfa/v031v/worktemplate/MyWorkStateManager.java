/*
 * Keeps today's list of working template ids in the "MyWork" BaseState, and the setter commits in
 * the same call that stores the list.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import java.util.List;

import net.fentalio.framework.BaseState;

public class MyWorkStateManager extends BaseState {
    public MyWorkStateManager() {
        super("MyWork");
    }

    public List<String> getTodayWorkingTemplateIdList() {
        return getStringList("TodayWorkingTemplateIdList");
    }

    public void setTodayWorkingTemplateIdList(List<String> todayWorkingTemplateIdList) {
        putStringList("TodayWorkingTemplateIdList",todayWorkingTemplateIdList);
        commit();
    }
}
