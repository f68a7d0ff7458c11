// Stand-in for the Zebra link SDK's Bluetooth connection (com.zebra.sdk.comm.BluetoothConnection): an
// SPP socket to the printer's MAC address through the platform Bluetooth classes (under Robolectric,
// ShadowBluetoothSocket keeps the bytes written).
package com.zebra.sdk.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class BluetoothConnection {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final String mMacAddress;
    private BluetoothSocket mSocket;

    public BluetoothConnection(String macAddress) {
        mMacAddress = macAddress;
    }

    public void open() throws ConnectionException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || mMacAddress == null || !BluetoothAdapter.checkBluetoothAddress(mMacAddress)) {
            throw new ConnectionException("Could not connect to device: " + mMacAddress);
        }
        try {
            mSocket = adapter.getRemoteDevice(mMacAddress).createRfcommSocketToServiceRecord(SPP_UUID);
            mSocket.connect();
        } catch (IOException e) {
            mSocket = null;
            throw new ConnectionException("Could not connect to device: " + e.getMessage(), e);
        }
    }

    public boolean isConnected() {
        return mSocket != null && mSocket.isConnected();
    }

    public void write(byte[] data) throws ConnectionException {
        if (!isConnected()) {
            throw new ConnectionException("The connection is not open");
        }
        try {
            mSocket.getOutputStream().write(data);
            mSocket.getOutputStream().flush();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    /**
     * Waits at most timeout ms for the printer's answer; returns the bytes read (none when it stays
     * silent).
     */
    public byte[] read(int timeout) throws ConnectionException {
        if (!isConnected()) {
            throw new ConnectionException("The connection is not open");
        }
        try {
            long end = System.currentTimeMillis() + timeout;
            while (mSocket.getInputStream().available() <= 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            byte[] buffer = new byte[mSocket.getInputStream().available()];
            int count = mSocket.getInputStream().read(buffer, 0, buffer.length);
            return count == buffer.length ? buffer : new byte[0];
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ConnectionException("Interrupted", e);
        }
    }

    public void close() throws ConnectionException {
        if (mSocket == null) {
            return;
        }
        try {
            mSocket.getOutputStream().close();
            mSocket.close();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage(), e);
        } finally {
            mSocket = null;
        }
    }
}
