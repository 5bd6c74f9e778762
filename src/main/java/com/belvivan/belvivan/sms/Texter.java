/*
 * Sends and receives text messages for the app. Outgoing texts go through a Sender chosen from
 * shared preferences, either a Twilio-backed sender or the SIM through SmsManager. Alternatively,
 * a Google Voice form is posted from a background task after an OAuth token and a page token are
 * fetched. A private broadcast receiver turns send-result broadcasts into callbacks on the sent
 * listener or the message listener. Incoming SMS broadcasts are joined into one lowercased text
 * and counted per sender and text in a shared, bounded map, which can hold back or blacklist
 * repeats; the text then goes to the listener of the most recently built Texter, or is stored in
 * the inbox with a notification.
 */
package com.belvivan.belvivan.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.data.BlackList;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactUtil;
import com.belvivan.belvivan.receivers.BTSMSReceiver;
import com.belvivan.belvivan.sendpath.Sender;
import com.belvivan.belvivan.sendpath.SimSender;
import com.belvivan.belvivan.sendpath.TwilioSender;
import com.belvivan.belvivan.sql.SQLFactory;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.IdenticalMsg;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.framework.BTForm;
import com.belvivan.framework.BTService;
import com.belvivan.framework.IActivityLifeCycleListener;
import com.belvivan.framework.IServiceLifeCycleListener;
import com.belvivan.framework.MessageListener;
import com.belvivan.framework.OAuth2Helper;
import com.belvivan.framework.ThreadTimer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static state is shared by all instances and by the static receiver path: the receiving switch,
 * the service, the auth token, the repeat map and the last constructed Texter.
 */
public class Texter implements IActivityLifeCycleListener, IServiceLifeCycleListener
{

	/**
	 * Action of the broadcast that MsgReceiver listens for; the result code attached to that
	 * broadcast decides between success and a failure reason.
	 */
	private final static String TXT_INTENT = "com.xiledsystems.AlternateJavaBridgelib.TexterIntent";
	/**
	 * Extra keys read from that broadcast for the recipient number and the message text.
	 */
	public static final String SENT_NMBR = "Texter.SentNumber";
	public static final String SENT_MSG = "Texter.SentMessage";
	/**
	 * Static, so one switch covers every Texter and the static MessageReceived path; each new
	 * Texter turns it back on.
	 */
	private static boolean receivingEnabled;
	private final Context context;
	private MsgReceiver msgReceiver = new MsgReceiver();
	private SmsManager manager;
	private MessageListener mListener;
	/**
	 * Static so the static SMSReceiver can reach the main database and service actions; it stays
	 * null until setCoreService is called, and the send paths pass it on as it stands.
	 */
	private static CoreService mService;
	private GoogleVoiceUtil gvHelper;
	private BTForm oauthForm;
	private MsgSentListener sendListener;
	public static final String GV_SMS_RECEIVED = "com.google.android.apps.googlevoice.SMS_RECEIVED";
	public static final String GV_INTENT_FILTER = "com.google.android.apps.googlevoice.SMS_RECEIVED";
	public static final String GV_PACKAGE_NAME = "com.google.android.apps.googlevoice";
	/**
	 * Home page fetched to read the _rnr_se token; the next constant is the form endpoint that
	 * texts are posted to.
	 */
	private static final String GV_URL = "https://www.google.com/voice/b/0";
	private static final String GV_SMS_SEND_URL = "https://www.google.com/voice/b/0/sms/send/";
	/**
	 * Service name passed to OAuth2Helper when asking for a token.
	 */
	private static final String GV_SERVICE = "grandcentral";
	/**
	 * Used only as the connect timeout in sendGvSms.
	 */
	private static final int SERVER_TIMEOUT_MS = 30000;
	private static final String UTF8 = "UTF-8";
	/**
	 * Browser user agent string sent on every Google Voice request.
	 */
	private static final String USER_AGENT =
	      "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 " +
	      "(KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13";
	
	private Sender sendHandler;
	/**
	 * Token shared by GetAuthorization and AsyncSendMessage; a null or empty value makes the next
	 * background send request a fresh one.
	 */
	private static String authToken;
	
	/**
	 * Upper bound on tracked sender-and-text keys; it is public and static, so a change applies
	 * from the map's next insertion.
	 */
	public static int maxSize = 10000;
	
	/**
	 * Keyed by the lowercased full text followed by the sender number, e.g. "hello" from +15550001
	 * gives "hello+15550001". Being an insertion-ordered LinkedHashMap, once a put makes the size
	 * exceed maxSize the earliest inserted key is dropped; putting an existing key again does not
	 * move it.
	 */
	public static LinkedHashMap<String, IdenticalMsg> identicalLinkedHashmap = new LinkedHashMap<String,IdenticalMsg>() {
	    @Override
	    protected boolean removeEldestEntry(Map.Entry eldest) {
	        return size() > maxSize; 
	    }
	};
	
