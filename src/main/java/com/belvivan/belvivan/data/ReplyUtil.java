package com.belvivan.belvivan.data;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.belvivan.R;
import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.Util;
import com.belvivan.framework.Convert;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This class contains useful functions pertaining to auto replies
 */
public class ReplyUtil {

	private static ReplyUtil util;

	private ReplyUtil() {
	}

	/**
	 * The instance is created lazily and has no fields of its own, so any instance behaves the
	 * same.
	 */
	public static ReplyUtil getInstance() {

		if (util == null) {
			util = new ReplyUtil();
		}

		return util;
	}

	/**
	 * Creates the new customer auto reply
	 * 
	 * @param db
	 * @return
	 */
	public AutoReply createNewContactsAutoReply(SqlDb db, Resources rcs, boolean isPersonal) {
		// create the new customer auto reply
		AutoReply noKwReply = new AutoReply();
		noKwReply.setName("New Contacts");
		noKwReply.setMatchLength(0);
		noKwReply.setKeywords(Util.fromArray(rcs.getStringArray(R.array.defOptInKeywords), new StringBuilder()));
		if (isPersonal)
			noKwReply.setMessage(rcs.getString(R.string.defNewCustResponsePersonal));
		else
			noKwReply.setMessage(rcs.getString(R.string.defNewCustResponse));
		noKwReply.setContactCount(0);
		noKwReply.setType(AutoReply.CORE);
		// The reply is inserted before the group so its id exists for the group's reply link. It
		// is updated afterwards because the group's id only exists once the group is inserted. The
		// two rows end up pointing at each other.
		noKwReply.insert(db);

		// create the new customer contact group
		ContactGroup group = new ContactGroup();
		group.setName("New Contacts");
		group.setReplyGroupId(noKwReply.getId());
		group.insert(db);

		// link group to contact group
		noKwReply.setLinkedGroupId(group.getId());
		noKwReply.update(db);

		return noKwReply;
	}

	/**
	 * Creates the second response auto reply
	 * 
	 * @param db
	 * @return
	 */
	public AutoReply createSecondResponseAutoReply(SqlDb db, Resources rcs, boolean isPersonal) {
		// add the second response auto reply
		AutoReply secondReply = new AutoReply();
		secondReply.setName("Second Response");
		if (isPersonal)
			secondReply.setMessage(rcs.getString(R.string.defRegCustResponsePersonal));
		else
			secondReply.setMessage(rcs.getString(R.string.defRegCustResponse));
		secondReply.setType(AutoReply.CORE);
		secondReply.setContactCount(0);
		// This follows the same insert, insert, update order as the new contacts reply, for the
		// same two-way link.
		secondReply.insert(db);

		ContactGroup group = new ContactGroup();
		group.setName("Second Response");
		group.setReplyGroupId(secondReply.getId());
		group.insert(db);

		// link group to contact group
		secondReply.setLinkedGroupId(group.getId());
		secondReply.update(db);

		return secondReply;
	}

	/**
	 * Creates the third response auto reply
	 * 
	 * @param db
	 * @return
	 */
	public AutoReply createThirdResponseAutoReply(SqlDb db, Resources rcs, boolean isPersonal) {
		// add the third response auto reply
		AutoReply thirdReply = new AutoReply();
		thirdReply.setName("Third Response");
		if (isPersonal)
			thirdReply.setMessage(rcs.getString(R.string.defLoyalCustResponsePersonal));
		else
			thirdReply.setMessage(rcs.getString(R.string.defLoyalCustResponse));
		thirdReply.setContactCount(0);
		thirdReply.setType(AutoReply.CORE);
		// The same two-way link as the other default replies needs this row id before the group is
		// created.
		thirdReply.insert(db);

		// add third response contact group
		ContactGroup group = new ContactGroup();
		group.setName("Third Response");
		group.setReplyGroupId(thirdReply.getId());
		group.insert(db);

		// link group to contact group
		thirdReply.setLinkedGroupId(group.getId());
		thirdReply.update(db);

		return thirdReply;

	}

