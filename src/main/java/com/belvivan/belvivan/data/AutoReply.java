/*
 * Holds one auto-reply rule as a row of the Groups table: its reply message, trigger and block
 * keyword lists, forwarding target, callback URLs and counters. Most setters compare against the
 * current value and queue a column only when it differs. update then writes that queued set to the
 * row matching getId and clears it, while insert writes every column from getCreateValues. Loading
 * from a Cursor assigns fields directly, so it queues nothing. A priority change adds a step:
 * update may first hand the old and new priority to ReplyUtil.changePriorityList.
 */
package com.belvivan.belvivan.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.belvivan.belvivan.sql.DBObject;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.DBUtil;

import java.util.ArrayList;

public class AutoReply extends DBObject {

	public static final int CORE = 0;
	public static final int STANDARD = 1;
	public static final int CUSTOM = 2;
	public static final int OPT_OUT = 3;

	public int integrationType = STANDARD;

	private String name = "";
	private int type = CORE;
	// start keyword response data
	private String message = "";
	private ArrayList<String> keywords = new ArrayList<String>();
	private ArrayList<String> blockKeywords = new ArrayList<String>();
	private ArrayList<String> blockPatterns = new ArrayList<String>();
	private int sentCount;
	private boolean active;
	// end keyword response data

	// start forwarding data
	private boolean forwarding;
	private String forwardAddress = "";
	// end forwarding data

	private int timesTriggered = 0;
	private int matchLength = 64;
    private int priority = 0;
    private int contactCount = 0;
	private long linkedGroupId = -1;

	/**
	 * Callback URLs start empty rather than null because their setters call equals on the stored
	 * value.
	 */
	private String outgoingURL = "";
	private String incomingURL = "";
	private boolean outgoingGet = false;
	private boolean incomingGet = false;
	private boolean messageCallback = false;

	private boolean outgoingJSON = true;
	private boolean incomingJSON = true;

	public AutoReply() {

	}

	public AutoReply(Cursor cursor) {
		getFromCursor(cursor);
	}

	/**
	 * Copies only the rule fields; counters, contact count, integration type and callback settings
	 * keep their defaults. Each setter compares against this new object's defaults, so fields
	 * equal to a default, such as inactive or priority 0, queue nothing. The three lists are
	 * shared with the source, not duplicated.
	 */
	public AutoReply(AutoReply copy) {
		setName(copy.getName());
		setType(copy.getType());
		setMessage(copy.getMessage());
		setKeywords(copy.getKeywords());
		setBlockKeywords(copy.getBlockKeywords());
		setBlockPatterns(copy.getBlockPatterns());
		setActive(copy.isActive());
		setForwarding(copy.isForwarding());
		setForwardAddress(copy.getForwardAddress());
		setMatchLength(copy.getMatchLength());
        setPriority(copy.getPriority());
		setLinkedGroupId(copy.getLinkedGroupId());
	}

	public boolean isIncomingJSON() {
		return this.incomingJSON;
	}

	public void setIncomingJSON(boolean incomingJSON) {
		if (this.incomingJSON != incomingJSON) {
			addDataUpdate("Incoming_JSON", bool(incomingJSON));
		}
		this.incomingJSON = incomingJSON;
	}

	public boolean isOutgoingJSON() {
		return this.outgoingJSON;
	}

	public void setOutgoingJSON(boolean outgoingJSON) {
		if (this.outgoingJSON != outgoingJSON) {
			addDataUpdate("Outgoing_JSON", bool(outgoingJSON));
		}
		this.outgoingJSON = outgoingJSON;
	}

	/**
	 * List fields are compared through their toString text, so order matters: [a, b] and [b, a]
	 * differ.
	 */
	public boolean equals(AutoReply other) {
		return name.equals(other.getName()) && type == other.getType()
				&& message.equals(other.getMessage())
				&& keywords.toString().equals(other.getKeywords().toString())
				&& blockKeywords.toString().equals(other.getBlockKeywords().toString())
				&& blockPatterns.toString().equals(other.getBlockPatterns().toString())
				&& active == other.isActive()
				&& forwarding == other.isForwarding()
				&& forwardAddress.equals(other.getForwardAddress())
				&& matchLength == other.getMatchLength()
				&& priority == other.getPriority();
	}

	public int getIntegrationType() {
		return integrationType;
	}

	public void setIntegrationType(int integrationType) {
		if (integrationType != this.integrationType) {
			addDataUpdate("Integration_Type", v(integrationType));
		}
		this.integrationType = integrationType;
	}

	public void setLinkedGroupId(long id) {
		if (linkedGroupId != id) {
			addDataUpdate("Linked_Group_Id", v(id));
		}
		this.linkedGroupId = id;
	}

