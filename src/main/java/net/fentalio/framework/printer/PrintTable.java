/*
 * Collects receipt rows and prints them as fixed-width text lines through an IPrinter. Table rows
 * keep the print width of each cell, and the widest value seen in each column sets that column's
 * width. The first column takes whatever width is left on the line. Plain-text rows and custom
 * rows are kept in order with the table rows and are passed to the printer as they are. Widths are
 * only final after the last addRow, so all rows should be added before print is called.
 */
package net.fentalio.framework.printer;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;

public class PrintTable
{
    /**
     * Rows in the order they were added; print walks them once, so plain-text, custom and table
     * rows come out interleaved as added.
     */
    private final List<Row> mRows = new ArrayList<>();
    /**
     * key: 列的索引，value: 列内容的最大字符数
     */
    private final SparseIntArray mIndexAndMaxCount = new SparseIntArray();
    private int mColumnsSeparatorSpaceCount = 1;
    /**
     * Stays -1 until the first table row fixes the column count; any later table row with a
     * different count is logged and throws.
     */
    private int mColumnCount = -1;

    /**
     * Total print width of a line in half-width units: 32 for 58 mm paper and 48 otherwise, as
     * PrintUtils maps the template's paper type. setOneLineMaxCount overrides it.
     */
    private int mOneLineMaxCount;

    public PrintTable(IPrintTemplate printerInfo)
    {
        mOneLineMaxCount = PrintUtils.getMaxCountOfPrintableChars(printerInfo.getPaperType());
    }

    /**
     * Queues a callback that draws on the printer itself when print reaches it; a null callback is
     * skipped at print time.
     */
    public void addDiyRunnableRow(DiyRunnable runnable){
        Row row = new Row();
        row.Type = Row.ROW_TYPE_DIY;
        row.DiyRunnable = runnable;
        mRows.add(row);
    }

    public void addPlainTextRow(String text){
        Row row = new Row();
        row.Type = Row.ROW_TYPE_PLAIN_TEXT;
        row.PlainText = text;
        mRows.add(row);
    }

    private void addRow(List<String> columns)
    {
        if(mColumnCount == -1) {
            mColumnCount = columns.size();//由于只有addRow支持传入,所以至此,一个PrintTable实例的列数就固定了
        } else if(mColumnCount != columns.size()) {
            LogEx.e("PrintTable", "期望每一行列数保持一致,结果却拿到不一样的值" ,columns, "this.json", this);
            throw new RuntimeException("列数不一致!");
        }

        Row row = new Row();
        for (int i = 0, columnCount = columns.size(); i < columnCount; i++)
        {
            String column = TextUtils.valueOfNoNull(columns.get(i));
            if(i == 0){
                //只处理第一列的换行
                String[] columnArray = TextUtils.fastSplit('\n', column);
                // A multi-line first cell is split. Each line but the last becomes its own
                // plain-text row, queued ahead of this row, and only the last line stays in the
                // table and counts toward the first column's width. Example: "Tea\nlarge" queues
                // "Tea" and keeps "large".
                if(columnArray.length > 1){
                    for (int j = 0; j < columnArray.length - 1; j++) {
                        addPlainTextRow(columnArray[j]);
                    }
                    column = columnArray[columnArray.length - 1];
                }
            }
            row.Columns.add(column);

            int count = PrintUtils.getPrintCount(column);
            row.IndexAndCount.append(i, count);

            // SparseIntArray.get returns 0 for an index not yet stored, so the first table row
            // always sets each column's maximum.
            if(count > mIndexAndMaxCount.get(i))
            {
                mIndexAndMaxCount.append(i, count);
            }
        }
        mRows.add(row);
    }

    /**
     * Cells equal to this marker are dropped before the row is stored, so they do not count toward
     * the fixed column count.
     */
    public static final String IGNORE_COLUMN = "IgnoreColumn";
    public void addRow(String... columns)
    {
        List<String> columnList = new ArrayList<>();
        for (String column: columns)
        {
            if(!IGNORE_COLUMN.equals(column))
            {
                columnList.add(column);
            }
        }
        addRow(columnList);
    }

    /**
     * Counts 0 to 8 map to that many spaces; any other count falls back to a single space.
     */
    public String getColumnsSeparatorSpace()
    {
        switch (mColumnsSeparatorSpaceCount)
        {
            case 0: return "";
            case 1: return " ";
            case 2: return "  ";
            case 3: return "   ";
            case 4: return "    ";
            case 5: return "     ";
            case 6: return "      ";
            case 7: return "       ";
            case 8: return "        ";
        }
        return " ";
    }

