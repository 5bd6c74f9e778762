/*
 * Talks to the account server to decide whether a stored login belongs to a current or a new user,
 * creates the account when the server does not know it, and checks store purchases. Each request
 * posts a JSON body encoded with a fresh AES key through EncWeb and hands the reply to a listener
 * callback. checkPreAccount leads to checkPreAccountResponse; on an unknown username that calls
 * createNewWPAccount and then createAccountResponse. These copy plan limits, text counts and
 * phone-service credentials from the reply into the DataStore and report through
 * PreAccountListener, and network errors show a dialog whose retry repeats the same call.
 */
package com.belvivan.belvivan.account;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.WindowManager;

import com.melvevo.api.APIUtil;
import com.belvivan.R;
import com.belvivan.belvivan.LicenseService;
import com.belvivan.belvivan.affiliate.AffiliateUtil;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.EncUtil;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.TinyDB;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.AltWeb;
import com.belvivan.framework.BTForm;
import com.belvivan.framework.Convert;
import com.belvivan.framework.EncWeb;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountUtil {
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static AccountUtil util;
	
	/**
	 * DataStore flag: once true, later account checks skip copying plan and count values from the
	 * server.
	 */
	public static final String CREATION_CHECK = "CheckedForCreationDate";
	
	public interface PreAccountListener {
		public abstract void currentUser();
		public abstract void newUser();
		public abstract void onError(String s);
	}
	
	private AccountUtil() {}
	
	public static AccountUtil getInstance() {
		if (util == null) {
			util = new AccountUtil();
		}
		return util;
	}
	
	/**
	 * With noEmailNewUser set and no stored email, this reports newUser at once without any
	 * network call.
	 */
	public void checkPreAccount(final boolean noEmailNewUser, final DataStore data, final BTForm context, final PreAccountListener listener) {
		if (Util.isEmpty(data.getString("WordPressUserEmail")) && noEmailNewUser) {
			if (listener != null) {
				listener.newUser();
			}
			return;
		}
		EncWeb web = new EncWeb(context);
		web.SSL(true);
		web.Url("https://api.smsplatform.example/pull_data_secure");
		web.addHeader("api_key", "YOUR_API_KEY");
		web.addHeader("PostType", "JsonEncoded");
		
		JSONObject data2 = APIUtil.createUserPWDataObject(data.getString("WordPressUserName"), data.getString("WordPressUserKey"));
		try {
			data2.put("device_id", Util.getDeviceId(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A fresh key for each request; the same key is set on the web client and used to encode
		// the body.
		final byte[] aesKey = APIUtil.generateAESKey();
		web.setAESKey(aesKey);
		
		web.PostBytes(EncUtil.getEncodedJSON(context, aesKey, data2), new AltWeb.ResponseListener() {
			@Override
			public void Response(String Json) {
				Log.e(" checkPreAccoun ", "response received");
				// Success and error replies alike arrive here and are told apart by their text.
				checkPreAccountResponse(data, context, Json, listener);
				
			}
			@Override
			public void GotError(String Error, String stack) {
				context.post(new Runnable() {
					
					@Override
					public void run() {
						new BizNote(context).ShowDialog("Unable to connect to server:\n\n" + Error + "\n" + stack, "Network Error", new BizNote.NoteButtonListener() {
							@Override
							public void buttonClicked(String button) {
								if (button.equals("Try Again")) {
									// Try Again repeats the whole check with the same arguments;
									// Close finishes the form.
									checkPreAccount(noEmailNewUser, data, context, listener);
								} else {
									context.finish();
								}
							}
						}, new String[]{"Try Again", "Close"});
					}
				});
			}
		}, true);
	} 
	
	private void checkPreAccountResponse(DataStore data, BTForm context, String result, PreAccountListener listener) {
		Log.e("checkPreAccountResponse", "checking response");
		// Reply text is matched by substring in this order; an unknown username leads straight to
		// account creation.
		if (result.contains("Error: Username not found.")) {
			createNewWPAccount(data, context, listener);
		} else if (result.contains("membership_level")) {
			// Runs until the flag is stored; an exception before the flag is stored leaves it
			// unset, so a later check copies the values again.
			if (!data.getBoolean(CREATION_CHECK, false)) {
				try {
					JSONObject fromWeb = new JSONObject(result);
					int bonus = APIUtil.getJSONLong(fromWeb, "free_bonus_texts").intValue();
					int bonusMonthly = APIUtil.getJSONLong(fromWeb, "monthly_texts").intValue();
					int bonusTexts = APIUtil.getJSONLong(fromWeb, "total_texts").intValue();
					String referrerId = APIUtil.getJSONString(fromWeb, "referrer_id");
					if (!Util.isEmpty(referrerId)) {
						AffiliateUtil.getInstance().storeRefId(context, referrerId);
					}
					String simMember = fromWeb.getString("sim_membership_level");
					int firstCapMonthFree = 0;
					// E.g. a bonus of 50 stores 50 as the scrub count for Free and 20050 for a
					// level containing Unlimited; any other level stores 0.
					if (simMember.equals("Free")) {
						firstCapMonthFree = 0;
						firstCapMonthFree+=bonus;
						data.StoreInt("JSimTextLimit", (1000));
						data.StoreString("level_plan", "");
					} 
					if (simMember.contains("Unlimited")) {
						firstCapMonthFree = 0;
						firstCapMonthFree+=20000;
						firstCapMonthFree+=bonus;
						data.StoreInt("JSimTextLimit", (20000));
						data.StoreString("level_plan", "Unlimited - $29.99");
					}
					data.StoreInt("ScrubCountForTheDay", firstCapMonthFree);
					
					String plan = APIUtil.getJSONString(fromWeb, "membership_level");
					// Any membership plan other than Free overwrites the level_plan just set from
					// the SIM level.
					if (!plan.equals("Free")) {
						data.StoreString("level_plan", plan);
					}
					// Keeps the larger count; e.g. a total of 200 and a monthly count of 500 store
					// 500 as TotalTextsSent.
					bonusTexts = bonusTexts < bonusMonthly ? bonusMonthly : bonusTexts;
					data.StoreInt("OneTimeCountForTheDay", bonusMonthly);
					int curBonusTexts = data.getInt("FreeBonusTexts", 0);
					data.StoreInt("TotalTextsSent", bonusTexts);
					
					data.StoreBoolean(CREATION_CHECK, true);
					// a stored limit of 1000 or more is reset and then counts as no limit
					if (data.getInt("TextLimit", 0) >= 1000) {
						data.StoreInt("TextLimit", 0);
					}
					// Free plans with no text limit get their bonus from checkBonusTexts; all
					// others keep the server's free bonus value.
					if (data.getInt("TextLimit", 0) == 0 && plan.equalsIgnoreCase("free")) {
						data.StoreInt("FreeBonusTexts", checkBonusTexts(bonusMonthly, bonus, bonusTexts));
					} else {
						data.StoreInt("FreeBonusTexts", bonus);
					}
					// Reuses bonus for a different reply field, only after FreeBonusTexts was set
					// from the free bonus, so this order matters.
					bonus = APIUtil.getJSONLong(fromWeb, "bonus_texts").intValue();
					String sid = APIUtil.getJSONString(fromWeb, "twilio_sid");
					// Each credential is stored only when the reply has it and it differs from the
					// stored value.
					if (sid != null && !data.getString(context.getString(R.string.key_phone_opts_twilio_sid)).equals(sid)) {
						data.StoreString(context.getString(R.string.key_phone_opts_twilio_sid), sid);
					}
					String auth = APIUtil.getJSONString(fromWeb, "twilio_auth");
					if (auth != null && !data.getString(context.getString(R.string.key_phone_opts_twilio_auth)).equals(auth)) {
						data.StoreString(context.getString(R.string.key_phone_opts_twilio_auth), auth);
					}
					String callerId = APIUtil.getJSONString(fromWeb, "twilio_caller_id");
					if (callerId != null && !data.getString(context.getString(R.string.key_phone_opts_twilio_callerid)).equals(callerId)) {
						data.StoreString(context.getString(R.string.key_phone_opts_twilio_callerid), callerId);
					}
					data.StoreInt("BonusTexts", bonus);
					data.StoreString("SubscriptionLevel", plan);
					data.StoreString("sim_membership_level", simMember);
				} catch(JSONException e) {
					
				}
			}
			// These flags and currentUser follow any reply containing membership_level, whether or
			// not the values above were copied.
			data.StoreBoolean("PromptedToWatchVideo", true);
			data.StoreBoolean("IsCurrentUser", true);
			if (listener != null) {
				listener.currentUser();
			}
		} else if (result.contains("Error: Incorrect password.")) {
			if (listener != null) {
				listener.onError("Error: Incorrect password.");
			}
		} else {
			if (listener != null) {
				listener.onError(result);
			}
		}
	}
	
	/**
	 * Sends the stored username, password, names, email and app version to create an account, and
	 * passes the reply to createAccountResponse.
	 */
	private void createNewWPAccount(final DataStore data, final BTForm context, final PreAccountListener listener) {
		EncWeb web = new EncWeb(context);
		web.SSL(true);
		final String username = data.getString("WordPressUserName");
		final String email = data.getString("WordPressUserEmail");
		final String password = data.getString("WordPressUserKey");
		
		final String firstName = data.getString("FirstName");
		final String lastName = data.getString("LastName");
		String cellPhone = data.getString(context.getString(R.string.key_cell_phone));
		web.Url("https://api.smsplatform.example/create_new_secure");
		web.addHeader("api_key", "YOUR_API_KEY");
		web.addHeader("PostType", "JsonEncoded");
		
		JSONObject req = new JSONObject();
		try {
			req.put("username", username);
    		req.put("password", password);
    		req.put("first_name", firstName);
    		req.put("last_name", lastName);
    		req.put("email", email);
    		req.put("app_version", Util.getAppVersion(context));
    		String stripCellPhone = Util.stripNumber(cellPhone);
    		// The phone is sent only when its stripped form is not reported as a registered number
    		// by LicenseService.
    		if (!LicenseService.isRegNumber(stripCellPhone)) {
    			req.put("phone", cellPhone);
    		}
        } catch (JSONException e) {

        }
		
		final byte[] aesKey = APIUtil.generateAESKey();
		web.setAESKey(aesKey);
		
		web.PostBytes(EncUtil.getEncodedJSON(context, aesKey, req), new AltWeb.ResponseListener() {
			@Override
			public void Response(String Json) {
				createAccountResponse(data, context, Json, listener);
			}
			
			@Override
			public void GotError(String Error, String stack) {
				context.post(new Runnable() {
					
					@Override
					public void run() {
						try {
							// Cancel does nothing, so the listener gets no callback; a
							// BadTokenException from a form that can no longer show the dialog is
							// caught.
							new BizNote(context).ShowDialog("An error occured trying to connect to the server. Would you like to try again?", "Network Error", new BizNote.NoteButtonListener() {
								@Override
								public void buttonClicked(String button) {
									if (button.equals("Try Again")) {
										context.post(new Runnable() {
											@Override
											public void run() {
												createNewWPAccount(data, context, listener);
											}
										});
									}
								}
							}, new String[]{"Try Again", "Cancel"});
						} catch (WindowManager.BadTokenException bt) {
							
						}
					}
				});
			}
		}, true);
	}
	
	private void createAccountResponse(DataStore data, BTForm context, String result, PreAccountListener listener) {
		Log.e("createAccountResponse", result + " ");
		if (result.contains("Account created successfully.")) {
			// Static flag marking that an account was created in this process.
			SBTConstants.NEW_ACCOUNT = true;
			TinyDB tiny = new TinyDB(context);
			// The free bonus is 1000 minus a count read from a file on external storage, with 0 as
			// the default; e.g. a stored 250 gives 750.
			long scrubbedNumbers = 1000 - Convert.toLong(tiny.GetValueFromSD("/Android/data/com.sec.data/m8l8gr3.db", 0));
			data.StoreInt("FreeBonusTexts", (int)scrubbedNumbers);
			
			data.StoreBoolean("CheckedForCreationDate", true);
			data.StoreBoolean("IsCurrentUser", true);
			
			// Starts LicenseService to activate the new account with the user's names and login
			// details.
			Intent i = new Intent(context, LicenseService.class);
			i.putExtra("NewActivationRequest", true);
			i.putExtra("LicenseTextUsername", data.getString("WordPressUserName"));
			i.putExtra("LicenseEmail", data.getString("WordPressUserEmail"));
			i.putExtra("FirstName", data.getString("FirstName"));
			i.putExtra("LastName", data.getString("LastName"));
			context.startService(i);
			// The static flag is cleared before the referrer request is sent, so it goes out only
			// while the flag stays cleared.
			if (SBTConstants.VALID_REF_ID && !Util.isEmpty(AffiliateUtil.getInstance().getRefId(context))) {
				SBTConstants.VALID_REF_ID = false;
				data.StoreInt("FreeBonusTexts", data.getInt("FreeBonusTexts", 0));
				Intent affiliate = new Intent(context, LicenseService.class);
				affiliate.putExtra("ReferrerCodeAccepted", true);
				affiliate.putExtra("LicenseEmail", data.getString("WordPressUserEmail"));
				affiliate.putExtra("LicenseTextUsername", data.getString("WordPressUserName"));
				affiliate.putExtra("ReferrerId", AffiliateUtil.getInstance().getRefId(context));
				context.startService(affiliate);
			}
			if (listener != null) {
				listener.newUser();
			}
		} else if (result.contains("Error: Phone registered to another account!")) {
			if (listener != null) {
				listener.onError("Error: Phone registered to another account!");
			}
		} else if (result.contains("Error: Username already exists!")) {
			if (listener != null) {
				listener.onError("Error: Username already exists!");
			}
		} else if (result.contains("Error: Email is registered to another username!")) {
			if (listener != null) {
				listener.onError("Error: Email is registered to another username!");
			}
		} else {
			if (listener != null) {
				listener.onError(result);
			}
		}
	}
	
	public interface VerifyListener {
		/**
		 * isSub echoes the flag that was given to verifyPurchase.
		 */
		public abstract void verified(boolean isSub);
		public abstract void error(String errorJSON);
	}
	
	/**
	 * Posts the purchase details to the server; any reply calls verified with the caller's isSub,
	 * and a network error passes the message and stack to error.
	 */
	public void verifyPurchase(Context context, String username, String skuName, String purchaseToken, final boolean isSub, final VerifyListener listener) {
		EncWeb web = new EncWeb(context);
		web.SSL(true);
		web.Url("https://api.smsplatform.example/pull_data_secure");
		web.addHeader("api_key", "YOUR_API_KEY");
		web.addHeader("PostType", "JsonEncoded");
		
		JSONObject req = new JSONObject();
		try {
			req.put("username", username);
			req.put("sku", skuName);
			req.put("purchase_token", purchaseToken);
			req.put("is_subscription", isSub);
			req.put("password", "pwd");
		} catch (JSONException e) {
			
		}
		
		final byte[] aesKey = APIUtil.generateAESKey();
		web.setAESKey(aesKey);
		
		web.PostBytes(EncUtil.getEncodedJSON(context, aesKey, req), new AltWeb.ResponseListener() {
			@Override
			public void Response(String Json) {
				if (listener != null) {
					listener.verified(isSub);
				}
			}
			
			@Override
			public void GotError(String Error, String stack) {
				if (listener != null) {
					listener.error(Error + " Stack: " + stack);
				}
			}
		}, true);
	}
	
	// With fewer than 1000 texts used and no bonus yet, the bonus fills up the rest of the 1000.
	public static int checkBonusTexts(int bonusMonthly, int bonusHardCap, long bonusTexts) {
		// E.g. 300 texts used with a hard cap of 0 return 700; a hard cap of 50 returns 50 here,
		// and 1200 used returns the hard cap.
		if (bonusTexts >= 1000) {
			return bonusHardCap;
		} else {
			if (bonusHardCap == 0) {
				return (int)(1000 - bonusTexts);
			} else {
				return bonusHardCap;
			}
		}
	}
}
