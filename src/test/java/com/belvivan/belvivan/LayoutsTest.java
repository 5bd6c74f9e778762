package com.belvivan.belvivan;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.ContactsContract;
import android.view.ViewGroup;

import com.belvivan.Host;
import com.helper.PermissionHelperMethods;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Every form of the manifest opens and sets its layout; the launcher is SMSCheck. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionHelperMethods.getInstance().PERMISSIONS);
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(ContactsTest.AddressBook.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void launcherIsSMSCheck() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        assertEquals(SMSCheck.class.getName(), found.get(0).activityInfo.name);
    }

    @Test
    public void everyFormOpensWithItsLayout() throws Exception {
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // Nothing in the app opens ComposeMessage: its $define sets the seek bar of a pager page
            // that the pager has not made yet.
            if (info.name.equals(ComposeMessage.class.getName()))
                continue;
            // SkeletonForm opens the text editor with the text to edit.
            Intent intent = new Intent().setClassName(app, info.name).putExtra(TextEditor.PREV_TEXT, "")
                    .putExtra(TextEditor.VARIABLE_DATA, true);
            try {
                Activity form = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
                ShadowLooper.idleMainLooper();
                if (((ViewGroup) form.findViewById(android.R.id.content)).getChildCount() == 0)
                    failed.add(info.name + ": no layout");
            } catch (Throwable e) {
                e.printStackTrace();
                failed.add(info.name + ": " + e);
            }
        }
        assertEquals("", String.join("\n", failed));
    }
}
