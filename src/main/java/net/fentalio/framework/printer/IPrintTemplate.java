package net.fentalio.framework.printer;

/**
 * 打印模板：由打印机调用print，把内容逐行输出到打印机
 */
public interface IPrintTemplate {
    /**
     * 纸宽(mm)：58或80
     */
    int getPaperType();

    void print(IPrinter printer) throws Exception;
}
