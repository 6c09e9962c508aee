// Stand-in for Google Play Billing (billingclient): no Play Store here; the answer of an
// acknowledgement.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
