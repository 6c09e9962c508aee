// Stand-in for Google Play Billing (billingclient): no Play Store here; a purchase the user owns
// (see PlayStore).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String productId;
    private final String purchaseToken;
    private final int purchaseState;
    boolean acknowledged;

    Purchase(String productId, String purchaseToken, int purchaseState, boolean acknowledged) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    Purchase copy() {
        return new Purchase(productId, purchaseToken, purchaseState, acknowledged);
    }

    public List<String> getProducts() { return Collections.singletonList(productId); }

    public int getPurchaseState() { return purchaseState; }

    public boolean isAcknowledged() { return acknowledged; }

    public String getPurchaseToken() { return purchaseToken; }

    @Override
    public String toString() {
        return "Purchase{product=" + productId + ", state=" + purchaseState + ", acknowledged=" + acknowledged
                + ", token=" + purchaseToken + "}";
    }

    public static final class PurchaseState {
        /**
         * Only PURCHASED is defined in this stub, while the library also has UNSPECIFIED_STATE (0)
         * and PENDING (2).
         */
        public static final int PURCHASED = 1;

        private PurchaseState() {}
    }
}
