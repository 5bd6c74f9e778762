/*
 * Reads and updates contact groups and their members in SQLite through the SqlDb wrapper and the
 * Query builder. A contact's memberships live in its C_Groups text column as quoted group ids, so
 * membership tests use LIKE on the quoted id and removals rewrite that string in place. Cursor
 * reads run inside synchronized(db.getLock()), and the rows are copied into lists before any
 * per-row update or service call is made. Group sizes exist both as a stored Contact_Count and as
 * live COUNT queries; some methods refresh the stored value from the live one. The paging methods
 * fetch contacts with _id greater than the last id the caller has seen, and return a total for the
 * caller's display.
 */
package com.belvivan.belvivan.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.DBUtil;
import com.belvivan.belvivan.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lazily created singleton with no instance state; every method works only on the SqlDb or
 * CoreService it is given.
 */
public class GroupUtil {

	private static GroupUtil instance;

	private GroupUtil() {
		// This is to enforce the singleton
	}

	/**
	 * The instance is built on the first call and the same object is returned after that.
	 */
	public static GroupUtil getInstance() {
		// Basic singleton pattern
		if (instance == null) {
			instance = new GroupUtil();
		}
		return instance;
	}

	/**
	 * Returns the stored Contact_Count column without counting rows, so the value is only as fresh
	 * as the last write to that column; it is 0 when the group row is missing or the cursor is
	 * null.
	 */
	public long quickGroupSize(SqlDb db, long groupId) {

		Query query = new Query().select("Contact_Count").from("Contact_Groups").where("_id").equalTo(groupId);

		synchronized (db.getLock()) {
			long groupSize = 0;
			Cursor query1 = query.executeQuery(db);
			if (query1 != null) {
				if (query1.moveToFirst()) {
					groupSize = query1.getLong(0);
				}
				query1.close();
			}

			return groupSize;
		}
	}

	/**
	 * Counts Contacts rows whose C_Groups matches the quoted id, then, only on the database named
	 * "MainItems.db", writes that count back to Contact_Count in Contact_Groups and in every
	 * Groups row linked to the group. On any other database, such as the stats database passed by
	 * getOptOutStats, it only returns the count.
	 */
	public long getContactGroupSize(SqlDb db, long groupId) {

		if (!db.isOpen()) {
			db.initialize();
		}

		Query query = new Query().selectCount().from("Contacts").where("C_Groups").like(DBUtil.addQuotes(groupId));

		long groupSize = 0;

		synchronized (db.getLock()) {
			Cursor query1 = query.executeQuery(db);
			if (query1 != null) {
				if (query1.moveToFirst()) {
					groupSize = query1.getLong(0);
				}
				query1.close();
			}
		}

		// The name check keeps the write-back off secondary databases that share this method.
		if (db.getDBName().equals("MainItems.db")) {
			ContentValues values = new ContentValues(1);
			values.put("Contact_Count", groupSize);
			db.update("Contact_Groups", values, "_id=?", new String[] { String.valueOf(groupId) });

			db.update("Groups", values, "Linked_Group_Id=?",
					new String[] { String.valueOf(groupId) });
		}
		return groupSize;
	}

	/**
	 * A missing name gives id -1 from getContactGroupId, and that id is then counted like any
	 * other.
	 */
	public long getContactGroupSize(SqlDb db, String groupName) {
		long groupId = getContactGroupId(db, groupName);
		return getContactGroupSize(db, groupId);
	}

	/**
	 * True when at least one Groups row has User_Created_Group = 1; a null cursor gives false.
	 */
	public boolean hasCustomReplies(SqlDb db) {

		Query query = new Query().select().from("Groups").where("User_Created_Group").equalTo(1);
		synchronized (db.getLock()) {
			boolean hasCustom = false;

			Cursor query1 = query.executeQuery(db);
			if (query1 != null) {
				hasCustom = query1.moveToFirst();
				query1.close();
			}
			return hasCustom;
		}
	}

	/**
	 * Counts the group's contacts whose Phone_Number matches the search term in either of two
	 * wrapped forms; the value is read with getInt and widened to long.
	 */
	public long getContactGroupSize(SqlDb db, long groupId, String searchTerm) {

		Query query = new Query().selectRaw("COUNT (*)").from("Contacts").where("C_Groups").like(DBUtil.addQuotes(groupId))
				.and(" (Phone_Number").like(searchTerm, Query.WrapType._BEFORE_P).or("Phone_Number")
				.like(searchTerm, Query.WrapType.AFTER).clp();

		long groupSize = 0;

		synchronized (db.getLock()) {
			Cursor query1 = query.executeQuery(db);
			if (query1 != null) {
				if (query1.moveToFirst()) {
					groupSize = query1.getInt(0);
				}
				query1.close();
			}
		}
		return groupSize;
	}

	/**
	 * Looks a group up by exact name and returns -1 when no row matches or the cursor is null;
	 * callers test for -1 before using the id.
	 */
	public long getContactGroupId(SqlDb db, String groupName) {
		Query query = new Query().select("_id").from("Contact_Groups").where("Name").equalTo(groupName);

		long groupId = -1;

		synchronized (db.getLock()) {
			Cursor query1 = query.executeQuery(db);
			if (query1 != null) {
				if (query1.moveToFirst()) {
					groupId = query1.getLong(0);
				}
				query1.close();
			}
		}
		return groupId;
	}

