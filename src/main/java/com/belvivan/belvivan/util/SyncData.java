/*
 * Mutable holder pairing a JSON packet, a next id and a group name.
 */
package com.belvivan.belvivan.util;

import org.json.JSONObject;

public class SyncData
{
    public JSONObject packet;

    public long nextId;

    public String groupName = "All Contacts";
}
