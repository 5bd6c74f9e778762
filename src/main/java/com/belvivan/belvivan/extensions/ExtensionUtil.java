package com.belvivan.belvivan.extensions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.belvivan.belvivan.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs and removes the extension apps, packages com.melvevo.extension1 to
 * com.melvevo.extension20, through which SendManager sends texts. Each slot's app ships in the
 * assets as extension&lt;slot&gt;.apk, so installing it again upgrades it. Started from an
 * Activity, an install answers with request code 20 + slot and a removal with 40 + slot.
 */
public class ExtensionUtil
{

    private static final String PACKAGE = "com.melvevo.extension";

    private static ExtensionUtil instance;

    private ExtensionUtil()
    {
    }

    public static ExtensionUtil getInstance() {
        if (instance == null) {
            instance = new ExtensionUtil();
        }
        return instance;
    }

    /**
     * Indexed by slot, 1 to 20; index 0, the core app, stays false.
     */
    public boolean[] checkForInstalledExtensions(Context context) {
        boolean[] installed = new boolean[21];
        for (int i = 1; i < 21; i++) {
            installed[i] = Util.isPackageInstalled(context.getPackageManager(), PACKAGE + i);
        }
        return installed;
    }

    public boolean areExtensionsInstalled(Context context) {
        for (boolean installed : checkForInstalledExtensions(context)) {
            if (installed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands the slot's app to the package installer. With noResult set, the installer does not
     * answer the calling screen.
     */
    public void installExtensionApp(Context context, int index, boolean noResult) {
        File apk = new File(context.getExternalCacheDir(), "extension" + index + ".apk");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open("extension" + index + ".apk");
            out = new FileOutputStream(apk);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            Util.closeStreams(in, out);
        }

        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            install.setData(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", apk));
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            install.setData(Uri.fromFile(apk));
        }
        start(context, install, noResult ? -1 : 20 + index);
    }

    public static void uninstallExtensionApp(Context context, int index) {
        Intent uninstall = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + PACKAGE + index));
        start(context, uninstall, 40 + index);
    }

    /**
     * Starts for a result when the context is an Activity and a request code is given.
     */
    private static void start(Context context, Intent intent, int requestCode) {
        try {
            if (context instanceof Activity && requestCode != -1) {
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
