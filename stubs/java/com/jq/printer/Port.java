// Stand-in for the JQ printer SDK's Bluetooth port (com.jq.printer.Port): an SPP socket to the printer's
// MAC address through the platform Bluetooth classes. The bytes written here are what the printer gets
// (under Robolectric, ShadowBluetoothSocket keeps them in its output-stream sink).
package com.jq.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class Port {
    public enum PORT_STATE {
        PORT_OPEND,
        PORT_CLOSED
    }

    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter mAdapter;
    private final String mAddress;
    private BluetoothSocket mSocket;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    private PORT_STATE mState = PORT_STATE.PORT_CLOSED;

    Port(BluetoothAdapter adapter, String address) {
        mAdapter = adapter;
        mAddress = address;
    }

    boolean open() {
        if (mAdapter == null || mAddress == null || !BluetoothAdapter.checkBluetoothAddress(mAddress)) {
            return false;
        }
        try {
            mSocket = mAdapter.getRemoteDevice(mAddress).createRfcommSocketToServiceRecord(SPP_UUID);
            mSocket.connect();
            mOutputStream = mSocket.getOutputStream();
            mInputStream = mSocket.getInputStream();
            mState = PORT_STATE.PORT_OPEND;
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    void close() {
        mState = PORT_STATE.PORT_CLOSED;
        try {
            if (mOutputStream != null) {
                mOutputStream.flush();
                mOutputStream.close();
            }
        } catch (IOException ignored) {
        }
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException ignored) {
        }
        mOutputStream = null;
        mInputStream = null;
        mSocket = null;
    }

    PORT_STATE getState() {
        return mState;
    }

    public boolean write(byte[] data) {
        if (mState != PORT_STATE.PORT_OPEND) {
            return false;
        }
        try {
            mOutputStream.write(data);
            mOutputStream.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads what the printer has answered, waiting at most timeout ms for the first byte.
     * Returns the count read, 0 when nothing came in time, -1 when the port is closed or broken.
     */
    int read(byte[] buffer, int timeout) {
        if (mState != PORT_STATE.PORT_OPEND) {
            return -1;
        }
        long end = System.currentTimeMillis() + timeout;
        try {
            while (mInputStream.available() <= 0) {
                if (System.currentTimeMillis() >= end) {
                    return 0;
                }
                Thread.sleep(10);
            }
            return mInputStream.read(buffer, 0, Math.min(buffer.length, mInputStream.available()));
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
