/*
 * Binds each ChatMetadata entry to a chat list row. The row shows the device name as title, the
 * last message or else the address as subtitle, the time, a round first-letter icon and a
 * connected badge. Child views are looked up once per inflated row and kept in a ViewHolder on the
 * view's tag. getItem returns null and getItemId returns 0, so callers have to index the list
 * themselves.
 */
package com.mitanex.bluetoothchat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitanex.bluetoothchat.R;
import com.mitanex.bluetoothchat.pojo.ChatMetadata;
import com.mitanex.bluetoothchat.utils.ColorGenerator;
import com.mitanex.bluetoothchat.utils.TextDrawable;

import java.util.ArrayList;

/**
 * This class is used as adapter for list of chats
 */
public class ChatsListAdapter extends BaseAdapter {

    /**
     * Kept by reference from the constructor, so changes the caller makes to its list show up
     * after notifyDataSetChanged.
     */
    private ArrayList<ChatMetadata> chatList;
    private Context mContext;

    public ChatsListAdapter(Context context, ArrayList<ChatMetadata> chats) {
        mContext = context;
        chatList = chats;
    }

    @Override
    public int getCount() {
        return chatList.size();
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

        // A row is inflated only when no recycled view is passed in. Its child lookups are stored
        // in the tag so recycled rows skip findViewById.
        if (view == null) {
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
        holder.dateView.setText(chatList.get(i).getTimeInString());


        // A null or empty name becomes "No Title", which guarantees a first character for the icon
        // below.
        String deviceTitle = chatList.get(i).getToDeviceName();
        if (deviceTitle == null || deviceTitle.isEmpty()) {
            deviceTitle = "No Title";
        }

        //set subtitle to last chat message
        String subTitle = "";
        // The subtitle falls back in order: last message, then device address, then "No Address".
        // For example, a chat with no messages and address "X" shows "X".
        if(chatList.get(i).getLastChatMessage() != null) {
            subTitle = chatList.get(i).getLastChatMessage();
        } else {
            subTitle = chatList.get(i).getToDeviceAddress();
        }

        if (subTitle == null) {
            subTitle = "No Address";
        }

        holder.title.setText(deviceTitle);
        holder.subTitle.setText(subTitle);
        // Pick a color for this view
        ColorGenerator generator = ColorGenerator.MATERIAL;
        // The colour is picked from the row view object passed in, not from the chat's data.
        int color = generator.getColor(view);

        // deviceTitle is never null or empty here because of the fallback above.
        String firstLetter = "" + deviceTitle.charAt(0);

        TextDrawable drawable = TextDrawable.builder().buildRound(firstLetter, color);
        holder.profilePic.setImageDrawable(drawable);

        //set to connected device
        int visibilityValue = View.GONE;
        // The badge is set on every bind, including back to GONE, so a recycled row does not keep
        // another chat's badge.
        if (chatList.get(i).isChatStatusEnabled())
            visibilityValue = View.VISIBLE;

        holder.bluetoothConnectedStatus.setVisibility(visibilityValue);

        return view;
    }

    /**
     * Caches a row's five child views so getView can rebind a recycled row without looking them up
     * again.
     */
    static class ViewHolder {
        private TextView title;
        private TextView subTitle;
        private TextView dateView;
        private ImageView profilePic;
        private ImageView bluetoothConnectedStatus;
    }
}