	   /**
	    * Callback for send results; when set, it receives them instead of the MessageListener.
	    */
	   public interface MsgSentListener
	    {
	    	public void onMessageSent(String number, String message);
	    	public void onMessageSendFail(String number, String msg, String error);
	    }
	
	/**
	 * Registers MsgReceiver on the given context, so unregister must be called before that context
	 * goes away. Also stores this instance as the static one that MessageReceived forwards to, so
	 * the latest constructed Texter wins.
	 */
	public Texter(final Context ctxt)
	{
		context = ctxt;
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		filter.setPriority(1000);
		Texter.receivingEnabled = true;
		
		// Try to register it as a life cycle listener.
		// If not, proceed anyway.
		if (ctxt instanceof BTForm)
		{
			((BTForm)ctxt).registerLifeCycleListener(this);
		}
		else if (ctxt instanceof BTService)
		{
			((BTService)ctxt).registerLifeCycleListener(this);
		}
		ctxt.registerReceiver(msgReceiver, new IntentFilter(TXT_INTENT));
		manager = SmsManager.getDefault();
		// MessageReceived reads this instance's listener; without any Texter constructed, that
		// static path has no instance to use.
		mTexter = this;
	}
	
	public void setMessageListener(MessageListener listener)
	{
		mListener = listener;
	}
	
	
	/**
	 * Reads the preferences on every call. With the Twilio option on, an existing TwilioSender is
	 * kept (any other sender is replaced) and its auth token, SID and caller id are reloaded, each
	 * defaulting to an empty string. Otherwise the SIM option is written back as on, and a new
	 * SimSender bound to the default SmsManager is created on each call.
	 */
	public Sender getSendHandler()
	{
		boolean isSIM = context.getSharedPreferences("AB_Prefs", 0).getBoolean(context.getString(R.string.key_phone_opts_simcard), false);
		if (context.getSharedPreferences("AB_Prefs", 0).getBoolean(context.getString(R.string.key_phone_opts_twilio), false))
		{
			if (context.getSharedPreferences("AB_Prefs", 0).getBoolean(context.getString(R.string.key_phone_opts_twilio), false))
			{
				if (sendHandler != null)
				{
					if (!(sendHandler instanceof TwilioSender))
					{
						sendHandler = new TwilioSender();
					}
				}
				else
				{
					sendHandler = new TwilioSender();
				}
				((TwilioSender)sendHandler).setTwilioAuth(context.getSharedPreferences(
	                    "AB_Prefs", 0).getString(
	                    context.getString(R.string.key_phone_opts_twilio_auth), ""));
				((TwilioSender)sendHandler).setTwilioSID(context.getSharedPreferences(
	                    "AB_Prefs", 0).getString(
	                    context.getString(R.string.key_phone_opts_twilio_sid), ""));
				((TwilioSender)sendHandler).setTwilioVirtualPhone(context.getSharedPreferences(
	                    "AB_Prefs", 0).getString(
	                    context.getString(R.string.key_phone_opts_twilio_callerid), ""));
			}
			else
			{
				sendHandler = new SimSender();
				manager = SmsManager.getDefault();
				((SimSender)sendHandler).setManager(manager);
				context.getSharedPreferences(
	                    "AB_Prefs", 0).edit().putBoolean(context.getString(R.string.key_phone_opts_simcard), true).commit();
			}
		}
		else
		{
			// Persists the SIM choice so that isSimConfigured sees the preference as on.
			context.getSharedPreferences(
                    "AB_Prefs", 0).edit().putBoolean(context.getString(R.string.key_phone_opts_simcard), true).commit();
			sendHandler = new SimSender();
			manager = SmsManager.getDefault();
			((SimSender)sendHandler).setManager(manager);
		}
		return sendHandler;
	}
	
	/**
	 * True only when the SIM preference is on and the current sender is a SimSender; before
	 * getSendHandler or setSendHandler runs, the sender is null and this returns false.
	 */
	public boolean isSimConfigured()
	{
		boolean usePref = context.getSharedPreferences("AB_Prefs", 0).getBoolean(context.getString(R.string.key_phone_opts_simcard), false);
		boolean sendHandlerRight = sendHandler instanceof SimSender;
		return usePref && sendHandlerRight;
	}
	
	/**
	 * Reports only the Twilio preference, not whether a TwilioSender has been built.
	 */
	public boolean isVNConfigured()
	{
		return context.getSharedPreferences("AB_Prefs", 0).getBoolean(context.getString(R.string.key_phone_opts_twilio), false);
	}
	
	/**
	 * The next getSendHandler call replaces this sender with one chosen from preferences, unless
	 * the Twilio option is on and this sender is already a TwilioSender.
	 */
	public void setSendHandler(Sender sender)
	{
		sendHandler = sender;
	}
	
	public void setCoreService(CoreService service)
	{
		mService = service;
	}
	
