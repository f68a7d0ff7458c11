/*
 * Describes one step of a work flow: its ID, tab title, business class, state-manager class, sync
 * table group and required flag, plus the arguments Bundle handed to the step. Validation, saving,
 * snapshots and clearing are forwarded to the step's state manager. The manager is looked up by
 * class through the IStateManagerMapper on every call. Without a manager class or a mapper, each
 * of these operations does nothing, and those that return a value return null.
 */
package net.fentalio.vsfa.v001v.common;

import android.content.Context;
import android.os.Bundle;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.utils.TextUtils;

public class WorkStep {

    /**
     * 工作步骤的ID
     */
    public String ID;

    /**
     * 页签上的字符串文本
     */
    public String Title;

    /**
     * 页签上的字符串文本的资源ID,与Title属性二选一
     */
    public int TitleResId = -1;

    /**
     * 业务逻辑对应的Class
     */
    public Class<?> ClassType;

    /**
     * 对应的状态管理器的类类型
     */
    public Class<? extends IStateManager> StateManagerClassType;

    /**
     * 同步时同步的工作步骤数据对应的同步表分组
     */
    public String SyncTableGroup;

    /**
     * 该工作步骤在当前工作流中必填否
     */
    public boolean Required = false;

    @NonNull
    public final Bundle Args = new Bundle();

    public RadioButton TabButton;

    @Nullable
    public List<String> check() {
        if(getStateManager() == null) return null;
        List<String> errorMsgs = getStateManager().check(mContext, Args);
        // An empty list is turned into null, so callers need only a null check to know the step
        // passed.
        return (errorMsgs==null || errorMsgs.isEmpty()) ? null : errorMsgs;
    }
    public void clear() {
        if(getStateManager() != null){
            getStateManager().clear(mContext);
        }
    }
    public void createSnapshot(StringBuilder builder) {
        if(getStateManager() != null){
            getStateManager().createSnapshot(mContext, Args, builder);
        }
    }

    private final IStateManagerMapper mStateManagerMapper;
    private final Context mContext;

    public WorkStep(@NonNull Context context, @Nullable IStateManagerMapper stateManagerMapper) {
        mContext = context;
        mStateManagerMapper = stateManagerMapper;
    }

    /**
     * Takes the Context from the mapper, so the mapper must not be null here, unlike in the other
     * constructor.
     */
    public WorkStep(@NonNull IStateManagerMapper stateManagerMapper) {
        mStateManagerMapper = stateManagerMapper;
        mContext = stateManagerMapper.getContext();
    }

    @Nullable
    public IStateManager getStateManager() {
        if(StateManagerClassType == null || mStateManagerMapper == null){
            return null;
        }
        return mStateManagerMapper.getStateManager(StateManagerClassType);
    }

    @Nullable
    public Boolean save(int dataVersion) throws Exception {
        if(getStateManager() == null) return null;
        return getStateManager().save(mContext, Args, dataVersion);
    }

    @NonNull
    public String getTitleDisplayString() {
        // Title wins when it holds non-blank text. Otherwise TitleResId is resolved through
        // VSfaI18N, and if it is still -1 the step is misconfigured and a RuntimeException is
        // thrown.
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(Title))
            return Title;
        if(TitleResId==-1)
            throw new RuntimeException("WorkStep配置有误! Title或TitleResId 属性必须设置其一!现在两者都为空!"
                    + "ID="+ID
                    +" ClassType="+ClassType.getName());
        return VSfaI18N.getGlobalReplacedString(TitleResId);
    }

    public void saveDataVersion(int mProtocolDataVersion) throws Exception {
        if(getStateManager() == null) return ;
        getStateManager().saveDataVersion(mContext, Args, mProtocolDataVersion);
    }
}
