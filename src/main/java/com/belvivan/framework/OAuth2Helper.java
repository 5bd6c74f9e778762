package com.belvivan.framework;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

/**
 * Gets a fresh Google auth token for the first Google account on the device.
 */
public class OAuth2Helper {

	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	/**
	 * Any cached token is cleared and a new one fetched, so an expired token is never returned.
	 * Returns null when there is no Google account or the token cannot be had.
	 */
	public String getRefreshedAuthToken(Context context, String scope) {
		try {
			Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
			if (accounts.length == 0) {
				return null;
			}
			String token = GoogleAuthUtil.getToken(context, accounts[0].name, scope);
			GoogleAuthUtil.clearToken(context, token);
			return GoogleAuthUtil.getToken(context, accounts[0].name, scope);
		} catch (Exception e) {
			// Also covers a SecurityException when the accounts may not be read.
			e.printStackTrace();
			return null;
		}
	}
}
