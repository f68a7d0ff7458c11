package net.fentalio.vsfa.v104v.work;

import android.content.Context;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.INeedSaveData;
import net.fentalio.vsfa.v001v.common.IStateManager;
import net.fentalio.vsfa.v001v.common.IStateManagerMapper;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager_NeedSaveData;

public abstract class WorkBaseStateManager<TNeedSaveData extends INeedSaveData> extends WorkBaseStateManager_NeedSaveData<TNeedSaveData> {
    /**
     * Default directory, shared by every subclass that passes no directory name.
     */
    private static final String dirName = "visit_temp_saved_data";
    /**
     * @param dataModelTypeName 数据模型类型名
     * @see #cleanVisitTempSavedData() 用于清除所有的临时保存信息
     */
    public WorkBaseStateManager(String dataModelTypeName) {
        super(dirName, dataModelTypeName);
    }

    /**
     * @param dirName 保存目录名，为空时使用默认目录
     * @param dataModelTypeName 数据模型类型名
     * @see #cleanVisitTempSavedData() 用于清除所有的临时保存信息
     */
    public WorkBaseStateManager(String dirName, String dataModelTypeName) {
        // A null, empty or whitespace-only dirName falls back to the default directory.
        super(TextUtils.isEmptyOrOnlyWhiteSpace(dirName) ? WorkBaseStateManager.dirName : dirName, dataModelTypeName);
    }

    /**
     * The visit screen's manager of that type (the screen, passed as context, keeps one per type),
     * or null when the context is not a visit screen.
     */
    protected static <T extends IStateManager> T getStateManager(Context context, Class<T> clazz) {
        return context instanceof IStateManagerMapper ? ((IStateManagerMapper) context).getStateManager(clazz) : null;
    }

    public static final void cleanVisitTempSavedData() {
        // Clears only the default directory. Data saved under a custom dirName is not removed
        // here.
        net.fentalio.vsfa.v001v.common.WorkBaseStateManager.cleanWorkTempSavedData(VSfaApplication.getInstance(), WorkBaseStateManager.dirName);
    }
}
