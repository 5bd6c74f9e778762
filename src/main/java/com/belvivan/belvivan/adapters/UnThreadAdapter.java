package com.belvivan.belvivan.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactUtil;
import com.belvivan.belvivan.sms.SMSThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Un_MessageCenter's list of threads with unsent or unhandled messages: the contact name, a
 * snippet and the date. The item id is the thread id, which Un_MessageCenter passes on to
 * SMSDetailScreen.
 */
public class UnThreadAdapter extends ArrayAdapter<SMSThread> {
    private final Context context;
    private final CoreService mService;

    public UnThreadAdapter(Context context, CoreService service, ArrayList<SMSThread> threads) {
        super(context, R.layout.un_thread_item, threads);
        this.context = context;
        this.mService = service;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.un_thread_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.nameTV = (TextView) rowView.findViewById(R.id.inbox_item_name_tv);
            viewHolder.messageTV = (TextView) rowView.findViewById(R.id.inbox_item_msg_tv);
            viewHolder.dateTV = (TextView) rowView.findViewById(R.id.inbox_item_date_tv);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        SMSThread thread = getItem(position);
        // The app's contact name wins; a blank one falls back to the name on the device.
        Contact contact = ContactUtil.getInstance().getContact(mService.getMainDb(), thread.getRecipients());
        if (contact != null && contact.getName() != null && contact.getName().trim().length() > 0) {
            viewHolder.nameTV.setText(contact.getName());
        } else {
            viewHolder.nameTV.setText(ContactUtil.getContactNameFromDevice(context, thread));
        }
        viewHolder.messageTV.setText(thread.getSnippet(mService, ""));
        viewHolder.dateTV.setText(getLastTextTime(thread.getDate()));
        return rowView;
    }

    /**
     * Today's dates show the time, e.g. "3:05 PM"; other days show month and day, e.g. "Mar 4".
     */
    private static CharSequence getLastTextTime(long date) {
        SimpleDateFormat day = new SimpleDateFormat("MMM d yyyy", Locale.US);
        if (day.format(Calendar.getInstance().getTime()).equals(day.format(date))) {
            return new SimpleDateFormat("h:mm a", Locale.US).format(date);
        }
        return new SimpleDateFormat("MMM d", Locale.US).format(date);
    }

    private static class ViewHolder {
        TextView nameTV;
        TextView messageTV;
        TextView dateTV;
    }
}
