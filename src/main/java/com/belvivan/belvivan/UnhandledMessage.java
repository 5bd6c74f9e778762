/*
 * Shows one sender's unhandled texts as a list of checkable rows and lets the user drop the
 * checked ones; the texts are read back from the cache under the name given in the starting
 * Intent. $define loads the messages and wires the buttons, onResume binds CoreService, and
 * serviceBound loads responder names and calls refresh to draw the rows. Check boxes add to or
 * remove from selectedMessages by row index. After confirmation, Ignore drops each selected
 * message through the service, removes it from messages and redraws.
 */
package com.belvivan.belvivan;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.sms.IncomingSMS;
import com.belvivan.belvivan.util.TinyDB;
import com.belvivan.belvivan.view.BizNote;

import java.util.ArrayList;
import java.util.Calendar;

/**
 *  Display a list of unhandled messages to the user.
 */
public class UnhandledMessage extends BaseForm
{
	/**
	 * Intent extra key under which the cache name of the message list is passed.
	 */
	public static final String TEMP_FILE_NAME = "TemporarySMSFileName";
	
	private LinearLayout msgContainer;
	private Button assign;
	private Button ignore;
	
	private ArrayList<IncomingSMS> messages;
	/**
	 * Messages the user has checked; refresh empties it because the rebuilt rows start unchecked.
	 */
	private ArrayList<IncomingSMS> selectedMessages = new ArrayList<IncomingSMS>();
	private ArrayList<String> responderList;
	