	public CoreService getService()
	{
		return mService;
	}
	
	/**
	 * Setter and getter for the static switch; turning it off makes MessageReceived fall through
	 * to the default-receiver check.
	 */
	public void ReceivingEnabled(boolean enabled)
	{
		Texter.receivingEnabled = enabled;
	}
	
	public boolean ReceivingEnabled()
	{
		return Texter.receivingEnabled;
	}
	
	/**
	 * Form handed to OAuth2Helper when a background Google Voice send has no token yet.
	 */
	public void setOauthForm(BTForm form)
	{
		oauthForm = form;
	}
	
	public void unregister()
	{
		context.unregisterReceiver(msgReceiver);
	}
	
	/**
	 * Picks the sender from preferences first, then does a single plain send with the current
	 * service, which may be null.
	 */
	public void SendMessage(String number, String msg)
	{
		getSendHandler().simpleSend(mService, number, msg);
	}
	
	/**
	 * Uses the service-backed posting path when a CoreService is set and the context-based offline
	 * path otherwise; both return the ids from SMSUtil as they come.
	 */
	public long[] postToOutBox(final String number, final String msg, final String threadName, int type, long oneTimeId)
	{
		if (mService != null)
		{
			return SMSUtil.checkToPost(mService, number, msg, threadName, type, oneTimeId);
		}
		else
		{
			return SMSUtil.checkToPostOffline(context, number, msg, threadName, type, oneTimeId);
		}
		
	}
	
	/**
	 * Delegates the whole send to the chosen sender, passing this Texter along with the
	 * number-formatting flags and the outbox thread, type and id.
	 */
	public void SendMultiMessage(final String number, final String msg, boolean addOne, boolean addPlus, final String threadName, int type, long oneTimeId)
	{
		getSendHandler().send(mService, this, number, msg, addOne, addPlus, threadName, type, oneTimeId);
	}
	
	/**
	 * Builds the receipt intent for one part of a send: number, part text, full original text,
	 * part index and count, a string id and the database id. Its action differs from TXT_INTENT,
	 * so the receiver registered in the constructor does not match it.
	 */
	public Intent getSentReceiptIntent(String receivedAt, String currentSending, String origMsg, String uuid, int totalParts, int currentPart, long id)
	{
		Intent intent = new Intent("com.melvevo.telrara.MSG_SENT");
		intent.putExtra("number", receivedAt);
		intent.putExtra("message", currentSending);
		intent.putExtra("origMsg", origMsg);
		intent.putExtra("current_part", currentPart);
		intent.putExtra("total_parts", totalParts);
		intent.putExtra("id", uuid);
		intent.putExtra("db_id", id);
		return intent;
	}
	
	/**
	 * Runs the task on the framework form or service when the context is one; otherwise it runs on
	 * the main thread through a Handler on the main looper.
	 */
	private void post(Runnable run)
	{
		if (context instanceof BTForm)
		{
			((BTForm)context).post(run);
		}
		else if (context instanceof BTService)
		{
			((BTService)context).post(run);
		}
		else
		{
			Handler handl = new Handler(Looper.getMainLooper());
			handl.post(run);
		}
	}
	
	/**
	 * With doInitialize set, the number goes through Util.addPlus first. The AsyncTask is then
	 * created and executed inside the posted Runnable, while the network work runs on its
	 * background thread.
	 */
	public void SendGVMessage(final String number, final String message, boolean doInitialize)
	{
		String numberTemp = number;
		final String numbFormatted;
		if (doInitialize)
		{
			numberTemp = Util.addPlus(number);
		}
		numbFormatted = numberTemp;
		post(new Runnable() 
		{		
			@Override
			public void run() {
				AsyncSendMessage async = new AsyncSendMessage();
				async.execute(numbFormatted, message);	
			}
		});
	}
	
	/**
	 * Fetches a token on a one-off thread and stores it in the static field; a send started before
	 * it finishes finds no token and requests its own in the background.
	 */
	public static void GetAuthorization(final Activity ctxt)
	{
		ThreadTimer.runOneTimeThread(new Runnable(){

			@Override
			public void run() {
				OAuth2Helper helper = new OAuth2Helper();
				authToken = helper.getRefreshedAuthToken(ctxt, GV_SERVICE);
				
			}});
		
	}
	
	/**
	 * Needs both extras. It notifies the sent listener if one is set, or else the message
	 * listener's received callback; without the extras nothing is reported.
	 */
	private void msgReceivedOk(Intent intent)
	{
		// Message was sent, handle properly
		if (intent.hasExtra(SENT_NMBR) && intent.hasExtra(SENT_MSG))
		{
			String number = intent.getStringExtra(SENT_NMBR);
			String msg = intent.getStringExtra(SENT_MSG);
			if (sendListener != null)
			{
				sendListener.onMessageSent(number, msg);
			}
			else if (mListener != null)
			{
				mListener.messageRecieved(number, msg);
			}
		}
	}
	
