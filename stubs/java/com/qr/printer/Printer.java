// Stand-in for the QiRui printer SDK (com.qr.printer.Printer): connects to the printer's MAC address
// over an SPP socket of the platform Bluetooth classes (under Robolectric, ShadowBluetoothSocket keeps
// the bytes), sends CPCL command lines in GBK, and reads one status byte back for printerStatus
// (0x00 OK, 0x01 printing, 0x04 cover open, 0x08 no paper, 0x10 battery low).
package com.qr.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class Printer {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final Charset GBK = Charset.forName("GBK");
    private BluetoothSocket mSocket;

    public void connect(String model, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return;
        }
        try {
            mSocket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
            mSocket.connect();
        } catch (IOException e) {
            mSocket = null;
        }
    }

    public boolean isConnected() {
        return mSocket != null && mSocket.isConnected();
    }

    public void disconnect() {
        if (mSocket == null) {
            return;
        }
        try {
            mSocket.getOutputStream().close();
            mSocket.close();
        } catch (IOException ignored) {
        }
        mSocket = null;
    }

    private boolean write(byte[] data) {
        if (!isConnected()) {
            return false;
        }
        try {
            mSocket.getOutputStream().write(data);
            mSocket.getOutputStream().flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * One command line, sent in GBK and ended with CR LF.
     */
    public boolean portSendCmd(String command) {
        return write((command + "\r\n").getBytes(GBK));
    }

    /**
     * CPCL EG: the bitmap as hex dots (dark pixels print) at x, y.
     */
    public boolean drawGraphic2(int x, int y, int width, int height, Bitmap bitmap) {
        int bytesPerRow = (width + 7) / 8;
        StringBuilder hex = new StringBuilder();
        for (int row = 0; row < height; row++) {
            for (int b = 0; b < bytesPerRow; b++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int col = b * 8 + bit;
                    if (col < width && col < bitmap.getWidth() && row < bitmap.getHeight()) {
                        int pixel = bitmap.getPixel(col, row);
                        int gray = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
                        if (Color.alpha(pixel) > 127 && gray < 128) {
                            value |= 0x80 >> bit;
                        }
                    }
                }
                hex.append(String.format("%02X", value));
            }
        }
        return portSendCmd(String.format("EG %d %d %d %d %s", bytesPerRow, height, x, y, hex));
    }

    public String printerStatus() {
        if (!isConnected()) {
            return "Printer is disconnect";
        }
        if (!write(new byte[]{0x10, 0x04, 0x02})) {
            return "Print Write Error";
        }
        try {
            long end = System.currentTimeMillis() + 3000;
            while (mSocket.getInputStream().available() <= 0) {
                if (System.currentTimeMillis() >= end) {
                    return "Print Read Error";
                }
                Thread.sleep(10);
            }
            int status = mSocket.getInputStream().read();
            if (status < 0) {
                return "Print Read Error";
            }
            if ((status & 0x04) != 0) return "CoverOpened";
            if ((status & 0x08) != 0) return "NoPaper";
            if ((status & 0x10) != 0) return "BatteryLow";
            if ((status & 0x01) != 0) return "Printing";
            return "OK";
        } catch (IOException e) {
            return "Print Read Error";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "Print Read Error";
        }
    }
}
