package com.belvivan.belvivan;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvevo.api.APIUtil;
import com.belvivan.R;
import com.belvivan.belvivan.account.AccountUtil;
import com.belvivan.belvivan.affiliate.AffiliateUtil;
import com.belvivan.belvivan.billing.BillingListener;
import com.belvivan.belvivan.billing.GoogleBilling;
import com.belvivan.belvivan.billing.backend.Inventory;
import com.belvivan.belvivan.billing.backend.Purchase;
import com.belvivan.belvivan.compat.KitKatCompat;
import com.belvivan.belvivan.conversion.ConvertTo32;
import com.belvivan.belvivan.extensions.ExtensionUtil;
import com.belvivan.belvivan.oauth.GmailInfoRequest;
import com.belvivan.belvivan.oauth.GmailInfoResult;
import com.belvivan.belvivan.oauth.OAuthHelper;
import com.belvivan.belvivan.sms.Texter;
import com.belvivan.belvivan.twilio.TwilioUtil;
import com.belvivan.belvivan.util.BTUtil;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.EncUtil;
import com.belvivan.belvivan.util.LicUtil;
import com.belvivan.belvivan.util.NetworkUtil;
import com.belvivan.belvivan.util.PRNGFixes;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.TinyDB;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.belvivan.view.BizProgressDialog;
import com.belvivan.belvivan.view.ViewUtil;
import com.belvivan.framework.AltWeb;
import com.belvivan.framework.BTForm;
import com.belvivan.framework.Convert;
import com.belvivan.framework.EncWeb;
import com.helper.OnRequestPermissionsResultCallback;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseScreen extends BaseForm implements OnRequestPermissionsResultCallback {
	public static final String CREATION_CHECK = "CheckedForCreationDate";
	/**
	 * Intent extra names set by other screens. When present in the launching intent, UPGRADE_REQ
	 * forces the UPGRADE state and RECREATE_ACCOUNT forces RE_LICENSE in $define.
	 */
	public static final String UPGRADE_REQ = "RequestUpgrade";
	public static final String RECREATE_ACCOUNT = "CreateANewAccount";
	/**
	 * EXT_PERSIST evaluates to "CurrentExtensionv4". Raising EXT_VERSION gives a key with no
	 * stored value, so checkedExtensionUpgrade reads false again and setupChecks repeats the
	 * extension upgrade prompt once.
	 */
	private static final String EXT_STRING = "CurrentExtensionv";
	private static final String EXT_VERSION = "4";
	private static final String EXT_PERSIST = EXT_STRING + EXT_VERSION;
	/**
	 * STATE_PERSIST evaluates to "CurrentStatev7". cleanStatePersists removes the older keys
	 * "CurrentStatev0" to "CurrentStatev6" from the DataStore, so raising CUR_STATE_VER also
	 * widens that clean-up range.
	 */
	private static final String STATE_STRING = "CurrentStatev";
	private static final String CUR_STATE_VER = "7";
	private static final String STATE_PERSIST = STATE_STRING + CUR_STATE_VER;
	/**
	 * Key holding the agreement version the user accepted. runLicensedStatement reads it with a
	 * default of 1 and compares it with LIC_VERSION.
	 */
	private static final String LICENSE_VERSION = "LicenseVersion";
	/**
	 * DataStore flag set only when the user ticks "Don't show this again" in showNoBilling. After
	 * that the no-billing dialog is skipped and the saved level is applied directly.
	 */
	private static final String NO_BILLING_SHOWN = "BillingUnavailableShown";
	// states of the license flow
	private static final int NEW_INSTALL = 0;
	private static final int REGISTER = 1;
	private static final int VERIFY = 2;
	private static final int LIMIT_REACHED = 3;
	private static final int SETUP = 4;
	private static final int RE_LICENSE = 5;
	private static final int UPGRADE = 6;
	/**
	 * Agreement version written by showLicAgreement on acceptance. A stored value below 2,
	 * including the default 1 for users who never stored one, makes runLicensedStatement show the
	 * agreement again before registering.
	 */
	private static final int LIC_VERSION = 2;
	/**
	 * Request code passed to the virtual number setup. onActivityResult finishes this screen when
	 * that request returns RESULT_OK.
	 */
	private static final int PHONE_REQ = 582;
	// request code for creating a web account
	private static final int REQ_NEW_REG = 471;

	/**
	 * Position in the license flow that checkState switches on. It is saved in TinyDB under
	 * STATE_PERSIST, so a restart resumes at the same step unless launch extras override it.
	 */
	private int currentState = NEW_INSTALL;
	private DataStore data;

	/**
	 * Separate store for the flow state and the extension flag. All other settings go through
	 * data.
	 */
	private TinyDB db;
	/**
	 * Set by screenInitialized and onStart. setSavedPurchasedLevelAndShow polls it so that
	 * checkState never runs before the screen is ready.
	 */
	private boolean initialized = false;

	/**
	 * SKU of the last purchase request. The billing error handler includes it in the failure text
	 * sent to the license number.
	 */
	private String purchaseSku;
	/**
	 * Marks a first-time registration flow. While true, the cancel button and the free or default
	 * selections lead to the restore-or-contacts dialog instead of just closing the screen.
	 */
	private boolean newUserPurchase = false;

	private boolean showOverFlowMenu = false;
	/**
	 * One progress dialog shared by most network flows. It is created lazily and reused with a new
	 * message; purchaseLinkAccount and URLShort replace it with a fresh instance.
	 */
	private BizProgressDialog waitDialog;

	private BizDialog upsellDialog;

	/**
	 * OAuth helper used to fetch the Google email. onActivityResult forwards every result to it
	 * first, so it must outlive the OAuth activity it starts.
	 */
	private OAuthHelper helper;

	/**
	 * True once the extension upgrade check has been done. It is loaded from and saved to TinyDB
	 * under EXT_PERSIST.
	 */
	private boolean checkedExtensionUpgrade = false;
	private View purchaseArea;
	/**
	 * Set with receivedIntent when the screen is launched with "OpenThread". The launch intent
	 * itself is then retargeted to HomeScreen so its extras reach that screen.
	 */
	private boolean openThread = false;
	private Intent receivedIntent;
	private View splash;
	/**
	 * Box position of the plan the user already has. CheckListener keeps the purchase button
	 * disabled while that same box is selected.
	 */
	private int currentIndex;
	/**
	 * needsCancel is set by openPurchaseArea when an automatic paid plan is active, and planCancel
	 * is that plan's index into the SBTConstants arrays. After a new purchase, inventoryResult
	 * uses them to cancel the old subscription.
	 */
	private boolean needsCancel;
	private int planCancel;
	/**
	 * Progress dialog used only around billing, shown and hidden through setWaitDialog so it does
	 * not clash with waitDialog.
	 */
	private BizProgressDialog billWait;
	private BizDialog addContactsDialog;
	/**
	 * The 19 plan checkboxes in a fixed order. Box position plus 24 gives the index into
	 * SBTConstants.LIMITS, LIMIT_NAMES and PURCHASE_IDS.
	 */
	private ArrayList<CheckBox> boxes;
	private CheckBox chkSimFreePlane, subscr1000, subscr2000, subscr4000, subscr6000, subscr9000, subscr12000, subscr18000,
			subscr25000, block250, block500, block1000, block2000, block4000, block6000, block9000, block12000, block18000,
			chkSimUnlimited, unlimited;
	private Button cancel, contButton;
	/**
	 * Created only in billingSetup. requestPurchase, purchaseFinished and inventoryResult call it,
	 * so they depend on billingSetup having run first.
	 */
	private GoogleBilling billing;

	/**
	 * Whether the core service was running when the screen was created. screenInitialized routes
	 * to billing when it was not.
	 */
	public boolean serviceRunning = true;
	/**
	 * Text shared into the app through EXTRA_TEXT. When present, the flows end in
	 * shortenUrlandLoadMessaging instead of HomeScreen.
	 */
	private String shareText;

	/**
	 * Plan index waiting to be applied while the inventory is queried again to cancel the previous
	 * plan.
	 */
	private int newPlan;

	/**
	 * doReg polls this field every 25 ms until the inventory result sets it, then runs it.
	 */
	private GoogleUpdate googleUpdate;// for updating google plans when they come in after core service
	/**
	 * Choice in the restore dialog. Item 0 sets true (pull from the old device) and item 1 sets
	 * false (restore from backup).
	 */
	boolean isPulling = true;
	private Button virtualNumberButton;
	private Button mobileButton;
	/**
	 * Tab state of the purchase area. isSimActive and isvirtual track the SIM or virtual number
	 * tab; isMonthlyActive and isRolleoverActive pick which container and description
	 * updateCreditDesc uses.
	 */
	private boolean isSimActive = true;
	private Button monthly;
	private Button onetime;
	private LinearLayout mCont;
	private LinearLayout oCont;
	private boolean ismonthtly = false;
	private boolean isRolleover = false;
	private boolean isMonthlyActive = true;
	private boolean isRolleoverActive = false;
	private boolean isvirtual = false;
	private Button getVNumber;
	/**
	 * Public and initially empty. The phone-registered error message and its Call button append it
	 * as it is.
	 */
	public String num = "";
	private LocationManager locationManager;

	private boolean IS_PERMISSIONS_GRANTED = false;
	private static Typeface customFont;

	/**
	 * Returns 0, meaning no menu, until setupAndShowPurchaseArea sets showOverFlowMenu. After that
	 * the menu variant depends on whether a referral id is already stored.
	 */
	@Override
	public int MenuId() {
		if (showOverFlowMenu) {
			if (Util.isEmpty(AffiliateUtil.getInstance().getRefId(this))) {
				return R.menu.license_actions;
			} else {
				return R.menu.license_actions_has_ref;
			}
		} else {
			return 0;
		}
	}

	@Override
	protected void $define() {
		// Loads the font into a static field on each creation. It is applied to the two splash
		// texts below.
		customFont = Typeface.createFromAsset(getAssets(), "fonts/itckabel_medium.otf");
		SBTConstants.RUNNING = true;
		setContentView(R.layout.licensescreen);

		TextView phoneDes = (TextView) findViewById(R.id.tabMonthlyPhoneInSubscr);
		if (phoneDes != null) {
			phoneDes.setText(Html.fromHtml(getString(R.string.monthlySimDesp)));
		}

		TextView txtSimSubscription = (TextView) findViewById(R.id.txtSimSubscription);
		if (txtSimSubscription != null) {
			txtSimSubscription.setText(Html.fromHtml(getString(R.string.monthlySimDesp)));
		}
		// Both stores are created before any persisted value is read; nearly every later method
		// depends on data.
		data = new DataStore(this);
		db = new TinyDB(this);
		/* Get number of minutes & hours and send buffer time into global var */
		responderTime();

		// Checks once per process whether the utility app is installed; later screens reuse the
		// static result.
		if (SBTConstants.UTIL_APP_INSTALLED == null)
			SBTConstants.UTIL_APP_INSTALLED = BTUtil.isUtilAppInstalled(this);

		// Runs its network report in the background, so creation does not wait for it.
		checkCountryAndNotify();

		((TextView) findViewById(R.id.splashBizText)).setTypeface(customFont);
		((TextView) findViewById(R.id.splashTextorText)).setTypeface(customFont);

		// Restores the manual-level flag. When true, doReg and inventoryResult use the stored
		// limit instead of the Google Play inventory.
		SBTConstants.MANUAL_LEVEL = data.getBoolean("WPControlledUserLevel", false);

		SBTConstants.ADVANCED_MODE = data.getBoolean(getString(R.string.key_advanced_mode), false);
		// Copies a push token that arrived before this screen into the DataStore. The GCM
		// registration methods then prefer it over the token they receive.
		if(SBTConstants.Fcm_string!=null) {
			data.StoreString("fcm_id", SBTConstants.Fcm_string);
		}
		// The stored value is converted through its string form, so a value saved as Integer or
		// String both give the int state; a missing key gives NEW_INSTALL.
		currentState = Convert.toInt(db.GetValue(STATE_PERSIST, NEW_INSTALL).toString());
		checkedExtensionUpgrade = Convert.toBoolean(db.GetValue(EXT_PERSIST, false));

		// A fresh-install state with the agreement already accepted goes straight to REGISTER, and
		// state keys from older versions are deleted.
		if (currentState == NEW_INSTALL && licenseAgreed()) {
			currentState = REGISTER;
			cleanStatePersists();
		}

		// Extras are applied in order, so a later match wins: UPGRADE_REQ overrides
		// RECREATE_ACCOUNT, which overrides both "TextLimitReached" and
		// "RegisterAdministerLicense".
		Intent intent = this.getIntent();
		if (intent.hasExtra(Intent.EXTRA_TEXT)) {
			shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
		}
		if (intent.hasExtra("TextLimitReached")) {
			currentState = LIMIT_REACHED;
		} else if (intent.hasExtra("RegisterAdministerLicense")) {
			currentState = REGISTER;
		}
		if (intent.hasExtra(RECREATE_ACCOUNT)) {
			currentState = RE_LICENSE;
		}
		if (intent.hasExtra(UPGRADE_REQ)) {
			currentState = UPGRADE;
		}

		// The launch intent is kept only when it asks to open a thread, so the success paths can
		// reuse it for HomeScreen.
		Intent receivedIntent = intent;
		if (receivedIntent.hasExtra("OpenThread")) {
			openThread = true;
			this.receivedIntent = receivedIntent;
		}

		splash = findViewById(R.id.splash);
		purchaseArea = findViewById(R.id.purchaseList);

		// Sampled once here; screenInitialized uses this value, not a fresh check.
		serviceRunning = Util.isMainServiceRunning(this);
		// Any error from the random number fix-ups is swallowed so that screen creation always
		// completes.
		try {
			PRNGFixes.apply();
		} catch (Throwable t) {
		}
	}

	/**
	 * For a returning account it asks the core service to pull user info and offers restore
	 * choices; for a new account (SBTConstants.NEW_ACCOUNT) it goes straight to
	 * showAddContactDialog.
	 */
	private void showRestoreOrContactsDialog() {
		if (!SBTConstants.NEW_ACCOUNT) {
			bindCoreService(new Runnable() {

				@Override
				public void run() {
					if (mService != null) {
						mService.pullUserInfo();
					}
				}
			});
			// post since my root is not yet finished getting inflated

			post(new Runnable() {

				@Override
				public void run() {
					BizDialog.Builder builder = new BizDialog.Builder(LicenseScreen.this);
					final String[] values = new String[] { "Pulling data from your old device.", "Restore from backup file" };

					// The preselected item 0 matches the initial value of isPulling, so Continue
					// without a tap pulls from the old device.
					builder.setTitle("Do you want to restore?").setSingleChoiceItems(values, 0, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								isPulling = true;
							} else {
								isPulling = false;
							}
						}
					}).setPositiveButton("Continue", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Pulling opens HomeScreen with "PullFromWeb"; restoring opens
							// ContactsManager with its restore flag and CLEAR_TOP.
							if (isPulling) {
								openContactsScreenAndPullData(null);
							} else {
								Intent i = new Intent(LicenseScreen.this, ContactsManager.class);
								i.putExtra(ContactsManager.START_WITH_RESTORE, true);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
							}
							dialog.dismiss();
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel skips both restore choices and continues as for a new
							// account.
							dialog.dismiss();
							showAddContactDialog();
						}
					});
					// The dialog is skipped if the activity is already finishing, which avoids
					// showing a window on a closing screen.
					if (!LicenseScreen.this.isFinishing()) {
						builder.create().show();
					}

				}
			});
		} else {
			// show the add contact dialog
			showAddContactDialog();
		}
	}

	/**
	 * Posts openHomeScreen, which starts CoreService and replaces this screen with HomeScreen.
	 */
	private void showAddContactDialog() {
		post(new Runnable() {

			@Override
			public void run() {
				openHomeScreen();
			}
		});
	}

	/**
	 * With CUR_STATE_VER "7" the loop runs x = 0 to 6 and deletes "CurrentStatev0" to
	 * "CurrentStatev6" where they exist, leaving the current "CurrentStatev7" untouched.
	 */
	private void cleanStatePersists() {
		int maxHistory = Convert.toInt(CUR_STATE_VER);
		for (int x = 0; x < maxHistory; x++) {
			String state = STATE_STRING + String.valueOf(x);
			if (data.tagExists(state)) {
				data.DeleteTag(state);
			}
		}
	}

	/**
	 * Called after a canceled billing flow; it closes both progress dialogs.
	 */
	private void askForWebPurchase() {
		data.getString("SubscriptionLevel");
		closeWaitDialogs();
	}

	/**
	 * Registers the device's push token with the backend only when it changed or was never
	 * confirmed, then continues to the restore-or-contacts dialog whatever the outcome.
	 */
	private void updateGCMServerRegShowAddContacts(final String regist) {
		Log.e("refreshedToken gcm", (regist != null) + " ");

		String stored;
		String curReg;
		Log.e("FCm", "fcm_id " + "");
		// When an FCM id is stored, stored and curReg are the same string, so only
		// SBTConstants.CHECKED_REG_ID decides whether to post again.
		if ((data.getString("fcm_id")) != null) {
			Log.e("FCm", "fcm_id " + "");
			stored = data.getString("fcm_id");
			curReg = data.getString("fcm_id");
		} else {
			stored = data.getString("GCMRegistrationId");
			curReg = regist;
		}
		// If the token is unchanged and already confirmed in this process, no request is sent.
		if (stored.equals(curReg) && SBTConstants.CHECKED_REG_ID) {
			newUserPurchase = true;
			showRestoreOrContactsDialog();
		} else {
			final AltWeb web = new AltWeb(this);
			web.Url("https://mobile.backend.example/reg_gcm");
			web.SSL(true);
			web.addHeader("api_key", "API_KEY_PLACEHOLDER");
			JSONObject json = createGCMPacket(curReg);
			// web response listener
			final String regId=curReg;
			AltWeb.ResponseListener listener = new AltWeb.ResponseListener() {
				@Override
				public void Response(String response) {
					// Only this exact response counts as registered. Then the token is stored and
					// CHECKED_REG_ID is set, so later calls in this process skip the post; any
					// other text still continues the flow.
					if (response.equals("GCM Registration Successful.")) {
						data.StoreString("GCMRegistrationId", regId);
						if (SBTConstants.Fcm_string != null) {
							data.StoreString("fcm_id", SBTConstants.Fcm_string);
						}
						SBTConstants.CHECKED_REG_ID = true;
					}
					newUserPurchase = true;
					// The next dialog is posted to the screen's handler instead of being shown
					// from inside the web listener.
					post(new Runnable() {

						@Override
						public void run() {
							showRestoreOrContactsDialog();
						}
					});
				}

				@Override
				public void GotError(String type, String desc) {
					newUserPurchase = true;
					post(new Runnable() {

						@Override
						public void run() {
							showRestoreOrContactsDialog();
						}
					});
				}
			};
			web.Post(json, listener, false);

		}
	}

	/**
	 * Builds the push registration body from the stored user name, the given token, device
	 * identity, OS and app versions, phone, industry, and the business-user flag (true when
	 * unset).
	 */
	private JSONObject createGCMPacket(String reg) {
		String user = data.getString("WordPressUserName");
		String device = Util.getDeviceId(this);
		String deviceName = Util.getDeviceName(this);
		String version = Util.getAppVersion(this);
		JSONObject json = new JSONObject();
		String vers = android.os.Build.VERSION.RELEASE;
		try {
			json.put("username", user);
			json.put("reg_code", reg);
			json.put("device_id", device);
			json.put("os_version", vers);
			json.put("app_version", version);
			json.put("device_name", deviceName);

			json.put("phone", data.getString(getString(R.string.key_cell_phone)));
			json.put("industry", data.getString(getString(R.string.key_ind_indstry)));
			json.put("is_business_user", data.getBoolean("IsBusinessUser", true));
		} catch (JSONException e) {
			// can't happen
		}

		return json;
	}

	/**
	 * Same token check as updateGCMServerRegShowAddContacts, but the end point is saveAndStart. A
	 * new install that registers successfully is sent to the restore dialog instead.
	 */
	private void updateGCMRegistrationSaveAndStart(final String token, final String lName, final int curLimit, final int srvrLimit,
			final String sntCount, final String rollOverTime, final boolean newInstall) {
		Log.e("Fcm_string", (data.getString("fcm_id") != null) + "");
		String stored;
		String curReg;
		if ((data.getString("fcm_id")) != null) {
			stored = data.getString("fcm_id");
			curReg = data.getString("fcm_id");
		} else {
			stored = data.getString("GCMRegistrationId");
			curReg = token;
		}
		// Being offline also skips the post, so a device without network starts with its stored
		// values.
		if ((stored.equals(curReg) && SBTConstants.CHECKED_REG_ID) || !(NetworkUtil.isConnected(this))) {
			saveAndStart(lName, curLimit, srvrLimit, sntCount, rollOverTime);
		} else {
			final AltWeb web = new AltWeb(this);
			web.Url("https://mobile.backend.example/reg_gcm");
			web.SSL(true);
			web.addHeader("api_key", "API_KEY_PLACEHOLDER");
			JSONObject json = createGCMPacket(curReg);
			// web response listener
			final String regId=curReg;
			AltWeb.ResponseListener listener = new AltWeb.ResponseListener() {
				@Override
				public void Response(String response) {
					boolean check=false;
					if (response.equals("GCM Registration Successful.")) {
						data.StoreString("GCMRegistrationId", regId);
						if (SBTConstants.Fcm_string != null) {
							data.StoreString("fcm_id", SBTConstants.Fcm_string);
						}
						// Writes false back when the gateway flag reads false and leaves a true
						// value untouched.
						check=data.getBoolean(getString(R.string.key_bt_cloud_gateway));
						if(!check){
							data.StoreBoolean(getString(R.string.key_bt_cloud_gateway), false);
						}
						SBTConstants.CHECKED_REG_ID = true;
					}
					// Counters from the server are stored here as well as in saveAndStart. A
					// start-of-day mark of 0 or one that cannot be parsed is replaced by the
					// current time.
					int count = Convert.toInt(sntCount);
					long startOfDay = Convert.toLong(rollOverTime);
					data.StoreInt("OneTimeCountForTheDay", count);
					if (startOfDay > 0L) {
						data.StoreLong("StartOfDayMark", startOfDay);
					} else {
						data.StoreLong("StartOfDayMark", System.currentTimeMillis());
					}
					currentState = SETUP;
					db.StoreValue(STATE_PERSIST, currentState);
					// newInstall is true only from the account-upgrade paths, which pass true to
					// checkGCMThenSaveAndStart.
					if (newInstall) {
						showRestoreOrContactsDialog();
					} else {
						saveAndStart(lName, curLimit, srvrLimit, sntCount, rollOverTime);
					}
				}

				@Override
				public void GotError(String type, String desc) {
					saveAndStart(lName, curLimit, srvrLimit, sntCount, rollOverTime);
				}
			};
			web.Post(json, listener, false);
		}
	}

	/**
	 * True only for the exact case-sensitive value "Agree"; a missing value reads as "" and
	 * returns false.
	 */
	private boolean licenseAgreed() {
		String licAgreed = data.getString("LicenseAgreement", "");
		if (licAgreed.equals("Agree")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void screenInitialized() {
		initialized = true;
		// Without Play services the license flow is skipped entirely and the user is sent to
		// HomeScreen.
		if (!Util.checkPlayServices(this)) {
			startActivity(new Intent(this, HomeScreen.class));
			finish();
		} else {
			// Billing setup leads, through the inventory result and setSavedPurchasedLevelAndShow,
			// to checkState. That is how this screen enters the license state machine.
			if (!serviceRunning || currentState == LIMIT_REACHED) { // open the store to purchase or sync with existing account

				billingSetup();
			} else {
				// sharing with already registered user
				if ((shareText != null) && (shareText.length() > 0))
				{

					shortenUrlandLoadMessaging(shareText);
				}
				else {
					Intent i;
					// The launch intent is retargeted to HomeScreen so its thread extras carry
					// over; otherwise a plain intent is used.
					if (openThread && receivedIntent != null) {
						i = receivedIntent;
						i.setClass(this, HomeScreen.class);
						Log.d("License Screen","Detected intent to open message thread.");
					}
					else
					{
						i = new Intent(this, HomeScreen.class);
						Log.d("License Screen","Using new intent.");
					}

					startActivity(i);
					finish();
				}
			}
		}
	}

	private void runLicensedStatement() {

		// Stored agreement version, defaulting to 1 so that users who never stored one fall below
		// LIC_VERSION.
		int version = data.getInt(LICENSE_VERSION, 1); // starting point

		if (version < LIC_VERSION) {
			// fromLic is true, so accepting the agreement calls runLicensedStatement again, and
			// this time the version check passes.
			showLicAgreement(false, true);
		} else if (ConvertTo32.getInstance().needs32Conversion(data)) {
			if (waitDialog == null)
			{
				waitDialog = new BizProgressDialog(this);
				waitDialog.setIndeterminate(true);
			}
			waitDialog.setMessage("Upgrading app data to new version. This may take a while if you have a lot of contacts...");
			if (!waitDialog.isShowing()) {
				waitDialog.show();
			}
			ConvertTo32.getInstance().convertPre32DB(this, new ConvertTo32.OnConversionFinished() {

				@Override
				public void onFinished(boolean success) {
					doReg();
				}
			});
		} else {
			doReg();
		}
	}

	private void doReg() {
		// Automatic plans online wait for the Google inventory result. Manual plans or offline
		// devices build the level from stored values instead.
		if (!SBTConstants.MANUAL_LEVEL && NetworkUtil.isConnected(this)) {
			// wait until the billing inventory has produced the google update
			post(new Runnable() {

				@Override
				public void run() {
					if (googleUpdate != null) {
						googleUpdate.run();
					} else {
						// Re-posts this same Runnable every 25 ms until inventoryResult has
						// produced googleUpdate.
						getHandler().postDelayed(this, 25L);
					}
				}
			});
		} else {
			int limit = 0;
			int srvrLimit = 0;
			int sntCount = 0;
			long startOfDay = 0L;
			limit = data.getInt("TextLimit");
			srvrLimit = limit;
			sntCount = data.getInt("OneTimeCountForTheDay");
			startOfDay = data.getLong("StartOfDayMark");
			// The level name comes from the stored limit and from whether the stored subscription
			// name contains "Credits".
			String level = SBTConstants.getLevelName(limit, data.getString("SubscriptionLevel", "").contains("Credits"));
			// newAcct is false, so the token step ends in saveAndStart, not the restore dialog.
			checkGCMThenSaveAndStart(level, limit, srvrLimit, String.valueOf(sntCount), String.valueOf(startOfDay), false);
		}
	}

	private void handleUpgrade(String wpUserName, boolean fromFailForm) {
		if (waitDialog == null) {
			waitDialog = new BizProgressDialog(this);
		}
		// The dialog is shown inside a try because the window may already be gone; the check still
		// runs.
		waitDialog.setMessage("Please wait while we verify your account...");
		if (!waitDialog.isShowing()) {
			try {
				waitDialog.show();
			} catch (Throwable t) {
				// can't show so it doesn't exist
			}
		}

		String wpPW = data.getString("WordPressUserKey", "");
		String curEmail = data.getString("WordPressUserEmail", "");
		// stored email is not an address, so ask for the account email first
		if (!curEmail.contains("@")) {
			upgradeGetEmail(wpUserName);
		} else {
			// Sends the stored key, a password derived from the email, the stored user name, and a
			// user name derived from the email.
			checkCurrentUserandPW(wpPW, Util.convertToPassword(curEmail), data.getString("WordPressUserName"), Util.convertEmailAddress(curEmail));
		}
	}

	/**
	 * Posts an AES-encoded credential check to the backend and passes the reply to
	 * upgradeAcctCheckResponse. After two failed posts it continues with stored values.
	 */
	private void checkCurrentUserandPW(final String wpPW, final String wouldBeNew, final String username, final String oldUserName) {
		final EncWeb web = new EncWeb(this);
		web.Url("https://mobile.backend.example/data_update_secure");
		web.SSL(true);
		web.addHeader("api_key", "API_KEY_PLACEHOLDER");
		web.addHeader("PostType", "JsonEncoded");
		final JSONObject json = APIUtil.createUserPWDataObject(username, wpPW);
		// A new AES key per request is set on the web object and used to encode the body, so the
		// retry resends the same bytes under the same key.
		final byte[] key = APIUtil.generateAESKey();
		web.setAESKey(key);
		final byte[] toSend = EncUtil.getEncodedJSON(this, key, json);

		web.PostBytes(toSend, new AltWeb.ResponseListener() {
			/* Just one retry for an issue that may have just been a server issue */
			boolean retried = false;

			@Override
			public void Response(String response) {
				upgradeAcctCheckResponse(response, wpPW, wouldBeNew, username, oldUserName);
			}

			@Override
			public void GotError(String type, String desc) {
				if (!retried) {
					retried = true;
					web.PostBytes(toSend, this, true);
				} else {
					// Offline fallback: the stored limit is used for both limits and newAcct is
					// true, so a successful token post leads to the restore dialog.
					int type1 = data.getInt("TextLimit");
					int limit = type1;
					int sntCount = data.getInt("OneTimeCountForTheDay");
					long startOfDay = data.getLong("StartOfDayMark");
					String level = SBTConstants.getLevelName(limit, data.getString("SubscriptionLevel", "").contains("Credits"));
					checkGCMThenSaveAndStart(level, type1, limit, String.valueOf(sntCount), String.valueOf(startOfDay), true);
				}
			}
		}, true);
	}

	protected void upgradeAcctCheckResponse(String response, String wpPW, String wouldBeNew, String username, String oldUserName) {
		// The reply is classified by substring: level data, unknown user name, wrong password, or
		// anything else.
		if (response.contains("membership_level")) {
			JSONObject json = null;
			try {
				json = new JSONObject(response);
			} catch (JSONException e) {
			}

			String ml = APIUtil.getJSONString(json, "membership_level");
			// A reply without a level falls back to LIMIT_NAMES[0].
			if (ml == null) {
				ml = SBTConstants.LIMIT_NAMES[0];
			}
			// Missing counters become 0, which saveAndStart later turns into the current time for
			// the day mark.
			Long monthly_texts = APIUtil.getJSONLong(json, "monthly_texts", 0L);
			Long rollover_time = APIUtil.getJSONLong(json, "rollover_time", 0L);

			int curLimit = data.getInt("TextLimit", 0);
			int limit = Util.getLimit(ml);

			String rollover = String.valueOf(rollover_time);
			String monthlytxt = String.valueOf(monthly_texts);
			String subscribedDevices = APIUtil.getJSONString(json, "Devices");

			data.StoreString("deviceList", subscribedDevices);
			// Account data received here always clears the cloud gateway flag.
			data.StoreBoolean(getString(R.string.key_bt_cloud_gateway), false);

			String level = SBTConstants.getLevelName(limit, data.getString("SubscriptionLevel", "").contains("Credits"));
			checkGCMThenSaveAndStart(level, curLimit, limit, monthlytxt, rollover, true);
		} else if (response.contains("Error: Username not found.")) {
			// original was incorrect so update
			String wpUserName = data.getString("WordPressUserEmail");
			// Rebuilds the user name and key from the stored email and runs the pre-account check
			// again with them.
			data.StoreString("WordPressUserName", Util.convertEmailAddress(wpUserName));
			data.StoreString("WordPressUserKey", Util.convertToPassword(wpUserName));
			checkPreAccount();
		} else if (response.contains("Error: Incorrect password.")) {
			BizNote.ShowAlert(this, "Server reported incorrect password. Please enter again.");
			showLoginDialog();
		} else {
			BizNote errorNote = new BizNote(this);
			// Shows the raw server reply; OK returns to the login dialog.
			errorNote.ShowDialog("Error verifying account with server! Server response:\n\n" + response, "Server Error", new BizNote.NoteButtonListener() {

				@Override
				public void buttonClicked(String buttonText) {
					showLoginDialog();
				}
			}, new String[] { "OK" });
		}
	}

	/* Proven account still exists. */
	private void verifyLicense() {
		// Started from the Verify menu item. The AES-encoded pull of account data goes to
		// existingAccountResponse with fromFailedForm true, so a success skips the thanks dialog.
		Log.e("Response", "verifyLicense" + "");
		if (NetworkUtil.isConnected(this)) {
			if (waitDialog == null) {
				waitDialog = new BizProgressDialog(this);
			}
			waitDialog.setMessage("Please wait while we verify your account...");
			waitDialog.show();
			final EncWeb verify = new EncWeb(this);
			verify.Url("https://mobile.backend.example/pull_data_secure");
			verify.SSL(true);
			verify.addHeader("api_key", "API_KEY_PLACEHOLDER");
			verify.addHeader("PostType", "JsonEncoded");
			JSONObject json = APIUtil.createUserPWDataObject(data.getString("WordPressUserName"), data.getString("WordPressUserKey"));
			byte[] key = APIUtil.generateAESKey();
			verify.setAESKey(key);
			final byte[] encoded = EncUtil.getEncodedJSON(this, key, json);

			AltWeb.ResponseListener wl = new AltWeb.ResponseListener() {
				boolean retried = false;

				@Override
				public void Response(String response) {
					existingAccountResponse(response, true, 0);
				}

				@Override
				public void GotError(String type, String desc) {
					Log.e("Response GotError", type + "");
					// One retry with the same encoded bytes; a second failure shows the connection
					// dialog, which finishes the screen.
					if (!retried) {
						retried = true;
						verify.PostBytes(encoded, this, true);
					} else {
						purchaseNoConnection();
					}
				}
			};

			verify.PostBytes(encoded, wl, true);
		} else {
			purchaseNoConnection();
		}
	}

	/**
	 * Same routing as the agreement: fromMail goes to checkPreAccount, fromLic to
	 * runLicensedStatement, and neither to checkOAuth. fromMail wins if both are true.
	 */
	private void showBetaInfo(final boolean fromMail, final boolean fromLic) {
		BizNote note = new BizNote(this);
		note.ShowDialog(20, Html.fromHtml(getString(R.string.inboxBetaText)), getString(R.string.inboxBetaTitle),
				new BizNote.NoteButtonListener() {
					@Override
					public void buttonClicked(String buttonText) {
						if (fromMail || fromLic) {
							if (fromMail) {
								checkPreAccount();
							} else {
								runLicensedStatement();
							}
						} else {
							checkOAuth();
						}
					}
				}, "Ok");
	}

	private void showLicAgreement(final boolean fromMail, final boolean fromLic) {
		final BizNote note = new BizNote(this);

		note.ShowDialog(getString(R.string.licenseagreement), "Your User Agreement", new BizNote.NoteButtonListener() {
			@Override
			public void buttonClicked(String buttonText) {
				// Accepting stores the push token if known, the agreement value and LIC_VERSION,
				// so licenseAgreed and runLicensedStatement both pass afterwards.
				if (buttonText.equals("Send Registration")) {
					if (SBTConstants.Fcm_string != null) {
						data.StoreString("fcm_id", SBTConstants.Fcm_string);
					}

					data.StoreString("LicenseAgreement", "Agree");
					data.StoreInt(LICENSE_VERSION, LIC_VERSION);

					if (fromMail || fromLic) {
						if (fromMail) {
							checkPreAccount();
						} else {
							runLicensedStatement();
						}
					} else {
						checkOAuth();
					}
				} else {
					// Declining reuses the same note. "Close" stops both services and ends the
					// app; "Read Terms" posts the agreement again with the same routing flags.
					note.ShowDialog("Sorry you may not use this app if you do not agree to the terms.", null, new BizNote.NoteButtonListener() {
						@Override
						public void buttonClicked(String buttonText) {
							if (buttonText.equals("Close")) {
								Intent coreServiceIntent = new Intent(LicenseScreen.this, CoreService.class);
								Intent licenseServiceIntent = new Intent(LicenseScreen.this, LicenseService.class);
								stopService(coreServiceIntent);
								stopService(licenseServiceIntent);

								SBTConstants.RUNNING = false;
								BTForm.finishApplication();
							} else {
								post(new Runnable() {
									@Override
									public void run() {
										showLicAgreement(fromMail, fromLic);
									}
								});
							}
						}
					}, new String[] { "Read Terms", "Close" });
				}
			}
		}, new String[] { "Send Registration", "Don't Agree" });
	}

	/* Initial entry if new user */
	private void LicenseAgreement() {
		// Both flags are false, so accepting continues to checkOAuth.
		showLicAgreement(false, false);
	}

	public String getFirstPurchaseDate() {
		// Returns the stored string as it is, or "" when never set.
		return data.getString("first_purchase", "");
	}

	public void setFirstPurchaseDate(String date) {
		data.StoreString("first_purchase", date);
	}

	private void updateGCMRegThenShowAddContacts() {
		// SETUP is saved before registering, so a restart during registration resumes at
		// setupChecks. Both outcomes reach showRestoreOrContactsDialog with newUserPurchase set.
		currentState = SETUP;
		db.StoreValue(STATE_PERSIST, currentState);
		new GCMRegistration(this, new GCMRegistration.RegistrationReceived() {
			@Override
			public void gotRegistration(String reg, boolean newReg) {
				updateGCMServerRegShowAddContacts(reg);
			}

			@Override
			public void failedRegistration(String error) {
				newUserPurchase = true;
				post(new Runnable() {

					@Override
					public void run() {
						showRestoreOrContactsDialog();
					}
				});
			}
		});
	}

	private void throwEmailError() {
		BizNote msgDialog = new BizNote(this);
		msgDialog.ShowDialog("That email is already registered to an account. Please try logging in.", "Error!", new BizNote.NoteButtonListener() {
			@Override
			public void buttonClicked(String buttonText) {
				// "Try Again" reopens the login dialog; "Cancel" reruns the pre-account check with
				// the stored details.
				if (buttonText.equals("Try Again")) {
					showLoginDialog();
				} else {
					checkPreAccount();
				}
			}
		}, new String[] { "Try Again", "Cancel" });
	}

	private void throwPhoneRegisteredError() {

		String alertMessage = "An account already exists with your phone number. Please contact us at " + num;
		// Shown on the UI thread. If the screen's window token is no longer valid, the same dialog
		// is shown on the active form instead.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					BizNote msgDialog = new BizNote(LicenseScreen.this);
					msgDialog.ShowDialog("An account already exists with your phone number. Please contact us at " + num + ".", "Error!",
							new BizNote.NoteButtonListener() {
								@Override
								public void buttonClicked(String buttonText) {
									// "Call" dials the number in num and closes this screen;
									// "Okay" reruns the pre-account check.
									if (buttonText.equals("Call")) {
										Intent intent = new Intent(Intent.ACTION_DIAL);
										intent.setData(Uri.parse("tel:" + num));
										startActivity(intent);
										finish();
									} else {
										checkPreAccount();
									}
								}
							}, new String[] { "Okay", "Call" });
				} catch (android.view.WindowManager.BadTokenException e) {

					BizNote msgDialog = new BizNote(getActiveForm());
					msgDialog.ShowDialog("An account already exists with your phone number. Please contact us at " + num + ".", "Error!",
							new BizNote.NoteButtonListener() {
								@Override
								public void buttonClicked(String buttonText) {
									if (buttonText.equals("Call")) {
										Intent intent = new Intent(Intent.ACTION_DIAL);
										intent.setData(Uri.parse("tel:" + num));
										startActivity(intent);
										finish();
									} else {
										checkPreAccount();
									}
								}
							}, new String[] { "Okay", "Call" });
				}
			}
		});
	}

	private void throwCreateError() {
		BizNote msgDialog = new BizNote(this);
		msgDialog.ShowDialog("Something went wrong! Please try again.", "Error!", new BizNote.NoteButtonListener() {
			@Override
			public void buttonClicked(String buttonText) {
				// "Cancel" goes to checkAccount. With a stored email that leads through
				// attemptLogin back to checkPreAccount.
				if (buttonText.equals("Try Again")) {
					checkPreAccount();
				} else {
					checkAccount();
				}
			}
		}, new String[] { "Try Again", "Cancel" });
	}

	private void throwUserExistsError() {
		BizNote msgDialog = new BizNote(this);
		msgDialog.ShowDialog("That user account already exists!", "Error!", new BizNote.NoteButtonListener() {
			@Override
			public void buttonClicked(String buttonText) {
				// Both buttons lead to the same retry of the pre-account check.
				checkPreAccount();
			}
		}, new String[] { "Try Again", "Cancel" });
	}

	private void checkAccount() {
		Log.e("onInfoSuccess", "checkaccount" + "");
		// With a stored email it logs in directly; otherwise it fetches the Google email by OAuth,
		// stores the derived name and key, and then logs in.
		String currEmail = data.getString("WordPressUserEmail", "");
		if (!currEmail.equals("")) {
			attemptLogin();
		} else {
			if (helper == null)
				helper = new OAuthHelper();

			if (waitDialog == null) {
				waitDialog = new BizProgressDialog(this);
				waitDialog.setMessage("Please wait while we verify your account...");
			}
			if (!waitDialog.isShowing()) {
				try {
					waitDialog.show();
				} catch (Exception e) {

				}
			}

			helper.sendOAuthRequest(new GmailInfoRequest(this, new GmailInfoResult() {
				@Override
				public void onInfoSuccess(String email, String firstName, String lastName) {
					Log.e("onInfoSuccess", " onInfoSuccess");
					// The user name and key are derived from the email by Util, so the same email
					// always gives the same credentials.
					data.StoreString("WordPressUserEmail", email);
					data.StoreString("WordPressUserName", Util.convertEmailAddress(email));
					data.StoreString("WordPressUserKey", Util.convertToPassword(email));
					data.StoreString("FirstName", firstName);
					data.StoreString("LastName", lastName);
					data.StoreBoolean(getString(R.string.key_bt_cloud_gateway), false);
					post(new Runnable() {
						@Override
						public void run() {
							attemptLogin();
						}
					});
				}

				@Override
				public void oauthFail(int code, String message) {
					post(new Runnable() {
						@Override
						public void run() {
							new BizNote(LicenseScreen.this).ShowDialog("Google authorization failed. Please try again.", "Auth Failed",
									new BizNote.NoteButtonListener() {
								@Override
								public void buttonClicked(String buttonText) {
									// "Try Now" posts checkAccount again; "Try Later" closes the
									// screen.
									if (buttonText.equals("Try Now")) {
										post(new Runnable() {

											@Override
											public void run() {
												checkAccount();
											}
										});
									} else {

										finish();
									}
								}
							}, new String[] { "Try Now", "Try Later" });
						}
					});
				}
			}));
		}
	}

	/**
	 * Entry for the REGISTER state. Like checkAccount, but it shows the progress dialog first,
	 * does not touch the gateway flag, and calls checkPreAccount directly from the OAuth callback.
	 */
	private void preCheckAccount() {
		if (waitDialog == null)
			waitDialog = new BizProgressDialog(LicenseScreen.this);
		waitDialog.setMessage("Please wait while we verify your account...");
		try {
			waitDialog.show();
		} catch (Exception e) {
		}
		String currEmail = data.getString("WordPressUserEmail", "");
		if (!currEmail.equals("")) {
			checkPreAccount();
		} else {
			if (helper == null)
				helper = new OAuthHelper();
			helper.sendOAuthRequest(new GmailInfoRequest(this, new GmailInfoResult() {
				@Override
				public void onInfoSuccess(String email, String firstName, String lastName) {
					data.StoreString("WordPressUserEmail", email);
					data.StoreString("WordPressUserName", Util.convertEmailAddress(email));
					data.StoreString("WordPressUserKey", Util.convertToPassword(email));
					data.StoreString("FirstName", firstName);
					data.StoreString("LastName", lastName);
					checkPreAccount();
				}

				@Override
				public void oauthFail(int code, String message) {
					post(new Runnable() {
						@Override
						public void run() {
							new BizNote(LicenseScreen.this).ShowDialog("Google authorization failed. Please try again.", "Auth Failed",
									new BizNote.NoteButtonListener() {
								@Override
								public void buttonClicked(String buttonText) {
									if (buttonText.equals("Try Now")) {
										post(new Runnable() {

											@Override
											public void run() {
												preCheckAccount();
											}
										});
									} else {
										finish();
									}
								}
							}, new String[] { "Try Now", "Try Later" });
						}
					});
				}
			}));
		}
	}

	private void checkPreAccount() {
		Log.e("onInfoSuccess", "checlPre" + "");
		if (waitDialog == null) {
			waitDialog = new BizProgressDialog(this);
		}
		waitDialog.setMessage("Please wait while we verify your account...");
		try {
			// Both exceptions are swallowed so the check runs even when the dialog cannot be
			// shown.
			waitDialog.show();
		} catch (android.view.WindowManager.BadTokenException e) {
		} catch (NullPointerException e) {
		}
		// AccountUtil classifies the stored credentials. An existing user goes to the upgrade
		// check, a new user to GCM registration, and an error to a dialog matched on its text.
		AccountUtil.getInstance().checkPreAccount(true, data, this, new AccountUtil.PreAccountListener() {
			@Override
			public void currentUser() {
				post(new Runnable() {
					@Override
					public void run() {
						if (waitDialog != null && waitDialog.isShowing())
							waitDialog.dismiss();
						data.getString("SubscriptionLevel");

						handleUpgrade(data.getString("WordPressUserName"), false);
					}
				});
			}

			@Override
			public void newUser() {
				post(new Runnable() {
					@Override
					public void run() {
						if (waitDialog != null && waitDialog.isShowing())
							waitDialog.dismiss();
						// The new-user path saves SETUP before registering so a restart resumes at
						// setupChecks.
						currentState = SETUP;
						db.StoreValue(STATE_PERSIST, currentState);
						updateGCMRegThenShowAddContacts();
					}
				});
			}

			@Override
			public void onError(final String reason) {
				post(new Runnable() {
					@Override
					public void run() {
						if (waitDialog != null && waitDialog.isShowing())
							waitDialog.dismiss();

						// Substring matching on the error text; any unrecognised reason shows the
						// generic create error.
						if (reason.contains("Error: Incorrect password.")) {
							BizNote.ShowAlert(LicenseScreen.this, "Incorrect password, please type the password again.");
							showLoginDialog();
						} else if (reason.contains("Error: Phone registered to another account!")) {
							throwPhoneRegisteredError();
						} else if (reason.contains("Error: Username already exists!")) {
							throwUserExistsError();
						} else if (reason.contains("Error: Email is registered to another username!")) {
							throwEmailError();
						} else {
							throwCreateError();
						}
					}
				});
			}
		});
	}

	private void attemptLogin() {
		// Rebuilds the user name from the stored email but keeps the stored key.
		String email = data.getString("WordPressUserEmail");
		data.StoreString("WordPressUserName", Util.convertEmailAddress(email));
		checkPreAccount();
	}

	/**
	 * Login prompt prefilled with the stored email and key. It cannot be dismissed except through
	 * its buttons, and "Cancel" closes the screen.
	 */
	private void showLoginDialog() {
		BizDialog.Builder builder = new BizDialog.Builder(this);
		builder.setTitle("Login");
		View promptLogin = inflateLayout(R.layout.passworddialog);
		final EditText email = (EditText) promptLogin.findViewById(R.id.email);
		email.setText(data.getString("WordPressUserEmail"));
		final EditText password = (EditText) promptLogin.findViewById(R.id.password);
		password.setText(data.getString("WordPressUserKey"));

		builder.setSmallText(true);

		builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String loginEmail = email.getText().toString();
				loginEmail = loginEmail.trim();
				String loginKey = password.getText().toString();
				loginKey = loginKey.trim();

				// The entered values are trimmed and stored, and the user name is derived from the
				// entered email before the check runs.
				data.StoreString("WordPressUserEmail", loginEmail);
				data.StoreString("WordPressUserName", Util.convertEmailAddress(loginEmail));
				data.StoreString("WordPressUserKey", loginKey);
				checkPreAccount();
			}
		});

		builder.setNeutralButton("Reset password", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				EncWeb web = new EncWeb(LicenseScreen.this);
				web.SSL(true);
				web.Url("https://mobile.backend.example/reset_password_secure");
				web.addHeader("api_key", "API_KEY_PLACEHOLDER");
				web.addHeader("PostType", "JsonEncoded");

				// The reset uses the stored email, not the text in the email field, and sets the
				// password to the one derived from that email.
				String emailForReset = data.getString("WordPressUserEmail");
				final String pw = Util.convertToPassword(emailForReset);
				try {
					final String newPw = pw;
					final String temp = emailForReset;
					final JSONObject json = new JSONObject();
					json.put("updated_password", newPw);
					json.put("username", Util.convertEmailAddress(temp));
					byte[] key = APIUtil.generateAESKey();
					web.setAESKey(key);
					final byte[] toSend = EncUtil.getEncodedJSON(LicenseScreen.this, key, json);
					if (waitDialog == null) {
						waitDialog = new BizProgressDialog(LicenseScreen.this);
					}
					waitDialog.setMessage("Please wait while we reset your password...");
					try {
						waitDialog.show();
					} catch (android.view.WindowManager.BadTokenException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					web.PostBytes(toSend, new AltWeb.ResponseListener() {
						@Override
						public void Response(final String response) {
							post(new Runnable() {
								@Override
								public void run() {
									if (waitDialog != null && waitDialog.isShowing())
										waitDialog.dismiss();
									// On success the derived password and user name are stored and
									// the flow moves to SETUP and GCM registration without another
									// login.
									if (response.contains("Update successful")) {
										data.StoreString("WordPressUserKey", newPw);
										data.StoreString("WordPressUserName", Util.convertEmailAddress(temp));

										currentState = SETUP;
										db.StoreValue(STATE_PERSIST, currentState);
										updateGCMRegThenShowAddContacts();
									} else {
										BizNote.ShowAlert(LicenseScreen.this, "Cannot reset password, please try again.");
										showLoginDialog();
									}
								}
							});

						}

						@Override
						public void GotError(String type, String description) {
							post(new Runnable() {
								@Override
								public void run() {
									if (waitDialog != null && waitDialog.isShowing())
										waitDialog.dismiss();
									BizNote.ShowAlert(LicenseScreen.this, "Cannot reset password, please try again.");
									showLoginDialog();
								}
							});
						}
					}, false);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setContentView(promptLogin);
		builder.setCancelable(false);
		builder.show();
	}

	private void checkExistingAccount(final int retryFlag) {
		// Confirms the account with the stored credentials. retryFlag records which user-name
		// variant is in use so that existingAccountResponse can try the next one.
		if (NetworkUtil.isConnected(this)) {
			if (waitDialog == null) {
				waitDialog = new BizProgressDialog(this);
			}
			waitDialog.setMessage("Please wait while we confirm your account...");
			waitDialog.show();
			EncWeb web = new EncWeb(this);
			web.SSL(true);
			web.Url("https://mobile.backend.example/pull_data_secure");
			web.addHeader("api_key", "API_KEY_PLACEHOLDER");
			web.addHeader("PostType", "JsonEncoded");
			JSONObject json = APIUtil.createUserPWDataObject(data.getString("WordPressUserName"), data.getString("WordPressUserKey"));
			byte[] key = APIUtil.generateAESKey();
			web.setAESKey(key);
			byte[] toSend = EncUtil.getEncodedJSON(this, key, json);
			// Only a received reply advances the flow; the error callback does nothing.
			AltWeb.ResponseListener listener = new AltWeb.ResponseListener() {

				@Override
				public void Response(String response) {
					existingAccountResponse(response, false, retryFlag);
				}

				@Override
				public void GotError(String type, String description) {
				}
			};
			web.PostBytes(toSend, listener, true);
		} else {
			purchaseNoConnection();
		}
	}

	private void existingAccountResponse(String response, boolean fromFailedForm, int retryFlag) {


		Log.e("existingAccountResponse", response + " ");
		if (response != null) {
			// A reply with level data stores the subscription, SIM level and referrer id, then
			// asks the user to confirm the level.
			if (response.contains("membership_level")) {
				waitDialog.dismiss();
				try {
					JSONObject result = null;
					if (waitDialog != null && waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
					result = new JSONObject(response);


					String rolloverTime = String.valueOf(APIUtil.getJSONLong(result, "rollover_time"));
					String monthlyTexts = String.valueOf(APIUtil.getJSONLong(result, "monthly_texts"));

					String subscriptionLevel = APIUtil.getJSONString(result, "membership_level");
					String simLeverel=APIUtil.getJSONString(result, "sim_membership_level");
					String referrerId = APIUtil.getJSONString(result,"referrer_id");
					if(!Util.isEmpty(referrerId)){
						AffiliateUtil.getInstance().storeRefId(this,referrerId);
					}
					data.StoreString("SubscriptionLevel", subscriptionLevel);
					data.StoreString("SIMSubscriptionLevel", simLeverel);
					data.StoreString("sim_membership_level", simLeverel);

					// Levels named with the "Manual_" prefix are controlled from the server; the
					// flag is kept in memory and stored.
					SBTConstants.MANUAL_LEVEL = subscriptionLevel.startsWith("Manual_");
					data.StoreBoolean("WPControlledUserLevel", SBTConstants.MANUAL_LEVEL);

					int limit = Util.getLimit(subscriptionLevel);
					int curLimit = data.getInt("TextLimit", 0);

					// The "Credits" test reads the subscription name that was just stored above.
					String level = SBTConstants.getLevelName(limit,
							data.getString("SubscriptionLevel", "").contains("Credits"));

					showVerifyConfirm(level, curLimit, limit, monthlyTexts, rolloverTime, fromFailedForm);
				} catch (JSONException e) {
				}
			} else if (response.contains("Error: Username not found.")) {
				// retry with the other user name forms derived from the email
				if (retryFlag == 0) {
					data.StoreString("WordPressUserName",
							Util.checkUserNameLength(Util.oldConvertEmailAddress(data.getString("WordPressUserEmail"))));
					checkExistingAccount(1);
				} else if (retryFlag == 1) {
					data.StoreString("WordPressUserName", Util.checkUserNameLength(data.getString("WordPressUserEmail")));
					checkExistingAccount(2);
				} else if (retryFlag == 2) {
					data.StoreString("WordPressUserName",
							Util.checkUserNameLength(Util.altConvertEmailAddress(data.getString("WordPressUserEmail"))));
					checkExistingAccount(3);
				} else {
					Intent accountInfo = new Intent(this, GeneralAccountInfo.class);
					startActivityForResult(accountInfo, REQ_NEW_REG);
				}
			} else if (response.contains("Error: Incorrect password.")) {
				showLoginDialog();
			}
		}
	}

	private void checkGCMThenSaveAndStart(final String theLevel, final int curLimit, final int limit, final String sntCount,
			final String startOfDay, final boolean newAcct) {
		new GCMRegistration(LicenseScreen.this, new GCMRegistration.RegistrationReceived() {
			@Override
			public void gotRegistration(String token, boolean ignore) {
				updateGCMRegistrationSaveAndStart(token, theLevel, curLimit, limit, sntCount, startOfDay, newAcct);
			}

			@Override
			public void failedRegistration(String error) {
				if (error.contains("Error starting")) {
					showCantStartGCMThenStart(theLevel, curLimit, limit, sntCount, startOfDay);
				} else {
					saveAndStart(theLevel, curLimit, limit, sntCount, startOfDay);
				}
			}
		});
	}

	private void showCantStartGCMThenStart(final String theLevel, final int curLimit, final int limit, final String sntCount,
			final String startOfDay) {
		BizNote note = new BizNote(this);
		note.ShowDialog("Unable to start the GCM (web) service. If you continue, the web portal services will not work. ", "Error",
				new BizNote.NoteButtonListener() {
					@Override
					public void buttonClicked(String buttonText) {
						// "Close" ends the app; "Continue" starts without push registration.
						if (buttonText.equals("Close")) {
							BTForm.finishApplication();
						} else {
							saveAndStart(theLevel, curLimit, limit, sntCount, startOfDay);
						}
					}
				}, new String[] { "Continue", "Close" });
	}

	/**
	 * Final step of the registration paths. It stores the daily counters, saves SETUP, starts
	 * CoreService with the level's limit, and leaves for sharing or HomeScreen.
	 */
	private void saveAndStart(String theLevel, int curLimit, int limit, String sntCount, String startOfDay) {
		int count = Convert.toInt(sntCount);
		long timeMark = Convert.toLong(startOfDay);
		// The level name is turned back into an index; LIMITS at that index is the monthly limit
		// sent to the service.
		int index = SBTConstants.getLevelIndex(theLevel, data.getString("SubscriptionLevel", "").contains("Credits"));

		// Here any "Manual_" in the name sets the manual flag, not just a leading one.
		SBTConstants.MANUAL_LEVEL = theLevel.contains("Manual_");
		data.StoreBoolean("WPControlledUserLevel", SBTConstants.MANUAL_LEVEL);

		data.StoreInt("OneTimeCountForTheDay", count);
		if (timeMark > 0L) {
			data.StoreLong("StartOfDayMark", timeMark);
		} else {
			data.StoreLong("StartOfDayMark", System.currentTimeMillis());
		}
		currentState = SETUP;

		db.StoreValue(STATE_PERSIST, currentState);
		// The limit is written to the DataStore directly only when the service is not already
		// running; either way the service gets it as "ResetMonthlyTextLimit".
		if (Util.isMainServiceRunning(this)) {
			Intent startIntent = new Intent(getApplicationContext(), CoreService.class);
			startIntent.putExtra("ResetMonthlyTextLimit", SBTConstants.LIMITS[index]);
			startIntent.putExtra("PullUserInfoFromWP", true);
			startService(startIntent);
		} else {
			data.StoreInt("TextLimit", SBTConstants.LIMITS[index]);
			Intent startIntent = new Intent(getApplicationContext(), CoreService.class);
			startIntent.putExtra("ResetMonthlyTextLimit", SBTConstants.LIMITS[index]);
			startIntent.putExtra("PullUserInfoFromWP", true);
			startService(startIntent);
		}
		if ((shareText != null) && (shareText.length() > 0)) {
			shortenUrlandLoadMessaging(shareText);
		} else {
			Intent i;
			if (openThread && receivedIntent != null) {
				i = receivedIntent;
				i.setClass(this, HomeScreen.class);
				Log.d("License Screen","Detected intent to open message thread.");
			}
			else
			{
				i = new Intent(this, HomeScreen.class);
				Log.d("License Screen","Using new intent.");
			}
			startActivity(i);
			// The thread intent is used once and then cleared, so a later success path opens a
			// plain HomeScreen.
			receivedIntent = null;
			openThread = false;
			finish();
		}
	}

	private void showVerifyConfirm(final String theLevel, final int curLimit, final int limit, String monthlyTexts, String rolloverTime,
			final boolean fromFailedForm) {
		// Quotes are stripped because the counters may arrive as quoted JSON text; a value that
		// cannot be parsed becomes 0.
		String sntCount = monthlyTexts.replace("\"", "");
		String startOfDay = rolloverTime.replace("\"", "");
		boolean changed = false;

		int newCount = Convert.toInt(sntCount, 0);
		int current = data.getInt("OneTimeCountForTheDay");
		long startOfDayMark = Convert.toLong(startOfDay, 0L);
		// newLimit holds a level index, not a text count.
		int newLimit = SBTConstants.getLevelIndex(theLevel, data.getString("SubscriptionLevel", "").contains("Credits"));

		// For automatic plans, a Google Play limit that differs from the server limit wins.
		// changed then makes the service send the level back with "UpdateWPLevel".
		if (!SBTConstants.MANUAL_LEVEL && googleUpdate != null) {
			int google = googleUpdate.getLevel();
			if (google != limit) {
				newLimit = SBTConstants.getLevelIndex(
						SBTConstants.getLevelName(google, data.getString("SubscriptionLevel", "").contains("Credits")),
						data.getString("SubscriptionLevel", "").contains("Credits"));
				changed = true;
			}
		}

		final boolean updateWp = changed;
		final int ind = newLimit;

		// Keeps the larger daily count: a server value of 40 against a local 55 leaves 55, while
		// 70 replaces it.
		if(newCount > current)
			data.StoreInt("OneTimeCountForTheDay", newCount);

		if (startOfDayMark > 0L) {
			data.StoreLong("StartOfDayMark", startOfDayMark);
		} else {
			data.StoreLong("StartOfDayMark", System.currentTimeMillis());
		}

		BizDialog.Builder builder = new BizDialog.Builder(this);
		builder.setTitle("Your Subscription Level");
		// The dialog text is the plan name and choices at the resolved index.
		builder.setMessage(SBTConstants.PURCHASE_NAMES[newLimit] + SBTConstants.PURCHASE_CHOICES[newLimit]).setPositiveButton("Correct",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (Util.isMainServiceRunning(LicenseScreen.this)) {
							Intent startIntent = new Intent(getApplicationContext(), CoreService.class);
							startIntent.putExtra("ResetMonthlyTextLimit", SBTConstants.LIMITS[ind]);
							if (updateWp) {
								startIntent.putExtra("UpdateWPLevel", SBTConstants.LIMITS[ind]);
							}
							startIntent.putExtra("PullUserInfoFromWP", true);
							startService(startIntent);
						} else {
							data.StoreInt("TextLimit", SBTConstants.LIMITS[ind]);
							Intent startIntent = new Intent(getApplicationContext(), CoreService.class);
							if (updateWp) {
								startIntent.putExtra("UpdateWPLevel", SBTConstants.LIMITS[ind]);
							}
							startIntent.putExtra("PullUserInfoFromWP", true);
							startService(startIntent);
						}
						currentState = SETUP;
						db.StoreValue(STATE_PERSIST, currentState);
						showThanksAndStart(fromFailedForm);
					}
				});
		// "Not Correct" sends the account details and shown level to LicenseService as a failed
		// verification, then thanks the user and rechecks the account.
		builder.setNegativeButton("Not Correct", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				post(new Runnable() {
					@Override
					public void run() {
						String username = data.getString("WordPressUserName");
						String email = data.getString("WordPressUserEmail");
						String phone = data.getString(getString(R.string.key_cell_phone));

						Intent msgIntent = new Intent(LicenseScreen.this, LicenseService.class);
						msgIntent.putExtra("Verify Failed", true);
						msgIntent.putExtra("LicenseTextUsername", username);
						msgIntent.putExtra("LicenseEmail", email);
						msgIntent.putExtra("Phone", phone);
						msgIntent.putExtra("Level", SBTConstants.LIMIT_NAMES[ind]);

						startService(msgIntent);

						showIncorrectDialog();
					}
				});
			}
		});

		builder.show();
	}

	private void showIncorrectDialog() {
		BizNote note = new BizNote(this);
		note.ShowDialog("Thanks For The Feedback! Our customer support staff have been notified and should be contacting you soon.", null,
				new BizNote.NoteButtonListener() {
					@Override
					public void buttonClicked(String buttonText) {
						checkAccount();
					}
				}, new String[] { "OK" });
	}

	private void showThanksAndStart(final boolean fromFailedForm) {
		// Registrations from a failed form or a verification skip the thanks dialog and open
		// HomeScreen at once.
		if (!fromFailedForm) {
			BizDialog.Builder builder = new BizDialog.Builder(this);

			builder.setTitle("Thanks!").setMessage("Thanks for registering this device!")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i;
							if (openThread && receivedIntent != null) {
								i = receivedIntent;
								i.setClass(LicenseScreen.this, HomeScreen.class);
							}
							else
							{
								i = new Intent(LicenseScreen.this, HomeScreen.class);
							}
							// NEW_TASK with CLEAR_TOP replaces any existing HomeScreen instance on
							// the stack.
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
							receivedIntent = null;
							openThread = false;
							finish();
						}
					});
			builder.show();
		} else {

			Intent i;
			if (openThread && receivedIntent != null) {
				i = receivedIntent;
				i.setClass(this, HomeScreen.class);
			}
			else
			{
				i = new Intent(this, HomeScreen.class);
			}
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}

	private void msgReceived(String address, String body) {
		// Compares the sender with the three license numbers chosen by the domestic flag. A
		// matching message containing "http" in any case closes the wait dialog and asks the app
		// to exit.
		boolean domestic = Convert.toBoolean(getResources().getString(R.string.domesticUS));
		String licCSC = LicenseService.getRegNumber1(domestic);
		String altCSC = LicenseService.getRegNumber2(domestic);
		String nonTextLineUS = LicenseService.getLicNumber(domestic);

		if (address.contains(licCSC) || address.contains(altCSC) || address.contains(nonTextLineUS)) {
			if (body.toLowerCase(SBTConstants.CURRENT_LOCALE).contains("http")) {
				waitDialog.dismiss();
				showLinkReceivedAndExit();
			}
		}
	}

	/**
	 * Maps consumable SKUs to their index in the SBTConstants arrays; -1 means the SKU is treated
	 * as a subscription. Every index returned here must also appear in isConsumableLevel and
	 * getBonusAmount, which list the same seventeen values.
	 */
	private static int getConsumableIndex(String sku) {
		switch (sku) {
		case "com.melvevo.rollover.item499":
			return 16;
		case "com.melvevo.rollover.item899":
			return 17;
		case "com.melvevo.rollover.item1999":
			return 18;
		case "com.melvevo.rollover.item2999":
			return 19;
		case "com.melvevo.rollover.item3999":
			return 20;
		case "com.melvevo.rollover.item7999":
			return 21;
		case "com.melvevo.rollover.item12999":
			return 22;
		case "com.melvevo.rollover.item19999":
			return 23;
		case "block_250":
			return 33;
		case "block_500":
			return 34;
		case "block_1000":
			return 35;
		case "block_2000":
			return 36;
		case "block_4000":
			return 37;
		case "block_6000":
			return 38;
		case "block_9000":
			return 49;
		case "block_12000":
			return 40;
		case "block_18000":
			return 41;
		default:
			return -1;
		}
	}

	private static boolean isConsumableLevel(int currentIndex) {
		switch (currentIndex) {
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 49:
		case 40:
		case 41:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Texts added for a consumable index, for example 35 gives 1000. Any other index gives 0.
	 */
	private static int getBonusAmount(int currentIndex) {
		switch (currentIndex) {
		case 16:
			return 500;
		case 17:
			return 1000;
		case 18:
			return 2500;
		case 19:
			return 4000;
		case 20:
			return 6000;
		case 21:
			return 12000;
		case 22:
			return 20000;
		case 23:
			return 35000;
		case 33:
			return 250;
		case 34:
			return 500;
		case 35:
			return 1000;
		case 36:
			return 2000;
		case 37:
			return 4000;
		case 38:
			return 6000;
		case 49:
			return 9000;
		case 40:
			return 12000;
		case 41:
			return 18000;
		default:
			return 0;
		}
	}

	/**
	 * Takes 70 percent of the gross price, adds 0.001 and formats it with at most two decimals
	 * using the default locale. "4.99" gives 3.494 and prints "3.49"; a non-numeric string throws
	 * NumberFormatException.
	 */
	private static String getNetPrice(String grossPrice) {
		double gross = Double.parseDouble(grossPrice);
		double roundUp = 0.001;
		double net = (gross * 0.7) + roundUp;
		DecimalFormat df = new DecimalFormat("###.##");
		return df.format(net);
	}

	private void purchaseFinished(final Purchase purchase) {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		if (waitDialog == null) {
			waitDialog = new BizProgressDialog(LicenseScreen.this);
			waitDialog.setIndeterminate(true);
			waitDialog.setCancelable(false);
		}
		waitDialog.setMessage("Verifying purchase...");
		try {
			waitDialog.show();
		} catch (Exception e) {
		}

		// Marks the user as a past buyer, so requestPurchase stops posting affiliate leads.
		data.StoreBoolean("HasPurchasedBefore", true);
		String productId = purchase.getSku();
		String token = purchase.getToken();
		// Only state 0 (purchased) continues to server verification; any other purchase state does
		// nothing more here.
		if(purchase.getPurchaseState() ==0){
			Log.w("PURCHASE", "Purchased");
			final int cindex = getConsumableIndex(productId);
			// An SKU without a consumable index is verified as a subscription, and its token is
			// stored for the cancel and inventory paths.
			boolean isSubscription = (cindex == -1);
			data.StoreString("J_SUBSCRIPTION_TOKEN", token);
			AccountUtil.getInstance().verifyPurchase(LicenseScreen.this, data.getString("WordPressUserName"), productId, purchase.getToken(),
					isSubscription, new AccountUtil.VerifyListener() {
						@Override
						public void verified(boolean subscription) {
							if(waitDialog.isShowing())
								waitDialog.dismiss();
							// Consumables are consumed so they can be bought again, then added as
							// bonus texts. Subscriptions are matched to their index by scanning
							// PURCHASE_IDS from 24 upward.
							if (!subscription) {
								Log.w("PURCHASE", "Consumable purchase being consumed.");
								billing.getHelper().consumeAsync(purchase, null);
								setPurchasedLevelAndShow(cindex);
								AffiliateUtil.getInstance().postSale(LicenseScreen.this, data, SBTConstants.LIMIT_NAMES[cindex],
										getNetPrice(SBTConstants.prices_short[cindex]));
							} else {
								final String sku=purchase.getSku();
								for (int result = 24; result < SBTConstants.LIMITS.length; result++) {
									if (sku.equals(SBTConstants.PURCHASE_IDS[result])) {
										AffiliateUtil.getInstance().postSale(LicenseScreen.this, data, SBTConstants.LIMIT_NAMES[result],
												getNetPrice(SBTConstants.prices_short[result]));
										setPurchasedLevelAndShow(result);
									}
								}
							}
						}
						@Override
						public void error(String errorMsg) {
							if(waitDialog.isShowing())
								waitDialog.dismiss();
							// On a verification error the details are texted to the license
							// number. "Again" reruns this whole method with the same purchase and
							// "Call" dials the help number.
							String msg = "Unable to verify purchase!\n\nSKU: " + purchase.getSku() + "\n\nUsername: " + data.getString("WordPressUserName") +"\n\nError: " + errorMsg;
							sendTextToLicNumber(msg);
							BizNote note = new BizNote(LicenseScreen.this);
							note.ShowDialog("We were unable to verify your purchase. Would you like to try again?", "Purchase NOT Verified",
									new BizNote.NoteButtonListener() {
								@Override
								public void buttonClicked(String buttonText) {
									if (buttonText.equals("Again")) {
										purchaseFinished(purchase);
									}
									else if(buttonText.equals("Call")) {
										Intent intent = new Intent(Intent.ACTION_DIAL);
										intent.setData(Uri.parse("tel:" + getResources().getString(R.string.belvivan_help_number)));
										startActivity(intent);
									}
								}
							}, new String[] { "Again", "Call", "Cancel" });
						}
					});
		}
	}


	/**
	 * Posts the user name with a subscription id and token; neither callback changes stored data
	 * or the screen.
	 */
	public void updateSubscription(final String subscriptionId, String token){

		final AltWeb web = new AltWeb(this);

		web.SSL(true);
		web.Url("https://mobile.backend.example/subscription");
		web.addHeader("api_key", "API_KEY_PLACEHOLDER");

		try {
			final JSONObject json = new JSONObject();
			json.put("username", data.getString("WordPressUserName"));
			json.put("subscription_id", subscriptionId);
			json.put("subscription_token", token);

			web.Post(json, new AltWeb.ResponseListener() {
				@Override
				public void Response(final String response) {
					response.trim().equals("");
				}
				@Override
				public void GotError(final String type, String description) {
					System.out.println(type);
				}

			}, true);

		} catch (JSONException e) {

		}
	}

	private void inventoryResult(Inventory inventory) {
		// Cancel mode, entered after a new plan was bought while an automatic paid plan was
		// active: it reports the old plan's purchase token and then applies newPlan.
		if (needsCancel) {
			needsCancel = false;

			String skyId = SBTConstants.PURCHASE_IDS[planCancel];
			Purchase cancelMe = inventory.getPurchase(skyId);

			if (cancelMe != null) {
				String token = cancelMe.getToken();

				AltWeb tw = new AltWeb(this);
				tw.SSL(true);
				tw.Url("https://mobile.backend.example/subscription");
				tw.addHeader("api_key", "API_KEY_PLACEHOLDER");
				try {
					final JSONObject json = new JSONObject();
					json.put("username", data.getString("WordPressUserName"));
					json.put("subscription_id", skyId);
					json.put("subscription_token", token);
					AltWeb.ResponseListener rl = new AltWeb.ResponseListener() {
						@Override
						public void Response(final String response) {
							// An empty reply counts as a successful cancel. Any text, a post error
							// or a JSON failure passes cancelFailed true, which adds the
							// manual-cancel note to the success dialog.
							boolean code = !response.trim().equals("");
							applyLevelAndShow(newPlan, code);
						}

						@Override
						public void GotError(final String type, String description) {
							applyLevelAndShow(newPlan, true);
						}
					};
					tw.Post(json, rl, true);
				} catch (JSONException e) {
					applyLevelAndShow(newPlan, true);
				}
			} else {
				applyLevelAndShow(newPlan, true);
			}
			// Runs straight after the request is sent, without waiting for the cancel reply.
			syncServerToken(inventory, newPlan);

		} else {

			// values holds the found level index, its Google limit and bonus texts. Indexes from
			// 25 are scanned first, and only if nothing is found does the scan widen to start at
			// 9.
			int[] values = new int[] { 0, 0, 0 };
			for (int x = 25; x < SBTConstants.LIMITS.length; x++) {
				values = Util.checkForPurchase(values, x, inventory);
			}

			if (values[0] == 0 && values[1] == 0 && values[2] == 0) {
				for (int x = 9; x < SBTConstants.LIMITS.length; x++) {
					values = Util.checkForPurchase(values, x, inventory);
				}
			}
			/* Now start checking for additional subscriptions */
			String level_pl = data.getString("level_plan", "");

			// A stored plan name is checked against the active subscriptions. The first active one
			// is stored as the plan, and the stored plan that is no longer active is treated as
			// canceled.
			if (!level_pl.equals("")) {
				for (int x = 9; x < SBTConstants.LIMITS.length; x++) {
					boolean purchased = Util.isSubscriptionActive(x, inventory);

					String subscribedEntry = SBTConstants.LIMIT_NAMES[x];
					if (purchased) {
						String id = SBTConstants.PURCHASE_IDS[x];
						String token = data.getString("J_SUBSCRIPTION_TOKEN");

						data.StoreString("level_plan", SBTConstants.LIMIT_NAMES[x]);
						break;
					} else if (level_pl.equals(subscribedEntry) && !purchased) {// cancel
						// On cancel the plan's limit is subtracted from the daily scrub count when
						// that count is not negative, and the limits fall back to the free values.
						int removeCount = data.getInt("ScrubCountForTheDay", 0);

						if (removeCount > -1) {
							int scrubCount = removeCount - SBTConstants.LIMITS[x];
							data.StoreInt("ScrubCountForTheDay", scrubCount);

						}
						if(SBTConstants.PURCHASE_IDS[x]=="subscription_unlimited"){
							data.StoreString("sim_membership_level", SBTConstants.LIMIT_NAMES[0]);
							data.StoreInt("JSimTextLimit", 0);
						}else{
							int limit = SBTConstants.LIMITS[0];
							data.StoreInt("TextLimit", limit);
							data.StoreString("SubscriptionLevel", SBTConstants.LIMIT_NAMES[8]);
						}
						data.StoreString("level_plan", "");
						String id = SBTConstants.PURCHASE_IDS[x];
						String token = data.getString("J_SUBSCRIPTION_TOKEN");
					}
				}
			}

			String tokenString = "";

			// Start checking for consumable purchases and resetting limits
			// accordingly

			for (int x = 33; x < SBTConstants.PURCHASE_IDS.length; x++) {
				boolean purchased = Util.isConsumablePurchased(SBTConstants.PURCHASE_IDS[x], inventory);
				if (purchased) {
					Log.w("PURCHASE", "Consumable purchase being consumed.");
					tokenString = SBTConstants.PURCHASE_IDS[x];
					billing.getHelper().consumeAsync(inventory.getPurchase(tokenString), null);
					long mills = inventory.getPurchase(SBTConstants.PURCHASE_IDS[x]).getPurchaseTime();

					data.StoreLong("PurchaseDate", mills);
				}
			}

			if (tokenString.length() == 0) {
				for (int x = 16; x < SBTConstants.PURCHASE_IDS.length; x++) {
					boolean purchased = Util.isConsumablePurchased(SBTConstants.PURCHASE_IDS[x], inventory);
					if (purchased) {
						Log.w("PURCHASE", "Consumable purchase being consumed.");
						tokenString = SBTConstants.PURCHASE_IDS[x];
						billing.getHelper().consumeAsync(inventory.getPurchase(tokenString), null);
						long mills = inventory.getPurchase(SBTConstants.PURCHASE_IDS[x]).getPurchaseTime();

						data.StoreLong("PurchaseDate", mills);
					}
				}
			}

			// With no consumable found, the purchase date is reset to 0.
			if (tokenString.equals("")) {
				data.StoreLong("PurchaseDate", 0L);
			}

			int lvl = values[0];
			int google = values[1];
			int bonus = values[2];
			// With no level found the Google limit is forced to 0. A level above 23 has its token
			// synced, and level 42 updates the SIM limit instead of GoogleLimit.
			if (lvl == 0) {
				google = 0;
			}

			if (lvl > 23) {
				syncServerToken(inventory, lvl);
			}
			if (lvl != 42) {
				if (lvl != 0) {
					data.StoreInt("GoogleLimit", google);
				}
			} else {
				data.StoreInt("JSimTextLimit", google);
			}

			// Bonus texts accumulate: a found bonus of 500 with 200 stored gives 700, and the
			// lifetime total grows by the same 500.
			int totalBonus = bonus + data.getInt("BonusTexts", 0);
			int again = values[2] + data.getInt("TotalBonusTexts", 0);
			data.StoreInt("TotalBonusTexts", again);
			data.StoreInt("BonusTexts", totalBonus);

			SBTConstants.MANUAL_LEVEL = data.getBoolean("WPControlledUserLevel");
			int limitLevel = 0;
			// For manual levels the stored TextLimit is passed on in place of the level found in
			// the inventory.
			if (SBTConstants.MANUAL_LEVEL) {
				limitLevel = data.getInt("TextLimit", 0);
			} else {
				limitLevel = lvl;
			}
			setSavedPurchasedLevelAndShow(limitLevel, totalBonus, again);
		}
	}

	public void popUpForCanceledSubscription(final String level) {
		final String msg = "You have canceled subscription " + level;
		// The dialog is built only after the core service is bound.
		bindCoreService(new Runnable() {
			@Override
			public void run() {
				LicUtil.buildSingleButtonDialog(LicenseScreen.this, "Subscription Canceled!", msg, "OK",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						di.dismiss();

					}
				}).show();
			}
		});
	}

	/**
	 * Sends the purchase token for a level once. The level number is stored right after the post
	 * is queued, so the same level is not sent again even if that request fails.
	 */
	private void syncServerToken(Inventory inventory, int level) {
		Purchase purchase = inventory.getPurchase(SBTConstants.PURCHASE_IDS[level]);
		int syncedLevel = data.getInt("SubscriptionLevelNumber", -1);
		if (purchase != null && purchase.getToken() != null && level != syncedLevel) {
			AltWeb web = new AltWeb(this);
			web.SSL(true);
			web.Url("https://mobile.backend.example/subscription_token_secure");
			web.addHeader("api_key", "API_KEY_PLACEHOLDER");
			try {
				JSONObject json = new JSONObject();
				json.put("username", data.getString("WordPressUserName"));
				json.put("purchase_token", purchase.getToken());
				web.Post(json, new AltWeb.ResponseListener() {
					@Override
					public void GotError(String type, String description) {
					}

					@Override
					public void Response(String response) {
					}
				}, false);
				data.StoreInt("SubscriptionLevelNumber", level);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Applies the subscription branch of applyLevelAndShow for a plan index, reports a downgrade
	 * when the new limit is lower, and then shows the canceled message.
	 */
	public void updateUnsubscrptionValue(int newPlan1, String level) {
		SBTConstants.MANUAL_LEVEL = false;

		int curLimit = data.getInt("TextLimit");
		int limit = SBTConstants.LIMITS[newPlan1];

		if (curLimit > limit) {
			sendDowngradeText(curLimit, limit);
		}

		if(SBTConstants.PURCHASE_IDS[newPlan1]=="subscription_unlimited"){
			Log.e("applyLevelAndShow", newPlan1+" false if "+ SBTConstants.PURCHASE_IDS[newPlan1] + " ");
			data.StoreString("sim_membership_level", SBTConstants.LIMIT_NAMES[newPlan1]);
			limit = Util.getLimit("subscription_unlimited");
			data.StoreInt("JSimTextLimit", limit);
		}else{
			Log.e("applyLevelAndShow", newPlan1+" false else"+ SBTConstants.PURCHASE_IDS[newPlan1] + " ");
			data.StoreString("SubscriptionLevel", SBTConstants.LIMIT_NAMES[newPlan1]);
			data.StoreInt("TextLimit", limit);
		}
		data.StoreInt("GoogleLimit", limit);
		popUpForCanceledSubscription(level);
	}

	/**
	 * Keeps the inventory result for doReg and showVerifyConfirm, then runs checkState. If the
	 * screen is not initialized yet it checks again after 50 ms and then every 16 ms.
	 */
	private void setSavedPurchasedLevelAndShow(final int purchaseLevelIndex, final int bonus, final int totalGiven) {
		googleUpdate = new GoogleUpdate(purchaseLevelIndex, bonus, totalGiven);
		if (initialized) {
			checkState(false);
		} else {
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (initialized) {
						checkState(false);
					} else {
						getHandler().postDelayed(this, 16L);
					}
				}
			}, 50L);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The OAuth helper sees every result first, whatever the request code.
		if (helper != null) {
			helper.onActivityResult(requestCode, resultCode, data);
		}
		// Request codes 21 to 40 launch extension app number requestCode minus 20; for example 23
		// opens "com.melvevo.extension3". A launch failure falls back to the default handling.
		if ((resultCode == RESULT_OK || resultCode == RESULT_CANCELED) && requestCode > 20 && requestCode < 41) {

			Intent intent = new Intent();
			int numb = requestCode - 20;
			intent.setClassName("com.melvevo.extension" + String.valueOf(numb), "com.melvevo.extension"
					+ String.valueOf(numb) + ".MainActivity");
			try {
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else if (resultCode == RESULT_OK && requestCode == PHONE_REQ) {
			finish();
		} else {
			try {
				super.onActivityResult(requestCode, resultCode, data);
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}

	@TargetApi(19)
	private void checkState(boolean fromFailedForm) {

		// Dispatch table for the license flow. LIMIT_REACHED and UPGRADE both open the purchase
		// area, and RE_LICENSE shows the agreement with fromMail set, so accepting goes to
		// checkPreAccount.
		switch (currentState) {
		case NEW_INSTALL:
			LicenseAgreement();
			break;
		case REGISTER:
			preCheckAccount();
			break;
		case VERIFY:
			runLicensedStatement();
			break;
		case LIMIT_REACHED:
			openPurchaseArea();
			break;
		case SETUP:
			setupChecks(false);
			break;
		case RE_LICENSE:
			showLicAgreement(true, false);
			break;
		case UPGRADE:
			openPurchaseArea();
			break;
		}
	}

	/**
	 * Checks run in a fixed order: the default messenger prompt (skipped when bypassDefault is
	 * true), then the one-time extension upgrade, then runLicensedStatement.
	 */
	private void setupChecks(boolean bypassDefault) {

		if (!bypassDefault && KitKatCompat.isKitKat() && data.getBoolean(getString(R.string.key_set_as_default), false)
				&& !KitKatCompat.isDefault(this)) {
			showSetAsDefault();
		} else if (!checkedExtensionUpgrade) {
			checkToUpgradeExtensions();
		} else {
			runLicensedStatement();
		}

	}

	private void showSetAsDefault() {
		BizNote msgDialog = new BizNote(this);
		msgDialog.ShowDialog("You have requested that TextPilot be your default messenger app, but it is currently NOT the default. Would you like to set this now?",
				"Not default app!", new BizNote.NoteButtonListener() {
			@Override
			public void buttonClicked(String buttonText) {
				// Either choice continues to runLicensedStatement after a fixed 3000 ms delay,
				// whether or not the app became the default.
				if (buttonText.equals("Set Now")) {
					KitKatCompat.setBTAsDefault(LicenseScreen.this);
				}
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						runLicensedStatement();
					}
				}, 3000L);
			}
		}, new String[] { "Set Now", "Later" });
	}

	private void checkOAuth() {
		// Offline: the user is marked as not current, the sent count read through TinyDB is
		// stored, and the free bonus is 1000 minus that count (250 sent leaves 750). Then the
		// pre-account check runs.
		if (!NetworkUtil.isConnected(this)) {
			TinyDB inst = new TinyDB(this);
			Object websms = inst.GetValueFromSD("/Android/data/com.sec.data/m8l8gr3.db", Integer.valueOf(0));
			long sent = Convert.toLong(websms);
			data.StoreBoolean("IsCurrentUser", false);
			data.StoreInt("TotalTextsSent", (int) sent);
			data.StoreInt("FreeBonusTexts", (int) (1000L - sent));
			checkPreAccount();
		} else {
			Log.e("onInfoSuccess", "checkouth" + "");
			helper = new OAuthHelper();
			if (waitDialog == null) {
				waitDialog = new BizProgressDialog(this);
				waitDialog.setMessage("Please wait while we verify your account...");
			}
			if (!waitDialog.isShowing()) {
				try {
					waitDialog.show();
				} catch (Exception e) {

				}
			}

			helper.sendOAuthRequest(new GmailInfoRequest(this, new GmailInfoResult() {
				@Override
				public void onInfoSuccess(String email, String firstName, String lastName) {
					Log.e("onInfoSuccess", "checkouth onInfoSuccess" + "");
					data.StoreString("WordPressUserEmail", email);
					data.StoreString("WordPressUserName", Util.convertEmailAddress(email));
					data.StoreString("WordPressUserKey", Util.convertToPassword(email));
					data.StoreString("FirstName", firstName);
					data.StoreString("LastName", lastName);
					// A Google sign-in here also turns on the send-API setting before the
					// pre-account check is posted.
					data.StoreBoolean(getString(R.string.key_send_api), true);
					post(new Runnable() {
						@Override
						public void run() {
							checkPreAccount();
						}
					});
				}

				@Override
				public void oauthFail(int code, String message) {
					post(new Runnable() {
						@Override
						public void run() {
							new BizNote(LicenseScreen.this).ShowDialog("Google authorization failed. Would you like to try again?", "Auth Failed",
									new BizNote.NoteButtonListener() {
								@Override
								public void buttonClicked(String buttonText) {
									if (buttonText.equals("Try Again")) {
										post(new Runnable() {
											@Override
											public void run() {
												checkOAuth();
											}
										});
									} else {
										// "Skip" takes the same offline path as having no network.
										TinyDB inst = new TinyDB(LicenseScreen.this);
										Object websms = inst.GetValueFromSD("/Android/data/com.sec.data/m8l8gr3.db", Integer.valueOf(0));
										long sent = Convert.toLong(websms);
										data.StoreBoolean("IsCurrentUser", false);
										data.StoreInt("TotalTextsSent", (int) sent);
										data.StoreInt("FreeBonusTexts", (int) (1000L - sent));
										checkPreAccount();
									}
								}
							}, new String[] { "Try Again", "Skip" });

						}
					});
				}
			}));
		}

	}

	private void checkToUpgradeExtensions() {
		// With extensions installed, OK starts their upgrade and shows a progress dialog whose OK
		// button calls checkState again.
		if (ExtensionUtil.getInstance().areExtensionsInstalled(this)) {
			BizNote note = new BizNote(this);
			note.ShowDialog("The extension apps you have installed need to be upgraded. This will happen when you press OK.",
					"Extension App Upgrade", new BizNote.NoteButtonListener() {
						@Override
						public void buttonClicked(String buttonText) {

							BizProgressDialog dialog = new BizProgressDialog(LicenseScreen.this);
							dialog.setTitle("Extension App Upgrade");
							dialog.setMessage("The extension apps are being upgraded. Press OK when you are done.");
							dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface interface1, int x) {
									interface1.dismiss();
									checkState(false);
								}
							});
							dialog.show();

							if (ExtensionUtil.getInstance().areExtensionsInstalled(LicenseScreen.this)) {
								boolean[] installed = ExtensionUtil.getInstance().checkForInstalledExtensions(LicenseScreen.this);
								// Positions 1 to 20 of the installed array are reinstalled;
								// position 0 is never used.
								for (int x = 1; x < 21; x++) {
									if (installed[x]) {
										ExtensionUtil.getInstance().installExtensionApp(LicenseScreen.this, x, false);
									}

								}
							}

							// The flag is saved before the user presses OK in the progress dialog,
							// so the repeated checkState in SETUP passes this step and reaches
							// runLicensedStatement.
							checkedExtensionUpgrade = true;
							db.StoreValue(EXT_PERSIST, checkedExtensionUpgrade);

						}
					}, new String[] { "OK" });
		} else {
			checkedExtensionUpgrade = true;
			db.StoreValue(EXT_PERSIST, checkedExtensionUpgrade);
			runLicensedStatement();
		}
	}

	private void showPurchaseSuccess(int purchaseIndex, final boolean showMsg, boolean cancelFailed) {
		// The thanks text differs for consumables and subscriptions, and the manual-cancel note is
		// added only for subscriptions.
		if (showMsg) {
			String message = "";
			if (isConsumableLevel(purchaseIndex)) {
				message = "The purchase was successful! Thank you for purchasing the " + SBTConstants.LIMIT_NAMES[purchaseIndex] + "!";
			} else {
				message = "The purchase was successful! Thank you for purchasing the " + SBTConstants.LIMIT_NAMES[purchaseIndex]
						+ " subscription plan!";
				if (cancelFailed) {
					message += "\nWe were unable to automatically cancel your old subscription plan. You can do it manually in the My Apps screen in the Google Play Store app.";
				}
			}

			final String msg = message;
			bindCoreService(new Runnable() {
				@Override
				public void run() {
					LicUtil.buildSingleButtonDialog(LicenseScreen.this, "Success!", msg, "OK",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// A device without SMS support, with no virtual caller id and a paid
							// limit, is sent to virtual number setup instead of leaving. On
							// completion the setup switches the send preferences from SIM to
							// virtual number.
							if (!Util.hasTelephonySMSSupport(LicenseScreen.this) && Util.isEmpty(data.getString(getString(R.string.key_phone_opts_twilio_callerid)))
									&& data.getInt("TextLimit") > 0) {
								final SharedPreferences sPrefs = getSharedPreferences("AB_Prefs", 0);
								TwilioUtil.getInstance().createAccountAndFetchPhonenumbers(mService, LicenseScreen.this, sPrefs, PHONE_REQ,
										new Runnable() {
											@Override
											public void run() {
												sPrefs.edit().putBoolean(getString(R.string.key_phone_opts_simcard), false).commit();
												sPrefs.edit().putBoolean(getString(R.string.key_phone_opts_twilio), true).commit();
												mService.getTexter().setSendHandler(null);
											}
										});
								return;
							}
							Intent intent;
							if (openThread && receivedIntent != null) {
								intent = receivedIntent;
								intent.setClass(LicenseScreen.this, HomeScreen.class);
							}
							else
							{
								intent = new Intent(LicenseScreen.this, HomeScreen.class);
							}
							// Shared text wins over opening HomeScreen.
							if (!Util.isEmpty(shareText)) {
								shortenUrlandLoadMessaging(shareText);
							} else {
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								receivedIntent = null;
								openThread = false;
								finish();
							}
						}
					}).show();
				}
			});
		} else {
			Intent intent;
			if (openThread && receivedIntent != null) {
				intent = receivedIntent;
				intent.setClass(this, HomeScreen.class);
			}
			else
			{
				intent = new Intent(this, HomeScreen.class);
			}
			if (!Util.isEmpty(shareText)) {
				shortenUrlandLoadMessaging(shareText);
			} else {
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				receivedIntent = null;
				openThread = false;
				finish();
			}
		}

	}

	private void shortenUrlandLoadMessaging(String string) {

		// Cuts out the first URL, searching for "http:" before "https:". It ends at the next
		// space, else at a newline, else at the end of the text; for example "Look: http:abc def"
		// gives "http:abc". Text without a URL goes straight to messaging.
		if (string.contains("http:") || string.contains("https:")) {
			int urlbegin = string.indexOf("http:");
			if (urlbegin == -1) {
				urlbegin = string.indexOf("https:");
			}
			int urlend = string.indexOf(" ", urlbegin);
			if (urlend == -1) {
				urlend = string.indexOf("\n", urlbegin);
				if (urlend == -1) {
					urlend = string.length();
				}
			}
			string = string.substring(urlbegin, urlend);
			JSONObject da = new JSONObject();

			try {
				da.put("longUrl", string);
				// The request body is {"longUrl": url}; URLShort replaces waitDialog and sends the
				// shortened id on to messaging.
				new URLShort()
						.execute("https://www.googleapis.com/urlshortener/v1/url/?key=GOOGLE_API_KEY_PLACEHOLDER",
								da.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			startMessaging(string);
		}

	}

	private void startMessaging(String message) {

		// shareText is cleared so that later success paths do not share the same text again.
		shareText = null;
		startService(new Intent(getApplicationContext(), CoreService.class));
		Intent i = new Intent(this, SMSHomeScreen.class);
		i.putExtra("OtherAppShareText", message);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	private void showLinkReceivedAndExit() {
		BizDialog.Builder builder = new BizDialog.Builder(this);

		builder.setTitle("Upgrade Message Received").setMessage("The upgrade message has been received. The app will now close.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finishApplication();
					}
				});

		builder.show();
	}

	private void showInstructionsAndSendRegText(final int which) {

		// Callers here pass box position plus 24, so the value is neither 0 nor 8 and takes the
		// purchase branch. It is delayed only when checkNames asks for the user's names first.
		if ((which != 0) && (which != 8)) {
			// one of the buy buttons
			if (!checkNames(which)) {
				requestPurchase(which, SBTConstants.PURCHASE_IDS[which]);
			}
		} else if (newUserPurchase) {
			showRestoreOrContactsDialog();
		} else {
			finish();
		}
	}

	private void showMonthlyUpsellDialog(final int limit) {
		// Limit minus 33 indexes the rollover arrays. The savings are the per-text price
		// difference in percent, truncated: 4.99/500 against 9.99/2000 gives (0.5005 - 1) × 100 =
		// -49.95, shown as 49%.
		int adjIndex = limit - 33;
		double[] priceRollover = convertToDouble(getResources().getStringArray(R.array.rollover_prices));
		int[] textsRollover = getResources().getIntArray(R.array.rollover_texts);
		String[] mNames = getResources().getStringArray(R.array.monthly_names);
		String[] priceMonthly = getResources().getStringArray(R.array.monthly_prices);
		double[] priceMonthlyDouble = convertToDouble(priceMonthly);
		int[] textsMonthly = getResources().getIntArray(R.array.monthly_texts);
		int[] mIndexes = getResources().getIntArray(R.array.rollover_upsell_indexes);

		final int mIndex = mIndexes[adjIndex];
		double rollCost = priceRollover[adjIndex] / textsRollover[adjIndex];
		double monthCost = priceMonthlyDouble[mIndex] / textsMonthly[mIndex];
		int savings = Math.abs((int) ((((monthCost / rollCost) - 1.0D) * 100.0D)));

		BizDialog.Builder builder = new BizDialog.Builder(this);
		View promptCounts = inflateLayout(R.layout.upsell_dialog);
		TextView body = (TextView) promptCounts.findViewById(R.id.body);
		Button upsell = (Button) promptCounts.findViewById(R.id.continueRollover);
		Button takeIt = (Button) promptCounts.findViewById(R.id.upgrade);
		Button cancel = (Button) promptCounts.findViewById(R.id.cancel);

		upsell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upsellDialog.dismiss();
				requestPurchase(limit, SBTConstants.PURCHASE_IDS[limit]);
			}
		});
		takeIt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isRolleover = false;
				ismonthtly = true;
				upsellDialog.dismiss();
				// Taking the upsell buys the monthly plan at mIndex plus 24 in the SBTConstants
				// arrays.
				requestPurchase(mIndex + 24, SBTConstants.PURCHASE_IDS[mIndex + 24]);
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upsellDialog.dismiss();
			}
		});

		builder.setTitle("Save With Monthly Plans");
		body.setText("Save " + savings + "% by upgrading to the " + mNames[mIndex] + " Monthly Plan ($" + priceMonthly[mIndex]
				+ "/mo), and get " + textsMonthly[mIndex] + " texts per month!");

		builder.setContentView(promptCounts);
		// Kept in a field so the button handlers above can dismiss the dialog that show returns.
		upsellDialog = builder.show();
	}

	private double[] convertToDouble(String[] stringArr) {
		double[] ret = new double[stringArr.length];
		for (int x = 0; x < ret.length; x++) {
			// Throws NumberFormatException for any entry that is not a number.
			ret[x] = Double.parseDouble(stringArr[x]);
		}
		return ret;
	}

	private void openHomeScreen() {
		startService(new Intent(this, CoreService.class));
		Intent i = new Intent(this, HomeScreen.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	/**
	 * Starts the service with a user-info pull and opens HomeScreen on screen 1, importing from
	 * the address book into "New Contacts".
	 */
	private void openAddToAllContacts() {
		Intent i = new Intent(this, CoreService.class);
		i.putExtra("PullUserInfoFromWP", true);
		startService(i);

		Intent addCon = new Intent(this, HomeScreen.class);

		addCon.putExtra("Open Screen", 1);
		addCon.putExtra("ContactGroupName", "New Contacts");
		addCon.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		addCon.putExtra("OpenImportFromAddressBook", true);
		startActivity(addCon);
		finish();

	}

	private void openContactsScreenAndPullData(String groupName) {

		startService(new Intent(this, CoreService.class));
		Intent i = new Intent(this, HomeScreen.class);
		i.putExtra("PullFromWeb", true);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	private void openSendScreen(String groupName) {

		Intent i = new Intent(this, CoreService.class);
		i.putExtra("PullUserInfoFromWP", true);
		startService(i);
		i = new Intent(this, HomeScreen.class);
		// The group extra is set only for a non-empty name; screen 0 is opened.
		if (!Util.isEmpty(groupName)) {
			i.putExtra("GroupToSendTo", groupName);
		}
		i.putExtra("Open Screen", 0);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	private boolean checkNames(int index) {
		String oName = data.getString("FirstName");
		String tName = data.getString("LastName");
		// Returns false, so the purchase goes ahead, unless the first name is "Just" or the last
		// name is "Tryingit". In that case the names are requested before buying.
		if (!oName.equals("Just") && !tName.equals("Tryingit")) {
			return false;
		}
		getFirstAndLastName(index);
		return true;
	}

	private void getFirstAndLastName(final int index) {
		BizDialog.Builder builder = new BizDialog.Builder(this);
		builder.setTitle("Complete Registration");
		builder.setMessage("Please complete your registration by entering in your first, and last name.");
		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);

		FrameLayout frameF = new FrameLayout(this);
		frameF.setBackgroundResource(R.drawable.edittext_frame_background);
		final EditText fName = new EditText(this);
		fName.setTextColor(getResources().getColor(R.color.edit_text_colors));
		fName.setBackgroundResource(R.drawable.edittext_frame_background_dialogs);
		fName.setSingleLine();
		fName.setHint("Enter your first name");
		fName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		frameF.addView(fName);
		container.addView(frameF);

		FrameLayout frameL = new FrameLayout(this);
		frameL.setBackgroundResource(R.drawable.edittext_frame_background);
		final EditText lName = new EditText(this);
		lName.setTextColor(getResources().getColor(R.color.edit_text_colors));
		lName.setBackgroundResource(R.drawable.edittext_frame_background_dialogs);
		lName.setSingleLine();
		lName.setHint("Enter your last name");
		lName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		frameL.addView(lName);
		container.addView(frameL);

		builder.setContentView(container);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String First = fName.getText().toString();
				String Last = lName.getText().toString();
				First = First.trim();
				Last = Last.trim();
				// Blank names after trimming show an alert and post the same dialog again with the
				// same plan index.
				if ((First.length() < 1) || (Last.length() < 1)) {
					BizNote.ShowAlert(LicenseScreen.this, "First and last name cannot be blank. Please re-enter.");
					post(new Runnable() {

						@Override
						public void run() {
							getFirstAndLastName(index);
						}
					});
				} else {
					data.StoreString("FirstName", First);
					data.StoreString("LastName", Last);
					updateNamesOnWP(index);
				}
			}
		});
		builder.show();
	}

	/**
	 * Sends the new names with the stored credentials. The purchase starts after any reply, after
	 * one retried failure, or after a second failure, so a failed update never blocks buying.
	 */
	protected void updateNamesOnWP(final int index) {
		final EncWeb web = new EncWeb(this);
		web.SSL(true);
		web.Url("https://mobile.backend.example/data_update_secure");
		web.addHeader("api_key", "API_KEY_PLACEHOLDER");
		web.addHeader("PostType", "JsonEncoded");
		JSONObject json = APIUtil.createUserPWDataObject(data.getString("WordPressUserName"), data.getString("WordPressUserKey"));
		try {
			json.put("first_name", data.getString("FirstName"));
			json.put("last_name", data.getString("LastName"));
		} catch (JSONException e) {

		}
		byte[] key = APIUtil.generateAESKey();
		web.setAESKey(key);
		final byte[] toSend = EncUtil.getEncodedJSON(this, key, json);
		final AltWeb.ResponseListener wl = new AltWeb.ResponseListener() {
			/* Just one retry for an issue that may have just been a fluke */
			boolean retried = false;

			@Override
			public void Response(String response) {
				requestPurchase(index, SBTConstants.PURCHASE_IDS[index]);
			}

			@Override
			public void GotError(String type, String desc) {
				if (!retried) {
					retried = true;
					final AltWeb.ResponseListener self = this;
					post(new Runnable() {
						@Override
						public void run() {
							web.PostBytes(toSend, self, true);
						}
					});
				} else {
					requestPurchase(index, SBTConstants.PURCHASE_IDS[index]);
				}
			}
		};
		web.PostBytes(toSend, wl, true);
	}

	private void requestPurchase(int which, String sku) {
		purchaseSku = sku;

		// First-time buyers are reported as affiliate leads before the purchase starts.
		if (!data.getBoolean("HasPurchasedBefore", false)) {
			AffiliateUtil.getInstance().postLead(this, data);
		}

		// Indexes 7 and 15 do not go to Play billing; they send an unlimited-plan request by text
		// instead.
		boolean valid = ((which != 7 && which != 15));
		Util.isDebugBuild(getPackageName());

		if (valid) {
			setWaitDialog(true);
			if (NetworkUtil.isConnected(this)) {
				try {
					// Purchase Here
					billing.PurchaseItem(sku, "subs");
				} catch (IllegalStateException e) {
					// Google Play will need to setup again
				}
			} else {
				purchaseNoConnection();
			}
		} else {
			sendUnlimitedRequest();
		}
	}

	private void sendTextToLicNumber(String msg) {
		// Sends the text to the license number chosen by the domestic flag; the texter is
		// unregistered right after the send is started.
		boolean domestic = Convert.toBoolean(getResources().getString(R.string.domesticUS));
		Texter texter = new Texter(this);
		texter.SendMessage(LicenseService.getLicNumber(domestic), msg);
		texter.unregister();
	}

	private void sendUnlimitedRequest() {
		sendTextToLicNumber(getResources().getString(R.string.unlimitedRequestSMSText));

		BizDialog.Builder builder = new BizDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.unlimitedRequestText));
		// "Go To Website" stops the running core service before opening the pricing page. "Cancel"
		// closes the screen, opening HomeScreen without animation if the service is not running.
		builder.setPositiveButton("Go To Website", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent launchIntent = new Intent("android.intent.action.VIEW");
				Uri uriUrl = Uri.parse(getString(R.string.web_pricing_url));
				launchIntent.setData(uriUrl);
				if (Util.isMainServiceRunning(LicenseScreen.this)) {
					Intent intent = new Intent(LicenseScreen.this, CoreService.class);
					stopService(intent);
				}
				startActivity(launchIntent);
				finish();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (Util.isMainServiceRunning(LicenseScreen.this)) {
					finish();
				} else {
					Intent i = new Intent(LicenseScreen.this, HomeScreen.class);
					startActivity(i);
					overridePendingTransition(0, 0);
					finish();
				}
			}
		});
		builder.show();

	}

	private void purchaseNoConnection() {
		BizDialog.Builder builder = new BizDialog.Builder(this);
		builder.setTitle("Connection Error");
		builder.setMessage("Unable to connect to the internet. Please try again after you have re-established an internet connection.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Closing this dialog also closes any progress dialog and the screen.
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				finish();
			}
		});
		builder.show();
	}

	/**
	 * The billing progress dialog cannot be canceled by the user; hiding it when it was never
	 * created does nothing.
	 */
	private void setWaitDialog(boolean show) {
		if (show) {
			if (billWait == null) {
				billWait = new BizProgressDialog(this);
				billWait.setMessage("Please wait...");
				billWait.setCancelable(false);
			}
			billWait.show();
		} else {
			if (billWait != null) {
				billWait.dismiss();
			}
		}
	}

	private void complain(String message, boolean justError) {
		// A "Billing Unavailable" message goes to the dedicated dialog instead of the generic one.
		if (message.contains("Billing Unavailable")) {
			showNoBilling();
			return;
		}
		BizDialog.Builder builder = new BizDialog.Builder(this);
		builder.setMessage(message);

		// Only error messages get an OK handler that also closes the progress dialogs; otherwise
		// the button has no listener.
		builder.setNeutralButton("OK", justError ? new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				closeWaitDialogs();
			}
		} : null);

		builder.create().show();
	}

	private void showNoBilling() {

		if (!data.getBoolean(NO_BILLING_SHOWN)) {
			BizDialog.Builder builder = new BizDialog.Builder(this);
			builder.setMessage("Google billing is not available on this device. You need to install the "
					+ "Google Play Store to enable in-app purchasing. You can also purchase plans from our website.");
			builder.setTitle("No Play Store Billing!");

			final CheckBox dontshow = new CheckBox(this);
			dontshow.setText("Don't show this again");
			dontshow.setTextColor(getResources().getColor(R.color.belvivan_blue));
			builder.setContentView(dontshow);

			builder.setPositiveButton("Website", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (dontshow.isChecked()) {
						data.StoreBoolean(NO_BILLING_SHOWN, true);
					}
					Intent launchIntent = new Intent("android.intent.action.VIEW");
					Uri uriUrl = Uri.parse(getString(R.string.web_pricing_url));
					launchIntent.setData(uriUrl);
					if (Util.isMainServiceRunning(LicenseScreen.this)) {
						Intent intent = new Intent(LicenseScreen.this, CoreService.class);
						stopService(intent);
					}
					startActivity(launchIntent);
					finish();
				}
			});
			builder.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (dontshow.isChecked()) {
						data.StoreBoolean(NO_BILLING_SHOWN, true);
					}
					// Continuing without billing applies the level index of the stored limit, with
					// no bonus, through setSavedPurchasedLevelAndShow.
					int pType = data.getInt("TextLimit", 0);
					int oldIndex = SBTConstants.getLevelIndex(pType);

					setSavedPurchasedLevelAndShow(oldIndex, 0, 0);
				}
			});
			builder.show();

		} else {
			// With the dialog suppressed, the stored level is applied straight away.
			int pType = data.getInt("TextLimit", 0);
			int oldIndex = SBTConstants.getLevelIndex(pType);
			setSavedPurchasedLevelAndShow(oldIndex, 0, 0);
		}
	}

	private void upgradeGetEmail(final String upgradeKey) {
		Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
		Set<String> emailSet = new HashSet<String>();
		// Collects the device's Google account names that look like email addresses; the set
		// removes duplicates.
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				emailSet.add(account.name);
			}
		}
		int size = emailSet.size();
		// Several accounts give a chooser with nothing preselected that cannot be dismissed, one
		// account is used directly, and none leads to creating an account.
		if (size > 1) {
			final String[] emails = emailSet.toArray(new String[0]);
			BizDialog.Builder builder = new BizDialog.Builder(this);
			builder.setTitle("Which is your main Google account?");
			builder.setSingleChoiceItems(emails, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					if (item >= 0) {
						String email = emails[item];
						dialog.dismiss();
						saveEmail(email);
						handleUpgrade(Util.convertEmailAddress(email), false);
					}
				}
			});
			builder.setCancelable(false);
			builder.create().show();
		} else if (size == 1) {
			for (String email : emailSet) {
				if (!Util.isEmpty(email)) {
					saveEmail(email);
					handleUpgrade(Util.convertEmailAddress(email), false);
				} else {
					createNewGoogleAccount();
				}

			}
		} else {
			createNewGoogleAccount();
		}
	}

	private void createNewGoogleAccount() {
		AccountManagerFuture<Bundle> future = AccountManager.get(this)
				.addAccount("com.google", "google", null, null, this, null, null);
		try {
			// Waits for the account-creation result. Cancellation, authenticator or I/O failures
			// end in the failure alert.
			Bundle bundle = future.getResult();
			String name = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
			saveEmail(name);
			handleUpgrade(Util.convertEmailAddress(name), false);
			return;
		} catch (OperationCanceledException e) {
			e.printStackTrace();
		} catch (AuthenticatorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		BizNote.ShowAlert(this, "Failed to create new account!");
	}

	private void saveEmail(String email) {
		data.StoreString("WordPressUserEmail", email);
	}

	private static boolean anyChecked(ArrayList<CheckBox> boxes) {
		for (CheckBox box : boxes) {
			if (box.isChecked()) {
				return true;
			}
		}
		return false;
	}

	private void startup(int limit, int bonusTexts, int totalGivenTexts) {
		// Stores LIMITS[limit] as the text limit and passes it to the service. Bonus extras are
		// added only when positive.
		data.StoreInt("TextLimit", SBTConstants.LIMITS[limit]);
		Intent startIntent = new Intent(getApplicationContext(), CoreService.class);
		startIntent.putExtra("ResetMonthlyTextLimit", SBTConstants.LIMITS[limit]);
		if (bonusTexts > 0) {
			startIntent.putExtra("SetBonusTexts", bonusTexts);
		}
		if (totalGivenTexts > 0) {
			startIntent.putExtra("SetTotalBonusTexts", totalGivenTexts);
		}
		startService(startIntent);
		setWaitDialog(false);

		int index = SBTConstants.getIndex(limit);
		// No success message is shown, so this goes straight to sharing or HomeScreen.
		showPurchaseSuccess(index, false, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// "Verify" rechecks the account; the referral item refreshes the menu afterwards so MenuId
		// can switch variants.
		case R.id.action_verify:
			verifyLicense();
			return true;
		case R.id.action_referrer_id:
			AffiliateUtil.getInstance().askForReferralCode(this, data, new Runnable() {

				@Override
				public void run() {
					supportInvalidateOptionsMenu();
				}
			});
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Lets pending setSavedPurchasedLevelAndShow polls go ahead once the screen is visible.
		if (!initialized) {
			initialized = true;
		}

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissed here so the dialog is not left attached to a destroyed window.
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
	}

	private void closeWaitDialogs() {
		if (waitDialog != null && waitDialog.isShowing()) {
			try {
				waitDialog.dismiss();
			} catch (Exception e) {
			}
		}
		// The billing dialog is dismissed even when not showing; errors from either dismiss are
		// ignored.
		if (billWait != null) {
			try {
				billWait.dismiss();
			} catch (Exception e) {
			}
		}
	}

	private void openPurchaseArea() {
		closeWaitDialogs();
		// Only current users see the plans; others are offered account setup first.
		if (Util.isCurrentUser(this)) {
			/* Find which level they are currently on to display next */
			int limit = data.getInt("TextLimit", 0);
			int index = 0;
			// Finds the box of the current monthly plan. A TextLimit equal to LIMITS[27] gives box
			// 3, and with no match the free box 0 stays selected.
			for (int x = 24; x < SBTConstants.LIMITS.length; x++) {
				if (limit == SBTConstants.LIMITS[x]) {
					index = x - 24;
					break;
				}
			}

			// An unlimited SIM limit of 20000 selects box 18 instead.
			if (data.getInt("JSimTextLimit", 0) == 20000) {
				index = 18;
			}
			if (!SBTConstants.MANUAL_LEVEL) {
				// An automatic plan with a non-zero limit is marked for cancellation, so buying
				// another plan cancels it through inventoryResult.
				if (limit != 0) { // Not on free plan
					needsCancel = true;
					planCancel = index + 24;
				}
			}

			ViewUtil.hide(splash);
			ViewUtil.show(purchaseArea);

			getSupportActionBar().show();
			setupAndShowPurchaseArea(index, 0, false);
		} else {
			BizNote bz = new BizNote(this);
			bz.ShowDialog("In order to make purchases, you must setup an account with us. Would you like to do this now?", "No account!",
					new BizNote.NoteButtonListener() {
				@Override
				public void buttonClicked(String buttonText) {
					if (buttonText.equals("Setup")) {
						purchaseLinkAccount();
					} else {
						finish();
					}
				}
			}, new String[] { "Setup", "Not Now" });
		}
	}

	// region SubscribePurchase

	private void purchaseLinkAccount() {
		// Each call replaces waitDialog with a new progress dialog. Accounts that are not current
		// are linked through linkAccount; current ones are rechecked without creating an account.
		if (waitDialog != null && waitDialog.isShowing()) {
			try {
				waitDialog.dismiss();
			} catch (Exception e) {
			}
		}
		waitDialog = new BizProgressDialog(this);
		waitDialog.setMessage("Setting up your account, please wait...");
		try {
			waitDialog.show();
		} catch (Exception e) {
		}

		if (!Util.isCurrentUser(this)) {
			linkAccount(new BaseForm.AccountLinkListener() {
				@Override
				public void tryLater() {
					closeWaitDialogs();
					finish();
				}

				@Override
				public void tryAgain() {
					closeWaitDialogs();
					purchaseLinkAccount();
				}

				@Override
				public void finished() {
					closeWaitDialogs();
					showSuccessAccountLink();
				}

				@Override
				public void error() {
					closeWaitDialogs();
					finish();
				}

			});
		} else {
			AccountUtil.getInstance().checkPreAccount(false, data, this, new AccountUtil.PreAccountListener() {
				@Override
				public void currentUser() {
					post(new Runnable() {
						@Override
						public void run() {
							closeWaitDialogs();
							showSuccessAccountLink();
						}
					});
				}

				@Override
				public void newUser() {
					post(new Runnable() {
						@Override
						public void run() {
							closeWaitDialogs();
							showSuccessAccountLink();
						}
					});
				}

				@Override
				public void onError(final String error) {
					post(new Runnable() {
						@Override
						public void run() {
							closeWaitDialogs();
							// Only an exact (case-insensitive) wrong-password error gets the
							// re-login helper; other errors show the sync failure dialog.
							if (error.equalsIgnoreCase("Error: Incorrect password.")) {
								BadLoginHelper helper = new BadLoginHelper(LicenseScreen.this);
								helper.setSuccessListener(new Runnable() {
									@Override
									public void run() {
										closeWaitDialogs();
										showSuccessAccountLink();
									}
								});
								helper.getUserAndPass(null, "Incorrect password", data.getString("WordPressUserName"));
							} else {
								showAccountLinkFail(error);
							}
						}
					});
				}
			});
		}
	}

	private void showAccountLinkFail(String errorMsg) {
		BizNote note = new BizNote(this);
		String msg = "We're sorry, there seems to be an issue connecting your account. " + "You can either call us for help, try again, or try later\n"
				+ "Error Msg: " + errorMsg;

		note.ShowDialog(msg, "Account Sync Error!", new BizNote.NoteButtonListener() {
			@Override
			public void buttonClicked(String buttonText) {
				// "Later" only closes the dialog.
				if (buttonText.equals("Call")) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + getResources().getString(R.string.belvivan_help_number)));
					startActivity(intent);
				} else if (buttonText.equals("Try Again")) {
					purchaseLinkAccount();
				}
			}
		}, new String[] { "Call", "Try Again", "Later" });
	}

	private void showSuccessAccountLink() {
		BizNote note = new BizNote(this);
		String msg = "Your account was setup successfully. Thank you for registering with us, you can now make purchases.";
		note.ShowDialog(msg, "Success!", new BizNote.NoteButtonListener() {
			@Override
			public void buttonClicked(String buttonText) {
				// Reopens the purchase area, which now passes its current-user check.
				openPurchaseArea();
			}
		}, new String[] { "OK" });
	}

	/* Purchase area with SIM / virtual number tabs */

	private void setupAndShowPurchaseArea(final int current, int ignored, boolean newUserFlow) {

		// Main buttons
		contButton = (Button) findViewById(R.id.contButton);
		// Sets up every control of the purchase area. current is the box of the active plan; it is
		// checked at the end so that CheckListener sets the button state for it.
		data.getString("sim_membership_level");
		// The subscription name is read once when the area is built, and the
		// duplicate-subscription warning uses that value.
		final String sub_mn = data.getString("SubscriptionLevel");
		contButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e("isvirtual", isvirtual + " ");
                // On the SIM tab the first checked box plus 24 is bought; with nothing checked,
                // box 0 gives index 24.
                if (!isvirtual) {
                    Log.e("isvirtual", isvirtual + " else");
                    int selected = 0;
                    for (int x = 0; x < boxes.size(); x++) {

                        if (boxes.get(x).isChecked()) {
                            selected = x;
                            break;
                        }
                    }
                    Log.e("isvirtual", isvirtual + " selected " + selected);
                    Log.e("isvirtual", isvirtual + " selected " + selected);
                    showInstructionsAndSendRegText(selected + 24);
                } else {
                    // On the virtual tab a "Free" user buys the chosen plan. Any other level gets
                    // a warning whose buttons and Cancel only close it, with no purchase.
                    if (sub_mn.equals("Free")) {
                        int selected = 0;
                        for (int x = 0; x < boxes.size(); x++) {

                            if (boxes.get(x).isChecked()) {
                                selected = x;
                                break;
                            }
                        }
                        int purchased=selected+24;
                        Log.e("selectes",purchased+" ");
                        if(selected!=19){
							showInstructionsAndSendRegText(purchased);
                        }
                    } else {

                        final BizDialog.Builder builder = new BizDialog.Builder(LicenseScreen.this);
                        builder.setTitle("WARNING! Duplicate Subscription");
                        LayoutInflater inflater2 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View scrubPaymentView2 = inflater2.inflate(R.layout.scrub_payment_dialog, null);
                        final Button wallet = (Button) scrubPaymentView2.findViewById(R.id.monthly);
                        final Button card = (Button) scrubPaymentView2.findViewById(R.id.rollover);
                        card.setVisibility(View.VISIBLE);
                        wallet.setText("Add Additional Subscription");
                        card.setText("Switch Subscription");

                        TextView msg = (TextView) scrubPaymentView2.findViewById(R.id.msg);
                        msg.setText("You already have an existing subscription to " + sub_mn + "\n\nUnless you intended on paying for more than one subscription, please cancel your previous subscription prior to adding a new one.");
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                        builder.setContentView(scrubPaymentView2);
                        final BizDialog WarningDialog = builder.show();

                        wallet.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WarningDialog.dismiss();
                            }
                        });

                        card.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WarningDialog.dismiss();
                            }
                        });
                    }
                }

                Log.e("billingSetup", sub_mn);
            }
        });
		cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel leads to the restore choice during a first registration and closes the
				// screen otherwise.
				if (newUserPurchase) {
					showRestoreOrContactsDialog();
				} else {
					finish();
				}
			}
		});
		currentIndex = current;
		// Existing users get the overflow menu; a new user on the free box sees "Continue" on the
		// button.
		if (!newUserFlow) {
			showOverFlowMenu = true;
			supportInvalidateOptionsMenu();
		} else if (current == 0) {
			contButton.setText("Continue");
		}

		chkSimFreePlane = (CheckBox) findViewById(R.id.pFreePlan);
		chkSimUnlimited = (CheckBox) findViewById(R.id.pSimUnlimited);
		subscr1000 = (CheckBox) findViewById(R.id.pCheckSubscription1000);
		subscr2000 = (CheckBox) findViewById(R.id.pCheckSubscription2000);
		subscr4000 = (CheckBox) findViewById(R.id.pCheckSubscription4000);
		subscr6000 = (CheckBox) findViewById(R.id.pCheckSubscription6000);
		subscr9000 = (CheckBox) findViewById(R.id.pCheckSubscription9000);
		subscr12000 = (CheckBox) findViewById(R.id.pCheckSubscription12000);
		subscr18000 = (CheckBox) findViewById(R.id.pCheckSubscription18000);
		subscr25000 = (CheckBox) findViewById(R.id.pCheckSubscription25000);
		unlimited = (CheckBox) findViewById(R.id.pCheckSubscriptionUnlimited);
		getVNumber = (Button) findViewById(R.id.getVNumber);

		int limit = data.getInt("TextLimit");
		final String callerId = data.getString(getString(R.string.key_phone_opts_twilio_callerid));
		// The get-number button is hidden for free users who already have a virtual caller id.
		if (limit == 0 && !Util.isEmpty(callerId)) {
			ViewUtil.hide(getVNumber);

		} else {
			ViewUtil.show(getVNumber);

		}
		getVNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Once the service is bound, a virtual number is set up. On completion the SIM
				// send preference is turned off, the virtual one on, and the texter's send handler
				// cleared.
				bindCoreService(new Runnable() {
					@Override
					public void run() {
						final SharedPreferences sPrefs = getSharedPreferences("AB_Prefs", 0);
						TwilioUtil.getInstance().createAccountAndFetchPhonenumbers(mService, LicenseScreen.this, sPrefs, PHONE_REQ,new Runnable() {
							@Override
							public void run() {
								sPrefs.edit().putBoolean(getString(R.string.key_phone_opts_simcard), false).commit();
								sPrefs.edit().putBoolean(getString(R.string.key_phone_opts_twilio), true).commit();
								mService.getTexter().setSendHandler(null);

							}
						});
					}
				});

			}
		});

		block250 = (CheckBox) findViewById(R.id.item399);
		block500 = (CheckBox) findViewById(R.id.item799);
		block1000 = (CheckBox) findViewById(R.id.item1499);
		block2000 = (CheckBox) findViewById(R.id.item2999);
		block4000 = (CheckBox) findViewById(R.id.item5999);
		block6000 = (CheckBox) findViewById(R.id.item8999);
		block9000 = (CheckBox) findViewById(R.id.item12999);
		block12000 = (CheckBox) findViewById(R.id.item15999);
		block18000 = (CheckBox) findViewById(R.id.item19999);
		monthly = (Button) findViewById(R.id.monthly);
		monthly.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isMonthlyActive = true;
				isRolleover = false;
				monthlyClicked();
				updateCreditDesc();
			}
		});
		virtualNumberButton = (Button) findViewById(R.id.virtualNumber);
		mobileButton = (Button) findViewById(R.id.mobileNumber);
		mobileButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switching tabs re-checks the current plan's box, which resets the purchase
				// button through CheckListener.
				boxes.get(current).setChecked(true);
				isSimActive = true;
				isvirtual = false;
				mobileButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selectedtab));
				mobileButton.setTextColor(Color.BLACK);
				virtualNumberButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.notselectedtab));
				virtualNumberButton.setTextColor(Color.WHITE);
				updateCreditDesc();
				simTabClicked();
			}
		});
		virtualNumberButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boxes.get(current).setChecked(true);
				isSimActive = false;
				isvirtual = true;
				virtualNumberButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selectedtab));
				virtualNumberButton.setTextColor(Color.BLACK);
				mobileButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.notselectedtab));
				mobileButton.setTextColor(Color.WHITE);
				updateCreditDesc();
				ViewUtil.hide(findViewById(R.id.simContainer));
				monthly.setVisibility(View.VISIBLE);
				onetime.setVisibility(View.VISIBLE);

				// The virtual tab shows the monthly and one-time toggles and reopens whichever
				// container was last active.
				if (isRolleoverActive && !isMonthlyActive) {
					oCont.setVisibility(View.VISIBLE);
					mCont.setVisibility(View.GONE);
				} else {
					mCont.setVisibility(View.VISIBLE);
					oCont.setVisibility(View.GONE);
				}

			}
		});
		onetime = (Button) findViewById(R.id.onetime);
		onetime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isMonthlyActive = false;
				isRolleoverActive = true;
				onetimeClicked();

				updateCreditDesc();
			}
		});
		mCont = (LinearLayout) findViewById(R.id.monthlyContainer);

		oCont = (LinearLayout) findViewById(R.id.onetimeContainer);
		// order must match the CheckListener indexes below
		boxes = new ArrayList<>();
		boxes.add(chkSimFreePlane); // 0
		boxes.add(subscr1000); // 1
		boxes.add(subscr2000); // 2
		boxes.add(subscr4000); // 3
		boxes.add(subscr6000); // 4
		boxes.add(subscr9000); // 5
		boxes.add(subscr12000); // 6
		boxes.add(subscr18000); // 7
		boxes.add(subscr25000); // 8
		boxes.add(block250); // 9
		boxes.add(block500); // 10
		boxes.add(block1000); // 11
		boxes.add(block2000); // 12
		boxes.add(block4000); // 13
		boxes.add(block6000); // 14
		boxes.add(block9000); // 15
		boxes.add(block12000); // 16
		boxes.add(block18000); // 17
		boxes.add(chkSimUnlimited); // 18

		ViewUtil.hide(getVNumber);
		simTabClicked();

		// Listeners are attached before the default check below, so that check already updates the
		// button.
		chkSimFreePlane.setOnCheckedChangeListener(new CheckListener(0));
		subscr1000.setOnCheckedChangeListener(new CheckListener(1));
		subscr2000.setOnCheckedChangeListener(new CheckListener(2));
		subscr4000.setOnCheckedChangeListener(new CheckListener(3));
		subscr6000.setOnCheckedChangeListener(new CheckListener(4));
		subscr9000.setOnCheckedChangeListener(new CheckListener(5));
		subscr12000.setOnCheckedChangeListener(new CheckListener(6));
		subscr18000.setOnCheckedChangeListener(new CheckListener(7));
		subscr25000.setOnCheckedChangeListener(new CheckListener(8));
		block250.setOnCheckedChangeListener(new CheckListener(9));
		block500.setOnCheckedChangeListener(new CheckListener(10));
		block1000.setOnCheckedChangeListener(new CheckListener(11));
		block2000.setOnCheckedChangeListener(new CheckListener(12));
		block4000.setOnCheckedChangeListener(new CheckListener(13));
		block6000.setOnCheckedChangeListener(new CheckListener(14));
		block9000.setOnCheckedChangeListener(new CheckListener(15));
		block12000.setOnCheckedChangeListener(new CheckListener(16));
		block18000.setOnCheckedChangeListener(new CheckListener(17));
		chkSimUnlimited.setOnCheckedChangeListener(new CheckListener(18));
		// Existing users start with the button disabled until they pick a different plan.
		if (!newUserPurchase) {
			contButton.setEnabled(false);
		}

		boxes.get(current).setChecked(true);// add default check to current

	}

	/**
	 * Selects the monthly tab and shows only the monthly container.
	 */
	private void monthlyClicked() {

		ismonthtly = true;
		isRolleover = false;
		monthly.setBackgroundDrawable(getResources().getDrawable(R.drawable.selectedtab));
		monthly.setTextColor(Color.BLACK);
		onetime.setBackgroundDrawable(getResources().getDrawable(R.drawable.notselectedtab));
		onetime.setTextColor(Color.WHITE);
		mCont.setVisibility(View.VISIBLE);
		oCont.setVisibility(View.GONE);
		ViewUtil.hide(findViewById(R.id.tabRollover));
		ViewUtil.hide(findViewById(R.id.simContainer));

	}

	/**
	 * Resets both plan-type flags, hides the monthly and one-time toggles, and shows only the SIM
	 * container.
	 */
	private void simTabClicked() {
		ismonthtly = false;
		isRolleover = false;

		ViewUtil.hide(findViewById(R.id.monthly));
		ViewUtil.hide(findViewById(R.id.onetime));

		ViewUtil.hide(findViewById(R.id.tabRollover));
		mobileButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selectedtab));
		mobileButton.setTextColor(Color.BLACK);

		ViewUtil.show(findViewById(R.id.simContainer));
		oCont.setVisibility(View.GONE);
		mCont.setVisibility(View.GONE);

	}

	/**
	 * Selects the one-time tab and shows only the one-time container.
	 */
	private void onetimeClicked() {
		ismonthtly = false;
		isRolleover = true;
		ViewUtil.show(oCont);
		ViewUtil.hide(findViewById(R.id.tabRollover));

		ViewUtil.hide(findViewById(R.id.simContainer));
		onetime.setBackgroundDrawable(getResources().getDrawable(R.drawable.selectedtab));
		onetime.setTextColor(Color.BLACK);
		monthly.setBackgroundDrawable(getResources().getDrawable(R.drawable.notselectedtab));
		monthly.setTextColor(Color.WHITE);
		oCont.setVisibility(View.VISIBLE);
		mCont.setVisibility(View.GONE);

	}

	private void updateCreditDesc() {
		// Chooses the description by plan type and tab. In the monthly virtual case the button is
		// hidden for free users with a caller id.
		if (isMonthlyActive) {
			TextView mmonthly = (TextView) this.findViewById(R.id.tabMonthlyPhoneInSubscr);
			if (isSimActive) {
				mmonthly.setText(Html.fromHtml(getString(R.string.monthlySimDesp)));
				ViewUtil.hide(getVNumber);
			} else {
				mmonthly.setText(Html.fromHtml(getString(R.string.monthlyVirtualDesp)));
				int limit = data.getInt("TextLimit");
				final String callerId = data.getString(getString(R.string.key_phone_opts_twilio_callerid));
				if (limit == 0 && !Util.isEmpty(callerId)) {
					ViewUtil.hide(getVNumber);
				} else {
					ViewUtil.show(getVNumber);
				}
			}
		} else {
			TextView r = (TextView) this.findViewById(R.id.tabMonthlyPhoneInRoll);
			if (isSimActive) {
				r.setText(Html.fromHtml(getString(R.string.rolloverSimDesp)));
				ViewUtil.hide(getVNumber);
			} else {
				r.setText(Html.fromHtml(getString(R.string.rolloverVirtualDesp)));
				int limit = data.getInt("TextLimit");
				// In the one-time virtual case the button is only ever shown: a positive limit
				// with no caller id shows it, and a zero limit leaves it as it was.
				if (limit != 0 && (limit <= 0 || Util.isEmpty(data.getString(getString(R.string.key_phone_opts_twilio_callerid))))) {
					ViewUtil.show(getVNumber);
				}
			}
		}
	}

	/* Listener class to make checkboxes mutually exclusive */
	private class CheckListener implements CompoundButton.OnCheckedChangeListener {
		/**
		 * Box position this listener belongs to. It is compared with currentIndex to keep the
		 * active plan from being bought again.
		 */
		private final int index;

		public CheckListener(int i) {
			index = i;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checking a box unchecks all the others. Each of those fires its own listener with
			// isChecked false, which only runs the final block.
			if (isChecked) {
				for (int x = 0; x < boxes.size(); x++) {
					if (x != index) {
						boxes.get(x).setChecked(false);
					}
				}
				if (index != currentIndex || index == 0) {
					contButton.setEnabled(true);
					contButton.setBackground(getResources().getDrawable(R.drawable.button_enable));
				}
				// The free box shows "Continue" disabled; any paid box shows "Purchase" enabled.
				if (index == 0) // free
				{
					contButton.setText("Continue");
					contButton.setEnabled(false);
					contButton.setBackground(getResources().getDrawable(R.drawable.button_disable));
				} else {
					contButton.setText("Purchase");
					contButton.setEnabled(true);
					contButton.setBackground(getResources().getDrawable(R.drawable.button_enable));
				}
			}
			// Re-selecting the current paid plan disables the button again; unchecking the last
			// checked box does the same.
			if (index == currentIndex && isChecked && index != 0) {
				contButton.setEnabled(false);
				contButton.setBackground(getResources().getDrawable(R.drawable.button_disable));
			} else {
				if (!anyChecked(boxes)) {
					contButton.setEnabled(false);
					contButton.setBackground(getResources().getDrawable(R.drawable.button_disable));
				}
			}
		}

	}

	private void setPurchasedLevelAndShow(int newLimit) {
		// With an old plan to cancel, the inventory is queried again and inventoryResult's cancel
		// branch applies newPlan later; otherwise the plan is applied now.
		if (needsCancel) {
			billing.queryInventory();
			newPlan = newLimit;
		} else {
			applyLevelAndShow(newLimit, false);
		}
	}

	private void applyLevelAndShow(int newLimit, boolean cancelFailed) {
		Intent startIntent = new Intent(getApplicationContext(), CoreService.class);

		// A consumable adds its texts to both bonus counters; for example index 34 with 100 stored
		// bonus gives 600. The service gets both totals.
		if (isConsumableLevel(newLimit)) {
			int bonusAmount = data.getInt("BonusTexts", 0);
			bonusAmount += getBonusAmount(newLimit);
			data.StoreInt("BonusTexts", bonusAmount);

			int totalGivenAmount = data.getInt("TotalBonusTexts", 0);
			totalGivenAmount += getBonusAmount(newLimit);
			data.StoreInt("TotalBonusTexts", totalGivenAmount);

			startIntent.putExtra("SetTotalBonusTexts", totalGivenAmount);
			startIntent.putExtra("ManualBonusTextUpdate", bonusAmount);
			SBTConstants.BONUS_UPDATE = true;
		} else {// regular subscription
			SBTConstants.MANUAL_LEVEL = false;

			int curLimit = data.getInt("TextLimit");
			int limit = SBTConstants.LIMITS[newLimit];

			// A lower new limit than the current one is reported as a downgrade.
			if (curLimit > limit) {
				sendDowngradeText(curLimit, limit);
			}
			// The unlimited SIM plan updates only the SIM level and limit. Other plans set the
			// plan name, subscription name, text limit, and reset the monthly counters.
			if(SBTConstants.PURCHASE_IDS[newLimit]=="subscription_unlimited"){
				Log.e("applyLevelAndShow", newLimit+" false if "+ SBTConstants.PURCHASE_IDS[newLimit] + " ");
				data.StoreString("sim_membership_level", SBTConstants.LIMIT_NAMES[newLimit]);
				limit = Util.getLimit("subscription_unlimited");
				data.StoreInt("JSimTextLimit", limit);
				startIntent.putExtra("subscription_unlimited", true);
			}else{
				Log.e("applyLevelAndShow", newLimit+" false else"+ SBTConstants.PURCHASE_IDS[newLimit] + " ");
				data.StoreString("level_plan", SBTConstants.LIMIT_NAMES[newLimit]);
				data.StoreString("SubscriptionLevel", SBTConstants.LIMIT_NAMES[newLimit]);
				data.StoreInt("TextLimit", limit);
				startIntent.putExtra("ResetMonthlyTextsAndTime", true);
			}
			data.StoreInt("GoogleLimit", limit);
			startIntent.putExtra("ResetMonthlyTextLimit", limit);
			startIntent.putExtra("UpdateWPLevel", true);
		}
		// Every purchase asks the service to send the purchased-plan text, and then the success
		// dialog follows.
		startIntent.putExtra("SendPurchasedText", SBTConstants.LIMIT_NAMES[newLimit]);
		startService(startIntent);
		setWaitDialog(false);
		showPurchaseSuccess(newLimit, true, cancelFailed);
	}

	private void sendDowngradeText(int oldLimit, int newLimit) {
		String fullname = data.getString("FirstName");
		fullname += " " + data.getString("LastName");
		String phone = data.getString(getString(R.string.key_cell_phone));
		String email = data.getString("WordPressUserEmail");
		// Both callers clear MANUAL_LEVEL before calling, so the old level name comes from
		// getManualLevelName.
		String oldLevel = SBTConstants.MANUAL_LEVEL ? SBTConstants.getLevelName(oldLimit,
				data.getString("SubscriptionLevel", "").contains("Credits")) : SBTConstants.getManualLevelName(oldLimit);
		String newLevel = SBTConstants.getLevelName(newLimit, data.getString("SubscriptionLevel", "").contains("Credits"));

		Intent msgIntent = new Intent(this, LicenseService.class);
		msgIntent.putExtra("FullName", fullname);
		msgIntent.putExtra("PhoneNumber", phone);
		msgIntent.putExtra("Email", email);
		msgIntent.putExtra("PriorLevel", oldLevel);
		msgIntent.putExtra("NewLevel", newLevel);

		startService(msgIntent);
	}

	/**
	 * The only place billing is created; setup results arrive through this listener, and the
	 * inventory starts the license flow.
	 */
	private void billingSetup() {
		billing = new GoogleBilling(this);
		billing.Base64Key(SBTConstants.getBillingKey());
		billing.setBillingListener(new BillingListener() {
			@Override
			public void onBillingError(String message) {
				// A canceled purchase is reported by text with the SKU and user name, and only the
				// progress dialogs are closed.
				if (message.contains("canceled")) {
					String userName = data.getString("WordPressUserName");
					String msg = "Failed purchase\n\nSKU: " + purchaseSku + "\n\nUsername: " + userName;
					sendTextToLicNumber(msg);
					askForWebPurchase();
					return;
				}
				// On a signature failure the stored limit is applied first, then the error dialog
				// is shown as for any other message.
				if (message.contains("Purchase signature verification failed")) {
					int limit = data.getInt("TextLimit", 0);
					int bonus = data.getInt("BonusTexts", 0);
					int totalBonus = data.getInt("TotalBonusTexts", 0);
					setSavedPurchasedLevelAndShow(limit, bonus, totalBonus);
				}
				if (NetworkUtil.isConnected(LicenseScreen.this)) {
					complain(message, true);
				} else {
					complain(message, true);
				}
			}

			@Override
			public void onPurchaseFinished(Purchase purchase) {
				purchaseFinished(purchase);
			}

			@Override
			public void onInventoryResult(Inventory inventory) {
                inventoryResult(inventory);
			}
		});
		billing.SetupBilling();
	}

	// endregion
	private class GoogleUpdate implements Runnable {
		/**
		 * Plan index, bonus and lifetime bonus from the inventory, replayed once registration can
		 * continue.
		 */
		private final int level;
		private final int bns;
		private final int tbn;

		public GoogleUpdate(int purchaseLevelIndex, int bonus, int totalGiven) {
            level = purchaseLevelIndex;
			bns = bonus;
			tbn = totalGiven;
		}

		public int getLevel() {
            // Returns the text count for the stored index; showVerifyConfirm compares it with the
            // server limit.
            return SBTConstants.LIMITS[level];
        }

		@Override
		public void run() {
			// Register with google server
			new GCMRegistration(LicenseScreen.this, new GCMRegistration.RegistrationReceived() {
				@Override
				public void gotRegistration(String reg, boolean regStarted) {
					int sntCount = 0;
					long startOfDay = 0L;
					sntCount = data.getInt("OneTimeCountForTheDay");
					startOfDay = data.getLong("StartOfDayMark");
					// A started registration, or a flow already in SETUP, goes to
					// checkGCMThenSaveAndStart with this level for both limits. Otherwise the
					// token is registered and the restore dialog follows.
					if (regStarted) {
						String level1 = SBTConstants.getLevelName(level, data.getString("SubscriptionLevel", "").contains("Credits"));
						checkGCMThenSaveAndStart(level1, level, level, String.valueOf(sntCount),
								String.valueOf(startOfDay), false);
					} else {
						if (currentState == SETUP) {
							String level1 = SBTConstants.getLevelName(level, data.getString("SubscriptionLevel", "").contains("Credits"));
							checkGCMThenSaveAndStart(level1, level, level, String.valueOf(sntCount),
									String.valueOf(startOfDay), false);
						} else {
                            updateGCMServerRegShowAddContacts(reg);
                        }
					}
				}
				@Override
				public void failedRegistration(String error) {
					post(new Runnable() {
						@Override
						public void run() {
							// When registration fails, a new buyer gets the restore choice and an
							// existing one starts with the inventory values.
							if (newUserPurchase) {
                                showRestoreOrContactsDialog();
                            } else {
                                startup(level, bns, tbn);
                            }
						}
					});
				}
			});
		}
	}

	public interface OkClick {
		/**
		 * Callback signature carrying login values for a listener to receive.
		 */
		void okClicked(String wpUserName, String wpUserKey, String email, String addressId);
	}

	public void responderTime() {
		SharedPreferences sp = getSharedPreferences("AB_Prefs", Context.MODE_PRIVATE);
		/* responder time */
		boolean isResActive = sp.getBoolean(getString(R.string.key_is_res_active), false);

		// When active, the send buffer is hours plus minutes in milliseconds; the defaults of 1 h
		// and 0 min give 3,600,000, and 2 h 30 min gives 9,000,000.
		if (isResActive) {

			int resHr = sp.getInt(getString(R.string.key_res_hours), 1);
			int resMin = sp.getInt(getString(R.string.key_res_minuts), 0);

			long minutes = TimeUnit.MINUTES.toMillis(resMin);
			long hours = TimeUnit.HOURS.toMillis(resHr);

			SBTConstants.SEND_BUFFER = hours + minutes;

		}
	}

	private void checkCountryAndNotify() {
		// Runs once: the flag is set only after a reply, or at once for dial code "1", so a failed
		// post is retried on a later launch.
		final boolean check = data.getBoolean("HAS_CHECK_COUNTRY", false);
		if (check) {
			return;
		}

		new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... params) {
				// The first argument is the country code and the second the stripped dial code. An
				// empty dial code and any dial code other than "1" post to different report
				// endpoints.
				if (params == null || params.length != 2) {
					return null;
				}
				final String name = params[0];
				String code = params[1];

				String content = "Country Code: " + code + ", Country :" + name;
				if(code.length()==0){
					final byte[] key = APIUtil.generateAESKey();
					final EncWeb web = new EncWeb(LicenseScreen.this);
					web.Url("https://mobile.backend.example/non_us_email_secure");
					web.SSL(true);
					web.addHeader("api_key", "API_KEY_PLACEHOLDER");
					web.addHeader("PostType", "JsonEncoded");
					web.setAESKey(key);
					JSONObject json = new JSONObject();
					try {
						json.put("email_body", content);
						json.put("email_subject", "New register outside US and CA");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					web.PostBytes(EncUtil.getEncodedJSON(LicenseScreen.this, key, json), new AltWeb.ResponseListener() {

						@Override
						public void GotError(String type, String desc) {
						}

						@Override
						public void Response(String response) {
							data.getPrefs().StoreBoolean("HAS_CHECK_COUNTRY", true);

						}

					}, false);
				} else if (!"1".equals(code)) {
					final byte[] key = APIUtil.generateAESKey();
					final EncWeb web = new EncWeb(LicenseScreen.this);
					web.Url("https://mobile.backend.example/send_email_secure");
					web.SSL(true);
					web.addHeader("api_key", "API_KEY_PLACEHOLDER");
					web.addHeader("PostType", "JsonEncoded");
					web.setAESKey(key);
					JSONObject json = new JSONObject();
					try {
						json.put("email_body", content);
						json.put("email_subject", "New register outside US and CA");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					web.PostBytes(EncUtil.getEncodedJSON(LicenseScreen.this, key, json), new AltWeb.ResponseListener() {

						@Override
						public void GotError(String type, String desc) {

						}

						@Override
						public void Response(String response) {
							data.getPrefs().StoreBoolean("HAS_CHECK_COUNTRY", true);
						}
					}, false);
				}else {
					data.getPrefs().StoreBoolean("HAS_CHECK_COUNTRY", true);
				}
				return null;
			}

		}.execute(Util.getCountryCode(this), Util.stripNumber(Util.getOptCountryDialCode(this, "")));

	}

	/**
	 * These overrides are empty, so alarms, service messages, binding changes and web sync
	 * completion have no effect on this screen.
	 */
	@Override
	public void onAlarm(int alarmId, String tag) {

	}

	@Override
	public void receivedMsgFromBTService(String msg) {

	}

	@Override
	public void serviceBound() {

	}

	@Override
	public void serviceUnBound() {

	}

	@Override
	public void onSyncFromWebFinished() {

	}

	/**
	 * Shortens a URL off the UI thread. The reply is kept in a field because doInBackground
	 * returns null.
	 */
	public class URLShort extends AsyncTask<String, String, String> {

		String response;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Replaces the shared waitDialog with a non-cancelable one for the request.
			waitDialog = new BizProgressDialog(LicenseScreen.this);
			waitDialog.setMessage("Shortening url...");
			waitDialog.setCancelable(false);
			try {
				waitDialog.show();
			} catch (WindowManager.BadTokenException e) {
			}
		}

		@Override
		protected String doInBackground(String... params) {
			final URLShortener jsonParser = new URLShortener();

			Log.e("urlsshort", params[1]);
			response = jsonParser.getJSONFromUrl(params[0], params[1]);

			return null;

		}

		@Override
		protected void onPostExecute(String file_url) {
			super.onPostExecute(file_url);
			waitDialog.dismiss();
			if (response != null) {
				try {
					// The short link is read from "id". A missing "longUrl", a parse failure or a
					// null reply throws or skips, and messaging does not start.
					JSONObject json = new JSONObject(response);
					String id = json.getString("id");
					json.getString("longUrl");

					startMessaging(id);

				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}

		}

	}

}
