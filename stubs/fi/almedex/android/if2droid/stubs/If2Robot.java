package fi.almedex.android.if2droid.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import fi.almedex.android.if2droid.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the IF2 feeder robot's controller, a device that is not rebuilt here. It sits on
 * the far end of the Bluetooth socket that Robolectric gives the app's DeviceConnector: it sends
 * the first screen when the app connects and the next one after each write it receives, staying
 * on the last, and prints every write (hex) and every screen.
 */
public class If2Robot {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final List<String> screens;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean running = true;
    private int next;
    private Thread thread;
    private InputStream appSide;

    public If2Robot(List<String> screens) {
        this.screens = screens;
    }

    /**
     * Screens from a plain text file, separated by blank lines.
     */
    public static If2Robot fromFile(String path) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        List<String> screens = new ArrayList<String>();
        for (String screen : text.replace("\r", "").split("\n\\s*\n")) {
            if (!screen.trim().isEmpty()) {
                screens.add(screen + "\n");
            }
        }
        return new If2Robot(screens);
    }

    /**
     * Listens on the socket that the app will get for this device.
     */
    public void start(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        appSide = socket.getInputStream();
        thread = new Thread(() -> serve(socket, toApp, fromApp), "If2Robot");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(BluetoothSocket socket, OutputStream toApp, InputStream fromApp) {
        try {
            while (running && !socket.isConnected()) {
                Thread.sleep(20);
            }
            send(toApp);
            byte[] buffer = new byte[256];
            while (running) {
                int n;
                try {
                    n = fromApp.read(buffer);
                } catch (IOException e) {
                    // No writer alive at the moment: wait for the next one.
                    Thread.sleep(50);
                    continue;
                }
                if (n < 0) {
                    break;
                }
                System.out.println("IF2 received: " + Utils.bytesToHex(Arrays.copyOf(buffer, n)));
                synchronized (received) {
                    received.write(buffer, 0, n);
                }
                send(toApp);
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    /**
     * Waits until the app has read the last screen, so that two screens do not run together.
     */
    private void send(OutputStream toApp) throws InterruptedException {
        if (screens.isEmpty()) {
            return;
        }
        try {
            while (running && appSide.available() > 0) {
                Thread.sleep(10);
            }
        } catch (IOException e) {
            return;
        }
        String screen = screens.get(next);
        next = Math.min(next + 1, screens.size() - 1);
        System.out.println("IF2 sends: " + screen);
        try {
            toApp.write(screen.getBytes(StandardCharsets.UTF_8));
            toApp.flush();
        } catch (IOException e) {
            System.out.println("IF2 could not send: " + e.getMessage());
        }
    }

    /**
     * Every byte received so far, as text.
     */
    public String received() {
        synchronized (received) {
            return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    public void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
