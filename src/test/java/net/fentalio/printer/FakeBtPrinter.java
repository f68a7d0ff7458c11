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
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The bonded Bluetooth printer a test prints to: Robolectric's RFCOMM socket (one for every
 * connection), which answers "ready" to status queries, "line_print" (CPCL) to the Zebra language
 * query, and keeps every byte the app sends.
 */
public final class FakeBtPrinter {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public final BluetoothDevice device;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private final Thread mReader;
    /** The open connection's input, and whether its status bytes went out. */
    private OutputStream mAnswers;
    private boolean mStatusAnswered;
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
                        answer(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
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
     * again: a new one waits for the app's next connection.
     */
    private InputStream nextConnection() throws IOException {
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        mAnswers = shadowOf(socket).getInputStreamFeeder();
        mStatusAnswered = false;
        return shadowOf(socket).getOutputStreamSink();
    }

    /**
     * Answers what the app sent: the Zebra language query with its quoted value; anything else,
     * the first time on a connection, with two "ready" bytes for the status queries that follow.
     */
    private void answer(String sent) throws IOException {
        if (sent.contains("getvar \"device.languages\"")) {
            mAnswers.write("\"line_print\"".getBytes(StandardCharsets.US_ASCII));
        } else if (!mStatusAnswered) {
            mStatusAnswered = true;
            mAnswers.write(new byte[]{0, 0});
        }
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