	/**
	 * Increases the contact count of an auto reply determined by auto reply id
	 * 
	 * @param db
	 * @param autoReplyId
	 */
	public void increaseContactCount(SqlDb db, long autoReplyId) {
		// increase count of current auto reply
		String query = "UPDATE Groups SET Contact_Count = Contact_Count + 1 WHERE _id="
				+ autoReplyId + ";";
		// Only this counter method reopens a closed database. The other counter methods go
		// straight to getSQLiteDb().
		if (!db.isOpen()) {
			db.initialize();
		}
		// The statement is compiled outside the lock but run and closed inside it, so the write is
		// serialized with other users of db.getLock(). The id is a long, so concatenating it
		// cannot change the shape of the SQL.
		SQLiteStatement statement = db.getSQLiteDb().compileStatement(query);
		synchronized (db.getLock()) {
			statement.executeUpdateDelete();
			statement.close();
		}

		long contactId = GroupUtil.getInstance().getContactGroupIdFromReplyGroupId(
				db, autoReplyId);

		// -1 means no contact group is linked to this reply. Then only the reply's own counter
		// changes.
		if (contactId != -1L) {
			// increase group size of contact
			query = "UPDATE Contact_Groups SET Contact_Count = Contact_Count + 1 WHERE _id="
					+ contactId + ";";
			if (!db.isOpen()) {
				db.initialize();
			}
			statement = db.getSQLiteDb().compileStatement(query);
			synchronized (db.getLock()) {
				statement.executeUpdateDelete();
				statement.close();
			}
		}
	}

	/**
	 * Decreases the contact count of an auto reply
	 * 
	 * @param db
	 * @param autoReplyId
	 */
	public void decreaseContactCount(SqlDb db, long autoReplyId) {
		// decrease count of current auto reply
		String query = "UPDATE Groups SET Contact_Count = Contact_Count - 1 WHERE _id="
				+ autoReplyId + ";";
		SQLiteStatement statement = db.getSQLiteDb().compileStatement(query);
		synchronized (db.getLock()) {
			statement.executeUpdateDelete();
			statement.close();
		}

		long contactId = GroupUtil.getInstance().getContactGroupIdFromReplyGroupId(
				db, autoReplyId);

		if (contactId != -1L) {

			GroupUtil.getInstance().decreaseContactCount(db, contactId);
		}
	}

	/**
	 * Increases the sent count of an auto reply determined by auto reply Id
	 * 
	 * @param db
	 * @param autoReplyId
	 */
	public void increaseSentCount(SqlDb db, long autoReplyId) {
		String query = "UPDATE Groups SET Sent_Count = Sent_Count + 1 WHERE _id="
				+ autoReplyId + ";";
		SQLiteStatement statement = db.getSQLiteDb().compileStatement(query);
		synchronized (db.getLock()) {
			statement.executeUpdateDelete();
			statement.close();
		}

		// increase sending count on contact group
		long contactGroupId = GroupUtil.getInstance().getContactGroupIdFromReplyGroupId(
				db, autoReplyId);

		if (contactGroupId != -1L) {

			GroupUtil.getInstance().increaseSentCount(db, contactGroupId);
		}
	}

	/**
	 * Decreases the sent count of an auto reply
	 * 
	 * @param db
	 * @param autoReplyId
	 */
	public void decreaseSentCount(SqlDb db, long autoReplyId) {
		// decrease count of current auto reply
		String query = "UPDATE Groups SET Sent_Count = Sent_Count - 1 WHERE _id="
				+ autoReplyId + ";";
		SQLiteStatement statement = db.getSQLiteDb().compileStatement(query);
		synchronized (db.getLock()) {
			statement.executeUpdateDelete();
			statement.close();
		}

		// decrease sent count of contact group
		long contactGroupId = GroupUtil.getInstance().getContactGroupIdFromReplyGroupId(
				db, autoReplyId);

		if (contactGroupId != -1L) {

			GroupUtil.getInstance().decreaseSentCount(db, contactGroupId);
		}
	}

