package com.belvivan.belvivan.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.belvivan.belvivan.ComposeMessage;

import java.util.ArrayList;

/**
 * Suggests contact groups for the "To" box: groups whose name contains the typed text, ignoring
 * case, shown as "name (count)". Picking one puts its name in the box. The layout must be a
 * TextView.
 */
public class ToBoxAutoCompleteAdaptor extends ArrayAdapter<ComposeMessage.Group> implements Filterable {

    private final ArrayList<ComposeMessage.Group> groups;

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<ComposeMessage.Group> found = new ArrayList<>();
            String typed = constraint == null ? "" : constraint.toString().trim().toLowerCase(SBTConstants.CURRENT_LOCALE);
            for (ComposeMessage.Group g : groups) {
                if (g.getName().toLowerCase(SBTConstants.CURRENT_LOCALE).contains(typed)) {
                    found.add(g);
                }
            }
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            setNotifyOnChange(false);
            clear();
            addAll((ArrayList<ComposeMessage.Group>) results.values);
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((ComposeMessage.Group) resultValue).getName();
        }
    };

    public ToBoxAutoCompleteAdaptor(Context context, int layout, ArrayList<ComposeMessage.Group> groups) {
        // the adapter keeps a copy to filter, the caller's list stays as it is
        super(context, layout, new ArrayList<>(groups));
        this.groups = groups;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        ComposeMessage.Group g = getItem(position);
        view.setText(g.getName() + " (" + g.getCount() + ")");
        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
