// Stand-in for the Zebra link SDK's printer language (com.zebra.sdk.printer.PrinterLanguage).
package com.zebra.sdk.printer;

public enum PrinterLanguage {
    CPCL
}