	/**
	 * Sets the contact count of an auto reply and of its linked contact group
	 * 
	 * @param db
	 */
	public void updateContactCount(SqlDb db, long autoReplyId, int size) {
		// set the contact count
		ContentValues cv = new ContentValues(1);
		cv.put("Contact_Count", size);

		db.update("Groups", cv, "_id=?",
				new String[] { String.valueOf(autoReplyId) });

		// get the contact group id
		long contactId = GroupUtil.getInstance().getContactGroupIdFromReplyGroupId(
				db, autoReplyId);

		// The same ContentValues is reused for the contact group because both tables name the
		// column Contact_Count.
		if (contactId != -1L)
			db.update("Contact_Groups", cv, "_id=?",
					new String[] { String.valueOf(contactId) });
	}

	/**
	 * Refreshes the group sizes of all auto replies
	 * 
	 * @param db
	 */
	public void refreshLinkedGroupSizes(SqlDb db) {
		ArrayList<AutoReply> autoReplies = getAllAutoReplies(db);

		int replySize = autoReplies.size();

		for (int i = 0; i < replySize; i++) {
			AutoReply currentReply = autoReplies.get(i);

			// -1 marks an unlinked reply. Its count is forced to 0 instead of being read from a
			// group.
			if ( currentReply.getLinkedGroupId() == -1L ) {
				//the reply is not linked and should have no contact count
				currentReply.setContactCount(0);
			} else {
				//the reply is linked and we need the group size
				GroupUtil group = GroupUtil.getInstance();
				// The size is written to both the contact group and the reply so the two stored
				// counters agree after a refresh.
				int count = (int) group.quickGroupSize(db, currentReply.getLinkedGroupId());
				currentReply.setContactCount(count);
				group.updateContactGroupSize(db, count,
						currentReply.getLinkedGroupId());
			}
			
			currentReply.update(db);

		}

	}

	/**
	 * Changes the priority of one of the auto replies
	 * 
	 * @param db
	 * @param oldPosition
	 * @param newPosition
	 */
	public void changePriorityList(SqlDb db, int oldPosition, int newPosition) {
		Log.v("old" + oldPosition, "new" + newPosition);

		StringBuilder sb = new StringBuilder();

		// Only the rows between the two positions shift. The moved row keeps oldPosition because
		// both ranges leave it out. Its priority must be set to newPosition after this call, since
		// setting it first would put it inside the shifted range. Example: moving 5 to 2 turns
		// priorities 2, 3, 4 into 3, 4, 5.
		if (oldPosition > newPosition) {
			// moving up the priority list
			sb.append("UPDATE ");
			sb.append("Groups");
			sb.append(" SET ");
			sb.append("Priority");
			sb.append(" = ");
			sb.append("Priority");
			sb.append(" + 1 WHERE ");
			sb.append("Priority");
			sb.append(" >= ");
			sb.append(newPosition);
			sb.append(" AND ");
			sb.append("Priority");
			sb.append(" < ");
			sb.append(oldPosition);
			sb.append(";");
		} else {
			// moving down the priority list
			sb.append("UPDATE ");
			sb.append("Groups");
			sb.append(" SET ");
			sb.append("Priority");
			sb.append(" = ");
			sb.append("Priority");
			sb.append(" - 1 WHERE ");
			sb.append("Priority");
			sb.append(" > ");
			sb.append(oldPosition);
			sb.append(" AND ");
			sb.append("Priority");
			sb.append(" <= ");
			sb.append(newPosition);
			sb.append(";");
		}

		SQLiteStatement statement = db.getSQLiteDb().compileStatement(sb.toString());
		synchronized (db.getLock()) {
			statement.executeUpdateDelete();
			statement.close();
		}
	}

	/**
	 * Deletes a priority that is no longer being used by moving every
	 * priority after it up by one
	 * 
	 * @param db
	 * @param deletedPosition
	 */
	public void deletePriorityItem(SqlDb db, int deletedPosition) {
		// Example: deleting priority 3 turns priorities 4 and 5 into 3 and 4. The row still
		// holding 3 is not changed.
		String query = "UPDATE Groups SET Priority = Priority - 1 WHERE Priority > "
				+ deletedPosition + ";";
		SQLiteStatement statement = db.getSQLiteDb().compileStatement(query);
		synchronized (db.getLock()) {
			statement.executeUpdateDelete();
			statement.close();
		}
	}

