/*
 * Lists message threads that were either not sent or not handled, depending on the UN_TYPE extra,
 * which defaults to unhandled. The service is bound on every resume, and serviceBound loads the
 * matching threads from SMSUtil and shows them through a fresh UnThreadAdapter. Tapping a row
 * opens SMSDetailScreen with the list type and that thread's contact ids and recipients.
 */
package com.belvivan.belvivan;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belvivan.R;
import com.belvivan.belvivan.adapters.UnThreadAdapter;
import com.belvivan.belvivan.sms.SMSThread;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.util.SBTConstants;

import java.util.ArrayList;

// View all Un sent messages and handled messages
public class Un_MessageCenter extends BaseForm {

	private ListView listView;
	private UnThreadAdapter adapter;
	private ArrayList<SMSThread> threads;

	public enum UnType {
		UNSENT,
		UNHANDLED
	}
	
	private UnType curType;
	
	public static final String UN_TYPE = "Un_Type";

	@Override
	protected void $define() {
		setContentView(R.layout.un__message_center);

		listView = (ListView)findViewById(R.id.listView);
		
		Intent i = getIntent();
		// The extra carries an enum ordinal, so callers must use UnType's declared order.
		curType = UnType.values()[i.getIntExtra(UN_TYPE, UnType.UNHANDLED.ordinal())];
		switch (curType) {
		case UNSENT:
			setTitle("Un Sent Messages");
			break;
		case UNHANDLED:
		default:
			setTitle("Un Handled Messages");	
		}
	}

	@Override
	public void serviceBound() {
		// The list loads only once the service is bound, because SMSUtil reads through mService.
		loadAndRefreshDisplay();
	}

	@Override
	public void serviceUnBound() {
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding on each resume runs serviceBound again, so the list is reloaded when the screen
		// returns.
		BindToService(CoreService.class);
	}
	
	private void loadAndRefreshDisplay() {
		loadThreads();
		refreshDisplay();
	}
	
	private void loadThreads() {
		switch (curType) {
		case UNSENT:
			threads = SMSUtil.getInstance().getUnSentMsgThreads(mService);
			break;
		case UNHANDLED:
			threads = SMSUtil.getInstance().getUnHandledMsgThreads(mService);
			break;
		default:
			break;
		}
	}
	
	private void refreshDisplay() {
		// The click listener is set on the first load only. Later loads give the list a new
		// adapter over the reloaded threads.
		if (adapter == null) {
			adapter = new UnThreadAdapter(this, mService, threads);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new OnItemClickListenerListViewItem());
		} else {
			adapter = new UnThreadAdapter(this, mService, threads);
			listView.setAdapter(adapter);
		}
	}

	@Override
	public int MenuId() {
		if ( SBTConstants.ADVANCED_MODE )
			return R.menu.main_actions_advanced;
		return R.menu.main_actions;
	}
	
	@Override
	public void screenInitialized() {
		
	}
	
	@Override
	public void receivedMsgFromBTService(String msgStr) {
		
	}
	
	@Override
	public void onSyncFromWebFinished() {
		
	}
	
	public class OnItemClickListenerListViewItem implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
			Intent intent = new Intent(mService, SMSDetailScreen.class);
			
			intent.putExtra("id_Type", 0);
			// The list type is passed as an ordinal, and the adapter's row id is sent under
			// id_Name.
			intent.putExtra("id_unType", curType.ordinal());
			
			intent.putExtra("id_Name", id);
			intent.putExtra("id_ContactId", ((SMSThread)parent.getItemAtPosition(position)).getContactsIds());			
			intent.putExtra("id_Number", ((SMSThread)parent.getItemAtPosition(position)).getRecipients());
			startActivity(intent);
		}
	}

	@Override
	public void onAlarm(int alarmId, String schedName) {
		
	}
}
