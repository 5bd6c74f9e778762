/*
 * Shows one row per daily special from a fixed array, with its name and sent count, and reuses
 * rows through a ViewHolder.
 */
package com.belvivan.belvivan.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.data.DailySpecial;

public class StatsWeeklyAdapter extends ArrayAdapter<DailySpecial> {

    /**
     * This is the same array given to the base adapter; its length sets the number of rows, and
     * rows are read from it by position.
     */
    private DailySpecial[] specials;
    private Activity context;

    public StatsWeeklyAdapter(Activity context, DailySpecial[] specials) {
        super(context, R.layout.stats_weekly_layout, specials);
        this.specials = specials;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        DailySpecial special = specials[position];
        ViewHolder holder;
        if (rowView == null) {
            rowView = context.getLayoutInflater().inflate(R.layout.stats_weekly_layout, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.name);
            holder.sent = (TextView) rowView.findViewById(R.id.sentCount);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        holder.name.setText(special.getName());
        // The sent count goes through String.valueOf, because a bare int passed to setText would
        // be read as a string resource id.
        holder.sent.setText(String.valueOf(special.getSentCount()));
        return rowView;
    }

    private class ViewHolder {
        private TextView name;
        private TextView sent;
    }
}
