/*
 * Shows one row per scheduled campaign with its name and sent count, and reuses rows through a
 * ViewHolder kept in the view's tag.
 */
package com.belvivan.belvivan.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.data.ScheduledCampaign;

import java.util.ArrayList;

public class StatsScheduledCampaignAdapter extends ArrayAdapter<ScheduledCampaign> {

    private ArrayList<ScheduledCampaign> list;
    private final Activity context;

    public StatsScheduledCampaignAdapter(Activity context, ArrayList<ScheduledCampaign> list) {
        super(context, R.layout.stats_scheduled_campaigns, list);
        this.list = list;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;

        if (rowView == null) {
            // New rows are inflated from the weekly stats layout; their name and sentCount views
            // are looked up once and cached in the holder.
            rowView = this.context.getLayoutInflater().inflate(R.layout.stats_weekly_layout, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.name);
            holder.sent = (TextView) rowView.findViewById(R.id.sentCount);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        ScheduledCampaign camp = list.get(position);

        holder.name.setText(camp.getName());
        // The sent count goes through String.valueOf, because a bare int passed to setText would
        // be read as a string resource id.
        holder.sent.setText(String.valueOf(camp.getSentCount()));
        return rowView;
    }

    private class ViewHolder {
        private TextView name;
        private TextView sent;
    }
}
