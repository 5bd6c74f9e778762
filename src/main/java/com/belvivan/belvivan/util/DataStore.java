/*
 * Persists the app's data through two stores: a TinyDB object store for lists, counters and arrays
 * kept under fixed string keys, and a Prefs store for simple keyed values. Each typed getter casts
 * what TinyDB returns. When the stored object has a different type, the getter returns null or a
 * fresh default instead. The backup writes twelve objects in a fixed slot order to a file under
 * external storage, and the two restore methods read that same order back, keeping only some
 * slots. PushPreferences and PullDefaultPreferences copy the keys listed in resource arrays
 * between Prefs and Android's default SharedPreferences, in opposite directions.
 */
package com.belvivan.belvivan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belvivan.R;
import com.belvivan.belvivan.collect.TwinList;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.framework.BTForm;
import com.belvivan.framework.BTService;
import com.belvivan.framework.Convert;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Most data methods are synchronized on this instance. The lock is per object, so two DataStore
 * objects built on the same context do not serialize access to each other.
 */
public class DataStore
{
    /**
     * Backs getString, getBoolean, getInt, getLong and the Store* methods, and is the source side
     * of PushPreferences.
     */
    private Prefs prefs;
    /**
     * Object store behind every typed getter and setter; it is also the target of both restore
     * methods and the source of the backup.
     */
    private TinyDB db;
    private String backupPath;

    /**
     * Both constructors build the same pair of stores; they differ only in the context type they
     * accept.
     */
    public DataStore(BTService context)
    {
        prefs = new Prefs(context);
        db = new TinyDB(context);
        db.LogErrors(false);
    }

    public DataStore(BTForm context)
    {
        prefs = new Prefs(context);
        db = new TinyDB(context);
        db.LogErrors(false);
    }

    public Prefs getPrefs()
    {
        return prefs;
    }

    /**
     * The cast is the only type check: a value of another type under "CurrentCount" yields null
     * rather than an exception.
     */
    public synchronized long[] getCurCount()
    {
        try
        {
            return (long[])db.GetValue("CurrentCount");
        }
        catch (ClassCastException ex)
        {
            return null;
        }
    }

    public synchronized void setCurCount(long[] value)
    {
        db.StoreValue("CurrentCount", value);
    }

    /**
     * Same pattern as getCurCount: a value under the key that is not an int[] reads as null.
     */
    public synchronized int[] getCurRmvdCount()
    {
        try
        {
            return (int[])db.GetValue("RemovedCustomerCounts");
        }
        catch (ClassCastException ex)
        {
            return null;
        }
    }

    public synchronized void setCurRmvdCount(int[] value)
    {
        db.StoreValue("RemovedCustomerCounts", value);
    }

    /**
     * Accepts two stored shapes: a boxed int, or an int[] whose first element holds the size. The
     * array form is rewritten as a plain int, so later reads take the first branch. Any other type
     * yields 0.
     */
    public synchronized int getInitOneTimeSize()
    {
        int retVal;
        try
        {
            retVal = (int)db.GetValue("InitialOneTimeListSize");
        }
        catch (ClassCastException ex1)
        {
            try
            {
                int[] tst = (int[])db.GetValue("InitialOneTimeListSize");
                // Example: a stored {5} fails the int cast, so 5 is stored back as a plain int and
                // returned.
                setInitOneTimeSize(tst[0]);
                retVal = tst[0];
            }
            catch (ClassCastException ex2)
            {
                retVal = 0;
            }
        }
        return retVal;
    }

    /**
     * Passes false as the second argument to DeleteTag and TagExists; ObjectExists is the variant
     * that lets the caller choose that flag.
     */
    public synchronized void DeleteTag(String tag)
    {
        db.DeleteTag(tag, false);
    }

    public synchronized boolean tagExists(String tag)
    {
        return db.TagExists(tag, false);
    }

    public synchronized void setInitOneTimeSize(int value)
    {
        db.StoreValue("InitialOneTimeListSize", value);
    }

    public synchronized long[] getCustCounts()
    {
        try
        {
            return (long[])db.GetValue("Customer_Counts");
        }
        catch (ClassCastException ex)
        {
            return null;
        }
    }

    public synchronized void setCustCounts(long[] value)
    {
        db.StoreValue("Customer_Counts", value);
    }

