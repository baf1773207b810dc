/*
 * Fills a list with the bonded devices of the default adapter, one "name\naddress" row each, and
 * keeps the addresses in a parallel list at the same index. A tap returns the address at the
 * tapped position. Leaving without a tap keeps the cancelled result set in onCreate.
 */
package fi.almedex.android.if2droid.bluetooth;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired devices; picking one returns RESULT_OK with its address in device_address.
 */
public class DeviceListActivity extends ListActivity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private final List<String> addresses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set first so that back, or any exit without a pick, reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter the list stays empty.
        if (btAdapter != null) {
            for (BluetoothDevice device : btAdapter.getBondedDevices()) {
                adapter.add(device.getName() + "\n" + device.getAddress());
                addresses.add(device.getAddress());
            }
        }
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
        setResult(RESULT_OK, intent);
        finish();
    }
}
