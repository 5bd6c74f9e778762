/*
 * Finds opt-out replies in two ways. The timer event only flags the incoming queue for opt-out
 * checking and turns incoming processing on when texts are waiting. The scan methods walk stored
 * SMS, unsubscribe each sender whose text matches a landline opt-out or the auto-reply matcher,
 * and add that sender to the don't-add list. UpdateHandler.running is true for the length of a
 * scan, and progress text goes to dialog, when one is set, on the main thread.
 */
package com.belvivan.belvivan.handlers;

import android.os.Handler;
import android.os.Looper;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.collect.TwinList;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.receivers.SentReceiver;
import com.belvivan.belvivan.sms.Msg;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizProgressDialog;
import com.belvivan.framework.Convert;
import com.belvivan.framework.ThreadTimer;

import java.util.ArrayList;

public class OptOutScanner extends BaseHandler{

	private BizProgressDialog dialog = null;
	
	public OptOutScanner(CoreService service) {
		super(service);
	}
	
	public void setDialog(BizProgressDialog dialog)
	{
		this.dialog = dialog;
	}
	
	@Override
	public void dispatchTimerEvent()
	{
		synchronized (IncomingHandler.incomingQueue) {
			if (IncomingHandler.incomingQueue!=null) {
				if (dialog!=null && service!=null)
					service.post(new Runnable() {
						@Override
						public void run() {
							if (dialog!=null)
								dialog.setMessage("Checking the incoming queue for opt outs...");
						}
					});
	
				// This is set on every tick whenever the queue exists, even when it is empty; only
				// a non-empty queue also forces incoming processing on.
				IncomingHandler.checkOptOuts = true; // Let the incoming receiver know we should check for opt out text
				if (IncomingHandler.incomingQueue.size()>0) {
					//If we have text coming in, make sure incoming processing is enabled
					if(!getService().isIncomingEnabled())
						getService().EnableIncoming(true);
				}
			}
		}
	}
	
	@Override
	public int getType() {
		return 0x1121;
	}

