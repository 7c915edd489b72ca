/*
 * Owns one RFCOMM link to a device. connect() makes the socket on the caller's thread, then a new
 * thread connects, reads, and posts each state change, the device name and every received line to
 * the handler. write() sends on the caller's thread through the stream that this reader thread set
 * up. stop() closes the socket, which also ends a blocked connect or read, and reports state 0.
 * The state lives under the object's lock, so each change is posted exactly once whichever thread
 * makes it.
 */
package ru.mivero.bluetooth_terminal.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import ru.mivero.bluetooth_terminal.DeviceData;
import ru.mivero.bluetooth_terminal.Utils;

/**
 * The serial (SPP) link to one device. The handler gets what 1 for each state (arg1 2 connected,
 * 1 connecting, 0 none), what 2 for each line read, and what 4 for the device name.
 */
public class DeviceConnector {
    // 시리얼 포트 UUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final String deviceName;
    private final Handler mHandler;
    private BluetoothSocket socket;
    /**
     * Stays null until the reader thread has connected, so write() needs state 2 first.
     */
    private OutputStream output;
    private int mState = 0;

    /**
     * @throws IllegalArgumentException for an address that is not a Bluetooth address
     */
    public DeviceConnector(DeviceData deviceData, Handler handler) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceData.getAddress());
        deviceName = deviceData.getName();
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        // Only a real change is posted. A repeated stop(), from the UI and then from the ending
        // reader thread, therefore sends a single state-0 message.
        if (mState != state) {
            mState = state;
            mHandler.obtainMessage(1, state, -1).sendToTarget();
        }
    }

    // 연결은 별도 스레드에서
    public void connect() {
        // State 1 is posted before the socket exists, so the screen shows connecting even when
        // socket creation fails. That failure goes straight to stop(), which posts 0.
        setState(1);
        try {
            // Made here, so stop() can close it even while the thread is still connecting.
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            Utils.log("no socket: " + e.getMessage());
            stop();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks until the link is up, fails, or stop() closes the socket; every
                    // outcome except success lands in the IOException branch below.
                    socket.connect();
                    output = socket.getOutputStream();
                    InputStream input = socket.getInputStream();
                    setState(2);
                    mHandler.obtainMessage(4, deviceName).sendToTarget();

                    byte[] buffer = new byte[512];
                    int bytes;
                    // A line split across reads is kept here until its end arrives.
                    StringBuilder pending = new StringBuilder();
                    while ((bytes = input.read(buffer)) != -1) {
                        pending.append(new String(buffer, 0, bytes));
                        // 한 줄씩 보낸다 (a line ends at LF or CR)
                        int start = 0;
                        // Each line is sent with its own ending. For pending "ok\nT:2", the loop
                        // sends "ok\n", sets start to 3, and keeps "T:2" for the next read. A CR
                        // LF pair gives two messages: "ok\r" and then a lone "\n".
                        for (int i = 0; i < pending.length(); i++) {
                            if (pending.charAt(i) == '\n' || pending.charAt(i) == '\r') {
                                mHandler.obtainMessage(2, pending.substring(start, i + 1)).sendToTarget();
                                start = i + 1;
                            }
                        }
                        pending.delete(0, start);
                    }
                    // At end of stream, a tail without a line ending is still delivered, as it
                    // stands.
                    if (pending.length() > 0) mHandler.obtainMessage(2, pending.toString()).sendToTarget();
                } catch (IOException e) {
                    Utils.log("connection failed or lost: " + e.getMessage());
                }
                // Reached both at end of stream and after an IOException, so the state drops to 0
                // whenever the reader thread ends that way.
                stop();
            }
        }).start();
    }

    /**
     * Runs on the caller's thread and needs state 2, because output is only set once connected. A
     * failed write is only logged, and the state does not change.
     */
    public void write(byte[] data) {
        try {
            output.write(data);
        } catch (IOException e) {
            Utils.log("write failed: " + e.getMessage());
        }
    }

    /**
     * Called by the UI and again by the reader thread as it ends. Closing the socket makes that
     * thread's blocked connect or read throw, and setState's equality check keeps the second call
     * from posting another 0.
     */
    public synchronized void stop() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            Utils.log("close failed: " + e.getMessage());
        }
        setState(0);
    }
}
