/*
 * Shows one row per contact group with its name, contact count, sent count and opt-out count, and
 * reuses rows through a ViewHolder kept in the view's tag.
 */
package com.belvivan.belvivan.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.data.ContactGroup;

import java.util.ArrayList;

public class StatsGroupAdapter extends ArrayAdapter<ContactGroup> {


    private Activity context;
    private ArrayList<ContactGroup> groups;

    public StatsGroupAdapter(Activity context, ArrayList<ContactGroup> groups) {
        super(context, R.layout.stats_group_layout, groups);
        this.context = context;
        this.groups = groups;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // The group is read by position before the row is built, from the same list that was given
        // to the base adapter.
        ContactGroup group = groups.get(position);
        ViewHolder holder;
        // Only a new row pays for inflation and the four view lookups; a recycled row gets its
        // cached holder back from the tag.
        if (rowView == null) {
            rowView = context.getLayoutInflater().inflate(R.layout.stats_group_layout, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.name);
            holder.contacts = (TextView) rowView.findViewById(R.id.contactCount);
            holder.sent = (TextView) rowView.findViewById(R.id.sentCount);
            holder.optOuts = (TextView) rowView.findViewById(R.id.optOuts);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        holder.name.setText(group.getName());
        // Counts are converted with String.valueOf so that setText gets text, because a bare int
        // would be taken as a string resource id.
        holder.contacts.setText(String.valueOf(group.getContactCount()));
        holder.sent.setText(String.valueOf(group.getSentCount()));
        holder.optOuts.setText(String.valueOf(group.getOptOuts()));
        return rowView;
    }

    private class ViewHolder {
        private TextView name;
        private TextView contacts;
        private TextView sent;
        private TextView optOuts;
    }
}
