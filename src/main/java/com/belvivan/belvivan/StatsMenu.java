/*
 * Shows the user's messaging statistics as six swipeable pages: general counts, auto-replies,
 * weekly specials, timed follow-ups, scheduled campaigns and groups. Binding to CoreService on
 * resume leads to afterBind, which builds the ViewPager once and wires the header tabs.
 * StatsAdapter inflates each page on demand and fills it from the service's databases and the
 * cached Counts snapshot. Tab clicks move the pager, and after each pager update the tab highlight
 * and header scroll are synced to the page in view. Menu actions open the message log, recount on
 * a worker thread and then reload the visible page, or write the stats to a CSV file on external
 * storage.
 */
package com.belvivan.belvivan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.bytecode.opencsv.CSVWriter;

import com.belvivan.R;
import com.belvivan.belvivan.adapters.StatsFollowupsAdapter;
import com.belvivan.belvivan.adapters.StatsGroupAdapter;
import com.belvivan.belvivan.adapters.StatsReplyAdapter;
import com.belvivan.belvivan.adapters.StatsScheduledCampaignAdapter;
import com.belvivan.belvivan.adapters.StatsWeeklyAdapter;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.DailySpecial;
import com.belvivan.belvivan.data.DailyUtil;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.data.SchedUtil;
import com.belvivan.belvivan.data.ScheduledCampaign;
import com.belvivan.belvivan.data.TimedUtil;
import com.belvivan.belvivan.util.Counts;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.util.ViewUtil;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.belvivan.view.BizProgressDialog;
import com.belvivan.framework.ThreadTimer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Lifecycle: onResume binds the service, serviceBound runs afterBind, and onStop unbinds. Most
 * loaders read mService, so they must not run before the first bind completes.
 */
public class StatsMenu extends BaseForm {

	/**
	 * Page indexes must match the case order in loadPagerItem and refreshPagerItem, the top_ll_N
	 * ids in TabListener and the viewN slots in tabs.
	 */
	private static final int GENERAL = 0;
	private static final int AUTO_REPLIES = 1;
	private static final int WEEKLY = 2;
	private static final int TIMED = 3;
	private static final int SCHEDULED = 4;
	private static final int GROUPS = 5;
	/**
	 * Page count, used both as the adapter count and as the size of tabs.
	 */
	private static final int PAGES = 6;

	/**
	 * setViewSelected sets these flags so that exactly one, matching the selected page, is true.
	 */
	private boolean replies;
	private boolean weekly;
	private boolean timed;
	private boolean scheduled;
	private boolean groups;

	/**
	 * Highlight strip for each tab, indexed by page constant; getUI fills it, and setViewSelected
	 * and tabLocation read it.
	 */
	private View[] tabs = new View[PAGES];
	private HorizontalScrollView hsv;
	private TabListener tabListener = new TabListener();
	private boolean general = true;
	private ViewPager pager;
	private StatsAdapter adapter;
	/**
	 * Page last chosen by a tab click or adopted in finishUpdate; UpdateCounts refreshes only this
	 * page.
	 */
	private int current;
	/**
	 * Holds whichever list adapter a loader built most recently; because neighbouring pages are
	 * also instantiated, this need not be the page in view.
	 */
	private ArrayAdapter<?> curAdapter;
	
	/**
	 * Snapshot read by loadGeneralStats. It is set in afterBind before the pager exists and is
	 * replaced on the worker thread in UpdateCounts.
	 */
	private Counts counts;
	private TextView versionLabel;
	private TextView labelStats;
	private TextView title;
	/**
	 * Reassigned on each export; exportStatsFile closes it before returning on success.
	 */
	private CSVWriter writer = null;
	
