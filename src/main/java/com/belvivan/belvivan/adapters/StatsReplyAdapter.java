/*
 * Shows one row per auto reply with its name, how many times it was triggered and how many
 * messages it sent, and reuses rows through a ViewHolder.
 */
package com.belvivan.belvivan.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.data.AutoReply;

import java.util.ArrayList;

public class StatsReplyAdapter extends ArrayAdapter<AutoReply> {

    private ArrayList<AutoReply> replies;
    private Activity context;

    public StatsReplyAdapter(Activity context, ArrayList<AutoReply> replies) {
        super(context, R.layout.stats_reply_layout, replies);
        this.replies = replies;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        AutoReply reply = replies.get(position);
        ViewHolder holder;
        // Only a new row is inflated and has its views looked up; a recycled row gets the cached
        // holder back from its tag.
        if (rowView == null) {
            rowView = context.getLayoutInflater().inflate(R.layout.stats_reply_layout, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.name);
            // The contacts field of the holder holds the triggered-count view, which is filled
            // below from getTimesTriggered.
            holder.contacts = (TextView) rowView.findViewById(R.id.triggered);
            holder.sent = (TextView) rowView.findViewById(R.id.sentCount);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        holder.name.setText(reply.getName());
        holder.contacts.setText(String.valueOf(reply.getTimesTriggered()));
        // String.valueOf turns the counts into text, because a bare int passed to setText would be
        // read as a string resource id.
        holder.sent.setText(String.valueOf(reply.getSentCount()));
        return rowView;
    }

    private class ViewHolder {
        private TextView name;
        private TextView contacts;
        private TextView sent;
    }
}
