package com.belvivan.belvivan.sms;

/**
 * One attachment of an MMS: its kind (SMSUtil.MEDIA_IMAGE, MEDIA_VIDEO, MEDIA_AUDIO or
 * MEDIA_OTHER) and the path of its file, as stored in the Media table.
 */
public class Media {
    private final int type;
    private final String path;

    public Media(int type, String path) {
        this.type = type;
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }
}
