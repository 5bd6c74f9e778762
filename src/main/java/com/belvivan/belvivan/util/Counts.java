/*
 * Counts holds a snapshot of messaging statistics and renders it as display text: customer and
 * response tallies, monthly plan usage and roll-over texts, per-day and per-followup sent counts,
 * and per-name contact and sent pairs for custom replies, standard replies and groups.
 * setGroupCounts, setScheduledAndTimedStats and setDailyStats read values from the database
 * through the reply, timed, scheduled and daily utility singletons, while plain setters fill the
 * scalar fields. The get...Stats methods and the list getters then format that state as text
 * blocks or label lists. The TwinList fields start null and setGroupCounts creates the response,
 * standard and group lists, so getGroupStats and the add...Counts methods need setGroupCounts to
 * have run first.
 */
package com.belvivan.belvivan.util;

import com.belvivan.belvivan.collect.TwinList;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.DailySpecial;
import com.belvivan.belvivan.data.DailyUtil;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.data.SchedUtil;
import com.belvivan.belvivan.data.ScheduledCampaign;
import com.belvivan.belvivan.data.TimedFollowup;
import com.belvivan.belvivan.data.TimedUtil;
import com.belvivan.belvivan.sql.SqlDb;

import java.util.ArrayList;

public class Counts {
	private long allCustomers;
	private long respOnce;
	private long respTwice;	
	private long oneTimeWaiting;
	private long allCustomersRemoved;
	private long respOnceRemoved;
	private long respTwiceRemoved;
	
	/**
	 * Besides the -127 unlimited marker, getContactStats casts this value to int and passes it to
	 * SBTConstants.getLevelName to name the plan, and subtracts the text and scrub counts from it
	 * to get what remains.
	 */
	private long monthlyLimit;
	private long monthlyTextCount;
	private long monthlyScrubCount;
	/**
	 * Only stored and returned by this class; no display method reads it.
	 */
	private long monthlyRolloverMark;
	private long totalSentCount;
	private long bonusTexts;
	private long freeBonusTexts;
	private long totalBonusTexts;
	/**
	 * Slot 0 is Monday through slot 6 Sunday, matching the labels in getWeeklyStats; setDailyStats
	 * writes slot i from the i-th daily special.
	 */
	private long[] weeklySent = new long[7];
	/**
	 * Nine slots, but getFollowupStats prints only slots 1 to 8; slot 0 is filled by
	 * setScheduledAndTimedStats and never shown.
	 */
	private long[] tFollowSent = new long[9];
    /**
     * Each Contacts list is paired by name with its Sent list: the Contacts entry holds the group
     * size, the Sent entry holds how many texts went out, and the same name keys both.
     */
    private TwinList<String,Long> respContacts;
    private TwinList<String,Long> respSent;
    private TwinList<String,Long> standardContacts;
    private TwinList<String,Long> standardSent;
    private TwinList<String,Long> groupContacts;
    private TwinList<String,Long> groupSent;
    private TwinList<String,Long> sFollowSent;
    /**
     * Only set and returned here; no display method uses it.
     */
    private long SimTextCount;

	public Counts() {}
	
	public long getSimTextCount() {
		return SimTextCount;
	}

	public void setSimTextCount(long simTextCount) {
		SimTextCount = simTextCount;
	}
    
    /**
     * Upsert by name: an existing entry is removed and re-added at the same index so the display
     * order stays stable, otherwise the pair is appended. For example [("A",3)] with
     * addRespCounts("A",5,2) stays [("A",5)] at index 0, while "B" would be appended at index 1.
     * Only the first match is replaced, and both lists must already exist.
     */
    public void addRespCounts(String name,long contactLength,long numberSent) {
		if (respContacts.firstListContains(name)) {
			int i = respContacts.indexFirst(name);
			respContacts.remove(i);
			respContacts.add(i, name, Long.valueOf(contactLength));
		} else {
			respContacts.add(name, Long.valueOf(contactLength));
		}
		if (respSent.firstListContains(name)) {
			int i = respSent.indexFirst(name);
			respSent.remove(i);
			respSent.add(i, name, Long.valueOf(numberSent));
		} else {
			respSent.add(name, Long.valueOf(numberSent));
		}
    }
    
    public TwinList<String,Long> getCustomResponseList() {
    	return respContacts;
    }

    public TwinList<String,Long> getStandardList() {
    	return standardContacts;
    }
    
    public TwinList<String,Long> getGroupsCountList() {
    	return groupContacts;
    }
    
