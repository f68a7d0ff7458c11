/*
 * Holds one permission name constant, which its comment says must be used when sending broadcasts.
 */
package net.fentalio.vsfa;

public final class Manifest
{
    @SuppressWarnings("unused")
    public static final class permission
    {
        /**
         * 在发送广播时必须使用的权限
         */
        public static final String haixiaotong = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.example.app";
    }
}
