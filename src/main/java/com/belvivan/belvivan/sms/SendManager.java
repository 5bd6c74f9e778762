/*
 * Routes outgoing SMS through numbered extension packages and keeps a per-extension total of sent
 * parts in a shared preferences file. refreshInstallList fills a static array marking which of
 * extension packages 1 to 20 are installed, and useExtension moves curExt to the next installed
 * one, wrapping to 0 and broadcasting each change. sendMessageWithExtension files its callback in
 * queue under a random key and broadcasts a send intent carrying that key. ExtensionReceiver
 * matches the reply broadcast by that key, fires the callback and drops the entry. Replies are
 * only heard between register and unregister.
 */
package com.belvivan.belvivan.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.util.ExtMessageSendResult;
import com.belvivan.belvivan.util.Util;
import com.belvivan.framework.BTRandom;

import java.util.HashMap;
import java.util.Map;

public class SendManager {
	private final CoreService service;
	/**
	 * Maps each confirmation token to its pending callback; an entry leaves only when a reply
	 * carrying its token arrives.
	 */
	private Map<String, ExtMessageSendResult> queue = new HashMap<>();

	private ExtensionReceiver extReceiver = new ExtensionReceiver();
	private ExtensionRefresh refreshReceiver = new ExtensionRefresh();
	private SharedPreferences prefs;

	/**
	 * Slot i is true when package "com.melvevo.extension"+i is installed; slot 0 is never written,
	 * so it stays false. Being static, it is shared by every instance.
	 */
	private static boolean[] extInstalled = new boolean[21];
	/**
	 * Static, so count reads and writes from any instance share one lock.
	 */
	private static final Object dataLock = new Object();
	/**
	 * Starts at -1; 0 means no extension is selected.
	 */
	private int curExt = -1;

	public SendManager(CoreService service){
		this.service = service;
		this.prefs = service.getSharedPreferences("SendMgr.db", 0);
	}

	/**
	 * Returns true when at least one of extensions 1 to 20 is installed; the refresh broadcast
	 * also lands here.
	 */
	public boolean refreshInstallList(){
		extInstalled = loadExtsions(service.getPackageManager(), extInstalled);
		return anyInstalled(extInstalled);
	}

	private static boolean anyInstalled(boolean[] exts){
		for (boolean b : exts) {
			if(b)
				return true;
		}
		return false;
	}

	/**
	 * Adds rather than overwrites: stored 5 plus sent 3 commits 8. The lock keeps the read, add
	 * and write from interleaving with other locked calls.
	 */
	private static void saveVals(SharedPreferences prefs, int sent, int ext){
		synchronized (dataLock) {
			String preference = "TotalSentExtension" + ext;
			int cur = prefs.getInt(preference, 0);
			cur += sent;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(preference, cur);
			editor.commit();
		}
	}

	private boolean[] loadExtsions(PackageManager pm, boolean[] output){
		for(int i=1; i<21; i++)
			output[i] = Util.isPackageInstalled(pm, "com.melvevo.extension" + i);
		return output;
	}
	
