package com.belvivan.belvivan.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;

/**
 * Stores serialisable values, one file per tag, in the app's private "tinydb" directory, in its
 * cache directory, or (as plain text) at a path on external storage. A value that is missing or
 * cannot be read comes back as the string "null", or as the given default.
 */
public class TinyDB {

    private static final String NULL = "null";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final File dir;
    private boolean logErrors = true;

    public TinyDB(Context context) {
        dir = getDir(context);
    }

    private static File getDir(Context context) {
        return context.getDir("tinydb", Context.MODE_PRIVATE);
    }

    public void LogErrors(boolean log) {
        logErrors = log;
    }

    private static String fileName(String tag, boolean encode) {
        return encode ? Uri.encode(tag) : tag;
    }

    public boolean TagExists(String tag, boolean encode) {
        return new File(dir, fileName(tag, encode)).exists();
    }

    public void DeleteTag(String tag, boolean encode) {
        new File(dir, fileName(tag, encode)).delete();
    }

    public void StoreValue(String tag, Object value) {
        write(new File(dir, tag), value, logErrors);
    }

    public Object GetValue(String tag) {
        return GetValue(tag, NULL);
    }

    public Object GetValue(String tag, Object defValue) {
        return read(new File(dir, tag), defValue, logErrors);
    }

    public static void StoreValue(Context context, String tag, Object value) {
        write(new File(getDir(context), tag), value, true);
    }

    public static Object GetValue(Context context, String tag, Object defValue) {
        return read(new File(getDir(context), tag), defValue, true);
    }

    public static void StoreValueToCache(Context context, String tag, Object value) {
        write(new File(context.getCacheDir(), tag), value, true);
    }

    public static Object GetValueFromCache(Context context, String tag, Object defValue) {
        return read(new File(context.getCacheDir(), tag), defValue, true);
    }

    /** Writes the text to the path, relative to the external storage root. */
    public void StoreValueToSD(String path, String value) {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(value.getBytes(UTF8));
        } catch (IOException e) {
            logError(e, logErrors);
        } finally {
            Util.closeStreams(out);
        }
    }

    public Object GetValueFromSD(String path) {
        return GetValueFromSD(path, NULL);
    }

    public Object GetValueFromSD(String path, Object defValue) {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        if (!file.exists()) {
            return defValue;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, UTF8);
        } catch (IOException e) {
            logError(e, logErrors);
            return defValue;
        } finally {
            Util.closeStreams(in);
        }
    }

    private static void write(File file, Object value, boolean log) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            out.writeObject(value);
        } catch (IOException e) {
            logError(e, log);
        } finally {
            Util.closeStreams(out);
        }
    }

    private static Object read(File file, Object defValue, boolean log) {
        if (!file.exists()) {
            return defValue;
        }
        ObjectInputStream in = null;
        FileInputStream fileIn = null;
        try {
            fileIn = new FileInputStream(file);
            in = new ObjectInputStream(new BufferedInputStream(fileIn));
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            logError(e, log);
            return defValue;
        } finally {
            Util.closeStreams(in, fileIn);
        }
    }

    private static void logError(Exception e, boolean log) {
        if (log) {
            Log.e("TinyDB", "Unable to access stored value", e);
        }
    }
}
