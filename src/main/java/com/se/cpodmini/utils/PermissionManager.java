/*
 * Checks whether Bluetooth LE and a location provider are available, and asks the user for fine
 * location permission. All methods read the Context that the constructor keeps in a static field.
 * checkPermissions shows a dialog whose dismissal starts the permission request under request code
 * 1991. onRequestPermissionsResult handles that code by re-checking after a grant or by showing
 * the dialog again after a denial.
 */
package com.se.cpodmini.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionManager extends Activity {
    private static String TAG = "Colooc Application :";
    private final int PERMISSION_REQUEST_FINE_LOCATION = 1991;
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Static, so each construction replaces the context used by every instance.
     */
    private static Context context;
    private static Activity activity;

    public PermissionManager(Context appContext) {
        context = appContext;
    }

    /**
     * Returns true only when the BLE feature exists, a default adapter exists and that adapter is
     * switched on, checked in that order; the first failure logs its reason and returns false.
     */
    public boolean checkBluetoothStatus() {
        //Checks if the device supports Bluetooth Low Energy
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.i(TAG, "Device doesn't support BLE");
            return false;
        }

        //Checks if device supports bluetooth
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Log.i(TAG, "Device doesn't support Bluetooth");
            return false;
        }

        //Checks if the Bluetooth services are enabled
        if (!mBluetoothAdapter.isEnabled()) {
            Log.i(TAG, "Bluetooth not enabled");
            return false;
        }

        return true;
    }

    /**
     * True when either the GPS or the network provider is enabled; a provider whose query throws
     * counts as disabled.
     */
    public boolean checkLocationStatus() {
        LocationManager lm = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        if (!gps_enabled && !network_enabled) {

        } else if (gps_enabled || network_enabled) {
            Log.i(TAG, "Location enabled");
            return true;
        }

        return false;
    }

    /**
     * Does nothing when fine location is already granted. Otherwise the request is made from the
     * dismiss listener, so it runs however the dialog is closed, including by the OK button.
     */
    public void checkPermissions() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            //Requesting location permission
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("App needs location access");
            builder.setMessage("Please grant location access ");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The cast requires the constructor to have received an Activity; otherwise it
                    // throws ClassCastException.
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                }
            });
            builder.show();

            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_FINE_LOCATION: {
                // Only the first result is read, since one permission was requested; an empty
                // results array would throw here.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("GRANT -->", "coarse location permission granted");
                    checkPermissions();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("App needs location access");
                    builder.setMessage("Please grant location access ");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The retry asks for coarse location but reuses the same request code,
                            // so its answer comes back to this same case.
                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                        }
                    });
                    builder.show();
                }
                break;
            }
        }
    }
}
