/*
 * Keeps one RFCOMM socket to a device. connect() reports connecting and starts a worker thread,
 * which opens the socket, reports connected and the device name, and then reads in 1024-byte
 * chunks, posting each chunk as text until the stream ends or fails. write() sends bytes over the
 * shared output stream from any thread. stop() closes the socket, clears the stream and reports
 * state none. The state, socket and output stream are guarded by this object's monitor, and
 * closing the socket is what breaks a read that is blocked.
 */
package fi.almedex.android.if2droid.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import fi.almedex.android.if2droid.DeviceData;
import fi.almedex.android.if2droid.Utils;
import fi.almedex.android.if2droid.activity.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial (SPP) link to one device. The state goes to the handler as MESSAGE_STATE_CHANGE with
 * 0 none, 1 connecting or 2 connected in arg1, and every text read as MESSAGE_READ.
 */
public class DeviceConnector {

    /**
     * This is the well-known Serial Port Profile service UUID, so the socket reaches the device's
     * serial service.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    private final DeviceData deviceData;
    private final BluetoothDevice device;
    private final Handler handler;
    private int state = STATE_NONE;
    private BluetoothSocket socket;
    private OutputStream outStream;
    private Thread thread;

    /**
     * Throws IllegalArgumentException when the address is not a Bluetooth address.
     */
    public DeviceConnector(DeviceData deviceData, Handler handler) {
        this.deviceData = deviceData;
        this.handler = handler;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceData.getAddress());
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int newState) {
        state = newState;
        handler.obtainMessage(BaseActivity.MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
    }

    /**
     * Connects and then reads off the UI thread.
     */
    public synchronized void connect() {
        setState(STATE_CONNECTING);
        thread = new Thread(this::run, "DeviceConnector");
        thread.start();
    }

    private void run() {
        InputStream inStream;
        try {
            BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // If stop() ran while the socket was being created, the state is already none, so the
            // thread gives up without connecting.
            synchronized (this) {
                if (state == STATE_NONE) {
                    return;
                }
                socket = s;
            }
            // connect() blocks, so it runs outside the lock. stop() can still close the stored
            // socket to abort it.
            s.connect();
            inStream = s.getInputStream();
            // The stream is set under the lock because write() and stop() use it and clear it from
            // other threads.
            synchronized (this) {
                outStream = s.getOutputStream();
            }
        } catch (IOException e) {
            Utils.log("Connect failed: " + e.getMessage());
            // If stop() already ran, it returns at once, so a failed connect reports state none
            // only once.
            stop();
            return;
        }
        setState(STATE_CONNECTED);
        handler.obtainMessage(BaseActivity.MESSAGE_DEVICE_NAME, deviceData.getName()).sendToTarget();
        byte[] buffer = new byte[1024];
        try {
            // The loop also ends when stop() sets the state to none; closing the socket makes a
            // blocked read throw.
            while (getState() == STATE_CONNECTED) {
                int n = inStream.read(buffer);
                if (n < 0) {
                    break;
                }
                // Each chunk is posted as it arrives, so one screen of text may reach the handler
                // in several messages.
                handler.obtainMessage(BaseActivity.MESSAGE_READ, new String(buffer, 0, n)).sendToTarget();
            }
        } catch (IOException e) {
            Utils.log("Connection lost: " + e.getMessage());
        }
        stop();
    }

    public synchronized void write(byte[] data) {
        if (outStream == null) {
            return;
        }
        try {
            outStream.write(data);
            outStream.flush();
        } catch (IOException e) {
            Utils.log("Write failed: " + e.getMessage());
        }
    }

    /**
     * Closes the link and reports state 0, once.
     */
    public synchronized void stop() {
        // This guard makes a second stop() a no-op, for example the reader thread's own stop()
        // after a user stop, so no second state 0 message is sent.
        if (state == STATE_NONE) {
            return;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Utils.log("Close failed: " + e.getMessage());
            }
        }
        outStream = null;
        // The reader thread calls stop() itself on exit, so it does not interrupt itself.
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
        setState(STATE_NONE);
    }
}