	public ContactGroup getLinkedGroup(SqlDb db) {
		return GroupUtil.getInstance().getContactGroup(db, this.linkedGroupId);
	}

	public long getLinkedGroupId() {
		return linkedGroupId;
	}

	/**
	 * Mixes the equals fields plus linkedGroupId using a multiplier of 29. A null name, message or
	 * address contributes 0. linkedGroupId is cast to int, so only its low 32 bits count.
	 */
	@Override
	public int hashCode() {
		int hash = name == null ? 0 : name.hashCode();

		hash = 29 * hash + type;
		hash = 29 * hash + (message == null ? 0 : message.hashCode());
		hash = 29 * hash + (keywords.toString().hashCode());
		hash = 29 * hash + (blockKeywords.toString().hashCode());
		hash = 29 * hash + (blockPatterns.toString().hashCode());
		hash = 29 * hash + (active ? 1 : 0);
		hash = 29 * hash + (forwarding ? 1 : 0);
		hash = 29 * hash + (forwardAddress != null ? forwardAddress.hashCode() : 0);
		hash = 29 * hash + matchLength;
        hash = 29 * hash + priority;
		hash = 29 * hash + (int) linkedGroupId;

		return hash;
	}

	@Override
	public AutoReply clone() {
		// Going through setters, the clone behaves like the copy constructor: its lists are the
		// same instances, and every non-default field is queued until an insert clears it.
		AutoReply copy = new AutoReply();

		copy.setName(name);
		copy.setType(type);
		copy.setMessage(message);
		copy.setKeywords(keywords);
		copy.setBlockKeywords(blockKeywords);
		copy.setBlockPatterns(blockPatterns);
		copy.setActive(active);
		copy.setForwarding(forwarding);
		copy.setForwardAddress(forwardAddress);
		copy.setMatchLength(matchLength);
        copy.setPriority(priority);
		copy.setLinkedGroupId(linkedGroupId);

		return copy;
	}

	public void setTimesTriggered(int count) {
		if (timesTriggered != count) {
			addDataUpdate("Times_Triggered", v(count));
		}
		this.timesTriggered = count;
	}

	public int getTimesTriggered() {
		return timesTriggered;
	}

	/**
	 * Always queues the new count, unlike setTimesTriggered, which skips unchanged values.
	 */
	public void increaseTimesTriggered() {
		timesTriggered += 1;
		addDataUpdate("Times_Triggered", v(timesTriggered));
	}

	public int getContactCount() {
		return contactCount;
	}

	public void setContactCount(int count) {
		if (contactCount != count) {
			addDataUpdate("Contact_Count", v(count));
		}
		contactCount = count;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		if (!this.name.equals(name)) {
			addDataUpdate("Name", name);
		}
		this.name = name;
	}

	public boolean isMessageCallback() {
		return this.messageCallback;
	}

	public void setMessageCallback(boolean use) {
		if (messageCallback != use) {
			addDataUpdate("Callback_Active", bool(use));
		}
		messageCallback = use;
	}

	public boolean isIncomingGet() {
		return this.incomingGet;
	}

	public void setIncomingGet(boolean isGet) {
		if (incomingGet != isGet) {
			// The Incoming_Post column holds the negation of incomingGet, so setIncomingGet(true)
			// queues bool(false). getFromCursor and getCreateValues apply the same flip.
			addDataUpdate("Incoming_Post", bool(!isGet));
		}
		this.incomingGet = isGet;
	}

	public boolean isOutgoingGet() {
		return this.outgoingGet;
	}

	public void setOutgoingGet(boolean isGet) {
		if (outgoingGet != isGet) {
			// Same inversion as the incoming flag: the Outgoing_Post column stores !outgoingGet.
			addDataUpdate("Outgoing_Post", bool(!isGet));
		}
		this.outgoingGet = isGet;
	}

	public String getIncomingURL() {
		return this.incomingURL;
	}

	public void setIncomingURL(String url) {
		if (!this.incomingURL.equals(url)) {
			addDataUpdate("Callback_Incoming", url);
		}
		this.incomingURL = url;
	}

	public String getOutgoingURL() {
		return this.outgoingURL;
	}

	public void setOutgoingURL(String url) {
		if (!this.outgoingURL.equals(url)) {
			addDataUpdate("Callback_Outgoing", url);
		}
		this.outgoingURL = url;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		if (type != this.type) {
			addDataUpdate("Type", v(type));
		}
		this.type = type;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		if (!this.message.equals(message)) {
			addDataUpdate("Message", message);
		}
		this.message = message;
	}

	public ArrayList<String> getKeywords() {
		return keywords;
	}