	/**
	 * Changes the message of an auto reply determined by the id of the auto
	 * reply
	 * 
	 * @param db
	 * @param groupId
	 * @param message
	 */
	public void updateAutoReplyMessage(SqlDb db, long groupId, String message) {
		ContentValues cv = new ContentValues();
		cv.put("Message", message);
		db.update("Groups", cv, "_id=?",
				new String[] { String.valueOf(groupId) });

	}

	/**
	 * Changes the message of an auto reply determined by the name of the auto
	 * reply
	 * 
	 * @param db
	 * @param groupName
	 * @param message
	 */
	public void updateAutoReplyMessage(SqlDb db, String groupName, String message) {
		ContentValues cv = new ContentValues();
		cv.put("Message", message);
		// Every row whose Name equals groupName is updated, not just the first one.
		db.update("Groups", cv, "Name=?", new String[] { groupName });

	}

	/**
	 * Deletes an auto reply
	 * 
	 * @param db
	 * @param autoReplyId
	 * @param deleteContacts
	 *            true if the contacts who were in this reply group should be
	 *            deleted as well
	 * @param removeAssociatedContacts
	 *            true if the contact group associated with this reply group
	 *            should be removed from the contacts who where in this reply
	 *            group
	 */
	public void deleteAutoReply(SqlDb db, long autoReplyId, boolean deleteContacts,
			boolean removeAssociatedContacts) {

		// deleteContacts only takes effect when removeAssociatedContacts is true. Otherwise
		// contacts and their group membership are left alone and only the Groups row is removed.
		if (removeAssociatedContacts) {
			// delete and/or disassociate contacts
			GroupUtil groupsUtils = GroupUtil.getInstance();
			if (deleteContacts) {
				// delete the contacts
				long contactGroupId = groupsUtils
						.getContactGroupIdFromReplyGroupId(db, autoReplyId);
				groupsUtils.deleteGroupContacts(db, contactGroupId);
			} else if (removeAssociatedContacts) {
				long contactGroupId = groupsUtils
						.getContactGroupIdFromReplyGroupId(db, autoReplyId);
				groupsUtils.deleteGroupFromContacts(db, contactGroupId);
			}
		}

		// delete in reply table
		String whereClause = "_id=?";
		String[] whereArgs = { String.valueOf(autoReplyId) };
		// Only the Groups row is deleted here. The linked contact group row is not removed by this
		// method.
		db.delete("Groups", whereClause, whereArgs);

	}

	/**
	 * Gets the name of an auto reply determined by the id of the auto reply
	 * 
	 * @param db
	 * @param autoReplyId
	 * @return
	 */
	public String getAutoReplyName(SqlDb db, long autoReplyId) {
		Query query = new Query().select("Name").from("Groups")
				.where("_id").equalTo(autoReplyId);

		String name = null;

		synchronized (db.getLock()) {

			Cursor cursor = query.executeQuery(db);

			if (cursor != null) {

				if (cursor.moveToFirst()) {
					name = cursor.getString(0);
				}

				cursor.close();
			}
		}

		return name;
	}

