/*
 * Moves the app's stored messaging data between the local database and a JSON sync payload, in
 * both directions. On a pull, pullFromWebSync clears custom auto replies and templates, then loads
 * groups, replies, templates, contacts, timed, scheduled and daily records from named keys in the
 * payload. Groups are loaded first because replies, contacts and campaigns look up group ids by
 * group name. On a push, newBackupForOnline builds one packet per call. SyncData.nextId carries
 * the contact paging position from call to call and is set to -1 once a page comes back empty.
 */
package com.belvivan.belvivan.util;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.DailySpecial;
import com.belvivan.belvivan.data.DailyUtil;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.data.SchedUtil;
import com.belvivan.belvivan.data.ScheduledCampaign;
import com.belvivan.belvivan.data.Template;
import com.belvivan.belvivan.data.TemplateUtil;
import com.belvivan.belvivan.data.TimedFollowup;
import com.belvivan.belvivan.data.TimedUtil;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.framework.Convert;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncUtil {
    
    /**
     * Single shared instance, created lazily by getInstance; the class keeps no other state, so
     * every method works only from its arguments and the database.
     */
    private static SyncUtil util;
    
    private SyncUtil() {  }
    
    /**
     * Creates the instance on first call and returns that same object afterwards.
     */
    public static SyncUtil getInstance() {
        if (util == null) {
            util = new SyncUtil();
        }
        return util;
    }
    
    /**
     * Only custom-type auto replies are removed; contacts and groups stay in place. Core and
     * standard replies survive, so in loadRepliesData a payload reply whose name matches one of
     * them updates it in place, and the other names come back as fresh custom rows.
     */
    private void deleteContactsAndGroupsForSync(CoreService srv) {
        // removes all custom (type 2) auto replies
        ArrayList<AutoReply> autoreplies = ReplyUtil.getInstance().getAutoReplies(srv.getMainDb(), AutoReply.CUSTOM);
        for (AutoReply ar : autoreplies) {
            ReplyUtil.getInstance().deleteAutoReply(srv.getMainDb(), ar.getId(), true, true);
        }
    }
    
    /**
     * Deletes every stored template one by one; a null list from TemplateUtil is treated as
     * nothing to delete.
     */
    private void deleteAllTemplates(CoreService srv) {
        ArrayList<Template> list = TemplateUtil.getInstance().getTemplates(srv.getMainDb());
        if (list != null) {
            for (Template tmp : list) {
                tmp.delete(srv.getMainDb());
            }
        }
    }
    
    /**
     * Any JSONException from a missing required array stops the remaining loads. Work already
     * done, including the deletions, is not undone by this method.
     */
    public void pullFromWebSync(CoreService srv, JSONObject jsonData) throws Exception {
        deleteContactsAndGroupsForSync(srv);
        deleteAllTemplates(srv);
        
        loadGroupsData(srv, jsonData);
        
        loadRepliesData(srv, jsonData);
        
        loadTemplates(srv, jsonData);
        
        loadContacts(srv, jsonData);
        
        loadTimedFollowups(srv, jsonData);
        loadScheduledFollowups(srv, jsonData);
        loadDailySpecials(srv, jsonData);
    }
    
    /**
     * Builds unsaved AutoReply objects from each element's nested group_data object; missing keys
     * fall back to the optX defaults of false, empty string or 0. A missing group_data object
     * throws and aborts the whole pull.
     */
    public List<AutoReply> getReplyGroups(CoreService srv, JSONArray auto_replies) throws Exception {
        AutoReply reply;
        List<AutoReply> replies = new ArrayList<AutoReply>();
        int size = auto_replies.length();
        JSONObject group;
        JSONObject group_data;
        for (int i = 0; i < size; i++) {
            group = auto_replies.getJSONObject(i);
            group_data = group.getJSONObject("group_data");
            reply = new AutoReply();
            reply.setActive(group_data.optBoolean("active"));
            reply.setName(group_data.optString("name"));
            reply.addBlockKeyword(group_data.optString("block_keywords"));
            reply.setForwardAddress(group_data.optString("forward_address"));
            reply.setForwarding(group_data.optBoolean("isForwarding"));
            reply.setKeywords(group_data.optString("keywords"));
            reply.setMatchLength(group_data.optInt("match_length"));
            reply.addBlockPattern(group_data.optString("block_patterns"));
            reply.setMessage(group_data.optString("reply"));
            reply.setSentCount(group_data.optInt("sent_count"));
            
            // The linked group is resolved by name against groups already in the database. When no
            // group has that name, the reply is left unlinked rather than failing.
            ContactGroup cg = GroupUtil.getInstance().getContactGroup(srv.getMainDb(), group_data.optString("group_name"));
            if (cg != null) {
                reply.setLinkedGroupId(cg.getId());
            } 
            
            replies.add(reply);
        }
        return replies;
    }
    
    /**
     * Groups are matched by name and never deleted here, so local groups missing from the payload
     * survive the pull.
     */
    public void loadGroupsData(CoreService srv, JSONObject jsonData) throws Exception {
        // Logs the number of top-level keys in the payload, not the number of groups.
        Log.e("loadGroupsData", "sections: " + jsonData.length());
        
        JSONArray contact_groups = jsonData.getJSONArray("contact_groups");
        
        ContactGroup group;
        ContactGroup existing;
        
        int size = contact_groups.length();
        JSONObject cgroup;
        JSONObject group_data;
        for (int i = 0; i < size; i++) {
            cgroup = contact_groups.getJSONObject(i);
            group_data = cgroup.getJSONObject("group_data");
            
            group = new ContactGroup();
            
            // check if exists already
            existing = GroupUtil.getInstance().getContactGroup(srv.getMainDb(), group_data.optString("name"));
            
            group.setName(group_data.optString("name"));
            group.setSentCount(group_data.optInt("sent_count"));
            // A new group is inserted flagged as user-created, except a name equal to Catch All in
            // any letter case, which is skipped. For example, a payload group named catch all with
            // no local match is not inserted, but if a local match exists it is still updated
            // below.
            if (existing == null) {
                if (!"Catch All".equalsIgnoreCase(group.getName())) {
                    group.setUserCreated(true);
                    group.insert(srv.getMainDb());
                }
            } else {
                // Updates the stored row rather than inserting, so the existing group keeps its id
                // and the links other records hold to it.
                existing.setName(group.getName());
                existing.setSentCount(group_data.optInt("sent_count"));
                existing.update(srv.getMainDb());
            }
        }
    }
    
    /**
     * Depends on loadGroupsData having run, because getReplyGroups links replies to groups by
     * name.
     */
    public void loadRepliesData(CoreService srv, JSONObject jsonData) throws Exception {
        
        JSONArray auto_replies = jsonData.getJSONArray("auto_reply");
        List<AutoReply> replies = getReplyGroups(srv, auto_replies);
        
        for (AutoReply reply : replies) {
            AutoReply existing = ReplyUtil.getInstance().getAutoReply(srv.getMainDb(), reply.getName());
            
            // A reply with no stored match by name is always saved as custom, whatever type it had
            // on the sending side.
            if (existing == null) {
                reply.setType(AutoReply.CUSTOM);
                reply.insert(srv.getMainDb());
            } else {
                // Reusing the stored id and type turns the save into an overwrite of that row, so
                // a core or standard reply keeps its type while every other field comes from the
                // payload.
                reply.setId(existing.getId());
                reply.setType(existing.getType());
                reply.update(srv.getMainDb());
            }
        }
        
    }
    
    /**
     * Each element of the contacts array names one group and holds that group's contacts under
     * data. Every imported contact joins both the all-contacts group and that named group.
     */
    public void loadContacts(CoreService srv, JSONObject jsonData) throws Exception {
        
        JSONArray groups = jsonData.getJSONArray("contacts");
        int gsize = groups.length();
        JSONObject group;
        String group_name;
        JSONObject cobj;
        long group_id;
        for (int g = 0; g < gsize; g++) {
            group = groups.getJSONObject(g);
            group_name = group.optString("group_name");

            JSONArray contacts = group.getJSONArray("data");

            int cs = contacts.length();
            
            // Looked up once per group before the inner loop, so every contact in that data array
            // shares this id.
            group_id = GroupUtil.getInstance().getContactGroupId(srv.getMainDb(), group_name);
            
            String stripnum;
            SqlDb db = srv.getMainDb();
            
            db.startBatch();
            
            int counter = 0;
            
            for (int i = 0; i < cs; i++) {
                // The counter is raised before the removed-number check, so skipped entries count
                // toward the batch size. A batch therefore spans 10 array entries, not 10 inserts.
                counter++;
                
                cobj = contacts.getJSONObject(i);
                
                // The phone is normalised before both the removed-number check and the insert, so
                // removal matching and duplicate detection both work on the stripped form.
                stripnum = Util.stripNumber(cobj.optString("phone"));
                if (DBUtil.inRDb(srv.getRemovedDB(), stripnum)) {
                    continue;
                }
                
                Contact cont = new Contact();
                cont = new Contact();
                cont.setPhone(stripnum);
                cont.setFirstName(cobj.optString("first_name"));
                cont.setLastName(cobj.optString("last_name"));
                cont.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
                cont.addGroup(group_id);
                // The create date is the time of import, not a value from the payload.
                cont.setCreateDate(System.currentTimeMillis());
                try {
                    // A unique-constraint failure is taken to mean the contact already exists; the
                    // catch then applies the new names and both group ids through importUpdate
                    // instead.
                    cont.insertWithCreateStatement(db);
                } catch (SQLiteConstraintException e) {
                    // contact already exists, update it instead
                    Set<Long> cg = cont.getGroups();
                    Long[] keys = new Long[cg.size()];
                    cg.toArray(keys);
                    cont.importUpdate(db, keys, cont.getFirstName(), cont.getLastName());
                }
                
                // Closes the open batch and starts a new one. The check uses at least 10 because a
                // skipped entry jumps past it: if entry 10 is skipped, counter reaches 11 on the
                // next entry and the batch is committed there.
                if (counter >= 10) {
                    db.endBatch();
                    db.startBatch();
                    counter = 0;
                }
            }
            
            // Closes the last, possibly partial, batch for this group before the next group opens
            // its own.
            db.endBatch();
        }
    
    }
    
    /**
     * Existing campaigns are deleted before the payload is read, so a missing scheduled_follow_up
     * array leaves the table empty and throws.
     */
    public void loadScheduledFollowups(CoreService srv, JSONObject jsonData) throws Exception {
        // clear out current ones
        
        List<ScheduledCampaign> delme = SchedUtil.getInstance().getScheduledCampaigns(srv.getMainDb());
        if (delme != null) {
            for (ScheduledCampaign tf : delme) {
                tf.delete(srv.getMainDb());
            }
        }
        
        JSONArray replies = jsonData.getJSONArray("scheduled_follow_up");
        int size = replies.length();
        for (int i = 0; i < size; i++) {
            ScheduledCampaign sc = new ScheduledCampaign();
            sc.setActive(replies.getJSONObject(i).optBoolean("active", false));
            sc.setMessage(replies.getJSONObject(i).optString("message", ""));
            sc.setName(replies.getJSONObject(i).optString("name", ""));
            sc.setSentCount(replies.getJSONObject(i).optInt("sent_count", 0));
            sc.setContactName(replies.getJSONObject(i).optString("contact_name", ""));
            sc.setContactNumber(replies.getJSONObject(i).optString("contact_number", ""));
            sc.setTime(replies.getJSONObject(i).optLong("time", 0));
            sc.setSendTime(replies.getJSONObject(i).optLong("send_time", 0));
            // The group arrives by name and is turned back into a local id, since ids are not
            // carried in the payload.
            sc.setSendGroupId(GroupUtil.getInstance().getContactGroupId(srv.getMainDb(), replies.getJSONObject(i).optString("send_group", "")));
            sc.insert(srv.getMainDb());
        }
    }
    
    /**
     * Same replace-all pattern as scheduled campaigns; each entry's send_group name is mapped back
     * to a local group id.
     */
    public void loadDailySpecials(CoreService srv, JSONObject jsonData) throws Exception {
        // clear out current ones
        
        DailySpecial[] delme = DailyUtil.getInstance().getDailySpecials(srv.getMainDb());
        if (delme != null) {
            for (DailySpecial tf : delme) {
                tf.delete(srv.getMainDb());
            }
        }
        
        JSONArray replies = jsonData.getJSONArray("daily_special");
        int size = replies.length();
        for (int i = 0; i < size; i++) {
            DailySpecial sc = new DailySpecial();
            sc.setActive(replies.getJSONObject(i).optBoolean("active", false));
            sc.setMessage(replies.getJSONObject(i).optString("message", ""));
            sc.setName(replies.getJSONObject(i).optString("name", ""));
            sc.setSentCount(replies.getJSONObject(i).optInt("sent_count", 0));
            sc.setSendGroupId(GroupUtil.getInstance().getContactGroupId(srv.getMainDb(), replies.getJSONObject(i).optString("send_group", "")));
            sc.setContactName(replies.getJSONObject(i).optString("contact_name", ""));
            sc.setContactNumber(replies.getJSONObject(i).optString("contact_number", ""));
            sc.insert(srv.getMainDb());
        }
    }
    
    /**
     * Replaces all timed follow-ups. Only name, message, active and sent_count are restored;
     * nothing else about a follow-up is read from the payload.
     */
    public void loadTimedFollowups(CoreService srv, JSONObject jsonData) throws Exception {
        // clear out current ones
        
        TimedFollowup[] delme = TimedUtil.getInstance().getTimedFollowups(srv.getMainDb());
        if (delme != null) {
            for (TimedFollowup tf : delme) {
                tf.delete(srv.getMainDb());
            }
        }
        
        JSONArray replies = jsonData.getJSONArray("timed_follow_up");
        int size = replies.length();
        for (int i = 0; i < size; i++) {
            TimedFollowup tf = new TimedFollowup();
            tf.setActive(replies.getJSONObject(i).optBoolean("active", false));
            tf.setMessage(replies.getJSONObject(i).optString("message", ""));
            tf.setName(replies.getJSONObject(i).optString("name", ""));
            tf.setSentCount(replies.getJSONObject(i).optInt("sent_count", 0));
            tf.insert(srv.getMainDb());
        }
    }
    
    /**
     * Clears templates again even though pullFromWebSync already did so, then inserts one per
     * msg_templates entry.
     */
    public void loadTemplates(CoreService srv, JSONObject jsonData) throws Exception {
        // clear out current ones first
        List<Template> delme = TemplateUtil.getInstance().getTemplates(srv.getMainDb());
        if (delme != null) {
            for (Template tmp : delme) {
                tmp.delete(srv.getMainDb());
            }
        }
        
        
        JSONArray templates = jsonData.getJSONArray("msg_templates");
        int size = templates.length();
        
        String message;
        Template template;
        for (int j = 0; j < size; j++) {
            message = templates.getJSONObject(j).optString("message");
            template = new Template();
            template.setMessage(message);
            template.setCreationDate(templates.getJSONObject(j).optLong("creation_date"));
            // Usage counts are reset to 0 on import; addTemplates sends only message and creation
            // date.
            template.setTimesUsed(0);
            template.insert(srv.getMainDb());
        }
    }
    
    /**
     * Builds one upload packet. A lastId of 0 yields the full packet with settings, replies,
     * groups, campaigns, templates and the first 2000 contacts. Any other lastId yields only the
     * next 2500 contacts, marked dont_delete. The caller feeds the returned nextId back in as
     * lastId for the next call.
     */
    public SyncData newBackupForOnline(CoreService srv, long lastId, String toUpload) {
        SyncData syncData = new SyncData();
        // Seeded before addContacts reads it as the paging start; runCursor then overwrites it
        // with the last row's id, or with -1.
        syncData.nextId = lastId;
        syncData.groupName = toUpload;
        
        JSONObject sData = new JSONObject();
        try {
            // A JSONException here is only printed, so the packet still goes on to include data
            // even if an identity field is absent.
            sData.put("username", srv.getStorage().getString("WordPressUserName"));
            Log.e("onlinePushToWebSync fcm", srv.GetStoredFCMId() + " ");
            sData.put("reg_code", srv.GetStoredFCMId());
            sData.put("device_id", Util.getDeviceId(srv));
            
        } catch (JSONException e) {
            
            e.printStackTrace();
        }
        if (lastId == 0){
            try {
                
                
                JSONArray replies = new JSONArray();
                // Replies are gathered in three passes by type so each can be tagged core,
                // standard or custom; every entry carries the same toUpload value as group_name.
                final ArrayList<AutoReply> coreReplies =
                        ReplyUtil.getInstance().getAutoReplies(srv.getMainDb(), AutoReply.CORE);
                int size = coreReplies.size();
                for (int i = 0; i < size; i++) {
                    replies.put(getReplyJSONObject(coreReplies.get(i), "core", toUpload));
                }
                final ArrayList<AutoReply> standardReplies =
                        ReplyUtil.getInstance().getAutoReplies(srv.getMainDb(), AutoReply.STANDARD);
                size = standardReplies.size();
                for (int i = 0; i < size; i++) {
                    replies.put(getReplyJSONObject(standardReplies.get(i), "standard", toUpload));
                }
                
                // Custom replies.
                final ArrayList<AutoReply> customReplies =
                        ReplyUtil.getInstance().getAutoReplies(srv.getMainDb(), AutoReply.CUSTOM);
                size = customReplies.size();
                for (int i = 0; i < size; i++) {
                    replies.put(getReplyJSONObject(customReplies.get(i), "custom", toUpload));
                }
                
                sData.put("auto_reply", replies);
                
                JSONArray catJson = new JSONArray();
                // Groups go out with both name and local id, unlike campaigns, which refer to
                // groups by name only.
                List<ContactGroup> categories = GroupUtil.getInstance().getAllContactGroups(srv, srv.getMainDb());
                size = categories.size();
                for (int i = 0; i < size; i++) {
                    JSONObject group = new JSONObject();
                    group.put("name", categories.get(i).getName());
                    group.put("id", categories.get(i).getId());
                    catJson.put(group);
                }
                sData.put("contact_groups", catJson);
                
                addPrefs(srv, sData);
                addTimedFollowups(srv, sData);
                addScheduledFollowups(srv, sData);
                addDailySpecials(srv, sData);
                addTemplates(srv, sData);
                // Worked example: lastId 0 selects rows with _id above 0, limited to 2000. If the
                // last row returned has id 2000, nextId becomes 2000 and the next call pages from
                // there.
                addContacts(syncData.nextId, 2000, srv, sData, syncData);
                
                syncData.packet = sData;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // follow-up packet: only the next batch of contacts
                sData.put("dont_delete", true);
                addContacts(syncData.nextId, 2500, srv, sData, syncData);
                
                syncData.packet = sData;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
        }
        
        return syncData;
    }
    
    /**
     * Each preference becomes its own one-key object in the prefs array, read with the stored
     * value and falling back to the PrefType's value.
     */
    private static void addPrefs(CoreService srv, JSONObject sData) throws JSONException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(srv);
        
        Set<PrefType> ptypes = DataStore.getPrefsMap(srv);
        JSONObject prefObj;
        JSONArray prefsArray = new JSONArray();
        for (PrefType pt : ptypes) {
            prefObj = new JSONObject(); 
            switch (pt.getType()) {
            case 0: // string preference
                prefObj.put(pt.getKey(), prefs.getString(pt.getKey(), pt.getValue().toString()));
                break;
            case 1: // boolean preference
                prefObj.put(pt.getKey(), prefs.getBoolean(pt.getKey(), (Convert.toBoolean(pt.getValue()))));
                break;
            // Types other than 0 and 1 still append an empty object to the array.
            default:break;
            }
            
            prefsArray.put(prefObj);
        }
        
        sData.put("prefs", prefsArray);
    }
    
    /**
     * Wraps one page of contacts in a single-element array whose object is named contacts and
     * holds the rows under its own contacts key. When the page is empty, that object carries only
     * the name.
     */
    private static void addContacts(long nextId, int sIncrement, CoreService srv, JSONObject sData, SyncData syncData) throws JSONException {

        JSONArray contactsJsonArray = new JSONArray();
        JSONObject contactsJsonObj = new JSONObject();
        contactsJsonObj.put("name", "contacts");
        runCursor(getCursor(srv, nextId, sIncrement), contactsJsonObj, syncData);
        
        contactsJsonArray.put(contactsJsonObj);
        
        sData.put("contacts", contactsJsonArray);

        // no more contacts left to send
        if (syncData.nextId == -1) {
            sData.put("last_one", true);
        }
    }
    
    /**
     * Converts every row into a contact object and returns the row count. A null or empty cursor
     * sets nextId to -1, the end-of-data signal checked by addContacts.
     */
    private static long runCursor(Cursor cursor, JSONObject contactsJsonObj, SyncData syncData) throws JSONException {
        long count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                JSONArray data_json = new JSONArray();
                do {
                    JSONObject cobj = new JSONObject();
                    cobj.put("phone", cursor.getString(cursor.getColumnIndex("Phone_Number")));
                    cobj.put("first_name", cursor.getString(cursor.getColumnIndex("First_Name")));
                    cobj.put("last_name", cursor.getString(cursor.getColumnIndex("Last_Name")));
                    cobj.put("first_text", cursor.getLong(cursor.getColumnIndex("First_Text_Date")));
                    cobj.put("group_ids", cursor.getString(cursor.getColumnIndex("C_Groups")));
                    
                    // Column 0 of each row overwrites nextId, so after the loop it holds the value
                    // from the final row. That value is the exclusive lower bound for the next
                    // getCursor page.
                    syncData.nextId = cursor.getLong(0);
                    ++count;
                    
                    data_json.put(cobj);
                } while (cursor.moveToNext());
                
                contactsJsonObj.put("contacts", data_json);
            } else {
                syncData.nextId = -1;
            }
            // Closed in both the rows and no-rows branches once the cursor is non-null.
            cursor.close();
        } else {
            syncData.nextId = -1;
        }
        return count;
    }
    
    
    /**
     * Selects at most sIncrement Contacts rows whose _id is strictly greater than nextId.
     */
    private static Cursor getCursor(CoreService srv, long nextId, int sIncrement) {
        final SqlDb db = srv.getMainDb();
        
        return new Query().select().from("Contacts")
                .where("_id").greaterThan(nextId).limit(sIncrement).executeQuery(db);
    }
    
    
    /**
     * Sends only message text and creation date for each template, which matches what
     * loadTemplates reads back.
     */
    private static void addTemplates(CoreService srv, JSONObject sData) throws JSONException {
        ArrayList<Template> templates = TemplateUtil.getInstance().getTemplates(srv.getMainDb());
        JSONArray tempJson = new JSONArray();
        for (Template tmp : templates) {
            JSONObject tobj = new JSONObject();
            
            tobj.put("message", tmp.getMessage());
            tobj.put("creation_date", tmp.getCreationDate());
            
            tempJson.put(tobj);
        }
        sData.put("msg_templates", tempJson);
    }
    
    private static void addDailySpecials(CoreService srv, JSONObject sData) throws JSONException {
        DailySpecial[] dailys = DailyUtil.getInstance().getDailySpecials(srv.getMainDb());
        
        DailySpecial daily;
        JSONObject element;
        JSONArray dailyArray = new JSONArray();
        int size = dailys.length;
        for (int i = 0; i < size; i++) {
            daily = dailys[i];
            element = new JSONObject();
            
            element.put("active", daily.isActive());
            // An empty or null name is replaced by the day label at the same array position, so
            // the special at index 0 is sent as DAYS[0].
            element.put("name", (daily.getName() == null || daily.getName().isEmpty()) ? SBTConstants.DAYS[i] : daily.getName());
            element.put("contact_name", daily.getContactName());
            element.put("contact_number", daily.getContactNumber());
            element.put("message", daily.getMessage());
            // The group id is converted to its name, which loadDailySpecials maps back to an id on
            // the receiving side.
            element.put("send_group", GroupUtil.getInstance().getContactGroupName(srv.getMainDb(), daily.getSendGroupId()));
            element.put("sent_count", daily.getSentCount());
            
            dailyArray.put(element);
        }
        sData.put("daily_special", dailyArray);
    }
    
    private static void addScheduledFollowups(CoreService srv, JSONObject sData) throws JSONException {
        ArrayList<ScheduledCampaign> scheduled = SchedUtil.getInstance().getScheduledCampaigns(srv.getMainDb());
        // Returns without adding the key when there are no campaigns, so the packet then has no
        // scheduled_follow_up entry; the other sections send an empty array instead.
        if (scheduled == null) return;
        
        JSONArray followUpJsonArray = new JSONArray();
        int size = scheduled.size();
        if (size <= 0) return;
        
        ScheduledCampaign camp;
        for (int i = 0; i < size; i++) {
            camp = scheduled.get(i);
            JSONObject tobj = new JSONObject();
            tobj.put("active", camp.isActive());
            tobj.put("name", camp.getName());
            tobj.put("completed", camp.isCompleted());
            tobj.put("contact_name", camp.getContactName());
            tobj.put("contact_number", camp.getContactNumber());
            tobj.put("day", camp.getDate());
            tobj.put("message", camp.getMessage());
            tobj.put("send_group", GroupUtil.getInstance().getContactGroupName(srv.getMainDb(), camp.getSendGroupId()));
            tobj.put("send_time", camp.getSendTime());
            tobj.put("sent_count", camp.getSentCount());
            tobj.put("time", camp.getTime());
            
            followUpJsonArray.put(tobj);
        }
        
        sData.put("scheduled_follow_up", followUpJsonArray);
    }
    
    /**
     * Each follow-up is sent with a fixed type tag of timed_followup plus its name, active flag
     * and message.
     */
    private static void addTimedFollowups(CoreService srv, JSONObject sData) throws JSONException {
        TimedFollowup[] timedApps = TimedUtil.getInstance().getTimedFollowups(srv.getMainDb());
        
        JSONArray followUpJsonArray = new JSONArray();
        for (int i = 0; i < timedApps.length; i++) {
            JSONObject tobj = new JSONObject();
            TimedFollowup f = timedApps[i];
            
            tobj.put("name", f.getName());
            tobj.put("type", "timed_followup");
            tobj.put("active", f.isActive());
            tobj.put("message", f.getMessage());
            
            followUpJsonArray.put(tobj);
        }
        
        sData.put("timed_follow_up", followUpJsonArray);
    }
    
    /**
     * Produces a flat object using the same field keys that getReplyGroups reads from group_data,
     * plus type and id. A JSONException stops filling, but the partially built object is still
     * returned.
     */
    private static JSONObject getReplyJSONObject(AutoReply reply, String type, String toUpload) {
        JSONObject rObj = new JSONObject();
        try {
            rObj.put("name", reply.getName());
            rObj.put("type", type);
            rObj.put("active", reply.isActive());
            rObj.put("block_keywords", reply.getBlockKeywords());
            rObj.put("forward_address", reply.getForwardAddress());
            rObj.put("isForwarding", reply.isForwarding());
            rObj.put("keywords", reply.getKeywords());
            
            rObj.put("id", reply.getId());
            rObj.put("match_length", reply.getMatchLength());
            rObj.put("block_patterns", reply.getBlockPatterns());
            rObj.put("reply", reply.getMessage());
            rObj.put("sent_count", reply.getSentCount());
            rObj.put("group_name", toUpload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rObj;
    }
}