	/**
	 * Returns true for a null list, an empty list or all-blank entries. For example, [" ", ""]
	 * gives true, while ["", "hi"] gives false.
	 */
	public boolean isEmptyKeywords() {
		if (keywords == null)
			return true;

		for (String k : keywords) {
			if (!k.trim().equals(""))
				return false;
		}

		return true;
	}

	public void setKeywords(ArrayList<String> keywords) {
		setKeywords(keywords, false);
	}

	/**
	 * getKeywords returns the live list, so a caller that edits it in place and passes it back
	 * finds equals true. Passing override as true still queues the new JSON in that case.
	 */
	public void setKeywords(ArrayList<String> keywords, boolean override) {
		if (!this.keywords.equals(keywords) || override) {
			addDataUpdate("Keywords", toJsonString(keywords));
		}
		this.keywords = keywords;
	}

	public void setKeywords(String keywords) {
		// The text is parsed with toListFromString, and the result replaces the field even when
		// the contents are equal.
		ArrayList<String> list = toListFromString(keywords);

		if (!this.keywords.equals(list)) {
			addDataUpdate("Keywords", toJsonString(list));
		}
		this.keywords = list;
	}

	public ArrayList<String> getBlockKeywords() {
		return blockKeywords;
	}

	public void setBlockKeywords(ArrayList<String> keywords) {
		if (!this.blockKeywords.equals(keywords)) {
			addDataUpdate("Block_Keywords", toJsonString(keywords));
		}
		this.blockKeywords = keywords;
	}

	/**
	 * Appends without checking for duplicates and always queues the whole list as JSON, because
	 * the list is changed in place.
	 */
	public void addBlockKeyword(String word) {
		if (blockKeywords == null)
			blockKeywords = new ArrayList<String>();

		blockKeywords.add(word);
		addDataUpdate("Block_Keywords", toJsonString(blockKeywords));
	}

	public ArrayList<String> getBlockPatterns() {
		return blockPatterns;
	}

	public void setBlockPatterns(ArrayList<String> patterns) {
		if (!this.blockPatterns.equals(patterns)) {
			addDataUpdate("Block_Patterns", toJsonString(patterns));
		}
		this.blockPatterns = patterns;
	}

	public void addBlockPattern(String pattern) {
		if (blockPatterns == null)
			blockPatterns = new ArrayList<String>();

		blockPatterns.add(pattern);
		addDataUpdate("Block_Patterns", toJsonString(blockPatterns));
	}

	public int getSentCount() {
		return sentCount;
	}

	public void setSentCount(int count) {
		if (sentCount != count) {
			addDataUpdate("Sent_Count", v(count));
		}

		// Keeps timesTriggered at least sentCount. For example, with timesTriggered 3,
		// setSentCount(5) raises it to 5 and queues both Sent_Count and Times_Triggered.
		if (count > timesTriggered) {
			timesTriggered = count;
			addDataUpdate("Times_Triggered", v(timesTriggered));

		}

		sentCount = count;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		if (this.active != active) {
			addDataUpdate("Active", bool(active));
		}
		this.active = active;
	}

	public boolean isForwarding() {
		return forwarding;
	}

	public void setForwarding(boolean forwarding) {
		if (this.forwarding != forwarding) {
			addDataUpdate("Forwarding", bool(forwarding));
		}
		this.forwarding = forwarding;
	}

	public String getForwardAddress() {
		return forwardAddress;
	}

	public void setForwardAddress(String number) {
		if (!forwardAddress.equals(number)) {
			Log.e("forward",number+"");
			addDataUpdate("Forward_Address", number);
		}else{
			Log.e("forward else",number+"");
		}
		forwardAddress = number;
	}

	public int getMatchLength() {
		return matchLength;
	}

