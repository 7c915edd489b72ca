/*
 * Lists the bonded devices of the base class's adapter when created. On a tap it returns RESULT_OK
 * with the tapped device's address and finishes. The devices and names lists are filled in the
 * same order, so one list position indexes both. With nothing bonded, a single placeholder row is
 * shown that has no entry in devices.
 */
package ru.mivero.bluetooth_terminal.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import ru.mivero.bluetooth_terminal.DeviceData;
import ru.mivero.bluetooth_terminal.R;
import ru.mivero.bluetooth_terminal.activity.BaseActivity;

/**
 * Lists the paired devices and returns the picked one's address as extra "device_address".
 */
public class DeviceListActivity extends BaseActivity {
    private final ArrayList<DeviceData> devices = new ArrayList<DeviceData>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<String> names = new ArrayList<String>();
        for (BluetoothDevice device : btAdapter.getBondedDevices()) {
            DeviceData data = new DeviceData(device, getString(R.string.empty_device_name));
            devices.add(data);
            names.add(data.getName());
        }
        // This extra row sits at index devices.size(), which is 0 here, past the end of devices.
        if (devices.isEmpty()) names.add(getString(R.string.none_paired));

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Filters out the placeholder row: with no devices its position 0 is not below
                // size 0, so the tap does nothing and the screen stays open.
                if (position < devices.size()) {
                    // The caller reads the address under the key "device_address". Leaving with
                    // Back gives the caller RESULT_CANCELED and no intent, since setResult is
                    // never called.
                    setResult(RESULT_OK, new Intent().putExtra("device_address", devices.get(position).getAddress()));
                    finish();
                }
            }
        });
        setContentView(list);
    }
}
