/*
 * Parses an XML template string into a DOM and prints each direct child of the root element to an
 * IPrinter, choosing a handler by tag name for titles, rules, paragraphs, tables and a stamp
 * image. Printer style is reset to left alignment, normal height and no enlargement before every
 * top-level node, so a paragraph's style never carries into the next node. Table children are
 * collected into one PrintTable and sent to the printer together once the whole table has been
 * read. Any exception stops the remaining nodes and its message is printed as text, and a print
 * log is saved whether or not printing succeeded.
 */
package net.fentalio.vsfa.v007v.print;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.printer.PrintAlign;
import net.fentalio.framework.printer.PrintFontEnlarge;
import net.fentalio.framework.printer.PrintFontHeight;
import net.fentalio.framework.printer.PrintTable;
import net.fentalio.framework.printer.PrintUtils;
import net.fentalio.framework.utils.TextUtils;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 基于HTML模版的统一打印输出
 */

public class HtmlPrintTemplate extends VSfaBasePrintTemplate {
    private static final String TAG = "HtmlPrintTemplate";
    /**
     * Raw template markup, which must be well-formed XML with a single root element whose direct
     * children are the printable nodes.
     */
    private final String mHtmlTemplate;
    /**
     * The template is stored as given and only parsed when printEx runs, so malformed markup fails
     * there and not at construction.
     */
    public HtmlPrintTemplate(String xml) {
        mHtmlTemplate = xml;
    }

    @Override
    protected String getPrintId() {
        return null;
    }