	/**
	 * Failure is reported even when the extras are missing, with empty number and text; as with
	 * success, the sent listener takes precedence over the message listener.
	 */
	private void msgNotSent(Intent intent, String reason)
	{
		String number = "";
		String msg = "";
		// Message was NOT sent, alert properly.
		if (intent.hasExtra(SENT_NMBR) && intent.hasExtra(SENT_MSG))
		{
			number = intent.getStringExtra(SENT_NMBR);
			msg = intent.getStringExtra(SENT_MSG);
		}
		if (sendListener != null)
		{
			sendListener.onMessageSendFail(number, msg, reason);
		}
		else if (mListener != null)
		{
			mListener.messageFailed(number, msg, reason);
		}
	}
	
	public void setMsgSentListener(MsgSentListener listener)
	{
		sendListener = listener;
	}
	
	/**
	 * Branches on the result code attached to the TXT_INTENT broadcast; codes other than OK and
	 * the four SmsManager errors listed are ignored.
	 */
	private class MsgReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			int resultCode = getResultCode();
			switch (resultCode)
			{
				case Activity.RESULT_OK:
					msgReceivedOk(intent);
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					msgNotSent(intent, "Generic Error.");
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					msgNotSent(intent, "Error: Null PDU.");
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					msgNotSent(intent, "Error: No Service.");
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					msgNotSent(intent, "Error: Radio off.");
					break;
			}
		}
		
	}

	/**
	 * These lifecycle callbacks, received through the form or service registration, take no
	 * action.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		
	}

	@Override
	public void onDestroy()
	{
		
	}

	@Override
	public void onInitialize() 
	{
		
	}

	@Override
	public void onNewIntent(Intent intent) 
	{
	}

	@Override
	public void onPause() 
	{
		
	}

	@Override
	public void onResume()
	{
		
	}

	@Override
	public void onStart() 
	{
		
	}

	@Override
	public void onStartCommand(Intent intent, int flags, int startId) 
	{
		
	}

	@Override
	public void onStop()
	{
		
	}
	
	/**
	 * Sends one Google Voice text off the main thread, taking the number then the text as
	 * parameters and returning the service response or an error string.
	 */
	class AsyncSendMessage extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params) 
		{
			// Stays empty if anything throws, so onPostExecute sees text that does not contain ok.
			String result = "";
			String number = params[0];
			String msg = params[1];
			
			try 
			{
				// Uses the stored token if there is one; otherwise this background thread blocks
				// on OAuth2Helper with the configured form.
				if (authToken == null || authToken.equals(""))
				{
					OAuth2Helper helper = new OAuth2Helper();
					authToken = helper.getRefreshedAuthToken(oauthForm, GV_SERVICE);
				}
				// A helper that failed to initialise is rebuilt, which fetches the home page and
				// the _rnr_se token again during this send.
				if (gvHelper == null || !gvHelper.isInitialized())
				{
					gvHelper = new GoogleVoiceUtil(authToken);			
				}
				// The helper's constructor only logs an IOException, so this flag is the only sign
				// that the page or token fetch failed.
				if (!gvHelper.isInitialized())
				{
					result = "IO Error: unable to create GvHelper";
				}
				else
				{
					result = gvHelper.sendGvSms(number, msg);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}			
			return result;
		}
		
        @Override
        protected void onPostExecute(String result)
        {
                super.onPostExecute(result);
                // Any response containing ok counts as success.
                if (!result.contains("ok"))
                {
                        if (result.contains("IO Error"))
                        {

                        }
                        else
                        {

                        }
                }
        }
	} 
	
	/**
	 * Talks to the Google Voice web pages with a GoogleLogin header. Construction fetches the home
	 * page and pulls the _rnr_se token out of it, and sendGvSms needs that token in each post.
	 */
	class GoogleVoiceUtil
	{
		String authToken;
		private boolean isInitialized;
		/**
		 * isInitialized becomes true only when both the page fetch and the token extraction
		 * succeed.
		 */
		public GoogleVoiceUtil(String authToken)
		{
			this.authToken = authToken;

			try 
			{
				general = getGeneral();
				setRNRSEE();
				isInitialized = true;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		public boolean isInitialized()
		{
			return isInitialized;
		}
		
		/**
		 * Posts a form-encoded body to the send endpoint and returns the whole response with its
		 * lines joined by \n\r, or "IO Error Message not sent" on any IOException. E.g. recipient
		 * +15551234567 and text "hi there" give phoneNumber=%2B15551234567&text=hi+there&_rnr_se=
		 * followed by the encoded token.
		 */
		private String sendGvSms(String recipient, String smsText) {
		    String result = "";
		    try{
		      StringBuffer stringBuffer = new StringBuffer();
		      stringBuffer.append(URLEncoder.encode("phoneNumber", UTF8));
		      stringBuffer.append("=");
		      stringBuffer.append(URLEncoder.encode(recipient, UTF8));
		      stringBuffer.append("&");
		      stringBuffer.append(URLEncoder.encode("text", UTF8));
		      stringBuffer.append("=");
		      stringBuffer.append(URLEncoder.encode(smsText, UTF8));
		      stringBuffer.append("&");
		      stringBuffer.append(URLEncoder.encode("_rnr_se", UTF8));
		      stringBuffer.append("=");
		      stringBuffer.append(URLEncoder.encode(rnrSEE, UTF8));

		      String query = stringBuffer.toString();

		      URL voice = new URL(GV_SMS_SEND_URL);
		      URLConnection c = voice.openConnection();
		      c.setRequestProperty("Authorization", "GoogleLogin auth=" + authToken);
		      c.setRequestProperty("User-agent", USER_AGENT);
		      // Enabling output makes the URL connection send the body as a POST.
		      c.setDoOutput(true);
		      // Only the connect phase is bounded; no read timeout is set.
		      c.setConnectTimeout(SERVER_TIMEOUT_MS);
		      OutputStreamWriter out = null;
		      BufferedReader rd = null;
		      try {
		      out = new OutputStreamWriter(c.getOutputStream());
		      out.write(query);
		      out.flush();
		        rd = new BufferedReader(new InputStreamReader(c.getInputStream()));
		        String line;
		        while((line = rd.readLine()) != null)
		        {
		            result += line + "\n\r";
		        }
		      } finally {
		        if (out != null) try { out.close(); } catch (IOException ignored) {}
		        if (rd != null) rd.close();
		      }
		      // An empty body is turned into an IOException, so the caller gets the IO error
		      // string instead of an empty result.
		      if (result.equals("")) {
		        throw new IOException("No Response Data Received.");
		      }

		    }
		    catch(IOException e){
		      e.printStackTrace();
		      return "IO Error Message not sent";
		    }
		    return result;
		  }
		
		 /**
		   * query the gv homepage to get the _rnr_se token which is required to send
		   * POSTs
		   */
		  String general;
		  String rnrSEE;

		  /**
		   * Returns the home page body as a string, with redirects followed through get.
		   */
		  public String getGeneral() throws IOException {
		    String answer = get(GV_URL);
		    return answer;
		  }

		  /**
		   * fetch the _rnr_se token, which is required in POST messages
		   * 
		   * @throws IOException
		   */
		  private void setRNRSEE() throws IOException {
		    // Needs the page text, then keeps what lies between '_rnr_se': ' and the next ',. E.g.
		    // a page containing '_rnr_se': 'abc', yields abc; a page without the marker throws.
		    if (general == null) {
		      throw new IOException("setRNRSEE(): Answer was null!");
		    }
		    if (general.contains("'_rnr_se': '")) {
		      String rnr = general.split("'_rnr_se': '", 2)[1].split("',", 2)[0];
		      rnrSEE = rnr;

		    } else {
		      throw new IOException("Answer did not contain rnr_se! " + general);
		    }
		  }
		  	/**
		  	 * Shared across the nested get calls that count redirects; it resets to zero when a
		  	 * non-redirect response arrives or when the limit is exceeded.
		  	 */
		  	int redirectCounter;
	  		private final int MAX_REDIRECTS = 5;

		  	/**
		  	 * Fetches a URL and handles redirects by hand: 301, 302, 303 and 307 recurse on the
		  	 * Location header up to MAX_REDIRECTS times. A 200 reads the body, and any other code
		  	 * reads the error stream, so an error page also comes back as text.
		  	 */
		  	String get(String url) throws IOException 
		  	{        
		  		InputStream in=null;
		  		HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
		  		int responsecode = 0;
		  		try
		  		{
		  			c.setRequestProperty("Authorization", "GoogleLogin auth=" + authToken);
		  			c.setRequestProperty("User-agent", USER_AGENT);
		  			// With automatic following off, each hop goes through get again, with the same
		  			// headers and the redirect count.
		  			c.setInstanceFollowRedirects(false);
		  			c.connect();
		  			responsecode = c.getResponseCode();
		  			
		  		}
		  		catch(Exception e)
		  		{
		  			// Any failure while connecting becomes an IOException naming the URL, the
		  			// response message and the code seen so far.
		  			throw new IOException(url+" : "+c.getResponseMessage()+"("+responsecode+") : IO Error.");
		  		}
		  
		  		// Only follow 301 or 302 moved temporarily or similar return codes
		  		if (responsecode == HttpURLConnection.HTTP_OK) 
		  		{
		  			in = c.getInputStream();
		  		} 
		  		else if (
		  				responsecode == HttpURLConnection.HTTP_MOVED_PERM
		  				|| responsecode == HttpURLConnection.HTTP_MOVED_TEMP     
		  				|| responsecode == HttpURLConnection.HTTP_SEE_OTHER
		  				|| responsecode == 307
		  		) 
		  		{
		  			redirectCounter++;
		  			// E.g. the sixth redirect in a row brings the counter to 6, which exceeds 5,
		  			// so it is reset and the call throws.
		  			if (redirectCounter > MAX_REDIRECTS) 
		  			{
		  				redirectCounter=0;
		  				throw new IOException(url+" : "+c.getResponseMessage()+"("+responsecode+") : Too many redirects. exiting.");
		  			}
		  			String newUrl = c.getHeaderField("Location");
		  			if (newUrl == null || newUrl.equals("")) 
		  			{
		  				throw new IOException(url+" : "+c.getResponseMessage()+"("+responsecode+") : Received moved answer but no Location. exiting.");
		  			}        
		  			System.out.println(url+" - "+responsecode+" - new URL: "+newUrl);
		  			return get(newUrl);
		  		} 
		  		else 
		  		{
		  			in = c.getErrorStream();        
		  		}
		  		redirectCounter=0;
		  		// The error stream can be null when the server sent no body, and that case is
		  		// reported as an IOException.
		  		if (in==null) 
		  		{
		  			throw new IOException(url+" : "+c.getResponseMessage()+"("+responsecode+") : InputStream was null : exiting.");
		  		}
		  		try 
		  		{
		  			BufferedReader rd = new BufferedReader(new InputStreamReader(in));
		  			StringBuffer stringBuffer=new StringBuffer();
		  			String line;
		  			while ((line = rd.readLine()) != null) 
		  			{
		  				stringBuffer.append(line + "\n\r");
		  			}
		  			rd.close();
		  			return stringBuffer.toString();
		  		} 
		  		catch (Exception e) 
		  		{
		  			throw new IOException(url+" - "+c.getResponseMessage()+"("+responsecode+") - "+e.getLocalizedMessage());
		  		} 
		  	}
	}
	
	/**
	 * Turns the pdus extra of an SMS broadcast into one SmsMessage per PDU, in the order given. It
	 * returns null when the extra is missing and a zero-length array when the extra is empty.
	 */
	public static SmsMessage[] getMessagesFromIntent(Intent intent) 
	{

	    Object messages[] = (Object[]) intent.getSerializableExtra("pdus");

	    if (messages == null) return null;

	    byte[][] pduObjs = new byte[messages.length][];

	    for (int i = 0; i < messages.length; i++) {
	        pduObjs[i] = (byte[]) messages[i];
	    }

	    byte[][] pdus = new byte[pduObjs.length][];

	    int pduCount = pdus.length;

	    SmsMessage[] msgs = new SmsMessage[pduCount];

	    for (int i = 0; i < pduCount; i++) {

	        pdus[i] = pduObjs[i];

	        msgs[i] = SmsMessage.createFromPdu(pdus[i]);

	    }

	    return msgs;

	}
	
	/**
	 * Static receiver for incoming SMS. It joins all parts into one lowercased text, takes the
	 * sender from the first part, updates the repeat tracker and delivers the text only when it
	 * was not held back.
	 */
	public static class SMSReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        // Retrieve the SMS Message from the notification intent.
	        SmsMessage[] msgArray = getMessagesFromIntent(intent);
	        
	        if (msgArray != null) {
	            // Construct a complete Message string from all the received parts.
	            // One sender, multi-part message, need to concatenate.
	            String fullMessage = "";
	            for (int i = 0; i < msgArray.length; ++i)
	            {
	            	// Make sure each message is not null.
	            	if (msgArray[i] != null) 
	            	{
	            		if (msgArray[i].getMessageBody() != null) 
	            		{
	            			if (msgArray[i].getMessageBody() != null) 
	            			{
		            			fullMessage += msgArray[i].getMessageBody();
	            			}
	            		}
	            	}
	            }
	            // Because of lowercasing, texts that differ only in case count as the same message
	            // for the tracker, and they reach the listener in lowercase.
	            fullMessage = fullMessage.toLowerCase();
	            
	            if (msgArray.length > 0)
            	{
            		SmsMessage msg = msgArray[0];
                    if (msg != null)
                    {
                            String senderNumber = "";
                            try 
                            {
                            		// If reading the address throws a NullPointerException, the
                            		// message is dropped without tracking or delivery.
                            		senderNumber = msg.getOriginatingAddress();
                            		Log.e("SMSReceiver from", senderNumber +"");
				} catch (NullPointerException e) 
				{
					Log.e("SMSReceiver", "Message received, but no originating address was found!");
					return;
				}
                            
                            // Stays true unless one of the tiers below holds the message back.
                            boolean chkForMultiple = true;
                            
                            
                            SqlDb db = null;
                            // A failed database lookup is only logged; with a null database, the
                            // blacklist and contact steps are skipped.
                            try {
								db = mService.getMainDb();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
                            
                            
                            
                            /** Check multiple messages received **/
                           
                            
                            if (identicalLinkedHashmap.size() > 0)
            	            {
                            	
		            	// The tiers below are chosen by how many arrival times are already stored
		            	// for this sender and text. diff is the number of whole minutes since the
		            	// previous arrival, e.g. 4 minutes 59 seconds gives 4.
		            	IdenticalMsg im = identicalLinkedHashmap.get(fullMessage + senderNumber);
		            	if (im != null)
		            	{
		            	//When identicalMsg exists with timestamp in hashmap
		            	long newMessageTime = System.currentTimeMillis();
		            	Long time = Long.valueOf(newMessageTime);
		            	long diff = (newMessageTime - im.sentMsgTimestamp)/60000;
		            	// Exactly five times stored: the new time is recorded. Within five minutes
		            	// the message is held back; otherwise times older than five minutes are
		            	// pruned and the message is delivered.
		            	if (im.msgs.size() == 5)
		            	{
		            		// Five identical messages so far: hold back the next one if it came within five minutes.
		            		im.sentMsgTimestamp = newMessageTime;
		            		List<Long> msgList = im.msgs;
		            		msgList.add(time);
		            		
		            		if (diff > 5)
		            		{
		            			removeOldValues(msgList, 5);
		            			chkForMultiple = true;
		            		}
		            		else
		            		{
		            			chkForMultiple = false;
		            		}
		            		identicalLinkedHashmap.put((fullMessage + senderNumber), im);
		            	}
		            	else if (im.msgs.size() <= 20 && im.msgs.size() > 5)
		            	{
		            		
		            		// Past five identical messages: blacklist the sender if they keep coming within five minutes.
		            		im.sentMsgTimestamp = newMessageTime;
		            		List<Long> msgList = im.msgs;
		            		msgList.add(time);
		           
		            		
		            		identicalLinkedHashmap.put((fullMessage + senderNumber), im);
		            		
		            		if (diff > 5)
		            		{
		            			removeOldValues(msgList, 5);
		            			chkForMultiple = true;
		            		}
		            		else
		            		{
		            			if (db != null)
		            			{
	            				BlackList bl = ContactUtil.getInstance().getBlackListContact(db, senderNumber);
		            			if (bl != null)
		            			{
		            				bl.update(db);
		            			}
		            			else
		            			{
		            				bl = new BlackList();
		            				bl.setPhone(senderNumber);
		            				bl.insert(db);
		            				if (mService != null)
		            				{
		            					
		            					mService.sendStopMessageToService(senderNumber);
		            				}
		            			}
		            			}
		            			chkForMultiple = false;
		            		}
		            		
		            	}
		            	else if (im.msgs.size() <= 50 && im.msgs.size() > 20)
		            	{
		            		// Past twenty identical messages: add an unknown sender as a contact and opt them out.
		            		
		            		im.sentMsgTimestamp = newMessageTime;
		            		List<Long> msgList = im.msgs;
		            		msgList.add(time);
		            		removeOldValues(msgList, 5);
		            		
		            		identicalLinkedHashmap.put((fullMessage + senderNumber), im);
		            		
		            		if (diff > 5)
		            		{
		            			removeOldValues(msgList, 5);
		            			chkForMultiple = true;
		            		}
		            		else
		            		{
		            			if (db != null)
		            			{
		            			if (ContactUtil.getInstance().getContact(db, Util.stripOne(senderNumber)) == null)
		            			{
		            				Contact c = new Contact();
		            				c.setPhone(senderNumber);
		            				c.insert(mService.getMainDb());
		            				if (mService != null)
		            				{
		            					mService.optOutCustomer(senderNumber);
		            				}
								}
	            			}
		            		}
		            	}
		            	else if (im.msgs.size() > 100 || im.msgs.size() <= 50)
		            	{
		            		// Only record the new time; the message is delivered below.
		            		im.sentMsgTimestamp = newMessageTime;
		            		List<Long> msgList = im.msgs;
		            		msgList.add(time);
		            		
		            		identicalLinkedHashmap.put((fullMessage + senderNumber), im);
		            	}
		            	else
		            	{
		            		// Between 50 and 100 identical messages: hold back anything arriving within sixty minutes.
		            		im.sentMsgTimestamp = newMessageTime;
		            		// 51 to 100 stored: the message is held back if the previous arrival
		            		// was at most sixty minutes ago; otherwise times older than sixty
		            		// minutes are pruned and the message is delivered.
		            		List<Long> a = im.msgs;
		            		a.add(time);
		            		identicalLinkedHashmap.put((fullMessage + senderNumber), im);
		            		
		            		if (diff > 60)
		            		{
		            			removeOldValues(a, 60);
		            		}
		            		else
		            		{
		            			chkForMultiple = false;
		            		}
		            	}
		            	
		            	
		            	}
		            	else
		            	{
		            		// First time this key is seen: its list starts with the current time,
		            		// and the message is delivered.
		            		long time1 = System.currentTimeMillis();
		            		List<Long> msgs = new ArrayList<Long>();
		            		Long millis = Long.valueOf(time1);
		            		msgs.add(millis);
		            		IdenticalMsg imsg = new IdenticalMsg();
		            		imsg.sentMsgTimestamp = time1;
		            		imsg.msgs = msgs;
		            		identicalLinkedHashmap.put((fullMessage + senderNumber), imsg);
		            	}
		            	
		            }
                            else
                            {
                            	//IdenticalMsg and hashmap initializes for the first time.
                            	long time1 = System.currentTimeMillis();
	            		// The map is empty, so the key starts the same way a new key does.
	            		List<Long> msgs = new ArrayList<Long>();
	            		Long millis = Long.valueOf(time1);
	            		msgs.add(millis);
	            		IdenticalMsg im = new IdenticalMsg();
	            		im.sentMsgTimestamp = time1;
	            		im.msgs = msgs;
	            		identicalLinkedHashmap.put((fullMessage + senderNumber), im);
                            }
                            
                            removeEmptyListFromHashmap();

                            if (chkForMultiple)
                            {
                            	// Deliver the message unless it was held back as repeated spam.
                            	MessageReceived(senderNumber, fullMessage, context);
                            }
                    }
                    else
                    {
                    	Log.i("Texter", "Sms message suppposedly received but with no actual content.");
                    }
            	} 
	           
	        }
	        else 
	        {
	        	Log.i("Texter", "Received broadcast for inbound SMS, but unable to retreive the data.");
	        }
	        }
	    
	}

	public static void removeEmptyListFromHashmap() 
	{
		for (Map.Entry<String, IdenticalMsg> entry : identicalLinkedHashmap.entrySet())
		{
		     IdenticalMsg imessage = entry.getValue();
		     if (imessage.msgs.size() == 0)
		     {
			identicalLinkedHashmap.remove(imessage);
		     }
		}
	}
	
	/**
	 * Sorts the list newest first in place, then drops each time more than timeLimit whole minutes
	 * old; the list passed in is changed, so the stored IdenticalMsg shrinks with it. E.g. with a
	 * limit of 5, a time 5 minutes 50 seconds old gives 5 and stays, while one 6 minutes old gives
	 * 6 and is removed.
	 */
	public static void removeOldValues(List<Long> msgList, int timeLimit) 
    {
    	long currentTime = System.currentTimeMillis();
	      
	       List<Long> list = msgList;
	       Collections.sort(list, Collections.reverseOrder());
	       
	       Iterator itr = list.iterator();
	       while(itr.hasNext())
	       {
	          try
	          {
	          Long l = (Long) itr.next();
              long diff = (currentTime - l.longValue())/60000;
              if (diff > timeLimit)
              {
            	itr.remove();
              
              }              
	          }
	          catch(Exception ex){
	        	  ex.printStackTrace();
	          }
	       }
    } 
	   
	
	
	public void GeneratePushMessage(String title, String subTitle, Context ctxt)
	{
	    new BizDialog.Builder(ctxt).setTitle(title);		    
	    
	}
	
	/**
	 * Last constructed instance, set in the constructor and read by MessageReceived.
	 */
	private static Texter mTexter;
	
	
	/**
	 * With receiving on and BTSMSReceiver disabled, a running main service gets the text through
	 * the static instance's listener; otherwise the text is posted to the inbox thread with a
	 * notification. With receiving off or BTSMSReceiver enabled, the text is stored and notified
	 * only when BTSMSReceiver is not the default and the main service is not running; otherwise
	 * nothing is done.
	 */
	public static void MessageReceived(String senderNumber, String message, Context ctxt)
	{
		if (receivingEnabled && !BTSMSReceiver.ENABLED)
		{
			if (Util.isMainServiceRunning(ctxt))
			{
				// Requires a Texter to have been constructed; when it has no listener, the text is
				// neither delivered nor stored.
				if (mTexter.mListener != null)
				{
					mTexter.mListener.messageRecieved(senderNumber, message);
				}
			}
			else
			{
				// Opens the SMS database through SQLFactory from the context, because this branch
				// runs only when the main service is not running.
				SqlDb mainDb = SQLFactory.getInstance().getSMSDb(ctxt);
				SMS msg = SMSUtil.getInstance().postToBTInboxThread(ctxt, mainDb, senderNumber, message);
	            SMSUtil.getInstance().showMsgReceivedNotification(ctxt, msg, new Prefs(ctxt));
			}
		}
		else if (!BTSMSReceiver.getDefaultEnabled(ctxt) && !Util.isMainServiceRunning(ctxt))
		{
			SqlDb mainDb = SQLFactory.getInstance().getSMSDb(ctxt);
			SMS msg = SMSUtil.getInstance().postToBTInboxThread(ctxt, mainDb, senderNumber, message);
            SMSUtil.getInstance().showMsgReceivedNotification(ctxt, msg, new Prefs(ctxt));
		}
	}
	
}