    /**
     * Generic casts are unchecked: only the outer TwinList type is verified here. A list with
     * other element types therefore fails later, where the caller reads its elements.
     */
    public synchronized TwinList<String, String> getOneTime2Queue()
    {
        try
        {
            return (TwinList<String, String>)db.GetValue("One_Time_Queue");
        }
        catch (ClassCastException ex)
        {
            return null;
        }
    }

    public synchronized void setOneTime2Queue(TwinList<String, String> value)
    {
        db.StoreValue("One_Time_Queue", value);
    }

    /**
     * Returns null, not an empty list, on a type mismatch, so callers such as convertBackLogSaves
     * check for null before iterating.
     */
    public synchronized ArrayList<SimpleStore> getCustomResponders()
    {
        try
        {
            return (ArrayList<SimpleStore>)db.GetValue("AutoResponse_Keywords");
        }
        catch (ClassCastException ex)
        {
            return null;
        }
    }

    public synchronized ArrayList<PhoneRespStore> getPhoneResponders()
    {
        try
        {
            return (ArrayList<PhoneRespStore>)db.GetValue("PhoneAutoResponses");
        }
        catch (ClassCastException ex)
        {
            return null;
        }
    }

    public synchronized void setPhoneResponders(ArrayList<PhoneRespStore> value)
    {
        db.StoreValue("PhoneAutoResponses", value);
    }

    /**
     * Unlike getCustomResponders, falls back to a new empty list when the stored object is not an
     * ArrayList.
     */
    public synchronized ArrayList<SimpleStore> getStandardAutoResps()
    {
        ArrayList<SimpleStore> retVal;
        try
        {
            retVal = (ArrayList<SimpleStore>)db.GetValue("StandardAutoResponses");
        }
        catch (ClassCastException ex)
        {
            retVal = new ArrayList<>();
        }
        return retVal;
    }

    /**
     * Reads the same "StandardAutoResponses" key as getStandardAutoResps but types the elements as
     * AutoReply. Because element types are erased, either getter succeeds on any stored ArrayList,
     * and a mismatch only shows when elements are used.
     */
    public synchronized ArrayList<AutoReply> getStandardAutoRespsNew()
    {
        ArrayList<AutoReply> retVal;
        try
        {
            retVal = (ArrayList<AutoReply>)db.GetValue("StandardAutoResponses");
        }
        catch (ClassCastException ex)
        {
            retVal = new ArrayList<>();
        }
        return retVal;
    }

    public synchronized void setStandardAutoResps(ArrayList<SimpleStore> value)
    {
        db.StoreValue("StandardAutoResponses", value);
    }

    /**
     * Writes to the same key as setStandardAutoResps, replacing whichever list form was stored
     * there.
     */
    public synchronized void setStandardAutoRespsNew(ArrayList<AutoReply> value)
    {
        db.StoreValue("StandardAutoResponses", value);
    }

    synchronized public void setScheduledFollowUps(ArrayList<FollowUpStore> value)
    {
        db.StoreValue("ScheduledFollowups", value);
    }

    synchronized public ArrayList<FollowUpStore> getScheduledFollowUps()
    {
        try
        {
            return (ArrayList<FollowUpStore>)db.GetValue("ScheduledFollowups");
        }
        catch (ClassCastException ex)
        {
            return null;
        }
    }

    public synchronized void setDailySpecialList(PhoneList value)
    {
        db.StoreValue("DailySpecialList", value);
    }

    public synchronized PhoneList getDailySpecialList()
    {
        try
        {
            return (PhoneList)db.GetValue("DailySpecialList");
        }
        catch (ClassCastException ex)
        {
            return null;
        }
    }

    public synchronized void setSpecials(SpecialStore[] value)
    {
        db.StoreValue("WeeklySpecialData", value);
    }

    /**
     * On a type mismatch returns seven new SpecialStore entries instead of null, so callers get a
     * full-length array in that case.
     */
    public synchronized SpecialStore[] getSpecials()
    {
        try
        {
            return (SpecialStore[])db.GetValue("WeeklySpecialData");
        }
        catch (ClassCastException ex)
        {
            SpecialStore[] tmpArray = new SpecialStore[7];
            for (int i = 0; i < 7; i++)
            {
                tmpArray[i] = new SpecialStore();
            }
            return tmpArray;
        }
    }

