/*
 * Defines how a draft-saving screen is checked, saved and cleared, with default no-op hooks for
 * snapshots and data versions.
 */
package net.fentalio.vsfa.v001v.common;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.exception.LogEx;

/**
 * 需要保存数据的页面必须实现此接口，以便进行状态检查和保存，
 * 具体到实现<br/>
 * 1、可以只进行状态检查->返回检查结果<br/>
 * 2、或进行保存(该方法同时进行检查 )->返回保存结果*/
public interface IStateManager {
    /**将界面上的数据保存到本地草稿箱中*/
    default Boolean save(Context context, Bundle args, int dataVersion) throws Exception {
        // Delegates to the two-argument save, which does both the check and the store. It then
        // logs the result tagged with the implementing class name and its hashCode in hex, so
        // calls from different instances can be told apart.
        Boolean saveResult = save(context, args);
        LogEx.i(this.getClass().getSimpleName(), "id=", Integer.toHexString(hashCode()),"SaveResult=", saveResult);
        return saveResult;
    }

    /**生成快照或草稿*/
    default void createSnapshot(Context context, Bundle args,StringBuilder sb) { }

    /**清除保存*/
    void clear(Context context);

    /**
     * 进行状态检查
     * @return 检查未通过的具体原因<br/>
     */
    @Nullable List<String> check(Context context, Bundle args);

    /**
     * 进行状态检查和保存
     * @return 是否检查无误并且保存成功，true为成功<br/>
     * @throws Exception 保存异常(如数据库保存异常)*/
    Boolean save(Context context, Bundle args) throws Exception;

    /**
     * 保存dataVersion到草稿中,默认不需要实现
     * @throws Exception 保存异常(如数据库保存异常)*/
    default void saveDataVersion(Context context, Bundle args, int dataVersion) throws Exception {
    }
}
