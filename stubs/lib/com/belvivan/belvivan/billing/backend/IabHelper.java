/*
 * Stand-in for the Google Play billing service, which cannot run here: there is no Play Store
 * to bind to or to show a purchase screen. It answers as for an account that has paid nothing:
 * setup succeeds, the inventory holds no purchase, and a purchase flow ends as cancelled, without
 * a purchase. Only a test's own call (addTestPurchase) puts a purchase in the inventory; a
 * purchase flow for that SKU then returns it. Answers come on the main thread, as the service's
 * do.
 */
package com.belvivan.belvivan.billing.backend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Owned purchases by SKU, shared by every helper like the account's purchases.
     */
    private static final Map<String, Purchase> sPurchases = new HashMap<String, Purchase>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSetupDone;
    private boolean mDisposed;
    private boolean mDebugLog;
    private String mDebugTag = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The key would verify the service's signatures; nothing is signed here.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /**
     * For tests only: makes the account own the purchase.
     */
    public static void addTestPurchase(Purchase purchase) {
        sPurchases.put(purchase.getSku(), purchase);
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    public void CheckStatus() {
        if (mDebugLog) {
            Log.d(mDebugTag, "Billing setup done: " + mSetupDone + ", disposed: " + mDisposed);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory(sPurchases);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               final OnIabPurchaseFinishedListener listener, String extraData) {
        final Purchase purchase = sPurchases.get(sku);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchase != null) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
                }
            }
        });
    }

    /**
     * No purchase screen is ever started, so no result is the helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        sPurchases.remove(purchase.getSku());
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
                }
            });
        }
    }

    /**
     * Nothing is running asynchronously beyond the posted answers, so there is nothing to end.
     */
    public void flagEndAsync() {
    }

    public void dispose() {
        mDisposed = true;
        mSetupDone = false;
    }
}