	public long getContactGroupSize(SqlDb db, String groupName, String searchTerm) {
		long groupId = getContactGroupId(db, groupName);

		return getContactGroupSize(db, groupId, searchTerm);

	}

	/**
	 * Builds the list with all-contacts first, then the user-created groups, then the standard
	 * groups, and the two response groups last. Entries found by name can be null when that name
	 * has no row, because only getStandardGroups filters out nulls.
	 */
	public ArrayList<ContactGroup> getAllContactGroupsNewFirst(Context context, SqlDb db) {
		ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();

		groups.add(getContactGroup(db, DBConst.ALL_CONTACTS_GROUP_ID));

		groups.addAll(getUserContactGroups(db));

		groups.addAll(getStandardGroups(context, db));

		groups.add(getContactGroup(db, "Second Response"));
		groups.add(getContactGroup(db, "Third Response"));

		return groups;
	}

	public ArrayList<String> getAllContactGroupNames(Context context, SqlDb db) {
		ArrayList<ContactGroup> groups = getAllContactGroupsNewFirst(context, db);
		ArrayList<String> names = new ArrayList<>();

		for (ContactGroup group : groups) {
			names.add(group.getName());
		}

		return names;
	}

	/**
	 * Holds the same groups as getAllContactGroupsNewFirst, but with the two response groups
	 * placed directly after the all-contacts group.
	 */
	public ArrayList<ContactGroup> getAllContactGroups(Context context, SqlDb db) {
		ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();

		groups.add(getContactGroup(db, DBConst.ALL_CONTACTS_GROUP_ID));
		groups.add(getContactGroup(db, "Second Response"));
		groups.add(getContactGroup(db, "Third Response"));

		groups.addAll(getUserContactGroups(db));

		groups.addAll(getStandardGroups(context, db));

		return groups;
	}

	/**
	 * Loads groups from the main database, then fills each one's opt-out figure from the stats
	 * database.
	 */
	public ArrayList<ContactGroup> getAllContactGroupsForStats(Context context, SqlDb db, SqlDb stats) {
		ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();

		groups.add(getContactGroup(db, DBConst.ALL_CONTACTS_GROUP_ID));
		groups.add(getContactGroup(db, "Second Response"));
		groups.add(getContactGroup(db, "Third Response"));

		groups.addAll(getUserContactGroups(db));

		groups.addAll(getStandardGroups(context, db));

		getOptOutStats(stats, groups);

		return groups;
	}

	/**
	 * For each group, counts that group's contacts in the stats database; because that database is
	 * not named "MainItems.db", nothing is written back.
	 */
	private void getOptOutStats(SqlDb stats, ArrayList<ContactGroup> groups) {
		int size = groups.size();
		for (int i = 0; i < size; i++) {
			ContactGroup group = groups.get(i);
			group.setOptOuts(getContactGroupSize(stats, group.getId()));
		}
	}

	/**
	 * Looks up each title in the standard_titles string array by name and keeps only those found,
	 * in the array's order.
	 */
	public ArrayList<ContactGroup> getStandardGroups(Context context, SqlDb db) {
		ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();

		String[] titles = context.getResources().getStringArray(R.array.standard_titles);

		ContactGroup group;
		for (int i = 0; i < titles.length; i++) {
			group = getContactGroup(db, titles[i]);
			if (group != null) {
				groups.add(group);
			}
		}

		return groups;
	}

	/**
	 * Returns null when the id has no row.
	 */
	public String getContactGroupName(SqlDb db, long groupId) {
		Query query = new Query().select("Name").from("Contact_Groups").where("_id").equalTo(groupId);
		synchronized (db.getLock()) {
			String name = null;
			Cursor query1 = query.executeQuery(db);
			if (query1 != null) {
				if (query1.moveToFirst()) {
					name = query1.getString(0);
				}
				query1.close();
			}

			return name;
		}
	}

	/**
	 * Counts rows with the exact name, so a duplicate name still gives true, and a null cursor
	 * gives false.
	 */
	public boolean contactGroupExists(SqlDb db, String name) {
		Query query = new Query().selectCount().from("Contact_Groups").where("Name").equalTo(name);
		synchronized (db.getLock()) {
			boolean exists = false;
			Cursor query1 = query.executeQuery(db);
			if (query1 != null) {
				if (query1.moveToFirst()) {
					if (query1.getInt(0) > 0) {
						exists = true;
					}
				}
				query1.close();
			}

			return exists;
		}

	}

	/**
	 * Opens the database first if it is closed; returns null when the id has no row.
	 */
	public ContactGroup getContactGroup(SqlDb db, long groupId) {
		if (!db.isOpen()) {
			db.initialize();
		}

		Query query = new Query().select().from("Contact_Groups").where("_id").equalTo(groupId);
		synchronized (db.getLock()) {
			ContactGroup group = null;

			Cursor query1 = query.executeQuery(db);
			if (query1 != null) {
				if (query1.moveToFirst()) {
					group = new ContactGroup(query1);
				}
				query1.close();
			}

			return group;
		}
	}

