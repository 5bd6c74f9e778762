/*
 * Hosts three swipeable tabs (timed follow-ups, scheduled campaigns, daily specials) and keeps the
 * title, options menu and bound service in step with whichever tab is showing. A page change or a
 * service binding routes through one of the three *Clicked methods, which set the title, hand
 * mService to that page's fragment if it exists, and set the scheduled flag that MenuId reads when
 * the menu is rebuilt. The static state and firstopen fields outlive this instance: $define resets
 * firstopen so the first binding always opens the timed tab, while later bindings reopen the last
 * selected tab.
 */
package com.belvivan.belvivan;

import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.widget.Button;

import com.belvivan.R;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizNote;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

public class ScheduleMessages extends BaseForm {

	private enum FragState {
		TIMED, SCHEDULED, WEEKLY
	}

	private boolean scheduled;

	private boolean hasSMS = true;

	/**
	 * Static, so the last selected tab survives a rebind of the service; openFirstFrag uses it to
	 * choose which tab setup to rerun.
	 */
	private static FragState state = FragState.TIMED;
	private static boolean firstopen = true;

	private Button timedResp;
	private Button sFollowups;
	private Button daily;

	private FragmentPagerItemAdapter adapter;
	private ViewPager viewPager;

	public interface RefreshListener {
		public void onRefresh();
	}

	/**
	 * Static hook for the refresh menu action; it stays null until something outside this class
	 * assigns it, and onOptionsItemSelected then does nothing for refresh.
	 */
	public static RefreshListener rListener;

	@Override
	protected void $define() {
		firstopen = true;
		this.setContentView(R.layout.followups2);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// Page order here fixes the positions used below: 0 is timed, 1 is scheduled, 2 is daily,
		// so onPageSelected and adapter.getPage depend on this order.
		adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), FragmentPagerItems.with(this)
				.add(R.string.timed, TimedFollowupsFragment.class).add(R.string.Scheduled, ScheduledCampaignFragment.class)
				.add(R.string.daily, DailySpecialsFragment.class).create());

		viewPager.setAdapter(adapter);

		SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
		viewPagerTab.setViewPager(viewPager);
		viewPagerTab.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				switch (position) {
				case 0:
					state = FragState.TIMED;
					timedResponsesClicked();
					break;
				case 1:
					state = FragState.SCHEDULED;
					scheduledFollowupsClicked();
					break;
				case 2:
					state = FragState.WEEKLY;
					dailyClicked();
					break;
				}

			}
		});

		// Evaluated once when the screen is defined; hasSMS() keeps returning this value until
		// $define runs again.
		hasSMS = Util.canText(mService, new Prefs(this), this);
		setTitle("Schedule Messages");

	}

	public boolean hasSMS() {
		return hasSMS;
	}

	private void dailyClicked() {
		this.setTitle("Daily Specials");

		// getPage returns null when that page's fragment has not been created yet, so the service
		// is handed over only to pages that already exist.
		DailySpecialsFragment daily = (DailySpecialsFragment) adapter.getPage(2);
		if (daily != null)
			daily.setService(mService);

		scheduled = false;
		// Runs after scheduled is set, so the rebuilt menu picks the right resource in MenuId.
		supportInvalidateOptionsMenu();
	}

	private void timedResponsesClicked() {

		setTitle("Timed Followups");

		TimedFollowupsFragment timed = (TimedFollowupsFragment) adapter.getPage(0);
		if (timed != null)
			timed.setService(mService);

		scheduled = false;
		supportInvalidateOptionsMenu();
	}

	private void scheduledFollowupsClicked() {

		this.setTitle("Scheduled Campaigns");

		ScheduledCampaignFragment campaigns = (ScheduledCampaignFragment) adapter.getPage(1);
		if (campaigns != null)
			campaigns.setService(mService);

		scheduled = true;
		supportInvalidateOptionsMenu();
	}

	private void checkService() {
		if (mService == null)
			mService = (CoreService) boundService;
	}

	@Override
	public void serviceUnBound() {
		// do nothing
	}

	@Override
	public void screenInitialized() {
		// do nothing
	}

	@Override
	public void serviceBound() {
		getDebugStatus();
	}

	@Override
	public void onResume() {
		super.onResume();
		BindToService(CoreService.class);
	}

	/**
	 * Called on each service binding, which onResume requests every time the screen returns to the
	 * foreground. On the first binding after $define the tab is forced to TIMED; afterwards the
	 * stored state is kept. An IllegalStateException from openFirstFrag is ignored either way so
	 * the binding callback carries on.
	 */
	private void getDebugStatus() {
		mService.getDebugStatus();
		if (firstopen) {
			state = FragState.TIMED;
			try {
				openFirstFrag();
			} catch (IllegalStateException e) {
			}
			firstopen = false;
		} else {
			checkService();
			try {
				openFirstFrag();
			} catch (IllegalStateException e) {

			}
		}
	}

	public CoreService getService() {
		return mService;
	}

	private void openFirstFrag() {
		switch (state) {
		case TIMED:
			timedResponsesClicked();
			break;
		case SCHEDULED:
			scheduledFollowupsClicked();
			break;

		case WEEKLY:
			dailyClicked();
			break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void receivedMsgFromBTService(String msg) {

	}

	@Override
	public void onAlarm(int type, String msg) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_clearTimedDb:
			mService.clearAutoFollowDB();
			BizNote.ShowAlert(this, "Cleared successfully!");
			return true;
		case R.id.action_refresh:
			if (rListener != null)
				rListener.onRefresh();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public int MenuId() {
		// Picks one of four menus: scheduled chooses the campaign menus over the follow-up menus,
		// and ADVANCED_MODE chooses the advanced variant of either.
		if (scheduled) {
			if (SBTConstants.ADVANCED_MODE)
				return R.menu.scheduled_followups_actions_advanced;
			else
				return R.menu.scheduled_followups_actions;
		} else {
			if (SBTConstants.ADVANCED_MODE)
				return R.menu.followups_actions_advanced;
			else
				return R.menu.followups_actions;
		}
	}

	@Override
	public void onSyncFromWebFinished() {

	}

}