	/**
	 * For each (number, text) pair in the phone's SMS thread, checkLandLineOptOut is tried first,
	 * and a non-empty result is the number to unsubscribe and counts toward removedContacts. Only
	 * when it is empty does the matcher decide: "unsubscribe" passes true to Unsubscribe and
	 * "unsubscribe_confirm" passes false, and neither is counted. Any exception ends the scan with
	 * a label plus the exception message, and running is still cleared.
	 */
	private void scanThread(){
		try{
			UpdateHandler.running = true;
			if(dialog != null){
				Runnable setMessageRunnable = new Runnable(){
					@Override
					public void run(){
						dialog.setMessage("Scanning phone's SMS thread for opt outs...");
					}
				};

				postonMainThread(setMessageRunnable);
			}

			TwinList<String, String> allSMS = SMSUtil.getAllSMSThreadMessages(getService());
			int size = allSMS.size();
			int removedContacts = 0;
			for (int x=0; x<size; x++) {
				String number = Util.stripNumber(allSMS.getFirst(x));
				String message = allSMS.getSecond(x);
				
				String response = IncomingHandler.checkLandLineOptOut(message, number, service.getResources(), isForceOne());
				// The sensitivity is read again for each message and defaults to "80" when unset.
				int optinoutsens = Convert.toInt(getService().getStorage().getString(getService().getString(R.string.key_optout_sensitivity), "80"));
				String HashMapResp = IncomingHandler.getHashMapResponseExternal(message, getService(), IncomingHandler.getLengths(ReplyUtil.getInstance().getAutoReplies(getService().getMainDb(), AutoReply.STANDARD)), 
									 optinoutsens);
				
				if (!response.equals("")) {
					removedContacts++;
					service.Unsubscribe(response, message, -1L, true);
					service.addToDontAddList(response);
				} else if (HashMapResp.equals("unsubscribe")) {
					service.Unsubscribe(number, message, -1L, true);
					service.addToDontAddList(number);
				} else if (HashMapResp.equals("unsubscribe_confirm")) {
					service.Unsubscribe(number, message, -1L, false);
					service.addToDontAddList(number);
				}
					
				// Pauses 50 ms after every fifth message (x = 5, 10, 15...), never at x = 0, so
				// 100 messages add 19 pauses, close to one second.
				if (x!=0 && x%5==0) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {}
				}
			}
			
			service.manualLog(removedContacts + " contacts removed from SMS thread due to opt-ing out.\n\n");
		} catch (Exception e){
			service.sendLabelText("[Opt-Out Scanner] Sorry, this device won't allow us to scan your incoming SMS thread. :(");
			service.sendLabelText(e.getMessage());
		}
		UpdateHandler.running = false;
	}
	
	/**
	 * Runs the full-thread scan on a one-time background thread; scanSMSThreadForOptOutsNoThread
	 * runs the same scan on the caller's thread.
	 */
	public void scanSMSThreadForOptOuts()
	{
		ThreadTimer.runOneTimeThread(new Runnable() {
			@Override
			public void run() {
				scanThread();
			}
		});
	}
	
	public void scanSMSThreadForOptOutsNoThread(){
		scanThread();
	}
	
	/**
	 * Scans only what getAllUnHandledMessages returns, and only when optout is true; with optout
	 * false the list stays empty and no one is unsubscribed. When optin is true, manualOptInCheck
	 * runs afterwards.
	 */
	public void scanSMSThreadForOptOuts(final boolean optin, final boolean optout)
	{
		ThreadTimer.runOneTimeThread(new Runnable() {
			@Override
			public void run() {
				try {
					UpdateHandler.running = true;
					if (dialog!=null)
						postonMainThread(new Runnable() {
							@Override
							public void run() {
								dialog.setMessage("Scanning phone's SMS thread for opt outs...");
							}
						});
					
					ArrayList<Msg> unhandled = new ArrayList<Msg>();
					
					if (optout)
						unhandled = SMSUtil.getInstance().getAllUnHandledMessages(service);

					int size = unhandled.size();
					
					if(optout){
						int removedContacts = 0;
						for (int x=0; x<size; x++) {
							String message = unhandled.get(x).getMessage();
							String result = IncomingHandler.checkLandLineOptOut(message, Util.stripNumber(unhandled.get(x).getAddress()), 
									service.getResources(), isForceOne());
							
							int optinoutsens = Convert.toInt(getService().getStorage().getString(getService().getString(R.string.key_optout_sensitivity), "80"));
							String HashMapResp = IncomingHandler.getHashMapResponseExternal(message, getService(), IncomingHandler.getLengths(ReplyUtil.getInstance().getAutoReplies(getService().getMainDb(), AutoReply.STANDARD)), 
												 optinoutsens);
							
							if (!result.equals("")) {
								removedContacts++;
								service.Unsubscribe(result, message, -1L, true);
								service.addToDontAddList(result);
							} else if (HashMapResp.equals("unsubscribe")) {
								// Matcher hits unsubscribe the message's own stripped address,
								// whereas a landline hit uses the number that checkLandLineOptOut
								// returned.
								String number_phone = Util.stripNumber(unhandled.get(x).getAddress());
								service.Unsubscribe(number_phone, message, -1L, true);
								service.addToDontAddList(number_phone);
							} else if (HashMapResp.equals("unsubscribe_confirm")) {
								String number_phone = Util.stripNumber(unhandled.get(x).getAddress());
								service.Unsubscribe(number_phone, message, -1L, false);
								service.addToDontAddList(number_phone);
							}
								
							if (x!=0 && x%5==0) {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {}
							}
						}
						
						service.manualLog(removedContacts + " contacts removed from SMS thread.\n\n");
					}
						
					if (optin) {
						service.post(new Runnable() {
							@Override
							public void run() {
								if (dialog!=null)
									dialog.setMessage("Scanning phone's SMS thread for missed opt ins...");
							}
						});
						
						getService().manualOptInCheck();
					}
					
					// running is cleared on both the normal path and in the catch, so an exception
					// does not leave it set.
					UpdateHandler.running = false;
				} catch (Exception e) {
					service.sendLabelText("[Opt-Out Scanner] Sorry, this device won't allow us to scan your incoming SMS thread. :(");
					UpdateHandler.running = false;
				}
			}
		});
	}
	
	/**
	 * Each call makes a new main-looper Handler, so dialog updates run on the UI thread whichever
	 * thread the scan is on.
	 */
	private void postonMainThread(Runnable run){
		new Handler(Looper.getMainLooper()).post(run);
	}
	@Override
	public void clearDB() {
		
	}

	@Override
	public void closeDB() {
		
	}

	@Override
	public SentReceiver createSentReceiver() {
		return null;
	}
	
}