	/**
	 * Takes two queries: the name resolves to an id, and the full row is then loaded by id; an
	 * unknown name gives null without the second query.
	 */
	public ContactGroup getContactGroup(SqlDb db, String name) {
		ContactGroup group = null;

		long groupId = getContactGroupId(db, name);

		if (groupId != -1) {
			group = getContactGroup(db, groupId);
		}

		return group;

	}

	/**
	 * Follows a reply group (a Groups row) to its linked contact group; -1 from a missing row or a
	 * null cursor skips the second lookup and gives null.
	 */
	public ContactGroup getContactGroupFromReplyId(SqlDb db, long replyId) {
		Query query = new Query().select("Linked_Group_Id").from("Groups").where("_id").equalTo(replyId);

		long groupId;
		synchronized (db.getLock()) {
			Cursor query1 = query.executeQuery(db);
			if (query1 != null) {
				if (query1.moveToFirst()) {
					groupId = query1.getLong(0);
				} else {
					groupId = -1;
				}
				query1.close();
			} else {
				groupId = -1;
			}
		}

		ContactGroup group = null;
		if (groupId != -1) {
			group = getContactGroup(db, groupId);
		}

		return group;
	}

	/**
	 * Wraps the quoted id in % wildcards for a raw LIKE argument; with id 5 and the quoted form
	 * "5", the pattern %"5"% matches ["15","5"] through its second element but not ["15"].
	 */
	private static String groupLike(long groupId) {
		return "%" + DBUtil.addQuotes(groupId) + "%";
	}

	/**
	 * Same lookup as getContactGroupFromReplyId, returning only the linked id, or -1.
	 */
	public long getContactGroupIdFromReplyGroupId(SqlDb db, long replyGroupId) {

		Query query = new Query().select("Linked_Group_Id").from("Groups").where("_id").equalTo(replyGroupId);

		long groupId = -1;
		synchronized (db.getLock()) {
			Cursor query1 = query.executeQuery(db);
			if (query1 != null) {
				if (query1.moveToFirst()) {
					groupId = query1.getLong(0);
				}
				query1.close();
			}
		}
		return groupId;
	}

	/**
	 * Either deletes the member contacts or only strips the group from them; both paths also
	 * delete the Contact_Groups row. Reply groups that pointed at the group are then unlinked.
	 */
	public void deleteContactGroup(SqlDb db, long groupId, boolean removeContactsFromDB) {
		if (removeContactsFromDB) {
			deleteGroupContacts(db, groupId);
		} else {
			deleteGroupFromContacts(db, groupId);
		}

		deleteContactGroupFromReplyGroups(db, groupId);
	}

	/**
	 * Sets Linked_Group_Id to -1 on every linked Groups row, the same value the lookup methods
	 * treat as no link.
	 */
	public void deleteContactGroupFromReplyGroups(SqlDb db, long groupId) {

		ContentValues values = new ContentValues(1);
		values.put("Linked_Group_Id", -1);

		db.update("Groups", values, "Linked_Group_Id=?",
				new String[] { String.valueOf(groupId) });
	}

	/**
	 * Contact rows go first, then the group row; the null search term makes the helper delete
	 * every member.
	 */
	public void deleteGroupContacts(SqlDb db, long groupId) {

		deleteGroupContacts(db, groupId, null);

		String[] whereArgs = new String[] { String.valueOf(groupId) };
		db.delete("Contact_Groups", "_id=?", whereArgs);

	}

	/**
	 * A non-empty term is wrapped as %term% and bound three times, so a contact is deleted when
	 * its phone, first name or last name contains it. A null or empty term deletes every contact
	 * whose C_Groups matches the group.
	 */
	public void deleteGroupContacts(SqlDb db, long groupId, String searchTerm) {
		if (searchTerm != null && !searchTerm.isEmpty()) {
			searchTerm = "%" + searchTerm + "%";
			String[] whereArgs = new String[] { groupLike(groupId), searchTerm, searchTerm, searchTerm };
			db.delete("Contacts", "C_Groups LIKE ? AND (Phone_Number LIKE ? OR First_Name LIKE ? OR Last_Name LIKE ? ) ",
					whereArgs);
		} else {
			db.delete("Contacts", "C_Groups LIKE ?", new String[] { groupLike(groupId) });
		}

	}

