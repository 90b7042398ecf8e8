/*
 * Binds discovered BluetoothDevice objects to the chats_list_item row layout. Each row shows the
 * device name and address with a round first-letter icon, while the date and connected badge are
 * hidden. The caller's list is kept by reference, so devices it adds appear after
 * notifyDataSetChanged. Rows are reused through a ViewHolder on the tag, and getItem returns null
 * with getItemId 0.
 */
package com.mitanex.bluetoothchat.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitanex.bluetoothchat.R;
import com.mitanex.bluetoothchat.utils.ColorGenerator;
import com.mitanex.bluetoothchat.utils.TextDrawable;

import java.util.ArrayList;

/**
 * This class is used as adapter for list of searched devices
 */
public class SearchedDevicesListAdapter extends BaseAdapter {

    private ArrayList<BluetoothDevice> mSearchedDevices;
    private Context mContext;

    public SearchedDevicesListAdapter(Context context, ArrayList<BluetoothDevice> searchedDevices) {
        mContext = context;
        // Not copied; the adapter reads the caller's list on every getCount and getView.
        mSearchedDevices = searchedDevices;
    }

    @Override
    public int getCount() {
        return mSearchedDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;

        if (view == null) {
            // The row layout is the one the chats list uses, so its date and badge views are
            // hidden below.
            view = LayoutInflater.from(mContext).inflate(R.layout.chats_list_item, viewGroup, false);
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.subTitle = (TextView) view.findViewById(R.id.sub_title);
            holder.dateView = (TextView) view.findViewById(R.id.date_time_view);
            holder.profilePic = (ImageView) view.findViewById(R.id.profile_pic);
            holder.bluetoothConnectedStatus = (ImageView) view.findViewById(R.id.bluetooth_connected_status);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Set data
        holder.dateView.setVisibility(View.GONE);


        // Discovered devices often report a null or empty name. It falls back to fixed text so the
        // first letter below can be taken.
        String deviceTitle = mSearchedDevices.get(i).getName();
        if (deviceTitle == null || deviceTitle.isEmpty()) {
            deviceTitle = "No Title";
        }

        String deviceAddress = mSearchedDevices.get(i).getAddress();

        // A null address is shown as "No Address"; an empty one is shown as is.
        if (deviceAddress == null) {
            deviceAddress = "No Address";
        }

        holder.title.setText(deviceTitle);
        holder.subTitle.setText(deviceAddress);
        // Pick a color for this view
        ColorGenerator generator = ColorGenerator.MATERIAL;
        // The colour comes from the row view object, not from the device.
        int color = generator.getColor(view);

        // The first character is always present because of the "No Title" fallback.
        String firstLetter = "" + deviceTitle.charAt(0);

        TextDrawable drawable = TextDrawable.builder().buildRound(firstLetter, color);
        holder.profilePic.setImageDrawable(drawable);

        //set to connected device
        holder.bluetoothConnectedStatus.setVisibility(View.GONE);


        return view;
    }

    /**
     * Caches a row's child views for reuse by getView.
     */
    static class ViewHolder {
        private TextView title;
        private TextView subTitle;
        private TextView dateView;
        private ImageView profilePic;
        private ImageView bluetoothConnectedStatus;
    }
}
