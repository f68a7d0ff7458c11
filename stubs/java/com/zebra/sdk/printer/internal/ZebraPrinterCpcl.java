// Stand-in for the Zebra link SDK's CPCL printer (com.zebra.sdk.printer.internal.ZebraPrinterCpcl):
// sends each command line over the connection and reads one status byte back for the status query.
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.PrinterStatus;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import java.io.UnsupportedEncodingException;

public class ZebraPrinterCpcl implements ZebraPrinter {
    private final BluetoothConnection mConnection;
    private final PrinterLanguage mLanguage;

    public ZebraPrinterCpcl(BluetoothConnection connection, PrinterLanguage language) throws ZebraPrinterLanguageUnknownException {
        if (language == null) {
            throw new ZebraPrinterLanguageUnknownException("Unknown printer language");
        }
        mConnection = connection;
        mLanguage = language;
    }

    @Override
    public PrinterLanguage getPrinterControlLanguage() {
        return mLanguage;
    }

    @Override
    public PrinterStatus getCurrentStatus() throws ConnectionException {
        mConnection.write("! U1 getvar \"device.status\"\r\n".getBytes());
        byte[] answer = mConnection.read(3000);
        if (answer.length == 0) {
            throw new ConnectionException("The printer did not answer the status query");
        }
        return new PrinterStatus(answer[0]);
    }

    @Override
    public void sendCommand(String command) throws ConnectionException {
        mConnection.write((command + "\r\n").getBytes());
    }

    @Override
    public void sendCommand(String command, String encoding) throws ConnectionException {
        try {
            mConnection.write((command + "\r\n").getBytes(encoding));
        } catch (UnsupportedEncodingException e) {
            throw new ConnectionException(e.getMessage(), e);
        }
    }
}