    @Override
    public void printEx(IPrinter printer) throws Exception {
        try {
            ByteArrayInputStream xmlInputStream = new ByteArrayInputStream(mHtmlTemplate.getBytes());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            //禁止解析外部实体
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                //部分解析器不支持这些特性
            }
            // Only the root's direct children are visited. Whitespace between tags becomes #text
            // nodes, which fall to the default branch and are logged as unsupported rather than
            // printed.
            NodeList items = factory.newDocumentBuilder().parse(xmlInputStream).getDocumentElement().getChildNodes();
            for (int i = 0; i < items.getLength(); i++) {
                // Resetting before every node means alignment or font size set by a P never leaks
                // into a following title, rule, table or image.
                printEx_ResetStyle(printer);
                Node item = items.item(i);
                // The tag name is upper-cased before matching, so <p> and <P> are handled alike.
                switch (item.getNodeName().toUpperCase()) {
                    case "TITLE": {
                        // getTextContent joins all descendant text, so any markup nested inside
                        // TITLE is flattened to plain text.
                        printHeadInfo(printer, TextUtils.valueOfNoNull(item.getTextContent()));
                        break;
                    }
                    case "HR": {
                        printEx_HR(printer, item);
                        break;
                    }
                    case "P": {
                        printEx_P(printer, item);
                        break;
                    }
                    case "TABLE": {
                        printEx_TABLE(printer, item);
                        break;
                    }
                    case "IMG": {
                        printEx_IMG(printer, item);
                        break;
                    }
                    default: {
                        LogEx.w(TAG, "HTML打印模版不支持此TagName：", item.getNodeName());
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // A parse error or printer failure lands here and abandons the remaining nodes;
            // printing the message shows on paper why output stopped.
            LogEx.e(TAG, "printEx 异常", ex);
            // Printing the message can fail too, for example when the printer itself caused the
            // first error, so it is caught separately and the log-saving step below is still
            // reached.
            try {
                printer.printText(ex.getMessage());
            } catch (Exception ex1) {
                LogEx.e(TAG, "printText 异常", ex1);
            }
        }
        //强制保存打印记录,而不考虑成功与否
        VSfaPrintRecord.savePrintLog("", "", "", isPrint2ImageMode());
    }

    /**
     * Without attributes, blank text draws a plain line and other text draws a line carrying it,
     * e.g. <hr>Total</hr>. With attributes, only class="bold" in any letter case draws a bold
     * line; any other attribute set prints nothing.
     */
    private void printEx_HR(IPrinter printer, Node item) throws Exception {
        NamedNodeMap attributes = item.getAttributes();
        if (attributes == null || attributes.getLength() == 0) {
            String text = item.getTextContent();
            if (TextUtils.isEmptyOrOnlyWhiteSpace(text)) {
                printLine(printer);
            } else {
                printHeaderLine(printer, text);
            }
        } else {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attributeItem = attributes.item(i);
                if ("class".equalsIgnoreCase(attributeItem.getNodeName()) && "bold".equalsIgnoreCase(attributeItem.getNodeValue())) {
                    printBoldLine(printer);
                    return;
                }
            }
        }
    }

    /**
     * Only src="stamp" in any letter case prints anything, through the stamp helper, and it
     * returns after the first match. Other src values are logged, and an IMG without attributes is
     * skipped silently.
     */
    private void printEx_IMG(IPrinter printer, Node item) {
        NamedNodeMap attributes = item.getAttributes();
        if (attributes != null && attributes.getLength() != 0) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attributeItem = attributes.item(i);
                String value = TextUtils.valueOfNoNull(attributeItem.getNodeValue()).toUpperCase();
                if ("SRC".equalsIgnoreCase(attributeItem.getNodeName())) {
                    if ("STAMP".equals(value)) {
                        VSfaBasePrintTemplateOuter.printStamp(getClass().getSimpleName(), printer);
                        return;
                    } else {
                        LogEx.w(TAG, "IMG标签的SRC属性暂只支持设置为 \"STAMP\" 打印印章图片.", value);
                    }
                }
            }
        }
    }

    /**
     * The style is applied first so that it governs this text. Empty or whitespace-only content
     * feeds one blank line instead, which lets <p/> act as a spacer.
     */
    private void printEx_P(IPrinter printer, Node item) throws Exception {
        printEx_P_SetStyle(printer, item);
        String text = item.getTextContent();
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(text)) {
            printer.printText(TextUtils.valueOfNoNull(item.getTextContent()));
        } else {
            printer.feedLines(1);
        }
    }

    /**
     * Starts from left, normal height and no enlargement, then overrides from attributes whose
     * names and values are compared upper-cased. Unknown names or values keep the default. For
     * example, <p align="right" fontHeight="large"> gives RIGHT and Large with enlargement left at
     * Normal, and enlarge must be spelled heighDouble to select HeighDouble.
     */
    private void printEx_P_SetStyle(IPrinter printer, Node attributeTagNode) throws Exception {
        PrintAlign align = PrintAlign.LEFT;
        PrintFontHeight fontHeight = PrintFontHeight.Normal;
        PrintFontEnlarge fontEnlarge = PrintFontEnlarge.Normal;

        NamedNodeMap attributes = attributeTagNode.getAttributes();
        if (attributes != null && attributes.getLength() != 0) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attributeItem = attributes.item(i);
                String value = TextUtils.valueOfNoNull(attributeItem.getNodeValue()).toUpperCase();
                switch (attributeItem.getNodeName().toUpperCase()) {
                    case "ALIGN": {
                        switch (value) {
                            case "LEFT": {
                                align = PrintAlign.LEFT;
                                break;
                            }
                            case "RIGHT": {
                                align = PrintAlign.RIGHT;
                                break;
                            }
                            case "CENTER": {
                                align = PrintAlign.CENTER;
                                break;
                            }
                        }
                        break;
                    }
                    case "FONTHEIGHT": {
                        switch (value) {
                            case "SMALL": {
                                fontHeight = PrintFontHeight.Small;
                                break;
                            }
                            case "NORMAL": {
                                fontHeight = PrintFontHeight.Normal;
                                break;
                            }
                            case "LARGE": {
                                fontHeight = PrintFontHeight.Large;
                                break;
                            }
                        }
                        break;
                    }
                    case "ENLARGE": {
                        switch (value) {
                            case "NORMAL": {
                                fontEnlarge = PrintFontEnlarge.Normal;
                                break;
                            }
                            case "WIDTHDOUBLE": {
                                fontEnlarge = PrintFontEnlarge.WidthDouble;
                                break;
                            }
                            case "HEIGHDOUBLE": {
                                fontEnlarge = PrintFontEnlarge.HeighDouble;
                                break;
                            }
                            case "WIDTHANDHEIGHTDOUBLE": {
                                fontEnlarge = PrintFontEnlarge.WidthAndHeightDouble;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
        // All three values are sent even when no attribute was given, so a bare <p> prints with
        // the defaults whatever the printer held before.
        printer.setAlign(align);
        printer.setFontHeight(fontHeight);
        printer.setTextEnlarge(fontEnlarge);
    }

    /**
     * Uses the same defaults as printEx_P_SetStyle, so every top-level node starts from the state
     * a plain <p> would set.
     */
    private void printEx_ResetStyle(IPrinter printer) throws Exception {
        printer.setAlign(PrintAlign.LEFT);
        printer.setFontHeight(PrintFontHeight.Normal);
        printer.setTextEnlarge(PrintFontEnlarge.Normal);
    }

    /**
     * Rows build up in document order and reach the printer only through rows.print after the
     * loop, so an exception from any child leaves the whole table unprinted.
     */
    private void printEx_TABLE(IPrinter printer, Node tableTagNode) throws Exception {
        PrintTable rows = new PrintTable(this);
        NodeList tableContentChildNodes = tableTagNode.getChildNodes();
        for (int i = 0; i < tableContentChildNodes.getLength(); i++) {
            Node tableContentItem = tableContentChildNodes.item(i);
            switch (tableContentItem.getNodeName().toUpperCase()) {
                case "TR": {
                    printEx_TABLE_TR(tableContentItem, rows);
                    break;
                }
                case "HR": {
                    printEx_TABLE_HR(tableContentItem, rows);
                    break;
                }
                case "P": {
                    printEx_TABLE_P(tableContentItem, rows);
                    break;
                }
                default: {
                    LogEx.w(TAG, "HTML打印模版的TABLE标签不支持内嵌此TagName：", tableContentItem.getNodeName());
                    break;
                }
            }
        }
        rows.print(printer);
    }

    /**
     * Chooses a line exactly as printEx_HR does, but passes a null printer and the table so that
     * the line is added as a row instead of being printed at once.
     */
    private void printEx_TABLE_HR(Node item, PrintTable rows) throws Exception {
        NamedNodeMap attributes = item.getAttributes();
        if (attributes == null || attributes.getLength() == 0) {
            String text = item.getTextContent();
            if (TextUtils.isEmptyOrOnlyWhiteSpace(text)) {
                printLine(null, rows);
            } else {
                printHeaderLine(null, text, rows);
            }
        } else {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attributeItem = attributes.item(i);
                if ("class".equalsIgnoreCase(attributeItem.getNodeName()) && "bold".equalsIgnoreCase(attributeItem.getNodeValue())) {
                    printBoldLine(null, rows);
                    return;
                }
            }
        }
    }

    /**
     * Table rows are plain text, so alignment is simulated by padding to
     * getMaxCountOfPrintableChars: right pads on the left, and center pads both sides. An align
     * value other than left, right or center, or attributes without align, fall through to the
     * plain row at the end.
     */
    private void printEx_TABLE_P(Node item, PrintTable rows) {
        NamedNodeMap attributes = item.getAttributes();
        if ((attributes == null || attributes.getLength() == 0)) {
            rows.addPlainTextRow(item.getTextContent());
        } else {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attributeItem = attributes.item(i);
                String value = TextUtils.valueOfNoNull(attributeItem.getNodeValue()).toUpperCase();
                if ("ALIGN".equalsIgnoreCase(attributeItem.getNodeName())) {
                    switch (value) {
                        case "LEFT": {
                            rows.addPlainTextRow(item.getTextContent());
                            return;
                        }
                        case "RIGHT": {
                            rows.addPlainTextRow(PrintUtils.padLeft(item.getTextContent(), getMaxCountOfPrintableChars()));
                            return;
                        }
                        case "CENTER": {
                            rows.addPlainTextRow(PrintUtils.padLeftCenterRight("", item.getTextContent(), "", getMaxCountOfPrintableChars()));
                            return;
                        }
                    }
                }
            }
            rows.addPlainTextRow(item.getTextContent());
        }
    }

    /**
     * Each TD's flattened text becomes one cell in order. Non-TD children, including whitespace
     * between tags, are logged and skipped, so <tr><td>A</td> <td>B</td></tr> gives cells [A, B].
     * A TR without any TD passes an empty array to addRow.
     */
    private void printEx_TABLE_TR(Node item, PrintTable rows) {
        NodeList tableContentChildNodes = item.getChildNodes();
        List<String> tds = new ArrayList<>();
        for (int trItemOfTDData = 0; trItemOfTDData < tableContentChildNodes.getLength(); trItemOfTDData++) {
            Node trItem = tableContentChildNodes.item(trItemOfTDData);
            if (!"TD".equalsIgnoreCase(trItem.getNodeName())) {
                LogEx.w(TAG, "HTML打印模版的TABLE.TR标签不支持内嵌此TagName：", trItem.getNodeName());
            } else {
                tds.add(TextUtils.valueOfNoNull(trItem.getTextContent()));
            }
        }
        rows.addRow(tds.toArray(new String[0]));
    }
}
