package com.belvivan.belvivan.billing.backend;

/**
 * A purchase as the billing service reports it. A purchase state of 0 means purchased.
 */
public class Purchase {

    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;
    private final int mPurchaseState;
    private final long mPurchaseTime;

    public Purchase(String sku, String token, String developerPayload, int purchaseState, long purchaseTime) {
        mSku = sku;
        mToken = token;
        mDeveloperPayload = developerPayload;
        mPurchaseState = purchaseState;
        mPurchaseTime = purchaseTime;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }
}