    /**
     * Same index-preserving upsert as addRespCounts, applied to the standard lists; both must have
     * been created by setGroupCounts.
     */
    public void addStandardCounts(String name, long contactLength,long numberSent) {
		if (standardContacts.firstListContains(name)) {
			int i = standardContacts.indexFirst(name);
			standardContacts.remove(i);
			standardContacts.add(i, name, Long.valueOf(contactLength));
		} else {
			standardContacts.add(name, Long.valueOf(contactLength));
		}
		if (standardSent.firstListContains(name)) {
			int i = standardSent.indexFirst(name);
			standardSent.remove(i);
			standardSent.add(i, name, Long.valueOf(numberSent));
		} else {
			standardSent.add(name, Long.valueOf(numberSent));
		}
    }    
    
    /**
     * Same upsert on the group lists, which setGroupCounts creates only in the branch where
     * standardContacts was still null.
     */
    public void addGroupCounts(String name, long contactLength,long numberSent) {
		if (groupContacts.firstListContains(name)) {
			int i = groupContacts.indexFirst(name);
			groupContacts.remove(i);
			groupContacts.add(i, name, Long.valueOf(contactLength));
		} else {
			groupContacts.add(name, Long.valueOf(contactLength));
		}
		if (groupSent.firstListContains(name)) {
			int i = groupSent.indexFirst(name);
			groupSent.remove(i);
			groupSent.add(i, name, Long.valueOf(numberSent));
		} else {
			groupSent.add(name, Long.valueOf(numberSent));
		}
    }
    
    // String-ify the contact stats. A monthly limit of -127 marks an unlimited plan.
    public String getContactStats(boolean isxlarge) {
    	StringBuilder builder = new StringBuilder();    	
    	// Each of these three lines shows a count next to its removed count, for example "40
    	// Contacts, Removed: 2".
    	builder.append(allCustomers).append(" Contacts, ").append("Removed: ").append(allCustomersRemoved).append("\n\n");
    	builder.append(respOnce).append(" Second Response, ").append("Removed: ").append(respOnceRemoved).append("\n\n");
    	builder.append(respTwice).append(" Third Response, ").append("Removed: ").append(respTwiceRemoved).append("\n\n");
    	builder.append(oneTimeWaiting + " One Time Specials Waiting\n\n");
    	if (monthlyLimit != -127L) {
    		// Plan names that contain "Free" are shown as "None selected" rather than as a plan.
    		String planName = SBTConstants.getLevelName((int)monthlyLimit,isxlarge);
    		if (planName.contains("Free")) planName = "None selected";
    		builder.append("Monthly Text Plan: ").append(planName).append("\n\n");
    	} else {
    		builder.append("Monthly Text Limit: Unlimited").append("\n\n");
    	}
    	builder.append("Monthly Texts Remaining: ");
    	if (monthlyLimit == -127L) {
    		builder.append("Unlimited");
    	} else {
    		// Clamped at zero, so a limit of 500 with 520 sent shows 0, not -20.
    		builder.append(Math.max(monthlyLimit - monthlyTextCount,0L));
    	}
    	builder.append("\n\n");
    	builder.append("Monthly Scrubs Remaining: ");
    	if (monthlyLimit == -127L) {
    		builder.append("Unlimited");
    	} else {
    		// Scrubs are measured against the same monthly limit as texts, with the same clamp at
    		// zero.
    		builder.append(Math.max(monthlyLimit - monthlyScrubCount,0L));
    	}
    	builder.append("\n\n");
    	// Each roll-over line appears only when its count is positive, so a plan with no bonus
    	// texts shows none of the three.
    	if (freeBonusTexts > 0) {
    		builder.append("Roll Over Texts Remaining (FREE): ").append(freeBonusTexts).append("\n\n");
    	}
    	if (bonusTexts > 0) {
    		builder.append("Roll Over Texts Remaining (PAID): ").append(bonusTexts).append("\n\n");
    	}
    	if (totalBonusTexts > 0) {
    		builder.append("Total Roll Over Texts (PAID): ").append(totalBonusTexts).append("\n\n");
    	}
    	builder.append("Sent This Month: ").append(monthlyTextCount).append("\n\n");
    	builder.append("Total Sent: ").append(totalSentCount);
    	return builder.toString();
    }
    