	/**
	 * With a non-empty ignore set, every group member whose phone is not in the set is removed one
	 * at a time through the service, and searchTerm is not applied on that path. Otherwise
	 * removeFromPhone chooses between deleting the contact rows and only stripping the group id,
	 * both filtered by searchTerm. Unlike the two-argument versions, neither path deletes the
	 * Contact_Groups row.
	 */
	public void deleteGroupContacts(CoreService mainService, String token, long groupId, Set<String> ignore, String searchTerm,
			boolean removeFromPhone) {
		if (ignore != null && ignore.size() != 0) {
			// Grab the phone numbers first, then remove the contacts
			Query query = new Query().select().from("Contacts").where("C_Groups").like(DBUtil.addQuotes(groupId));
			// Phones are collected first so the removal calls run after the cursor is closed and
			// the lock released.
			List<String> toDelete = new ArrayList<String>();
			synchronized (mainService.getMainDb().getLock()) {
				Cursor query1 = query.executeQuery(mainService.getMainDb());

				if (query1.moveToFirst()) {
					String phoneNumber;
					do {
						phoneNumber = query1.getString(query1.getColumnIndex("Phone_Number"));
						if (!ignore.contains(phoneNumber)) {
							toDelete.add(phoneNumber);
						}
					} while (query1.moveToNext());
				}
				query1.close();
			}
			for (String phone : toDelete) {
				mainService.ManualRemoveCustomer(token, phone, removeFromPhone, false);
			}
		} else {
			if (removeFromPhone) {
				deleteGroupContacts(mainService.getMainDb(), groupId, searchTerm);
			} else {
				deleteGroupFromContacts(mainService.getMainDb(), groupId, searchTerm);
			}

		}

	}

	/**
	 * Returns every Contact_Groups row with User_Created_Group = 1 as a ContactGroup; the list is
	 * empty, never null, when none match.
	 */
	public ArrayList<ContactGroup> getUserContactGroups(SqlDb db) {
		ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();
		Query query = new Query().select().from("Contact_Groups").where("User_Created_Group").equalTo(1);
		synchronized (db.getLock()) {
			Cursor query1 = query.executeQuery(db);
			if (query1 != null) {

				if (query1.moveToFirst()) {
					do {
						groups.add(new ContactGroup(query1));
					} while (query1.moveToNext());
				}
				query1.close();
			}

			return groups;
		}
	}

	/**
	 * Same filter as getUserContactGroups, returning only the names.
	 */
	public ArrayList<String> getUserContactGroupNames(SqlDb db) {

		ArrayList<String> names = new ArrayList<String>();
		Query query = new Query().select("Name").from("Contact_Groups").where("User_Created_Group").equalTo(1);
		synchronized (db.getLock()) {
			Cursor query1 = query.executeQuery(db);
			if (query1 != null) {
				if (query1.moveToFirst()) {
					do {
						names.add(query1.getString(0));
					} while (query1.moveToNext());
				}
				query1.close();
			}
		}

		return names;
	}

	/**
	 * Matches the fixed name "New Contacts" rather than DBConst.ALL_CONTACTS_GROUP_ID; null when
	 * no row has that name.
	 */
	public ContactGroup getAllContactsContactGroup(SqlDb db) {
		Query query = new Query().select().from("Contact_Groups").where("Name").equalTo("New Contacts");
		synchronized (db.getLock()) {
			ContactGroup group = null;
			Cursor query1 = query.executeQuery(db);
			if (query1 != null) {

				if (query1.moveToFirst()) {
					group = new ContactGroup(query1);
				}
				query1.close();
			}

			return group;
		}
	}

	/**
	 * Copies Scrub_Info from each Groups row onto the contact group it links to. Keyed by linked
	 * id, so when several reply groups link to one contact group, the last row read wins. Rows
	 * linked to -1 produce an update that matches only a Contact_Groups row with _id -1.
	 */
	@SuppressLint("UseSparseArrays")
	public void transferScrubInfoFromAutoReplies(SqlDb db) {
		Map<Long, String> scrubInfo = new HashMap<>();
		Query query = new Query().select("Linked_Group_Id", "Scrub_Info").from("Groups");

		synchronized (db.getLock()) {
			Cursor query1 = query.executeQuery(db);
			if (query1 != null) {
				if (query1.moveToFirst()) {
					do {
						scrubInfo.put(query1.getLong(0), query1.getString(1));
					} while (query1.moveToNext());
				}
				query1.close();
			}
		}

		// Updates run after the cursor is closed, one update per distinct linked id.
		for (Long groupId : scrubInfo.keySet()) {
			ContentValues values = new ContentValues(1);
			values.put("Scrub_Info", scrubInfo.get(groupId));
			db.update("Contact_Groups", values, "_id=?", new String[] { String.valueOf(groupId) });
		}
	}

	/**
	 * Counts every Contacts row regardless of group; 0 on a null cursor.
	 */
	public int getTotalContactCount(SqlDb db) {
		Query query = new Query().selectCount().from("Contacts");
		synchronized (db.getLock()) {
			int count = 0;
			Cursor query1 = query.executeQuery(db);
			if (query1 != null) {
				if (query1.moveToFirst()) {
					count = query1.getInt(0);
				}
				query1.close();
			}
			return count;
		}

	}

	/**
	 * Finds contacts whose C_Groups does not contain the all-contacts id, adds that id and saves
	 * each one. They are read into memory first so the updates do not run against an open cursor.
	 */
	public void assignAllToAllContactsGroup(SqlDb db) {

		Query query = new Query().select().from("Contacts").where("C_Groups").not()
				.like(DBUtil.addQuotes(DBConst.ALL_CONTACTS_GROUP_ID));
		ArrayList<Contact> contacts = new ArrayList<>();

		synchronized (db.getLock()) {
			Cursor query1 = query.executeQuery(db);

			if (query1 != null) {
				if (query1.moveToFirst()) {
					do {
						contacts.add(new Contact(query1));
					} while (query1.moveToNext());
				}
				query1.close();
			}
		}

		for (int i = 0; i < contacts.size(); i++) {
			Contact contact = contacts.get(i);
			contact.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
			contact.update(db);
		}

	}

