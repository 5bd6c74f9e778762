package com.belvivan.belvivan;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;

import com.belvivan.Host;
import com.belvivan.R;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.DailySpecial;
import com.belvivan.belvivan.data.DailyUtil;
import com.belvivan.belvivan.data.SchedUtil;
import com.belvivan.belvivan.data.ScheduledCampaign;
import com.belvivan.belvivan.data.TimedFollowup;
import com.belvivan.belvivan.data.TimedUtil;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.SBTConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Schedules: what the app sends by itself as time passes. The device clock (SystemClock) drives
 * the handlers' timers; the wall clock the app compares send times with is the real one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScheduleTest.Sim.class)
public class ScheduleTest {
    /**
     * The device's SIM: SMS works on its one subscription, every text sent is kept, and each part
     * goes out (its sent receipt comes back with RESULT_OK).
     */
    @Implements(SmsManager.class)
    public static class Sim extends ShadowSmsManager {
        static final List<String> SENT = new CopyOnWriteArrayList<>();

        @Implementation
        protected int getSubscriptionId() {
            return 1;
        }

        @Implementation
        @Override
        protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts, ArrayList<PendingIntent> sent,
                                                ArrayList<PendingIntent> delivered) {
            super.sendMultipartTextMessage(to, sc, parts, sent, delivered);
            if (sent != null) {
                for (PendingIntent receipt : sent) {
                    try {
                        receipt.send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
                    } catch (PendingIntent.CanceledException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            // listed once its receipts are on their way, so a test that sees the text can idle them in
            SENT.add(to + ": " + String.join("", parts));
        }
    }

    private CoreService service;

    @Before
    public void setUp() throws Exception {
        Sim.SENT.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        service = Host.start();
        // A free plan with texts left, on a phone that can text, with no sleep window
        DataStore storage = service.getStorage();
        storage.StoreInt("FreeBonusTexts", 50);
        storage.StoreBoolean("HasSMSCapability", true);
        storage.StoreBoolean("prefsSleepTimerActive", false);
    }

    /** The service goes, and its timers with it (they would run on into the next test). */
    @After
    public void tearDown() {
        if (service != null) service.onDestroy();
    }

    /** Lets time pass on the device clock, and lets the timers finish what came due. */
    static void pass(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 2; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The texts sent since the last call. */
    private static List<String> sent() {
        List<String> texts = new ArrayList<>(Sim.SENT);
        Sim.SENT.clear();
        return texts;
    }

    private static TimedFollowup followup(int days, int mins, String message) {
        TimedFollowup f = new TimedFollowup();
        f.setName(TimedUtil.getTimedName(days, 0, mins));
        f.setDate(days);
        f.setMin(mins);
        f.setMessage(message);
        f.setActive(true);
        return f;
    }

    private Contact contact(String phone, long groupId) {
        Contact c = new Contact();
        c.setPhone(phone);
        if (groupId > 0) c.addGroup(groupId);
        return c;
    }

    @Test
    public void timedFollowupGoesOutItsDelayAfterTheFirstText() throws Exception {
        TimedFollowup minute = followup(0, 1, "Thanks for texting a minute ago, {First Name}!");
        minute.insert(service.getMainDb());
        followup(1, 0, "It has been a day").insert(service.getMainDb());
        // A contact imported with its first text two minutes ago, and a new one texting in now
        Contact imported = contact("5551230002", 0);
        imported.setFirstText(System.currentTimeMillis() - 120000);
        imported.setFirstName("Ann");
        service.addContactToDatabase(imported, true);
        service.onStartCommand(new Intent(service, CoreService.class)
                .putExtra("Incoming_SMS", "{\"number\":\"5551230001\",\"message\":\"Join\"}"), 0, 1);
        pass(2500);
        assertEquals(Arrays.asList(), sent());

        pass(60000);
        assertEquals(Arrays.asList("5551230002: Thanks for texting a minute ago, Ann!"), sent());
        assertEquals(1, TimedUtil.getInstance().getTimedFollowup(service.getMainDb(), minute.getId()).getSentCount());
        // Nothing else is due: the new contact texted less than a minute ago, and nobody a day ago
        pass(60000);
        assertEquals(Arrays.asList(), sent());
    }

    @Test
    public void scheduledCampaignGoesToItsGroupWhenItsAlarmFires() throws Exception {
        ContactGroup vip = new ContactGroup();
        vip.setName("VIP");
        vip.setUserCreated(true);
        vip.insert(service.getMainDb());
        service.addContactToDatabase(contact("5551230011", vip.getId()), false);
        service.addContactToDatabase(contact("5551230012", vip.getId()), false);
        service.addContactToDatabase(contact("5551230013", 0), false);
        ScheduledCampaign sale = new ScheduledCampaign();
        sale.setName("Sale");
        sale.setMessage("Sale starts now");
        sale.setSendGroupId(vip.getId());
        long nextMinute = System.currentTimeMillis() + 60000;
        sale.setDate(nextMinute);
        sale.setTime(nextMinute);
        sale.insert(service.getMainDb());

        // The user switches the campaign on: its alarm is set for its send time
        ScheduleMessages screen = Robolectric.buildActivity(ScheduleMessages.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        row(screen, ScheduledCampaignFragment.class, R.id.followupArea, 0).findViewById(R.id.activate).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(sale.getSendTime(), alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        Intent wake = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CoreService.class.getName(), wake.getComponent().getClassName());
        assertTrue(SchedUtil.getInstance().getScheduledCampaign(service.getMainDb(), sale.getId()).isActive());

        // Woken before its time, the service sends nothing
        service.onStartCommand(wake, 0, 2);
        pass(60000);
        assertEquals(Arrays.asList(), sent());

        // Its time comes (the real clock can't be moved, so the send time moves back instead)
        sale = SchedUtil.getInstance().getScheduledCampaign(service.getMainDb(), sale.getId());
        sale.setSendTime(System.currentTimeMillis() - 1000);
        sale.update(service.getMainDb());
        service.onStartCommand(wake, 0, 3);
        pass(60000);
        pass(service.getScheduledFollowUpInterval());
        pass(service.getScheduledFollowUpInterval());
        List<String> texts = sent();
        texts.sort(null);
        assertEquals(Arrays.asList("5551230011: Sale starts now", "5551230012: Sale starts now"), texts);
        sale = SchedUtil.getInstance().getScheduledCampaign(service.getMainDb(), sale.getId());
        assertTrue(sale.isCompleted());
        assertFalse(sale.isActive());
        assertEquals(2, sale.getSentCount());
    }

    @Test
    public void todaysDailySpecialGoesToItsGroup() throws Exception {
        ContactGroup regulars = new ContactGroup();
        regulars.setName("Regulars");
        regulars.setUserCreated(true);
        regulars.insert(service.getMainDb());
        service.addContactToDatabase(contact("5551230021", regulars.getId()), false);
        service.addContactToDatabase(contact("5551230022", regulars.getId()), false);
        service.addContactToDatabase(contact("5551230023", 0), false);
        // Today's special, and yesterday's (already on), both for the regulars
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        DailySpecial[] specials = DailyUtil.getInstance().getDailySpecials(service.getMainDb());
        for (int day : new int[]{today, (today + 6) % 7}) {
            specials[day].setMessage(SBTConstants.DAYS[day] + " special: free coffee");
            specials[day].setSendGroupId(regulars.getId());
            specials[day].setActive(day != today);
            specials[day].update(service.getMainDb());
        }

        // The user switches today's special on
        ScheduleMessages screen = Robolectric.buildActivity(ScheduleMessages.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        row(screen, DailySpecialsFragment.class, R.id.specialContainer, today).findViewById(R.id.activate).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (!DailyUtil.getInstance().getDailySpecials(service.getMainDb())[today].isActive() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        String message = SBTConstants.DAYS[today] + " special: free coffee";
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            pass(service.getDailyRate());
            texts.addAll(sent());
        }
        texts.sort(null);
        assertEquals(Arrays.asList("5551230021: " + message, "5551230022: " + message), texts);
        assertEquals(2, DailyUtil.getInstance().getDailySpecials(service.getMainDb())[today].getSentCount());
    }

    /** A row of a list on one of the screen's fragment pages. */
    private static View row(FragmentActivity screen, Class<?> page, int list, int index) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) return ((ViewGroup) f.getView().findViewById(list)).getChildAt(index);
        }
        throw new AssertionError(page.getSimpleName() + " not shown");
    }
}