    public synchronized void setCustomResponders(ArrayList<SimpleStore> value)
    {
        db.StoreValue("AutoResponse_Keywords", value);
    }

    public synchronized TwinList<String, String> getOneTimeSent2()
    {
        try
        {
            return (TwinList<String, String>)db.GetValue("One_Time_Sent_List");
        }
        catch (ClassCastException ex)
        {
            return null;
        }
    }

    public synchronized void setOneTimeSent2(TwinList<String, String> value)
    {
        db.StoreValue("One_Time_Sent_List", value);
    }

    public synchronized void setGroupCustCounts(Map<Integer, Integer> value)
    {
        db.StoreValue("ListOfGroupCustCounts", value);
    }

    public synchronized Map<Integer, Integer> getGroupCustCounts()
    {
        try
        {
            return (Map<Integer, Integer>)db.GetValue("ListOfGroupCustCounts");
        }
        catch (ClassCastException ex)
        {
            return null;
        }
    }

    public synchronized void setGroupSendCounts(Map<Integer, Integer> value)
    {
        db.StoreValue("ListOfGroupSendCounts", value);
    }

    public synchronized Map<Integer, Integer> getGroupSendCounts()
    {
        try
        {
            return (Map<Integer, Integer>)db.GetValue("ListOfGroupSendCounts");
        }
        catch (ClassCastException ex)
        {
            return null;
        }
    }

    /**
     * The key contains a space; restoreFromSD and backupToSD use the same literal, so all three
     * must match exactly.
     */
    public synchronized ArrayList<String> getSvdMsgs()
    {
        try
        {
            return (ArrayList<String>)db.GetValue("Saved Messages");
        }
        catch (ClassCastException ex)
        {
            return null;
        }
    }

    public synchronized void setRecentSent(TwinList<Long, String> value)
    {
        db.StoreValue("RecentSentNumbers", value);
    }

    /**
     * Falls back to an empty TwinList rather than null on a type mismatch.
     */
    public synchronized TwinList<Long, String> getRecentSent()
    {
        TwinList<Long, String> retVal;
        try
        {
            retVal = (TwinList<Long, String>)db.GetValue("RecentSentNumbers");
        }
        catch (ClassCastException ex)
        {
            retVal = new TwinList<>();
        }
        return retVal;
    }

    /**
     * Index-keyed form: "ResponseLog" plus the index, so index 3 gives "ResponseLog3".
     * convertBackLogSaves moves these entries to the label-keyed form.
     */
    public synchronized void setRespBackLog(int index, ResponseBackLog backLog)
    {
        db.StoreValue("ResponseLog" + index, backLog);
    }

    /**
     * Label-keyed form built by getTag: a label "Hours" gives "ResponseLog_Hours".
     */
    public synchronized void setRespBackLog(String label, ResponseBackLog backLog)
    {
        db.StoreValue(getTag(label), backLog);
    }

    public synchronized ResponseBackLog getRespBackLog(int index)
    {
        ResponseBackLog retVal;
        try
        {
            retVal = (ResponseBackLog)db.GetValue("ResponseLog" + index);
        }
        catch (ClassCastException ex)
        {
            retVal = new ResponseBackLog();
        }
        return retVal;
    }

    /**
     * Checks that the tag exists first. A label with no saved log, or with a stored value of
     * another type, gets a fresh empty ResponseBackLog.
     */
    public synchronized ResponseBackLog getRespBackLog(String label)
    {
        ResponseBackLog retVal;
        if (db.TagExists(getTag(label), false))
        {
            try
            {
                retVal = (ResponseBackLog)db.GetValue(getTag(label));
            }
            catch (ClassCastException ex)
            {
                retVal = new ResponseBackLog();
            }
        }
        else
        {
            retVal = new ResponseBackLog();
        }
        return retVal;
    }

    /**
     * Migrates each index-keyed backlog to the key of the custom responder at the same position.
     * For example, with responders labeled A and B, "ResponseLog0" moves to "ResponseLog_A" and
     * "ResponseLog1" to "ResponseLog_B". A null responder list gives zero iterations.
     */
    public synchronized void convertBackLogSaves()
    {
        ArrayList<SimpleStore> autoResps = getCustomResponders();
        int count = autoResps == null ? 0 : autoResps.size();
        for (int i = 0; i < count; i++)
        {
            // The read must come before the delete so the old entry is still there to copy.
            setRespBackLog(autoResps.get(i).getLabel(), getRespBackLog(i));
            db.DeleteTag("ResponseLog" + i, false);
        }
    }

