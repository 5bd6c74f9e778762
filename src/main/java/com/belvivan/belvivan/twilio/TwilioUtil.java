/*
 * Handles the app's virtual phone number flows: searching for numbers, buying one, forwarding
 * voice calls to it, and releasing or deleting it. Each request builds a JSON body and encodes it
 * with a new AES key through EncUtil. EncWeb posts it to one action on the remote service from a
 * Runnable given to ThreadTimer, and the plain string reply is turned into dialogs, saved
 * preferences or a follow-up screen. createAccountAndFetchPhonenumbers stores a status callback in
 * a static field, and purchasePhonenumber later runs it. That callback only fires if the search
 * flow has run before the purchase. Dialogs are shown through service.post or the main looper.
 */
package com.belvivan.belvivan.twilio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.melvevo.api.APIUtil;
import com.belvivan.R;
import com.belvivan.belvivan.AvailablePhoneScreen;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.HomeScreen;
import com.belvivan.belvivan.util.EncUtil;
import com.belvivan.belvivan.util.NetworkUtil;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.belvivan.view.BizProgressDialog;
import com.belvivan.framework.EncWeb;
import com.belvivan.framework.ThreadTimer;

import org.json.JSONException;
import org.json.JSONObject;

public class TwilioUtil {
	/**
	 * Created lazily by getInstance. The constructor is private, so this is the only instance
	 * handed out.
	 */
	private static TwilioUtil util;

	/**
	 * Status callback shared across calls. createAccountAndFetchPhonenumbers sets it, and
	 * purchasePhonenumber runs it after both a successful and a finally failed purchase. It stays
	 * null until first set, and purchase checks for null before running it.
	 */
	private static Runnable exeChangeStatus;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static TwilioUtil getInstance() {
		if (util == null)
			util = new TwilioUtil();

		return util;
	}

	private TwilioUtil() {

	}

