/*
 * Response entity whose Data carries an object with a single TID string.
 */
package net.fentalio.vsfa.v001v.common;

/**
 * 用于获取Tid的异步请求实体类
 */
public class AsyncTidEntity extends AsyncBaseEntity<AsyncTidEntity.AsyncTidEntityData>{
    public static class AsyncTidEntityData {
        public String TID;
    }
}
