/*
 * Stores and reads scored sample records in one SQLite table on Android, all through static
 * methods. setContext must run first, because it fixes the database path from the app's files
 * directory and creates the table. Each read or write opens its own read-write connection through
 * openDB into the shared static myDB and closes it before returning. Exceptions are caught and
 * printed rather than thrown. insertOrUpdateRank combines a lookup, getRank and update or insert
 * to raise or reset a stored score, and retrieveData turns rows into SQliteGeter objects.
 */
package com.telrara.intellisys.sqliteform;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SQLiteHandler {
	/**
	 * Single shared instance; the class keeps all its state in static fields, so this object
	 * carries none of its own.
	 */
	public static final SQLiteHandler sqliteObj = new SQLiteHandler();
	/**
	 * Shared connection slot: most methods replace it with a fresh connection from openDB and
	 * close it before returning, while getRank uses whatever it currently holds.
	 */
	private static SQLiteDatabase myDB = null;
	private static Context context;
	private static String SmartHashTABLE = "SmartHashTable";
	/**
	 * Initial value only; setContext overwrites it before initDatabase or openDB use it.
	 */
	private static String DB_PATH = "/data/data/com.melvevo.telrara2/databases/";
	private static String DB_Name = "BTDB";
	/**
	 * SyncDate defaults to the insert time, and Score is the only integer column that the rank
	 * logic reads and writes.
	 */
	private static String CREATE_SmartHash_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ SmartHashTABLE
			+ "(UserID TEXT,SampleValue TEXT,ResponseMsg TEXT,Score INTEGER,"
			+ "Industry TEXT,Stage TEXT, SyncDate DATETIME DEFAULT CURRENT_TIMESTAMP,IncomeMessage TEXT,"
			+ "InBoundNumber TEXT,CatagoryLabel TEXT ,Criteria TEXT )";

	public static void setContext(Context context) {
		SQLiteHandler.context = context;
		// Every "files" in the path becomes "databases", so "/data/user/0/app/files" turns into
		// "/data/user/0/app/databases/", with the separator appended so DB_Name can be
		// concatenated.
		DB_PATH = context.getFilesDir().getAbsolutePath()
				.replace("files", "databases") + File.separator;
		initDatabase();
	}

	public static SQLiteHandler getSqliteeObj() {
		return sqliteObj;
	}

	/**
	 * Depends on context being set, so calling it before setContext throws on the null context. It
	 * creates the table if absent and closes the connection right away; later calls reopen through
	 * openDB.
	 */
	public static void initDatabase() {
		String dbPath = DB_PATH + DB_Name;
		myDB = context.openOrCreateDatabase(dbPath, Context.MODE_PRIVATE,
				null);
		myDB.execSQL(CREATE_SmartHash_TABLE);

		if (myDB.isOpen()) {
			myDB.close();
		}
	}

	/**
	 * Each call opens a new connection; callers are responsible for closing it.
	 */
	public static SQLiteDatabase openDB() {
		return SQLiteDatabase.openDatabase(DB_PATH + DB_Name, null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	// Quotes a value as an SQL string literal, escaping embedded quotes
	private static String quote(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Only Integer, Double, String, Character and Date values are copied, Date as its toString
	 * text; other types are silently dropped. A null value throws on getClass and is only logged.
	 * Returns true when at least one row was updated; the affected row count is also printed.
	 */
	public static boolean update(String WhereClause, String tableName,
			HashMap<String, Object> map) {
		myDB = openDB();
		ContentValues values = new ContentValues();
		long res = 0;

		try {
			for (String key : map.keySet()) {
				if (map.get(key).getClass() == Integer.class) {
					values.put(key, Integer.parseInt(map.get(key).toString()));
				} else if (map.get(key).getClass() == Double.class) {
					values.put(key, Double.parseDouble(map.get(key).toString()));
				} else if (map.get(key).getClass() == String.class) {
					values.put(key, map.get(key).toString());
				} else if (map.get(key).getClass() == Character.class) {
					values.put(key, map.get(key).toString());
				} else if (map.get(key).getClass() == java.util.Date.class) {
					values.put(key, map.get(key).toString());
				}
			}
			// Passing null as the where args means WhereClause must already be a complete SQL
			// condition with its values inlined, as insertOrUpdateRank builds it with quote.
			res = myDB.update(tableName, values, WhereClause, null);
			System.out.println(res);
		} catch (IllegalArgumentException ile) {
			if (myDB.isOpen()) {
				myDB.close();
			}
			ile.printStackTrace();
		} catch (Exception e) {
			if (myDB.isOpen()) {
				myDB.close();
			}
			e.printStackTrace();
		}
		if (myDB.isOpen()) {
			myDB.close();
		}

		return res > 0;
	}

	/**
	 * Copies values by the same type rules as update and returns the row id from
	 * SQLiteDatabase.insert, -1 when the insert fails there, or 0 when an exception is caught.
	 */
	public static long insert(String tableName, HashMap<String, Object> map) {
		myDB = openDB();
		ContentValues values = new ContentValues();
		long result = 0;

		try {
			for (String key : map.keySet()) {
				if (map.size() < 0) {
					return 0L;
				}

				if (map.get(key).getClass() == Integer.class) {
					values.put(key, Integer.parseInt(map.get(key).toString()));
				} else if (map.get(key).getClass() == Double.class) {
					values.put(key, Double.parseDouble(map.get(key).toString()));
				} else if (map.get(key).getClass() == String.class) {
					values.put(key, map.get(key).toString());
				} else if (map.get(key).getClass() == Character.class) {
					values.put(key, map.get(key).toString());
				} else if (map.get(key).getClass() == java.util.Date.class) {
					values.put(key, map.get(key).toString());
				}
			}
			result = myDB.insert(tableName, null, values);
		} catch (IllegalArgumentException ile) {
			if (myDB.isOpen()) {
				myDB.close();
			}
			ile.printStackTrace();
		} catch (Exception e) {
			if (myDB.isOpen()) {
				myDB.close();
			}
			e.printStackTrace();
		}
		if (myDB.isOpen()) {
			myDB.close();
		}
		return result;
	}

	/**
	 * Looks for a row matching SampleValue, CatagoryLabel and Criteria. If one exists and score is
	 * positive, its stored score plus one is written back, so a stored 3 becomes 4. If one exists
	 * and score is 0, Score is reset to 0 on all rows matching only SampleValue and CatagoryLabel.
	 * If none exists and score is 0, a row with Score 0 is inserted and true is returned. Any
	 * other case, including a negative score, inserts a row with the given score and leaves
	 * success false.
	 */
	public static boolean insertOrUpdateRank(String tableName,
			HashMap<String, Object> map, int score) {
		myDB = openDB();
		// Keeps the first connection, because getRank closes myDB and update then replaces it, so
		// this reference is the only way to close the original at the end.
		SQLiteDatabase queryDB = myDB;
		Cursor cur = null;
		int exist = 0;
		boolean success = false;

		try {
			// Values go through quote because the query is built as one string; map entries that
			// are absent become the text "null" via String.valueOf.
			cur = myDB.rawQuery("SELECT Score , SampleValue from " + tableName
					+ " where SampleValue=" + quote(map.get("SampleValue"))
					+ " AND CatagoryLabel=" + quote(map.get("CatagoryLabel"))
					+ " AND Criteria=" + quote(map.get("Criteria")), null);
			exist = cur.getCount();

			if ((exist > 0) && (score > 0)) {
				// getRank runs on the connection opened above, still held in myDB, and closes it
				// before update reopens its own.
				map.put("Score", getRank("SampleValue=" + quote(map.get("SampleValue"))
						+ " AND CatagoryLabel=" + quote(map.get("CatagoryLabel"))
						+ " AND Criteria=" + quote(map.get("Criteria"))) + 1);

				success = update("SampleValue=" + quote(map.get("SampleValue"))
						+ " AND CatagoryLabel=" + quote(map.get("CatagoryLabel"))
						+ " AND Criteria=" + quote(map.get("Criteria")),
						tableName, map);
			}

			else if ((score == 0) && (exist > 0)) {
				map.put("Score", 0);
				success = update("SampleValue=" + quote(map.get("SampleValue"))
						+ " AND CatagoryLabel=" + quote(map.get("CatagoryLabel")),
						tableName, map);
			}

			else if (score == 0) {
				map.put("Score", 0);

				insert(tableName, map);

				success = true;
			} else {
				map.put("Score", score);
				insert(tableName, map);
			}
		} catch (IllegalArgumentException ille) {
			if (myDB.isOpen()) {
				myDB.close();
			}
			if (cur != null) {
				cur.close();
				cur = null;
			}
			ille.printStackTrace();
		} catch (Exception ex) {
			if (myDB.isOpen()) {
				myDB.close();
			}

			if (cur != null) {
				cur.close();
				cur = null;
			}
			ex.printStackTrace();
		}
		if (cur != null) {
			cur.close();
			cur = null;
		}
		if (myDB.isOpen()) {
			myDB.close();
		}
		if (queryDB.isOpen()) {
			queryDB.close();
		}
		return success;
	}

	/**
	 * Requires myDB to be open already; it does not open a connection itself. It returns the Score
	 * of the last matching row, so rows scoring 2 then 5 give 5. With no match, getInt on the
	 * empty cursor throws, the catch prints it, and 0 is returned. myDB is closed on every path.
	 */
	public static int getRank(String WhereClause) {
		Cursor cur = null;
		int rank = 0;
		try {
			cur = myDB.rawQuery("SELECT Score FROM " + SmartHashTABLE
					+ " WHERE " + WhereClause, null);
			int colIndxScore = cur.getColumnIndex("Score");
			cur.moveToFirst();

			if (cur != null) {
				do {
					rank = cur.getInt(colIndxScore);
				} while (cur.moveToNext());
			}
		} catch (IllegalArgumentException ille) {
			if (myDB.isOpen()) {
				myDB.close();
			}
			if (cur != null) {
				cur.close();
				cur = null;
			}
			ille.printStackTrace();
		} catch (Exception ex) {
			if (myDB.isOpen()) {
				myDB.close();
			}

			if (cur != null) {
				cur.close();
				cur = null;
			}
			ex.printStackTrace();
		}
		if (cur != null) {
			cur.close();
			cur = null;
		}
		if (myDB.isOpen()) {
			myDB.close();
		}
		return rank;
	}

	/**
	 * Returns every row of the table, with no score filter and no trimming.
	 */
	public static ArrayList<SQliteGeter> retrieveData() {
		myDB = openDB();
		SQliteGeter geter;
		ArrayList<SQliteGeter> data = new ArrayList<SQliteGeter>();
		Cursor cur = null;
		try {
			cur = myDB.rawQuery("SELECT * FROM " + SmartHashTABLE, null);

			if (cur.getCount() > 0) {
				int colIndxUserid = cur.getColumnIndex("UserID");
				int colIndxSample = cur.getColumnIndex("SampleValue");
				int colIndx = cur.getColumnIndex("ResponseMsg");
				int ColIndxScore = cur.getColumnIndex("Score");
				int ColIndxIndustry = cur.getColumnIndex("Industry");
				int ColIndxStage = cur.getColumnIndex("Stage");

				int ColIndxCatg_Lab = cur.getColumnIndex("CatagoryLabel");
				int ColIndxIncomimgMessage = cur
						.getColumnIndex("IncomeMessage");
				int ColIndxInboundNumber = cur.getColumnIndex("InBoundNumber");

				int ColIndxCriteria = cur.getColumnIndex("Criteria");
				cur.moveToFirst();

				if (cur != null) {
					do {
						try {
							String userID = cur.getString(colIndxUserid);
							String SampleVlaue = cur.getString(colIndxSample);
							String ResponseMsg = cur.getString(colIndx);
							int score = cur.getInt(ColIndxScore);
							String Industry = cur.getString(ColIndxIndustry);
							String Stage = cur.getString(ColIndxStage);
							String catg_lab = cur.getString(ColIndxCatg_Lab);
							String incommingMessage = cur
									.getString(ColIndxIncomimgMessage);
							String phonenumber = cur
									.getString(ColIndxInboundNumber);
							String criteria = cur.getString(ColIndxCriteria);
							// SyncDate is filled with the current time in this format, not the
							// stored SyncDate column.
							String syncdte = (new SimpleDateFormat(
									"dd-MM-yyyy HH:mma").format(new Date()));
							geter = new SQliteGeter();
							// A null or empty UserID is shown as "---".
							if (userID != null && !userID.equals("")) {
								geter.userID = userID;
							} else {
								geter.userID = "---";
							}

							geter.sample_value = SampleVlaue;
							geter.responseMsg = ResponseMsg;
							geter.Score = score;
							geter.indu = Industry;
							geter.Stage = Stage;
							geter.incommingMessage = incommingMessage;
							geter.phonenumber = phonenumber;
							geter.SyncDate = syncdte;
							geter.catg_lab = catg_lab;
							geter.criteria = criteria;
							data.add(geter);

						} catch (NullPointerException npe) {
							continue;
						}
					} while (cur.moveToNext());
				}
			}
		} catch (IllegalArgumentException ille) {
			if (myDB.isOpen()) {
				myDB.close();
			}
			if (cur != null) {
				cur.close();
				cur = null;
			}
			ille.printStackTrace();
		} catch (Exception ex) {
			if (myDB.isOpen()) {
				myDB.close();
			}

			if (cur != null) {
				cur.close();
				cur = null;
			}
			ex.printStackTrace();
		}
		if (cur != null) {
			cur.close();
			cur = null;
		}
		if (myDB != null) {
			myDB.close();
		}
		return data;
	}

	/**
	 * An empty stage returns all rows; otherwise Stage is bound as a parameter. A null stage
	 * throws on equals, which is caught and yields an empty list.
	 */
	public static ArrayList<SQliteGeter> retrieveData(String stage) {
		myDB = openDB();
		ArrayList<SQliteGeter> data = new ArrayList<SQliteGeter>();
		Cursor cur = null;
		SQliteGeter geter;
		try {
			if (stage.equals(""))
				cur = myDB.rawQuery("SELECT * FROM " + SmartHashTABLE, null);
			else
				cur = myDB.rawQuery("SELECT * FROM " + SmartHashTABLE
						+ " WHERE Stage=? ", new String[] { stage });
			if (cur.getCount() > 0) {
				int colIndxUserid = cur.getColumnIndex("UserID");
				int colIndxSample = cur.getColumnIndex("SampleValue");
				int colIndx = cur.getColumnIndex("ResponseMsg");
				int ColIndxScore = cur.getColumnIndex("Score");
				int ColIndxIndustry = cur.getColumnIndex("Industry");
				int ColIndxStage = cur.getColumnIndex("Stage");

				int ColIndxCatg_Lab = cur.getColumnIndex("CatagoryLabel");
				int ColIndxIncomimgMessage = cur
						.getColumnIndex("IncomeMessage");
				int ColIndxInboundNumber = cur.getColumnIndex("InBoundNumber");
				int ColIndxCriteria = cur.getColumnIndex("Criteria");

				cur.moveToFirst();

				if (cur != null) {
					do {
						try {
							String userID = cur.getString(colIndxUserid);
							String SampleVlaue = cur.getString(colIndxSample);
							String ResponseMsg = cur.getString(colIndx);
							int score = cur.getInt(ColIndxScore);
							String Industry = cur.getString(ColIndxIndustry);
							String Stage = cur.getString(ColIndxStage);
							String catg_lab = cur.getString(ColIndxCatg_Lab);
							String incommingMessage = cur
									.getString(ColIndxIncomimgMessage);
							String phonenumber = cur
									.getString(ColIndxInboundNumber);
							String syncdte = (new SimpleDateFormat(
									"dd-MM-yyyy HH:mma").format(new Date()));
							String criteria = cur.getString(ColIndxCriteria);
							geter = new SQliteGeter();
							// only rows with a positive score are returned
							if (score > 0) {
								if (userID != null && !userID.equals(""))
									geter.userID = userID;
								else
									geter.userID = "---";
								// trim throws on a null column, and the catch below then skips the
								// whole row, so only rows with non-null SampleValue, ResponseMsg,
								// Industry, IncomeMessage and CatagoryLabel are returned.
								geter.sample_value = SampleVlaue.trim();
								geter.responseMsg = ResponseMsg.trim();
								geter.Score = score;
								geter.indu = Industry.trim();
								geter.Stage = Stage;
								geter.incommingMessage = incommingMessage.trim();
								geter.phonenumber = phonenumber;
								geter.SyncDate = syncdte;
								geter.catg_lab = catg_lab.trim();
								geter.criteria = criteria;
								data.add(geter);
							}

						} catch (NullPointerException npe) {
							continue;
						}
					} while (cur.moveToNext());
				}
			}
		} catch (IllegalArgumentException ille) {
			if (myDB.isOpen()) {
				myDB.close();
			}
			if (cur != null) {
				cur.close();
				cur = null;
			}
			ille.printStackTrace();
		} catch (Exception ex) {
			if (myDB.isOpen()) {
				myDB.close();
			}

			if (cur != null) {
				cur.close();
				cur = null;
			}
			ex.printStackTrace();
		}
		if (cur != null) {
			cur.close();
			cur = null;
		}
		if (myDB.isOpen()) {
			myDB.close();
		}
		return data;
	}

	/**
	 * Returns false only when closing throws, which includes myDB still being null because
	 * setContext never ran.
	 */
	public static boolean closeDB() {
		boolean flag = true;
		try {
			if (myDB.isOpen()) {
				myDB.close();
			}
		} catch (Exception ex) {
			flag = false;
			ex.printStackTrace();
		}

		return flag;
	}
}