	@Override
	protected void $define()
	{
		setContentView(R.layout.unhandled_message);
		
		// Loads messages before any row is drawn, so refresh later always has a list, possibly an
		// empty one.
		getInfo();
		
		msgContainer = (LinearLayout)findViewById(R.id.msgContainer);
		assign = (Button)findViewById(R.id.assign);
		assign.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				
			}
		});
		
		ignore = (Button)findViewById(R.id.ignore);
		ignore.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new BizNote(UnhandledMessage.this).ShowDialog
				(
					"Are you sure you want to ignore the selected messages?",
					null,
					new BizNote.NoteButtonListener()
					{
						public void buttonClicked(String button)
						{
							// Only the Ignore button acts; Cancel leaves the messages as they
							// were.
							if(button.equals("Ignore"))
							{
								int size = selectedMessages.size();
								for(int i = 0; i < size; i++)
								{
									// Each selected message is dropped in the service and taken
									// out of the local list, so the redraw below no longer shows
									// it.
									mService.dropUnhandledMessage(selectedMessages.get(i));
									messages.remove(selectedMessages.get(i));
								}
								
								// Redrawing also renumbers the rows, keeping each MessageChecked
								// index in step with the shortened messages list.
								refresh();
							}
						}
					}, 
					new String[]{"Ignore", "Cancel"}
				);
			}
		});
	}
	
	private void getInfo()
	{
		Intent i = getIntent();
		String fPath = i.getStringExtra(TEMP_FILE_NAME);
		
		try
		{
			// If the read throws, the catch below falls back to an empty list, so the screen shows
			// no rows instead of failing.
			messages = (ArrayList<IncomingSMS>)TinyDB.GetValueFromCache(this, fPath, null);
		}catch(Exception e){
			e.printStackTrace();
			
			// did not retreive messages.  just create a blank list
			messages = new ArrayList<IncomingSMS>();
		}
	}

	private void refresh()
	{
		msgContainer.removeAllViews();
		selectedMessages.clear();
		int total = messages.size();
		for(int i = 0; i < total; i++)
		{
			IncomingSMS msg = messages.get(i);
			
			View singleMessage = inflateLayout(R.layout.single_message);
			((TextView)singleMessage.findViewById(R.id.text)).setText(msg.getMessage());
			((TextView)singleMessage.findViewById(R.id.time)).setText(getTimeString(this, msg.getTimeReceived()));
			((CheckBox)singleMessage.findViewById(R.id.check)).setOnCheckedChangeListener(new MessageChecked(i));
			
			msgContainer.addView(singleMessage);
		}
	}
	
	/**
	 * Ties a check box to a position in messages; it stays valid only until the next refresh,
	 * which rebuilds the rows with fresh indices.
	 */
	private class MessageChecked implements CompoundButton.OnCheckedChangeListener
	{
		private final int index;
		public MessageChecked(int i)
		{
			index = i;
		}
		
		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked)
		{
			IncomingSMS msg = messages.get(index);
			
			if(checked)
			{
				// The contains checks keep each message in the selection at most once, even if the
				// callback reports the same state twice.
				if(!selectedMessages.contains(msg))
				{
					selectedMessages.add(msg);
				}
			}else{
				if(selectedMessages.contains(msg))
				{
					selectedMessages.remove(msg);
				}
			}
		}
		
	}
	
	/**
	 * Formats a receipt time as a time of day when it falls on today's calendar date, and
	 * otherwise as a date, both in the device's locale formats.
	 */
	private static String getTimeString(Context ctx, long millis)
	{
		Calendar now = Calendar.getInstance();
		Calendar msgTimeReceived = Calendar.getInstance();
		msgTimeReceived.setTimeInMillis(millis);
		
		int today = now.get(Calendar.DAY_OF_MONTH);
		int nowMonth = now.get(Calendar.MONTH);
		
		int messageReceivedDate = msgTimeReceived.get(Calendar.DAY_OF_MONTH);
		int messageReceivedMonth = msgTimeReceived.get(Calendar.MONTH);
		
		// Day, month and year must all match; e.g. the 5th of March last year matches day and
		// month but not year, so it shows as a date.
		if((today == messageReceivedDate) && (nowMonth == messageReceivedMonth)
				&& (now.get(Calendar.YEAR) == msgTimeReceived.get(Calendar.YEAR)))
		{	
			// this messages was sent today.  display the time sent instead of the date
			final java.text.DateFormat format = DateFormat.getTimeFormat(ctx);
			return format.format(millis);
		}else{
			final java.text.DateFormat format = DateFormat.getDateFormat(ctx);
			return format.format(millis);
		}
	}
	
	/**
	 * Builds the responder names: three fixed entries first, then each name in cLogs, then each
	 * name in oLogs, in list order.
	 */
	private static ArrayList<String> getResponderNames(ArrayList<AutoReply> cLogs, ArrayList<AutoReply> oLogs)
	{
		ArrayList<String> names = new ArrayList<String>();
		
		names.add("New Contacts");
		names.add("Second Response");
		names.add("Third Response");
		
		int size = cLogs.size();
		for(int i = 0; i < size; i++)
		{
			names.add(cLogs.get(i).getName());
		}
		
		size = oLogs.size();
		for(int i = 0; i < size; i++)
		{
			names.add(oLogs.get(i).getName());
		}
			
		return names;
	}

	@Override
	public void onAlarm(int id, String data)
	{
		
	}

	@Override
	public void receivedMsgFromBTService(String msg)
	{
		
	}
	
	@Override
	public void serviceBound()
	{
		loadAndDrawScreen();
	}

	@Override
	public void serviceUnBound()
	{
		
	}

	@Override
	public int MenuId()
	{
		return R.menu.main_actions;
	}

	@Override
	public void screenInitialized()
	{
		
	}

	@Override
	public void onResume()
	{
		super.onResume();
		BindToService(CoreService.class);
	}

	@Override
	public void onSyncFromWebFinished()
	{
		
	}

	private void loadAndDrawScreen()
	{
		// Needs the bound service for its database, so it runs from serviceBound and not from
		// $define; custom replies come before standard ones.
		responderList = getResponderNames(
				ReplyUtil.getInstance().getAutoReplies(mService.getMainDb(), AutoReply.CUSTOM),
				ReplyUtil.getInstance().getAutoReplies(mService.getMainDb(), AutoReply.STANDARD));
		
		refresh();
	}
}
