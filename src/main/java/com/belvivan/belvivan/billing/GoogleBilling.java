package com.belvivan.belvivan.billing;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.belvivan.belvivan.billing.backend.IabHelper;
import com.belvivan.belvivan.billing.backend.IabResult;
import com.belvivan.belvivan.billing.backend.Inventory;
import com.belvivan.belvivan.billing.backend.Purchase;
import com.belvivan.framework.BTForm;
import com.belvivan.framework.IActivityLifeCycleListener;

/**
 * Base64Key must be called before PurchaseItem, VerboseDebug or SetupBilling, since these throw
 * GoogleBillingException while no helper exists.
 */
public class GoogleBilling implements IActivityLifeCycleListener{
	
	// Tag for the class
	private static final String TAG = "GoogleBillingComponent";
	/** .payload */
	private static final String PAY = ".payload";
	/** IAB returned null purchaseData or dataSignature */
	private static final String NULL_DATA_ERROR = "IAB returned null purchaseData or dataSignature";
	/** The default back result code for the activity **/
	private int requestCode = 99;
	/** Payload for transaction **/
	private String payload;
	/** Base 64 public key of the app **/
	private String base64Key;
	/** Temp SKU string, used to requery the inventory if the purchase returned null data **/
	private String tmpSku = null;
	/** Private reference of the appliction context **/
	private final BTForm context;
	/** IAB helper **/
	private IabHelper helper;
	/** Inventory listener, for queries to google play **/
	private InventoryListener gotInventoryListener = new InventoryListener();
	/** For when a purchase finishes, to notify the app that it is finished **/
	private PurchaseFinishedListener purchaseFinsihedListener = new PurchaseFinishedListener();
	/** Billing listener for notifying the app of current billing events **/
	private BillingListener bListener;
	
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";
	/** Purchase Resut Codes **/
	public static final int PURCHASED = 0;
	public static final int CANCELLED = 1;
	public static final int REFUNDED = 2;
	
	/** 
	 * Initialization of this class. Will set what activity to use 
	 * as well the linkage to the activity lifecycle listener.
	 * **/
	public GoogleBilling(BTForm bt) {
		// Register this class as a life cycle listener
		context = bt;
		context.registerLifeCycleListener(this);
		// The default payload is the package name plus ".payload", so "com.example" gives
		// "com.example.payload".
		payload = context.getPackageName() + PAY;
	}
	
	public void setBillingListener(BillingListener b){
		bListener = b;
	}
	
	/**
	 * Set a different payload from the normal package name.
	 */
	public void Payload(String p){
		payload = p;
	}
	
	public String Payload(){
		return payload;
	}
	
	/**
	 * Purchase an item, handles extraData as well.
	 * @param sku
	 * @param extraData
	 */
	public void PurchaseItem(String sku, String extraData){
		// First check to make sure base 64 key has been set.
		if(helper == null)throw new GoogleBillingException("Base64 key not set yet!");
		// Remembered so that a purchase failing with null data can requery the inventory and still
		// report this sku.
		tmpSku = sku;
		// Clears any async operation the helper still marks as running, so the new flow can start.
		helper.flagEndAsync();
		// Every purchase goes through the subscription flow, even for in-app items. In IabHelper,
		// extraData becomes the developer payload, so verifyPayload only passes if extraData
		// contains Payload().
		helper.launchSubscriptionPurchaseFlow(context, sku, requestCode, purchaseFinsihedListener, extraData);
	}
	
	public void CheckStatus(){
		helper.CheckStatus();
	}
	
	/**
	 * Verification of the payload after purchasing.
	 * @param p Purchase type
	 * @return true if the correct payload
	 */
	public boolean verifyPayload(Purchase p){
		// This is a substring match, not equality. Payload "com.x.payload" matches developer
		// payload "user42:com.x.payload".
		return p.getDeveloperPayload().contains(payload);
	}
	
	/**
	 * Same as CheckStatus, asks the helper for its status.
	 */
	public void getStatus(){
		helper.CheckStatus();
	}
	
	/**
	 * Set the base 64 key for security between connection with the google apis.
	 * @param key
	 */
	public void Base64Key(String key){
		base64Key = key;
		// A new helper is built on every call, so SetupBilling has to run again after each key
		// change.
		helper = new IabHelper(context, base64Key);
	}
	
	public String Base64Key(){
		return base64Key;
	}
	