	/**
	 * Sends the deleteNum action with the stored email, caller id and device id, and shows the raw
	 * reply as a toast. The reply is then branched like doCreateAccountAndFetchPhonenumber.
	 * "notexist" and "inactive" each dismiss the progress dialog and show a fixed message. null or
	 * "Fail" is retried once. Any other reply goes as the "data" extra to AvailablePhoneScreen,
	 * started for reqCode.
	 */
	public void DeleteVirtualNumber(final CoreService service,
			final Activity context, final SharedPreferences storage,
			final int reqCode, final BizProgressDialog dialog) {
		ThreadTimer.runOneTimeThreadAfter(new Runnable() {

			// This counter lives on the Runnable, not inside run, so it survives the recursive run
			// call. It starts at 1. The first failure decrements it to 0, and 0 >= 0 allows a
			// retry. The second failure makes it -1 and shows the error.
			int retry = 1;

			@Override
			public void run() {
				// A new key is made for each attempt. The same key goes to EncWeb and to the body
				// encoder, so the two stay paired within one attempt.
				byte[] ekey = APIUtil.generateAESKey();

				EncWeb web = new EncWeb(service);

				web.Url("https://api.sample-service.example/twilio_create_secure?action=deleteNum");
				web.SSL(true);
				web.addHeader("api_key", "YOUR_API_KEY");
				web.addHeader("PostType", "JsonEncoded");
				web.setAESKey(ekey);

				JSONObject jO = new JSONObject();
				try {
					// The email and the caller id come from service.getStorage(). The caller id is
					// read under the key named by the resource string.
					jO.put("email", service.getStorage().getString(
							"WordPressUserEmail"));
					jO.put(
							"twilioPhone",
							service.getStorage()
									.getString(
											context.getString(R.string.key_phone_opts_twilio_callerid)));
					jO.put("device_id",
							Util.getDeviceId(context));
					Log.e("packet_twilio", jO.toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				Log.e("doCreateAccountAnd", jO + " " + ekey + " ");

				final String result = web.PostReturnBytesNoThread(EncUtil
						.getEncodedJSON(context, ekey, jO));

				// Every reply, null included, is shown as a toast. The toast is posted to the main
				// looper so it is built there.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(service, result, Toast.LENGTH_LONG)
								.show();
					}
				});

				Log.e("doCreateAccount", result + " ");

				// Only these four outcomes count as failure. Any other string is treated as the
				// available-number data and forwarded unparsed.
				if (result == null || "Fail".equals(result)
						|| "notexist".equals(result)
						|| "inactive".equals(result)) {
					if (result != null && "notexist".equals(result)) {
						dialog.dismiss();
						service.post(new Runnable() {

							@Override
							public void run() {
								BizDialog.Builder alert = new BizDialog.Builder(
										context);
								alert.setTitle("No virtual phone available.");
								alert
										.setMessage("Cannot find a virtual phone number for you.\nPlease contact us for helping.");
								alert.setNegativeButton("Close", null);
								alert.show();
							}
						});
					} else if (result != null && "inactive".equals(result)) {
						dialog.dismiss();
						service.post(new Runnable() {

							@Override
							public void run() {
								BizDialog.Builder alert = new BizDialog.Builder(
										context);
								alert.setTitle("Inactive Account.");
								alert
										.setMessage("There is an issue with your account, please contact us for support");
								alert.setNegativeButton("Close", null);
								alert.show();
							}
						});
					} else if (--retry >= 0) {

						// Waits 2000 ms, then calls run again on the same Runnable. That builds a
						// new key and a new request. Only null or "Fail" reaches this retry.
						try {
							Thread.sleep(2000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						run();
					} else {
						// After the final failure, the progress dialog is dismissed before the
						// error dialog is posted.
						dialog.dismiss();

						service.post(new Runnable() {

							@Override
							public void run() {
								BizDialog.Builder alert = new BizDialog.Builder(
										context);
								alert.setTitle("Server Error");
								alert
										.setMessage("Cannot create your account.\nPlease try again.");
								alert.setNegativeButton("Close", null);
								alert.show();
							}
						});

					}
				} else {
					// On success the reply string is handed unparsed to AvailablePhoneScreen. The
					// outcome returns to the caller's onActivityResult with reqCode.
					dialog.dismiss();

					Intent intent = new Intent(context,
							AvailablePhoneScreen.class);
					intent.putExtra("data", result);
					context.startActivityForResult(intent, reqCode);
				}
			}
		}, 100);
	}

	/**
	 * Follows the same request-and-branch flow as DeleteVirtualNumber, but against the
	 * createAndSearch action. It sends only the stored user name and shows no toast.
	 * createAccountAndFetchPhonenumbers calls it with its progress dialog, and every outcome path
	 * dismisses that dialog.
	 */
	public void doCreateAccountAndFetchPhonenumber(final CoreService service,
			final Activity context, final SharedPreferences storage,
			final int reqCode, final BizProgressDialog dialog) {
		ThreadTimer.runOneTimeThreadAfter(new Runnable() {

			// The same one-retry counter as in DeleteVirtualNumber, kept across the recursive run.
			int retry = 1;

			@Override
			public void run() {
				byte[] ekey = APIUtil.generateAESKey();

				EncWeb web = new EncWeb(service);

				web.Url("https://api.sample-service.example/twilio_create_secure?action=createAndSearch");
				web.SSL(true);
				web.addHeader("api_key", "YOUR_API_KEY");
				web.addHeader("PostType", "JsonEncoded");
				web.setAESKey(ekey);

				JSONObject jO = new JSONObject();
				try {
					jO.put("username", service.getStorage().getString(
							"WordPressUserName"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Log.e("doCreateAccountAnd", jO + " " + ekey + " ");

				final String result = web.PostReturnBytesNoThread(EncUtil
						.getEncodedJSON(context, ekey, jO));

				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
					}
				});

				Log.e("doCreateAccount", result + " ");

				// The failure set is the same four outcomes as in DeleteVirtualNumber. Any other
				// reply opens the number list.
				if (result == null || "Fail".equals(result)
						|| "notexist".equals(result)
						|| "inactive".equals(result)) {
					if (result != null && "notexist".equals(result)) {
						dialog.dismiss();
						service.post(new Runnable() {

							@Override
							public void run() {
								BizDialog.Builder alert = new BizDialog.Builder(
										context);
								alert.setTitle("No virtual phone available.");
								alert
										.setMessage("Cannot find a virtual phone number for you.\nPlease contact us for helping.");
								alert.setNegativeButton("Close", null);
								alert.show();
							}
						});
					} else if (result != null && "inactive".equals(result)) {
						dialog.dismiss();
						service.post(new Runnable() {

							@Override
							public void run() {
								BizDialog.Builder alert = new BizDialog.Builder(
										context);
								alert.setTitle("Inactive Account.");
								alert
										.setMessage("There is an issue with your account, please contact us for support");
								alert.setNegativeButton("Close", null);
								alert.show();
							}
						});
					} else if (--retry >= 0) {

						try {
							Thread.sleep(2000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						run();
					} else {
						dialog.dismiss();

						service.post(new Runnable() {

							@Override
							public void run() {
								BizDialog.Builder alert = new BizDialog.Builder(
										context);
								alert.setTitle("Server Error");
								alert
										.setMessage("Cannot create your account.\nPlease try again.");
								alert.setNegativeButton("Close", null);
								alert.show();
							}
						});

					}
				} else {
					// Passes the unparsed reply to AvailablePhoneScreen, started for reqCode.
					dialog.dismiss();

					Intent intent = new Intent(context,
							AvailablePhoneScreen.class);
					intent.putExtra("data", result);
					context.startActivityForResult(intent, reqCode);
				}
			}
		}, 100);
	}

	/**
	 * Asks for a forwarding number in an AlertDialog and, on Ok, sends it to the forwardVoice
	 * action along with the user name and device id. Only the exact reply "Success" saves the
	 * trimmed number under "voice_forwarding". Any other reply, null included, shows a server
	 * error and leaves the stored value unchanged. This flow has no retry.
	 */
	public void forwardTwilioPhonenumber(final CoreService service,
			final Context context, final SharedPreferences sPrefs,
			final Runnable done) {
		// The background request and the later save each read and trim this field's text at the
		// moment they run.
		final EditText editText = new EditText(context);
		editText.setHintTextColor(context.getResources().getColor(
				R.color.Snow));
		editText.setInputType(InputType.TYPE_CLASS_PHONE);
		editText.setHint("Your forward phone number");

		// The field is prefilled only when a value is stored. The default "" leaves the hint
		// showing.
		if (sPrefs.getString("voice_forwarding", "").length() > 0)
			editText.setText(sPrefs.getString("voice_forwarding", ""));

		new AlertDialog.Builder(context, R.style.AlertDialogTheme)
				.setTitle("Edit voice forwarding number").setView(editText)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						final BizProgressDialog pDialog = new BizProgressDialog(
								context);

						pDialog.setTitle("Please wait...");
						pDialog
								.setMessage("Please wait a moment while we update your virtual phone number info...");

						pDialog.show();

						ThreadTimer.runOneTimeThreadAfter(new Runnable() {

							@Override
							public void run() {
								byte[] ekey = APIUtil.generateAESKey();

								EncWeb web = new EncWeb(service);

								web.Url("https://api.sample-service.example/twilio_create_secure?action=forwardVoice");
								web.SSL(true);
								web.addHeader("api_key",
										"YOUR_API_KEY");
								web.addHeader("PostType", "JsonEncoded");
								web.setAESKey(ekey);

								JSONObject jO = new JSONObject();
								try {
									jO.put("username", service.getStorage()
											.getString("WordPressUserName"));
									jO.put("phone", editText.getText()
											.toString().trim());
									jO
											.put("device_id",
													Util.getDeviceId(context));
								} catch (JSONException e) {
									e.printStackTrace();
								}

								String result = web
										.PostReturnBytesNoThread(EncUtil
												.getEncodedJSON(context, ekey,
														jO));

								// The progress dialog closes on every reply before the outcome
								// dialog is posted.
								pDialog.dismiss();

								if ("Success".equals(result)) {
									service
											.post(new Runnable() {

												@Override
												public void run() {
													// Written only after the server answers "Success".
													// commit writes synchronously before the info dialog
													// is built.
													sPrefs
															.edit()
															.putString(
																	"voice_forwarding",
																	editText
																			.getText()
																			.toString()
																			.trim())
															.commit();

													BizDialog.Builder alert = new BizDialog.Builder(
															context);
													alert.setTitle("Info");
													alert
															.setMessage("Updated successfully");
													alert.setNegativeButton(
															"Close", null);
													alert.show();
												}
											});
								} else {
									service
											.post(new Runnable() {

												@Override
												public void run() {
													BizDialog.Builder alert = new BizDialog.Builder(
															context);
													alert
															.setTitle("Server Error");
													alert
															.setMessage("Cannot call to server to update your virtual number info. Please contact us for helping.");
													alert.setNegativeButton(
															"Close", null);
													alert.show();
												}
											});
								}
							}
						}, 100);
					}
				}).setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Canceled.
							}
						}).show();
	}

	/**
	 * Confirms with a Yes/No note, and on Yes posts the stored user name and caller id to the
	 * cancel endpoint. An exact "Success" blanks the stored auth, sid and caller id and shows a
	 * dialog whose Close runs done when done is non-null. Any other reply leaves the preferences
	 * as they were. Choosing No does nothing.
	 */
	public void cancelTwilioPhonenumber(final CoreService service,
			final Context context, final SharedPreferences sPrefs,
			final Runnable done) {
		new BizNote(context)
				.ShowDialog(
						"Are you sure you'd like to delete this virtual phone number? You will not be charged anymore but you won't be able to get the same number again.",
						"Confirm Delete", new BizNote.NoteButtonListener() {

							@Override
							public void buttonClicked(String name) {
								// Buttons are matched by label, so the "Yes" in the button array
								// must equal this literal.
								if (name.equals("Yes")) {
									final BizProgressDialog pDialog = new BizProgressDialog(
											context);
									pDialog.setTitle("Please wait...");
									pDialog
											.setMessage("Please wait a moment while we release your virtual phone number...");
									pDialog.show();

									ThreadTimer
											.runOneTimeThreadAfter(
													new Runnable() {

														@Override
														public void run() {
															byte[] ekey = APIUtil
																	.generateAESKey();

															EncWeb web = new EncWeb(
																	service);

															web.Url("https://api.sample-service.example/twilio_cancel_secure");
															web.SSL(true);
															web
																	.addHeader(
																			"api_key",
																			"YOUR_API_KEY");
															web
																	.addHeader(
																			"PostType",
																			"JsonEncoded");
															web
																	.setAESKey(ekey);

															JSONObject jO = new JSONObject();
															try {
																jO
																		.put(
																				"username",
																				service
																						.getStorage()
																						.getString(
																								"WordPressUserName"));
																// Falls back to "" when no caller id is stored, so
																// the request is still sent, with an empty id.
																jO
																		.put(
																				"twilio_caller_id",
																				sPrefs
																						.getString(
																								context
																										.getString(R.string.key_phone_opts_twilio_callerid),
																								""));
															} catch (JSONException e) {
																e
																		.printStackTrace();
															}

															String result = web
																	.PostReturnBytesNoThread(EncUtil
																			.getEncodedJSON(
																					context,
																					ekey,
																					jO));

															pDialog.dismiss();

															if ("Success"
																	.equals(result)) {
																service
																		.post(new Runnable() {

																			@Override
																			public void run() {
																				// These are three separate committed edits. The
																				// values are set to "" rather than removed, so later
																				// reads see empty strings.
																				sPrefs
																						.edit()
																						.putString(
																								context
																										.getString(R.string.key_phone_opts_twilio_auth),
																								"")
																						.commit();
																				sPrefs
																						.edit()
																						.putString(
																								context
																										.getString(R.string.key_phone_opts_twilio_sid),
																								"")
																						.commit();
																				sPrefs
																						.edit()
																						.putString(
																								context
																										.getString(R.string.key_phone_opts_twilio_callerid),
																								"")
																						.commit();

																				BizDialog.Builder alert = new BizDialog.Builder(
																						context);
																				alert
																						.setTitle("Deleted");
																				alert
																						.setMessage("The virtual number was deleted successfully!");
																				alert
																						.setNegativeButton(
																								"Close",
																								new android.content.DialogInterface.OnClickListener() {
																									@Override
																									public void onClick(
																											DialogInterface dialog,
																											int which) {
																										if(done!=null)
																										done.run();
																									}
																								});
																				alert
																						.show();
																			}
																		});
															} else {
																service
																		.post(new Runnable() {

																			@Override
																			public void run() {
																				BizDialog.Builder alert = new BizDialog.Builder(
																						context);
																				alert
																						.setTitle("Server Error");
																				alert
																						.setMessage("Cannot delete this virtual phone number.\nPlease contact our support for helping.");
																				alert
																						.setNegativeButton(
																								"Close",
																								null);
																				alert
																						.show();
																			}
																		});

															}
														}
													}, 100);

								}
							}
						}, new String[]{"Yes", "No"});
	}

	/**
	 * Registers the chosen number, with its auth and sid, through the createVirtualPhone action,
	 * and retries once after 2000 ms. On success it stores all three values, runs the shared
	 * status callback, adjusts sent counts, and shows a completion dialog whose Close runs done.
	 * After the final failure it keeps any non-empty auth and sid, blanks the caller id, and still
	 * runs the callback.
	 */
	public void purchasePhonenumber(final CoreService service,
			final Context context, final SharedPreferences sPrefs,
			final String auth, final String sid, final String phone,
			final Runnable done) {
		final BizProgressDialog pDialog = new BizProgressDialog(context);

		pDialog.setTitle("Please wait...");
		pDialog
				.setMessage("Please wait a moment while we are registering your virtual phone number...");

		pDialog.show();

		ThreadTimer.runOneTimeThreadAfter(new Runnable() {
			// One retry, as in the other request runnables. The field persists across the
			// recursive run call.
			int retry = 1;

			@Override
			public void run() {
				byte[] ekey = APIUtil.generateAESKey();

				EncWeb web = new EncWeb(service);

				web
						.Url("https://api.sample-service.example/twilio_create_secure?action=createVirtualPhone");
				web.SSL(true);
				web.addHeader("api_key", "YOUR_API_KEY");
				web.addHeader("PostType", "JsonEncoded");
				web.setAESKey(ekey);

				JSONObject jO = new JSONObject();
				try {
					jO.put("username", service.getStorage().getString(
							"WordPressUserName"));
					// These values are sent as given. They are written to preferences only after
					// the reply has been judged.
					jO.put("twilio_auth", auth);
					jO.put("twilio_sid", sid);
					jO.put("twilio_caller_id", phone);
					jO.put("device_id", Util.getDeviceId(context));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String result = web.PostReturnBytesNoThread(EncUtil
						.getEncodedJSON(context, ekey, jO));

				// This flow uses a wider success rule than the others. Any non-null reply other
				// than "Fail" counts as success, including "notexist" or "inactive".
				if (result != null && !"Fail".equals(result)) {
					pDialog.dismiss();
					service.post(new Runnable() {

						@Override
						public void run() {
							sPrefs
									.edit()
									.putString(
											context
													.getString(R.string.key_phone_opts_twilio_auth),
											auth).commit();
							sPrefs
									.edit()
									.putString(
											context
													.getString(R.string.key_phone_opts_twilio_sid),
											sid).commit();
							sPrefs
									.edit()
									.putString(
											context
													.getString(R.string.key_phone_opts_twilio_callerid),
											phone).commit();

							// Set by createAccountAndFetchPhonenumbers. It is still null if that
							// flow has not run in this process.
							if (exeChangeStatus != null)
								exeChangeStatus.run();

							// Passes 1d, plus whether the stored subscription level contains
							// "Credits", to Util.convertPriceToText, and gives the result to
							// adjustSentCounts. A missing level reads as "" and yields false.
							service.adjustSentCounts(Util.convertPriceToText(
									service,
									1d,
									service
											.getStorage()
											.getString("SubscriptionLevel",
													"").contains("Credits")));

							BizDialog.Builder alert = new BizDialog.Builder(
									context);
							alert.setTitle("Completed");
							alert
									.setMessage("Thanks for using our virtual number!");
							alert.setNegativeButton("Close",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if(done!=null)
											done.run();
										}
									});
							alert.show();
						}
					});
				} else {

					// The first failure sleeps and reruns. The second falls through to the error
					// branch.
					if (--retry >= 0) {

						try {
							Thread.sleep(2000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						run();
					} else {
						pDialog.dismiss();
						service.post(new Runnable() {

							@Override
							public void run() {
								// On final failure, auth and sid are still written when non-empty,
								// but the caller id is set to "". A null or empty auth leaves the
								// earlier stored value in place.
								if (auth != null && !auth.isEmpty()) {
									sPrefs
											.edit()
											.putString(
													context
															.getString(R.string.key_phone_opts_twilio_auth),
													auth)
											.commit();
								}

								if (sid != null && !sid.isEmpty()) {
									sPrefs
											.edit()
											.putString(
													context
															.getString(R.string.key_phone_opts_twilio_sid),
													sid)
											.commit();
								}

								sPrefs
										.edit()
										.putString(
												context
														.getString(R.string.key_phone_opts_twilio_callerid),
												"")
										.commit();

								// The callback also runs on failure, after the caller id has been
								// blanked, so it sees the empty value.
								if (exeChangeStatus != null)
									exeChangeStatus.run();

								BizDialog.Builder alert = new BizDialog.Builder(
										context);
								alert.setTitle("Server Error");
								alert
										.setMessage("Cannot create your virtual phone number.\nPlease try another one.");
								alert.setNegativeButton("Close", null);
								alert.show();
							}
						});

					}
				}
			}
		}, 100);
	}

	/**
	 * Entry point for getting a number. It first stores exeChangeStatus in the static field for a
	 * later purchasePhonenumber. If offline, it stops with a connection dialog. If the monthly
	 * limit is exactly 0, it offers an upgrade. Otherwise it shows a progress dialog and starts
	 * the createAndSearch request, which dismisses that dialog.
	 */
	public void createAccountAndFetchPhonenumbers(final CoreService service,
			final Activity context, final SharedPreferences sPrefs,
			final int reqCode, final Runnable exeChangeStatus) {
		// Overwrites any earlier callback, even with null, so purchase only ever runs the latest
		// caller's callback.
		TwilioUtil.exeChangeStatus = exeChangeStatus;

		Log.e("twilioActivate", service.GetCounts().getMonthlyLimit() + " ");

		if (!NetworkUtil.isConnected(context)) {
			purchaseNoConnection(context);
		} else if (service.GetCounts().getMonthlyLimit() == 0) {
			// A limit of exactly 0 blocks the search. Any other value, negative included, goes on
			// to the search.
			new BizNote(context)
					.ShowDialog(
							"You are not a monthly subscriber.\nClick Upgrade to upgrade your plan to a monthly subscription.",
							"Credit Limit Reached ",
							new BizNote.NoteButtonListener() {

								@Override
								public void buttonClicked(String name) {
									// Upgrade opens HomeScreen with RequestUpgrade set to true and
									// cancels the notification posted with id 0. Skip only closes
									// the note.
									if (name.equals("Upgrade")) {
										Intent intent = new Intent(context,
												HomeScreen.class);
										intent.putExtra(
												"RequestUpgrade", true);
										context.startActivity(intent);

										NotificationManager notificationManager = (NotificationManager) context
												.getSystemService(Context.NOTIFICATION_SERVICE);

										notificationManager.cancel(0);

									} else if (name.equals("Skip")) {
										return;
									}
								}
							}, new String[]{"Upgrade", "Skip"});

		} else {
			final BizProgressDialog pDialog = new BizProgressDialog(context);

			pDialog.setTitle("Please wait...");
			pDialog
					.setMessage("Please wait a moment while we search available virtual numbers for you...");

			pDialog.show();

			doCreateAccountAndFetchPhonenumber(service, context, sPrefs,
					reqCode, pDialog);
		}
	}

	/**
	 * Shows the offline error. OK only dismisses it, so the user has to start the flow again.
	 */
	private void purchaseNoConnection(final Activity context) {

		BizDialog.Builder ab = new BizDialog.Builder(context);
		ab.setTitle("Connection Error");
		ab
				.setMessage("Unable to connect to the internet. Please try again after you have re-established an internet connection.");
		ab.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		ab.show();
	}

}
