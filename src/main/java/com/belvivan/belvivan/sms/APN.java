package com.belvivan.belvivan.sms;

/**
 * One carrier MMS access point, as read by MMSUtil.
 */
public class APN {
    public String MMSCenterUrl;
    public String MMSProxy;
    public String MMSPort;
}
