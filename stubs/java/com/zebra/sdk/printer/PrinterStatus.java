// Stand-in for the Zebra link SDK's printer status (com.zebra.sdk.printer.PrinterStatus): the flags of
// the status byte the printer answered (0x04 head open, 0x08 paper out).
package com.zebra.sdk.printer;

public class PrinterStatus {
    public final boolean isHeadOpen;
    public final boolean isPaperOut;

    public PrinterStatus(byte status) {
        isHeadOpen = (status & 0x04) != 0;
        isPaperOut = (status & 0x08) != 0;
    }
}
