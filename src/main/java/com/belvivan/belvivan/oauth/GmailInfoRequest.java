package com.belvivan.belvivan.oauth;

import android.accounts.Account;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;

import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.AltWeb;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks a Google account, then gets a profile-scoped token on a background thread. It then reads
 * the given and family name from the userinfo endpoint.
 */
public class GmailInfoRequest extends AuthRequest
{
	public static final String INFO_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
	public static final String INFO_URL = "https://www.googleapis.com/oauth2/v1/userinfo?access_token=";
	public static final String INFO_TOKEN = "_info_tkn";

	private static final String KEY_FIRST_NAME = "given_name";
	private static final String KEY_LAST_NAME = "family_name";

	/**
	 * Each failure path reports its own code to oauthFail, so keep these values distinct.
	 */
	public static final int EMAIL_NOT_PICKED = 0;
	public static final int CANCELED_ERROR_RECOVER = 1;
	public static final int OAUTH_GOOGLE_AUTH_EX = 2;
	public static final int OAUTH_IO_EX = 3;
	public static final int GET_NAME_JSON_EX = 4;
	public static final int GET_NAME_CONN_EX = 5;
	public static final int OAUTH_GEN_EX = 6;

	/**
	 * These must not clash with other request codes in the host activity, because OAuthHelper
	 * hands every activity result to every pending request.
	 */
	public static final int PICK_ACCT_REQ = 873;
	public static final int RECOVER_INFO_ERROR_REQ = 937;
	private Account currentAccount;

	public GmailInfoRequest(Activity context, AuthResult result)
	{
		super(context, result);
	}

	/**
	 * getToken is a blocking network call, so it runs in an AsyncTask. Each call starts a new
	 * task.
	 */
	public void execute()
	{
		AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... voids)
			{
				requestInfoAuth();
				return null;
			}
		};
		t.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Receives every forwarded activity result. Codes other than these two are ignored.
		if (requestCode == PICK_ACCT_REQ)
		{
			if (resultCode == Activity.RESULT_OK) //select email account from the phone
			{
				// "authAccount" is the extra in which the account picker returns the chosen
				// account name.
				String accName = data.getStringExtra("authAccount");
				currentAccount = new Account(accName, "com.google");
				// currentAccount is now set, so the token request can run.
				execute();
			}
			else
				postFailure(EMAIL_NOT_PICKED, null);
		}
		else if (requestCode == RECOVER_INFO_ERROR_REQ)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// The user resolved the error, so the token request is retried with the same
				// account.
				execute();
			}
			else
				postFailure(CANCELED_ERROR_RECOVER, null);

		}
	}

	private void requestInfoAuth()
	{
		String token;
		try
		{
			// Precondition: currentAccount was set from the picker result. It is null before that.
			token = GoogleAuthUtil.getToken(getActivity(), currentAccount.name, INFO_SCOPE);
			getName(token);
		}
		catch (UserRecoverableAuthException userAuthEx)
		{
			// A Play Services problem shows a resolution dialog, and other recoverable errors
			// launch the exception's intent. Both report back as RECOVER_INFO_ERROR_REQ, which
			// triggers a retry.
			if (userAuthEx instanceof GooglePlayServicesAvailabilityException)
			{
				final int statusCode = ((GooglePlayServicesAvailabilityException) userAuthEx).getConnectionStatusCode();
				// The dialog is shown on the main thread. A RuntimeException while showing it is
				// reported as OAUTH_GEN_EX.
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							GooglePlayServicesUtil.getErrorDialog(statusCode, getActivity(), RECOVER_INFO_ERROR_REQ).show();
						}
						catch (RuntimeException re)
						{
							postFailure(OAUTH_GEN_EX, "Unknown Error: " + re.getMessage());
						}
					}
				});
				return;
			}
			Intent intent = userAuthEx.getIntent();
			getActivity().startActivityForResult(intent, RECOVER_INFO_ERROR_REQ);
		}
		catch (GoogleAuthException e)
		{
			e.printStackTrace();
			postFailure(OAUTH_GOOGLE_AUTH_EX, "Google Auth Exception: " + e.getMessage());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			postFailure(OAUTH_IO_EX,"IOException: " + e.getMessage());
		}
	}

	public void getName(String authtoken)
	{
		AltWeb web = new AltWeb(getActivity());
		web.Url(INFO_URL + authtoken);
		web.SSL(true);
		web.Get(new AltWeb.GotTextListener()
		{
			@Override
			public void GotText(String s)
			{
				try
				{
					JSONObject object = new JSONObject(s);
					// getString throws JSONException if either name key is missing, which is
					// reported as GET_NAME_JSON_EX.
					postInfoSuccess(currentAccount.name, object.getString(KEY_FIRST_NAME), object.getString(KEY_LAST_NAME));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					postFailure(GET_NAME_JSON_EX, e.getMessage());
				}
			}

			@Override
			public void GotError(String s, String s1)
			{
				postFailure(GET_NAME_CONN_EX, s + "\n" + s1);
			}
		}, false);
	}

	/**
	 * Success is delivered only when the result also implements GmailInfoResult. Otherwise it is
	 * dropped without notice.
	 */
	private void postInfoSuccess(String email, String firstName, String lastName) {
		setComplete();
		if (getResult() != null && getResult() instanceof GmailInfoResult) {
			//check if result and it is the results type this request uses
			((GmailInfoResult)getResult()).onInfoSuccess(email, firstName, lastName);
		}
	}

	/**
	 * Start oauth process
	 */
	@Override
	public void performRequest()
	{
		// Get an account selection intent
		Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
				false, null, null, null, null);
		// ActivityNotFoundException means nothing can handle the picker intent. The user is
		// offered an email to support instead.
		try
		{
			getActivity().startActivityForResult(googlePicker, PICK_ACCT_REQ);
		}
		catch (ActivityNotFoundException anf)
		{
			//needs google account to process with google
			showNeedGoogleMail();
		}
	}

	/**
	 * Dialog with Email and Skip buttons. Skip does nothing.
	 */
	private void showNeedGoogleMail()
	{
		BizNote note = new BizNote(getActivity());
		String[] buttons = new String[]{"Email", "Skip"};
		String text = "Currently, we only support google email accounts. You do not appear to have the appropriate Google Play Services on your device. "
				+ "Please send us an email, and let us know what email provider you use.";
		BizNote.NoteButtonListener bl = new BizNote.NoteButtonListener()
		{
			@Override
			public void buttonClicked(String s)
			{
				// Must match the label in the buttons array exactly.
				if (s.equals("Email"))
				{
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					String[] recipients = new String[]{"support@company.example"};
					sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Need Non-Google Mail Support");
					sendIntent.putExtra(Intent.EXTRA_TEXT, "Please add support for <enter email provider here>.");
					getActivity().startActivity(Intent.createChooser(sendIntent, "Send Email"));
				}
			}
		};
		note.ShowDialog(text, "No Google Mail!", bl, buttons);
	}
}
