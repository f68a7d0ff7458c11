// Stand-in for the Zebra link SDK's error for a printer language it cannot drive
// (com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException).
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {
    public ZebraPrinterLanguageUnknownException(String message) {
        super(message);
    }
}