	/**
	 * Strips the id from every contact, then deletes the group row itself.
	 */
	public void deleteGroupFromContacts(SqlDb db, long groupId) {
		deleteGroupFromContacts(db, groupId, null);
		String[] whereArgs = new String[] { String.valueOf(groupId) };
		db.delete("Contact_Groups", "_id=?", whereArgs);
	}

	/**
	 * Removes the quoted id from C_Groups in three passes, each limited to rows containing that
	 * exact pattern. With id 5, '"7","5"' loses ',"5"' in the first pass and becomes '"7"'.
	 * '"5","7"' is untouched by the first pass and loses '"5",' in the second. A lone '["5"]'
	 * becomes '[]' in the third. The search variant
	 * binds the %-wrapped term three times, once per searched column.
	 */
	public void deleteGroupFromContacts(SqlDb db, long groupId, String searchTerm) {

		// The id is written straight into the SQL text, while only the search term is bound as an
		// argument.
		if (searchTerm != null && !searchTerm.isEmpty()) {

			searchTerm = "%" + searchTerm + "%";
			Object[] bindArgs = new Object[] { searchTerm, searchTerm, searchTerm };

			String addedQuote = DBUtil.addQuotes(groupId);

			// Handle the case where the group id is in the middle
			db.getSQLiteDb().execSQL(
					"UPDATE Contacts SET C_Groups=REPLACE(C_Groups, ',\""
							+ groupId + "\"', '') WHERE C_Groups LIKE '%," + addedQuote + "%'"
							+ " AND (Phone_Number LIKE ? OR First_Name LIKE ? OR Last_Name LIKE ?);", bindArgs);

			// Handle the case where the group id is in the beginning
			db.getSQLiteDb().execSQL(
					"UPDATE Contacts SET C_Groups=REPLACE(C_Groups, '\""
							+ groupId + "\",', '') WHERE C_Groups LIKE '%" + DBUtil.addQuotes(groupId) + ",%'"
							+ " AND (Phone_Number LIKE ? OR First_Name LIKE ? OR Last_Name LIKE ?);", bindArgs);

			// Handle the case where the group id is the only one
			db.getSQLiteDb().execSQL(
					"UPDATE Contacts SET C_Groups='[]' WHERE C_Groups='[" + addedQuote + "]'"
							+ " AND (Phone_Number LIKE ? OR First_Name LIKE ? OR Last_Name LIKE ?);", bindArgs);

		} else {
			// Without a search term the same three rewrites run on every contact; the LIKE
			// conditions confine each REPLACE to rows holding that exact form.
			String addedQuote = DBUtil.addQuotes(groupId);

			// Handle the case where the group id is in the middle
			db.getSQLiteDb().execSQL("UPDATE Contacts SET C_Groups=REPLACE(C_Groups, ',\"" + groupId + "\"', '')"
					+ " WHERE C_Groups LIKE '%," + addedQuote + "%';");

			// Handle the case where the group id is in the beginning
			addedQuote = DBUtil.addQuotes(groupId);
			db.getSQLiteDb().execSQL("UPDATE Contacts SET C_Groups=REPLACE(C_Groups, '\"" + groupId + "\",', '')"
					+ " WHERE C_Groups LIKE '%" + addedQuote + ",%';");

			// Handle the case where the group id is the only one
			db.getSQLiteDb().execSQL("UPDATE Contacts SET C_Groups='[]' WHERE C_Groups='[" + addedQuote + "]';");

		}

	}

	/**
	 * An unknown group name becomes -1 and is then tested like any other id.
	 */
	public boolean inGroup(SqlDb db, String group, String contact) {
		long groupId = getContactGroupId(db, group);
		return inGroup(db, groupId, contact);
	}

	/**
	 * True when at least one contact row with this exact phone has the quoted id in C_Groups.
	 */
	public boolean inGroup(SqlDb db, long groupId, String contact) {

		Query query = new Query().selectRaw("COUNT(*)").from("Contacts").where("Phone_Number").equalTo(contact)
				.and("C_Groups").like(DBUtil.addQuotes(groupId));
		synchronized (db.getLock()) {
			boolean inGroup = false;

			Cursor query1 = query.executeQuery(db);
			if (query1 != null) {
				if (query1.moveToFirst()) {
					if (query1.getInt(0) > 0) {
						inGroup = true;
					}
				}
				query1.close();
			}

			return inGroup;
		}
	}

	/**
	 * Overwrites the stored count with the given value, whatever it is.
	 */
	public void updateContactGroupSize(SqlDb db, int size, long groupId) {
		ContentValues values = new ContentValues(1);
		values.put("Contact_Count", size);
		db.update("Contact_Groups", values, "_id=?", new String[] { String.valueOf(groupId) });
	}

