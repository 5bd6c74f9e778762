package com.belvivan.framework;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.belvivan.Host;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.collect.TwinList;
import com.belvivan.belvivan.handlers.OneTimeHandler;
import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.DBUtil;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.TinyDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {
    private Application app;
    private CoreService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = Host.start();
    }

    @Test
    public void queryChainsRunOnRealDb() {
        SqlDb db = service.getMainDb();
        contact(db, "5551234567", "Ann", "[\"5\"]");
        contact(db, "15559876543", "Bob", "[\"5\",\"7\"]");
        contact(db, "5550004567", "Cy", "[\"57\"]");

        // GroupUtil: members of group 5, searched by number or name.
        assertEquals(2, count(new Query().select().from("Contacts").where("C_Groups").like(DBUtil.addQuotes(5))
                .and("_id").greaterThan(0L).andOpp("Phone_Number").like("555").or("First_Name").like("bob").clp(), db));
        assertEquals(1, count(new Query().select().from("Contacts").where("C_Groups").like(DBUtil.addQuotes(5))
                .and("_id").greaterThan(1L).andOpp("Phone_Number").like("555").or("First_Name").like("bob").clp(), db));
        Cursor c = new Query().selectCount().from("Contacts").where("C_Groups").like(DBUtil.addQuotes(57)).executeQuery(db);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
        assertEquals(2, count(new Query().select().from("Contacts").where("_id").greaterThan(0L)
                .and(" (Phone_Number").like("4567", Query.WrapType._BEFORE_P).or("Phone_Number").like("1555", Query.WrapType.AFTER).clp()
                .and("First_Name").notEqualTo("Cy"), db));
        // DBUtil.removeOnes: eleven digits starting with 1.
        assertEquals(1, count(new Query().select().from("Contacts").where("Phone_Number").likeNoWild("1__________"), db));
        assertEquals(1, count(new Query().manualStatement("SELECT name FROM sqlite_master WHERE type='table' AND name='Contacts'"), db));

        // UpdateHandler's archive pick: all but the newest two messages; SMSUtil's MMS + SMS union.
        SqlDb sms = service.getSMSDB();
        for (int i = 0; i < 5; i++) {
            sms.insert("SMS", args("thread_id", 9, "body", "m" + i));
        }
        sms.insert("MMS", args("thread_id", 9, "body", "pic"));
        Query archive = new Query().select().from("SMS").where("_id");
        archive.not().in().opp().select("_id").from("SMS");
        archive.orderBy("_id DESC").limit(2).clp();
        assertEquals(3, count(archive, sms));
        assertEquals(6, count(new Query().select("body").from("MMS").where("thread_id").equalTo(9L).unionAll()
                .select("body").from("SMS").where("thread_id").equalTo(9L), sms));
    }

    @Test
    public void twinListPairsAndConvertDefaults() {
        TwinList<String, Long> list = new TwinList<String, Long>();
        list.add("Menu", 3L);
        list.add("Hours", 5L);
        // Counts replaces a row in place: remove, then add at the same index.
        int i = list.indexFirst("Menu");
        list.remove(i);
        list.add(i, "Menu", 4L);
        assertEquals("Menu", list.getFirst(0));
        assertEquals(4L, (long) list.getSecond(0));
        assertEquals(1, list.indexSecond(5L));
        assertEquals(-1, list.indexFirst("Specials"));
        assertEquals(2, list.getSecondList().size());

        assertEquals(7, Convert.toInt(" 7 "));
        assertEquals(0, Convert.toInt(null));
        assertEquals(-1, Convert.toInt("fast", -1));
        assertEquals(1700000000000L, Convert.toLong("1700000000000"));
        assertEquals(0L, Convert.toLong("1.5"));
        assertTrue(Convert.toBoolean(Boolean.TRUE));
        assertTrue(Convert.toBoolean("True"));
        assertFalse(Convert.toBoolean(null));
    }

    @Test
    public void storedValuesOutliveInstances() {
        // CoreServiceManager: start at boot unless BaseForm stored false.
        assertTrue(Convert.toBoolean(TinyDB.GetValue(app, "StartupOnBoot", true)));
        TinyDB.StoreValue(app, "StartupOnBoot", false);
        assertFalse(Convert.toBoolean(TinyDB.GetValue(app, "StartupOnBoot", true)));
        new TinyDB(app).StoreValue("OneTimeListSize", 12);
        assertEquals(12, Convert.toInt(new TinyDB(app).GetValue("OneTimeListSize")));
        assertEquals("null", new TinyDB(app).GetValue("Never"));

        new Prefs(app).StoreInt("Speed", 36000);
        new Prefs(service).StoreString("Name", "Pizza");
        assertEquals(36000, new Prefs(service).GetInt("Speed"));
        assertEquals("Pizza", new Prefs(app).GetString("Name"));
    }

    @Test
    public void threadTimerTicksUntilDisabled() throws Exception {
        final AtomicInteger ticks = new AtomicInteger();
        ThreadTimer timer = new ThreadTimer(service) {
            @Override
            protected void dispatchTimerEvent() {
                ticks.incrementAndGet();
            }
        };
        timer.Interval(20);
        timer.Enabled(true);
        for (int i = 0; i < 200 && ticks.get() < 3; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue(ticks.get() >= 3);
        timer.Enabled(false);
        Thread.sleep(50);
        int stopped = ticks.get();
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertEquals(stopped, ticks.get());
        assertFalse(timer.Enabled());
    }

    @Test
    public void alarmFiresIntoCoreService() {
        AlarmScheduler scheduler = new AlarmScheduler(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        scheduler.addAlarm("Pizza Night", System.currentTimeMillis() + 60000, CoreService.class, true);
        assertTrue(scheduler.isAlarmRegistered("Pizza Night"));
        scheduler.cancelAlarm("Pizza Night");
        assertFalse(scheduler.isAlarmRegistered("Pizza Night"));
        assertNull(alarms.peekNextScheduledAlarm());

        scheduler.addAlarm(OneTimeHandler.ONE_TIME_ALARM, System.currentTimeMillis() + 60000, CoreService.class, true);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        alarms.fireAlarm(alarm);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CoreService.class.getName(), started.getComponent().getClassName());
        assertEquals(OneTimeHandler.ONE_TIME_ALARM, started.getStringExtra("AlarmTag"));
        assertFalse(scheduler.isAlarmRegistered(OneTimeHandler.ONE_TIME_ALARM));

        // onAlarm starts the one time blast; with no text set it reports the failure.
        new Prefs(app).StoreBoolean("HasSMSCapability", true);
        service.onStartCommand(started, 0, 1);
        ShadowLooper.idleMainLooper();
        boolean failed = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            failed |= "OneTimeBatchFail".equals(sent.getAction());
        }
        assertTrue(failed);
    }

    @Test
    public void btSpinnerFiresOncePerSelection() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        BTSpinner spinner = new BTSpinner(screen);
        spinner.setAdapter(new ArrayAdapter<>(screen, android.R.layout.simple_spinner_item, new String[]{"Mon", "Tue", "Wed"}));
        screen.setContentView(spinner);
        ShadowLooper.idleMainLooper();
        final AtomicInteger calls = new AtomicInteger();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                calls.incrementAndGet();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Robolectric's spinner shadow fires the listener on every setSelection unless told to act as Android does.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            // A new position: the spinner itself reports it, once, after layout.
            spinner.setSelection(2);
            ShadowLooper.idleMainLooper();
            assertEquals(1, calls.get());
            // The same position again: the spinner stays quiet, BTSpinner reports it.
            spinner.setSelection(2);
            ShadowLooper.idleMainLooper();
            assertEquals(2, calls.get());
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    private static void contact(SqlDb db, String phone, String name, String groups) {
        db.insert("Contacts", args("Phone_Number", phone, "First_Name", name, "C_Groups", groups));
    }

    private static ContentValues args(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    private static int count(Query q, SqlDb db) {
        Cursor c = q.executeQuery(db);
        int n = c.getCount();
        c.close();
        return n;
    }
}