	/**
	 * Enable Verbose Debug Logging
	 * @param enable
	 */
	public void VerboseDebug(boolean enable){
		// First check to make sure base 64 key has been set.
		if(helper == null)throw new GoogleBillingException("Base64 key not set yet!");
		helper.enableDebugLogging(enable, TAG);
	}
	
	public IabHelper getHelper(){
		return helper;
	}
	
	public void queryInventory(){
		// Clears any async operation left running before the query starts.
		helper.flagEndAsync();
		helper.queryInventoryAsync(gotInventoryListener);
	}
	
	/**
	 * Used only after a purchase returned null data. Its result goes to onPurchaseFinished, not
	 * onInventoryResult.
	 */
	private void requeryInventory(){
		helper.queryInventoryAsync(new InventoryListener2());
	}
	
	/**
	 * Sets up the communication with google play, must be called after you set the
	 * public key.
	 */
	public void SetupBilling(){
		// First check to make sure base 64 key has been set.
		if(helper == null)throw new GoogleBillingException("Base64 key not set yet!");
		// Setup finishes asynchronously. On success the inventory is queried at once, so
		// onInventoryResult follows without calling queryInventory.
		helper.startSetup(new SetupFinishedListener());
	}
	
	/***
	 * Passes activity results on to the helper.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No helper until the base 64 key is set
		if(helper == null)return;
		// The helper decides from requestCode whether this result belongs to its purchase flow.
		helper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {}

	@Override
	public void onResume() {}

	@Override
	public void onPause() {}

	@Override
	public void onStop() {}

	/**
	 * Disposes the helper when the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		// No helper until the base 64 key is set
		if(helper == null)return;
		// The helper field keeps its reference after disposal.
		helper.dispose();
	}

	@Override
	public void onInitialize() {}

	@Override
	public void onCreate(Bundle arg0) {}
	
	@Override
	public void onNewIntent(Intent intent){}
	
	/**
	 * To override what to do when the configuration changes
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {}
	
	/**
	 * Updates the application when a purchase is finished. 
	 */
	private class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// A failure counts as the null-data case only when the result text contains
			// NULL_DATA_ERROR. That failure is never passed to onBillingError, and a requery
			// follows instead.
			if(result.isFailure()){
				// Null purchase data: requery the inventory for the purchased sku
				if(result.toString().contains(NULL_DATA_ERROR) && tmpSku != null)requeryInventory();
				else if(bListener != null)bListener.onBillingError("Error purchasing. Error: " + result.toString());
			} // If it was successful, notify the listener and hand them the purchase
			else if(bListener != null)bListener.onPurchaseFinished(purchase);
		}		
	}
	
	/**
	 * Class to requery the inventory of the device and report the purchase
	 * of the temp SKU.
	 */
	private class InventoryListener2 implements IabHelper.QueryInventoryFinishedListener {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// On failure tmpSku stays set and the error goes to onBillingError.
			if(result.isFailure()){
				// Handle failure
				if(bListener != null)bListener.onBillingError("Failure querying inventory. Error: " + result.toString());
			} else {
				// Notify the listener
				if(bListener != null && inventory != null)bListener.onPurchaseFinished(inventory.getPurchase(tmpSku));
				// Set tmp sku back to null
				tmpSku = null;
			}
		}
		
	}
	
	/***
	 * Used for querying for purchases in the app
	 */
	private class InventoryListener implements IabHelper.QueryInventoryFinishedListener{

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// A successful result with a null inventory reports nothing.
			if(result.isFailure()){
				// Handle failure
				if(bListener != null)bListener.onBillingError("Failure querying inventory. Error: " + result.toString());
			} else {
				// Notify the listener
				if(bListener != null && inventory != null)bListener.onInventoryResult(inventory);
			}
		}
	}
	
	/**
	 * Sent upon finishing the setup with google play, reports errors
	 * or goes on to query the inventory.
	 */
	private class SetupFinishedListener implements IabHelper.OnIabSetupFinishedListener{

		@Override
		public void onIabSetupFinished(IabResult result) {
			// Handle failure
			if(!result.isSuccess()){
				if(bListener != null)bListener.onBillingError("Problem setting up in-app billing. Error: " + result);
			} else {
				// Proceed and retrieve the inventory
				helper.queryInventoryAsync(gotInventoryListener);
			}
		}
		
	}
	
	/**
	 * Simplified exception class.
	 */
	private class GoogleBillingException extends RuntimeException {

		/** Serial version UID **/
		private static final long serialVersionUID = -6899938259178520093L;
		
		// Constructor
		public GoogleBillingException(String message){
			super(message);
		}
		
	}
}