	/**
	 * Replaces the stored total outright, unlike saveVals.
	 */
	public void setSentCount(int extension, int count){
		String preference = "TotalSentExtension" + extension;
		synchronized (dataLock) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(preference, count);
			editor.commit();
		}
	}
	
	public int getSentCount(int extension){
		String preference = "TotalSentExtension" + extension;
		synchronized (dataLock) {
			return prefs.getInt(preference, 0);
		}
	}

	/**
	 * Picks the next installed extension after curExt, or 0 if none remains above it. From 2, with
	 * 3 missing and 4 installed, it lands on 4; from 20 it wraps to 0. It broadcasts every time,
	 * even when the value is unchanged, and returns false only for 0.
	 */
	public boolean useExtension(){
		int next = curExt + 1;
		if (next == 21){
			curExt = 0;
		}else if (next == 0){
			curExt = next;
		}else if (!extInstalled[next]){
			boolean going = true;
			while (going){
				next++;
				if (next > 20){
					curExt = 0;
					going = false;
				}else if (!extInstalled[next]){
					continue;
				}else{
					curExt = next;
					going = false;
				}
			}
		}else{
			curExt = next;
		}

		sendCurrentExtensionBroadcast();
		return curExt == 0 ? false : true;
	}

	public void setCurrentExtension(int extension){
		curExt = extension;
		sendCurrentExtensionBroadcast();
	}

	public int sendMessageWithExtension(final String number, final String message, final long[] smsIds,
			final boolean includePlus, final boolean includeOne, final ExtMessageSendResult callback){
		// Captured so the sent parts are credited to the extension that was active at send time,
		// even if curExt moves before the reply.
		final int ext = curExt;
		String confirm_id = "";
		// A number on the internal black list is never queued or broadcast; it is reported sent
		// with one part at once, and its count is never saved.
		if (!Util.isInInternalBlackList(number))
			confirm_id = add(new ExtMessageSendResult() {
				@Override
				public void onMessageSent(String phoneNumber, String message, int numParts) {
					// Only successes add to the total; failures are passed on without counting.
					saveVals(prefs, numParts, ext);
					callback.onMessageSent(phoneNumber, message, numParts);
				}

				@Override
				public void onMessageFailed(String phoneNumber, String message) {
					callback.onMessageFailed(phoneNumber, message);
				}
			});
		if (!Util.isInInternalBlackList(number)) {
			Intent sendIntent = getSendIntent(service, number, message, confirm_id, curExt,
					includePlus, includeOne, smsIds);
			// Delivered only to receivers holding that permission.
			service.sendBroadcast(sendIntent, "com.melvevo.extension.access");
		}
		else
			callback.onMessageSent(number, message, 1);
		return curExt;
	}

	private void sendCurrentExtensionBroadcast(){
		Intent intent = new Intent("com.melvevo.telrara.extension.change");
		intent.putExtra("number", curExt);
		service.sendBroadcast(intent);
	}

	/**
	 * The "number" extra carries the extension index and "phone_number" the recipient; the flag
	 * lets the broadcast reach packages in the stopped state.
	 */
	private static Intent getSendIntent(Context context, String number, String message,
			String confirm_id, int extension, boolean includePlus, boolean includeOne, long[] smsIds){
		Intent intent = new Intent("com.melvevo.extension.send_sms");
		intent.putExtra("number", extension);
		intent.putExtra("phone_number", number);
		intent.putExtra("message", message);
		intent.putExtra("message_key", confirm_id);
		intent.putExtra("add_plus", includePlus);
		intent.putExtra("add_one", includeOne);
		intent.putExtra("SMSIdOfSendingMsg", smsIds);
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		return intent;
	}

	/**
	 * The returned 8-character key is what the reply must echo back as "message_key".
	 */
	private String add(ExtMessageSendResult result){
		String confirm = BTRandom.RndString(8, null);

		queue.put(confirm, result);
		return confirm;
	}

	//receives notifications of completed extension messages
	private class ExtensionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String phNum = intent.getStringExtra("phone_number");
			String message = intent.getStringExtra("message");
			String confirmationToken = intent.getStringExtra("message_key");
			// A reply that leaves out these extras counts as one part, sent successfully.
			int numParts = intent.getIntExtra("message_parts", 1);
			boolean sendFailed = intent.getBooleanExtra("send_failed", false);

			ExtMessageSendResult result = queue.get(confirmationToken);
			if(result != null){
				if(sendFailed)
					result.onMessageFailed(phNum, message);
				else
					result.onMessageSent(phNum, message, numParts);
				// Removed after the callback, so each token fires at most once and a repeated
				// reply only logs the error below.
				queue.remove(confirmationToken);
			}else{
				Log.e("Extension Receiver", "Extension confirmation received, but message not found in the queue!");
			}
		}
	}

	private class ExtensionRefresh extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshInstallList();
		}
	}

	/**
	 * Both receivers are bound to the service context; replies sent before this call go unheard.
	 */
	public void register(){
		IntentFilter sendResult = new IntentFilter("com.melvevo.telrara.extension.message_sent");
		service.registerReceiver(extReceiver, sendResult);

		IntentFilter refresh = new IntentFilter("com.melvevo.telrara.extension.refresh");
		service.registerReceiver(refreshReceiver, refresh);
	}

	/**
	 * Android throws IllegalArgumentException for a receiver that isn't registered, so call this
	 * only after register.
	 */
	public void unregister(){
		service.unregisterReceiver(extReceiver);
		service.unregisterReceiver(refreshReceiver);
	}
}
