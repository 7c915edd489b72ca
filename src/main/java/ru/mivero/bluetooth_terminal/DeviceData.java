/*
 * Holds the display name and address of one Bluetooth device, both read once when the object is
 * made. A device that reports a null or empty name gets the caller's emptyName instead, so getName
 * never returns null or "".
 */
package ru.mivero.bluetooth_terminal;

import android.bluetooth.BluetoothDevice;

public class DeviceData {
    private final String name;
    private final String address;

    /**
     * @param emptyName shown instead of the name of a device that has none
     */
    public DeviceData(BluetoothDevice device, String emptyName) {
        String deviceName = device.getName();
        name = (deviceName == null || deviceName.isEmpty()) ? emptyName : deviceName;
        address = device.getAddress();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
