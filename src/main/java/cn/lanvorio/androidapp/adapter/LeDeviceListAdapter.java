/*
 * Adapter holding the devices found by a scan, in the order first seen, with each row showing the
 * device's name and address. Callers feed it through addDevice and clear, then call
 * notifyDataSetChanged themselves, since neither method does.
 */
package cn.lanvorio.androidapp.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.helper.TextHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices a scan found, each listed once, with name and address.
 */
public class LeDeviceListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Owned by the adapter and empty until addDevice is called.
     */
    private List<BluetoothDevice> mDevices = new ArrayList<>();

    public LeDeviceListAdapter(Context context) {
        mContext = context;
    }

    /**
     * A device already listed is not added again; scans report each device many times.
     */
    public void addDevice(BluetoothDevice device) {
        // contains relies on BluetoothDevice.equals, which compares addresses, so the same device
        // seen again is skipped. The check is a linear search.
        if (!mDevices.contains(device)) {
            mDevices.add(device);
        }
    }

    /**
     * Empties the list for a new scan; the list view updates only after notifyDataSetChanged.
     */
    public void clear() {
        mDevices.clear();
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated against the parent but not attached, so the platform's two-line layout gets
            // its layout params.
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(android.R.id.text1);
            holder.address = (TextView) convertView.findViewById(android.R.id.text2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BluetoothDevice device = mDevices.get(position);
        String name = device.getName();
        // A device without a name, null or empty, is listed under the unknown-device label.
        if (TextHelper.isEmpty(name)) {
            holder.name.setText(R.string.activity_control_ble_unknown_device);
        } else {
            holder.name.setText(name);
        }
        holder.address.setText(device.getAddress());
        return convertView;
    }

    /**
     * Caches a row's two text views so they are looked up once per inflated row.
     */
    private static class ViewHolder {
        TextView name;
        TextView address;
    }
}