	private BizProgressDialog dialog;
	private TextView resetLabel;
	
	
	/**
	 * Maps each header tab id to its page, moves the pager there and records the page in current.
	 */
	private class TabListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.top_ll_0:
				pager.setCurrentItem(GENERAL);
				current = GENERAL;;
				break;
			case R.id.top_ll_1:
				pager.setCurrentItem(AUTO_REPLIES);
				current = AUTO_REPLIES;
				break;
			case R.id.top_ll_2:
				pager.setCurrentItem(WEEKLY);
				current = WEEKLY;
				break;
			case R.id.top_ll_3:
				pager.setCurrentItem(TIMED);
				current = TIMED;
				break;
			case R.id.top_ll_4:
				pager.setCurrentItem(SCHEDULED);
				current = SCHEDULED;
				break;
			case R.id.top_ll_5:
				pager.setCurrentItem(GROUPS);
				current = GROUPS;
				break;
			}
		}
	}
	
	/**
	 * Builds page views on demand through loadPagerItem. Each view is its own key object, so
	 * destroyItem and isViewFromObject work on the view directly.
	 */
	private class StatsAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = loadPagerItem(position);
			// A tag such as "pos3" for TIMED is the key refreshPagerItem looks up with
			// findViewWithTag.
			v.setTag("pos"+position);
			if(v != null) {
				container.addView(v);
			}
			return v;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		@Override
		public void startUpdate(ViewGroup container) {
			getItemPosition(container);
		}
		@Override
		public void finishUpdate(ViewGroup container) {
			// After a swipe, the pager's item differs from current, so the page is adopted and the
			// tab highlight and scroll are updated.
			if(current != pager.getCurrentItem()) {
				current = pager.getCurrentItem();
				setViewSelected(current);
			}
		}

		@Override
		public int getCount() {
			return PAGES;
		}

		@Override
		public int getItemPosition(Object object) {
			
			// POSITION_NONE marks every page as stale, so a data-set change makes the pager
			// destroy and re-instantiate all of them.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Parcelable saveState() {
			
			// No pager state is saved, so pages are rebuilt from fresh data after recreation.
			return null;
		}
	}
	@Override
	public void preUILoad() {
		super.preUILoad();
		// Window features must be requested before content is set. UpdateCounts shows and hides
		// this indeterminate title-bar spinner.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}
	@Override
	protected void $define() {
		setContentView(R.layout.statsmenu);
		setTitle("Stats");
	}
	private void msgLogClicked() {
		Intent	intent = new Intent(this,MsgLog.class);
		// If MsgLog is already in the task, the activities above it are cleared instead of
		// stacking a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.action_log:
			msgLogClicked();
			return true;
		case R.id.action_refresh:
			UpdateCounts();
			return true;

		case R.id.action_send_email:
			// Export runs only when the external storage root is writable; otherwise nothing is
			// written, but the item still counts as handled.
			File sdCard = Environment.getExternalStorageDirectory();

			if (sdCard.canWrite())
			{
				exportStatsFile();
			}

			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Takes a fresh Counts from the service rather than the cached field. It writes
	 * BelviVan/StatsLog/statsLog.csv under external storage, replacing any earlier file. Each
	 * section gives two rows: a one-cell header, then the section's stats string split on '-'. For
	 * example, "12-3-7" becomes the three cells 12, 3 and 7.
	 */
	public void exportStatsFile()
	{
		Counts stats = mService.GetCounts();
		
		// The flag is true only when SubscriptionLevel contains "Credits"; a missing key reads as
		// "", which gives false.
		String contactStats = stats.getContactStats(mService.getStorage().getString("SubscriptionLevel", "").contains("Credits"));
		String groupStats = stats.getGroupStats();
		String followUpStats = stats.getFollowupStats();
		String weeklyStats = stats.getWeeklyStats();
		
		
		File clientDirectory = new File(Environment.getExternalStorageDirectory(), "BelviVan/StatsLog");
		// If the directories cannot be made, opening the FileWriter throws, and the catch below
		// reports the failure.
		if (!clientDirectory.exists()) {
			clientDirectory.mkdirs();
		}

		try {
			writer = new CSVWriter(new FileWriter(clientDirectory
					+ "/statsLog.csv"), ',');
		} catch (IOException e) {
			e.printStackTrace();
			BizNote.ShowAlertShort(StatsMenu.this, "Could not export stats");
			return;
		}
		
		String contactSection = "Contacts";
		// The name holds no '-', so the split yields a single-element array and the header row is
		// one cell.
		String[] contactReportNames = contactSection.split("-");
		String[] cSplitReport = contactStats.split("-");
		writer.writeNext(contactReportNames);
		writer.writeNext(cSplitReport);
		
		
		String groupReports = "Groups";
		String[] groupReportNames = groupReports.split("-");
		String[] gSplitReport = groupStats.split("-");
		writer.writeNext(groupReportNames);
		writer.writeNext(gSplitReport);
		
		

		String followUpReports = "Followup";
		String[] followUpReportNames = followUpReports.split("-");
		String[] fSplitReport = followUpStats.split("-");
		writer.writeNext(followUpReportNames);
		writer.writeNext(fSplitReport);
		
		String weeklyReports = "Weekly";
		String[] weeklyReportNames = weeklyReports.split("-");
		String[] wSplitReport = weeklyStats.split("-");
		writer.writeNext(weeklyReportNames);
		writer.writeNext(wSplitReport);

		// Closing flushes the buffered rows to disk. If it fails, the failure alert replaces the
		// success message.
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
				BizNote.ShowAlertShort(StatsMenu.this, "Could not export stats");
				return;
			}
			System.out.println("writer closed");
		}
		
		
		BizNote.ShowAlertShort(StatsMenu.this, "Exported Stats Successfully");
		}

	private void exit() {
		this.finish();
	}

	private void refreshWasLongClicked() {
		// The progress dialog cannot be cancelled by the user and is handed to the service's
		// update call.
		dialog = new BizProgressDialog($context());
		dialog.setCancelable(false);
		dialog.setTitle("Refreshing Customer Counts");
		dialog.show();
		mService.ForceFullUpdate(dialog);
	}
	
	/**
	 * Shows the spinner, then recounts on a one-time worker thread so the full update does not
	 * block the UI. Only the page in current is reloaded afterwards; other pages keep their data
	 * until they are re-instantiated.
	 */
	private void UpdateCounts() {
		setProgressBarIndeterminateVisibility(true);
		ThreadTimer.runOneTimeThread(new Runnable() {

			@Override
			public void run() {
				// If the service field was cleared but a bound binder object remains, the cast
				// restores it and a new bind is requested before use.
				if (mService == null && boundService != null) {
					mService = (CoreService) boundService;
					BindToService(CoreService.class);
				}
				mService.ForceFullUpdateNoThread();
				counts = mService.GetCounts();
				// View updates are handed to post after the synchronous update and the count read
				// finish on the worker thread.
				post(new Runnable() {
					
					@Override
					public void run() {
						refreshPagerItem(current);
						setProgressBarIndeterminateVisibility(false);
					}
				});
			}
		});
	}

	@Override
	public void onAlarm(int alarmId, String json) {

	}
	/**
	 * The version name is cached in SBTConstants.APP_VERSION, so the package lookup happens at
	 * most once per process. If the lookup fails, version keeps its previous value.
	 */
	protected String getVersionLabel() {
		if (SBTConstants.APP_VERSION == null) {
			try {
				PackageInfo packageInfo = getPackageManager()
						.getPackageInfo(getPackageName(),
								PackageManager.GET_META_DATA);
				version = packageInfo.versionName;
				SBTConstants.APP_VERSION = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		else
		{
				version = SBTConstants.APP_VERSION;
		}
		return version;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Binding on every resume makes serviceBound, and therefore afterBind, run again after
		// returning to the screen.
		BindToService(CoreService.class);
	}

	@Override
	public void serviceBound() {
		afterBind();
	}
	/**
	 * The pager and the counts snapshot are created only on the first bind. Later binds reuse the
	 * existing pages and only refetch tab views and reattach listeners.
	 */
	private void afterBind() {

		
		mService.getDebugStatus();
		
		if (pager == null)
		{
			counts = mService.GetCounts();
			// counts must be set first, because attaching the adapter in setupPager instantiates
			// pages, and loadGeneralStats reads counts.
			setupPager();
		}
		getUI();
		setListeners();
	}
	/**
	 * Slot i must be the strip of page i, because highlight and scroll code index tabs by page
	 * constant.
	 */
	protected void getUI() {

		hsv = (HorizontalScrollView) findViewById(R.id.msgScroll);
		tabs[0] = findViewById(R.id.view0);
		tabs[1] = findViewById(R.id.view1);
		tabs[2] = findViewById(R.id.view2);
		tabs[3] = findViewById(R.id.view3);
		tabs[4] = findViewById(R.id.view4);
		tabs[5] = findViewById(R.id.view5);
	}
	protected void setListeners() {

		findViewById(R.id.top_ll_0).setOnClickListener(tabListener);
		findViewById(R.id.top_ll_1).setOnClickListener(tabListener);
		findViewById(R.id.top_ll_2).setOnClickListener(tabListener);
		findViewById(R.id.top_ll_3).setOnClickListener(tabListener);
		findViewById(R.id.top_ll_4).setOnClickListener(tabListener);
		findViewById(R.id.top_ll_5).setOnClickListener(tabListener);
	
	}
	@Override
	public void onStop() {
		super.onStop();
		// An IllegalArgumentException from unbinding is ignored, so onStop still completes.
		try {
			UnBindService();
		} catch (java.lang.IllegalArgumentException ex) {
		}
	}

	/**
	 * The pager is created in code and appended to statsContainer. Setting the adapter lets the
	 * pager request its first pages from StatsAdapter.
	 */
	private void setupPager() {
		pager = new ViewPager(this);
		adapter = new StatsAdapter();
		pager.setAdapter(adapter);
		
		LinearLayout statsContainer = (LinearLayout)findViewById(R.id.statsContainer);
		statsContainer.addView(pager);
	}
	/**
	 * Reloads data into a page that is already inflated, without inflating it again. If that page
	 * is not currently instantiated, the lookup returns null and nothing is reloaded.
	 */
	private View refreshPagerItem(int position) {
		
		View v = pager.findViewWithTag("pos"+position);
		
		if(v != null) {
			switch(position) {
				case GENERAL:
					loadGeneralStats(v);
					break;
				case AUTO_REPLIES:
					loadAutoReplyStats(v);
					break;
				case WEEKLY:
					loadWeeklyStats(v);
					break;
				case TIMED:
					loadTimedFollowupStats(v);
					break;
				case SCHEDULED:
					loadScheduleCampaigns(v);
					break;
				case GROUPS:
					loadGroupStats(v);
					break;
			}
		}
		
		return v;
	}
	/**
	 * Inflates the layout for the page and fills it; a position outside 0 to 5 leaves v null.
	 */
	private View loadPagerItem(int position) {
		
		View v = null;
		switch(position) {
			case GENERAL:
				v = inflateLayout(R.layout.stats_general_layout);
				loadGeneralStats(v);
				break;
			case AUTO_REPLIES:
				v = inflateLayout(R.layout.stats_autoreplies_layout);
				loadAutoReplyStats(v);
				break;
			case WEEKLY:
				v = inflateLayout(R.layout.stats_specials_layout);
				loadWeeklyStats(v);
				break;
			case TIMED:
				v = inflateLayout(R.layout.stats_followups_layout);
				loadTimedFollowupStats(v);
				break;
			case SCHEDULED:
				v = inflateLayout(R.layout.stats_scheduled_campaigns);
				loadScheduleCampaigns(v);
				break;
			case GROUPS:
				v = inflateLayout(R.layout.stats_groups_layout);
				loadGroupStats(v);
				break;	
		}
		
		return v;
	}

	private void loadTimedFollowupStats(View v) {
		ListView followupsListView = (ListView) v.findViewById(R.id.followupsListView);
		ArrayList timedFollowups = new ArrayList<>();
		// The follow-ups array is copied into a list, because the adapter takes an ArrayList.
		timedFollowups.addAll(Arrays.asList(TimedUtil.getInstance().getTimedFollowups(mService.getMainDb())));
		
		StatsFollowupsAdapter followupsAdapter = new StatsFollowupsAdapter(this,timedFollowups);
		followupsListView.setAdapter(followupsAdapter);
		curAdapter = followupsAdapter;
	}

	private void loadScheduleCampaigns(View v) {
		ListView followupsListView = (ListView) v.findViewById(R.id.followupsListView);
		ArrayList<ScheduledCampaign> timedFollowups = new ArrayList<ScheduledCampaign>();
		timedFollowups.addAll(SchedUtil.getInstance().getScheduledCampaigns(mService.getMainDb()));
		
		// The "no scheduled messages" view is shown only when the list is empty.
		if(timedFollowups.size() >0)
			ViewUtil.hideView(v.findViewById(R.id.no_sched_msgs));
		else
			ViewUtil.showView(v.findViewById(R.id.no_sched_msgs));
		
		StatsScheduledCampaignAdapter followupsAdapter = new StatsScheduledCampaignAdapter(this,timedFollowups);
		followupsListView.setAdapter(followupsAdapter);
		curAdapter = followupsAdapter;
	}
	private void loadGeneralStats(View v) {
		/*
		 * contacts onetime sub monthlylimit sub monthlylimit mtd monthlylimit
		 * remaining free rollover rollover free cur rollover rollover total
		 * total
		 */
		TextView version =     (TextView) v.findViewById(R.id.versionLabel);
		TextView contacts =    (TextView) v.findViewById(R.id.contacts);
		TextView onetime =     (TextView) v.findViewById(R.id.onetime);
		
		TextView simCreditPlan =     (TextView) v.findViewById(R.id.txtSimCreditPlan);
		TextView simCreditRemain =     (TextView) v.findViewById(R.id.txtSimCreditRemain);
		
		TextView monthlyPlan = (TextView) v.findViewById(R.id.monthlyPlan);
		TextView textsRemaining = (TextView) v.findViewById(R.id.textsRemaining);
		
		TextView scrubsRemaining = (TextView) v.findViewById(R.id.scrubsRemaining);
		
		TextView rolloverFreeRemaining = (TextView) v
				.findViewById(R.id.rolloverFreeRemaining);
		TextView rolloverPaidRemaining = (TextView) v.findViewById(R.id.rolloverPaidRemaining);
		TextView totalRollover = (TextView) v.findViewById(R.id.totalRollover);
		TextView total = (TextView) v.findViewById(R.id.total);
		TextView thisMonth = (TextView) v.findViewById(R.id.thisMonth);
		TextView resetDate = (TextView) v.findViewById(R.id.resetDate);
		
		String simCreditOption = mService.getStorage().getString("sim_membership_level", "");
		// A blank or "Free" membership level is shown as "Free", and any other value as
		// "Unlimited".
		if (simCreditOption.equals("") || simCreditOption.contains("Free")){
			simCreditOption = "Free";
		}
		else
		{
			simCreditOption = "Unlimited";
		}
		
		
		
		
		String monthlyPlanLevel = mService.getStorage().getString("SubscriptionLevel", "");
		
		// Only the exact value "Free" is relabelled; any other level is shown as stored.
		if (monthlyPlanLevel.equals("Free")){
			monthlyPlanLevel = "None selected";
		}
		
		
		long monthlyUsed = counts.getMonthlyLimit();
		long simcreditRemain = counts.getSimTextCount();
		
		long monthlyLimit = counts.getMonthlyTextCount();
		
		// The figure shown as texts remaining is getMonthlyLimit minus getMonthlyTextCount, e.g.
		// 500 - 120 = 380. When getMonthlyTextCount is 0, getMonthlyLimit is shown unchanged.
		if (monthlyLimit != 0)
		{
			if (monthlyUsed != 0)
			{
				monthlyUsed = monthlyUsed - monthlyLimit;
				
			}
			else
			{
				monthlyUsed = 0;
			}
		}
		
		// getMonthlyScrubCount minus getSimTextCount. The display below shows it only when it is
		// above 1: 10 - 4 shows 6, but 5 - 4 shows 0.
		long simCreditUsedLimit = counts.getMonthlyScrubCount() - simcreditRemain;
		
		long freeRollover = counts.getFreeBonusTexts();
		long paidRollover = counts.getBonusTexts();
		long totalRollOvers = counts.getTotalBonusTexts();
		long totals = counts.getTotalSentCount();
		String resetDates = "";
		// The reset date is the rollover mark plus 30 days, 2,592,000,000 ms. That exceeds the int
		// range, so the multiplication uses long literals. With no mark, the field stays blank.
		if(counts.getMonthlyRolloverMark() != 0)
			resetDates = new SimpleDateFormat("MMM d  h:mm aa").format(new Date(counts.getMonthlyRolloverMark() + 30*24L*60L*60L*1000L));
		
		
		version.setText("" + getVersionLabel());
		contacts.setText(String.valueOf(counts.getAllCustomers()));
		onetime.setText(String.valueOf(counts.getOneTimeWaiting()));
		
		
		simCreditPlan.setText(String.valueOf(simCreditOption));
		simCreditRemain.setText(String.valueOf(simcreditRemain));
		
		
		monthlyPlan.setText(String.valueOf(monthlyPlanLevel));
		textsRemaining.setText(String.valueOf(monthlyUsed));
		scrubsRemaining.setText(String.valueOf(simCreditUsedLimit > 1?simCreditUsedLimit:0));
		
		
		rolloverFreeRemaining.setText(String.valueOf(freeRollover));
		rolloverPaidRemaining.setText(String.valueOf(paidRollover));
		totalRollover.setText(String.valueOf(totalRollOvers));
		thisMonth.setText(String.valueOf(monthlyLimit));
		total.setText(String.valueOf(totals));
		resetDate.setText("" +resetDates);
		
		
		
		
		RelativeLayout rLoutBuyCredit = (RelativeLayout) v
				.findViewById(R.id.buyCredit);
		
		// The listener is attached again on each reload. It opens LicenseScreen with
		// TextLimitReached set to false.
		rLoutBuyCredit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(StatsMenu.this,LicenseScreen.class);
				intent.putExtra("TextLimitReached", false);
				startActivity(intent);
			}
		});
		
	}

	private void loadGroupStats(View v) {
		ListView groupListView = (ListView) v.findViewById(R.id.groupLstView);
		GroupUtil groupUtil = GroupUtil.getInstance();
		// Group stats are built from both the main and the removed-contacts databases.
		ArrayList<ContactGroup> gt = groupUtil.getAllContactGroupsForStats(this,mService.getMainDb(),mService.getRemovedDB());

		StatsGroupAdapter groupAdapter = new StatsGroupAdapter(this, gt);

		groupListView.setAdapter(groupAdapter);
		curAdapter = groupAdapter;
	}

	private void loadWeeklyStats(View v) {
		ListView specialsListView = (ListView) v
				.findViewById(R.id.specialsLstView);
		DailySpecial[] specials = DailyUtil.getInstance().getDailySpecials(mService.getMainDb());
		
		// Blank day names are filled in and saved before the adapter reads them.
		checkSpecialNames(specials);
		StatsWeeklyAdapter weeklyAdapter = new StatsWeeklyAdapter(this, specials);
		
		specialsListView.setAdapter(weeklyAdapter);
		curAdapter = weeklyAdapter;
	}
	private void checkSpecialNames(DailySpecial[] specials) {
		
		// Entry i gets the default name DAYS[i] when its name is empty, and the change is written
		// back to the main database. specials must hold at least seven entries.
		if(Util.isEmpty(specials[0].getName())) {
			specials[0].setName(SBTConstants.DAYS[0]);
			specials[0].update(mService.getMainDb());
		}
		if(Util.isEmpty(specials[1].getName())) {
			specials[1].setName(SBTConstants.DAYS[1]);
			specials[1].update(mService.getMainDb());
		}
		if(Util.isEmpty(specials[2].getName())) {
			specials[2].setName(SBTConstants.DAYS[2]);
			specials[2].update(mService.getMainDb());
		}
		if(Util.isEmpty(specials[3].getName())) {
			specials[3].setName(SBTConstants.DAYS[3]);
			specials[3].update(mService.getMainDb());
		}
		if(Util.isEmpty(specials[4].getName())) {
			specials[4].setName(SBTConstants.DAYS[4]);
			specials[4].update(mService.getMainDb());
		}
		if(Util.isEmpty(specials[5].getName())) {
			specials[5].setName(SBTConstants.DAYS[5]);
			specials[5].update(mService.getMainDb());
		}
		if(Util.isEmpty(specials[6].getName())) {
			specials[6].setName(SBTConstants.DAYS[6]);
			specials[6].update(mService.getMainDb());
		}
	}


	private void loadAutoReplyStats(View v) {
		ListView replyListView = (ListView) v.findViewById(R.id.replyLstView);
		ReplyUtil replyHelper = ReplyUtil.getInstance();
		ArrayList<AutoReply> replies = replyHelper.getAllAutoReplies(mService.getMainDb());
		StatsReplyAdapter replyAdapter = new StatsReplyAdapter(this,replies);
		replyListView.setAdapter(replyAdapter);
		curAdapter = replyAdapter;
	}

	/**
	 * Highlights the selected tab in light grey and clears the others, then rebuilds the options
	 * menu and sets the matching page flag. Except for GENERAL, which scrolls to 0, the header
	 * scrolls so that the chosen tab starts 60 px from the left edge.
	 */
	private void setViewSelected(int pos) {
		for(int i = 0; i < tabs.length;i++){
			if (i == pos)
				tabs[i].setBackgroundColor(Color.LTGRAY);
			else
				tabs[i].setBackgroundColor(Color.TRANSPARENT);
		}
		supportInvalidateOptionsMenu();
		switch (pos) {
		case GENERAL:
			general = true;
			replies = false;
			weekly = false;
			timed = false;
			scheduled = false;
			groups = false;
			hsv.scrollTo(0, 0);
			break;
		case AUTO_REPLIES:
			general = false;
			replies = true;
			weekly = false;
			timed = false;
			scheduled = false;
			groups = false;
			// For example, with 200 px tabs, WEEKLY scrolls to tabLocation(1) = 200 + 200 - 60 =
			// 340.
			hsv.scrollTo(tabLocation(AUTO_REPLIES - 1), 0);
			break;
		case WEEKLY:
			general = false;
			replies = false;
			weekly = true;
			timed = false;
			scheduled = false;
			groups = false;
			hsv.scrollTo(tabLocation(WEEKLY - 1), 0);
			break;
		case TIMED:
			general = false;
			replies = false;
			weekly = false;
			timed = true;
			scheduled = false;
			groups = false;
			hsv.scrollTo(tabLocation(TIMED - 1), 0);
			break;
		case SCHEDULED:
			general = false;
			replies = false;
			weekly = false;
			timed = false;
			scheduled = true;
			groups = false;
			hsv.scrollTo(tabLocation(SCHEDULED - 1), 0);
			break;
		case GROUPS:
			general = false;
			replies = false;
			weekly = false;
			timed = false;
			scheduled = false;
			groups = true;
			hsv.scrollTo(tabLocation(GROUPS-1), 0);
			break;
		}
	}

	// will need to rewrite this method if tab lengths are changed
	private int tabLocation(int pos) {
		// Sums the widths of tabs 0 through pos inclusive, which is the left edge of tab pos+1,
		// then backs off 60 px. Before layout, every width is 0 and the result is -60.
		int loc = 0;
		for (int i = 0; i <= pos; i++) {
			loc += tabs[i].getWidth();
		}
		loc -= 60;
		return loc;
	}

	@Override
	public void onSyncFromWebFinished() {
		// Re-runs the resume path, which requests a fresh bind to CoreService.
		onResume();
	}

	@Override
	public int MenuId() {
		// The mode is checked each time the menu is built, and setViewSelected invalidates the
		// menu so the check runs again.
		if(SBTConstants.ADVANCED_MODE)
			return R.menu.stats_advanced_actions;
		return R.menu.stats_actions;
	}

	public boolean checkInternetConnection()
	{
		ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns true only when an active network exists and is both available and connected;
		// with no active network it returns false.
		if(conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isAvailable()
				&& conMgr.getActiveNetworkInfo().isConnected()) {
			return true;
		}
		else
		{
			return false;
		}
	}
	@Override
	public void screenInitialized() {
		
	}
	@Override
	public void receivedMsgFromBTService(String message) {
		
	}
	@Override
	public void serviceUnBound() {
		
	}

}
