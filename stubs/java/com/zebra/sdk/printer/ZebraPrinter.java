// Stand-in for the Zebra link SDK's printer interface (com.zebra.sdk.printer.ZebraPrinter).
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;

public interface ZebraPrinter {
    PrinterLanguage getPrinterControlLanguage();

    PrinterStatus getCurrentStatus() throws ConnectionException;

    void sendCommand(String command) throws ConnectionException;

    void sendCommand(String command, String encoding) throws ConnectionException;
}