	/**
	 * Live count of the group's members, with no write-back; 0 on a null cursor.
	 */
	public int getRefreshedGroupSize(SqlDb db, long groupId) {
		Query query = new Query().selectRaw("COUNT(*)").from("Contacts").where("C_Groups").like(DBUtil.addQuotes(groupId));
		synchronized (db.getLock()) {
			int size = 0;

			Cursor query1 = query.executeQuery(db);

			if (query1 != null) {
				if (query1.moveToFirst()) {
					size = query1.getInt(0);
				}
				query1.close();
			}

			return size;
		}
	}

	/**
	 * Reads all group ids first, then runs one count and one update per group, so this takes two
	 * statements per group.
	 */
	public void refreshGroupSizes(SqlDb db) {
		ArrayList<Long> ids = new ArrayList<>();
		Query query = new Query().select("_id").from("Contact_Groups");
		synchronized (db.getLock()) {
			Cursor query1 = query.executeQuery(db);

			if (query1 != null) {
				if (query1.moveToFirst()) {
					do {
						ids.add(query1.getLong(0));
					} while (query1.moveToNext());
				}
				query1.close();
			}
		}

		int size = ids.size();
		for (int i = 0; i < size; i++) {
			updateContactGroupSize(db, getRefreshedGroupSize(db, ids.get(i)), ids.get(i));
		}
	}

	/**
	 * Collects the phone of every member matching the optional name/phone search, skipping phones
	 * in ignore (a null ignore skips none), then removes each through the service after the lock
	 * is released.
	 */
	public void optOutGroupContacts(CoreService mainService, long groupId, Set<String> ignore, String searchTerm) {

		Query query = new Query().select().from("Contacts").where("C_Groups").like(DBUtil.addQuotes(groupId));

		if (searchTerm != null && !searchTerm.isEmpty()) {
			query.andOpp("Phone_Number").like(searchTerm).or("First_Name").like(searchTerm).or("Last_Name")
					.like(searchTerm).clp();
		}
		// Grab the phone numbers first, then remove the contacts

		List<String> toDelete = new ArrayList<String>();
		synchronized (mainService.getMainDb().getLock()) {

			Cursor query1 = query.executeQuery(mainService.getMainDb());

			if (query1.moveToFirst()) {
				String phoneNumber;
				do {
					phoneNumber = query1.getString(query1.getColumnIndex("Phone_Number"));
					if (ignore == null || !ignore.contains(phoneNumber)) {
						toDelete.add(phoneNumber);
					}
				} while (query1.moveToNext());
			}
			query1.close();
		}
		for (String phone : toDelete) {
			mainService.RemoveCustomer(phone, null, -1, true);
		}

	}

	/**
	 * Counts members whose phone or name matches the search term, with no _id or Verified filter,
	 * so it gives the total number of matches and not the size of one page.
	 */
	public long getTotalContacts(CoreService mainService, long groupId, String searchTerm) {

		Query query = new Query().selectCount().from("Contacts").where("C_Groups").like(DBUtil.addQuotes(groupId))
				.andOpp("Phone_Number").like(searchTerm).or("First_Name").like(searchTerm).or("Last_Name")
				.like(searchTerm).clp();

		synchronized (mainService.getMainDb().getLock()) {
			int count = 0;
			Cursor query1 = query.executeQuery(mainService.getMainDb());
			if (query1 != null) {
				if (query1.moveToFirst()) {
					count = query1.getInt(0);
				}
				query1.close();
			}

			return count;
		}
	}

	/**
	 * Returns every member with _id greater than id, in no set order and with no limit. The return
	 * value is the stored Contact_Count when no term is given, or the live match total when one
	 * is.
	 */
	public long pullFromDBWithoutLimit(CoreService mainService, List<Contact> contacts, long groupId, long id, String searchTerm) {
		Query query = new Query().select().from("Contacts").where("C_Groups").like(DBUtil.addQuotes(groupId));

		if (searchTerm == null) {
			query.and("_id").greaterThan(id);
		} else {
			query.and("_id").greaterThan(id).andOpp("Phone_Number").like(searchTerm).or("First_Name").like(searchTerm)
					.or("Last_Name").like(searchTerm).clp();
		}

		synchronized (mainService.getMainDb().getLock()) {
			runCursor(contacts, query.executeQuery(mainService.getMainDb()));
		}

		// Returns the group size, or the number of matches when searching
		long toReturn;
		if (searchTerm == null) {
			toReturn = quickGroupSize(mainService.getMainDb(), groupId);
		} else {
			toReturn = getTotalContacts(mainService, groupId, searchTerm);
		}

		return toReturn;
	}

	/**
	 * Counts members with Verified = 0; -1 means the cursor was null or returned no row, which
	 * sets it apart from a real count of 0.
	 */
	public int countUnscrubbed(CoreService mainService, long groupId) {
		Query query = new Query().selectRaw("COUNT (*)").from("Contacts").where("C_Groups").like(DBUtil.addQuotes(groupId))
				.and("Verified").equalTo(0);

		synchronized (mainService.getMainDb().getLock()) {
			int count = -1;

			Cursor query1 = query.executeQuery(mainService.getMainDb());
			if (query1 != null) {
				if (query1.moveToFirst()) {
					count = query1.getInt(0);
				}
				query1.close();
			}

			return count;
		}
	}

