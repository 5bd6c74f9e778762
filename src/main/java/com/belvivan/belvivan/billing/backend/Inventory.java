package com.belvivan.belvivan.billing.backend;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases owned at the time of an inventory query, by SKU. Each query gives a new
 * inventory, so consuming a purchase later does not change one already handed out.
 */
public class Inventory {

    private final Map<String, Purchase> mPurchaseMap;

    Inventory(Map<String, Purchase> purchases) {
        mPurchaseMap = new HashMap<String, Purchase>(purchases);
    }

    /**
     * Null when the SKU is not owned.
     */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /**
     * Always null: product details come from the Play billing service, which is not available
     * here (see IabHelper).
     */
    public String getSkuDetails(String sku) {
        return null;
    }
}
