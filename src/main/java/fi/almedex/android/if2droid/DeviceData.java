package fi.almedex.android.if2droid;

import android.bluetooth.BluetoothDevice;

/**
 * Name and address of a picked device; a device without a name gets emptyName.
 */
public class DeviceData {

    private final String name;
    private final String address;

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
