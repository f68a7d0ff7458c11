// Stand-in for the JQ printer SDK's status holder (com.jq.printer.JQPrinterInfo): the flags of the
// last status byte the printer answered (0x01 printing, 0x04 cover open, 0x08 paper out).
package com.jq.printer;

public class JQPrinterInfo {
    public boolean isPrinting;
    public boolean isCoverOpen;
    public boolean isNoPaper;

    void setStatus(byte status) {
        isPrinting = (status & 0x01) != 0;
        isCoverOpen = (status & 0x04) != 0;
        isNoPaper = (status & 0x08) != 0;
    }
}