	/**
	 * Same as pullFromDBWithoutLimit but limited to members with Verified = 0; the returned total
	 * still counts all members or all matches, not only the unverified ones.
	 */
	public long pullUnScrubFromDBWithoutLimit(CoreService mainService, List<Contact> contacts, long groupId, long id, String searchTerm) {
		Query query = new Query().select().from("Contacts").where("C_Groups").like(DBUtil.addQuotes(groupId))
				.and("Verified").equalTo(0);

		if (searchTerm == null) {
			query.and("_id").greaterThan(id);
		} else {
			query.and("_id").greaterThan(id).andOpp("Phone_Number").like(searchTerm).or("First_Name").like(searchTerm)
					.or("Last_Name").like(searchTerm).clp();
		}

		synchronized (mainService.getMainDb().getLock()) {
			runCursor(contacts, query.executeQuery(mainService.getMainDb()));
		}

		// Returns the group size, or the number of matches when searching
		long toReturn;
		if (searchTerm == null) {
			toReturn = quickGroupSize(mainService.getMainDb(), groupId);
		} else {
			toReturn = getTotalContacts(mainService, groupId, searchTerm);
		}

		return toReturn;
	}

	/**
	 * Limited to members with Verified = -1. An empty term skips the search filter in the query,
	 * but only a null term takes the stored-size branch below, so an empty term returns
	 * getTotalContacts with "".
	 */
	public long pullInvalidContactDBWithoutLimit(CoreService mainService, List<Contact> contacts, long groupId, long id, String searchTerm) {
		Query query = new Query().select().from("Contacts").where("C_Groups").like(DBUtil.addQuotes(groupId))
				.and("Verified").equalTo(-1);

		if (searchTerm == null || searchTerm.length() == 0) {
			query.and("_id").greaterThan(id);
		} else {
			query.and("_id").greaterThan(id).andOpp("Phone_Number").like(searchTerm).or("First_Name").like(searchTerm)
					.or("Last_Name").like(searchTerm).clp();
		}

		synchronized (mainService.getMainDb().getLock()) {
			runCursor(contacts, query.executeQuery(mainService.getMainDb()));
		}

		// Returns the group size, or the number of matches when searching
		long toReturn;
		if (searchTerm == null) {
			toReturn = quickGroupSize(mainService.getMainDb(), groupId);
		} else {
			toReturn = getTotalContacts(mainService, groupId, searchTerm);
		}

		return toReturn;
	}

	/**
	 * Pages through members 100 at a time in _id order: starting with id 0 returns the first 100
	 * members with _id above 0, and the caller passes the last _id it received to get the next
	 * page.
	 */
	public long pullFromDB(CoreService mainService, List<Contact> contacts, long groupId, long id, String searchTerm) {
		Query query = new Query().select().from("Contacts").where("C_Groups").like(DBUtil.addQuotes(groupId));

		if (searchTerm == null) {
			query.and("_id").greaterThan(id).AscOrder("_id").limit(100);
		} else {
			query.and("_id").greaterThan(id).andOpp("Phone_Number").like(searchTerm).or("First_Name").like(searchTerm)
					.or("Last_Name").like(searchTerm).clp().orderBy("_id").limit(100);
		}

		synchronized (mainService.getMainDb().getLock()) {
			runCursor(contacts, query.executeQuery(mainService.getMainDb()));
		}

		// Returns the group size, or the number of matches when searching
		long toReturn;
		if (searchTerm == null) {
			toReturn = quickGroupSize(mainService.getMainDb(), groupId);
		} else {
			toReturn = getTotalContacts(mainService, groupId, searchTerm);
		}

		return toReturn;
	}

	/**
	 * Loads all members from the main database and rewrites their phones into userDb while still
	 * holding the main database's lock.
	 */
	public void GetContactByGroupId(CoreService core, long groupId, SqlDb userDb, boolean forImport, String FormatWith) {
		ArrayList<Contact> contacts = new ArrayList<>();
		Query query = new Query().select().from("Contacts").where("C_Groups").like(DBUtil.addQuotes(groupId));

		synchronized (core.getMainDb().getLock()) {
			runCursor(contacts, query.executeQuery(core.getMainDb()));
			UpdateFormatedContact(contacts, userDb, forImport, FormatWith);
		}
	}

	/**
	 * Each update uses a fresh Contact with only its id and the reformatted phone set, so it
	 * carries the id and the new phone and no other fields from the loaded contact.
	 */
	public void UpdateFormatedContact(List<Contact> contacts, SqlDb userDb, boolean forImport, String FormatWith) {
		StringBuilder per = new StringBuilder();
		Contact tmp;
		for (int i = 0; i < contacts.size(); i++) {
			tmp = new Contact();
			tmp.setPhone(Util.stripNumber(contacts.get(i).getPhone(), FormatWith, forImport));

			tmp.setId(contacts.get(i).getId());

			tmp.update(userDb);
		}
	}