    public String getGroupStats() {
    	StringBuilder builder = new StringBuilder();
    	// groupContacts and groupSent may be null; they are then counted as zero and skipped. The
    	// response and standard lists must already exist.
    	if (respContacts.size() + standardContacts.size() + (groupContacts == null ? 0 : groupContacts.size()) > 0) {
			// Output order is groups, then standard replies, then custom responses, first as
			// contact counts and then as sent counts in the same order.
			builder.append("Contact Counts: \n\n");
        	if (groupContacts != null) {
				for (int i = 0; i < groupContacts.size(); i++) {
					builder.append(groupContacts.getFirst(i)).append(" ");
					builder.append(groupContacts.getSecond(i)).append("\n\n");
				}
        	}
			for (int i = 0; i < standardContacts.size(); i++) {
				builder.append(standardContacts.getFirst(i)).append(" ");
				builder.append(standardContacts.getSecond(i)).append("\n\n");
			}
			for (int i = 0; i < respContacts.size(); i++) {
				builder.append(respContacts.getFirst(i)).append(" ");
				builder.append(respContacts.getSecond(i)).append("\n\n");
			}
			builder.append("Sent Counts:\n\n");
        	if (groupSent != null) {
				for (int i = 0; i < groupSent.size(); i++) {
					builder.append(groupSent.getFirst(i)).append(" ");
					builder.append(groupSent.getSecond(i)).append("\n\n");
				}
        	}
			for (int i = 0; i < standardSent.size(); i++) {
				builder.append(standardSent.getFirst(i)).append(" ");
				builder.append(standardSent.getSecond(i)).append("\n\n");
			}
			for (int i = 0; i < respSent.size(); i++) {
				builder.append(respSent.getFirst(i)).append(" ");
				builder.append(respSent.getSecond(i)).append("\n\n");
			}
			
    	} else {
    		// Shown only when all three contact lists are empty.
    		builder.append("No groups have been created yet.");
    	}
    	return builder.toString();
    }
    
    public String getFollowupStats() {
    	StringBuilder builder = new StringBuilder();
    	builder.append("Timed Followup Stats: \n\n");
    	// Starts at 1, so tFollowSent and SBTConstants.TFOLLOW_NAMES must each have at least nine
    	// entries, or the loop throws ArrayIndexOutOfBoundsException.
    	for (int i = 1; i < 9; i++) {
    		builder.append(SBTConstants.TFOLLOW_NAMES[i] + ": " + tFollowSent[i] + "\n\n");
    	}
    	builder.append("\nScheduled Followup Stats: \n\n");
    	// A null list and an empty list produce the same message.
    	if (sFollowSent != null) {
    		int sFollowsSize = sFollowSent.size();
			if (sFollowsSize > 0) {
				// iterate and get counts.
				builder.append("Sent Counts: \n\n");
				for (int i = 0; i < sFollowsSize; i++) {
					builder.append(sFollowSent.getFirst(i) + " " + String.valueOf(sFollowSent.getSecond(i))).append("\n\n");
				}
			} else {
				builder.append("No Scheduled Followups have been created.");
			}    		
    	} else {
    		builder.append("No Scheduled Followups have been created.");
    	}
		return builder.toString();
    }
    
    public String getWeeklyStats() {
    	// Needs at least seven entries in weeklySent, which setWeeklySent does not check.
    	String monday = "Monday: " + weeklySent[0] + "\n\n";
    	String tuesday = "Tuesday: " + weeklySent[1] + "\n\n";
    	String wednesday = "Wednesday: " + weeklySent[2] + "\n\n";
    	String thursday = "Thursday: " + weeklySent[3] + "\n\n";
    	String friday = "Friday: " + weeklySent[4] + "\n\n";
    	String saturday = "Saturday: " + weeklySent[5] + "\n\n";
    	String sunday = "Sunday: " + weeklySent[6] + "\n\n";
    	return "\n" + monday + tuesday + wednesday + thursday + friday + saturday + sunday;
    }
    
    public ArrayList<String> getGroupsList() {
    	ArrayList<String> customGroups = new ArrayList<String>();
    	// The three fixed entries come first, then one entry per group, standard reply and custom
    	// response, with the count before the name, for example "12 VIPs".
    	customGroups.add(allCustomers + " Contacts");
    	customGroups.add(respOnce + " Responded Once");
    	customGroups.add(respTwice + " Responded Twice");
    	if (groupContacts != null) {
    		for (int i = 0; i < groupContacts.size(); i++) {
    			customGroups.add(groupContacts.getSecond(i) + " " + groupContacts.getFirst(i));
    		}
    	}    	
    	if (standardContacts != null) {
    		for (int i = 0; i < standardContacts.size(); i++) {
    			customGroups.add(standardContacts.getSecond(i) + " " + standardContacts.getFirst(i));
    		}
    	}
    	if (respContacts != null) {
    		for (int i = 0; i < respContacts.size(); i++) {
    			customGroups.add(respContacts.getSecond(i) + " " + respContacts.getFirst(i));
    		}
    	}
    	return customGroups;
    }
    
