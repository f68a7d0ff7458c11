// Stand-in for the lvrenyang printer SDK's Bluetooth port (com.lvrenyang.io.BTPrinting): an SPP socket
// to the printer's MAC address through the platform Bluetooth classes (under Robolectric,
// ShadowBluetoothSocket keeps the bytes written); Lock/Unlock keep one job at a time on the port.
package com.lvrenyang.io;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("MissingPermission")
public class BTPrinting {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final ReentrantLock mLock = new ReentrantLock();
    private BluetoothSocket mSocket;

    public boolean Open(String address, Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        try {
            mSocket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
            mSocket.connect();
            return true;
        } catch (IOException e) {
            mSocket = null;
            return false;
        }
    }

    public void Close() {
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

    public boolean IsOpened() {
        return mSocket != null && mSocket.isConnected();
    }

    public void Lock() {
        mLock.lock();
    }

    public void Unlock() {
        mLock.unlock();
    }

    /**
     * Returns the count written, or -1 when the port is closed or broken.
     */
    public int Write(byte[] buffer, int offset, int count) {
        if (!IsOpened()) {
            return -1;
        }
        try {
            mSocket.getOutputStream().write(buffer, offset, count);
            mSocket.getOutputStream().flush();
            return count;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Waits at most timeout ms for the first byte; returns the count read (0 when none came, -1 when
     * the port is closed or broken).
     */
    public int Read(byte[] buffer, int offset, int count, int timeout) {
        if (!IsOpened()) {
            return -1;
        }
        try {
            long end = System.currentTimeMillis() + timeout;
            while (mSocket.getInputStream().available() <= 0) {
                if (System.currentTimeMillis() >= end) {
                    return 0;
                }
                Thread.sleep(10);
            }
            return mSocket.getInputStream().read(buffer, offset, Math.min(count, mSocket.getInputStream().available()));
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
