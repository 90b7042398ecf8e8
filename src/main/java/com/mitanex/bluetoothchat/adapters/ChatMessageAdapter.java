package com.mitanex.bluetoothchat.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitanex.bluetoothchat.R;
import com.mitanex.bluetoothchat.pojo.ChatEntry;

import java.util.ArrayList;

/**
 * This class is used as adapter for the messages of one chat
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ViewHolder> {

    /**
     * Backed by the caller's list without copying; the caller appends to it and then calls
     * notifyDataSetChanged.
     */
    private ArrayList<ChatEntry> mMessages;
    private Context mContext;

    public ChatMessageAdapter(Context context, ArrayList<ChatEntry> messages) {
        mContext = context;
        mMessages = messages;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.chat_message_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatEntry entry = mMessages.get(position);
        holder.message.setText(entry.getChatMessage());
        holder.time.setText(entry.getTimeString());
        // Sent messages stand on the right in one colour, received ones on the left in another.
        holder.row.setGravity(entry.isMine() ? Gravity.END : Gravity.START);
        holder.bubble.setBackgroundResource(entry.isMine() ? R.color.message_mine : R.color.message_theirs);
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout row;
        private View bubble;
        private TextView message;
        private TextView time;

        ViewHolder(View view) {
            super(view);
            row = (LinearLayout) view;
            bubble = view.findViewById(R.id.message_bubble);
            message = (TextView) view.findViewById(R.id.message);
            time = (TextView) view.findViewById(R.id.time);
        }
    }
}
