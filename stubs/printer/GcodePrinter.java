/*
 * Answers the app over the shared shadow socket. A daemon thread waits for the connection, records
 * every byte in written and every nonempty CR- or LF-ended line in received, and writes back
 * answer()'s replies. It closes its feeder once the socket disconnects.
 */
package printer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the 3D printer at the other end of the Bluetooth serial link: a device, so not
 * rebuilt, only answered for. It is paired on Robolectric's shadow Bluetooth adapter, reads each
 * G-code line that the app writes to the shadow socket and answers as a printer does, from what it
 * was sent and what it holds: its reply lines, then "ok".
 */
public class GcodePrinter implements Runnable {
    /** Every line it has read, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** Every byte that the app wrote, as a character. */
    public final StringBuffer written = new StringBuffer();

    private final BluetoothSocket socket;
    private final List<String> files = Arrays.asList("CUBE.GCO", "VASE.GCO", "GEAR.GCO");
    private double temperature = 25.0;
    private double target = 0.0;
    private double zOffset = -1.5;
    private String selected;
    private volatile boolean printing;

    /**
     * Pairs a printer under the name and address on the default adapter and starts it listening.
     */
    public static GcodePrinter pair(String name, String address) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The shadow device hands this same socket to the app's createRfcommSocketToServiceRecord.
        GcodePrinter printer = new GcodePrinter(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        Thread thread = new Thread(printer, "printer");
        thread.setDaemon(true);
        thread.start();
        return printer;
    }

    private GcodePrinter(BluetoothSocket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            while (!socket.isConnected()) Thread.sleep(10);
            InputStream in = shadowOf(socket).getOutputStreamSink();
            OutputStream out = shadowOf(socket).getInputStreamFeeder();
            StringBuilder line = new StringBuilder();
            while (socket.isConnected()) {
                if (in.available() == 0) {
                    Thread.sleep(10);
                    continue;
                }
                char c = (char) in.read();
                written.append(c);
                // A line ends at CR or LF, as a printer reads it.
                if (c != '\r' && c != '\n') {
                    line.append(c);
                } else if (line.length() > 0) {
                    received.add(line.toString());
                    for (String reply : answer(line.toString())) {
                        out.write((reply + "\n").getBytes());
                    }
                    line.setLength(0);
                }
            }
            // The link is closed: the app's reader sees the end of its stream, as on a device.
            out.close();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<String> answer(String line) {
        List<String> replies = new ArrayList<String>();
        String[] words = line.split(" ", 2);
        String argument = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "M105":
                replies.add("T:" + temperature + " /" + target);
                break;
            case "M109": // sets the target and waits until it is reached
                // Unlike a real printer, which takes time to heat before its ok, the temperature
                // here equals the target at once.
                target = Double.parseDouble(argument.substring(1));
                temperature = target;
                break;
            case "M851":
                if (argument.startsWith("Z")) zOffset = Double.parseDouble(argument.substring(1));
                else replies.add("echo:Z Offset:" + zOffset);
                break;
            case "M21":
                replies.add("echo:SD card ok");
                break;
            case "M20":
                replies.add("Begin file list");
                replies.addAll(files);
                replies.add("End file list");
                break;
            case "M23":
                selected = files.contains(argument) ? argument : null;
                replies.add(selected != null ? "File opened: " + argument : "open failed, File: " + argument);
                break;
            case "M24":
                printing = selected != null;
                break;
            case "M25":
                printing = false;
                break;
        }
        replies.add("ok");
        return replies;
    }

    public boolean isPrinting() {
        return printing;
    }
}
