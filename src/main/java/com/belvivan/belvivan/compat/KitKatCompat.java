/*
 * Wraps the KitKat default-SMS-app APIs. setBTAsDefault asks the user to make this app the default
 * and returns the package that held the role, which a caller can later pass to setOldDefault to
 * ask for that package to be restored. isDefault answers the same check without prompting, and
 * isKitKat tells whether these Telephony calls exist on the running device.
 */
package com.belvivan.belvivan.compat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import com.belvivan.belvivan.util.Util;

@SuppressLint("NewApi")
public class KitKatCompat {
    private static boolean isDefault;

    /**
     * Asks the user to make this app the default sms app
     * @return the previous default package, or null if this app already is the default
     */
    public static String setBTAsDefault(Activity a) {
        // The emptiness check runs before equals, so a missing default package leads to the
        // prompt. In that case the null or empty value is also what gets returned.
        String packageName = a.getPackageName();

        String defaultPackage = Telephony.Sms.getDefaultSmsPackage(a);
        if (!Util.isEmpty(defaultPackage) && defaultPackage.equals(packageName)) {
            return null;
        }else{
            final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);

            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);

            // The system dialog reports its outcome to this activity's onActivityResult under this
            // request code.
            a.startActivityForResult(intent,0x47);
        }
        return defaultPackage;
    }

    public static void setOldDefault(Context a, String pkg) {

        // TextUtils.equals accepts nulls, so the dialog opens only when pkg is not already the
        // default. No result is requested, unlike setBTAsDefault.
        if (!TextUtils.equals(Telephony.Sms.getDefaultSmsPackage(a), pkg)) {
            final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);

            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, pkg);

            a.startActivity(intent);
        }

    }

    public static boolean isDefault(Context c){
        final String packageName = c.getPackageName();
        String defaultPackage = Telephony.Sms.getDefaultSmsPackage(c);
        if (!Util.isEmpty(defaultPackage) && defaultPackage.equals(packageName)) {
            return true;

        }
        return false;
    }

    public static boolean isKitKat(){
        // The Telephony default-SMS calls above exist only from KitKat on. With NewApi lint
        // suppressed, this check is what can guard them.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
    }
}
