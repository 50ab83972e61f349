// Stand-in for the store's side of com.android.vending.billing.IInAppBillingService (the store
// app, absent on this machine). It answers "unpaid": billing is unavailable, nothing is owned,
// nothing can be bought or consumed. It never grants a purchase.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public final class UnpaidBillingStore extends IInAppBillingService.Stub {
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_BILLING_UNAVAILABLE;
    }

    /**
     * No details list: the store offers nothing.
     */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        final Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, RESULT_BILLING_UNAVAILABLE);
        return result;
    }

    /**
     * No buy intent: nothing can be bought.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        final Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, RESULT_BILLING_UNAVAILABLE);
        return result;
    }

    /**
     * An answer with empty lists and no continuation token: nothing is owned.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        final Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }
}
