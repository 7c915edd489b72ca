/*
 * Checks DeviceListActivity against bonded devices set on the shadow adapter. Rows follow the
 * set's order, an unnamed device shows the placeholder name, and a tap returns that device's
 * address. With nothing bonded, the single message row does not close the screen.
 */
package ru.mivero.bluetooth_terminal.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Test
    public void listsPairedDevicesAndReturnsThePickedAddress() {
        BluetoothDevice named = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(named).setName("Printer");
        // A LinkedHashSet keeps insertion order, so the unnamed device is row 1.
        Set<BluetoothDevice> paired = new LinkedHashSet<BluetoothDevice>();
        paired.add(named);
        // This device is given no name, so its row shows the empty_device_name text.
        paired.add(adapter.getRemoteDevice("66:77:88:99:AA:BB"));
        shadowOf(adapter).setBondedDevices(paired);

        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView list = listOf(activity);
        assertEquals("Printer", list.getItemAtPosition(0));
        assertEquals("이름 없는 장치", list.getItemAtPosition(1));

        // Position 1 maps to the second DeviceData, so its address comes back under
        // "device_address".
        list.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("66:77:88:99:AA:BB", shadowOf(activity).getResultIntent().getStringExtra("device_address"));
    }

    @Test
    public void saysSoWhenNoneIsPaired() {
        shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());

        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView list = listOf(activity);
        assertEquals(1, list.getCount());
        assertEquals("페어링된 장치가 없습니다", list.getItemAtPosition(0));
        // The message row is at position 0, which equals devices.size(), so the click is ignored
        // and the activity is not finishing.
        list.performItemClick(null, 0, 0);
        assertFalse(activity.isFinishing());
    }

    /**
     * DeviceListActivity sets a bare ListView as its content, so it is the first child of
     * android.R.id.content.
     */
    private static ListView listOf(Activity activity) {
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
