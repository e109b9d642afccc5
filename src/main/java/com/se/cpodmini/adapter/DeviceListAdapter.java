/*
 * Lists discovered Bluetooth devices by hardware address, each row with an activate button that
 * reports its device to the hosting context. The constructor casts the context to
 * ActivationListener, so only a context that implements the interface can create the adapter.
 * addDevice skips devices already listed, and getDevice and clear act directly on the backing list
 * that is shared with the superclass.
 */
package com.se.cpodmini.adapter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.se.cpodmini.R;

import java.util.ArrayList;

public class DeviceListAdapter extends ArrayAdapter<BluetoothDevice> {

    private Context context;
    private ArrayList<BluetoothDevice> mLeDevices;
    private ActivationListener mListener;

    public interface ActivationListener {
        void onActivateButtonClick(BluetoothDevice device);
    }

    public DeviceListAdapter(Context context, ArrayList<BluetoothDevice> devices) {
        super(context, android.R.layout.activity_list_item, devices);
        this.context = context;
        this.mLeDevices = devices;
        // Throws ClassCastException at construction when the context does not implement
        // ActivationListener.
        mListener = (ActivationListener) context;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final BluetoothDevice device = mLeDevices.get(position);
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.device_list_item, null);
            holder.tvDeviceName = convertView.findViewById(R.id.tvDeviceName);
            holder.btnActivate = convertView.findViewById(R.id.btnActivate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Shows the MAC address, not the name; appending an empty string turns a null address into
        // the text "null".
        holder.tvDeviceName.setText(device.getAddress() + "");


        // The click listener is set again on every bind, so a recycled row's button reports the
        // device now at its position, which is captured as the final device.
        holder.btnActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onActivateButtonClick(device);
            }
        });
        return convertView;

    }

    private class ViewHolder {
        TextView tvDeviceName;
        Button btnActivate;
    }

    public void addDevice(BluetoothDevice device) {
        // BluetoothDevice equality compares addresses, so a device seen again in a scan is not
        // added a second time; this method does not call notifyDataSetChanged, so the caller
        // redraws the list.
        if (!mLeDevices.contains(device)) {
            mLeDevices.add(device);
        }
    }

    public BluetoothDevice getDevice(int position) {
        return mLeDevices.get(position);
    }


    @Override
    public void clear() {
        // Empties the shared list directly and sends no change notification, so the caller
        // redraws.
        mLeDevices.clear();
    }


}
