package com.belvivan.belvivan.oauth;

/**
 * Callback for a failed OAuth request. errorCode is one of the request's constants, and msg may be
 * null.
 */
public interface AuthResult
{
	public void oauthFail(int errorCode, String msg);
}
