// Stand-in for the JQ printer SDK (com.jq.printer.JQPrinter): opens the Bluetooth port, wakes the
// printer, asks its status (DLE EOT, one status byte back) and sends text commands; ESC/POS output
// goes through esc.
package com.jq.printer;

import android.bluetooth.BluetoothAdapter;

import com.jq.printer.esc.ESC;

import java.nio.charset.Charset;

public class JQPrinter {
    public enum ALIGN {
        LEFT,
        CENTER,
        RIGHT
    }

    public enum PRINTER_TYPE {
        ULT113x,
        VMP02
    }

    public final JQPrinterInfo printerInfo = new JQPrinterInfo();
    public final ESC esc;
    private final Port mPort;
    private PRINTER_TYPE mPrinterType;

    public JQPrinter(BluetoothAdapter adapter, String address) {
        mPort = new Port(adapter, address);
        esc = new ESC(mPort);
    }

    public boolean open(PRINTER_TYPE printerType) {
        mPrinterType = printerType;
        return mPort.open();
    }

    public boolean close() {
        mPort.close();
        return true;
    }

    public Port getPort() {
        return mPort;
    }

    public Port.PORT_STATE getPortState() {
        return mPort.getState();
    }

    /**
     * Sends NUL bytes so a sleeping printer wakes before the first command.
     */
    public boolean wakeUp() {
        if (!mPort.write(new byte[]{0, 0, 0})) {
            return false;
        }
        try {
            Thread.sleep(mPrinterType == PRINTER_TYPE.VMP02 ? 50 : 10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    public boolean getPrinterState(int timeout) {
        return queryState(new byte[]{0x10, 0x04, 0x02}, timeout);
    }

    public boolean getPrinterState4Iprt(int timeout) {
        return queryState(new byte[]{0x10, 0x04, 0x04}, timeout);
    }

    private boolean queryState(byte[] command, int timeout) {
        if (!mPort.write(command)) {
            return false;
        }
        byte[] answer = new byte[1];
        if (mPort.read(answer, timeout) != 1) {
            return false;
        }
        printerInfo.setStatus(answer[0]);
        return true;
    }

    /**
     * A raw command line (CPCL and the like), sent in GBK and ended with CR LF.
     */
    public boolean sendCommand(String command) {
        return mPort.write((command + "\r\n").getBytes(Charset.forName("GBK")));
    }
}