	/**
	 * Gets a list of auto reply names of a certain reply type
	 * 
	 * @param db
	 * @return
	 */
	public ArrayList<String> getAutoReplyNames(SqlDb db, int replyType) {
		ArrayList<String> progressList = new ArrayList<String>();

		Query query = new Query().select("Name").from("Groups")
				.where("Type").equalTo(replyType);

		synchronized (db.getLock()) {

			Cursor cursor = query.executeQuery(db);

			if (cursor != null) {

				if (cursor.moveToFirst()) {
					do {
						progressList.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}

				cursor.close();
			}
		}

		return progressList;
	}

	/**
	 * Gets a list of linked contact group names of a certain auto reply type
	 * 
	 * @param db
	 * @return
	 */
	public ArrayList<String> getLinkedGroupNames(SqlDb db, int replyType) {
		ArrayList<String> progressList = new ArrayList<String>();

		ArrayList<Long> linkedGroupIds = new ArrayList<Long>();

		Query query = new Query().select("Linked_Group_Id")
				.from("Groups").where("Type").equalTo(replyType);

		synchronized (db.getLock()) {

			Cursor cursor = query.executeQuery(db);

			if (cursor != null) {

				if (cursor.moveToFirst()) {
					do {
						linkedGroupIds.add(cursor.getLong(0));
					} while (cursor.moveToNext());
				}

				cursor.close();
			}
		}

		// The ids are collected and the cursor is closed before GroupUtil is called, so no name
		// lookup runs while this cursor is still open.
		int size = linkedGroupIds.size();

		for (int i = 0; i < size; i++) {
			progressList.add(GroupUtil.getInstance().getContactGroupName(db, linkedGroupIds.get(i)));
		}

		return progressList;
	}

	/**
	 * Gets a list of auto replies of a certain type
	 * 
	 * @param db
	 * @param replyType
	 *            the type of auto reply; type 2 is ordered newest first
	 * @return ArrayList of AutoReplies
	 */
	public ArrayList<AutoReply> getAutoReplies(SqlDb db, int replyType) {
		Query query = new Query().select().from("Groups").where("Type")
				.equalTo(replyType);

		// Only type 2 gets an explicit order, newest id first. Other types come back in whatever
		// order the query returns.
		if (replyType == AutoReply.CUSTOM) {
			query.descendingOrder("_id");
		}

		ArrayList<AutoReply> autoReplyList = new ArrayList<AutoReply>();

		synchronized (db.getLock()) {

			Cursor cursor = query.executeQuery(db);

			if (cursor != null) {

				if (cursor.moveToFirst()) {
					do {
						AutoReply reply = new AutoReply(cursor);

						autoReplyList.add(reply);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}

		}

		return autoReplyList;
	}

	/**
	 * Gets a list of all standard auto replies
	 * 
	 * @param db
	 *            SqlDb
	 * @return ArrayList containing all of the standard auto replies except for
	 *         the catch all reply.
	 */
	public ArrayList<AutoReply> getStandardRepliesNoCatchAll(SqlDb db) {
		Query query = new Query().select().from("Groups").where("Type")
				.equalTo(1);

		ArrayList<AutoReply> autoReplyList = new ArrayList<AutoReply>();

		synchronized (db.getLock()) {

			Cursor cursor = query.executeQuery(db);

			if (cursor != null) {

				if (cursor.moveToFirst()) {
					do {
						AutoReply reply = new AutoReply(cursor);
						//leave out the catch all reply
						if( !reply.getName().equals("Catch All")){
							autoReplyList.add(new AutoReply(cursor));
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}

		}

		return autoReplyList;
	}

	/**
	 * Gets all of the names of the auto replies
	 * 
	 * @param db
	 * @return ArrayList of names
	 */
	public ArrayList<String> getAllAutoReplyNames(SqlDb db) {
		ArrayList<String> progressList = new ArrayList<String>();

		Query query = new Query().select("Name").from("Groups");

		synchronized (db.getLock()) {

			Cursor cursor = query.executeQuery(db);

			if (cursor != null) {

				if (cursor.moveToFirst()) {
					do {
						progressList.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}

				cursor.close();
			}
		}

		return progressList;

	}

	/**
	 * Gets all of the auto replies
	 * 
	 * @param db
	 * @return ArrayList of auto replies
	 */
	public ArrayList<AutoReply> getAllAutoReplies(SqlDb db) {
		ArrayList<AutoReply> progressList = new ArrayList<AutoReply>();

		Query query = new Query().select().from("Groups");

		synchronized (db.getLock()) {

			Cursor cursor = query.executeQuery(db);

			if (cursor != null) {

				if (cursor.moveToFirst()) {
					do {
						progressList.add(new AutoReply(cursor));
					} while (cursor.moveToNext());
				}

				cursor.close();
			}
		}

		return progressList;

	}

	/**
	 * Determines if an auto reply exists in the SqlLite table
	 * 
	 * @param db
	 * @param name
	 * @return true if the name exists, false if not
	 */
	public boolean autoReplyExists(SqlDb db, String name) {
		Query query = new Query().selectRaw("COUNT (*)").from("Groups")
				.where("Name").equalTo(name);

		boolean exists = false;

		synchronized (db.getLock()) {

			Cursor cursor = query.executeQuery(db);

			if (cursor != null) {

				if (cursor.moveToFirst()) {
					int count = cursor.getInt(0);

					if (count > 0) {
						exists = true;
					}
				}

				cursor.close();
			}
		}

		return exists;
	}

	/**
	 * Initializes an AutoReply from SqlDb information based on the row id
	 * 
	 * @param db
	 * @param autoReplyId
	 * @return
	 */
	public AutoReply getAutoReply(SqlDb db, long autoReplyId) {

		Query query = new Query().select().from("Groups")
				.where("_id").equalTo(autoReplyId);

		AutoReply reply = null;

		synchronized (db.getLock()) {

			Cursor cursor = query.executeQuery(db);

			if (cursor != null) {

				if (cursor.moveToFirst()) {
					reply = new AutoReply(cursor);
				}

				cursor.close();
			}
		}

		return reply;

	}

	
	/**
	 * Initializes an AutoReply from SqlDb information based on the linked group id
	 * 
	 * @param db
	 * @param groupId
	 * @return
	 */
	public AutoReply getAutoReplyFromGroupId(SqlDb db, long groupId) {

		Query query = new Query().select().from("Groups")
				.where("Linked_Group_Id").equalTo(groupId);

		AutoReply reply = null;

		synchronized (db.getLock()) {

			Cursor cursor = query.executeQuery(db);

			if (cursor != null) {

				if (cursor.moveToFirst()) {
					reply = new AutoReply(cursor);
				}

				cursor.close();
			}
		}

		return reply;

	}

	public void deleteReplyKeywords(SqlDb db, int matchLength, ArrayList<AutoReply> replies) {
		Query q = new Query();

		q.deleteRecord(db, replies);
	}

	/**
	 * Initializes an AutoReply from SqlDb information based on the name of the
	 * auto reply
	 * 
	 * @param db
	 * @param autoReplyName
	 * @return
	 */
	public AutoReply getAutoReply(SqlDb db, String autoReplyName) {
		// An unknown name gives -1 here, and a lookup by that id finds no row unless one has _id
		// -1. In that case the result is null.
		long groupId = getAutoReplyId(db, autoReplyName);

		return getAutoReply(db, groupId);
	}

	/**
	 * Gets the size of an auto reply
	 * 
	 * @param db
	 * @param autoReplyId
	 * @return 0 if the group can't be found
	 */
	public long getAutoReplyGroupSize(SqlDb db, long autoReplyId) {
		long groupSize = 0;

		Query query = new Query().select("Contact_Count").from("Groups")
				.where("_id").equalTo(autoReplyId);

		synchronized (db.getLock()) {

			Cursor cursor = query.executeQuery(db);

			if (cursor != null) {

				if (cursor.moveToFirst()) {
					// This returns the stored Contact_Count counter, not a fresh count of group
					// members.
					groupSize = cursor.getInt(0);
				}

				cursor.close();
			}
		}

		return groupSize;
	}

	/**
	 * Gets the auto reply group size
	 * 
	 * @param db
	 * @param autoReplyName
	 * @return 0 if the group can't be found
	 */
	public long getAutoReplyGroupSize(SqlDb db, String autoReplyName) {
		long groupId = getAutoReplyId(db, autoReplyName);

		return getAutoReplyGroupSize(db, groupId);
	}

	/**
	 * Gets the ID of an auto reply
	 * 
	 * @param db
	 * @param name
	 * @return -1 if the group can't be found
	 */
	public long getAutoReplyId(SqlDb db, String name) {
		// build a query to check for the name
		Query query = new Query().select("_id").from("Groups")
				.where("Name").equalTo(name);

		long id = -1L;

		synchronized (db.getLock()) {

			Cursor cursor = query.executeQuery(db);

			if (cursor != null) {

				if (cursor.moveToFirst()) {
					// If several replies share a name, the first row returned wins.
					id = cursor.getLong(0);
				}

				cursor.close();
			}
		}

		return id;
	}

	/**
	 * Gets the ID of an auto reply
	 * 
	 * @param db
	 * @param groupId
	 *            - the group ID of the group assigned to this auto reply
	 * @return -1 if the group can't be found
	 */
	public long getAutoReplyIdFromGroupId(SqlDb db, long groupId) {
		// build a query to check for the linked group id
		Query query = new Query().select("_id").from("Groups")
				.where("Linked_Group_Id").equalTo(groupId);

		long id = -1L;

		synchronized (db.getLock()) {

			Cursor cursor = query.executeQuery(db);

			if (cursor != null) {

				if (cursor.moveToFirst()) {
					id = cursor.getLong(0);
				}

				cursor.close();
			}
		}

		return id;
	}
	
	public boolean exportAutoReplies(SqlDb sql){
		boolean result = false;
		
		ArrayList<AutoReply> replies = getAllAutoReplies(sql);
		
	    File exportDir = new File(Environment.getExternalStorageDirectory(), "BelviVan/BackedupData");
	    if (!exportDir.exists()) {
	        exportDir.mkdirs();
	    }

	    File file = new File(exportDir,"AutoReplyExport.csv");
	    // An older export is removed so each run replaces the file instead of adding to it.
	    if( file.exists()){
	    	file.delete();
	    }
	    
	    // Column order and count must match the indexes read in importFromCSV, which accepts
	    // exactly these 17 columns or only the first 10.
	    String [] header = {"Name","Reply","Keywords","Block Keywords","Block Patterns",
	    "Is Active", "Is Forwarding", "Forward Address", "Match Length", "Priority",
	    "Is Callback", "Outgoing URL", "Is Outgoing POST", "Is Outgoing JSON", "Incoming URL",
	    "Is Incoming POST", "Is Incoming JSON"};
	    
		try {
			file.createNewFile();
		    CSVWriter csvWrite = new CSVWriter(new FileWriter(file));
		    
		    csvWrite.writeNext(header);
		    
		    for(int i=0; i<replies.size(); i++){
		    	AutoReply reply = replies.get(i);
		    	// Flags are written as "1" or "0". The two POST columns are the negation of the
		    	// GET getters, so "1" means POST, and the import reverses this.
		    	String [] exportLine = {reply.getName(), reply.getMessage(),
		    			Util.toString(reply.getKeywords()), Util.toString(reply.getBlockKeywords()),
		    			Util.toString(reply.getBlockPatterns()), (reply.isActive()?"1":"0"),
		    			(reply.isForwarding()?"1":"0"), reply.getForwardAddress(),
						String.valueOf(reply.getMatchLength()),
						String.valueOf(reply.getPriority()), 
						(reply.isMessageCallback()?"1":"0"), reply.getOutgoingURL(), 
						(reply.isOutgoingGet()?"0":"1"), 
						(reply.isOutgoingJSON()?"1":"0"), reply.getIncomingURL(),
						(reply.isIncomingGet()?"0":"1"), (reply.isIncomingJSON()?"1":"0")
		    			};
		    	
				csvWrite.writeNext(exportLine);
		    }
		    
		    csvWrite.close();
		    
		    // This is true only when every row was written and the writer closed. Any IOException
		    // leaves it false.
		    result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
		return result;
	}
	
	/**
	 * Imports the information in an Equii Keyword CSV file
	 * @param db - SqlDb
	 * @param path - The external storage path of the file
	 */
	public boolean importFromCSV(SqlDb db, String path){
		boolean result = false;
		File file = new File(path);  
		
		// A missing file returns false before any batch is started.
		if( !file.exists()){
			return result;
		}
		
		CSVReader reader;
		try {
			reader = new CSVReader(new FileReader(file));
			
			
	        boolean notFinished = true;
	        String [] nextLine;
	        
			int lineCount = 1;
			db.startBatch();
			
			while( notFinished ){
				//perform batch at every 50 lines
				if( lineCount % 50 == 0){
					db.endBatch();
					db.startBatch();
					lineCount = 1;
				}
				
				nextLine = reader.readNext();
				
				// Rows of 10 columns carry only the fields up to Priority, and rows of 17 match
				// the export header. Any other width is skipped without notice. The header is
				// recognised only by its first two cells, so a data row named "Name" with reply
				// "Reply" is skipped too.
				if (nextLine == null) {
					notFinished = false;
				} else if (nextLine.length != 10 && nextLine.length != 17) {
					// skip lines that don't have a known column count
				} else if ("Name".equals(nextLine[0]) && "Reply".equals(nextLine[1])) {
					//skip the first line since it is the header
				} else{
					
					try{
						AutoReply currentReply = getAutoReply(db, nextLine[0]);
						
						// A name not yet in the table becomes a new type 2 reply. It is inserted
						// first so the update below has a row id to write to. An existing reply
						// with that name is overwritten field by field.
						if( currentReply == null ){
							//add a new custom auto reply named in the 0th position of the line
							currentReply = new AutoReply();
							currentReply.setType(AutoReply.CUSTOM);
							currentReply.setName(nextLine[0]);
							currentReply.insert(db);
						}
						
						//Reply
						if(!Util.isEmpty(nextLine[1])){
							currentReply.setMessage(nextLine[1]);
						}
						
						//Keywords
						if(!Util.isEmpty(nextLine[2])){
							currentReply.setKeywords(nextLine[2]);
						}
						
						//Block Keywords
						if(!Util.isEmpty(nextLine[3])){
							currentReply.setBlockKeywords(Util.toList(nextLine[3]));
						}
						
						//Block Patterns
						if(!Util.isEmpty(nextLine[4])){
							currentReply.setBlockPatterns(Util.toList(nextLine[4]));
						}
						
						//Is Active
						if(!Util.isEmpty(nextLine[5])){
							// Only "1" counts as true. Any other non-empty text sets the flag
							// false.
							currentReply.setActive(nextLine[5].equals("1"));
						}

						//Is Forwarding
						if(!Util.isEmpty(nextLine[6])){
							currentReply.setForwarding(nextLine[6].equals("1"));
						}
						
						//Forward Address
						if(!Util.isEmpty(nextLine[7])){
							currentReply.setForwardAddress(nextLine[7]);
						}
						
						//Match Length
						if(!Util.isEmpty(nextLine[8])){
							currentReply.setMatchLength(Convert.toInt(nextLine[8]));
						}else{
							// Match length is the one field that does not keep its old value when
							// its cell is empty. It is reset to 64 instead.
							currentReply.setMatchLength(64);
						}
						
						//Priority
						if(!Util.isEmpty(nextLine[9])){
							currentReply.setPriority(Convert.toInt(nextLine[9]));
						}
						
						
						if( nextLine.length == 17){
							//Is callback
							if(!Util.isEmpty(nextLine[10])){
								currentReply.setMessageCallback(nextLine[10].equals("1"));
							}
							
							//Outgoing URL
							if(!Util.isEmpty(nextLine[11])){
								currentReply.setOutgoingURL(nextLine[11]);
							}
							
							//is outgoing GET
							if(!Util.isEmpty(nextLine[12])){
								// The file stores POST as "1", so "0" means GET. Any other
								// non-empty value, not only "1", turns GET off.
								currentReply.setOutgoingGet(nextLine[12].equals("0"));
							}
							
							//is outgoing JSON
							if(!Util.isEmpty(nextLine[13])){
								currentReply.setOutgoingJSON(nextLine[13].equals("1"));
							}
							
							//Is Incoming URL
							if(!Util.isEmpty(nextLine[14])){
								currentReply.setIncomingURL(nextLine[14]);
							}					
							
							//is incoming GET
							if(!Util.isEmpty(nextLine[15])){
								// This uses the same inverted encoding as the outgoing GET column.
								currentReply.setIncomingGet(nextLine[15].equals("0") ? true:false);
							}
							
							//is incoming JSON
							if(!Util.isEmpty(nextLine[16])){
								currentReply.setIncomingJSON(nextLine[16].equals("1") ? true:false);
							}
						}
						
						currentReply.update(db);
					} catch( Exception e){
						// A failing row is logged and the rest of the file is still read. The
						// failed row still counts toward the batch size.
						e.printStackTrace();
					}

					lineCount++;
				}
				
			}

			
			reader.close();
			db.endBatch();
			
			// This is reached only after the whole file is read and the last batch is ended.
			result = true;
			
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
