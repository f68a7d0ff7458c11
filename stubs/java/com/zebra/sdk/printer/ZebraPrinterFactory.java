// Stand-in for the Zebra link SDK's printer factory (com.zebra.sdk.printer.ZebraPrinterFactory):
// asks the printer which control language it speaks and builds the printer for that language.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.internal.ZebraPrinterCpcl;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class ZebraPrinterFactory {
    public static ZebraPrinter getInstance(BluetoothConnection connection) throws ConnectionException, ZebraPrinterLanguageUnknownException {
        connection.write("! U1 getvar \"device.languages\"\r\n".getBytes(StandardCharsets.US_ASCII));
        String answer = new String(connection.read(3000), StandardCharsets.US_ASCII).toLowerCase(Locale.ROOT);
        PrinterLanguage language = answer.contains("line_print") || answer.contains("cpcl") ? PrinterLanguage.CPCL : null;
        return new ZebraPrinterCpcl(connection, language);
    }
}
