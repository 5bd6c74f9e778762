/*
 * Shows one row per timed followup with its name and sent count, and reuses inflated rows through
 * a ViewHolder kept in the view's tag.
 */
package com.belvivan.belvivan.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.data.TimedFollowup;

import java.util.ArrayList;

public class StatsFollowupsAdapter extends ArrayAdapter<TimedFollowup> {

    private ArrayList<TimedFollowup> fups;
    private Activity context;

    public StatsFollowupsAdapter(Activity context, ArrayList<TimedFollowup> fups) {
        super(context, R.layout.stats_followup_layout, fups);
        this.fups = fups;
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
        // The followup is read by position from the list held here, which is the same one handed
        // to the base adapter.
        TimedFollowup fup = fups.get(position);

        holder.name.setText(fup.getName());
        holder.sent.setText(String.valueOf(fup.getSentCount()));

        return rowView;
    }

    private class ViewHolder {
        private TextView name;
        private TextView sent;
    }
}