    public synchronized boolean ObjectExists(String tag, boolean encode)
    {
        return db.TagExists(tag, encode);
    }

    private static String getTag(String label)
    {
        return "ResponseLog_" + label;
    }

    public synchronized void setSvdMsgs(ArrayList<String> value)
    {
        db.StoreValue("Saved Messages", value);
    }

    public synchronized String getString(String key)
    {
        return prefs.GetString(key);
    }

    public synchronized String getString(String key, String defStrValue)
    {
        return prefs.GetString(key, defStrValue);
    }

    public synchronized boolean stringTagExists(String key)
    {
        return tagExists(prefs, key);
    }

    /**
     * Detects presence by reading with a sentinel default. If the value returned equals the
     * sentinel, the key counts as absent. A key that actually holds that exact text also reads as
     * absent.
     */
    private static boolean tagExists(Prefs prefs, String key)
    {
        return !prefs.GetString(key, "!@*NON_VALUE*@!").equals("!@*NON_VALUE*@!");
    }

    public synchronized boolean getBoolean(String key)
    {
        return prefs.GetBoolean(key);
    }

    public synchronized boolean getBoolean(String key, boolean defaultVal)
    {
        return prefs.GetBoolean(key, defaultVal);
    }

    public synchronized int getInt(String key)
    {
        return prefs.GetInt(key);
    }

    public synchronized int getInt(String key, int defaultVal)
    {
        return prefs.GetInt(key, defaultVal);
    }

    public synchronized long getLong(String key)
    {
        return prefs.GetLong(key);
    }

    public synchronized void StoreBoolean(String key, Boolean value)
    {
        prefs.StoreBoolean(key, value);
    }

    public synchronized void StoreString(String key, String value)
    {
        prefs.StoreString(key, value);
    }

    public synchronized void StoreInt(String key, int value)
    {
        Log.e(key,key+"  "+value);
        prefs.StoreInt(key, value);
    }

    public synchronized void StoreLong(String key, long value)
    {
        prefs.StoreLong(key, value);
    }

    /**
     * Stores the object under the custom-responder key with no type check; both restore paths pass
     * the backup's second slot here.
     */
    private static void loadResponses(TinyDB db, Object temp)
    {
        db.StoreValue("AutoResponse_Keywords", temp);
    }

    public synchronized void StoreGroupData(ArrayList<GroupData> value)
    {
        db.StoreValue("GroupDataSave", value);
    }

    public synchronized void storeReferrerIds(Set<String> value)
    {
        prefs.storeStringSet("Referrer_Ids", value);
    }

    /**
     * Passes a new empty HashSet as the default value for the read.
     */
    public synchronized Set<String> getReferrerIds()
    {
        return prefs.getStringSet("Referrer_Ids", new HashSet<String>());
    }

    /**
     * Falls back to an empty list when the stored object is not an ArrayList.
     */
    public synchronized ArrayList<GroupData> GetGroupData()
    {
        try
        {
            return (ArrayList<GroupData>) db.GetValue("GroupDataSave");
        }
        catch (ClassCastException ex)
        {
            ArrayList<GroupData> retVal = new ArrayList<>();
            return retVal;
        }
    }

    /**
     * Runs restoreFromSD under this instance's lock, so no other synchronized method of this
     * object touches db during the restore.
     */
    public synchronized boolean RestoreMiscFilesFromSD(File backupFile)
    {

        return restoreFromSD(backupFile, db);
    }

    /**
     * Creates the BelviVan/BackedupData folder under external storage if it is missing. It then
     * returns the absolute path of MiscData.bkp there, the same file that backupToSD writes.
     */
    public String getBackupPath()
    {
        File sdCardFile = Environment.getExternalStorageDirectory();
        File backupDir = new File(sdCardFile, "BelviVan/BackedupData");
        if (!backupDir.exists())
        {
            backupDir.mkdirs();
        }
        File backupFile = new File(backupDir, "MiscData.bkp");
        return backupFile.getAbsolutePath();
    }

    public synchronized boolean BackupMiscFilesToSD()
    {
        return backupToSD(db, backupPath);
    }

