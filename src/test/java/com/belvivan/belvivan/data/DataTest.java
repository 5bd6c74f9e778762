package com.belvivan.belvivan.data;

import android.database.Cursor;

import com.belvivan.Host;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.collect.TwinList;
import com.belvivan.belvivan.sms.SMSThread;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.DBUtil;
import com.belvivan.belvivan.util.SBTConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private CoreService service;
    private SqlDb db;

    @Before
    public void setUp() throws Exception {
        service = Host.start();
        db = service.getMainDb();
    }

    @Test
    public void groupContactReplyAndFollowupWrittenAndReadBack() {
        // A group with its reply, as ContactsManager creates them.
        ContactGroup group = new ContactGroup();
        group.setName("Pizza Club");
        group.setUserCreated(true);
        group.insert(db);
        AutoReply reply = new AutoReply();
        reply.setType(AutoReply.CUSTOM);
        reply.setName("Pizza Club");
        reply.setPriority(DBUtil.getInstance().getNextPriority(db));
        reply.setLinkedGroupId(group.getId());
        reply.insert(db);
        group.setReplyGroupId(reply.getId());
        group.update(db);
        // A contact that texted in, as IncomingHandler adds one.
        Contact contact = new Contact();
        contact.setPhone("5551234567");
        contact.setCreateDate(System.currentTimeMillis());
        contact.setFirstText(System.currentTimeMillis());
        contact.addGroup(group.getId());
        contact.setVerified(1);
        assertTrue(contact.insert(db) > 0);
        // A follow-up for the group, as ScheduledMessageEditor saves one.
        TimedFollowup fup = new TimedFollowup();
        fup.setName(TimedUtil.getTimedName(1, 2, 0));
        fup.setMessage("Still hungry?");
        fup.setDate(1);
        fup.setHour(2);
        fup.setGroupId(group.getId());
        fup.setActive(true);
        fup.insert(db);

        Cursor c = new Query().select().from("Contacts").where("C_Groups").like(DBUtil.addQuotes(group.getId())).executeQuery(db);
        assertTrue(c.moveToFirst());
        Contact read = new Contact(c);
        c.close();
        assertEquals("5551234567", read.getPhone());
        assertEquals(1, read.getVerified());
        assertTrue(read.getGroups().contains(group.getId()));
        GroupUtil groups = GroupUtil.getInstance();
        assertEquals(reply.getId(), groups.getContactGroup(db, "Pizza Club").getReplyGroupId());
        assertTrue(groups.inGroup(db, group.getId(), "5551234567"));
        assertEquals(1, groups.getRefreshedGroupSize(db, group.getId()));
        assertEquals(0, groups.countUnscrubbed(service, group.getId()));
        ArrayList<Contact> members = new ArrayList<Contact>();
        groups.pullFromDBWithoutLimit(service, members, group.getId(), 0, "555123");
        assertEquals(1, members.size());
        assertEquals(group.getId(), ReplyUtil.getInstance().getAutoReply(db, "Pizza Club").getLinkedGroupId());
        TimedFollowup readFup = TimedUtil.getInstance().getTimedFollowup(db, "1 Day 2 Hours");
        assertEquals("Still hungry?", readFup.getMessage());
        assertEquals(group.getId(), readFup.getGroupId());
        assertEquals(24 * 60 + 120, readFup.getDayHourTrigger());

        contact.setStarred(true);
        contact.update(db);
        assertTrue(ContactUtil.getInstance().getContact(db, "5551234567").isStarred());

        // Deleting the group but keeping its contacts takes the group out of their memberships.
        groups.deleteContactGroup(db, group.getId(), false);
        assertFalse(ContactUtil.getInstance().getContact(db, "5551234567").getGroups().contains(group.getId()));
    }

    @Test
    public void countsListUserGroups() {
        ContactGroup group = new ContactGroup();
        group.setName("Pizza Club");
        group.setUserCreated(true);
        group.insert(db);
        Contact contact = new Contact("Ann", "5551234567");
        contact.addGroup(group.getId());
        contact.insert(db);
        service.ForceFullUpdateNoThread();

        TwinList<String, Long> groups = service.GetCounts().getGroupsCountList();
        assertEquals(1L, (long) groups.getSecond(groups.indexFirst("Pizza Club")));
        assertTrue(service.GetCounts().getGroupStats().contains("Pizza Club 1"));
    }

    @Test
    public void replyPrioritiesStayNumeric() {
        // Twelve custom replies, each placed last as ContactsManager does.
        for (int i = 1; i <= 12; i++) {
            AutoReply reply = new AutoReply();
            reply.setType(AutoReply.CUSTOM);
            reply.setName("Reply " + i);
            reply.setPriority(DBUtil.getInstance().getNextPriority(db));
            reply.insert(db);
        }
        assertEquals(13, DBUtil.getInstance().getNextPriority(db));
        // Deleting priority 3 closes the gap behind it.
        ReplyUtil replies = ReplyUtil.getInstance();
        replies.deleteAutoReply(db, replies.getAutoReplyId(db, "Reply 3"), false, false);
        replies.deletePriorityItem(db, 3);
        ArrayList<Integer> priorities = new ArrayList<Integer>();
        for (AutoReply reply : replies.getAutoReplies(db, AutoReply.CUSTOM)) {
            priorities.add(reply.getPriority());
        }
        Collections.sort(priorities);
        for (int i = 0; i < priorities.size(); i++) {
            assertEquals(i + 1, (int) priorities.get(i));
        }
        assertEquals(12, DBUtil.getInstance().getNextPriority(db));
    }

    @Test
    public void dailySpecialRoundTrip() {
        DailyUtil daily = DailyUtil.getInstance();
        DailySpecial[] specials = daily.getDailySpecials(db);
        assertEquals(SBTConstants.DAYS.length, specials.length);
        assertEquals(SBTConstants.DAYS[0], specials[0].getName());
        specials[2].setMessage("Half price wings");
        specials[2].setActive(true);
        daily.updateSpecials(db, specials);
        daily.increaseSentCount(db, specials[2].getId());

        DailySpecial read = daily.getDailySpecials(db)[2];
        assertEquals(specials[2].getId(), read.getId());
        assertEquals("Half price wings", read.getMessage());
        assertTrue(read.isActive());
        assertEquals(1, read.getSentCount());
        assertFalse(daily.getDailySpecial(db, SBTConstants.DAYS[3]).isActive());
        assertEquals(SBTConstants.DAYS.length, daily.getDailySpecials(db).length);
    }

    @Test
    public void smsThreadReadBack() {
        long id = SMSUtil.getOrCreateThreadId(service.getSMSDB(), "Pizza Club", Collections.singleton("5551234567"), 1000L);
        ArrayList<SMSThread> threads = SMSUtil.getInstance().getAllThreads(service);
        assertEquals(1, threads.size());
        assertEquals(id, threads.get(0).getId());
        assertEquals(1000L, threads.get(0).getDate());
    }
}
