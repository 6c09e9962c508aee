// Stand-in for Google Play Billing (billingclient): no Play Store here; a client of the store
// stand-in (PlayStore). It connects at once, lists the catalogue, reports the owned purchases (none
// unless a test adds one) and answers every billing flow as cancelled unless a test pays it.
// Answers come on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import standin.MainLooper;

public class BillingClient {
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        MainLooper.post(() -> stateListener.onBillingSetupFinished(ok()));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = PlayStore.purchases(params.productType);
        MainLooper.post(() -> responseListener.onQueryPurchasesResponse(ok(), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            ProductDetails product = PlayStore.product(p.productId);
            if (product != null && product.getProductType().equals(p.productType)) found.add(product);
        }
        MainLooper.post(() -> responseListener.onProductDetailsResponse(ok(), found));
    }

    /**
     * Opens the flow (OK). Its answer goes to the PurchasesUpdatedListener: USER_CANCELED, or OK with
     * the purchase when a test paid it.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase bought = PlayStore.flow(params.productDetailsParamsList.get(0).productDetails.getProductId());
        if (listener != null) {
            MainLooper.post(() -> {
                if (bought == null) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                } else {
                    listener.onPurchasesUpdated(ok(), Collections.singletonList(bought));
                }
            });
        }
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        int code = PlayStore.acknowledge(params.purchaseToken) ? BillingResponseCode.OK
                : BillingResponseCode.ITEM_NOT_OWNED;
        MainLooper.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {}
    }
}
