// Stand-in for Google Play Billing (billingclient): no Play Store here; the answer of a billing
// flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
