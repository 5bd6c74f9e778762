/*
 * Builds one JSON object of usage statistics, with sections keyed general, autoreply, weekly,
 * followup and groups. loadStats runs the five loaders in order on the same object. Each loader
 * fills its own nested object and attaches it only after finishing, and catches its own
 * exceptions, so a failing section is simply missing while the others still appear. Several
 * sections pack more than one figure into a string, separated by the token -=(**)=-.
 */
package com.belvivan.belvivan.util;

import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.DailySpecial;
import com.belvivan.belvivan.data.DailyUtil;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.data.SchedUtil;
import com.belvivan.belvivan.data.ScheduledCampaign;
import com.belvivan.belvivan.data.TimedFollowup;
import com.belvivan.belvivan.data.TimedUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

public class StatsUtil
{
    private static void loadGeneralStats(CoreService core, JSONObject obj)
    {
        try
        {
            // Plan limits and all counters in this section come from this one Counts snapshot.
            Counts cnts = core.GetCounts();

            JSONObject statsObj = new JSONObject();
            statsObj.put("App version", Util.getAppVersion(core));
            statsObj.put("Total Contacts", String.valueOf(cnts.getAllCustomers()));
            statsObj.put("One Time Sends Waiting", String.valueOf(cnts.getOneTimeWaiting()));

            // A monthly limit of -127 marks an unlimited plan
            String planName = "";
            if(cnts.getMonthlyLimit() != -127L)
            {
                // getLevelName receives the limit cast to int and whether the stored
                // SubscriptionLevel text contains Credits. Any level name containing Free is shown
                // as None selected.
                planName = SBTConstants.getLevelName((int)cnts.getMonthlyLimit(),
                        core.getStorage().getString("SubscriptionLevel", "").contains("Credits"));

                if(planName.contains("Free"))
                    planName = "None selected";
            }
            else
                planName = "Unlimited";


            statsObj.put("Monthly Text Plan", planName);

            if(cnts.getMonthlyLimit() == -127L)
            {
                statsObj.put("Monthly Texts Remaining", "Unlimited");
                statsObj.put("Monthly Scrubs Remaining", "Unlimited");
            }
            else
            {
                // Remaining is clamped at 0. A limit of 500 with 520 sent gives 0, not -20.
                statsObj.put("Monthly Texts Remaining", String.valueOf(Math.max(cnts.getMonthlyLimit() - cnts.getMonthlyTextCount(), 0)));
                statsObj.put("Monthly Scrubs Remaining", String.valueOf(Math.max(cnts.getMonthlyLimit() - cnts.getMonthlyScrubCount(), 0)));
            }


            // Each roll-over line is added only when its count is at least 1, so zero balances are
            // left out.
            if(cnts.getFreeBonusTexts() >= 1)
                statsObj.put("Free Roll Over Texts Left", String.valueOf(String.valueOf(cnts.getFreeBonusTexts())));

            if(cnts.getBonusTexts() >= 1)
                statsObj.put("Paid Roll Over Texts Left", String.valueOf(String.valueOf(cnts.getBonusTexts())));

            if((cnts.getTotalBonusTexts()) >= 1)
                statsObj.put("Total Roll Over Texts", String.valueOf(String.valueOf(cnts.getTotalBonusTexts())));

            statsObj.put("Sent This Month", String.valueOf(cnts.getMonthlyTextCount()));
            statsObj.put("Total Sent", String.valueOf(cnts.getTotalSentCount()));
            // Renewal is 30 days after the rollover mark
            statsObj.put("Plan Renewal Date", new SimpleDateFormat("MMM d  h:mm aa").format(new Date(cnts.getMonthlyRolloverMark() + (long)2592000000L)));

            // Attached only after every field, including the renewal date, was computed. That date
            // is the rollover mark plus 2,592,000,000 ms (30 × 86,400,000), formatted in the
            // device locale and time zone, e.g. "Mar 4  3:05 PM".
            obj.put("general", statsObj);
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
    }

    /**
     * Adds one entry per reply, keyed by name, such as "Times Triggered: 4-=(**)=-Replies Sent:
     * 3-=(**)=-". JSONObject.put replaces an existing key, so replies sharing a name leave only
     * the last.
     */
    private static void loadAutoReplyStats(CoreService core, JSONObject obj)
    {
        try
        {
            ArrayList<AutoReply> replies = ReplyUtil.getInstance().getAllAutoReplies(core.getMainDb());

            JSONObject statsObj = new JSONObject();


            for(AutoReply reply : replies)
            {
                statsObj.put(reply.getName(), "Times Triggered: " + reply.getTimesTriggered() + "-=(**)=-Replies Sent: " + reply.getSentCount() + "-=(**)=-");
            }

            obj.put("autoreply", statsObj);
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
    }

    private static void loadWeeklyStats(CoreService core, JSONObject obj)
    {
        try
        {
            // Each special becomes a name key with text such as "Msgs Sent: 12". Shared names keep
            // the last value.
            DailySpecial[] specials = DailyUtil.getInstance().getDailySpecials(core.getMainDb());

            JSONObject statsObj = new JSONObject();

            for(DailySpecial ds : specials)
            {
                statsObj.put(ds.getName(), "Msgs Sent: " + ds.getSentCount());
            }

            obj.put("weekly", statsObj);
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
    }

    /**
     * Timed follow-ups and scheduled campaigns share one section. Anything that is not a
     * TimedFollowup is cast to ScheduledCampaign, which holds because only those two lists are
     * added. Unlike other sections, the value is the raw sent count, not labelled text. A name
     * used by both kinds keeps the campaign's value, since campaigns are added later.
     */
    private static void loadFollowupsStats(CoreService core, JSONObject obj)
    {
        try
        {
            ArrayList<Object> followups = new ArrayList<Object>();
            followups.addAll(Arrays.asList(TimedUtil.getInstance().getTimedFollowups(core.getMainDb())));
            followups.addAll(SchedUtil.getInstance().getScheduledCampaigns(core.getMainDb()));

            JSONObject statsObj = new JSONObject();

            for(Object timed : followups)
            {
                if(timed instanceof TimedFollowup)
                    statsObj.put(((TimedFollowup)timed).getName(), ((TimedFollowup) timed).getSentCount());
                else
                    statsObj.put(((ScheduledCampaign)timed).getName(), ((ScheduledCampaign) timed).getSentCount());

            }

            obj.put("followup", statsObj);
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
    }

    private static void loadGroupStats(CoreService core, JSONObject obj)
    {
        try
        {
            // Groups are read with the service, the main database and the removed database. Each
            // entry reads like "Contacts: 40-=(**)=-Opt Outs: 2-=(**)=-Msgs Sent: 95".
            ArrayList<ContactGroup> groups = GroupUtil.getInstance().getAllContactGroupsForStats(core, core.getMainDb(), core.getRemovedDB());

            JSONObject statsObj = new JSONObject();

            for(ContactGroup grp : groups)
            {
                statsObj.put(grp.getName(), "Contacts: " + grp.getContactCount() + "-=(**)=-Opt Outs: " + grp.getOptOuts() + "-=(**)=-Msgs Sent: " + grp.getSentCount());
            }

            obj.put("groups", statsObj);
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
    }

    /**
     * Section keys are distinct, so the call order only affects which loaders have run if one
     * hangs. The object is returned even when every section failed, and is then empty.
     */
    public static JSONObject loadStats(CoreService core)
    {
        JSONObject jobj = new JSONObject();
        loadGeneralStats(core, jobj);
        loadAutoReplyStats(core, jobj);
        loadWeeklyStats(core, jobj);
        loadFollowupsStats(core, jobj);
        loadGroupStats(core, jobj);
        return jobj;
    }

}
