/*
 * Runs a landline-scrubbing flow for one contact group. showLandlineScrubWarning offers it when
 * 500 or more contacts are unscrubbed. showScrubPaymentType loads those contacts and picks a
 * credit source. doScrubbing then classifies each number on a background thread: libphonenumber
 * decides first, and a paid remote lookup, one credit per successful call, handles US or Canadian
 * numbers it can't settle. Each contact's verified flag is saved as 1 or -1 and spent credits are
 * written back to storage. The group's scrub info gets a "bool:bool:yyyyMMdd" string, whose first
 * field is true only when the scrub was skipped and whose second is true only when every contact
 * was checked.
 */
package com.belvivan.belvivan.scrub;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.LicenseScreen;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.belvivan.view.BizProgressDialog;
import com.belvivan.belvivan.view.BizScrubProgressDialog;
import com.belvivan.framework.ThreadTimer;
import com.google.api.client.util.IOUtils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ScrubUtil {

	/**
	 * Lazily created by getInstance and reused afterwards; the methods keep no per-call state on
	 * the instance.
	 */
	private static ScrubUtil util;
	/**
	 * Shared between the Stop button, which sets it, and the worker loop in doScrubbing, which
	 * checks it before each contact. showScrubPaymentType resets it to false, so a stop carries
	 * over only until the next scrub is offered.
	 */
	private static boolean forceStop = false;
	public static ScrubUtil getInstance()
	{
		if (util == null)
			util = new ScrubUtil();
		return util;
	}
	private ScrubUtil()
	{
		
	}
	
	/**
	 * Result of the offline check. CHECK_MORE means the number is valid but its type is neither
	 * mobile, fixed line nor VoIP, so only the remote lookup can decide.
	 */
	enum PHONE_STATUS {
		MOBILE,
		CHECK_MORE,
		INVALID
	}
	
	
	/**
	 * Classifies a phone number using libphonenumber.
	 *
	 * @param number the phone number to check
	 * @param countryCode - ISO code
	 * @return MOBILE, INVALID for landline/VoIP or unparsable numbers, CHECK_MORE otherwise
	 */
	private static PHONE_STATUS checkPhoneNumberByGoogleLib(String number, String countryCode) {
		try {
			// Create a PhoneNumberUtil instance
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			// The first parse reads the number in the device's region, so a national number like
			// "5551234567" gets that region's calling code. A NumberParseException here goes
			// straight to the catch and yields INVALID without the second attempt.
			Phonenumber.PhoneNumber swissNumberProto = phoneUtil.parseAndKeepRawInput(number, countryCode);
			boolean isValid = phoneUtil.isValidNumber(swissNumberProto);
			if (isValid) {
				boolean isMobile = false;
				// Fixed line and VoIP both map to INVALID, because the scrub keeps only numbers
				// that can be treated as mobile. Any other valid type returns CHECK_MORE early.
				if (phoneUtil.getNumberType(swissNumberProto) == PhoneNumberUtil.PhoneNumberType.MOBILE) {
					isMobile = true;
				} else if (phoneUtil.getNumberType(swissNumberProto) == PhoneNumberUtil.PhoneNumberType.FIXED_LINE
						|| phoneUtil.getNumberType(swissNumberProto) == PhoneNumberUtil.PhoneNumberType.VOIP ) {
					isMobile = false;
				} else {
					return PHONE_STATUS.CHECK_MORE;
				}
				return isMobile ? PHONE_STATUS.MOBILE : PHONE_STATUS.INVALID;
			} else {
				// Second attempt for digits that already start with a country calling code:
				// prefixing "+" with no default region makes the library read them in
				// international form instead of as a national number.
				swissNumberProto = phoneUtil.parseAndKeepRawInput("+"+number, null);
				isValid = phoneUtil.isValidNumber(swissNumberProto);
				if (isValid) {
					boolean isMobile = false;
					if (phoneUtil.getNumberType(swissNumberProto) == PhoneNumberUtil.PhoneNumberType.MOBILE) {
						isMobile = true;
					} else if (phoneUtil.getNumberType(swissNumberProto) == PhoneNumberUtil.PhoneNumberType.FIXED_LINE
							|| phoneUtil.getNumberType(swissNumberProto) == PhoneNumberUtil.PhoneNumberType.VOIP) {
						isMobile = false;
					} else {
						return PHONE_STATUS.CHECK_MORE;
					}
					return isMobile ? PHONE_STATUS.MOBILE : PHONE_STATUS.INVALID;
				} else {
					return PHONE_STATUS.INVALID;
				}
			}
		} catch (NumberParseException e) {
			e.printStackTrace();
		}
		return PHONE_STATUS.INVALID;
	}
	
	/**
	 * Builds the running summary from the counters passed by value, so each call shows a snapshot.
	 * Lines with a zero count are left out, and the update is posted through the service rather
	 * than run on the worker thread.
	 */
	private void updateScrubDialog(final CoreService service, final BizScrubProgressDialog dialog, final int total, final int totalCheck, final int failGoogleCheck, final int passAPICheck, final int failAPICheck, final long creditUsed)
	{
		service.post(new Runnable() {			
			@Override
			public void run() {
				dialog.setProgressBarProgress(totalCheck);
				dialog.setMessage(total + " phone numbers will be checked."+ (failGoogleCheck>0? ("\n"+failGoogleCheck+" invalid phone numbers.") : "") + (passAPICheck>0? ("\n"+passAPICheck+" valid mobile phone numbers.") : "") + (failAPICheck>0? ("\n"+failAPICheck+" invalid mobile phone numbers.") : "") + (creditUsed>0? ("\n"+creditUsed+" credit used.") : ""));
			}
		});
	}

	 public void doScrubbing(final CoreService service, final Context context, final List<Contact> contacts, final long creditRemain, final boolean isUsingRollOver, final BizScrubProgressDialog dialog, final long groupId, final Runnable doneAction) {
		
		// The body runs once, about 100 ms later, off the caller's thread, so showScrubPaymentType
		// returns right after showing the progress dialog.
		ThreadTimer.runOneTimeThreadAfter(new Runnable() {
			@Override
			public void run() {
				String countryCode = Util.getCountryCode(context);
				int total = contacts.size();
				dialog.setProgressBarMax(total);
				int totalCheck = 0;
				int failGoogleCheck = 0;
				int passAPICheck = 0;
				int failAPICheck = 0;
				long creditUsed = 0;
				int index;
				// Walks from the last contact to the first. After a normal finish index ends at
				// -1, and the code after the loop uses that to tell a finished run from one cut
				// short by credits.
				for (index = contacts.size()-1; index>=0 && !forceStop; index--) {
					++totalCheck;
					// Strips parentheses, hyphens and spaces, so "(555) 123-4567" becomes
					// "5551234567". The same string is used both for parsing and as the path
					// segment of the lookup URL.
					String numberURL = contacts.get(index).getPhone().replaceAll("[()-]", "").replace(" ", "");
					// INVALID and MOBILE results are saved at once and cost no credit. Only
					// CHECK_MORE numbers reach the paid lookup.
					PHONE_STATUS googleCheckResult = checkPhoneNumberByGoogleLib(numberURL, countryCode);
					if (googleCheckResult == PHONE_STATUS.INVALID) {
						contacts.get(index).setVerified(-1);
						contacts.get(index).update(service.getMainDb());
						++failGoogleCheck;
					} else if (googleCheckResult == PHONE_STATUS.MOBILE) {
						contacts.get(index).setVerified(1);
						contacts.get(index).update(service.getMainDb());
						++passAPICheck;
					} else {
						boolean credit_type = false;
						String numberCountryCode = Util.getPhoneNumberCountryCode(numberURL, countryCode);
						// CHECK_MORE numbers from any other country are counted in totalCheck but
						// get no verified value and no counter, so they stay unscrubbed.
						if ("US".equalsIgnoreCase(numberCountryCode) ||
								"CA".equalsIgnoreCase(numberCountryCode)) {
							Log.e("doScrubbing",creditRemain+" "+numberCountryCode);
							
							try {
								URL phoneurl = new URL(String.format("https://api.theblacklist.click/standard/api/v1/Lookup/key/YOUR_API_KEY/response/json/phone/"+"%s", numberURL));
								// Re-encodes the whole URL while leaving URL punctuation such as
								// ':', '/' and '%' as is, so only characters the number might
								// carry beyond these are escaped.
								URL encodedURL = new URL(Uri.encode(phoneurl.toString(), "@#&=*+-_.,:!?()/~'%"));
								HttpsURLConnection conn = (HttpsURLConnection) encodedURL.openConnection();
								BufferedInputStream in = new BufferedInputStream(conn.getInputStream());

								// response
								final ByteArrayOutputStream out = new ByteArrayOutputStream();
								IOUtils.copy(in, out, true);
								JSONObject jsonObject = new JSONObject(out.toString());
								out.close();
								// A missing "wireless" field reads as 0, so any response that
								// doesn't mark the number as wireless sets the contact to -1 and
								// counts as a failed API check.
								if ( jsonObject.optInt("wireless", 0) == 1) {
									contacts.get(index).setVerified(1);
									contacts.get(index).update(service.getMainDb());
									++passAPICheck;
								} else {
									contacts.get(index).setVerified(-1);
									contacts.get(index).update(service.getMainDb());
									++failAPICheck;
								}
								credit_type = true;
							} catch (Exception e) {
								Log.e("credit_type", e.toString()+" ");
								e.printStackTrace();
								credit_type = false;
							}
							
							// A creditRemain of Integer.MAX_VALUE skips credit counting entirely,
							// and the loop never stops early for credit.
							if (creditRemain!= Integer.MAX_VALUE) {
								if (credit_type) creditUsed ++;
								// The extra index-- stands in for the decrement the break skips.
								// With 3 credits and 10 contacts, the third paid lookup at index 7
								// leaves index 6, which takes the out-of-credit branch. If the
								// final credit goes on index 0, index becomes -1 and the run
								// counts as complete.
								if (creditUsed == creditRemain) {
									index --;
									break;
								}
							}
						}
					}
					updateScrubDialog(service, dialog, total, totalCheck, failGoogleCheck, passAPICheck, failAPICheck, creditUsed);
				}
				
				// save credit first
				if (creditUsed != 0 && creditRemain!= Integer.MAX_VALUE ) {
					if (isUsingRollOver ) {
						service.getStorage().StoreInt("FreeBonusTexts", (int)(creditRemain - creditUsed));
					} else {
						service.getStorage().StoreInt("ScrubCountForTheDay", service.getStorage().getInt("ScrubCountForTheDay")-(int)creditUsed);
					}
					service.checkValues();
				}
				
				ContactGroup currentGroup = GroupUtil.getInstance().getContactGroup(service.getMainDb(), groupId);
				// forceStop is tested before index, so a Stop pressed after the last contact is
				// checked is still recorded as not completed.
				if (forceStop) {
					SimpleDateFormat ft = 
							new SimpleDateFormat ("yyyyMMdd");
					currentGroup.setScrubInfo("false:false:"+ft.format(new Date()));
					currentGroup.update(service.getMainDb());
					finalizeScrubandDialog(service, dialog, context, total, totalCheck, failGoogleCheck, passAPICheck, failAPICheck, creditUsed, doneAction, groupId);
				} else if (index == -1) {
					SimpleDateFormat ft = 
							new SimpleDateFormat ("yyyyMMdd");
					currentGroup.setScrubInfo("false:true:"+ft.format(new Date()));
					currentGroup.update(service.getMainDb());
					finalizeScrubandDialog(service, dialog, context, total, totalCheck, failGoogleCheck, passAPICheck, failAPICheck, creditUsed, doneAction, groupId);
				} else {
					SimpleDateFormat ft = 
							new SimpleDateFormat ("yyyyMMdd");
					currentGroup.setScrubInfo("false:false:"+ft.format(new Date()));
					currentGroup.update(service.getMainDb());
					// so, this user run out of credit in middle. Let's ask for more and possibly skip
					service.post(new Runnable() {
						
						@Override
						public void run() {
							new BizNote(context).ShowDialog("Not completed, you have run out of credits.\nClick upgrade to purchase more and continue cleaning the remainder.", "Credit Limit Reached ", new BizNote.NoteButtonListener() {

								@Override
								public void buttonClicked(String text) {
									
									 // Upgrade opens LicenseScreen with "RequestUpgrade" set and
									 // cancels the notification with id 0. Skip only closes the
									 // note, and the group keeps its not-completed scrub info.
									 if (text.equals("Upgrade")) {
										 Intent intent = new Intent(context, LicenseScreen.class);
										 intent.putExtra("RequestUpgrade", true);
										 context.startActivity(intent);
											NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
											notificationManager.cancel(0);
									 }
								}
							}, new String[] {"Upgrade", "Skip"} );

							try {
								dialog.dismiss();
							} catch(Exception e) {}	
						}
					});
				}
			}
		}, 100);
	}
	

	/**
	 * Marks the group as skipped with today's date, if the group exists, then runs skipAction. The
	 * same path serves "Remind Me Later" and the Skip in the no-credit note.
	 */
	private static void doSkipSrub(final CoreService service, final long groupId, final Runnable skipAction)
	{
		ContactGroup currentGroup = GroupUtil.getInstance().getContactGroup(service.getMainDb(), groupId);
		if (currentGroup != null) {
			SimpleDateFormat ft = 
					new SimpleDateFormat ("yyyyMMdd");
			currentGroup.setScrubInfo("true:false:"+ft.format(new Date()));
			currentGroup.update(service.getMainDb());
		}
		if (skipAction != null)
			skipAction.run();
	}
	
	/**
	 * Picks the first id that is not the all-contacts group, so {ALL, 7, 9} gives 7. An empty
	 * array or one holding only the all-contacts id falls back to the all-contacts group.
	 */
	private static long getCurrentGroupId(final long[] groups)
	{
		long groupId = DBConst.ALL_CONTACTS_GROUP_ID;
		for (Long id:groups) {
			if (id != DBConst.ALL_CONTACTS_GROUP_ID) {
				groupId = id;
				break;
			}
		}
		return groupId;
	}
	
	public void showScrubPaymentType(String title, final CoreService service, final Context context, final long[] groups, final Runnable doneAction, final Runnable skipAction) {
		// Clears any earlier Stop so the new run's loop isn't ended at once.
		forceStop = false;
		// Loaded once here and captured by the monthly button's listener, so doScrubbing works on
		// this snapshot even if the database changes while the payment dialog is open.
		final List<Contact> contacts = new ArrayList<Contact>();
		long groupId = getCurrentGroupId(groups);
		GroupUtil.getInstance().pullUnScrubFromDBWithoutLimit(service, contacts, groupId, 0, null);

		// With nothing left to scrub, invalid contacts from earlier runs are checked. If there are
		// some, the Verify button posts doneAction so the user can review them. If there are none,
		// an Ok dialog simply closes.
		if (contacts.size()==0) {
			// let check the invalid contact list before return
			{
				final List<Contact> pickedContacts = new ArrayList<Contact>();
				GroupUtil.getInstance().pullInvalidContactDBWithoutLimit(service, pickedContacts, groupId, 0, null);
				if (pickedContacts.size()==0) {
					BizDialog.Builder noContactScrubDialog = new BizDialog.Builder(context);
					noContactScrubDialog.setTitle("No contact found");
					noContactScrubDialog.setMessage( "No contact need to verify found." );
					noContactScrubDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialogInterface, final int i) {
							
						}
					});
					noContactScrubDialog.show();
				} else {
					BizDialog.Builder noContactScrubDialog = new BizDialog.Builder(context);
					noContactScrubDialog.setTitle("Handle verified contacts");
					noContactScrubDialog.setMessage( "No new contacts need to verify.\nBut some invalid contacts still have not processed yet.\nClick View to view and remove them." );
					noContactScrubDialog.setPositiveButton("Verify", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialogInterface, final int i) {
							service.post(new Runnable() {
								
								@Override
								public void run() {
									// do the next function if there is any
									if (doneAction != null)
										doneAction.run();
								}
							});
							
						}
					});
					noContactScrubDialog.show();
				} // if (pickedContacts.size()==0) else
			}
			return;
		}

		final BizScrubProgressDialog scrubProgressDialog = new BizScrubProgressDialog(context);
		scrubProgressDialog.setTitle(title);
		scrubProgressDialog.setMessage("");
		scrubProgressDialog.setCancelable(false);
		// The dialog can't be cancelled, so Stop is the only way out mid-run. It only sets the
		// flag, and the worker finishes its current contact before the loop condition sees it.
		scrubProgressDialog.setNegativeButton("Stop", new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int which)
            {
            	ScrubUtil.forceStop = true;
            }
        });
		
		final BizDialog.Builder dlg = new BizDialog.Builder(context);
		dlg.setTitle("Payment Method");
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.scrub_payment_dialog,
				null);
		View monthlyButton = layout.findViewById(R.id.monthly);
		layout.findViewById(R.id.rollover);
		TextView msg = (TextView)layout.findViewById(R.id.msg);
		msg.setText("Clean listing function will charge your credit in following order : scrub, monthly and rollover credit, do you want to continue ?");
		dlg.setNegativeButton("Skip", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int i) {
				
			}
		});
		dlg.setContentView(layout);
		final BizDialog dialog = dlg.show();
		// Only the monthly button gets a listener, so every scrub started from this dialog goes
		// through this credit choice.
		monthlyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Log.e("montly cliicked test", "montly cliicked");
				long groupId = getCurrentGroupId(groups);
				Log.e("montly cliicked test2", service.GetCounts().getMonthlyScrubCount()+" getMonthlyLimit "+service.GetCounts().getMonthlyLimit()+" Rollover "+service.GetCounts().getBonusTexts()+" Rollover 2 " +service.GetCounts().getFreeBonusTexts());
				// Credits left this month, floored at zero: a limit of 1000 with 250 already
				// counted gives 750, which is passed as creditRemain.
				final long monthlyScrub = Math.max(service.GetCounts().getMonthlyLimit() - service.GetCounts().getMonthlyScrubCount(),0);
				Log.e("montly cliicked test", "montly scrub "+monthlyScrub);
				// The branch is chosen by the used monthly count, not by the remaining
				// monthlyScrub. Rollover is used only when that count is zero and free bonus texts
				// remain, with isUsingRollOver true so the balance is saved to "FreeBonusTexts".
				if (service.GetCounts().getMonthlyScrubCount() > 0) {
					Log.e("montly cliicked", "montly cliicked getMonthlyScrubCount ");
					dialog.dismiss();
					// do monthly
					scrubProgressDialog.show();
					ScrubUtil.this.doScrubbing(service, context, contacts, monthlyScrub, false, scrubProgressDialog, groupId, doneAction);
				} else if (service.GetCounts().getFreeBonusTexts() > 0) {
					Log.e("montly cliicked", "montly cliicked getBonusTexts ");
					dialog.dismiss();
					scrubProgressDialog.show();
					ScrubUtil.this.doScrubbing(service, context, contacts, service.GetCounts().getFreeBonusTexts(), true, scrubProgressDialog, groupId, doneAction);
				} else {
					Log.e("montly cliicked", "montly cliicked else ");
					new BizNote(context).ShowDialog("You don't have enough paid Roll Over Credits to scrub this group.\nClick Upgrade to purchase more.", "Not Enough Credit", new BizNote.NoteButtonListener() {

						@Override
						public void buttonClicked(final String text) {
							 if (text.equals("Upgrade")) {
								 Intent intent = new Intent(context, LicenseScreen.class);
								 intent.putExtra("RequestUpgrade", true);
								 context.startActivity(intent);
									NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
									notificationManager.cancel(0);
							 } else if (text.equals("Skip")) {
								 dialog.dismiss();
								 doSkipSrub(service, groupId, skipAction);
							 }
						}
					}, new String[] {"Upgrade", "Skip"} );
				}
			}
		});
		
	}
	
	/**
	 * Fewer than 500 unscrubbed contacts skips the offer entirely: skipAction runs, no dialog is
	 * shown and the group's scrub info is left untouched.
	 */
	public void showLandlineScrubWarning(final CoreService service, final Context context, final long[] groups, final Runnable doneAction, final Runnable skipAction) {
		long groupId = getCurrentGroupId(groups);
		int total= GroupUtil.getInstance().countUnscrubbed(service,groupId);
		if (total < 500) {
			if (skipAction != null)
				skipAction.run();
			return;
		} 
		BizDialog.Builder dlg  = new BizDialog.Builder(context);
		dlg.setTitle("LANDLINES");
		dlg.setMessage( "Remove landlines in advance by using the new landline scrubbing service. This service will help you finish your campaigns faster and more efficiently." );
		
		dlg.setPositiveButton("Remove Landlines", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialogInterface, final int i) {
				// Starts the payment step with the same groups and callbacks, so doneAction and
				// skipAction pass through unchanged.
				showScrubPaymentType("Removing Landlines...", service, context, groups, doneAction, skipAction);
			}
		});
		
		dlg.setNegativeButton("Remind Me Later", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which)
            {
            	long gid = getCurrentGroupId(groups);
            	// Records the skip with today's date, then runs skipAction so the caller's flow
            	// continues.
            	doSkipSrub(service, gid, skipAction);
            }
        });
		
		// Errors from showing the dialog are swallowed, and in that case neither callback runs.
		try {
			dlg.show();
		} catch(Exception e) {}
		
		
	}
	
	 /**
	  * When sendAction is given, it runs once for each entry in sendingPhones, with a one-second
	  * sleep before each run, so three phones take about three seconds. The call blocks its thread
	  * for that time, and the entries are only counted, not passed to the action.
	  */
	 public void multipleTextSendingThread(final CoreService service, final Context context, final String[] sendingPhones, final Runnable startAction, final Runnable sendAction) {
		 if (sendAction != null) {
			 for (int i = 0; i < sendingPhones.length; ++i) {
				 try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				 sendAction.run();
			 }
		 }
	 }


	 private void finalizeScrubandDialog(final CoreService service, final BizScrubProgressDialog dialog, final Context context, final int total, final int totalCheck, final int failGoogleCheck, final int passAPICheck, final int failAPICheck, final long creditUsed, final Runnable doneAction, final long groupId) {
		// Posted through the service so all dialog work happens there rather than on the scrub
		// thread.
		service.post(new Runnable() {			
			@Override
			public void run() {
				int invalidPhoneCount = 0;
				// Old invalid contacts are queried only when this run found no failures. Otherwise
				// the new failures already justify the Verify button.
				if (failGoogleCheck == 0 && failAPICheck == 0) {
					final List<Contact> pickedContacts = new ArrayList<Contact>();
					GroupUtil.getInstance().pullInvalidContactDBWithoutLimit(service, pickedContacts, groupId, 0, null);
					invalidPhoneCount = pickedContacts.size();
				}
				BizProgressDialog finishDialog = new BizProgressDialog(dialog.getContext());
				finishDialog.setTitle("Scrub Result");
				finishDialog.setCanceledOnTouchOutside(false);
				finishDialog.setCancelable(false);
				finishDialog.showProgressSpinner(false);
				String checkMore = "";
				if (failGoogleCheck == 0 && failAPICheck == 0) {
					if (invalidPhoneCount > 0 ) 
						checkMore = "\nBut some old invalid numbers were not processed.\nClick Verify to view and remove invalid or landline numbers.";
				} else {
					checkMore = "\nClick Verify to view and remove invalid or landline numbers.";
				}
				// Counts of zero are left out. Example: totalCheck 10, failGoogleCheck 2 and
				// passAPICheck 8 give three lines plus the Verify hint.
				finishDialog.setMessage(totalCheck+ " phone numbers were verified."+ (failGoogleCheck>0? ("\n"+failGoogleCheck+" invalid phone numbers.") : "") + (passAPICheck>0? ("\n"+passAPICheck+" valid mobile phone numbers.") : "") + (failAPICheck>0? ("\n"+failAPICheck+" landline phone numbers.") : "") + (creditUsed>0? ("\n"+creditUsed+" credits used.") : "")+ checkMore); 
				final int oldInvalid = invalidPhoneCount;
				// Verify appears only when there is something to review, and its click posts
				// doneAction instead of running it inside the dialog callback.
				if (failGoogleCheck + failAPICheck + invalidPhoneCount > 0) {
					finishDialog.setPositiveButton("Verify", new DialogInterface.OnClickListener()
			        {
			            public void onClick(final DialogInterface dialog, final int which)
			            {
			            	if (doneAction != null && (failGoogleCheck>0 || failAPICheck>0 || oldInvalid>0)) {
				            	service.post(new Runnable() {						
									@Override
									public void run() {
						            	doneAction.run();
									}
								});
			            	}
			            }
			        });
				}
				// The negative button reads "Close" when nothing needs review and "Cancel" when
				// Verify is offered beside it.
				finishDialog.setNegativeButton(invalidPhoneCount + failAPICheck+failGoogleCheck==0? "Close" : "Cancel", null);
				
				try {
					dialog.dismiss();
				} catch(Exception e) {}
				// BadTokenException is thrown when the dialog's window token is no longer valid.
				// Ignoring it lets the scrub end quietly with its results already saved.
				try {
					finishDialog.show();
				} catch(WindowManager.BadTokenException e) {}
			}
		});
	}

	 
}