	/**
	 * Pages like pullFromDB, but also leaves out members whose C_Groups contains unsubid. Without
	 * a term it returns a live recount, which also writes Contact_Count back on the main database.
	 */
	public long pullFromDBFilter(CoreService mainService, List<Contact> contacts, long groupId, long id, long unsubid, String searchTerm) {

		Query query = new Query().select().from("Contacts").where("C_Groups").like(DBUtil.addQuotes(groupId))
				.and("C_Groups").not().like(DBUtil.addQuotes(unsubid));

		if (searchTerm == null) {
			query.and("_id").greaterThan(id).orderBy("_id").limit(100);
		} else {
			query.and("_id").greaterThan(id).andOpp("Phone_Number").like(searchTerm).or("First_Name").like(searchTerm)
					.or("Last_Name").like(searchTerm).clp().orderBy("_id").limit(100);
		}

		synchronized (mainService.getMainDb().getLock()) {
			runCursor(contacts, query.executeQuery(mainService.getMainDb()));
		}

		// Returns the group size, or the number of matches when searching
		long toReturn;
		if (searchTerm == null) {
			toReturn = getContactGroupSize(mainService.getMainDb(), groupId);
		} else {
			toReturn = getTotalContacts(mainService, groupId, searchTerm);
		}

		return toReturn;
	}

	/**
	 * Appends one Contact per row to the given list and closes the cursor; a null cursor leaves
	 * the list unchanged.
	 */
	public void runCursor(List<Contact> list, Cursor query1) {
		if (query1 != null) {
			if (query1.moveToFirst()) {
				do {
					list.add(new Contact(query1));
				} while (query1.moveToNext());
			}
			query1.close();
		}
	}

	/**
	 * Decrements in SQL so the value is never read into Java first; the statement is compiled
	 * outside the lock and run and closed inside it.
	 */
	public void decreaseContactCount(SqlDb db, long groupId) {
		String sql = "UPDATE Contact_Groups SET Contact_Count = Contact_Count - 1 WHERE _id=" + groupId + ";";

		SQLiteStatement statement = db.getSQLiteDb().compileStatement(sql);
		synchronized (db.getLock()) {
			statement.executeUpdateDelete();
			statement.close();
		}
	}

	/**
	 * Opens the database before compiling, since compileStatement needs the underlying SQLite
	 * handle.
	 */
	public void increaseSentCount(SqlDb db, long groupId) {
		String sql = "UPDATE Contact_Groups SET Sent_Count = Sent_Count + 1 WHERE _id=" + groupId + ";";

		SQLiteStatement statement;
		if (!db.isOpen()) {
			db.initialize();
		}

		statement = db.getSQLiteDb().compileStatement(sql);

		synchronized (db.getLock()) {
			statement.executeUpdateDelete();
			statement.close();
		}
	}

	/**
	 * Mirror of increaseSentCount without the open check, so the database must already be open.
	 */
	public void decreaseSentCount(SqlDb db, long groupId) {
		String sql = "UPDATE Contact_Groups SET Sent_Count = Sent_Count - 1 WHERE _id=" + groupId + ";";

		SQLiteStatement statement = db.getSQLiteDb().compileStatement(sql);
		synchronized (db.getLock()) {
			statement.executeUpdateDelete();
			statement.close();
		}
	}

	/**
	 * Inserts a new user-created group and puts each phone from the carrierVerifyGroupNumbers
	 * array into it. New contacts also join the all-contacts group and get a create date, while an
	 * existing contact only has the new group added to it.
	 */
	public static void addCarrierVerifyGroup(SqlDb db, Resources res) {
		ContactGroup contactGroup = new ContactGroup();
		contactGroup.setUserCreated(true);
		contactGroup.setName("Carrier Verify Group");
		long groupId = contactGroup.insert(db);

		String[] phones = res.getStringArray(R.array.carrierVerifyGroupNumbers);

		Contact contact;
		ContactUtil cUtils = ContactUtil.getInstance();
		for (String phone : phones) {
			contact = cUtils.getContact(db, phone);

			if (contact == null) {
				contact = new Contact();
				contact.setPhone(phone);
				contact.addGroup(groupId);
				contact.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
				contact.setCreateDate(System.currentTimeMillis());
				contact.insert(db);
			} else {
				contact.addGroup(groupId);
				contact.update(db);
			}
		}
	}

	/**
	 * Same steps as addCarrierVerifyGroup, using the name "Test Group" and the testGroupNumbers
	 * array.
	 */
	public static void addTestGroup(SqlDb db, Resources res) {
		ContactGroup contactGroup = new ContactGroup();
		contactGroup.setUserCreated(true);
		contactGroup.setName("Test Group");
		long groupId = contactGroup.insert(db);

		String[] phones = res.getStringArray(R.array.testGroupNumbers);

		Contact contact;
		ContactUtil cUtils = ContactUtil.getInstance();
		for (String phone : phones) {
			contact = cUtils.getContact(db, phone);

			if (contact == null) {
				contact = new Contact();
				contact.setPhone(phone);
				contact.addGroup(groupId);
				contact.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
				contact.setCreateDate(System.currentTimeMillis());
				contact.insert(db);
			} else {
				contact.addGroup(groupId);
				contact.update(db);
			}
		}
	}

}