	public void setMatchLength(int length) {
		if (matchLength != length) {
			addDataUpdate("Match_Length", v(length));
		}
		matchLength = length;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {

		if (this.priority != priority) {
			// A changed value stores -1 as the original priority, whereas resetPriority stores the
			// old value. update reads that record before saving.
			setOriginalPriority(-1);
			addDataUpdate("Priority", v(priority));
		}
		this.priority = priority;
	}
    public void resetPriority(int priority) {

        if (this.priority != priority) {
			// For example, going from 3 to 5 records 3 and queues Priority 5. If
			// isOriginalPriority then reports false, update passes 3 and 5 to changePriorityList.
			setOriginalPriority(this.priority);
            addDataUpdate("Priority", v(priority));
        }
        this.priority = priority;
    }

	/**
	 * Queues Priority unconditionally and leaves the original-priority record untouched.
	 * setNextPriority uses it with the value DBUtil reports as the next free priority.
	 */
	public void setStartPriority(int priority){
		addDataUpdate("Priority", v(priority));
		Log.i("priority" + priority,"this.pri"+ this.priority);

		this.priority = priority;
	}

	public void setNextPriority(SqlDb db) {
		setStartPriority(DBUtil.getInstance().getNextPriority(db));
	}

	@Override
	public void update(SqlDb db) {
		// Does nothing when no changes are queued. The priority-list adjustment runs before the
		// row write, and clearing afterwards stops the same changes from being written twice.
		if (hasUpdates()) {
			if(!isOriginalPriority()){
				int ori = getOriginalPriority();
				Log.i("or"+ ori ,"here");
			ReplyUtil.getInstance().changePriorityList(db,ori,priority);}
			db.update("Groups", getUpdatedValues(),
					"_id" + "=?", new String [] {v(getId())});

			clearUpdates();
		}
	}

	/**
	 * Boolean columns count as true only when they equal 1. The two Post columns are negated into
	 * the Get flags.
	 */
	private void getFromCursor(Cursor cursor) {
		setManual(true);

		name = getCString(cursor, "Name");
		type = getCInt(cursor, "Type");
		message = getCString(cursor, "Message");
		keywords = toList(getCString(cursor, "Keywords"));
		blockKeywords = toList(getCString(cursor, "Block_Keywords"));
		blockPatterns = toList(getCString(cursor, "Block_Patterns"));
		sentCount = getCInt(cursor, "Sent_Count");
		active = (getCInt(cursor, "Active") == 1);
		forwarding = (getCInt(cursor, "Forwarding") == 1);
		forwardAddress = getCString(cursor, "Forward_Address");
		timesTriggered = getCInt(cursor, "Times_Triggered");
		matchLength = getCInt(cursor, "Match_Length");
        priority = getCInt(cursor, "Priority");
        contactCount = getCInt(cursor, "Contact_Count");
		linkedGroupId = getCLong(cursor, "Linked_Group_Id");
		integrationType = getCInt(cursor, "Integration_Type");

		outgoingURL = getCString(cursor, "Callback_Outgoing");
		incomingURL = getCString(cursor, "Callback_Incoming");
		outgoingGet = !(getCInt(cursor, "Outgoing_Post") == 1);
		incomingGet = !(getCInt(cursor, "Incoming_Post") == 1);
		messageCallback = getCInt(cursor, "Callback_Active") == 1;
		incomingJSON = getCInt(cursor, "Incoming_JSON") == 1;
		outgoingJSON = getCInt(cursor, "Outgoing_JSON") == 1;

		setId(getCLong(cursor, "_id"));

		// Applies the same floor as setSentCount. A row with Times_Triggered 2 and Sent_Count 4
		// loads as 4, without queuing a change.
		if (timesTriggered < sentCount)
			timesTriggered = sentCount;

		setManual(false);
	}

	@Override
	public long insert(SqlDb db) {
		Log.e("insert","insert");
		// db.insert returns the new row id, which becomes this object's id. The queue is then
		// cleared because every value is already in the row.
		setId(db.insert("Groups", getCreateValues()));

		clearUpdates();
		return getId();
	}

	@Override
	public void insertWithId(SqlDb db) {
		ContentValues values = getCreateValues();

		// Keeps the current id by adding it to the create values. The result of db.insert is not
		// stored, and queued updates stay in place.
		values.put("_id", getId());

		db.insert("Groups", values);
	}

	@Override
	public ContentValues getCreateValues() {
		// Produces the full row, including the counters and callback settings that the copy
		// constructor and clone do not carry.
		ContentValues values = new ContentValues();

		values.put("Name", name);
		values.put("Type", type);
		values.put("Message", message);
		values.put("Keywords", toJsonString(keywords));
		values.put("Block_Keywords", toJsonString(blockKeywords));
		values.put("Block_Patterns", toJsonString(blockPatterns));
		values.put("Sent_Count", sentCount);
		values.put("Active", bool(active));
		values.put("Forwarding", bool(forwarding));
		values.put("Forward_Address", forwardAddress);
		values.put("Match_Length", matchLength);
        values.put("Priority", priority);
		values.put("Contact_Count", contactCount);
		values.put("Linked_Group_Id", linkedGroupId);
		values.put("Times_Triggered", timesTriggered);

		values.put("Callback_Outgoing", outgoingURL);
		values.put("Callback_Incoming", incomingURL);
		values.put("Integration_Type", integrationType);
		values.put("Callback_Active", bool(messageCallback));
		values.put("Outgoing_Post", bool(!outgoingGet));
		values.put("Incoming_Post", bool(!incomingGet));
		values.put("Incoming_JSON", bool(incomingJSON));
		values.put("Outgoing_JSON", bool(outgoingJSON));

		return values;
	}
}