    /**
     * Copies each resource-listed key from Prefs into the default SharedPreferences. Keys of type
     * 1 are booleans, type 0 are strings, and other type codes are passed over.
     */
    public synchronized void PushPreferences(Context context)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (PrefType pref : getPrefsMap(context))
        {
            switch(pref.getType())
            {
                case 1: // boolean

                    // The Prefs value is used, defaulting to the resource default parsed by
                    // Convert.toBoolean when Prefs has none.
                    editor.putBoolean(pref.getKey(), this.getBoolean(pref.getKey(), Convert.toBoolean(pref.getValue())));
                    break;
                case 0: // string
                    // If the key is missing from Prefs, Prefs is first seeded with the resource
                    // default, so both stores end up holding the same text.
                    if(tagExists(prefs, pref.getKey()))
                    {
                        String value = prefs.GetString(pref.getKey());
                        editor.putString(pref.getKey(), value);
                    }
                    else
                    {
                        StoreString(pref.getKey(), pref.getValue().toString());
                        editor.putString(pref.getKey(), pref.getValue().toString());
                    }
                    break;
            }
        }

        // commit writes synchronously and applies all queued puts together.
        editor.commit();
    }

    /**
     * Zips three parallel resource arrays by index: entry i pairs type i, key i and default value
     * i. The type and default arrays must be at least as long as the key array, or the loop throws
     * ArrayIndexOutOfBoundsException. The result is a HashSet, so iteration order does not follow
     * the resource order.
     */
    public static Set<PrefType> getPrefsMap(Context context)
    {
        String[] keysArray = context.getResources().getStringArray(R.array.prefs_keys);
        int[] prefTypes = context.getResources().getIntArray(R.array.prefs_keys_types);
        String[] prefDefValues = context.getResources().getStringArray(R.array.prefs_default_values);

        Set<PrefType> preferences = new HashSet<>();

        for(int i = 0, length = keysArray.length; i < length; i++)
        {
            preferences.add(new PrefType(prefTypes[i], keysArray[i], prefDefValues[i]));
        }

        return preferences;
    }

    /**
     * Copies into Prefs any default-SharedPreferences value that differs from Prefs, and returns
     * true if at least one key changed. Example: Prefs holds false for a boolean key while the
     * default store holds true. The match fails, true is stored and the method returns true.
     */
    public synchronized boolean PullDefaultPreferences(Context context)
    {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean retVal = false;

        for(PrefType pref : getPrefsMap(context))
        {

            switch(pref.getType())
            {
                case 1: // boolean

                    if(!booleanValuesMatch(pref, this, defaultPrefs))
                    {
                        retVal = true;
                        this.StoreBoolean(pref.getKey(), defaultPrefs.getBoolean(pref.getKey(), Convert.toBoolean(pref.getValue())));
                    }
                    break;
                case 0: // string

                    if(!stringValuesMatch(pref, this, defaultPrefs))
                    {
                        retVal = true;
                        this.StoreString(pref.getKey(), defaultPrefs.getString(pref.getKey(), pref.getValue().toString()));
                    }
                    break;
            }
        }

        return retVal;
    }

    private static boolean stringValuesMatch(PrefType pref, DataStore dataStore, SharedPreferences defaultPrefs)
    {
        // Compares the Prefs value with the default store's value, which falls back to the
        // resource default when the key is absent there.
        return dataStore.getString(pref.getKey()).equals(
                defaultPrefs.getString(pref.getKey(), pref.getValue().toString()));
    }

    private static boolean booleanValuesMatch(PrefType pref, DataStore dataStore, SharedPreferences defaultPrefs)
    {
        // The same comparison for booleans, with the resource default parsed by Convert.toBoolean.
        return dataStore.getBoolean(pref.getKey()) ==
                defaultPrefs.getBoolean(pref.getKey(), Convert.toBoolean(pref.getValue()));
    }

    public synchronized boolean RestoreGroupsFromSD(File backupFile)
    {
        return restoreGroupsFromSD(backupFile, db);
    }

    /**
     * Wraps the stream so every class named in the serialized data is checked by isBackupClass
     * before it is resolved. An unlisted name stops the read with InvalidClassException, which the
     * restore methods catch as an IOException and report as false.
     */
    private static ObjectInputStream openBackupStream(InputStream in) throws IOException
    {
        return new ObjectInputStream(in)
        {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                if (!isBackupClass(desc.getName()))
                {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in backup file");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Array descriptors are unwrapped before the package check. For example, "[[I" strips to "I",
     * a single primitive code, and passes. "[Ljava.lang.String;" strips to "java.lang.String" and
     * then meets the package rule.
     */
    private static boolean isBackupClass(String name)
    {
        if (name.startsWith("["))
        {
            name = name.replaceFirst("^\\[+", "");
            if (name.length() == 1)
            {
                return true;
            }
            if (name.startsWith("L") && name.endsWith(";"))
            {
                name = name.substring(1, name.length() - 1);
            }
        }
        // Allows only names in java.lang, java.util and packages under com.belvivan.
        return name.startsWith("java.lang.") || name.startsWith("java.util.")
                || name.startsWith("com.belvivan.");
    }

    /**
     * Restores only the custom responders, group data and standard auto-responses from a file in
     * backupToSD's slot order. The other slots are read and discarded to keep the stream position
     * aligned.
     */
    private static boolean restoreGroupsFromSD(File backupFile, TinyDB db)
    {
        boolean retVal = false;
        ObjectInputStream inputStream = null;
        try
        {
            inputStream = openBackupStream(new BufferedInputStream(new FileInputStream(backupFile)));
            // Slot 1 is a "null" placeholder.
            inputStream.readObject(); //Skip
            // Slot 2, the custom responder list, is restored here as well as the groups.
            loadResponses(db, inputStream.readObject());
            // Slots 3 to 5 are a placeholder, the customer counts and another placeholder.
            inputStream.readObject(); // Skip
            inputStream.readObject(); // Skip
            inputStream.readObject(); // Skip
            // Slot 6, the removed-customer counts, is read and discarded. Slot 7, the current
            // count, follows.
            inputStream.readObject();
            inputStream.readObject(); // Skip
            // Trailing objects may be missing; EOF is ignored
            try
            {
                // Slots 8 and 9 (weekly specials and follow-ups) are discarded; each read
                // tolerates EOF on its own, so a shorter file still restores what it has.
                inputStream.readObject();


            }
            catch (EOFException ex)
            {
            }
            try
            {
                inputStream.readObject();
            }
            catch (EOFException ex)
            {
            }
            try
            {
                // Slot 10 holds the group data; null or the "null" placeholder leaves the stored
                // groups unchanged.
                Object temp = inputStream.readObject();
                if (temp != null && !temp.equals("null"))
                {
                    db.StoreValue("GroupDataSave", (ArrayList) temp);
                }
            }
            catch (EOFException ex)
            {
            }
            try
            {
                // Slot 11 holds the standard auto-responses; slot 12, the saved messages, is not
                // read here.
                Object temp = inputStream.readObject();
                if (temp != null)
                {
                    if (!temp.equals("null"))
                    {
                        db.StoreValue("StandardAutoResponses", (ArrayList) temp);
                    }
                }
            }
            catch (EOFException ex)
            {
            }
            // Reached only when no exception other than a tolerated EOF occurred; any other read
            // or class error leaves the result false.
            retVal = true;
        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        catch (ClassNotFoundException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // The stream is null only if opening failed, so close is attempted only on an opened
            // stream.
            if (inputStream != null)
            {

                try
                {
                    inputStream.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }

            }
        }

        return retVal;
    }

    /**
     * Restores every slot that backupToSD writes, except the placeholders, into the matching
     * TinyDB keys. Each slot is stored as soon as it is read.
     */
    private static boolean restoreFromSD(File backupFile, TinyDB db)
    {
        boolean retVal = false;
        ObjectInputStream inputStream = null;
        try
        {
            inputStream = openBackupStream(new BufferedInputStream(new FileInputStream(backupFile)));
            inputStream.readObject(); //Skip
            loadResponses(db, inputStream.readObject());
            inputStream.readObject(); // Skip
            // Slots 4 to 7 are required. An EOFException here falls through to the IOException
            // catch and returns false, but the entries already stored stay in db.
            Object temp = inputStream.readObject();
            if (!temp.equals("null"))
            {
                db.StoreValue("Customer_Counts", (long[]) temp);
            }
            // backupToSD writes slot 5 as "null", so a file it produced leaves
            // InitialOneTimeListSize unchanged. Any other value is stored in the int[] form that
            // getInitOneTimeSize later converts.
            temp = inputStream.readObject();
            if (!temp.equals("null"))
            {
                db.StoreValue("InitialOneTimeListSize", (int[]) temp);
            }
            temp = inputStream.readObject();
            if (!temp.equals("null"))
            {
                db.StoreValue("RemovedCustomerCounts", (int[]) temp);
            }
            temp = inputStream.readObject();
            if (!temp.equals("null"))
            {
                db.StoreValue("CurrentCount", (long[]) temp);
            }
            // Trailing objects may be missing; EOF is ignored
            try
            {
                // Slots 8 to 12 may be absent; each read catches EOFException on its own, so a
                // shorter file restores what it has.
                temp = inputStream.readObject();
                if (!temp.equals("null"))
                {
                    db.StoreValue("WeeklySpecialData", (SpecialStore[]) temp);
                }
            }
            catch (EOFException ex)
            {
            }
            try
            {
                temp = inputStream.readObject();
                if (!temp.equals("null"))
                {
                    db.StoreValue("ScheduledFollowups", (ArrayList) temp);
                }
            }
            catch (EOFException ex)
            {
            }
            try
            {
                temp = inputStream.readObject();
                if (!temp.equals("null"))
                {
                    db.StoreValue("GroupDataSave", (ArrayList) temp);
                }
            }
            catch (EOFException ex)
            {
            }
            try
            {
                temp = inputStream.readObject();
                // A null check comes before the placeholder comparison here, so a null slot is
                // skipped rather than compared.
                if (temp != null)
                {
                    if (!temp.equals("null"))
                    {
                        db.StoreValue("StandardAutoResponses", (ArrayList) temp);
                    }
                }
            }
            catch (EOFException ex)
            {
            }
            try
            {
                temp = inputStream.readObject();
                if (temp != null)
                {
                    if (!temp.equals("null"))
                    {
                        db.StoreValue("Saved Messages", (ArrayList) temp);
                    }
                }
            }
            catch (EOFException ex)
            {
            }
            // Set only after every required slot was read without an error.
            retVal = true;
        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        catch (ClassNotFoundException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (inputStream != null)
            {

                try
                {
                    inputStream.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }

            }
        }

        return retVal;
    }

    /**
     * Serializes twelve objects in a fixed order to MiscData.bkp. Slots 1, 3 and 5 are "null"
     * placeholders. Both restore methods depend on this slot order, so any added or moved write
     * needs matching reads in both of them.
     */
    private static boolean backupToSD(TinyDB db, String backupAbsPath)
    {
        boolean fileBackedUp = false;
        File sdCardFile = Environment.getExternalStorageDirectory();
        File backupDir = new File(sdCardFile, "BelviVan/BackedupData");
        if (!backupDir.exists())
        {
            backupDir.mkdirs();
        }
        File backupFile = new File(backupDir, "MiscData.bkp");

        // If the file cannot be created, the method returns false before any stream is opened.
        if (!backupFile.exists())
        {
            try
            {
                backupFile.createNewFile();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                return false;
            }
        }


        ObjectOutputStream outputStream = null;
        try
        {
            // FileOutputStream truncates an existing backup, so an error partway through leaves a
            // partial file behind.
            outputStream = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(backupFile)));
            outputStream.writeObject("null");
            outputStream.writeObject(db.GetValue("AutoResponse_Keywords"));
            outputStream.writeObject("null");
            outputStream.writeObject(db.GetValue("Customer_Counts"));
            outputStream.writeObject("null");
            outputStream.writeObject(db.GetValue("RemovedCustomerCounts"));
            // From slot 7 on, values follow one another with no placeholders: current count,
            // specials, follow-ups, groups, standard responses and saved messages.
            outputStream.writeObject(db.GetValue("CurrentCount"));
            outputStream.writeObject(db.GetValue("WeeklySpecialData"));
            outputStream.writeObject(db.GetValue("ScheduledFollowups"));
            outputStream.writeObject(db.GetValue("GroupDataSave"));
            outputStream.writeObject(db.GetValue("StandardAutoResponses"));
            outputStream.writeObject(db.GetValue("Saved Messages"));
            fileBackedUp = true;
        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Catching Exception rather than IOException also covers the case where the stream
            // never opened and is still null.
            try
            {
                outputStream.flush();
                outputStream.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        String backupFilePath = backupFile.getAbsolutePath();
        return fileBackedUp;
    }
}
