/*
 * Processes inbound SMS for an auto-responder: incoming() stages each message in addSMSQueue, and
 * each timer tick moves staged messages into the shared incomingQueue and handles at most one of
 * them in dispatchTimerEvent. A message passes opt-out detection and phrase-list classification,
 * then contact-group progression (New Contacts, Second Response, Third Response), then the
 * keyword, hash-map and exact-phrase responders, which send replies through the service. Messages
 * nothing local resolves move to webQueue; batched prediction requests go to a remote API, and
 * MessageApiProcessor stores results in apiResults for checkWebQueue to act on in a later tick.
 * Authorized numbers can also control one-time blasts with messages starting with "~".
 */
package com.belvivan.belvivan.handlers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telrara.intellisys.blogic.MatchString;
import com.telrara.intellisys.blogic.SearchCriteria;
import com.telrara.intellisys.http.ServletURL;
import com.telrara.intellisys.sqliteform.DBEntry;
import com.telrara.intellisys.track_info.JSONParser;
import com.telrara.intellisys.track_info.ResponderDetail;
import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.LicenseService;
import com.belvivan.belvivan.collect.TwinList;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactUtil;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.data.OptOutSettings;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.receivers.NotificationReceiver;
import com.belvivan.belvivan.receivers.SentReceiver;
import com.belvivan.belvivan.sms.IncomingSMS;
import com.belvivan.belvivan.sms.IncomingSMSQueue;
import com.belvivan.belvivan.sms.Msg;
import com.belvivan.belvivan.sms.SMS;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.sms.SendResult;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.DBUtil;
import com.belvivan.belvivan.util.ExtMessageSendResult;
import com.belvivan.belvivan.util.IntegrationType;
import com.belvivan.belvivan.util.NetworkUtil;
import com.belvivan.belvivan.util.PhraseList;
import com.belvivan.belvivan.util.ResponseBackLog;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.framework.AltWeb;
import com.belvivan.framework.BTForm;
import com.belvivan.framework.Convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interval and Enabled, inherited from BaseHandler, are adjusted throughout: 100 while work is
 * queued, 2000 when idle, and Enabled(false) once every queue is empty.
 */
public class IncomingHandler extends BaseHandler {

	/**
	 * Keys of the per-message parameter map that buildMsgJSON passes to
	 * Util.createNewPredictionJSON.
	 */
	public final static String INCOMING_MESSAGE = "incoming_message";
	public final static String USER_ID = "user_id";
	public final static String MESSAGE_ID = "Message_Id";
	public final static String INDUSTRY_NAME = "industry_name";
	public final static String ACCURACY_SLIDER = "accuracy_slider";
	/**
	 * Thirty seconds; checkForTimedOutQueue treats a sent prediction query as unanswered once its
	 * query time is older than this.
	 */
	private static final long API_WAIT_TIME = 1000 * 30;

	/**
	 * Prefix checkForResponse puts before a matched custom reply's name when that reply is
	 * inactive; scanSMSThreadForOptIns tests for it with startsWith.
	 */
	private static final String NOT_ACTIVE = "ResponderNotActive_";
	/**
	 * Sentinel response meaning local matching found nothing; getHashMapResponse returns it on no
	 * match, and queriesWaiting, buildMsgJSON and checkWebAPI treat it as still needing a remote
	 * prediction.
	 */
	private static final String CHECK_API = "Check API";
	/**
	 * Stored as the API response of every message in a failed prediction request; checkAPIResponse
	 * maps it to NO_CONNECTION.
	 */
	private static final String ERROR_CONNECTING = "Error connecting to appengine API.";

	/**
	 * Catch-all title read from resources in the constructor; checkAPIResponse and
	 * checkStandardResponses skip the reply with this name, leaving it to fireCatchAllReply.
	 */
	private static String CATCH_ALL_TITLE;

	/**
	 * Main queue worked by dispatchTimerEvent, head first; static and volatile, so every instance
	 * and outside readers share the same queue.
	 */
	public static volatile IncomingSMSQueue incomingQueue = new IncomingSMSQueue();
	/**
	 * Staging queue filled by incoming() under its own lock and drained into incomingQueue each
	 * tick, so the receiving path never writes to incomingQueue directly.
	 */
	private IncomingSMSQueue addSMSQueue = new IncomingSMSQueue();
	/**
	 * Messages waiting for, or holding, a remote prediction; checkWebAPI adds to it and
	 * checkWebQueue settles at most one answered entry per tick.
	 */
	private IncomingSMSQueue webQueue = new IncomingSMSQueue();
	/**
	 * Numbers paired with the time they were added; opt-out paths add here, addCustomerToGroup
	 * skips these numbers when filtering, and cleanDontAddList drops entries older than 24 hours.
	 */
	private static TwinList<String, Long> dontAddList = new TwinList<String, Long>();
	/**
	 * Numbers requestOptOut has asked to unsubscribe; checkOptOutQueue treats a later "remove me"
	 * from one of them as a confirmed opt-out.
	 */
	private static Set<String> optOptQueue = new HashSet<String>();
	/**
	 * Keyword classifier built lazily by Util.rebuildPhraseList; getHashMapResponse needs it
	 * non-null, and phrasesLoading holds off dispatchTimerEvent while getHashMapResponseExternal
	 * builds it.
	 */
	private static volatile PhraseList phrases;
	private static volatile boolean phrasesLoading = false;

	/**
	 * Messages no auto-response answered, handed out by getUnhandledMessages; messages that
	 * already got a core reply are never added.
	 */
	private static ArrayList<IncomingSMS> unhandledMessages = new ArrayList<IncomingSMS>();
	/**
	 * Prediction results keyed by message id, written by MessageApiProcessor and read by
	 * checkWebQueue to copy category and score onto the queued message.
	 */
	private static HashMap<String, ApiResult> apiResults = new HashMap<String, ApiResult>();

	/**
	 * Time of the last connectivity check; with NET_CHECK_TIME it limits CheckMsg to one
	 * NetworkUtil call per ten minutes, and hasNetwork keeps the result in between.
	 */
	private static long lastNetworkCheck;

	private static final int NET_CHECK_TIME = 1000 * 60 * 10;

	/**
	 * Floor of the score threshold computed in scoreMatches.
	 */
	private static final float MIN_HASH = 0.25f;
	private static final float MAX_HASH = 0.90f;

	/**
	 * Results of handleResponse; processResponse drops the message from incomingQueue only for
	 * HANDLED and NONE_ACTIVE.
	 */
	private static final int HANDLED = 1;
	private static final int HANDLED_REMOVED = 2;
	private static final int NOT_HANDLED = 3;
	private static final int NONE_ACTIVE = 4;

	/**
	 * Results of checkAPIResponse, switched on in checkWebQueue. SENT_TO_WEB has the value 4, the
	 * same as NONE_ACTIVE, so a SENT_TO_WEB result takes the NONE_ACTIVE case there.
	 */
	private final static int NO_RESPONSE = 1;
	private final static int RESPONDED = 0;
	private final static int NO_CONNECTION = 3;
	private final static int RETRY_LATER = 2;
	private final static int SENT_TO_WEB = 4;

	/**
	 * Period text last built by checkBackLog from the hour and minute preferences, such as "02
	 * Hour : 05 Minute".
	 */
	public static String timerLab = "";
	public static String hourLab;
	public static String mintLab;

	/**
	 * When true, handleResponse looks for a phone number inside the message text and reassigns the
	 * message to it; set through HarvestMode(boolean), which also stores the value.
	 */
	private boolean harvestMode;

	/**
	 * Last incoming number of valid length seen by processIncomingMessage; addCustomerToGroup
	 * takes it off the opt-out list when contact filtering is on.
	 */
	private String unModNumber;

	private boolean hasNetwork;
	/**
	 * Ticks skipped while the main database is in batch mode; after more than 80,
	 * dispatchTimerEvent ends the batch itself and carries on.
	 */
	private byte skipCount = 0;
	private ReplyUtil rUtil = ReplyUtil.getInstance();
	private Vibrator vibe;
	/**
	 * Iterable of match-type names such as EXACT_MATCH; matching loops try each type in its order,
	 * skip null entries and stop at the first hit.
	 */
	private static final SearchCriteria searchCriteria = SearchCriteria.getInstance();
	private static MatchString matchObj = new MatchString();

	/**
	 * Ticks spent waiting on CoreService.bigOperation; reset to zero once the operation clears.
	 */
	private static int bigCount = 0;
	/**
	 * Request flag for an opt-out scan; dispatchTimerEvent runs checkForOptOuts and clears it at
	 * the end of a tick.
	 */
	public static volatile boolean checkOptOuts = false;

	/**
	 * Gets the vibrator used when second and third responses go out, and fills the static
	 * CATCH_ALL_TITLE, so the title follows whichever handler was built last.
	 */
	public IncomingHandler(CoreService s) {
		super(s);
		vibe = (Vibrator) s.getSystemService(Context.VIBRATOR_SERVICE);
		CATCH_ALL_TITLE = s.$context().getString(R.string.catchAllTitle);
	}

	@Override
	public void clearDB() {
	}

	@Override
	public void closeDB() {
	}

	/**
	 * Entry point for a received SMS. Text starting with the menu marker is not queued; its stored
	 * SMS is retagged with type 13 and nothing else happens. Other text is staged, the optional
	 * alert is scheduled, and the timer is made fast and enabled so the next tick picks the
	 * message up.
	 */
	public void incoming(String num, String content, long message_id) {

		if (content.startsWith("<MENU>\n\n")) {
			Log.e("startsWith", "NEnu if");
			service.sendLabelText("Incoming message from " + num + " starts with <MENU>, ignoring menu message.");
			SMSUtil.updateSMSGroupAndType(getService(), message_id, "", 13);
		} else {
			Log.e("startsWith", "NEnu else");
			synchronized (addSMSQueue) {
				// The false argument is the removed flag; processIncomingMessage works it out
				// later from the removed database.
				addSMSQueue.add(num, content, false, message_id);
			}
			isNotificationActive(num, content);

			// Only ever lowers the interval; one already at or below 100 is left as it is.
			if (Interval() > 100) {
				Interval(100);
			}

			if (!Enabled()) {
				Enabled(true);
			}

		}
	}

