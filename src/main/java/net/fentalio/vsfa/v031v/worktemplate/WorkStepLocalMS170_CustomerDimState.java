/*
 * Records, in a BaseState named "LocalNewMS170TIDS", the TIDs of MS170 rows created locally on the
 * device. setLocalNewMS170TID adds one TID to the stored list under "MS170TID" and writes it back.
 * clearLocalData reads that list and deletes the matching rows through the sql_delete_MS170
 * statement. It clears the stored list only if the number of deleted rows equals the list size,
 * and it logs any CustomerID that appears more than once in MS170_CustomerDim.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;

/**
 * 记录App中本地新增的170客户表数据的TID
 */
public class WorkStepLocalMS170_CustomerDimState extends BaseState {

    public static final String WORK_TYPE_BASE_NAME = "LocalNewMS170TIDS";

    public WorkStepLocalMS170_CustomerDimState() {
        super(VSfaApplication.getInstance(), WORK_TYPE_BASE_NAME);
    }

    public static void clearLocalData() {
        try {
            WorkStepLocalMS170_CustomerDimState workState = new WorkStepLocalMS170_CustomerDimState();
            List<String> localMS170List = workState.getLocalNewMS170TIDs();
            // Stays -1 when there is nothing stored, and that is the value logged in that case.
            int row = -1;
            if (localMS170List != null && localMS170List.size() > 0) {
                StringBuilder idList = new StringBuilder();
                for (String id : localMS170List) {
                    idList.append("'").append(id).append("'").append(",");
                }
                // Drops the trailing comma. For example, TIDs a and b give "'a','b'," and become
                // "'a','b'", which is passed as the statement's only argument.
                String currentList = idList.toString().substring(0, idList.toString().lastIndexOf(","));
                row = DBHelper.execSQL(R.string.sql_delete_MS170, new Object[]{currentList});

                // When fewer rows are deleted than TIDs are stored, the list is kept, so a later
                // call tries the same TIDs again.
                if (localMS170List.size() == row) {
                    workState.clear();
                }
            }
            // The query reports each CustomerID that appears more than once as "ID=count". The
            // logging sits inside the try, so a failure here is reported as a failed deletion.
            LogEx.i(WORK_TYPE_BASE_NAME, "本地新增的170表待删除数量=", localMS170List == null ? -1 : localMS170List.size(), "实际=", row, "重复=", JsonUtils.toJson(DBHelper.getStringList(DBHelper.getCursorByArgs(
                    "select CustomerID || '=' || count(0)\n" +
                            "from MS170_CustomerDim\n" +
                            "group by CustomerID\n" +
                            "having count(0) > 1",
                    new String[0]
            ))));
        } catch (Exception ex) {
            LogEx.e(WORK_TYPE_BASE_NAME, "将本地新增的170表删除失败", ex);
        }
    }


    public List<String> getLocalNewMS170TIDs() {
        return getStringList("MS170TID");
    }

    private void petLocalNewMS170TIDS(List<String> localNewMS170TID) {
        putStringList("MS170TID", localNewMS170TID).commit();
    }

    public void setLocalNewMS170TID(String keepLocalMS170TID) {
        List<String> localNewMS170TIDs = getLocalNewMS170TIDs();
        if (localNewMS170TIDs == null) {
            localNewMS170TIDs = new ArrayList<>();
        }
        // Nothing checks for duplicates, so adding the same TID twice stores it twice.
        localNewMS170TIDs.add(keepLocalMS170TID);
        petLocalNewMS170TIDS(localNewMS170TIDs);
    }


}
