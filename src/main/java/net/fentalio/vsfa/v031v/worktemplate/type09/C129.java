/*
 * Defines five public string constants holding the two-digit codes "01" to "05"; the leading zero
 * is part of each value.
 */
package net.fentalio.vsfa.v031v.worktemplate.type09;

public class C129
{
    public final static String C129_01_待执行 = "01";
    public final static String C129_02_已取消 = "02";
    public final static String C129_03_执行中 = "03";
    public final static String C129_04_已完成 = "04";
    public final static String C129_05_已过期 = "05";
}