    /**
     * Same labels as getGroupsList without the custom groups.
     */
    public ArrayList<String> getRespsList() {
    	ArrayList<String> customGroups = new ArrayList<String>();
    	customGroups.add(allCustomers + " Contacts");
    	customGroups.add(respOnce + " Responded Once");
    	customGroups.add(respTwice + " Responded Twice");
    	if (standardContacts != null) {
    		for (int i = 0; i < standardContacts.size(); i++) {
    			customGroups.add(standardContacts.getSecond(i) + " " + standardContacts.getFirst(i));
    		}
    	}
    	if (respContacts != null) {
    		for (int i = 0; i < respContacts.size(); i++) {
    			customGroups.add(respContacts.getSecond(i) + " " + respContacts.getFirst(i));
    		}
    	}
    	return customGroups;
    }    

    /**
     * Groups only; returns an empty list when setGroupCounts has not yet created groupContacts.
     */
    public ArrayList<String> getCustomList() {
    	ArrayList<String> customGroups = new ArrayList<String>();
    	if (groupContacts != null) {
    		for (int i = 0; i < groupContacts.size(); i++) {
    			customGroups.add(groupContacts.getSecond(i) + " " + groupContacts.getFirst(i));
    		}
    	} 
    	return customGroups;
    	
    }
    
    /**
     * Rebuilds the response and standard pairs from the database, reading each reply's group size
     * by its id and its sent count from the AutoReply itself.
     */
    public void setGroupCounts(SqlDb sqlDB) {
    	ReplyUtil replyUtil = ReplyUtil.getInstance();
		ArrayList<AutoReply> autoReplies = replyUtil.getAutoReplies(sqlDB, AutoReply.CUSTOM);
		int listLength = autoReplies.size();
		// The paired response lists are created together, only on the first call; later calls
		// update the existing lists by name, so entries whose name is no longer returned stay in
		// them.
		if (respContacts == null) {
			respContacts = new TwinList<String,Long>();
			respSent = new TwinList<String,Long>();
		}
		for (int i = 0; i < listLength; i++) {
			AutoReply groupReply = autoReplies.get(i);
			long listSize = replyUtil.getAutoReplyGroupSize(sqlDB, groupReply.getId());
			addRespCounts(groupReply.getName(), listSize, groupReply.getSentCount());
		}
		
		// The group lists are created here too, so they exist only after a call in which
		// standardContacts was still null.
		if (standardContacts == null) {
			standardContacts = new TwinList<String,Long>();
			standardSent = new TwinList<String,Long>();
			groupContacts = new TwinList<String,Long>();
			groupSent = new TwinList<String,Long>();
		}
		ArrayList<AutoReply> standardReplies = replyUtil.getAutoReplies(sqlDB, AutoReply.STANDARD);
		int numSize = standardReplies.size();
		for (int i = 0; i < numSize; i++) {
			AutoReply numberReply = standardReplies.get(i);
			addStandardCounts(numberReply.getName(),
					replyUtil.getAutoReplyGroupSize(sqlDB, numberReply.getId()), numberReply.getSentCount());
		}    	
    }
    
    public void setScheduledAndTimedStats(SqlDb sqlDB) {
    	try {
    		TimedFollowup[] tFollows = TimedUtil.getInstance().getTimedFollowups(sqlDB);
			if (tFollows != null) {
				if (tFollows.length > 0) {
					// The field starts as a nine-slot array, so this allocation happens only after
					// settFollowSent(null); otherwise values are copied into the existing array.
					// If more timed followups come back than the array holds, the write throws and
					// the catch below ends the method before the scheduled list is refreshed.
					if (tFollowSent == null) {
						tFollowSent = new long[tFollows.length];
					}
					for (int i = 0; i < tFollows.length; i++) {
						tFollowSent[i] = tFollows[i].getSentCount();
					}
				}
			}
			// Scheduled campaigns are read even when no timed followups were returned.
			ArrayList<ScheduledCampaign> sFollows = SchedUtil.getInstance().getScheduledCampaigns(sqlDB);
			int sFollowsSize = sFollows.size();
			if (sFollowSent == null) {
				sFollowSent = new TwinList<String,Long>();
			}
			// Refilled on each call, so a refresh shows each current campaign once.
			sFollowSent.clear();
			for (int i = 0; i < sFollowsSize; i++) {
				sFollowSent.add(sFollows.get(i).getName(), Long.valueOf(sFollows.get(i).getSentCount()));
			}    		
    	} catch (ArrayIndexOutOfBoundsException e) {
    		e.printStackTrace();
    	}
    }
    
