package com.se.cpodmini;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

/**
 * Opened by the home screen when the stored Bluetooth device is found: connects to the device
 * given by DEVICE_ADDRESS and shows its name, address and connection state, until it is destroyed.
 */
public class DeviceControlActivity extends AppCompatActivity {

    private TextView tvConnectionState;
    private BleDevice connectedDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_control);
        // Either extra may be null; the address goes to connect as it arrives.
        String deviceName = getIntent().getStringExtra("DEVICE_NAME");
        String deviceAddress = getIntent().getStringExtra("DEVICE_ADDRESS");
        tvConnectionState = findViewById(R.id.tvConnectionState);
        ((TextView) findViewById(R.id.tvDeviceAddress)).setText(deviceAddress);
        ((TextView) findViewById(R.id.tvDeviceName)).setText(deviceName);

        // Initialised with the Application rather than this activity, so the library is not given
        // a context that dies with this screen.
        BleManager.getInstance().init(ColoocApplication.get());
        // The callbacks write to tvConnectionState, so it must be assigned before connect is
        // called.
        BleManager.getInstance().connect(deviceAddress, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                tvConnectionState.setText(R.string.searching);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                tvConnectionState.setText(R.string.unable_to_connect);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Kept before the isDestroyed check so that an onDestroy running after this point
                // disconnects this device.
                connectedDevice = bleDevice;
                // The screen went while connecting: leave the device, as onDestroy would have.
                if (isDestroyed()) {
                    BleManager.getInstance().disconnect(bleDevice);
                    return;
                }
                tvConnectionState.setText(R.string.connection_ok);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                tvConnectionState.setText(R.string.connection_lost);
            }
        });
    }

    /** Leaves the device when the screen goes. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // connectedDevice is still null here when no connection had succeeded yet; a later success
        // is handled in onConnectSuccess.
        BleManager.getInstance().disconnect(connectedDevice);
    }
}
