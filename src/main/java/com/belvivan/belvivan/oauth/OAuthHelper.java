package com.belvivan.belvivan.oauth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Keeps pending requests and forwards each activity result to all of them. Each request filters by
 * its own request codes.
 */
public class OAuthHelper
{
	private Set<AuthRequest> requests;

	public OAuthHelper()
	{
		requests = new HashSet<>();
	}

	public void sendOAuthRequest(AuthRequest request)
	{
		request.setHelper(this);
		requests.add(request);
		request.performRequest();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requests != null)
		{
			// A copy, as a request that ends here is removed from the set.
			for (AuthRequest r : new ArrayList<>(requests))
			{
				r.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	protected void checkAndRemoveCompletedRequests()
	{
		// Removing through the iterator avoids ConcurrentModificationException while scanning the
		// set.
		Iterator<AuthRequest> it = requests.iterator();
		while (it.hasNext() )
		{
			AuthRequest request = it.next();
			if (request.isComplete())
				it.remove();
		}
	}

}
