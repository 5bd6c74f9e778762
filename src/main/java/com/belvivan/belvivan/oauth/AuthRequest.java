package com.belvivan.belvivan.oauth;

import android.app.Activity;
import android.content.Intent;

/**
 * Base class for one OAuth flow run through OAuthHelper. A subclass calls setComplete when
 * finished so the helper drops it.
 */
public abstract class AuthRequest
{
	private boolean complete = false;

	private final Activity context;
	private final AuthResult result;
	private OAuthHelper helper;

	public AuthRequest(Activity context, AuthResult result)
	{
		this.context = context;
		this.result = result;
	}

	protected void setHelper(OAuthHelper helper)
	{
		this.helper = helper;
	}

	protected Activity getActivity()
	{
		return context;
	}

	protected AuthResult getResult()
	{
		return result;
	}

	protected OAuthHelper getHelper() { return helper; }

	protected void setComplete()
	{
		this.complete = true;
		// helper stays null until OAuthHelper.sendOAuthRequest sets it, so calling this before
		// then throws.
		helper.checkAndRemoveCompletedRequests();
	}

	public boolean isComplete()
	{
		return complete;
	}

	/**
	 * Ends the request. With a null result, failures are dropped without notice.
	 */
	public void postFailure(int errorCode, String msg)
	{
		setComplete();
		if (result != null) {
			result.oauthFail(errorCode, msg);
		}
	}

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void performRequest();

}
