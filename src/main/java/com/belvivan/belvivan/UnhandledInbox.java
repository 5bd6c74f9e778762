/*
 * Shows unhandled incoming texts grouped by sender number, one row per sender, and opens
 * UnhandledMessage for a tapped group. Data flows from onResume binding CoreService, to
 * serviceBound, to getMessages filling unhandledMessages from mService, and then to buildUI
 * turning each map entry into a row. A tap writes that sender's list to the cache under a random
 * name and passes only the name in the Intent, so the next screen reads the list back from the
 * cache.
 */
package com.belvivan.belvivan;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.sms.IncomingSMS;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.TinyDB;
import com.belvivan.framework.BTRandom;

import java.util.ArrayList;
import java.util.TreeMap;

public class UnhandledInbox extends BaseForm
{
	private LinearLayout msgContainer;
	/**
	 * Maps each sender number to that sender's messages in service order; the TreeMap keeps rows
	 * sorted by number string.
	 */
	private TreeMap<String, ArrayList<IncomingSMS>> unhandledMessages;
	
	@Override
	protected void $define()
	{
		setContentView(R.layout.unhandled_inbox);
		msgContainer = (LinearLayout)findViewById(R.id.msgContainer);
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
		// Runs only after binding, because getMessages reads mService.
		loadAndDrawScreen();
	}

	@Override
	public void serviceUnBound()
	{
		
	}

	@Override
	public int MenuId()
	{
		if(SBTConstants.ADVANCED_MODE){
			return R.menu.main_actions_advanced;
		}else{
			return R.menu.main_actions;
		}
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
		getMessages();
		
		buildUI();
	}
	
	private void buildUI()
	{
		// Clears old rows so a rebind redraws the list instead of appending duplicates.
		msgContainer.removeAllViews();
		
		for(final String address : unhandledMessages.keySet())
		{
			final ArrayList<IncomingSMS> msgs = unhandledMessages.get(address);
			
			View v = inflateLayout(R.layout.inbox_message);
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					// An 8-character random name keys the cached list; the Intent carries only
					// this name, not the messages themselves.
					String fName = BTRandom.RndString(8, null);
					// store message information to temp location.
					TinyDB.StoreValueToCache(UnhandledInbox.this, fName, msgs);
					Intent i = new Intent(UnhandledInbox.this, UnhandledMessage.class);
					i.putExtra(UnhandledMessage.TEMP_FILE_NAME, fName);
					startActivity(i);
				}
			});
			
			TextView count = (TextView)v.findViewById(R.id.count);
			TextView addr = (TextView)v.findViewById(R.id.address);
			TextView msg = (TextView)v.findViewById(R.id.message);
			
			ImageView contactImage = (ImageView)v.findViewById(R.id.contactImage);
			contactImage.setImageResource(R.drawable.ic_launcher);
			
			// The count badge is made visible only for two or more messages; e.g. three texts from
			// one number show 3, and a single text shows no count.
			if(msgs.size() > 1)
			{
				count.setVisibility(View.VISIBLE);
				count.setText(String.valueOf(msgs.size()));
			}
			addr.setText(address);
			// The preview text is the group's first message, the earliest in the service's list
			// order for that number.
			msg.setText(msgs.get(0).getMessage());
			msgContainer.addView(v);
		}
	}
	
	private void getMessages()
	{
		// gather all of the unhandled messages
		final ArrayList<IncomingSMS> all = mService.getUnhandledIncomingMessages();
		int total = all.size();
		
		unhandledMessages = new TreeMap<String, ArrayList<IncomingSMS>>();
		
		// E.g. messages from A, B, A become A mapped to the first and third messages, and B mapped
		// to the second.
		for(int i = 0; i < total; i++)
		{
			final String num = all.get(i).getNumber();
			ArrayList<IncomingSMS> sameNodes;
			if(!unhandledMessages.containsKey(num))
			{
				sameNodes = new ArrayList<IncomingSMS>();
			}else{
				sameNodes = unhandledMessages.get(num);
			}
			sameNodes.add(all.get(i));
			
			unhandledMessages.put(num, sameNodes);
		}
	}
}
