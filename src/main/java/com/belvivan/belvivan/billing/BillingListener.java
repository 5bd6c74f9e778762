/*
 * Callback interface for reporting completed purchases, billing error messages and inventory query
 * results back to the app.
 */
package com.belvivan.belvivan.billing;

import com.belvivan.belvivan.billing.backend.Inventory;
import com.belvivan.belvivan.billing.backend.Purchase;

public interface BillingListener {
	void onPurchaseFinished(Purchase p);
	/**
	 * Receives a prefixed text message describing the failure rather than an exception object.
	 */
	void onBillingError(String error);
	void onInventoryResult(Inventory i);
}
