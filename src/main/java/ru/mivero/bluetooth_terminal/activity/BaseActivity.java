/*
 * Base for the app's ActionBarSherlock activities. It gives them the default Bluetooth adapter,
 * which getDefaultAdapter returns as null on hardware without Bluetooth, and isAdapterReady checks
 * for that null before asking whether the adapter is on.
 */
package ru.mivero.bluetooth_terminal.activity;

import android.bluetooth.BluetoothAdapter;

import com.actionbarsherlock.app.SherlockActivity;

public abstract class BaseActivity extends SherlockActivity {
    protected final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

    // 블루투스 켜기 요청에 아직 답이 오지 않았다
    protected boolean pendingRequestEnableBt = false;

    /**
     * There is an adapter and it is on.
     */
    protected boolean isAdapterReady() {
        return (btAdapter != null) && btAdapter.isEnabled();
    }
}
