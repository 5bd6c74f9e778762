package com.belvivan.belvivan.sms;

import android.text.format.DateUtils;

import com.belvivan.belvivan.CoreService;

import java.util.ArrayList;

/**
 * The messages of one reply, follow-up or special, found by its name in bt_data. type is the
 * SMSUtil.TYPE_* code its messages carry in bt_type.
 */
public class GroupThread {
    private final int type;
    private final String name;
    private final boolean active;

    public GroupThread(int type, String name, boolean active) {
        this.type = type;
        this.name = name;
        this.active = active;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The start of the newest message, or "" when there is none.
     */
    public String getSnippet(CoreService service) {
        return SMSUtil.getGroupThreadSnippet(service, name, type);
    }

    /**
     * The date and time of the newest message, or "" when there is none.
     */
    public String getSnippetDate(CoreService service) {
        String date = SMSUtil.getGroupDate(service, name, type);
        if (date.length() == 0) {
            return "";
        }
        return DateUtils.formatDateTime(service, Long.parseLong(date),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
    }

    public ArrayList<SMS> fillMessages(CoreService service) {
        return SMSUtil.getInstance().getSMSByGroupName(service, name);
    }
}