    public void setDailyStats(SqlDb sqlDB) {
    	DailySpecial[] dailySpecials = DailyUtil.getInstance().getDailySpecials(sqlDB);
		// Day order follows the order of the returned specials; more than seven specials would
		// throw here, since nothing in this method catches the exception.
		for (int i = 0; i < dailySpecials.length; i++) {
			weeklySent[i] = dailySpecials[i].getSentCount();
		}
    }
    
	public long getAllCustomers() {
		return allCustomers;
	}

	public void setAllCustomers(long allCustomers) {
		this.allCustomers = allCustomers;
	}

	public long getRespOnce() {
		return respOnce;
	}

	public void setRespOnce(long respOnce) {
		this.respOnce = respOnce;
	}

	/**
	 * Returns the internal array itself, so changes made by the caller show up in getWeeklyStats.
	 */
	public long[] getWeeklySent() {
		return weeklySent;
	}

	/**
	 * Stores the caller's array as is; getWeeklyStats needs seven entries and setDailyStats writes
	 * into it.
	 */
	public void setWeeklySent(long[] weeklySent) {
		this.weeklySent = weeklySent;
	}

	public long[] gettFollowSent() {
		return tFollowSent;
	}

	/**
	 * Stores the array as is; getFollowupStats reads slots 1 to 8, so it needs at least nine
	 * entries.
	 */
	public void settFollowSent(long[] scheduledTimedCount) {
		this.tFollowSent = scheduledTimedCount;
	}

	public long getRespTwice() {		
		return respTwice;
	}

	public long getOneTimeWaiting() {
		return oneTimeWaiting;
	}
	
	public long getMonthlyLimit() {
		return monthlyLimit;
	}
	
	public void setMonthlyLimit(long monthlyLimit) {
		this.monthlyLimit = monthlyLimit;
	}
	
	public long getMonthlyTextCount() {
		return monthlyTextCount;
	}
	
	public void setMonthlyTextCount(long monthlyCount) {
		monthlyTextCount = monthlyCount;
	}
	
	public void setMonthlyScrubCount(long monthlyScrubs) {
		monthlyScrubCount = monthlyScrubs;
	}
	
	public long getMonthlyScrubCount() {
		return monthlyScrubCount;
	}
	
	public void setMonthlyRolloverMark(long monthlySends) {
		monthlyRolloverMark = monthlySends;
	}
	
	public long getMonthlyRolloverMark() {
		return monthlyRolloverMark;
	}

	public long getTotalSentCount() {
		return totalSentCount;
	}

	public void setTotalSentCount(long totalSentCount) {
		this.totalSentCount = totalSentCount;
	}

	public void setOneTimeWaiting(long oneTimeWaiting) {
		this.oneTimeWaiting = oneTimeWaiting;
	}

	public void setRespTwice(long respTwice) {
		this.respTwice = respTwice;
	}

	public long getAllCustomersRemoved() {
		return allCustomersRemoved;
	}

	public void setAllCustomersRemoved(long allCustomersRemoved) {
		this.allCustomersRemoved = allCustomersRemoved;
	}

	public long getRespOnceRemoved() {
		return respOnceRemoved;
	}

	public void setRespOnceRemoved(long respOnceRemoved) {
		this.respOnceRemoved = respOnceRemoved;
	}

	public long getRespTwiceRemoved() {
		return respTwiceRemoved;
	}

	public void setRespTwiceRemoved(long respTwiceRemoved) {
		this.respTwiceRemoved = respTwiceRemoved;
	}

	public long getBonusTexts() {
		return bonusTexts;
	}

	public void setBonusTexts(long bonusTexts) {
		this.bonusTexts = bonusTexts;
	}

	public long getTotalBonusTexts() {
		return totalBonusTexts;
	}
	
	public void setTotalBonusTexts(long totalBonusTexts) {
		this.totalBonusTexts = totalBonusTexts;
	}

	public long getFreeBonusTexts() {
		return freeBonusTexts;
	}

	public void setFreeBonusTexts(long freeBonusTexts) {
		this.freeBonusTexts = freeBonusTexts;
	}

}
