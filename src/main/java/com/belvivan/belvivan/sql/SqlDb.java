package com.belvivan.belvivan.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * One SQLite database file, named by setDBName (in the app's database directory) or given as a
 * path to openDBFile. initialize() opens it and creates the tables of its DBSchema that are
 * missing. Callers serialize their reads through getLock(), which opening, closing and (outside a
 * batch) insert, update and delete take too, so a backup that closes the file waits for a read or
 * write in progress. Operations on a database that was never opened throw IllegalStateException.
 */
public class SqlDb {
    private static final String TAG = "SqlDb";
    /**
     * The name used when setDBName is never called, as in SQLFactory.getOldMainDb.
     */
    private static final String DEFAULT_NAME = "Customers.db";

    private final Context context;
    private final Object lock = new Object();
    private SQLiteDatabase db;
    private DBSchema schema;
    private String name = DEFAULT_NAME;
    // Set by openDBFile; otherwise the path follows the name.
    private String path;
    private int version = 1;
    private volatile boolean batch;

    public SqlDb(Context context) {
        this.context = context;
    }

    /**
     * Quotes the name as an SQL identifier, so a label such as "Pizza Night" can name a table.
     * Embedded double quotes are doubled.
     */
    public static String checkTableName(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public static String checkColumnName(String name) {
        return checkTableName(name);
    }

    /**
     * Releases the memory SQLite holds that is not in use.
     */
    public static void clearMemory() {
        SQLiteDatabase.releaseMemory();
    }

    public void setDBName(String name) {
        this.name = name;
        path = null;
    }

    public String getDBName() {
        return name;
    }

    public String getDBPath() {
        return path != null ? path : context.getDatabasePath(name).getPath();
    }

    public void setDBVersion(int version) {
        this.version = version;
    }

    public void setDBSchema(DBSchema schema) {
        this.schema = schema;
    }

    /**
     * With fromFile false, the schema that was set. With true, the tables and columns found in the
     * open file ("_id" left out).
     */
    public DBSchema getDBSchema(boolean fromFile) {
        if (!fromFile) {
            return schema;
        }
        DBSchema read = new DBSchema();
        for (String table : getTableNames()) {
            ArrayList<String> cols = new ArrayList<String>();
            ArrayList<String> types = new ArrayList<String>();
            Cursor c = rawQuery("PRAGMA table_info(" + checkTableName(table) + ")", null);
            while (c.moveToNext()) {
                if (!"_id".equals(c.getString(1))) {
                    cols.add(c.getString(1));
                    types.add(c.getString(2));
                }
            }
            c.close();
            read.addTable(table, cols.toArray(new String[0]), types.toArray(new String[0]));
        }
        return read;
    }

    public void initialize() {
        initialize(false);
    }

    /**
     * Opens or creates the file and adds the schema's missing tables. A file already at a higher
     * version is refused with "Can't downgrade database from version X to Y", which
     * SQLFactory.tryInit looks for. With rethrow false an SQLiteException is only logged and the
     * database stays closed. Does nothing when already open.
     */
    public void initialize(boolean rethrow) {
        synchronized (lock) {
            initializeLocked(rethrow);
        }
    }

    private void initializeLocked(boolean rethrow) {
        if (isOpen()) {
            return;
        }
        try {
            File file = new File(getDBPath());
            file.getParentFile().mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            int onDisk = db.getVersion();
            if (onDisk > version) {
                db.close();
                throw new SQLiteException("Can't downgrade database from version " + onDisk + " to " + version);
            }
            createTables();
            if (onDisk != version) {
                db.setVersion(version);
            }
        } catch (SQLiteException e) {
            if (rethrow) {
                throw e;
            }
            Log.e(TAG, "Unable to open " + name, e);
        }
    }

    /**
     * Closes the current file and opens the one at filePath (e.g. a restored backup) in its place,
     * adding the schema's missing tables. A file that is not a database throws SQLiteException and
     * is left as it is on disk.
     */
    public void openDBFile(String filePath) {
        synchronized (lock) {
            closeDb();
            path = filePath;
            name = new File(filePath).getName();
            db = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READWRITE, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase dbObj) {
                }
            });
            createTables();
        }
    }

    private void createTables() {
        if (schema != null) {
            for (String table : schema.getTables()) {
                db.execSQL(schema.getCreateStatement(table));
            }
        }
    }

    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    public void closeDb() {
        batch = false;
        synchronized (lock) {
            if (isOpen()) {
                db.close();
            }
        }
    }

    public SQLiteDatabase getSQLiteDb() {
        if (db == null) {
            throw new IllegalStateException("Database " + name + " has not been opened");
        }
        // A backup closes the databases to copy their files and leaves them closed; the next use
        // opens the file again (once, when several threads get here together).
        if (!db.isOpen()) {
            initialize();
        }
        return db;
    }

    public Object getLock() {
        return lock;
    }

    // A batch's thread holds the connection until endBatch: its writes (and those of threads
    // waiting for that connection) go without the lock, so a reader holding it can't block them.
    private Object writeLock() {
        return batch ? new Object() : lock;
    }

    /**
     * Starts a transaction on the calling thread; writes are committed by endBatch.
     */
    public void startBatch() {
        getSQLiteDb().beginTransaction();
        batch = true;
    }

    /**
     * Commits the calling thread's transaction, if it has one. Called from another thread it only
     * clears the batch flag.
     */
    public void endBatch() {
        batch = false;
        if (isOpen() && db.inTransaction()) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public boolean inBatchMode() {
        return batch;
    }

    /**
     * The statement runs before the cursor is returned, so a statement whose cursor is never read
     * (an UPDATE) still takes effect.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        Cursor c = getSQLiteDb().rawQuery(sql, selectionArgs);
        c.getCount();
        return c;
    }

    public void execSQL(String sql) {
        getSQLiteDb().execSQL(sql);
    }

    public long insert(String table, ContentValues values) {
        synchronized (writeLock()) {
            return getSQLiteDb().insert(table, null, values);
        }
    }

    /**
     * The values go to the table's columns in schema order; e.g. for Threads values[0] is
     * thread_name. A table missing from the schema takes its columns from the file.
     */
    public long insert(String table, String... values) {
        String[] cols = schema != null && schema.getColumns(table) != null ? schema.getColumns(table)
                : getDBSchema(true).getColumns(table);
        ContentValues cv = new ContentValues();
        for (int i = 0; i < values.length && i < cols.length; i++) {
            cv.put(cols[i], values[i]);
        }
        return insert(table, cv);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        synchronized (writeLock()) {
            return getSQLiteDb().update(table, values, whereClause, whereArgs);
        }
    }

    /**
     * Sets one column of the row with the given _id.
     */
    public int update(String table, String column, long id, String value) {
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        return update(table, cv, "_id=?", new String[]{String.valueOf(id)});
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        synchronized (writeLock()) {
            return getSQLiteDb().delete(table, whereClause, whereArgs);
        }
    }

    public void removeRow(String table, long id) {
        delete(table, "_id=?", new String[]{String.valueOf(id)});
    }

    public void deleteTable(String table) {
        execSQL("DROP TABLE IF EXISTS " + checkTableName(table));
    }

    public void createIndex(String table, String column, String indexName) {
        execSQL("CREATE INDEX IF NOT EXISTS " + checkTableName(indexName) + " ON " + checkTableName(table)
                + " (" + checkColumnName(column) + ")");
    }

    /**
     * The file's tables, without SQLite's and Android's own (sqlite_sequence, android_metadata).
     */
    public ArrayList<String> getTableNames() {
        ArrayList<String> names = new ArrayList<String>();
        Cursor c = rawQuery("SELECT name FROM sqlite_master WHERE type='table'"
                + " AND name NOT IN ('sqlite_sequence', 'android_metadata')", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }
}