	/**
	 * Schedules NotificationReceiver for the sender when the notification preference is on. The
	 * PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so a later message replaces the
	 * number carried by the pending alarm rather than adding another alarm.
	 */
	public void isNotificationActive(String num, String content) {
		SharedPreferences mPrefs = context.getSharedPreferences("AB_Prefs", 0);
		if (mPrefs.getBoolean(context.getString(R.string.key_notification_active), false)) {
			Intent intent = new Intent(context, NotificationReceiver.class);
			intent.putExtra("IncomeNumber", num);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			String repetition = mPrefs.getString(context.getString(R.string.key_message_repetition), "");

			// "Once" fires a single wall-clock wake-up alarm now; "2 minutes" and "10 minutes"
			// repeat on elapsed real time starting now; any other stored value leaves timeInterval
			// at 0.
			if (repetition.equals("Once")) {
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pendingIntent);
			} else {
				long timeInterval = 0;
				if (repetition.equals("2 minutes"))
					timeInterval = TimeUnit.MINUTES.toMillis(2);
				else if (repetition.equals("10 minutes"))
					timeInterval = TimeUnit.MINUTES.toMillis(10);

				am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), timeInterval, pendingIntent);
			}
		}
	}

	/**
	 * Removes the message from the unhandled list under that list's lock; a message not in the
	 * list is ignored.
	 */
	public void dropUnhandledMessage(IncomingSMS sms) {
		synchronized (unhandledMessages) {
			if (unhandledMessages.contains(sms)) {
				unhandledMessages.remove(sms);
			}
		}
	}

	public int QueueSize() {
		return incomingQueue.size();
	}

	public boolean waitingOnQuery() {
		return incomingQueue.ProcessingQuery();
	}

	public boolean PhrasesLoading() {
		return phrasesLoading;
	}

	/**
	 * Sum over staging, main and web queues; dispatchTimerEvent uses it to pick the tick interval
	 * and to decide when to disable itself.
	 */
	private int totalQueueSize() {
		return addSMSQueue.size() + incomingQueue.size() + webQueue.size();
	}

	@Override
	public int getType() {
		return 11;
	}

	/**
	 * Does at most one message of work per tick. The order matters: the phrase list must exist
	 * before matching, staged messages move in before the head is read, the web queue advances and
	 * timed-out queries are marked before the handler may disable itself, and a requested opt-out
	 * scan runs last.
	 */
	@Override
	public void dispatchTimerEvent() {

		// wait while the phrase list is being built.
		if (phrasesLoading) {
			return;
		}

		// Built on the first tick that finds it missing; the build runs inline, so this tick does
		// nothing else until it returns.
		if (phrases == null) {
			service.sendLabelText("Loading phrase list. Incoming messages won't be processed until this is complete.");
			phrases = Util.rebuildPhraseList(getService());
			service.sendLabelText("Phrase list load complete. Incoming messages will now be processed.");
		}

		// test to see if anything needs to be checked.
		if (totalQueueSize() < 1) {
			Interval(2000);
			return;
		} else {
			Interval(100);
		}

		// swap over any new messages in the Add SMS Queue.
		if (addSMSQueue.size() > 0) {
			// Moved under addSMSQueue's lock so incoming() cannot add to it in the middle of the
			// move.
			synchronized (addSMSQueue) {
				incomingQueue.moveAll(addSMSQueue);
			}
		}

		// While a maintenance operation runs, staged messages are still moved in but nothing is
		// processed. bigCount keeps growing past 20, so the notice goes out once, on exactly the
		// 20th waiting tick, until the operation ends and the count resets.
		if (CoreService.bigOperation) {

			bigCount += 1;
			// only notify on the 20th interval
			if (bigCount == 20) {
				service.sendLabelText("[Incoming Handler] Maintenance is being performed, incoming messages will get processed soon.");
			}

			return;
		} else {
			bigCount = 0;
		}

		// process any sent queries.
		checkWebQueue();

		IncomingSMS sms = null;

		if (incomingQueue.size() > 0) {
			// Only the head of incomingQueue is looked at; it is removed by the processing path,
			// not here.
			sms = incomingQueue.getSMS(0);
		}

		// Runs every tick so queries that never get an answer are marked as answered with no match
		// and freed for checkWebQueue.
		checkForTimedOutQueue();

		if (sms == null) {
			// Disables only when staging, main and web queues are all empty, so a message still
			// waiting on a prediction keeps the timer running.
			if (totalQueueSize() == 0) {
				Enabled(false);
			}
			return;
		}

		SqlDb sqlDb = service.getMainDb();

		// Processing waits while the database is in batch mode; after more than 80 skipped ticks
		// the batch is ended here and the message handled anyway. A null database also counts as a
		// skipped tick.
		if (sqlDb != null && (!sqlDb.inBatchMode() || skipCount > 80)) {

			if (sqlDb.inBatchMode()) {
				sqlDb.endBatch();
			}

			if (sms.isHarvested()) {
				service.sendLabelText("Processing Harvested Message. " + "Number: " + sms.getNumber() + ". Message: " + sms.getMessage());
			}
			processIncomingMessage(sms, false);
			skipCount = 0;
		} else {
			skipCount += 1;
		}

		// Runs after the tick's message is handled, so opt-outs it finds leave incomingQueue
		// before the next head is read.
		if (checkOptOuts) { // The queue has to be scanned for opt-out
			// messages
			checkForOptOuts();
			checkOptOuts = false;
		}

	}

	/**
	 * Advances the web queue. The first entry holding a response is evaluated and acted on, then
	 * the method returns, so one answered message is settled per tick. Unsent entries trigger
	 * sendRequestToAPI while no query is in flight; that call batches up to five unsent entries,
	 * so later unsent entries in the same pass are usually already marked sent.
	 */
	private void checkWebQueue() {

		int count = webQueue.size();
		for (int x = 0; x < count; x++) {

			IncomingSMS temp = webQueue.getSMS(x);
			// Looks like we got a response,
			if (temp.isResponseReceived()) {

				String resp = null;
				String score = null;

				// Category and score come from apiResults, filled by MessageApiProcessor; a
				// timed-out or failed entry has no result here and keeps the response already set
				// on it.
				ApiResult result = apiResults.get(temp.getMessageId());

				if (result != null) {
					resp = result.respName;
					score = result.score;

				}

				if (resp != null) {
					temp.setApiResponse(resp);
				}

				if (score != null)
					temp.setApiScore(score);

				// RESPONDED, NO_CONNECTION and the value-4 case simply remove the entry;
				// NO_RESPONSE first tries the catch-all reply.
				int endPoint = checkAPIResponse(temp);
				switch (endPoint) {
				case RESPONDED:
					synchronized (webQueue) {
						webQueue.remove(temp);
					}
					break;

				case NO_RESPONSE:

					// When the catch-all did not answer, the message is logged and, unless a core
					// reply was already sent for it, kept in unhandledMessages.
					if (!fireCatchAllReply(temp)) {
						service.sendLabelText("Incoming message from " + temp.getNumber() + " did not match any auto-response phrases. Message: "
								+ temp.getMessage());
						if (!temp.isCoreReply()) synchronized (unhandledMessages) {
							unhandledMessages.add(temp);
						}
					}

					synchronized (webQueue) {
						webQueue.remove(temp);
					}
					break;

				case NO_CONNECTION:

					service.sendLabelText("Incoming message from " + temp.getNumber()
							+ " did not match any auto-response phrases, and the system was unable to connect to the prediction server. Message: "
							+ temp.getMessage());
					synchronized (webQueue) {
						webQueue.remove(temp);
					}

					break;

				// Returns at once, leaving this entry and all later entries untouched until the
				// next tick.
				case RETRY_LATER:
					// just leave in for later checking.
					return;

				case NONE_ACTIVE:
					service.sendLabelText("Incoming message from " + temp.getNumber()
							+ " matched an auto-response, but none that were active. No response sent to this number. Message: " + temp.getMessage());

					synchronized (webQueue) {
						webQueue.remove(temp);
					}
					break;

				// Any other result moves on to the next entry without removing this one.
				default:
					continue;
				}

				// only one response is handled per pass.
				return;
			}

			// Sent entries wait for MessageApiProcessor or for the timeout in
			// checkForTimedOutQueue.
			if (temp.isSentQuery()) {
				// already been sent. ignore it.
			} else {

				// looks like it hasn't been sent yet.
				// lets start checking if we can send a query out.
				if (!webQueue.ProcessingQuery()) {
					sendRequestToAPI(temp);
				}
			}
		}
	}

	/**
	 * Picks one of up to three catch-all texts joined by the -=(**)=- separator. replyId chooses
	 * the part; an empty part falls back to the one before, at most twice. For
	 * "A-=(**)=--=(**)=-C" the parts are A, empty, C, so replyId 1 gives "A". String.split drops
	 * trailing empty parts, so "A-=(**)=-B-=(**)=-" has two parts and replyId 2 yields an empty
	 * string. Text without the separator is returned whole for any replyId.
	 */
	private String getCatchAllMessage(String msg, int replyId) {

		if (msg.contains("-=(**)=-")) {

			ArrayList<String> list = new ArrayList<String>();
			String[] temp = msg.split("\\-\\=\\(\\*\\*\\)\\=\\-");

			for (String s : temp) {
				if (!Util.isEmpty(s))
					list.add(s);
				else
					list.add("");
			}

			if (replyId > -1 && replyId < list.size()) {
				if (Util.isEmpty(list.get(replyId))) {
					replyId -= 1;
					if (replyId > -1) {
						if (Util.isEmpty(list.get(replyId))) {
							replyId -= 1;
							if (replyId > -1) {
								if (Util.isEmpty(list.get(replyId))) {
									return "";
								} else {
									return list.get(replyId);
								}
							} else {
								return "";
							}
						} else {
							return list.get(replyId);
						}
					} else {
						return "";
					}
				} else {
					return list.get(replyId);
				}
			} else {
				return "";
			}

		} else {
			return msg;
		}

	}

	/**
	 * Sends the catch-all reply for a message nothing else answered. Core replies, numbers
	 * matching the reply's block patterns and opted-out numbers are skipped; otherwise the trigger
	 * is counted and the per-number backlogs decide which of the three texts goes out. Returns
	 * true when a text was sent, or when none was but the reply is active; false in every other
	 * case.
	 */
	private boolean fireCatchAllReply(IncomingSMS temp) {

		if (!temp.isCoreReply()) {

			AutoReply reply = rUtil.getAutoReply(getMainDb(), getService().getString(R.string.catchAllTitle));
			String num = temp.getNumber();
			String msg = temp.getMessage();
			boolean removed = service.isInRemovedDatabase(num);

			if (reply != null) {

				String[] blockPatterns = reply.getBlockPatterns().toArray(new String[0]);

				boolean containsBlockPatterns = containsBlockPattern(num, blockPatterns);
				if (containsBlockPatterns) {

				} else {
					// Avoid getting opted-out contacts...
					if (removed) {
						service.sendLabelText("Standard Auto response " + reply.getName() + " triggered by " + num
								+ ", but this number has opted out. No message sent.");
						return false;
					} else {
						reply.increaseTimesTriggered();
						reply.update(getMainDb());

						if (reply.isActive()) {

							int replyId = 0;
							String catchMsg = "";

							// Escalation by backlog: if text 1 went to this number recently, text
							// 2 is tried, then text 3; if all three were recent, nothing is sent.
							// replyId ends at 0, 1 or 2, the index into the split message, and its
							// backlog row is replyId+1.
							ResponseBackLog bLog = getCatchAllBackLog(1, reply);
							if (checkCatchBackLog(service, num, bLog, reply, 1)) {
								replyId = 1;
								bLog = getCatchAllBackLog(2, reply);
								if (checkCatchBackLog(service, num, bLog, reply, 2)) {
									replyId = 2;
									bLog = getCatchAllBackLog(3, reply);
									if (checkCatchBackLog(service, num, bLog, reply, 3)) {
										return false;
									}
								}
							}

							catchMsg = getCatchAllMessage(reply.getMessage(), replyId);

							if (Util.isEmpty(catchMsg)) {
								service.sendLabelText("Standard Auto response " + reply.getName() + " triggered by " + num
										+ ", but the response to send is blank! No message sent.");
								return false;
							}

							// A reply still holding placeholder keywords is deactivated and saved
							// instead of being sent.
							if (Util.hasReplaceKeywords(catchMsg)) {
								service.sendLabelText("Standard Auto response " + reply.getName() + " triggered by " + num
										+ ", but the response to send has incomplete information!. No message sent, and responder disabled.");
								reply.setActive(false);
								reply.update(getMainDb());
								return false;
							}

							boolean sentSuccess = sendCatchAllAutoResponse(service, reply.getName(), temp, catchMsg, replyId + 1);
							if (sentSuccess) {
								if (reply.isForwarding()) {
									sendForwardMessage(reply, num, msg, null, 9, temp);
								}

								return true;
							}
						}

						// Reached when the reply is inactive or the send failed: the reply name
						// becomes the message's response, on this object and on its copy in
						// incomingQueue if that copy is still queued.
						temp.setApiResponse(reply.getName());
						int tempIndex = 0;
						synchronized (incomingQueue) {
							tempIndex = incomingQueue.getMessageIndex(temp.getMessageId());
							if (tempIndex != -1)
								temp = incomingQueue.setApiResponse(tempIndex, reply.getName());
						}

						if (reply.isForwarding()) {
							sendForwardMessage(reply, num, msg, null, 9, temp);
						}

						return reply.isActive();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Backlog row i of a catch-all reply: row 1 is stored under the reply name, rows 2 and 3 under
	 * the name followed by the digit. A backlog not flagged as catch-all has its catch-all data
	 * cleared before use.
	 */
	private ResponseBackLog getCatchAllBackLog(int i, AutoReply r) {

		ResponseBackLog bLog = null;

		if (i == 1) {
			bLog = service.getStorage().getRespBackLog(r.getName());
		} else {
			bLog = service.getStorage().getRespBackLog(r.getName() + String.valueOf(i));
		}

		if (bLog != null && !bLog.isCatchAll()) {
			bLog.setCatchAllBacklog(null);
		}

		return bLog;
	}

	public ArrayList<IncomingSMS> getUnhandledMessages() {
		return unhandledMessages;
	}

	/**
	 * Scans all of incomingQueue for opt-outs and deletes matches from it. Messages labelled
	 * unsubscribe are judged by score alone; separately, landline opt-out wording or any opt-out
	 * word unsubscribes the sender, or the landline number named in the text, and adds that number
	 * to dontAddList.
	 */
	private void checkForOptOuts() {

		List<Integer> toRemoveList = new ArrayList<Integer>();
		int total = incomingQueue.size();

		OptOutSettings opSettings = getService().getOptOutSettings();

		for (int x = 0; x < total; x++) {

			String tempResp = incomingQueue.getApiResponse(x);
			String content = incomingQueue.getSMS(x).getStrippedMessage();

			if (tempResp.contains("unsubscribe")) {
				IncomingSMS tempSMS = incomingQueue.getSMS(x);

				double score = Double.parseDouble(tempSMS.getApiScore());
				// Threshold from the user's sensitivity percentage, never below 0.15. With
				// sensitivity 70 the threshold is 0.30: a score of 0.5 unsubscribes, while 0.2
				// halves to 0.1, is raised to 0.15, still falls short and changes nothing.
				double sensitivity = 1 - (((double) opSettings.getSensitivity()) / 100);
				sensitivity = Math.max(0.15, sensitivity);

				if (score >= sensitivity) {
					getService().Unsubscribe(tempSMS.getNumber(), content, tempSMS.getSMSId(), false);
				} else {
					score = Math.max(0.15, score * 0.50);
					if (score >= sensitivity) {
						getService().RemoveCustomer(tempSMS.getNumber(), content, tempSMS.getSMSId(), false);
					}
				}

			}

			boolean landLine;
			String landNumber = checkLandLineOptOut(content, incomingQueue.getPhone(x), service.getResources(), isForceOne());
			landLine = !landNumber.equals("");

			System.out.println("" + content);
			// Only this word or landline path schedules the entry for removal; the score path
			// above acts on the number but leaves the entry queued.
			if (checkOptOutWords(opSettings.getKeywords(), content, service.getResources().getStringArray(R.array.optoutwords), service.getResources()) || landLine) {

				// lets get the number
				String phone = incomingQueue.getPhone(x);

				if (landLine) {
					service.Unsubscribe(landNumber, content, -1, true);
					addToDontAddList(landNumber);
				} else {
					service.Unsubscribe(phone, content, -1, false);
					addToDontAddList(phone);
				}

				toRemoveList.add(x);
			}
		}

		// Indices are removed afterwards, highest first, so each removal leaves the lower indices
		// still valid.
		int removeTotal = toRemoveList.size();
		for (int x = removeTotal - 1; x >= 0; x--) {
			incomingQueue.remove((int) toRemoveList.get(x));
		}

		if (removeTotal == 0) {
			service.manualLog("Opt Out Scanner: No opt outs found in incoming queue.\n\n");
		} else {
			service.manualLog("Opt Out Scanner: " + removeTotal + " opt outs found and removed from the Incoming Queue (as well as the database).\n\n");
		}

	}

	/**
	 * Walks the web queue backwards under its lock and, for each sent query whose query time is
	 * more than API_WAIT_TIME (30 s) ago, stores "No matches found." and marks it answered.
	 * checkWebQueue then evaluates it, and checkAPIResponse returns NO_RESPONSE for that text,
	 * which leads to the catch-all reply.
	 */
	private void checkForTimedOutQueue() {

		final long messageLifetime = API_WAIT_TIME;

		synchronized (webQueue) {
			for (int x = webQueue.size() - 1; x >= 0; x--) {
				IncomingSMS temp = webQueue.getSMS(x);
				if (temp.isSentQuery()) {

					long nCurrtime = System.currentTimeMillis();
					// message was sent to web for prediction.
					// wait for a response.
					if (temp.getQueryTime() + messageLifetime < nCurrtime) {
						// no response received in time.
						String number = temp.getNumber();
						String msg = temp.getMessage();

						service.sendLabelText("Attempt to contact Intelligence API failed. No response received for over 2 and 1/2 minutes. Message: " + msg);
						webQueue.setApiResponse(x, "No matches found.");
						webQueue.ResponseReceived(x, true);
					}
				}

			}

		}

	}

	/**
	 * Removes the first entry with this number and text, under the incomingQueue lock; nothing
	 * happens when none matches.
	 */
	private void removeFromQueue(String num, String message) {
		synchronized (incomingQueue) {
			removeEntryFromQueue(incomingQueue, num, message);
		}
	}

	private void removeFromQueue(IncomingSMS temp) {
		synchronized (incomingQueue) {
			incomingQueue.remove(temp);
		}
	}

	/**
	 * Removes by message id under the incomingQueue lock; the static helpers below do nothing when
	 * the id or pair is not found.
	 */
	private void removeFromPredQueue(String messId) {
		synchronized (incomingQueue) {
			removeEntryFromPredQueue(incomingQueue, messId);
		}
	}

	private static void removeEntryFromPredQueue(IncomingSMSQueue sQueue, String messId) {

		int index = sQueue.getMessageIndex(messId);
		if (index != -1) {
			sQueue.remove(index);
		}

	}

	private static void removeEntryFromQueue(IncomingSMSQueue sQueue, String num, String message) {
		int index = sQueue.indexOf(num, message);
		if (index != -1) {
			sQueue.remove(index);
		}
	}

	/**
	 * Prepares the head message and hands it to CheckMsg. A blank number drops the message. A
	 * valid-length number is checked against the removed database and remembered in unModNumber;
	 * registration texts go to the service; and, with remote access on, an accepted remote command
	 * consumes the message.
	 */
	protected void processIncomingMessage(IncomingSMS incomingSMS, boolean displayNotice) {

		IncomingSMS smsQueued = incomingSMS;

		String messId = smsQueued.getMessageId();
		String num = smsQueued.getNumber();
		Log.e("processIncomingMessage", num);
		String message = smsQueued.getMessage();
		boolean removed = false;

		if (num == null || num.equals("")) {
			service.sendLabelText("Incoming message has no phone number. Ignoring message: " + smsQueued.getMessage());
			removeFromPredQueue(messId);
			return;
		}

		if (Util.validNumberLength(num)) {
			removed = service.isInRemovedDatabase(num);
			unModNumber = num;
		}

		if (messId != null) {
			if (removed) {
				synchronized (incomingQueue) {
					// setRemoved returns the queued object for that id, which replaces the local
					// reference from here on.
					smsQueued = incomingQueue.setRemoved(messId, removed);
				}
			}
		}

		// Registration processing does not consume the message; it still goes on to the checks
		// below.
		if (LicenseService.isRegNumber(Util.ensureStartsWith1(num, true))) {
			processRegistration(message);
		}

		// Check for remote access
		if (isRemoteActive(getService())) {
			if (checkRemoteAccess(smsQueued)) {
				synchronized (incomingQueue) {
					incomingQueue.remove(smsQueued);
				}
				return;
			}
		}

		CheckMsg(smsQueued);

	}

	/**
	 * Handles remote control from an authorized number with a leading "~". Without a colon the
	 * word after "~" is a command: "~Pause now" gives "pause". With a colon, text before it names
	 * a target and text after it is the body: "~all: Sale" targets "all" with body "Sale". A
	 * target that parses as a phone number is texted directly; anything else is tried as a group
	 * blast. Returns true when the message was consumed.
	 */
	private boolean checkRemoteAccess(IncomingSMS queued) {

		if (queued.getMessage().startsWith("~") && isAuthorizedRemoteNumber(getService(), queued.getNumber())) {

			// this is the message payload
			String fullMsg = queued.getMessage();

			CoreService pService = getService();

			// this is the position of that pesky :
			int colonLoc = fullMsg.indexOf(":");

			// are we engaged already?
			boolean engaged = pService.oneTimeTimerEngaged();

			if (colonLoc == -1) {

				// is there a keyword? or no?!
				String keyWord = "";

				if (fullMsg.contains(" ")) {
					keyWord = fullMsg.substring(1, fullMsg.indexOf(" "));
				} else {
					keyWord = fullMsg.substring(1); // means the entire thing is
					// the keyword?
				}

				keyWord = keyWord.toLowerCase(SBTConstants.CURRENT_LOCALE);
				return checkOpCommands(keyWord, pService, queued, engaged);

			}

			// if a colon is present, then the user wants to send a one time
			// to one of their groups.
			String group = fullMsg.substring(1, colonLoc).toLowerCase(SBTConstants.CURRENT_LOCALE);

			// check to make sure the one is not already running it.
			if (engaged) {
				sendRemoteMessage(queued.getNumber(), "One time blast is already running. Please Cancel before sending a new blast.");
				return true;
			}

			// location where the message begins.
			colonLoc += 1;

			String pMsg = fullMsg.substring(colonLoc, fullMsg.length());
			pMsg = pMsg.trim();

			if (Util.getPhoneNumber(group).equals("")) {

				// this means that this phone number is not actually a phone
				// number! But a keyword for a group perhaps?

				// are there old variables to account for?
				if (pService.hasOldOneTimeData()) {
					// Leftover blast data blocks a new group blast; the method still returns true,
					// so the command is consumed.
					sendRemoteMessage(queued.getNumber(), "One time blast has data remaining. Use Either ~Cancel, or ~Resume");
				} else {
					// checks for the old group commands.
					return checkGroupCommands(group, pService, queued, pMsg);
				}

			} else {

				// so it is in fact a phone number.
				sendRemoteMessage(group, pMsg);

				// and, send a message back, to alert the owner.
				sendRemoteMessage(queued.getNumber(), "Sent message to " + group);
			}
			return true;
		}

		return false;
	}

	/**
	 * Starts a one-time blast when key names a group: "all" or the first reply's name target New
	 * Contacts, "second text", "2t" or the second reply's name target Second Response, "third
	 * text", "3t" or the third reply's name target Third Response, and otherwise any standard or
	 * custom reply name. Each start sets time, text, countdown, group and list, launches the blast
	 * and confirms to the sender. getAllAutoReplies must return at least three entries, as indexes
	 * 0 to 2 are read whenever earlier tests fail.
	 */
	private boolean checkGroupCommands(String key, CoreService pService, IncomingSMS queued, String msg) {

		ArrayList<AutoReply> reps = rUtil.getAllAutoReplies(getMainDb());

		if (key.equals("all") || key.equalsIgnoreCase(reps.get(0).getName())) {
			SBTConstants.ONE_TIME_START_TIME = System.currentTimeMillis();
			pService.OneTimeText(msg);
			pService.resetCountDown();
			pService.setOneTimeGroups("New Contacts");
			pService.SetOneTimeList();
			pService.InitiateBlast(BTForm.getActiveForm());
			pService.updateNotificationText("One Time Blast running.");
			sendRemoteMessage(queued.getNumber(), "One time blast to All Contacts initiated.");
			return true;
		}

		if (key.equals("second text") || key.equals("2t") || key.equalsIgnoreCase(reps.get(1).getName())) {
			SBTConstants.ONE_TIME_START_TIME = System.currentTimeMillis();
			pService.OneTimeText(msg);
			pService.resetCountDown();
			pService.setOneTimeGroups("Second Response");
			pService.SetOneTimeList();
			pService.InitiateBlast(BTForm.getActiveForm());
			pService.updateNotificationText("One Time Blast running.");
			sendRemoteMessage(queued.getNumber(), "One time blast to Second Response initiated.");
			return true;
		}

		if (key.equals("third text") || key.equals("3t") || key.equalsIgnoreCase(reps.get(2).getName())) {
			SBTConstants.ONE_TIME_START_TIME = System.currentTimeMillis();
			pService.OneTimeText(msg);
			pService.resetCountDown();
			pService.setOneTimeGroups("Third Response");
			pService.SetOneTimeList();
			pService.InitiateBlast(BTForm.getActiveForm());
			pService.updateNotificationText("One Time Blast running.");
			sendRemoteMessage(queued.getNumber(), "One time blast to Third Response initiated.");
			return true;
		}

		ArrayList<AutoReply> mainResp = rUtil.getAutoReplies(getMainDb(), AutoReply.STANDARD);
		ArrayList<AutoReply> custResp = rUtil.getAutoReplies(getMainDb(), AutoReply.CUSTOM);

		if (custResp != null) {
			mainResp.addAll(custResp);
		}

		int size = mainResp.size();

		for (int y = 0; y < size; y++) {
			String name = mainResp.get(y).getName();
			if (key.equalsIgnoreCase(name)) {
				SBTConstants.ONE_TIME_START_TIME = System.currentTimeMillis();
				pService.OneTimeText(msg);
				pService.resetCountDown();
				pService.setOneTimeGroups(name);
				pService.SetOneTimeList();
				pService.InitiateBlast(BTForm.getActiveForm());
				pService.updateNotificationText("One Time Blast running.");
				sendRemoteMessage(queued.getNumber(), "One time blast to " + name + " group initiated.");
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends as a remote-type text; only an over-limit result gets a reaction.
	 */
	private void sendRemoteMessage(String group, String pMsg) {
		SendResult result = service.sendText(group, pMsg, "", SMSUtil.TYPE_REMOTE, 0, null);

		switch (result) {
		case OVER_LIMIT:
			service.sendLimitReached();
			break;
		case SENT:
		case DEBUG:
		case EXTENSION:
		case ERROR:
			break;
		}
	}

	/**
	 * Handles resume, pause and cancel. Resume restarts a paused blast only when none is engaged
	 * and old data exists. Pause stops the timer and broadcasts the finished and stop intents.
	 * Cancel does the same and also clears the list, whether or not a blast was running.
	 */
	private boolean checkOpCommands(String keyWord, CoreService pService, IncomingSMS queued, boolean engaged) {

		if (keyWord.equals("resume")) {

			// trying to resume. Lets make sure that we are not already engaged
			// first.
			if (engaged) {
				sendRemoteMessage(queued.getNumber(), "[Fail] One time blast is already engaged.");
				return true;
			}

			if (pService.hasOldOneTimeData()) {

				sendRemoteMessage(queued.getNumber(), "Resuming one time blast.");

				// now we can resume everything.
				pService.InitiateBlast(BTForm.getActiveForm());
				pService.updateNotificationText("One Time Blast running.");
			} else {
				sendRemoteMessage(queued.getNumber(), "Resume command received, but no current one time blast information was found.");
			}

			return true;
		} else if (keyWord.equals("pause")) {

			// check to make sure it could be paused.
			if (engaged) {
				pService.updateNotificationText("");
				pService.EnableOneTimeTimer(false);

				// Finally, send a UI broadcast for those watching on
				// BTForm.
				Intent theUpdateIntent = new Intent("com.melvevo.telrara.action.onetime_update");
				theUpdateIntent.putExtra("OneTimeFinished", true);
				pService.sendBroadcast(theUpdateIntent);
				pService.sendBroadcast(new Intent("OneTimeCampaignStop"));

				sendRemoteMessage(queued.getNumber(), "One time blast has been paused. You can start it again by sending the ~Resume command.");
				return true;
			}

			// With nothing running, pause sends the failure text and falls through to the cancel
			// test, which fails, so false is returned and the message goes on through normal
			// processing.
			sendRemoteMessage(queued.getNumber(), "[Fail] One time blast is not running.");
		}

		if (keyWord.equals("cancel")) {
			pService.updateNotificationText("");
			pService.EnableOneTimeTimer(false);
			pService.clearOneTimeList();

			Intent theUpdateIntent = new Intent("com.melvevo.telrara.action.onetime_update");
			theUpdateIntent.putExtra("OneTimeFinished", true);
			pService.sendBroadcast(theUpdateIntent);
			pService.sendBroadcast(new Intent("OneTimeCampaignStop"));

			if (engaged) {
				sendRemoteMessage(queued.getNumber(), "One time blast has been canceled and cleared.");
			} else {
				sendRemoteMessage(queued.getNumber(), "One time blast data cleared.");
			}

			return true;
		}
		return false;
	}

	/**
	 * Compares after Util.stripOne on both sides; the stored setting is one number or a
	 * comma-separated list whose entries are trimmed.
	 */
	private static boolean isAuthorizedRemoteNumber(CoreService pService, String number) {

		String numString = pService.getStorage().getString(pService.getString(R.string.key_remote_numbers), 
				"");
		
		number = Util.stripOne(number);

		if (!Util.isEmpty(numString)) {
			if (numString.contains(",")) {
				String[] temp = numString.split(",");
				for (String num : temp) {
					num = num.trim();
					num = Util.stripOne(num);
					if (num.equals(number)) {
						return true;
					}
				}
			} else {
				String fixNum = Util.stripOne(numString);
				if (fixNum.equals(number)) {
					return true;
				}
			}
		}
		return false;

	}

	private static boolean isRemoteActive(CoreService pService) {
		return pService.getStorage().getBoolean(pService.getString(R.string.key_remote_active), false);
	}

	/**
	 * Stamps the number with the current time so cleanDontAddList can expire it after 24 hours.
	 */
	public void addToDontAddList(String num) {
		dontAddList.add(num, System.currentTimeMillis());
	}

	/**
	 * True when the message, reduced to letters and trimmed, equals one of the words reduced the
	 * same way; the word inside a longer message does not count.
	 */
	private static boolean oneWordOptOut(String msg, String[] oneWordOptouts) {
		msg = Util.getLettersOnly(msg).trim();
		for (String reg : oneWordOptouts) {
			if (msg.equals(Util.getLettersOnly(reg))) {
				return true;
			}
		}

		return false;
	}

	/*
	 * This is for the catch all keyword patterns the user can set in autoresponders as a specific opt-out action.
	 */
	private static boolean userOptOut(Context context, String msg, ArrayList<String> pList, int sensitivity) {

		boolean fromDB;

		int listSize = pList.size();

		// Each phrase is tried as an exact match, then as a containment match, with the
		// sensitivity passed to hasPhrase as the match length.
		for (int x = 0; x < listSize; x++) {
			fromDB = hasPhrase(context, pList.get(x), msg, sensitivity, "EXACT_MATCH", "Opt Outs", AutoReply.OPT_OUT);
			if (fromDB) {
				return true;
			}

			fromDB = hasPhrase(context, pList.get(x), msg, sensitivity, "MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE", "Opt Outs", AutoReply.OPT_OUT);
			if (fromDB) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the opt-out checks in order and stops at the first hit: "remove me" from a number
	 * already asked, a one-word opt-out, a user phrase, then landline wording. Otherwise it
	 * classifies the letters-only text with the phrase list, stores the label with a fixed score
	 * of 0.999999 and hands the message to processResponse.
	 */
	private void CheckMsg(IncomingSMS smsQueued) {

		String num = smsQueued.getNumber();
		String message = smsQueued.getMessage();

		boolean optOutList = checkOptOutQueue(num, message);
		OptOutSettings opSettings = getService().getOptOutSettings();
		String content = smsQueued.getStrippedMessage();

		if (!optOutList) {
			// Check to see if it's a one word opt out response
			if (oneWordOptOut(content, getService().getResources().getStringArray(R.array.oneWordOptOuts))) {
				getService().RemoveCustomer(num, message, smsQueued.getSMSId(), false);
				removeFromQueue(smsQueued);
				return;
			}

			// Check to see if it matches a user defined opt out phrase
			if (userOptOut(context, content, opSettings.getKeywords(), opSettings.getSensitivity())) {
				getService().RemoveCustomer(num, message, smsQueued.getSMSId(), false);
				removeFromQueue(smsQueued);
				return;
			}

			// Check to see if it's a land line opt out message.
			String landLine = checkLandLineOptOut(content, num, getService().getResources(), isForceOne());
			if (!landLine.equals("")) {
				executeLandLineOptOut(landLine, message, smsQueued.getSMSId());
				removeFromQueue(smsQueued);
				return;
			}

			// Connectivity is refreshed at most every NET_CHECK_TIME; handleResponse reads
			// hasNetwork to decide whether to ask the API about an opt-in.
			long currTime = System.currentTimeMillis();
			if (lastNetworkCheck + NET_CHECK_TIME < currTime) {
				hasNetwork = NetworkUtil.isConnected(service);
				lastNetworkCheck = currTime;
			}

			int sensitivity = opSettings.getSensitivity();
			String tempResp = getHashMapResponse(service, Util.getLettersOnly(content), getLengths(rUtil.getAutoReplies(getMainDb(), AutoReply.STANDARD)), sensitivity);

			// Scanned-in messages are not kept in incomingQueue, so their label goes on the object
			// itself; queued ones are updated through the queue, which returns the stored object,
			// or null when the id is gone, and a null skips processing.
			if (!smsQueued.isScannedIn()) {
				synchronized (incomingQueue) {
					smsQueued = incomingQueue.setApiResponse(smsQueued.getMessageId(), tempResp);
					if (smsQueued != null) {
						smsQueued.setApiScore("0.999999");
					}
				}
			} else {
				smsQueued.setApiResponse(tempResp);
				smsQueued.setApiScore("0.999999");
			}

			if (smsQueued != null)
				processResponse(smsQueued);
		} else {
			// already handled as a requested opt out.
			removeFromQueue(smsQueued);
		}
	}

	/**
	 * Maps each reply's lowercased name to its match length; getHashMapResponse looks phrase keys
	 * up by that name and uses 1 for a key with no entry.
	 */
	public static HashMap<String, Integer> getLengths(ArrayList<AutoReply> replies) {

		HashMap<String, Integer> len = new HashMap<String, Integer>();

		int size = replies.size();

		for (int x = 0; x < size; x++) {

			String name = replies.get(x).getName().toLowerCase(SBTConstants.CURRENT_LOCALE);
			int mlen = replies.get(x).getMatchLength();
			len.put(name, mlen);
		}

		return len;
	}

	/**
	 * Classifies a message with the phrase list. Match types are tried in searchCriteria order
	 * and, within each, every phrase key; the first hit wins. The "unsubscribe" key is tested with
	 * checkMessageForOptOut, where 1 yields "unsubscribe_confirm", 2 yields "unsubscribe" and 0
	 * moves on. No hit, or a NegativeArraySizeException from matching, yields CHECK_API.
	 * Synchronized on the class, and it expects phrases to be built already.
	 */
	private synchronized static String getHashMapResponse(Context context, String currentMsg, HashMap<String, Integer> lengthKeys, int sensitivity) {

		try {
			PhraseList.setContext(context);
			for (String matchType : searchCriteria) {

				if (matchType != null) {

					Set<String> replies = phrases.getKeySet();

					for (String reply : replies) {

						Integer rMls = lengthKeys.get(reply);
						if (rMls == null) {
							rMls = 1;
						}

						if (reply.equals("unsubscribe")) {

							int res = phrases.checkMessageForOptOut(currentMsg, matchType, sensitivity);

							switch (res) {
							case 0:
								break;
							case 1:
								return "unsubscribe_confirm";
							case 2:
								return "unsubscribe";
							}

						} else {

							if (phrases.checkMessage(currentMsg, reply, matchType, rMls)) {
								return reply;
							}

						}

					}

				}

			}

		} catch (NegativeArraySizeException e) {
		}

		return CHECK_API;
	}

	/**
	 * Same classification for callers outside this handler, but it builds the phrase list first
	 * when missing, holding phrasesLoading true meanwhile so dispatchTimerEvent waits, and
	 * sanitizes the message before matching. Null match types are not skipped here.
	 */
	public synchronized static String getHashMapResponseExternal(String currentMsg, CoreService service, HashMap<String, Integer> lengthKeys, int sensitivity) {

		if (phrases == null) {
			phrasesLoading = true;
			service.sendLabelText("Loading phrase list. Incoming messages won't be processed until this is complete.");
			phrases = Util.rebuildPhraseList(service);
			service.sendLabelText("Phrase list load complete. Incoming messages will now be processed.");
			phrasesLoading = false;
		}

		currentMsg = Util.sanitizeIncomingMessage(currentMsg);

		try {
			PhraseList.setContext(service);
			for (String matchType : searchCriteria) {

				Set<String> replies = phrases.getKeySet();

				for (String reply : replies) {

					Integer rMls = lengthKeys.get(reply);
					if (rMls == null) {
						rMls = 1;
					}

					if (reply.equals("unsubscribe")) {

						int res = phrases.checkMessageForOptOut(currentMsg, matchType, sensitivity);

						switch (res) {
						case 0:
							break;
						case 1:
							return "unsubscribe_confirm";
						case 2:
							return "unsubscribe";
						}

					} else {
						if (phrases.checkMessage(currentMsg, reply, matchType, rMls)) {
							return reply;
						}
					}

				}

			}
		} catch (NegativeArraySizeException e) {
		}

		return CHECK_API;
	}

	/**
	 * True when some incomingQueue entry has not been sent to the API and still carries CHECK_API;
	 * checkWebAPI calls it before starting a request.
	 */
	private boolean queriesWaiting() {

		synchronized (incomingQueue) {
			String tempResp;
			boolean isSent;

			int count = incomingQueue.size();
			for (int x = 0; x < count; x++) {

				isSent = incomingQueue.isQuerySent(x);
				tempResp = incomingQueue.getApiResponse(x);
				if (!isSent && tempResp.equals(CHECK_API)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Body for the opt-in check: an object with the single field "optmsg".
	 */
	private static JSONObject buildMsgJSON(String msg) {

		JSONObject jObj = new JSONObject();

		try {
			jObj.put("optmsg", msg);
		} catch (JSONException e) {
		}

		return jObj;
	}

	/*
	 * Builds the prediction request for up to 5 unsent queries in the web queue.
	 */
	private APIJson buildMsgJSON() {

		ArrayList<IncomingSMS> temp = new ArrayList<IncomingSMS>();

		int total = 5;
		int loops = 0;
		boolean notSent;

		IncomingSMS tempQueue;
		HashMap<String, String> params = new HashMap<String, String>();

		JSONArray data = new JSONArray();

		int size = webQueue.size();
		if (size < 1) {
			return null;
		}

		// Takes entries whose query-sent flag is false and whose response is still CHECK_API,
		// marking each sent before building its item, so no entry is batched twice. loops counts
		// marked entries and caps the batch at five, even when no item gets built for one of them.
		for (int x = 0; x < size && loops < total; x++) {

			String mes_Id = webQueue.getMessageId(x);
			notSent = webQueue.isQuerySent(x);

			String tempStr = CHECK_API;
			tempStr = webQueue.getApiResponse(x);

			boolean iRes = tempStr.equals(CHECK_API);
			if (!notSent && iRes) {
				webQueue.querySent(x, true);
				tempQueue = webQueue.getSMS(x);
				temp.add(tempQueue);

				int gLevel;
				String industry, emailId, userId;
				String ind_Name_Key = context.getString(R.string.key_ind_indstry);
				String email_Key = context.getString(R.string.key_email);
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

				industry = pref.getString(ind_Name_Key, "");
				emailId = pref.getString(email_Key, "");
				// An item is added only when the stored email holds "@"; the part before it
				// becomes the user id, so "ops@host" gives "ops". Without one the entry is still
				// marked sent and is freed only by the timeout.
				if (!Util.isEmpty(emailId)) {
					if (emailId.contains("@")) {
						userId = emailId.substring(0, emailId.indexOf("@"));

						params.put(MESSAGE_ID, mes_Id);

						// Accuracy comes from the global accuracy preference, defaulting to 64.
						gLevel = Convert.toInt(context.getSharedPreferences("AB_Prefs", 0).getString(context.getString(R.string.key_global_accuracy),
								"64"));// Global_accuracy size
						params.put(INDUSTRY_NAME, industry);
						params.put(USER_ID, userId);
						params.put(INCOMING_MESSAGE, webQueue.getMessage(x));
						params.put(ACCURACY_SLIDER, gLevel + "");

						try {
							data.put(Util.createNewPredictionJSON(params));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				loops++;
			}
		}

		// The array is sized to the whole web queue, so slots past the picked entries are null;
		// answerAllWithConnectionError skips them.
		IncomingSMS[] array = temp.toArray(new IncomingSMS[size]);
		JSONObject mainPayLoad = new JSONObject();

		try {
			mainPayLoad.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		APIJson o = new APIJson();
		o.jsonpacket = mainPayLoad;
		o.smsarray = array;

		return o;
	}

	/*
	 * This sends the queued messages off to the web server for prediction, only if they're not already sent.
	 */
	private void sendRequestToAPI(IncomingSMS sms) {

		String num = sms.getNumber();
		String message = sms.getMessage();

		// Set first so checkWebQueue and checkWebAPI start no second request; MessageApiProcessor
		// or the failure paths below clear it.
		webQueue.ProcessingQuery(true);

		int loc = webQueue.indexOf(num, message);

		AltWeb web = new AltWeb(getService());
		web.Url(ServletURL.Prdeict_URL);
		web.SSL(true);
		web.addHeader("api_key", "YOUR_API_KEY");

		APIJson mobj = buildMsgJSON();

		// Without a packet, or when Post throws IllegalArgumentException, the triggering message
		// leaves the web queue, is logged as unmatched and the in-flight flag is cleared.
		if (mobj.jsonpacket == null) {
			synchronized (webQueue) {
				webQueue.remove(sms);
			}
			webQueue.ProcessingQuery(false);
			service.sendLabelText("Incoming message from " + num + " did not match any auto-response phrases. Message: " + message);
			return;
		}

		try {
			// The processor keeps the batched messages so a connection failure can mark every one
			// of them.
			web.Post(mobj.jsonpacket, new MessageApiProcessor(web, mobj.smsarray), false);
		} catch (IllegalArgumentException e) {
			service.sendLabelText("Error processing url for response API. : " + "");
			service.sendLabelText("Incoming message from " + num + " did not match any auto-response phrases. Message: " + message);
			synchronized (webQueue) {
				webQueue.remove(sms);
			}
			webQueue.ProcessingQuery(false);
			return;
		}

	}

	/**
	 * Confirms the opt-out for a number in optOptQueue whose text contains "remove me" in any
	 * case; returns true only when it did so.
	 */
	@SuppressLint("DefaultLocale")
	private boolean checkOptOutQueue(String num, String message) {

		if (optOptQueue.contains(num)) {
			// check for any kind of signage for opting out which is a
			// statement.
			if (message.toLowerCase().contains("remove me")) {
				executeOptOut(num, message, -1);
				return true;
			}
		}

		return false;
	}

	/**
	 * Acts on the label set by CheckMsg. Unsubscribe labels opt the number out and drop the
	 * message. A removed contact whose label is not opt-in is ignored and dropped. Everything else
	 * goes to handleResponse; the message leaves incomingQueue only on HANDLED or NONE_ACTIVE,
	 * while NOT_HANDLED leaves it at the head to be processed again next tick.
	 */
	private void processResponse(IncomingSMS smsQueued) {
		String tempResp = smsQueued.getApiResponse();
		boolean removed = smsQueued.isRemoved();
		String messId = smsQueued.getMessageId();
		String num = smsQueued.getNumber();
		String message = smsQueued.getMessage();

		// With the trigger-all integration setting on, every incoming message is passed to that
		// integration before any other check.
		if (service.getStorage().getPrefs().GetBoolean(service.getString(R.string.key_zendesk_trigger_all), false)) {
			getService().sendIntegrationMessage(smsQueued.getNumber(), smsQueued.getMessage(), IntegrationType.ZENDESK.getId());
		}

		if (tempResp.contains("unsubscribe")) {

			// "unsubscribe_confirm" unsubscribes the number; plain "unsubscribe" removes the
			// customer.
			if (tempResp.contains("confirm")) {
				getService().Unsubscribe(num, message, smsQueued.getSMSId(), false);
			} else {
				getService().RemoveCustomer(num, message, smsQueued.getSMSId(), false);
			}

			removeFromPredQueue(messId);
		} else {

			if (removed && !tempResp.contains("opt-in")) {
				service.sendLabelText("Incoming message from " + num + " ignored, because it is a removed contact, and the message was not determined to be an opt-in. Message: " + message);
				removeFromPredQueue(messId);
			} else {

				if (smsQueued.isScannedIn() == false) {

					smsQueued = incomingQueue.setApiResponse(messId, tempResp.trim());
				} else {

					smsQueued.setApiResponse(tempResp.trim());
				}

				int result = handleResponse(smsQueued);

				if (result == HANDLED || result == NONE_ACTIVE) {
					removeFromPredQueue(messId);
				}

			}
		}
	}

	/**
	 * Removes the number named in the landline text, with the last flag true unlike ordinary
	 * opt-outs, and keeps it off re-adding for 24 hours.
	 */
	private void executeLandLineOptOut(String landNumber, String msg, long smsId) {
		getService().RemoveCustomer(landNumber, msg, smsId, true);
		dontAddList.add(landNumber, System.currentTimeMillis());
	}

	/**
	 * Records the number so a later "remove me" from it counts as confirmation, then unsubscribes
	 * it.
	 */
	private void requestOptOut(String num, String msg, long smsId) {
		optOptQueue.add(num);
		service.Unsubscribe(num, msg, smsId, false);
	}

	/**
	 * Removes the customer, logging when the record is already gone, and puts the number on
	 * dontAddList either way.
	 */
	private void executeOptOut(String num, String msg, long smsId) {
		if (!getService().RemoveCustomer(num, msg, smsId, false)) {
			service.sendLabelText("Unable to remove customer from the database because customer is no longer in the database. Phone: " + num + "\nMessage: " + msg);
		}
		dontAddList.add(num, System.currentTimeMillis());
	}

	/*
	 * Called from processResponse. This handles messages from removed contacts, and adds recipients to the proper group (New Contacts, Second
	 * Response, etc.)
	 */
	private int handleResponse(IncomingSMS smsQueued) {

		String num = smsQueued.getNumber();
		String msg = smsQueued.getMessage();
		boolean removed = smsQueued.isRemoved();
		OptOutSettings opSettings = getService().getOptOutSettings();

		String content = smsQueued.getStrippedMessage();

		/**
		 * This block searches for a number in the incoming message. It will then substitute the scanned number, and continue to process.
		 */
		if (harvestMode) {
			// Harvest mode: a phone number in the text other than the sender becomes the message's
			// number. The stored SMS is deleted and reposted under that address, the number is cut
			// out of the text and the removed flag recomputed. A queued message is re-added at its
			// old index, marked harvested, and NOT_HANDLED returned so the next tick reprocesses
			// it; a scanned-in message is changed in place, reclassified, and processing
			// continues.
			if (!smsQueued.isHarvested()) {

				int smsQIndex = incomingQueue.indexOf(smsQueued);
				String apiRes = smsQueued.getApiResponse();
				String scan1 = scanForNumber(msg);
				if (!scan1.equals("") && !scan1.equals(num)) {
					String messId = smsQueued.getMessageId();
					long smsId = smsQueued.getSMSId();
					if (smsQIndex != -1)
						incomingQueue.remove(smsQIndex);

					msg = msg.replace(scan1, "");
					SMS sms = SMSUtil.getSMS(getService(), smsId);

					SMSUtil.removeSMS(getService(), sms.getId(), sms.getThreadId(), "");

					sms.setAddress(scan1);

					if (!getService().isDontShowInbox())
						SMSUtil.getInstance().postToBTSMSThread(getService(), sms);

					removed = service.isInRemovedDatabase(scan1);

					if (smsQueued.isScannedIn() == false) {
						incomingQueue.add(smsQIndex, scan1, msg, apiRes, messId, removed, smsQueued.getTimeReceived(), -1);
						incomingQueue.Harvested(smsQIndex, true);
						return NOT_HANDLED;
					} else {
						smsQueued.setHarvested(true);
						smsQueued.setNumber(scan1);
						smsQueued.setMessage(msg);
						smsQueued.setRemoved(removed);
						num = scan1;
						content = smsQueued.getStrippedMessage();
						int sensitivity = opSettings.getSensitivity();
						smsQueued.setApiResponse(getHashMapResponse(service, content, getLengths(rUtil.getAutoReplies(getMainDb(), AutoReply.STANDARD)), sensitivity));
					}
				}
			}
		}

		if (Util.validNumberLength(num)) {

			// Blocks until any database batch finishes before the contact lookup.
			dbBatchCheck();

			// checks if contact is new.
			long contactId = 0;

			try {
				// A lookup failure returns NOT_HANDLED, which leaves the message queued for
				// another try; an id of -1 means no such contact.
				contactId = ContactUtil.getInstance().getContactId(getMainDb(), num);
			} catch (Exception e) {
				// contact lookup failed.
				return NOT_HANDLED;
			}
			boolean num_exists = (contactId != -1);

			if (!num_exists) {
				// The user is a new contact, send auto-response
				AutoReply reply = rUtil.getAutoReply(getMainDb(), "New Contacts");
				String keys = Util.toString(reply.getKeywords());

				boolean match = matchWords(service, content, keys.trim().toLowerCase(SBTConstants.CURRENT_LOCALE), reply.getMatchLength(), reply.getName(),
						reply.getType());

				String tempResp = smsQueued.getApiResponse();
				if (tempResp == null || tempResp.equals("")) {
					int sensitivity = opSettings.getSensitivity();
					tempResp = getHashMapResponse(service, Util.getLettersOnly(content), getLengths(rUtil.getAutoReplies(getMainDb(), AutoReply.STANDARD)), sensitivity);
				}

				SMSUtil.updateSMSGroupAndType(getService(), smsQueued, "All Contacts", 1);

				reply.increaseTimesTriggered();
				reply.update(getMainDb());

				if (!keys.equals("") && !keys.equals("null")) {
					if (!match && !tempResp.equals("opt-in")) {
						service.sendLabelText("Incoming number " + num + " did not match any opt-in keywords, message ignored. Message: " + msg);
						return HANDLED;
					}
				}

				// A new number found in the removed database is re-added only on opt-in: directly
				// when the label says so, otherwise through an API check when a network is known
				// and the label is not "unsubscribe". The message is removed either way.
				if (removed) {
					if (tempResp.contains("opt-in")) {

						userOptIn(smsQueued);
					} else {
						if (hasNetwork && !tempResp.equals("unsubscribe")) {
							checkApiForOptIn(smsQueued);
						} else {
							service.sendLabelText("Incoming message is from a removed customer. "
									+ "Unable to check with API to verify if this is an opt-in or not. " + "Number: " + num + "  Message: " + msg);
						}
					}

					removeFromQueue(num, msg);

					return HANDLED_REMOVED;
				}

				// Blocked words or numbers skip contact creation and the welcome text, but the
				// message still runs through the other auto-response lists below.
				String[] blockKeywords = reply.getBlockKeywords().toArray(new String[0]);
				String[] blockPatterns = reply.getBlockPatterns().toArray(new String[0]);

				boolean containsBlockKeywords = containsBlockKeyword(msg, blockKeywords);
				boolean containsBlockPatterns = containsBlockPattern(num, blockPatterns);
				if (containsBlockKeywords || containsBlockPatterns) {
					if (containsBlockKeywords) {
						service.sendLabelText("Incoming number " + num + " blocked from new contacts list by keyword.");
					} else {
						service.sendLabelText("Incoming number " + num + " blocked from new contacts list by pattern.");
					}
				} else {
					service.sendLabelText("Added To New Customer List: " + num);
					if (!num_exists) {
						Contact con = new Contact();
						con.setPhone(num);
						long now = System.currentTimeMillis();
						con.setCreateDate(now);
						con.setFirstText(now);
						con.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);

						service.addContactToDatabase(con, true);
						rUtil.increaseContactCount(getMainDb(), DBConst.NEW_CONTACTS_REPLY_ID);
					}

					// Marks the message so fireCatchAllReply and the unhandled list treat it as
					// already answered.
					smsQueued.setCoreReply(true);
					SendNewCustAutoResponse(num, msg);
				}

				return checkAutoResponseLists(smsQueued);
			} else {
				// Existing contact: removed ones get the same opt-in handling; the rest move up
				// the response groups in AddToWhichCustList.
				if (removed) {
					// Contact exists in the removed database, so check to see if it's an opt-in reply.

					String tempResp = smsQueued.getApiResponse();
					if (tempResp.contains("opt-in")) {
						userOptIn(smsQueued);
					} else {
						if (hasNetwork && !tempResp.equals("unsubscribe")) {
							checkApiForOptIn(smsQueued);
						} else {
							service.sendLabelText("Incoming message is from a removed customer. "
									+ "Unable to check with API to verify if this is an opt-in or not. " + "Number: " + num + "  Message: " + msg);
						}
					}

					removeFromQueue(num, msg);
					return HANDLED_REMOVED;
				} else {
					return AddToWhichCustList(smsQueued, contactId);
				}
			}
		}

		// Numbers failing the length check are logged and counted HANDLED, so they leave the
		// queue.
		service.sendLabelText("Incoming number " + num + " too short.");
		return HANDLED;

	}

	/**
	 * Brings a removed contact back: clears the opt-out, inserts a verified contact in All
	 * Contacts, sends the new-customer reply and runs the other auto-response lists.
	 */
	private void userOptIn(IncomingSMS smsQueued) {
		String num = smsQueued.getNumber();

		service.RemoveFromOptOut(num); // Make sure they will get new messages
		// in the future.
		// Removed contact opted-in, add them to the all contacts group.
		Contact con = new Contact();
		con.setPhone(num);
		long now = System.currentTimeMillis();
		con.setCreateDate(now);
		con.setFirstText(now);
		con.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
		con.setVerified(1);
		con.insert(getMainDb());

		String msg = smsQueued.getMessage();
		service.sendLabelText("Previously removed customer has opt-ed back in. " + "Number: " + num + " Message: " + msg);
		// Send them the new customer auto-response.
		SendNewCustAutoResponse(num, msg);
		checkAutoResponseLists(smsQueued);
	}

	/**
	 * Asks the prediction endpoint whether the message is an opt-in. The call returns at once;
	 * when the response text contains "opt-in", the listener runs userOptIn later, and any other
	 * response or an error is only logged.
	 */
	private void checkApiForOptIn(final IncomingSMS smsQueued) {

		final String num = smsQueued.getNumber();
		final String msg = smsQueued.getMessage();

		AltWeb web = new AltWeb(getService());
		web.Url("https://mobile.textapp.example/hash_predict");
		web.SSL(true);

		web.addHeader("api_key", "YOUR_API_KEY");

		web.Post(buildMsgJSON(msg), new AltWeb.ResponseListener() {

			@Override
			public void Response(String response) {

				if (response.contains("opt-in")) {
					userOptIn(smsQueued);
					return;
				} else {
					service.sendLabelText("Customer exists in the removed database. Incoming message wasn't detected as an opt-in, so it is ignored. "
							+ "Number: " + num + "  Message: " + msg);
				}
			}

			@Override
			public void GotError(String errorText, String errorDetail) {
				service.sendLabelText("Customer exists in the removed database. Incoming message wasn't detected as an opt-in, so it is ignored. "
						+ "Unable to reach API for verification. " + "Number: " + num + "  Message: " + msg);
			}
		}, false);

	}

	private String scanForNumber(String msg) {
		return Util.getPhoneNumber(msg);
	}

	/**
	 * Polls every 500 ms until the main database leaves batch mode, blocking the calling thread;
	 * an interrupt is recorded on the thread and polling continues.
	 */
	private void dbBatchCheck() {
		while (service.getMainDb().inBatchMode()) {

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Detects a landline opt-out: the lowercased content must contain one of the landline words,
	 * and the first matching word decides. The phone number found in the content is returned; if
	 * there is none and that word is the SMTP opt-out word, the sender's number is returned
	 * instead. No match, or no usable number, gives an empty string.
	 */
	public static String checkLandLineOptOut(String content, String num, Resources r, boolean domestic_version) {

		boolean match = false;
		boolean smtp = false;
		String[] land_optouts = r.getStringArray(R.array.land_line_optout_words);

		for (String s : land_optouts) {
			if (content.toLowerCase(SBTConstants.CURRENT_LOCALE).contains(s)) {
				match = true;
				if (s.equals(r.getString(R.string.smtpOptOut))) {
					smtp = true;
				}
				break;
			}
		}

		if (match) {

			String opNumber = Util.getPhoneNumber(content);

			if (opNumber.equals("") && smtp) {
				opNumber = num;
			}
		
			return opNumber;

		} else {
			return "";
		}
	}

	/**
	 * Same test without the sender fallback, used by cleanseRemoved; it returns whatever
	 * Util.getPhoneNumber finds once a word matches, and an empty string otherwise.
	 */
	private static String checkLandLineOptOut(String content, String[] landOpts, boolean domestic_version) {

		boolean match = false;

		for (String s : landOpts) {
			if (content.toLowerCase(SBTConstants.CURRENT_LOCALE).contains(s)) {
				match = true;
				break;
			}
		}

		if (match) {

			return Util.getPhoneNumber(content);

		} else {
			return "";
		}
	}

	private void processRegistration(String msg) {
		service.processRegistration(msg);
	}

	/**
	 * Sets the state of Harvest use. Used for reading the phone number out of the incoming message.
	 * 
	 * @param option
	 *            true to enable harvest mode.
	 */
	public void HarvestMode(boolean option) {
		// Also written to storage under the harvest-mode key on every call.
		this.harvestMode = option;
		service.getStorage().StoreBoolean(service.getString(R.string.key_harvest_mode), option);
	}

	public boolean HarvestMode() {
		return this.harvestMode;
	}

	/**
	 * Checks an incoming SMS message against the user defined opt out phrases and the given opt out words. Menu messages never trigger an opt out.
	 * 
	 * @param optOutWords
	 *            Phrases from Opt Out Settings.
	 * @param content
	 *            Actual incoming message.
	 * @param oneWordOpts
	 *            Additional opt out words.
	 * @return true = Incoming message triggers opt out. false = no opt out.
	 */
	public static boolean checkOptOutWords(ArrayList<String> optOutWords, String content, String[] oneWordOpts, Resources resources) {

		// Only the keys are lowercased; content is compared as passed in, and any key found as a
		// substring counts, so a short key can match inside a longer word.
		if (content.contains("<MENU>\n\n")) {
			return false;
		}

		for (String key : optOutWords) {
			if (content.contains(key.toLowerCase(SBTConstants.CURRENT_LOCALE))) {
				return true;
			}
		}

		for (String key : oneWordOpts) {
			if (content.contains(key.toLowerCase(SBTConstants.CURRENT_LOCALE))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True when any comma-separated key, trimmed, matches under any match type through hasPhrase,
	 * with compVal as the match length. Each hit also leaves the stage and match type in
	 * StagePref.
	 */
	private static boolean matchWords(Context context, String strippedMessage, String keys, int compVal, String name, int type) {

		boolean match = false;

		if (keys.contains(",")) {
			String[] split = keys.split(",");

			for (String mKey : split) {
				mKey = mKey.trim();

				for (String matchCritea : searchCriteria) {
					if (matchCritea != null) {
						match = IncomingHandler.hasPhrase(context, mKey, strippedMessage, compVal, matchCritea, name, type);
						if (match) {
							return match;
						}
					}
				}
			}

		} else {

			for (String matchCritea : searchCriteria) {
				if (matchCritea != null) {
					match = IncomingHandler.hasPhrase(context, keys, strippedMessage, compVal, matchCritea, name, type);

					if (match) {
						return match;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Treats null, empty and the literal text "null" alike as having no keywords.
	 */
	private static boolean checkNullWords(String keys) {
		if (keys == null || keys.equals("") || keys.equals("null")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With useAPI set, an opt-in label brings the contact back; every other case removes the
	 * customer again with the last flag true and logs that nothing matched.
	 */
	private void processRemovedSMS(IncomingSMS smsQueued, boolean useAPI) {

		String message;
		String number;

		if (useAPI) {
			if (smsQueued.getApiResponse().contains("opt-in")) {
				userOptIn(smsQueued);
			} else {
				message = smsQueued.getMessage();
				number = smsQueued.getNumber();
				getService().RemoveCustomer(number, message, smsQueued.getSMSId(), true);
				service.sendLabelText("Incoming message is from a removed customer. Since no phrases matched, customer not added to the database.");
			}
		} else {
			message = smsQueued.getMessage();
			number = smsQueued.getNumber();
			getService().RemoveCustomer(number, message, smsQueued.getSMSId(), true);
			service.sendLabelText("Incoming message is from a removed customer. Since no phrases matched, customer not added to the database.");
		}
	}

	// adds existing customers to correct auto-response groups. Either 2nd or 3rd.
	private int AddToWhichCustList(IncomingSMS smsQueued, long contactId) {

		String num = smsQueued.getNumber();

		// Blank numbers are logged and counted HANDLED.
		if (num.equals("")) {
			service.sendLabelText("Incoming number is blank.");
			return HANDLED;
		}

		String msg = smsQueued.getMessage();
		String stripped_msg = smsQueued.getStrippedMessage();
		boolean removed = smsQueued.isRemoved();

		// Waits out any database batch before the group membership lookups.
		dbBatchCheck();

		boolean inSecondGroup = GroupUtil.getInstance().inGroup(getMainDb(), "Second Response", num);
		boolean inThirdGroup = GroupUtil.getInstance().inGroup(getMainDb(), "Third Response", num);

		AutoReply reply;

		if (!inSecondGroup) {
			reply = rUtil.getAutoReply(getMainDb(), "Second Response");
			String keys = Util.toString(reply.getKeywords()).toLowerCase(SBTConstants.CURRENT_LOCALE).trim();
			boolean match = matchWords(service, stripped_msg, keys.trim().toLowerCase(SBTConstants.CURRENT_LOCALE), reply.getMatchLength(), reply.getName(),
					reply.getType());
			boolean isNull = checkNullWords(keys);

			// The SMS is tagged with the group before the keyword test, so it is tagged even when
			// no reply follows.
			SMSUtil.updateSMSGroupAndType(getService(), smsQueued, "Second Response", 1);

			reply.increaseTimesTriggered();
			reply.update(getMainDb());

			// Keywords are set but none matched, so the group reply is skipped.
			if (!isNull && !match) {
				return checkAutoResponseLists(smsQueued);
			}

			if (isNull) {
				// no keywords to match at all. So reply!
				if (removed) {
					processRemovedSMS(smsQueued, true);
					return HANDLED;
				}

				processRespOnceResponse(num, msg, contactId, removed);
			} else {
				if (!match) {

					if (removed) {
						processRemovedSMS(smsQueued, false);
						return HANDLED;
					}

					String[] blockKeywords = reply.getBlockKeywords().toArray(new String[0]);
					String[] blockPatterns = reply.getBlockPatterns().toArray(new String[0]);

					boolean containsBlockKeywords = containsBlockKeyword(msg, blockKeywords);
					boolean containsBlockPatterns = containsBlockPattern(num, blockPatterns);
					if (containsBlockKeywords || containsBlockPatterns) {

					} else {
						smsQueued.setCoreReply(true);
						sendSecondResponceAutoResponse(num, contactId, msg, false, null);
					}

				} else { // we matched a word. Go ahead and reply

					if (removed) {
						processRemovedSMS(smsQueued, true);
						return HANDLED;
					}

					processRespOnceResponse(num, msg, contactId, removed);
				}
			}

			return checkAutoResponseLists(smsQueued);

		} else if (!inThirdGroup) {
			/* CHECKING FOR MESSAGES IN THIRD RESPONSE LIST */

			reply = rUtil.getAutoReply(getMainDb(), "Third Response");
			String keys = Util.toString(reply.getKeywords());
			boolean isNull = checkNullWords(keys);
			boolean match = matchWords(service, stripped_msg, keys.trim().toLowerCase(SBTConstants.CURRENT_LOCALE), reply.getMatchLength(), reply.getName(),
					reply.getType());

			SMSUtil.updateSMSGroupAndType(getService(), smsQueued, "Third Response", 1);

			reply.increaseTimesTriggered();
			reply.update(getMainDb());

			// Same filter as the Second Response branch: keywords set but unmatched means only the
			// general lists run.
			if (!isNull && !match) {
				return checkAutoResponseLists(smsQueued);
			}

			if (isNull) {
				if (removed) {
					processRemovedSMS(smsQueued, true);
					return HANDLED;
				}
				processRespTwiceResponse(num, msg, contactId, removed);
			} else {
				if (!match) {
					if (removed) {
						processRemovedSMS(smsQueued, false);
						return HANDLED;
					}
					String[] blockKeywords = reply.getBlockKeywords().toArray(new String[0]);
					String[] blockPatterns = reply.getBlockPatterns().toArray(new String[0]);

					boolean containsBlockKeywords = containsBlockKeyword(msg, blockKeywords);
					boolean containsBlockPatterns = containsBlockPattern(num, blockPatterns);
					if (containsBlockKeywords || containsBlockPatterns) {

					} else {
						smsQueued.setCoreReply(true);
						sendThirdResponseAutoResponse(num, contactId, msg, false, null);
					}
				} else {

					if (removed) {
						processRemovedSMS(smsQueued, true);
						return HANDLED;
					}
					processRespTwiceResponse(num, msg, contactId, removed);

				}
			}

			return checkAutoResponseLists(smsQueued);
		} else {
			// already in the third group. No more group auto responses after that.
			return checkAutoResponseLists(smsQueued);
		}

	}

	/**
	 * Sends the Second Response reply and adds the contact to its group unless a block keyword in
	 * the text or a block pattern in the number stops it; the removed flag plays no part here.
	 */
	private void processRespOnceResponse(String num, String msg, long contactId, boolean removed) {

		AutoReply reply = rUtil.getAutoReply(getMainDb(), "Second Response");
		String[] blockKeywords = reply.getBlockKeywords().toArray(new String[0]);
		String[] blockPatterns = reply.getBlockPatterns().toArray(new String[0]);

		boolean containsBlockKeywords = containsBlockKeyword(msg, blockKeywords);
		boolean containsBlockPatterns = containsBlockPattern(num, blockPatterns);
		if (containsBlockKeywords || containsBlockPatterns) {

			if (containsBlockKeywords) {
				service.sendLabelText("Incoming message from " + num + " not processed by Responded Once due to keyword block(s).");
			} else {
				service.sendLabelText("Incoming message from " + num + " not processed by Responded Once due to pattern block(s).");
			}
		} else {
			service.sendLabelText("Added To Second Response List: " + num);

			sendSecondResponceAutoResponse(num, contactId, msg, true, reply);

		}

	}

	/**
	 * Same as processRespOnceResponse for the Third Response reply and its group.
	 */
	private void processRespTwiceResponse(String num, String msg, long contactId, boolean removed) {

		AutoReply reply = rUtil.getAutoReply(getMainDb(), "Third Response");
		String[] blockKeywords = reply.getBlockKeywords().toArray(new String[0]);
		String[] blockPatterns = reply.getBlockPatterns().toArray(new String[0]);

		boolean containsBlockKeywords = containsBlockKeyword(msg, blockKeywords);
		boolean containsBlockPatterns = containsBlockPattern(num, blockPatterns);
		if (containsBlockKeywords || containsBlockPatterns) {

			if (containsBlockKeywords) {
				service.sendLabelText("Incoming message from " + num + " not processed by Responded Twice due to keyword block(s).");
			} else {
				service.sendLabelText("Incoming message from " + num + " not processed by Responded Twice due to pattern block(s).");
			}
		} else {
			service.sendLabelText("Added To Third Response List: " + num);

			sendThirdResponseAutoResponse(num, contactId, msg, true, reply);

		}

	}

	/**
	 * Returns true when the reply must be held back because it went to this number recently. The
	 * Menu reply is never held back, and the test applies only while the key_is_res_active
	 * preference is on. The backlog's stored message and label are synced to the reply before
	 * logging.
	 */
	private static boolean checkBackLog(CoreService service, String num, ResponseBackLog bLog, AutoReply reply) {

		if (reply.getName().equals("Menu")) {
			return false;
		}

		SharedPreferences mPrefs = service.getSharedPreferences("AB_Prefs", 0);

		if (mPrefs.getBoolean(service.getString(R.string.key_is_res_active), false)) {
			if (bLog.sentRecently(num)) {

				if (!bLog.ResponseMessage().equals(reply.getMessage())) {
					bLog.ResponseMessage(reply.getMessage());
				}
				if (!bLog.ResponseLabel().equals(reply.getName())) {
					bLog.ResponseLabel(reply.getName());
				}
				// Builds the period text from preferences, hours defaulting to 0 and minutes to
				// 59: 2 and 5 give "02 Hour : 05 Minute"; 12 and 30 give "12 Hours : 30 Minutes".
				int hour_val = mPrefs.getInt(service.getString(R.string.key_res_hours), 0);
				int min_val = mPrefs.getInt(service.getString(R.string.key_res_minuts), 59);

				if (min_val < 10)
					min_val += (0);

				if (hour_val < 10)
					hourLab = ("0" + hour_val + " Hour");
				else
					hourLab = (hour_val + " Hours");

				if (min_val < 10)
					mintLab = ("0" + min_val + " Minute");
				else
					mintLab = (min_val + " Minutes");

				timerLab = hourLab + " : " + mintLab;

				service.sendLabelText("Auto Response " + reply.getName() + " not sent because this auto response was sent to the same number within the last "
						+ timerLab + " . [" + num + "]");
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Backlog test for catch-all row response, 1 to 3, syncing the stored message and row label
	 * first; the label is the reply name for row 1 and name plus digit otherwise. Only a recent
	 * send on row 3 is logged, since rows 1 and 2 just escalate to the next row. bLog must be
	 * non-null.
	 */
	private static boolean checkCatchBackLog(CoreService service, String num, ResponseBackLog bLog, AutoReply reply, int response) {

		if (!bLog.ResponseMessage().equals(reply.getMessage())) {
			bLog.ResponseMessage(reply.getMessage());
		}

		String name;

		if (response == 1) {
			name = reply.getName();
		} else {
			name = reply.getName() + String.valueOf(response);
		}

		if (!bLog.ResponseLabel().equals(name)) {
			bLog.ResponseLabel(name);
		}

		if (bLog.sentRecently(num)) {
			if (response == 3) {
				service
						.sendLabelText("Auto Response "
								+ name
								+ " not sent because this auto response was sent to the same number within the last 5 minutes. [" + num + "]");
			}
			return true;
		}

		return false;
	}

	/**
	 * Sends one auto-reply and maps the result to a boolean: SENT and EXTENSION count as success,
	 * DEBUG as failure without marking, OVER_LIMIT and ERROR mark the stored SMS failed, and
	 * OVER_LIMIT also raises the limit notice. A later asynchronous failure is marked through the
	 * callback.
	 */
	private boolean arSendText(String num, String message, String label, int type, IncomingSMS sms) {
		
		Log.e("arSendText", num+" "+message+" "+label+" ");
		
		SendResult result = service.sendText(num, message, label, type, 0, new ExtMessageSendResult() {

			@Override
			public void onMessageSent(String number, String message, int partCount) {
			}

			@Override
			public void onMessageFailed(String number, String message) {
				SMSUtil.getInstance().markSMSFailed(getService(), number, message);
			}
		});

		switch (result) {
		case OVER_LIMIT:
			service.sendLimitReached();
			SMSUtil.getInstance().markSMSFailed(getService(), num, message);
			return false;
		case SENT:
			return true;
		case DEBUG:
			return false;
		case EXTENSION:
			return true;
		case ERROR:
			SMSUtil.getInstance().markSMSFailed(getService(), num, message);
			return false;
		}

		return false;
	}

	

	/**
	 * Replaces the placeholder names only, so the braces stay: name "Sale", number N and text "hi"
	 * give "FW: {N} {Sale} {hi}".
	 */
	private static String createForwardMessage(String name, String num, String msg) {
		String template = "FW: {FROM_NUMBER} {GROUP_NAME} {MESSAGE_BODY}";
		template = template.replace("GROUP_NAME", name);
		template = template.replace("FROM_NUMBER", num);
		template = template.replace("MESSAGE_BODY", msg);
		return template;
	}

	/**
	 * Logs that the incoming message is forwarded, naming catchNameVar instead of the reply name
	 * when given. Nothing happens for a null forward address or one of ten characters or fewer.
	 */
	private void sendForwardMessage(AutoReply reply, String num, String msg, String catchNameVar, int type, IncomingSMS _sms) {

		String forwardNumber = reply.getForwardAddress();

		if (forwardNumber == null) {
			return;
		}

		if (forwardNumber.length() > 9) {
			String sendMsg = createForwardMessage(reply.getName(), num, msg);
			forwardNumber = reply.getForwardAddress();

			if (catchNameVar == null) {
				service.sendLabelText("[" + reply.getName() + " Responder] Forwarding message from " + num + " to forwarding address " + forwardNumber);
			} else {
				service.sendLabelText("[" + catchNameVar + " Responder] Forwarding message from " + num + " to forwarding address " + forwardNumber);
			}

		}
	}

	/*
	 * Specifically for the Catch All tag.
	 */
	private boolean sendCatchAllAutoResponse(CoreService service, String respName, IncomingSMS sms, String message, int rowId) {

		String num = sms.getNumber();
		String msg = sms.getMessage();
		AutoReply reply = rUtil.getAutoReply(getMainDb(), respName);
		ResponseBackLog bLog = getCatchAllBackLog(rowId, reply);

		String name = "";
		String catchName = "";

		// rowId picks the backlog row: row 1 uses the bare name, rows 2 and 3 the name with the
		// digit, shown in logs as "name (2)".
		if (rowId == 1) {
			name = reply.getName();
			catchName = reply.getName();
		} else {
			name = reply.getName() + String.valueOf(rowId);
			catchName = reply.getName() + " (" + String.valueOf(rowId) + ")";
		}

		boolean success;
		boolean forwarding = reply.isForwarding();
		String forNum = num;

		if (!Util.isEmpty(reply.getMessage())) {
			if (forwarding) {

				if (reply.getForwardAddress() == null) {
					forwarding = false;
					reply.setForwarding(forwarding);
					success = arSendText(num, message, respName, SMSUtil.TYPE_STND_AUTO_REPLY, sms);
				} else {
					// With an address longer than nine characters, the reply goes to the sender
					// and the forward text to the address; success and the number recorded in the
					// backlog come from the forward send. A missing or shorter address turns
					// forwarding off on the reply object, and only the reply is sent.
					if (reply.getForwardAddress().length() > 9) {

						arSendText(num, message, respName, SMSUtil.TYPE_STND_AUTO_REPLY, sms);

						String fwMsg = createForwardMessage(reply.getName(), num, msg);
						forNum = reply.getForwardAddress();

						success = arSendText(forNum, fwMsg, respName, SMSUtil.TYPE_FORWARDED, sms);

					} else {
						forwarding = false;
						reply.setForwarding(forwarding);
						success = arSendText(num, message, respName, SMSUtil.TYPE_STND_AUTO_REPLY, sms);
					}
				}
			} else { // regular
				success = arSendText(num, message, respName, SMSUtil.TYPE_STND_AUTO_REPLY, sms);
			}
		} else {
			// A blank reply text deactivates the reply and saves it.
			reply.setActive(false);
			reply.update(getMainDb());
			success = false;
			service.sendLabelText("[" + catchName + " Reply] This reply has no reply message set! Reply has been deactivated for this group.");
		}

		// In debug mode the backlog row and sent count are updated even when no text went out; the
		// returned value is still the send result.
		if (success || service.isInDebug()) {

			bLog.addRecent(forNum);

			if (!bLog.ResponseMessage().equals(reply.getMessage())) {
				bLog.ResponseMessage(reply.getMessage());
			}
			if (!bLog.ResponseLabel().equals(name)) {
				bLog.ResponseLabel(name);
			}

			service.getStorage().setRespBackLog(name, bLog);

			rUtil.increaseSentCount(getMainDb(), reply.getId());

			if (forwarding) {
				service.sendLabelText("[" + respName + " Responder] Forwarding message from " + sms.getNumber() + " to forwarding address " + forNum);
			}

			service.sendLabelText("Auto response " + catchName + " sent to " + forNum);

			return success;
		}

		service.sendLabelText("Auto response " + catchName + " failed to send to " + forNum);
		return false;
	}

	/*
	 * Standard send for everything else except the catch all :|
	 */
	private boolean sendAutoResponse(CoreService service, String respName, IncomingSMS sms, String message, boolean newCust) {

		String num = sms.getNumber();
		String msg = sms.getMessage();
		ResponseBackLog bLog = service.getStorage().getRespBackLog(respName);
		AutoReply reply = rUtil.getAutoReply(getMainDb(), respName);
		boolean forwarding = reply.isForwarding();
		String name = reply.getName();
		String orig_name = name;
		String forNum = num;

		boolean success = false;

		if (!Util.isEmpty(reply.getMessage())) {
			if (forwarding) {

				if (reply.getForwardAddress() == null) {
					forwarding = false;
					reply.setForwarding(forwarding);
					// newCust picks the SMS type: standard replies pass true and get the standard
					// type, custom replies false.
					success = arSendText(num, message, orig_name, newCust ? SMSUtil.TYPE_STND_AUTO_REPLY : SMSUtil.TYPE_CSTM_AUTO_REPLY, sms);
				} else {
					if (reply.getForwardAddress().length() > 9) {

						// When forwarding, the sender gets the reply's stored message rather than
						// the message argument, and the forwarded text is the incoming text
						// followed by " From {" number "}"; success is the forward send's result.
						arSendText(num, reply.getMessage(), orig_name, newCust ? SMSUtil.TYPE_STND_AUTO_REPLY : SMSUtil.TYPE_CSTM_AUTO_REPLY, sms);

						String fwMsg = createForwardMessage(orig_name, num, msg);
						fwMsg = msg + " From {" + num + "}";
						forNum = reply.getForwardAddress();

						success = arSendText(forNum, fwMsg, orig_name, newCust ? SMSUtil.TYPE_STND_AUTO_REPLY : SMSUtil.TYPE_CSTM_AUTO_REPLY, sms);
					} else {
						forwarding = false;
						reply.setForwarding(forwarding);
						success = arSendText(num, message, orig_name, newCust ? SMSUtil.TYPE_STND_AUTO_REPLY : SMSUtil.TYPE_CSTM_AUTO_REPLY, sms);
					}

				}

			} else { // regular
				success = arSendText(num, message, orig_name, newCust ? SMSUtil.TYPE_STND_AUTO_REPLY : SMSUtil.TYPE_CSTM_AUTO_REPLY, sms);
			}
		} else {
			reply.setActive(false);
			reply.update(getMainDb());
			success = false;
			service.sendLabelText("[" + name + " Reply] This reply has no reply message set! Reply has been deactivated for this group.");
		}

		if (success || service.isInDebug()) {

			// An outgoing callback fires when the reply has one configured and the
			// outgoing-callback key reads false.
			if (reply.isMessageCallback() && !Util.isEmpty(reply.getOutgoingURL()) && !getService().getStorage().getBoolean(getService().getString(R.string.key_callback_out_active))) {
				getService().sendCallBackRequest(forNum, message, reply.getOutgoingURL(), !reply.isOutgoingGet(), true, reply.isOutgoingJSON());
			}

			bLog.addRecent(forNum);

			if (!bLog.ResponseMessage().equals(reply.getMessage())) {
				bLog.ResponseMessage(reply.getMessage());
			}
			if (!bLog.ResponseLabel().equals(reply.getName())) {
				bLog.ResponseLabel(reply.getName());
			}

			service.getStorage().setRespBackLog(respName, bLog);
			
			// Reopens the main database if it is closed before the sent count is raised.
			if(!getMainDb().isOpen())
				getMainDb().initialize();

			rUtil.increaseSentCount(getMainDb(), reply.getId());

			if (forwarding) {
				service.sendLabelText("[" + respName + " Responder] Forwarding message from " + sms.getNumber() + " to forwarding address " + forNum);
			}

			service.sendLabelText("Auto response " + bLog.ResponseLabel() + " sent to " + forNum);

			return success;
		}

		service.sendLabelText("Auto response " + bLog.ResponseLabel() + " failed to send to " + forNum);

		return false;
	}

	/*
	 * Message is sent to the API server for checking to see if there's a match.
	 */
	private void checkWebAPI(IncomingSMS sms) {

		synchronized (webQueue) {
			webQueue.add(sms);
		}

		String tempApiResp = sms.getApiResponse();
		// An unresolved message starts a request only when none is in flight and some
		// incomingQueue entry still needs one; otherwise it waits in the web queue for
		// checkWebQueue to send it.
		if (tempApiResp == null || tempApiResp.equals("") || tempApiResp.equals(CHECK_API)) {
			if (!webQueue.ProcessingQuery()) {
				if (queriesWaiting()) {
					sendRequestToAPI(sms); // hasn't been sent yet.
				}
			}
		} else {

			// already has a response.
			// mark the query as sent and received.
			int loc = webQueue.indexOf(sms);

			if (loc != -1) {
				webQueue.querySent(loc, true);
				webQueue.ResponseReceived(loc, true);
			}
		}

	}

	/**
	 * Listener for one prediction request, holding the messages it batched. retried lets a failed
	 * request be posted once more before every batched message is marked with ERROR_CONNECTING.
	 */
	private class MessageApiProcessor implements AltWeb.ResponseListener {
		private IncomingSMS[] smsArray;
		private AltWeb web;
		private boolean retried = false;

		public MessageApiProcessor(AltWeb web, IncomingSMS[] smsArray) {
			this.smsArray = smsArray;
			this.web = web;
		}

		/**
		 * Reads the "data" array of results. Each item is matched to a web-queue entry by
		 * Message_Id; if its score clears the bar for its status, the result goes to the
		 * dashboard, the phrase is learned, the entry marked answered and category and score saved
		 * in apiResults. Items below the bar are only logged, so their entries wait for the
		 * timeout. The in-flight flag is cleared in finally whatever the parse does.
		 */
		@Override
		public void Response(String response) {

			String respName = null, score = null;
			String responseStatus = null;

			// Either error text from the server fails the whole batch as a connection error.
			if (response.contains("Error: Unable to read JSONObject") || response.contains("Error: Invalid Api key")) {
				service.sendLabelText("Prediction API returns: " + response);
				answerAllWithConnectionError();
			} else {

				String tempInd, tempEmail, tempUserId;

				String ind_Name_Key = context.getString(R.string.key_ind_indstry);
				String email_Key = context.getString(R.string.key_email);
				tempInd = getService().getStorage().getString(ind_Name_Key, "");
				tempEmail = getService().getStorage().getString(email_Key, "");
				tempUserId = tempEmail.contains("@") ? tempEmail.substring(0, tempEmail.indexOf("@")) : "";

				PhraseList plObj = PhraseList.getPhraseObj();

				try {
					int loc;
					JSONObject jsonObj = new JSONObject(response);

					if (jsonObj.has("data")) {

						JSONArray jsnArray = jsonObj.getJSONArray("data");

						for (int i = 0; i < jsnArray.length(); i++) {
							try {

								JSONParser.getInstance();

								JSONObject c = jsnArray.getJSONObject(i);

								String messId = c.optString("Message_Id", "");

								respName = c.optString("category", "");
								score = c.optString("score_level", "");
								responseStatus = c.optString("response_status");

								loc = webQueue.getMessageIndex(messId);

								if (loc != -1) {

									float score_level;

									String message = webQueue.getMessage(messId);
									String phone = webQueue.getPhone(messId);

									IncomingSMS temp = webQueue.getSMS(loc);
									String msg = temp.getMessage();
									String tempStr = temp.getApiResponse();

									try {
										score_level = Float.parseFloat(score);
									} catch (Exception e) {
										e.printStackTrace();
										score_level = 0.00f;
									}

									// A server match needs a score above 1.0; any other status
									// needs above 0.15. So 0.42 is accepted with a status other
									// than MATCHED_ON_SERVER and rejected with it. An unparseable
									// score counts as 0 and is rejected.
									if (score_level > 1.00f && responseStatus.equals("MATCHED_ON_SERVER")) {

										if (!tempUserId.equals("")) {
											ResponderDetail.getInstance().setPredictDetail(context, tempUserId, message, tempStr, "Advanced", phone,
													tempInd, msg, respName, 1);
										} else {
											service.sendLabelText("Email address was not found to add records in dashboard.");
										}

										// Adds the message to the phrase list under the returned
										// category.
										plObj.addNew(respName, message);
										plObj.close();

										synchronized (webQueue) {
											webQueue.ResponseReceived(loc, true);
											webQueue.setPredictionString(loc, tempStr);
											webQueue.setPredictionType(loc, 0);
											webQueue.setPredictionScore(loc, score);
										}
										ApiResult result = new ApiResult();
										result.respName = respName;
										result.score = score;

										apiResults.put(messId, result);

										// Runs the opt-out scan over incomingQueue after each
										// accepted result.
										checkForOptOuts();

										service.sendLabelText("ResponseMATCHED_ON_SERVER:" + score + ": " + "Catg:" + respName);
									} else if (score_level > 0.15f && !responseStatus.equals("MATCHED_ON_SERVER")) {

										if (tempUserId.equals("")) {
											service.sendLabelText("Email address was not found to add records in dashboard.");
										} else {

											ResponderDetail.getInstance().setPredictDetail(context, tempUserId, message, tempStr, "Advanced", phone,
													tempInd, msg, respName, 1);
										}

										plObj.addNew(respName, message);
										plObj.close();

										synchronized (webQueue) {
											webQueue.ResponseReceived(loc, true);
											webQueue.setPredictionString(loc, tempStr);
											webQueue.setPredictionType(loc, 0);
											webQueue.setPredictionScore(loc, score);
										}

										ApiResult result = new ApiResult();
										result.respName = respName;
										result.score = score;

										apiResults.put(messId, result);

										checkForOptOuts();

										service.sendLabelText("ResponseMATCHED_ON_PREDICT:" + score + ": " + "Catg:" + respName);

									} else {

										service.sendLabelText("ResponseNOT_MATCHED:" + score + ": " + "Catg:" + respName);

									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();

				} finally {
					webQueue.ProcessingQuery(false);
				}
				return;
			}
		}

		/**
		 * The first failure reposts the JSON held by web once through service.post; a second
		 * failure marks the batch as a connection error. The flag lives on this listener, so each
		 * request gets one retry.
		 */
		@Override
		public void GotError(String errorText, String errorDetail) {
			if (!this.retried) {
				retried = true;
				service.post(new Runnable() {
					@Override
					public void run() {
						web.Post(web.getJSONObject(), MessageApiProcessor.this, false);
					}
				});
			}
			else {
				answerAllWithConnectionError();
			}
		}

		/** Marks every text of this query answered with ERROR_CONNECTING and frees the web queue. */
		private void answerAllWithConnectionError() {
			if (smsArray != null) {
				for (IncomingSMS sms : smsArray) {
					if (sms != null) {
						sms.setResponseReceived(true);
						sms.setApiResponse(ERROR_CONNECTING);
					}
				}
			}
			webQueue.ProcessingQuery(false);
		}
		
	}

	/**
	 * Index of the reply whose name equals response ignoring case, or -1.
	 */
	private static int getHashResponse(ArrayList<AutoReply> replies, String response) {
		int size = replies.size();
		for (int i = 0; i < size; i++) {
			if (replies.get(i).getName().equalsIgnoreCase(response))
				return i;
		}
		return -1;
	}

	/**
	 * Acts on the phrase-list label stored on the message. A label naming a standard reply runs
	 * that reply: block checks, a dashboard entry, throttling, the removed check, group
	 * membership, trigger count, integration and incoming callback, then the send. An unsubscribe
	 * label opts the number out. Any other label is reset to CHECK_API. Returns true when the
	 * message is settled here.
	 */
	private boolean checkHashMapResponse(IncomingSMS sms) {

		String num = sms.getNumber();
		String msg = sms.getMessage();
		String content = sms.getStrippedMessage();
		boolean removed = sms.isRemoved();

		ArrayList<AutoReply> replies = rUtil.getAutoReplies(getMainDb(), AutoReply.STANDARD);

		String hRes = sms.getApiResponse().trim();
		if (!hRes.contains(CHECK_API)) {
			int dbLoc = getHashResponse(replies, hRes);
			if (dbLoc != -1) {

				AutoReply reply = replies.get(dbLoc);

				// CHECK AUTO REPLY FOR BLOCKING WORDS AND PATTERNS.
				String[] blockKeywords = reply.getBlockKeywords().toArray(new String[0]);
				String[] blockPatterns = reply.getBlockPatterns().toArray(new String[0]);

				boolean containsBlockKeywords = containsBlockKeyword(msg, blockKeywords);
				boolean containsBlockPatterns = containsBlockPattern(num, blockPatterns);
				// A blocked match returns false, so the later lists can still answer the message.
				if (containsBlockKeywords || containsBlockPatterns) {

				} else {
					SMSUtil.updateSMSGroupAndType(getService(), sms, reply.getName(), 2);

					String repMsg = reply.getMessage();
					String tempInd, tempEmail, tempUserId;

					final String USERPATTERN = "@";

					SharedPreferences spStage = context.getSharedPreferences("LHPrefe", 0);
					String stage = "Standard";

					// A dashboard entry needs both a user id from the stored email and a sample
					// key from the LHPrefe preferences.
					String sampKey = spStage.getString("SampleKey", "");
					tempUserId = "";
					String matchC = spStage.getString("matchOnCriteria", "");

					String ind_Name_Key = context.getString(R.string.key_ind_indstry);
					String email_Key = context.getString(R.string.key_email);

					tempInd = getService().getStorage().getString(ind_Name_Key, "");
					tempEmail = getService().getStorage().getString(email_Key, "");
					if (!Util.isEmpty(tempEmail) && tempEmail.contains(USERPATTERN)) {
						tempUserId = tempEmail.substring(0, tempEmail.indexOf("@"));

						DBEntry entryObj = DBEntry.getInstance();
						if (!sampKey.equals("")) {
							entryObj.addEntry(context, tempUserId, sampKey, repMsg, stage, num, tempInd, msg, hRes, 1, matchC);
						}
					} else {
						service.sendLabelText("Email address was not found to add records in dashboard.");
					}

					ResponseBackLog bLog = service.getStorage().getRespBackLog(reply.getName());

					if (repMsg != null && !repMsg.equals("")) {

						// Throttling is tested only for active replies; an inactive one goes on to
						// the group and counting steps.
						if (reply.isActive() && checkBackLog(service, num, bLog, reply)) {
							return true;
						}

						if (removed) {
							service.sendLabelText("Auto response " + reply.getName() + " triggered by " + num + ", but this number has opted out. No message sent.");
							return true;
						}

						// Group membership and the trigger count come before the send, so they
						// happen even when the reply is inactive.
						addCustomerToGroup(num, reply.getName(), false, true);
						SMSUtil.updateSMSGroupAndType(getService(), sms, reply.getName(), 2);

						reply.increaseTimesTriggered();
						reply.update(getMainDb());

						if (reply.getIntegrationType() > 1) {
							getService().sendIntegrationMessage(num, sms.getMessage(), reply.getIntegrationType());
						}

						if (reply.isMessageCallback() && !Util.isEmpty(reply.getIncomingURL()) && !getService().getStorage().getBoolean(getService().getString(R.string.key_callback_in_active))) {
							getService().sendCallBackRequest(num, sms.getMessage(), reply.getIncomingURL(), !reply.isIncomingGet(), false, reply.isIncomingJSON());
						}

						if (reply.isActive()) {

							// The Menu reply loses its sign-up line and always starts with the
							// menu marker, the same marker incoming() and checkOptOutWords use to
							// recognise menu text.
							if (reply.getName().equals("Menu")) {
								if (repMsg.contains("Sign Me Back Up!\n\n")) {
									repMsg = repMsg.replace("Sign Me Back Up!\n\n", "");
								}

								if (!repMsg.contains("<MENU>\n\n")) {
									repMsg = "<MENU>\n\n" + repMsg;
								}
							}

							if (sendAutoResponse(service, reply.getName(), sms, repMsg, true)) {
								if (reply.isForwarding()) {
									sendForwardMessage(reply, num, msg, null, 2, sms);
									SMSUtil.updateSMSGroupAndType(getService(), sms, reply.getName(), 9);
								}

								return true;
							}

						}

						// Inactive reply or failed send: the reply name becomes the label on the
						// object and on the queued copy, and the method ends by returning false.
						sms.setApiResponse(reply.getName());

						int tempIndex;
						synchronized (incomingQueue) {
							tempIndex = incomingQueue.getMessageIndex(sms.getMessageId());
							if (tempIndex != -1)
								sms = incomingQueue.setApiResponse(tempIndex, reply.getName());
						}

						if (reply.isForwarding() && reply.isActive()) {
							sendForwardMessage(reply, num, msg, null, 2, sms);
						}
					} else {

						service.sendLabelText("Auto response " + reply.getName() + " triggered by " + num + ", but the response to send is blank! No message sent.");
					}
				}
			} else if (hRes.contains("unsubscribe")) {
				if (hRes.contains("confirm")) {
					getService().Unsubscribe(num, msg, sms.getSMSId(), false);
				} else {
					getService().RemoveCustomer(num, msg, sms.getSMSId(), false);
				}

				removeFromQueue(sms);
				return true;
			} else {
				// Reset so the later stages of checkAutoResponseLists see the message as
				// unresolved.
				sms.setApiResponse(CHECK_API);
			}
		}

		return false;
	}

	/**
	 * Looks up the stripped message verbatim in the AI_Hashmap table and, when its category names
	 * a standard reply, runs the same reply steps as checkHashMapResponse, without counting a
	 * trigger; an unsubscribe category opts out. Returns true when settled.
	 */
	private boolean checkLargeHashMapExact(IncomingSMS sms) {

		String num = sms.getNumber();
		String msg = sms.getMessage();
		String content = sms.getStrippedMessage();
		boolean removed = sms.isRemoved();

		String respName = "";

		// check database for exact match
		Query query = (new Query()).select("Category").from("AI_Hashmap").where("Phrase").equalTo(content).limit(1);
		SqlDb db = getService().getHashMapDb();
		if(!db.isOpen())
			db.initialize();
		
		// The query runs under the hash-map database's lock, and the cursor is closed inside it.
		synchronized (db.getLock()) {
			Cursor cursor = query.executeQuery(db);
			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					respName = cursor.getString(0);

				}
				cursor.close();
			}
		}

		// If exact match not found, do nothing
		if (!Util.isEmpty(respName)) { // exact match found.

			// check against the correct auto reply
			ArrayList<AutoReply> replies = ReplyUtil.getInstance().getAutoReplies(getMainDb(), AutoReply.STANDARD);
			int dbLoc = getHashResponse(replies, respName);
			if (dbLoc != -1) {

				AutoReply reply = replies.get(dbLoc);

				// CHECK AUTO REPLY FOR BLOCKING WORDS AND PATTERNS.
				String[] blockKeywords = reply.getBlockKeywords().toArray(new String[0]);
				String[] blockPatterns = reply.getBlockPatterns().toArray(new String[0]);

				boolean containsBlockKeywords = containsBlockKeyword(msg, blockKeywords);
				boolean containsBlockPatterns = containsBlockPattern(num, blockPatterns);
				if (containsBlockKeywords || containsBlockPatterns) {

				} else {
					SMSUtil.updateSMSGroupAndType(getService(), sms, reply.getName(), 2);

					String repMsg = reply.getMessage();
					String tempInd, tempEmail, tempUserId;

					final String USERPATTERN = "@";

					SharedPreferences spStage = context.getSharedPreferences("LHPrefe", 0);
					String stage = "Standard";

					String sampKey = spStage.getString("SampleKey", "");
					tempUserId = "";
					String matchC = spStage.getString("matchOnCriteria", "");

					String ind_Name_Key = context.getString(R.string.key_ind_indstry);
					String email_Key = context.getString(R.string.key_email);

					tempInd = getService().getStorage().getString(ind_Name_Key, "");
					tempEmail = getService().getStorage().getString(email_Key, "");
					if (!Util.isEmpty(tempEmail) && tempEmail.contains(USERPATTERN)) {
						tempUserId = tempEmail.substring(0, tempEmail.indexOf("@"));

						DBEntry entryObj = DBEntry.getInstance();
						if (!sampKey.equals("")) {
							entryObj.addEntry(context, tempUserId, sampKey, repMsg, stage, num, tempInd, msg, respName, 1, matchC);
						}
					} else {
						service.sendLabelText("Email address was not found to add records in dashboard.");
					}

					ResponseBackLog bLog = service.getStorage().getRespBackLog(reply.getName());

					if (repMsg != null && !repMsg.equals("")) {

						if (reply.isActive() && checkBackLog(service, num, bLog, reply)) {
							return true;
						}

						if (removed) {
							service.sendLabelText("Auto response " + reply.getName() + " triggered by " + num + ", but this number has opted out. No message sent.");
							return true;
						}

						addCustomerToGroup(num, reply.getName(), false, true);
						SMSUtil.updateSMSGroupAndType(getService(), sms, reply.getName(), 2);

						if (reply.getIntegrationType() > 1) {
							getService().sendIntegrationMessage(num, sms.getMessage(), reply.getIntegrationType());
						}

						if (reply.isMessageCallback() && !Util.isEmpty(reply.getIncomingURL()) && !getService().getStorage().getBoolean(getService().getString(R.string.key_callback_in_active))) {
							getService().sendCallBackRequest(num, sms.getMessage(), reply.getIncomingURL(), !reply.isIncomingGet(), false, reply.isIncomingJSON());
						}

						if (reply.isActive()) {

							if (reply.getName().equals("Menu")) {
								if (repMsg.contains("Sign Me Back Up!\n\n")) {
									repMsg = repMsg.replace("Sign Me Back Up!\n\n", "");
								}

								if (!repMsg.contains("<MENU>\n\n")) {
									repMsg = "<MENU>\n\n" + repMsg;
								}
							}

							if (sendAutoResponse(service, reply.getName(), sms, repMsg, true)) {
								if (reply.isForwarding() && reply.isActive()) {
									sendForwardMessage(reply, num, msg, null, 2, sms);
									SMSUtil.updateSMSGroupAndType(getService(), sms, reply.getName(), 9);
								}

								return true;
							}

						}

						sms.setApiResponse(reply.getName());

						int tempIndex;
						synchronized (incomingQueue) {
							tempIndex = incomingQueue.getMessageIndex(sms.getMessageId());
							if (tempIndex != -1)
								sms = incomingQueue.setApiResponse(tempIndex, reply.getName());
						}

						if (reply.isForwarding() && reply.isActive()) {
							sendForwardMessage(reply, num, msg, null, 2, sms);
							SMSUtil.updateSMSGroupAndType(getService(), sms, reply.getName(), 9);
						}
					} else {

						service.sendLabelText("Auto response " + reply.getName() + " triggered by " + num + ", but the response to send is blank! No message sent.");
					}
				}
			} else if (respName.contains("unsubscribe")) {

				if (respName.contains("confirm")) {
					getService().Unsubscribe(num, msg, sms.getSMSId(), false);
				} else {
					getService().RemoveCustomer(num, msg, sms.getSMSId(), false);
				}

				removeFromQueue(sms);
				return true;
			} else {
				sms.setApiResponse(CHECK_API);
			}

		}

		return false;
	}

	/**
	 * Threshold test for a predicted score. A score of at least 0.35 also adds the message to the
	 * phrase list. The threshold is MIN_HASH plus (20 - matchLength/8) × 0.0325 with integer
	 * division: match length 40 gives 15 × 0.0325 = 0.4875 and a threshold of 0.7375; length 0
	 * gives 0.65 and 0.90. An unparseable score counts as 0.
	 */
	private boolean scoreMatches(String score, int matchLength, String respName, String msg) {
		float nScore = 0.00f;

		try {
			nScore = Float.parseFloat(score);
		} catch (Exception e) {
		}

		if(nScore >= 0.35f){
			phrases.addNew(respName, msg);
		}
		float smallerHash = (20 - matchLength / 8);
		float ceiling = smallerHash * 0.0325f;
		float floor = MIN_HASH;
		float notch = floor + ceiling;

		if (nScore >= notch) {

			return true;
		}

		return false;
	}

	/**
	 * Turns a remote prediction into an action. The entry is found in the web queue by number and
	 * text; a blank or "No matches found." label gives NO_RESPONSE and ERROR_CONNECTING gives
	 * NO_CONNECTION. Otherwise the first standard reply other than the catch-all whose lowercased
	 * name contains the label and passes scoreMatches is run: a successful send returns RESPONDED,
	 * a match without a send SENT_TO_WEB, and no match NO_RESPONSE.
	 */
	private int checkAPIResponse(IncomingSMS sms) {

		String num = sms.getNumber();
		String message = sms.getMessage();
		String content = sms.getStrippedMessage();
		boolean removed = sms.isRemoved();

		String tmp;
		ArrayList<AutoReply> replies = rUtil.getAutoReplies(getMainDb(), AutoReply.STANDARD);
		boolean[] active = getActive(replies);
		int loc = webQueue.indexOf(num, message);

		if (loc != -1) {
			String resp = webQueue.getApiResponse(loc).toLowerCase(SBTConstants.CURRENT_LOCALE);
			String score = webQueue.getApiScore(loc);

			if (resp == null || resp.equals("") || resp.equalsIgnoreCase("No matches found.") || resp.equalsIgnoreCase(ERROR_CONNECTING)) {
				if (resp != null && resp.equalsIgnoreCase(ERROR_CONNECTING)) {
					return NO_CONNECTION;
				}
			} else {
				int count = active.length;

				for (int x = 0; x < count; x++) {

					AutoReply reply = replies.get(x);

					if (reply.getName().equals(CATCH_ALL_TITLE)) {
						continue;
					}

					String r_MyKey = reply.getName().toLowerCase(SBTConstants.CURRENT_LOCALE);

					// Substring test, so label "sale" matches a reply named "Summer Sale". A match
					// that fails the score, is blocked or has blank text moves on to the next
					// reply.
					if (r_MyKey.contains(resp)) {
						if (scoreMatches(score, reply.getMatchLength(), resp, content)) {

							// CHECK AUTO REPLY FOR BLOCKING WORDS AND PATTERNS.
							String[] blockKeywords = reply.getBlockKeywords().toArray(new String[0]);
							String[] blockPatterns = reply.getBlockPatterns().toArray(new String[0]);

							boolean containsBlockKeywords = containsBlockKeyword(message, blockKeywords);
							boolean containsBlockPatterns = containsBlockPattern(num, blockPatterns);
							if (containsBlockKeywords || containsBlockPatterns) {

							} else {
								String replyMsg = reply.getMessage();

								tmp = replyMsg;

								ResponseBackLog bLog = service.getStorage().getRespBackLog(reply.getName());

								if (tmp != null && !tmp.equals("")) {
									// A throttled or removed number still counts as RESPONDED,
									// which takes the message out of the web queue.
									if (active[x] && checkBackLog(service, num, bLog, reply)) {
										return RESPONDED;
									}

									if (removed) {
										service.sendLabelText("Auto response " + reply.getName() + " triggered by " + num
												+ ", but this number has opted out. No message sent.");
										return RESPONDED;
									}

									addCustomerToGroup(num, reply.getName(), false, true);
									SMSUtil.updateSMSGroupAndType(getService(), sms, reply.getName(), 2);

									reply.increaseTimesTriggered();
									reply.update(getMainDb());
									

									if (reply.getIntegrationType() > 1) {
										getService().sendIntegrationMessage(num, sms.getMessage(), reply.getIntegrationType());
									}

									if (reply.isMessageCallback() && !Util.isEmpty(reply.getIncomingURL()) && !getService().getStorage().getBoolean(getService().getString(R.string.key_callback_in_active))) {
										getService().sendCallBackRequest(num, sms.getMessage(), reply.getIncomingURL(), !reply.isIncomingGet(), false, reply.isIncomingJSON());
									}

									if (active[x]) {

										int type = sms.getpredictionType();

										// The switch has only a default case, so every prediction
										// type is sent the same way.
										switch (type) {
										default:

											if (sendAutoResponse(service, reply.getName(), sms, replyMsg, true)) {

												if (reply.isForwarding()) {
													sendForwardMessage(reply, num, message, null, 9, sms);
												}

												return RESPONDED;
											}

											break;
										}
									}

									if (reply.isForwarding() && reply.isActive())
										sendForwardMessage(reply, num, message, null, 9, sms);

									return SENT_TO_WEB;

								} else {
									service.sendLabelText("Auto response " + reply.getName() + " triggered by " + num + ", but the response to send is blank! No message sent.");
								}

							}
						}
					}

				}

			}

		}

		return NO_RESPONSE;
	}

	/**
	 * Matches the message against each standard reply's keywords, except the catch-all, under
	 * every match type, and runs the first reply that hits and is not blocked. Messages already
	 * harvested in incomingQueue are skipped. Returns true when a reply was sent or the message
	 * otherwise settled.
	 */
	private boolean checkStandardResponses(IncomingSMS sms) {

		String num = sms.getNumber();
		String msg = sms.getMessage();
		String strippedMessage = sms.getStrippedMessage();

		boolean removed = sms.isRemoved();

		// if it's already been responded, and harvested, then don't respond
		// again.

		ArrayList<AutoReply> replies = rUtil.getAutoReplies(getMainDb(), AutoReply.STANDARD);
		// Active flags are copied before the loop, so a reply disabled below still reads as it was
		// when the loop began.
		boolean[] active = getActive(replies);

		synchronized (incomingQueue) {

			int tempIndex = incomingQueue.indexOf(num, msg);
			if (tempIndex != -1) {
				if (incomingQueue.Harvested(tempIndex) == true) {
					return false;
				}
			}
		}

		for (int x = 0; x < active.length; x++) {

			if (replies.get(x).getName().equals(CATCH_ALL_TITLE)) {
				continue;
			}

			int kSize = replies.get(x).getKeywords().size();
			ArrayList<String> respKeys = replies.get(x).getKeywords();
			AutoReply reply = replies.get(x);
			String replyName = reply.getName();

			// StagePref is cleared for each reply so the stage read after a hit is the one
			// hasPhrase just wrote.
			SharedPreferences spStage = context.getSharedPreferences("StagePref", 0);

			SharedPreferences.Editor editStage = spStage.edit();
			editStage.clear();
			editStage.commit();

			for (String matchType : searchCriteria){
				

				if (matchType != null) {

					for (int y = 0; y < kSize; y++) {

						if (hasPhrase(service, respKeys.get(y), strippedMessage, reply.getMatchLength(), matchType, reply.getName(), reply.getType())) {

							// CHECK AUTO REPLY FOR BLOCKING WORDS AND PATTERNS.
							String[] blockKeywords = reply.getBlockKeywords().toArray(new String[0]);
							String[] blockPatterns = reply.getBlockPatterns().toArray(new String[0]);

							boolean containsBlockKeywords = containsBlockKeyword(msg, blockKeywords);
							boolean containsBlockPatterns = containsBlockPattern(num, blockPatterns);
							if (containsBlockKeywords || containsBlockPatterns) {

							} else {
								AutoReply tempReplyMessage = reply;
								SMSUtil.updateSMSGroupAndType(getService(), sms, reply.getName(), 2);
								String tempMsg = tempReplyMessage.getMessage();

								String respName = replyName;

								String en_Keyword = respKeys.get(y);
								String incomingMessage = msg;
								String ind_Name_Key = context.getString(R.string.key_ind_indstry);
								String email_Key = context.getString(R.string.key_email);

								String tempInd = null;
								String tempEmail = null;
								String stage = null;
								String matchC = null;

								SharedPreferences prefResponder = PreferenceManager.getDefaultSharedPreferences(context);
								SharedPreferences sPref = context.getSharedPreferences("StagePref", 0);

								tempInd = prefResponder.getString(ind_Name_Key, "");
								tempEmail = prefResponder.getString(email_Key, "");
								stage = sPref.getString("Stage", "");
								matchC = sPref.getString("matchOnCriteria", "");

								// Stage defaults to Standard when hasPhrase stored none.
								if (stage.equals(""))
									stage = "Standard";

								if (!Util.isEmpty(tempEmail) && tempEmail.contains("@")) {
									String tempUserId = tempEmail.substring(0, tempEmail.indexOf("@"));
									ResponderDetail.getInstance().setDetail(context, tempUserId, en_Keyword, tempMsg, stage, num, tempInd, incomingMessage,
											respName, 1, matchC);
								} else {
									service.sendLabelText("Email address is not found to add records in dashboard.");
								}
								ResponseBackLog bLog = service.getStorage().getRespBackLog(reply.getName());

								if (tempMsg != null && !tempMsg.equals("")) {

									// A reply holding unfilled placeholders is disabled and saved,
									// and the message counts as handled.
									if (Util.hasReplaceKeywords(tempMsg)) {
										service.sendLabelText("Standard Auto response " + reply.getName() + " triggered by " + num
												+ ", but the response to send has incomplete information!. No message sent, and responder disabled.");
										reply.setActive(false);
										reply.update(getMainDb());
										return true;
									}

									if (active[x] && checkBackLog(service, num, bLog, reply)) {
										return true;
									}

									if (removed) {
										service.sendLabelText("Standard Auto response " + reply.getName() + " triggered by " + num
												+ ", but this number has opted out. No message sent.");
										return true;
									}

									addCustomerToGroup(num, reply.getName(), false, true);
									SMSUtil.updateSMSGroupAndType(getService(), sms, reply.getName(), 2);

									reply.increaseTimesTriggered();
									reply.update(getMainDb());

									if (reply.getIntegrationType() > 1) {
										getService().sendIntegrationMessage(num, sms.getMessage(), reply.getIntegrationType());
									}

									if (reply.isMessageCallback() && !Util.isEmpty(reply.getIncomingURL()) && !getService().getStorage().getBoolean(getService().getString(R.string.key_callback_in_active))) {
										getService().sendCallBackRequest(num, sms.getMessage(), reply.getIncomingURL(), !reply.isIncomingGet(), false, reply.isIncomingJSON());
									}

									if (active[x]) {

										if (reply.getName().equals("Menu")) {
											if (tempMsg.contains("Sign Me Back Up!\n\n")) {
												tempMsg = tempMsg.replace("Sign Me Back Up!\n\n", "");
											}

											if (!tempMsg.contains("<MENU>\n\n")) {
												tempMsg = "<MENU>\n\n" + tempMsg;
											}
										}

										if (sendAutoResponse(service, reply.getName(), sms, tempMsg, true)) {

											if (reply.isForwarding()) {
												sendForwardMessage(reply, num, msg, null, 9, sms);
											}

											return true;
										}
										
									}

									sms.setApiResponse(reply.getName());

									synchronized (incomingQueue) {
										int tempIndex = incomingQueue.getMessageIndex(sms.getMessageId());
										if (tempIndex != -1)
											sms = incomingQueue.setApiResponse(tempIndex, reply.getName());
									}

									// Only an active reply with forwarding continues: it logs the
									// forward and the loop goes on to the next keyword instead of
									// returning.
									if (!reply.isForwarding() || !active[x]) {
										return true;
									}

									sendForwardMessage(reply, num, msg, null, 9, sms);
								} else {
									service.sendLabelText("Standard Auto response " + reply.getName() + " triggered by " + num
											+ ", but the response to send is blank! No message sent.");
								}

							}
						}
					}
				}
			}

		}

		return false;
	}

	/**
	 * Matches a keyword against a message, both lowercased and trimmed, for one match type, and on
	 * success stores the reply's stage and the match type in StagePref. EXACT_MATCH needs
	 * equality. The containment type accepts a message containing the key and at most matchLength
	 * longer, or a key containing the message and at most two longer. Empty keys never match;
	 * other match types return false.
	 */
	private static boolean hasPhrase(Context context, String key, String strippedMessage, int matchLength, String matchType, String name, int type) {

		String word = strippedMessage.toLowerCase(SBTConstants.CURRENT_LOCALE).trim();
		key = key.toLowerCase(SBTConstants.CURRENT_LOCALE).trim();

		SharedPreferences spStage = context.getSharedPreferences("StagePref", 0);

		if (key.equals(""))
			return false;

		// Keys under four characters get matchLength 0, so the message-contains-key branch cannot
		// fire for them; only equality or the key-contains-message branch can.
		if (key.length() < 4)
			matchLength = 0;

		if (matchType.equals("EXACT_MATCH") && word.equals(key)) {

			SharedPreferences.Editor editStage = spStage.edit();
			editStage.putString("Stage", getReplyType(context, name, type));
			editStage.putString("matchOnCriteria", "EXACT_MATCH");
			editStage.commit();
			return true;
		}

		if (matchType.equals("MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE")) {

			if (word.contains(key) && !word.equals(key)) {

				int mSize = word.length();
				int kSize = key.length();

				// Key "pizza" (5) with match length 10 accepts "i want pizza" (12), as 12 lies
				// between 5 and 15.
				if (mSize >= kSize && mSize <= (kSize + matchLength)) {

					SharedPreferences.Editor editStage = spStage.edit();
					editStage.putString("Stage", getReplyType(context, name, type));
					editStage.putString("matchOnCriteria", "MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE");
					editStage.commit();

					return true;
				}

			}

			else if (key.contains(word) && !word.equals(key) && key.length() <= word.length() + 2) {

				SharedPreferences.Editor editStage = spStage.edit();
				editStage.putString("Stage", getReplyType(context, name, type));
				editStage.putString("matchOnCriteria", "MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE");
				editStage.commit();

				return true;
			}
		}

		return false;
	}

	/**
	 * Stage label for the dashboard: Custom and OptOuts by type; otherwise Advanced for the group
	 * replies and the catch-all, Standard for the rest.
	 */
	private static String getReplyType(Context context, String name, int type) {
		switch (type) {
		case AutoReply.CUSTOM:
			return "Custom";
		case AutoReply.OPT_OUT:
			return "OptOuts";
		default:
			if (name.equals("Responded Once") || name.equals("Second Response") 
					|| name.equals("Responded Twice") || name.equals("Third Response") 
					|| name.equals(context.getString(R.string.catchAllTitle)))
				return "Advanced";
			else
				return "Standard";
		}
	}

	/**
	 * This method checks all custom responses and keywords for a matching response to the incoming message. If successful, the response is then attempted to be
	 * sent to the recipient.
	 * 
	 * @param sms
	 *            Message object containing number, message, and other information crucial to the SMS system.
	 * @return true if a matching response was made, false if not.
	 */
	private boolean checkCustomResponses(IncomingSMS sms) {

		String num = sms.getNumber();
		String msg = sms.getMessage();
		String strippedMessage = sms.getStrippedMessage();

		boolean removed = sms.isRemoved();

		ArrayList<AutoReply> replies = rUtil.getAutoReplies(getMainDb(), AutoReply.CUSTOM);

		// null means no custom replies are stored; it is logged and nothing matches.
		if (replies == null) {
			service.sendLabelText("Incoming message from " + num + " processed no custom auto responses because none have been saved.");
			return false;
		}

		boolean active[] = getActive(replies);

		for (int x = 0; x < active.length; x++) {

			// GET ALL THE KEYWORDS FOR THIS AUTORESPONDER

			int kSize = replies.get(x).getKeywords().size();
			ArrayList<String> respKeys = replies.get(x).getKeywords();
			AutoReply reply = replies.get(x);

			// Keyword is the outer loop and match type the inner here, the reverse of
			// checkStandardResponses, so an earlier keyword's containment match can win over a
			// later keyword's exact match.
			for (int y = 0; y < kSize; y++) {
				// COMPARE THE INCOMING PIECE OF TEXT AGAINST EACH PREDEFINED
				// KEYWORD.
				for (String matchType : searchCriteria) {
					if (matchType != null) {
						int matchLength = reply.getMatchLength();
						if (hasPhrase(context, respKeys.get(y), strippedMessage, matchLength, matchType, reply.getName(), reply.getType())) {
							// CHECK AUTO REPLY FOR BLOCKING WORDS AND
							// PATTERNS.
							String[] blockKeywords = reply.getBlockKeywords().toArray(new String[0]);
							String[] blockPatterns = reply.getBlockPatterns().toArray(new String[0]);

							boolean containsBlockKeywords = containsBlockKeyword(msg, blockKeywords);
							boolean containsBlockPatterns = containsBlockPattern(num, blockPatterns);
							if (containsBlockKeywords || containsBlockPatterns) {

							} else {
								SMSUtil.updateSMSGroupAndType(getService(), sms, reply.getName(), 3);
								String respName = reply.getName();
								SharedPreferences spStage = context.getSharedPreferences("StagePref", 0);

								String repMsg = reply.getMessage();
								String stage = spStage.getString("Stage", "");

								String respMsg = repMsg;
								String ind_Name_Key = context.getString(R.string.key_ind_indstry);
								final String USERPATTERN = "@";
								String tempInd = getService().getStorage().getString(ind_Name_Key, "");
								String email_Key = context.getString(R.string.key_email);
								String tempEmail = null;

								tempEmail = getService().getStorage().getString(email_Key, "");

								// Stage defaults to Custom; the match type that hit goes to the
								// dashboard as the match criteria.
								if (stage.equals(""))
									stage = "Custom";

								String tempUserId;
								if (!Util.isEmpty(tempEmail) && tempEmail.contains(USERPATTERN)) {
									tempUserId = tempEmail.substring(0, tempEmail.indexOf("@"));
								} else {
									tempUserId = "";
								}

								String en_Keyword = respKeys.get(y);

								if (tempUserId.equals("")) {
									service.sendLabelText("Email address was not found to add records in dashboard.");

								} else {
									ResponderDetail.getInstance().setDetail(context, tempUserId, en_Keyword, respMsg, stage, num, tempInd,
											msg, respName, 1, matchType);
								}

								ResponseBackLog bLog = service.getStorage().getRespBackLog(reply.getName());

								if (respMsg != null && !respMsg.equals("")) {

									if (Util.hasReplaceKeywords(repMsg)) {
										service.sendLabelText("Standard Auto response " + reply.getName() + " triggered by " + num
												+ ", but the response to send has incomplete information!. No message sent, and responder disabled.");
										reply.setActive(false);
										reply.update(getMainDb());
										return true;
									}

									if (active[x] && checkBackLog(service, num, bLog, reply)) {
										return true;
									}

									if (removed) {
										service.sendLabelText("Auto response " + reply.getName() + " triggered by " + num
												+ ", but this number has opted out. No message sent.");
										return true;
									}

									// Custom replies do not lift the opt-out when adding to the
									// group, and send with the custom SMS type.
									addCustomerToGroup(num, reply.getName(), false, false);
									SMSUtil.updateSMSGroupAndType(getService(), sms, reply.getName(), 3);

									reply.increaseTimesTriggered();
									reply.update(getMainDb());

									if (reply.getIntegrationType() > 1) {
										getService().sendIntegrationMessage(num, sms.getMessage(), reply.getIntegrationType());
									}

									if (reply.isMessageCallback() && !Util.isEmpty(reply.getIncomingURL()) && !getService().getStorage().getBoolean(getService().getString(R.string.key_callback_in_active))) {
										getService().sendCallBackRequest(num, sms.getMessage(), reply.getIncomingURL(), !reply.isIncomingGet(), false, reply.isIncomingJSON());
									}

									if (active[x]) {

										if (sendAutoResponse(service, reply.getName(), sms, respMsg, false)) {
											if (reply.isForwarding()) {
												sendForwardMessage(reply, num, msg, null, 9, sms);
											}
											return true;
										}

									}

									sms.setApiResponse(reply.getName());

									synchronized (incomingQueue) {
										int tempIndex = incomingQueue.getMessageIndex(sms.getMessageId());
										if (tempIndex != -1)
											sms = incomingQueue.setApiResponse(tempIndex, reply.getName());
									}

									if (!reply.isForwarding() || !active[x]) {
										return true;
									}

									sendForwardMessage(reply, num, msg, null, 9, sms);
								} else {
									service.sendLabelText("Auto response " + reply.getName() + " triggered by " + num
											+ ", but the response to send is blank! No message sent.");
								}
							}
						}
					}

				}

			}

		}
		return false;
	}

	/**
	 * Snapshot of each reply's active flag, in list order.
	 */
	private static boolean[] getActive(ArrayList<AutoReply> list) {

		boolean[] active = new boolean[list.size()];

		for (int x = 0; x < active.length; x++) {

			active[x] = list.get(x).isActive();

		}

		return active;
	}

	/**
	 * Substring test on the number: pattern 555 blocks any number containing those digits. Null
	 * and empty patterns are ignored.
	 */
	private static boolean containsBlockPattern(String num, String[] blockPatterns) {
		for (String blockPattern : blockPatterns) {
			if (blockPattern != null) {
				if (!blockPattern.equals("")) {
					if (num.contains(blockPattern)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Whole-word keyword test using spaces. The keyword needs a space before it unless it starts
	 * the message, and after it unless it ends the message, judged at its first occurrence. "stop"
	 * in "stop now" becomes "stop ", which is found; in "nonstop" it becomes " stop", which is
	 * not. A keyword absent from the message gets both spaces and still fails.
	 */
	private static boolean containsBlockKeyword(String msg, String[] blockKeywords) {

		msg = msg.toLowerCase(SBTConstants.CURRENT_LOCALE);

		for (String s : blockKeywords) {

			if (Util.isEmpty(s)) {
				continue;
			}

			boolean withPreSpace = true;
			boolean withPostSpace = true;

			s = s.toLowerCase(SBTConstants.CURRENT_LOCALE);
			boolean contains = msg.contains(s);

			if (contains) {
				int location = msg.indexOf(s);
				// at the beginning, no leading space needed
				if (location == 0) {
					withPreSpace = false;
				}
				// at the end, no trailing space needed
				int max = location + s.length();
				if (max >= msg.length()) {
					withPostSpace = false;
				}
			}

			if (withPreSpace && !s.startsWith(" ")) {
				s = " " + s;
			}
			if (withPostSpace && !s.endsWith(" ")) {
				s = s + " ";
			}

			contains = msg.contains(s);

			if (contains) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the custom auto reply with a keyword contained in the message.
	 * 
	 * @param msg
	 *            Incoming message.
	 * @return Name of the matching reply, prefixed with NOT_ACTIVE when the reply is inactive, or null.
	 */
	private static String checkForResponse(CoreService service, String msg) {

		String respKey = "";

		// check all the keywords inside the database for an
		// auto-response to send to this customer.

		ArrayList<AutoReply> replies = ReplyUtil.getInstance().getAutoReplies(service.getMainDb(), AutoReply.CUSTOM);

		if (replies == null) {
			return null;
		}

		boolean active[] = new boolean[replies.size()];

		for (int x = 0; x < replies.size(); x++) {

			active[x] = replies.get(x).isActive();

		}

		for (int x = 0; x < active.length; x++) {

			int kSize = replies.get(x).getKeywords().size();
			ArrayList<String> respKeys = replies.get(x).getKeywords();
			AutoReply reply = replies.get(x);

			for (int y = 0; y < kSize; y++) {

				String temp = respKeys.get(y).toLowerCase(SBTConstants.CURRENT_LOCALE);

				// Plain substring test in list order; the first keyword found decides, with no
				// block or length checks.
				if (msg.toLowerCase(SBTConstants.CURRENT_LOCALE).contains(temp)) {

					if (active[x]) {
						respKey = reply.getName(); // found response.
					} else {
						respKey = NOT_ACTIVE + reply.getName();
					}

					return respKey;
				}
			}
		}

		return null;
	}

	/**
	 * Prunes dontAddList under its own lock using the current time.
	 */
	public void cleanseDontAddList() {
		if (dontAddList != null) {
			synchronized (dontAddList) {
				long cTime = System.currentTimeMillis();
				cleanDontAddList(cTime);
			}
		}
	}

	private static void cleanDontAddList(long cTime) {
		// Go through the list and check against the oldest items and
		// see if they are still eligble to remain in the Dont Add List.
		// Eligiblity is based against a time stamp of 24 hours.
		for (int x = dontAddList.size() - 1; x > -1; x--) {
			// 24 hours is 86,400,000 ms; entries stamped more than that before cTime are removed,
			// scanning backwards so removals keep lower indices valid.
			long productStamp = dontAddList.getSecond(x) + (1000 * 60 * 60 * 24);

			// It's been 24 hours greater than the date stamp on the item.
			if (productStamp < cTime) {
				dontAddList.remove(x);
			}
		}
	}

	/**
	 * Adds a number to the contact group linked to a reply. A missing contact is created verified
	 * in All Contacts, and in that group when one is linked; an existing contact is added only if
	 * not already a member. The reply's contact count rises in both cases unless the reply id
	 * equals the All Contacts group id. With contactFiltering, numbers on dontAddList are skipped
	 * and unModNumber comes off the opt-out list.
	 */
	private void addCustomerToGroup(String num, String replyName, boolean contactFiltering, boolean removeOptOut) {

		if (contactFiltering) {
			if (dontAddList.firstListContains(num)) {
				return; // Contact can never be added again, unless manually
				// added to the system.
			}

			/**
			 * Removes the unmodified number from the opt outs.
			 */
			String unMod;
			if (num.equals(unModNumber)) {
				unMod = num;
				service.RemoveFromOptOut(num);
			} else {
				unMod = unModNumber;
				service.RemoveFromOptOut(unMod);
			}
		}



		GroupUtil gUtil = GroupUtil.getInstance();
		long autoReplyId = rUtil.getAutoReplyId(getMainDb(), replyName);
		long contactGroupId = gUtil.getContactGroupIdFromReplyGroupId(getMainDb(), autoReplyId);
		ContactUtil cUtil = ContactUtil.getInstance();
		Contact con = cUtil.getContact(getMainDb(), num);

		// contact didn't exist yet, it must be added to all contacts, and the
		// selected responders group.
		if (con == null) {
			con = new Contact();
			con.setPhone(num);
			long now = System.currentTimeMillis();
			con.setFirstText(now);
			con.setCreateDate(now);
			con.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
			if (contactGroupId != -1) {
				con.addGroup(contactGroupId);
			}
			con.setVerified(1);
			con.insert(getMainDb());

			if (autoReplyId != DBConst.ALL_CONTACTS_GROUP_ID) {
				rUtil.increaseContactCount(getMainDb(), autoReplyId);
			}

			if (contactGroupId != -1) {
				service.sendLabelText("Contact [" + num + "] added to the '" + gUtil.getContactGroupName(getMainDb(), contactGroupId) + "' contact group.");
			} else {
				service.sendLabelText("Contact [" + num + "] added to the New Contacts group only. The auto reply '" + replyName
						+ " does not have a contact group linked.");
			}

		} else if (!con.getGroups().contains(contactGroupId)) { // User already in database and Should only be added to this
			// group when
			// they're not already in it.
			con.addGroup(contactGroupId);
			con.setVerified(1);
			con.update(getMainDb());
			service.sendLabelText("Contact [" + num + "] added to the '" + gUtil.getContactGroupName(getMainDb(), contactGroupId) + "' contact group.");

			if (autoReplyId != DBConst.ALL_CONTACTS_GROUP_ID) {
				rUtil.increaseContactCount(getMainDb(), autoReplyId);
			}
		}

	}

	/**
	 * Same result handling as arSendText, but sends with the core auto-reply type and no
	 * completion callback.
	 */
	private boolean sendMainText(String number, String message, String label) {

		SendResult result = service.sendText(number, message, label, SMSUtil.TYPE_CORE_AUTO_REPLY, 0, null);

		switch (result) {
		case OVER_LIMIT:
			service.sendLimitReached();
			SMSUtil.getInstance().markSMSFailed(getService(), number, message);
			return false;
		case SENT:
			return true;
		case DEBUG:
			return false;
		case EXTENSION:
			return true;
		case ERROR:
			SMSUtil.getInstance().markSMSFailed(getService(), number, message);
			return false;
		}

		return false;
	}

	/**
	 * Handles the sending process of the immediate reply message.
	 * 
	 * @param number
	 *            Recipient number.
	 * @param message
	 *            Original message that arrived to user.
	 * @param forwarding
	 *            True or false if the reply has forwarding enabled.
	 * @param reply
	 *            The actual AutoReply object.
	 * @param replyText
	 *            The reply text to send.
	 * @return True if the message was sent or will be sent, otherwise false.
	 */
	private boolean handleMainSentProcess(String number, String message, boolean forwarding, AutoReply reply, String replyText) {

		// The forward goes out before the reply; an address shorter than ten characters turns
		// forwarding off and saves the reply.
		String forwardNumber = null;
		if (forwarding) {
			forwardNumber = reply.getForwardAddress();

			if (forwardNumber == null || forwardNumber.length() < 10) { // bad! stop forwarding!
				reply.setForwarding(false);
				reply.update(getMainDb());
			} else {
				sendMainText(forwardNumber, createForwardMessage(reply.getName(), number, message), reply.getName());
			}
		}

		if (Util.isEmpty(replyText)) {
			service.sendLabelText("[" + reply.getName() + " Reply] Message to reply with is blank! No message sent to " + number);
			return false;
		}

		// Send a text message
		boolean success = sendMainText(number, replyText, reply.getName());

		if (success) {

			if (forwarding) {
				if (forwardNumber != null) {
					if (forwardNumber.length() > 9) {
						service.sendLabelText("[" + reply.getName() + " Responder] Forwarding message from " + number + " to forward address " + forwardNumber);
					}
				}
			}

			service.sendLabelText("Sent " + reply.getName() + " Auto Response to " + number + "\n\n");
		} else {
			service.sendLabelText(reply.getName() + " Auto Response NOT sent (DEBUG) to " + number + "\n\n");
		}

		return success;
	}

	/**
	 * Sends the New Contacts reply when active. A blank stored text is replaced by the default
	 * resource text, saved on the reply before sending.
	 */
	private void SendNewCustAutoResponse(String number, String message) {
		AutoReply reply = rUtil.getAutoReply(getMainDb(), DBConst.NEW_CONTACTS_REPLY_ID);
		String replyText = null;
		if (reply.isActive()) {
			service.sendLabelText("Sending New Customer Auto Response");

			boolean forwarding = reply.isForwarding();

			if (reply.getMessage().equals("")) {
				replyText = CoreService.stripStringResource(service.getResources(), R.string.defNewCustResponse);
				reply.setMessage(replyText);
				reply.update(getMainDb());
			} else {
				replyText = reply.getMessage();
			}

			handleMainSentProcess(number, message, forwarding, reply, replyText);
		} else {
			service.sendLabelText("New Customer Auto-Response Not Enabled");
		}
	}

	/**
	 * When the Second Response reply is active, it sends the reply, with a blank text replaced by
	 * the saved default, vibrates for 100 ms and adds the contact to the group whose id is the
	 * reply's id. When inactive, the contact is added only if addedToList is set. A log line
	 * follows, and with addedToList the regular customer count rises. A null reply is loaded by
	 * name.
	 */
	private void sendSecondResponceAutoResponse(String number, long contactId, String msg, boolean addedToList, AutoReply reply) {

		if (reply == null)
			reply = rUtil.getAutoReply(getMainDb(), "Second Response");
		String replyText = null;

		boolean newCustEnabled = reply.isActive();

		if (newCustEnabled) {
			service.sendLabelText("Sending Responded Once Auto Response");

			boolean forwarding = reply.isForwarding();

			if (newCustEnabled) {
				if (reply.getMessage().equals("")) {
					replyText = CoreService.stripStringResource(service.getResources(), R.string.defRegCustResponse);
					reply.setMessage(replyText);
					reply.update(getMainDb());
				} else {
					replyText = reply.getMessage();
				}

				handleMainSentProcess(number, msg, forwarding, reply, replyText);
			}

			vibe.vibrate(100);

			Contact con = ContactUtil.getInstance().getContact(getMainDb(), number);
			con.addGroup(rUtil.getAutoReplyId(getMainDb(), "Second Response"));
			con.update(getMainDb());
			newCustEnabled = true;
		}

		String info = "";

		if (!newCustEnabled) {
			info += "Responded Once Auto-Response " + "Not ";
		} else {
			info += "Responded Once Auto-Response ";
		}
		info += "Enabled. No keyword(s) matched. ";

		if (addedToList) {
			if (!newCustEnabled) {
				Contact con = ContactUtil.getInstance().getContact(getMainDb(), number);
				con.addGroup(rUtil.getAutoReplyId(getMainDb(), "Second Response"));
				con.update(getMainDb());
			}

			info += "Contact added to Second Response group. " + number;
			service.sendLabelText(info);
			service.increaseRegCustCount(false);
		} else {

			info += "Contact not added to Second Response group. " + number;
			service.sendLabelText(info);
		}
	}

	/**
	 * Same steps for the Third Response reply, with its own default text and the loyal customer
	 * count.
	 */
	private void sendThirdResponseAutoResponse(String number, long contactId, String msg, boolean addedToList, AutoReply reply) {

		if (reply == null)
			reply = rUtil.getAutoReply(getMainDb(), "Third Response");
		String replyText = null;

		boolean newCustEnabled = reply.isActive();

		if (newCustEnabled) {
			service.sendLabelText("Sending Responded Twice Auto Response");

			boolean forwarding = reply.isForwarding();

			if (newCustEnabled) {

				if (reply.getMessage().equals("")) {
					replyText = CoreService.stripStringResource(service.getResources(), R.string.defLoyalCustResponse);
					reply.setMessage(replyText);
					reply.update(getMainDb());
				} else {
					replyText = reply.getMessage();
				}

				handleMainSentProcess(number, msg, forwarding, reply, replyText);
			}

			vibe.vibrate(100);

			Contact con = ContactUtil.getInstance().getContact(getMainDb(), number);
			con.addGroup(rUtil.getAutoReplyId(getMainDb(), "Third Response"));
			con.update(getMainDb());
			newCustEnabled = true;
		}

		String info = "";

		if (!newCustEnabled) {
			info += "Responded Twice Contact Auto-Response ";
			info += "Not ";
		} else {
			info += "Responded Twice Contact Auto-Response ";
		}

		info += "Enabled. No keyword(s) matched. ";

		if (addedToList) {
			if (!newCustEnabled) {
				Contact con = ContactUtil.getInstance().getContact(getMainDb(), number);
				con.addGroup(rUtil.getAutoReplyId(getMainDb(), "Third Response"));
				con.update(getMainDb());
			}
			info += "Contact added to the Third Response group. " + number;
			service.sendLabelText(info);
			service.increaseLoyalCustCount(false);
		} else {

			info += "Contact not added to the Third Response group. " + number;
			service.sendLabelText(info);
		}

	}

	/**
	 * Filters scanned messages, walking backwards so removals keep indices valid: drops landline
	 * opt-outs, texts with opt-out wording, using the landline words as the extra word list, and
	 * senders whose number fails the length check. The list is changed in place and returned.
	 */
	private static ArrayList<Msg> cleanseRemoved(ArrayList<String> opt_outs, ArrayList<Msg> outItemList, Resources r, boolean domestic, boolean force_one) {

		int size = outItemList.size();
		String[] land_optouts = r.getStringArray(R.array.land_line_optout_words);

		for (int x = size - 1; x >= 0; x--) {
			String outItem = outItemList.get(x).getMessage();
			outItem = Util.sanitizeIncomingMessage(outItem);
			String num = checkLandLineOptOut(outItem, land_optouts, force_one);
			if (!num.equals("")) {
				outItemList.remove(x);
				continue;
			}
			String address = outItemList.get(x).getAddress();
			boolean optOut = checkOptOutWords(opt_outs, outItem, land_optouts, r);
			if (optOut) {
				outItemList.remove(x);
			} else {
				if (!Util.validNumberLength(address)) {
					outItemList.remove(x);
				}
			}

		}

		return outItemList;
	}

	/**
	 * Replays unhandled messages from the device's SMS store. After filtering, a number for which
	 * DBUtil.newInDb returns false goes through CheckMsg as a scanned-in message; other numbers
	 * are matched against custom reply keywords, and a reply whose group does not yet hold the
	 * number runs with throttling, removed and group checks like the live path. Any exception ends
	 * the scan with one notice.
	 */
	public void scanSMSThreadForOptIns() {
		// gets all the unhandled text messages and checks for responses to the auto
		// responder phrases.
		try {
			ArrayList<Msg> list = SMSUtil.getInstance().getAllUnHandledMessages(service);
			OptOutSettings optOutSettings = getService().getOptOutSettings();
			list = cleanseRemoved(optOutSettings.getKeywords(), list, service.getResources(), service.isDomesticUSVersion(), isForceOne());
			/** GO THROUGH THE MESSAGES AND SEARCH THROUGH THE BACKLOG */
			int size = list.size();

			for (int i = 0; i < size; i++) {
				String incMes_Db = list.get(i).getMessage();
				String incomingNumber = list.get(i).getAddress();

				incomingNumber = Util.stripNumber(incomingNumber);

				boolean removed = service.isInRemovedDatabase(incomingNumber);

				if (!DBUtil.newInDb(service.getMainDb(), incomingNumber)) {

					IncomingSMS sms;

					synchronized (incomingQueue) {
						// The queue only builds the IncomingSMS; it is taken out again at once,
						// and the scanned-in flag tells later steps it is not queued.
						sms = incomingQueue.add(incomingNumber, incMes_Db, removed, -1);

						incomingQueue.remove(sms);
					}
					sms.setScannedIn(true);
					CheckMsg(sms);

				} else {

					String respKey = checkForResponse(getService(), incMes_Db);
					if (respKey != null) {

						boolean isActive = true;
						if (respKey.startsWith(NOT_ACTIVE)) {
							isActive = false;
						}

						// don't respond to any numbers already in the
						// group, and who have already been responded to.

						boolean inGroup = GroupUtil.getInstance().inGroup(getMainDb(), respKey, incomingNumber);
						if (!inGroup) {

							AutoReply reply = rUtil.getAutoReply(getMainDb(), respKey);
							String tempMsg = reply.getMessage();
							ResponseBackLog bLog = service.getStorage().getRespBackLog(reply.getName());
							IncomingSMS sms;
							synchronized (incomingQueue) {
								sms = incomingQueue.add(incomingNumber, incMes_Db, removed, -1);

								incomingQueue.remove(sms);
							}
							sms.setScannedIn(true);
							SMSUtil.updateSMSGroupAndType(getService(), sms, reply.getName(), 3);

							if (tempMsg != null && !tempMsg.equals("")) {

								// Inactive replies skip throttling and sending but still add the
								// contact and count the trigger.
								if (isActive) {
									if (checkBackLog(service, incomingNumber, bLog, reply)) {
										continue;
									}
								}

								if (removed) {
									service.sendLabelText("Auto response " + reply.getName() + " triggered by " + incomingNumber
											+ ", but this number has opted out. No message sent.");
									continue;
								}

								addCustomerToGroup(incomingNumber, reply.getName(), false, false);
								SMSUtil.updateSMSGroupAndType(getService(), sms, reply.getName(), reply.getType());

								reply.increaseTimesTriggered();
								reply.update(getMainDb());

								if (reply.getIntegrationType() > 1) {
									getService().sendIntegrationMessage(incomingNumber, sms.getMessage(), reply.getIntegrationType());
								}

								if (reply.isMessageCallback() && !Util.isEmpty(reply.getIncomingURL()) && !getService().getStorage().getBoolean(getService().getString(R.string.key_callback_in_active))) {
									getService().sendCallBackRequest(incomingNumber, sms.getMessage(), reply.getIncomingURL(), !reply.isIncomingGet(), false, reply.isIncomingJSON());
								}

								if (isActive) {

									if (sendAutoResponse(service, reply.getName(), sms, tempMsg, false)) {
										if (reply.isForwarding()) {
											sendForwardMessage(reply, incomingNumber, incMes_Db, null, 3, sms);
										}

										continue;
									}
								}

								if (reply.isForwarding()) {
									sendForwardMessage(reply, incomingNumber, incMes_Db, null, 3, sms);
								}

							} else {
								service.sendLabelText("Auto response " + reply.getName() + " triggered by " + incomingNumber
										+ ", but the response to send is blank! No message sent.");
							}
						}
					}
				}

			}

		} catch (Exception e) {
			service.sendLabelText("[Incoming Handler] Sorry, this device won't allow us to scan your incoming SMS thread. :(");
		}

	}

	/**
	 * Collapses every run of characters other than letters and decimal digits into one space, then
	 * lowercases and trims: "Hi!! 2-day" gives "hi 2 day". Null stays null.
	 */
	public static String removeNonSearchCharacters(String phrase) {
		if (phrase == null) {
			return null;
		}

		return phrase.replaceAll("[^\\p{L}\\p{Nd}]+", " ").toLowerCase().trim();
	}

	private void processEmailSMS(String phoneNumber, String message) {
	}

	/**
	 * Result of buildMsgJSON: the request body and the messages it covers.
	 */
	private static class APIJson {
		private JSONObject jsonpacket;
		private IncomingSMS[] smsarray;
	}

	/**
	 * Category and score from one prediction, stored in apiResults under the message id.
	 */
	private class ApiResult {
		private String respName;
		private String score;
	}

	@Override
	public SentReceiver createSentReceiver() {
		return null;
	}

	/**
	 * Tries the responders in order, custom keywords, phrase-list label, standard keywords, exact
	 * hash-map phrase, stopping at the first that settles the message. If none does, the message
	 * joins the web queue for a remote prediction and NONE_ACTIVE is returned, which makes
	 * processResponse drop it from incomingQueue since the web queue now holds it.
	 */
	private int checkAutoResponseLists(IncomingSMS sms) {
		if (!checkCustomResponses(sms) && !checkHashMapResponse(sms) && !checkStandardResponses(sms)
				&& !checkLargeHashMapExact(sms)) {
			checkWebAPI(sms);
			return NONE_ACTIVE;
		}
		return HANDLED;
	}
}
