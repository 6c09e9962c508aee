// Stand-in for Google Play Billing (billingclient): no Play Store here; the answer of a purchases
// query.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
