package net.fentalio.printer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * The bonded Bluetooth printer a test prints to: Robolectric's RFCOMM socket (one for every
 * connection), which answers "ready" to status queries and keeps every byte the app sends.
 */
public final class FakeBtPrinter {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public final BluetoothDevice device;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private final Thread mReader;
    /** Connections the app has closed, and whether bytes came in on the open one. */
    private int mClosedConnections;
    private boolean mSending;

    public FakeBtPrinter(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        ShadowBluetoothDevice.reset();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING | 0x80)));
        InputStream first = nextConnection();
        mReader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                for (InputStream sink = first; ; ) {
                    for (int n; (n = sink.read(buffer)) != -1; ) {
                        synchronized (mReceived) {
                            mReceived.write(buffer, 0, n);
                            mSending = true;
                        }
                    }
                    sink = nextConnection();
                    synchronized (mReceived) {
                        mSending = false;
                        mClosedConnections++;
                        mReceived.notifyAll();
                    }
                }
            } catch (Exception ignored) {
            }
        });
        mReader.setDaemon(true);
        mReader.start();
    }

    /**
     * Robolectric hands out one socket per device until reset, and a closed one cannot connect
     * again: a new one, answering two status queries, waits for the app's next connection.
     */
    private InputStream nextConnection() throws IOException {
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{0, 0});
        return shadowOf(socket).getOutputStreamSink();
    }

    /**
     * Waits until a print job has closed its connection and none is sending; true when the text
     * reached the printer in the given charset.
     */
    public boolean received(String text, Charset charset) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        synchronized (mReceived) {
            while ((mClosedConnections == 0 || mSending) && System.currentTimeMillis() < end) mReceived.wait(100);
        }
        shadowOf(getMainLooper()).idle();
        byte[] all;
        synchronized (mReceived) {
            all = mReceived.toByteArray();
        }
        byte[] wanted = text.getBytes(charset);
        outer:
        for (int i = 0; i + wanted.length <= all.length; i++) {
            for (int j = 0; j < wanted.length; j++) {
                if (all[i + j] != wanted[j]) continue outer;
            }
            return true;
        }
        return false;
    }
}
