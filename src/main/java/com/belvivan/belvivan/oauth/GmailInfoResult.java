package com.belvivan.belvivan.oauth;

/**
 * Needed for successes: a result that only implements AuthResult gets failures but never the name.
 */
public interface GmailInfoResult extends AuthResult
{
	public void onInfoSuccess(String email, String firstName, String lastName);
}
