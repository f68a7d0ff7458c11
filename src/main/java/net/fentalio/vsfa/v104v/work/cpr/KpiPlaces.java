package net.fentalio.vsfa.v104v.work.cpr;

/**
 * 执行KPI的时机，分别为进店前、执行中、执行后
 */
public class KpiPlaces {
    /**
     * 进店前
     */
    public static final int before      = 0;
    /**
     * 执行中
     */
    public static final int during      = 1;
    /**
     * 执行后
     */
    public static final int after       = 2;
}
