/*
 * Common response envelope holding a typed payload, a message and a result code. isResultHadError
 * treats a response as successful only when ResultCode is 0 and Message equals "ok" in any case. A
 * null Message becomes "NULL" and counts as an error.
 */
package net.fentalio.vsfa.v001v.common;

import androidx.annotation.Nullable;

public class AsyncBaseEntity<T>
{
    @Nullable
    public T Data;
    @Nullable
    public String Message;
    public int ResultCode;

    //原始响应字符串, 不参与序列化
    public transient String OriginalResponseString;

    public boolean isResultHadError(){
        return this.ResultCode!=0 || !"OK".equals(String.valueOf(Message).toUpperCase());
    }
}