    public int getColumnsSeparatorSpaceCount()
    {
        return mColumnsSeparatorSpaceCount;
    }

    public void setColumnsSeparatorSpaceCount(int columnsSeparatorSpaceCount)
    {
        mColumnsSeparatorSpaceCount = columnsSeparatorSpaceCount;
    }

    /**
     * Example: a 48-wide line with separator 1, where columns 1 and 2 are at most 6 and 8 wide.
     * The other columns take (1+6)+(1+8)=16, leaving 32 for the first column. The result is zero
     * or negative if the other columns fill the line.
     */
    public int getFirstColumnMaxCount()
    {
        int otherColumnCount = getOtherColumnTotalCount();
        return mOneLineMaxCount - otherColumnCount;
    }

    public int getOneLineMaxCount()
    {
        return mOneLineMaxCount;
    }

    public void setOneLineMaxCount(int oneLineMaxCount)
    {
        mOneLineMaxCount = oneLineMaxCount;
    }

    /**
     * Adds the separator plus the widest value for each column after the first; before any table
     * row mColumnCount is -1 and the sum is 0.
     */
    public int getOtherColumnTotalCount()
    {
        int otherColumnCount = 0;
        for (int i = 1; i < mColumnCount; i++)
        {
            otherColumnCount += mColumnsSeparatorSpaceCount + mIndexAndMaxCount.get(i);
        }
        return otherColumnCount;
    }

    public interface DiyRunnable{
        void Run(IPrinter printer);
    }
    /**
     * Type decides how print treats the row: table rows use Columns and IndexAndCount, plain rows
     * use PlainText, and custom rows use DiyRunnable.
     */
    private static class Row{
        public static final int ROW_TYPE_NORMAL = 0;//普通的数据格式，按照原有规则输出(第一列靠左对齐,其它列靠右对齐)
        public static final int ROW_TYPE_PLAIN_TEXT = 1;//纯文本，原样输出
        public static final int ROW_TYPE_DIY = 2;//由DiyRunnable实现
        public final SparseIntArray IndexAndCount = new SparseIntArray();
        public final List<String> Columns = new ArrayList<>();
        public int Type = ROW_TYPE_NORMAL;
        public String PlainText;
        public DiyRunnable DiyRunnable;
    }
    public void print(IPrinter printer) throws Exception
    {
        // Computed once per call, so every table row shares the same first-column width.
        int firstColumnMaxCount = getFirstColumnMaxCount();
        for (Row row: mRows)
        {
            if(row.Type == Row.ROW_TYPE_DIY){
                if(row.DiyRunnable != null) {
                    row.DiyRunnable.Run(printer);
                }
                continue;
            }

            if(row.Type == Row.ROW_TYPE_PLAIN_TEXT){
                printer.printText(row.PlainText);
                continue;
            }

            StringBuilder line = new StringBuilder();
            // A first cell wider than its slot is printed on its own line. The other cells then
            // follow on a second line after a blank first-column slot, so they stay aligned with
            // the other rows.
            if(row.IndexAndCount.get(0) > firstColumnMaxCount)
            {
                printer.printText(row.Columns.get(0));
                //第一列过长时单独占一行，其它列移到下一行
                line.append(PrintUtils.padRight("", firstColumnMaxCount));
                int columnCount = row.Columns.size();
                for (int i = 1; i < columnCount; i++)
                {
                    line.append(getColumnsSeparatorSpace());
                    String customizeText = row.Columns.get(i);
                    line.append(PrintUtils.padLeft(customizeText, mIndexAndMaxCount.get(i)));
                }
                printer.printText(line.toString());
            }
            else
            {
                // The first cell is padded on the right to left-align it. The other cells are
                // padded on the left to right-align them within their column's widest value.
                // Padding never cuts text.
                line.append(PrintUtils.padRight(row.Columns.get(0), firstColumnMaxCount));
                int columnCount = row.Columns.size();
                for (int i = 1; i < columnCount; i++)
                {
                    line.append(getColumnsSeparatorSpace());
                    String customizeText = row.Columns.get(i);
                    line.append(PrintUtils.padLeft(customizeText, mIndexAndMaxCount.get(i)));
                }
                printer.printText(line.toString());
            }
        }
    }

    /**
     * Serialises the table with JsonUtils for logging, as in the column-count error; any failure
     * falls back to Object.toString.
     */
    @Override
    public String toString(){
        try {
            return JsonUtils.toJson(this);
        }catch (Throwable ex){
            return super.toString();
        }
    }

}
