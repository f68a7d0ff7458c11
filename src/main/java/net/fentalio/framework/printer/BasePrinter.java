package net.fentalio.framework.printer;

/**
 * 各型号打印机包装类的基类
 */
public abstract class BasePrinter implements IPrinter {
}
