// Stand-in for Google Play Billing (billingclient): no Play Store here; the store's side of it: the
// listing (catalogue.json, this package's resource) and the purchases the user owns. The user owns
// none and every billing flow is cancelled: only test code in this package can add a purchase or
// pay a flow, through the package-private hooks below.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class PlayStore {
    private static final String CATALOGUE = "/com/android/billingclient/api/catalogue.json";

    private static Map<String, ProductDetails> catalogue;
    private static final List<Purchase> purchases = new ArrayList<>();
    private static boolean payNextFlow;

    private PlayStore() {}

    /** The listed product, or null. */
    static synchronized ProductDetails product(String productId) {
        if (catalogue == null) catalogue = load();
        return catalogue.get(productId);
    }

    /** Snapshots of the owned purchases of the product type. */
    static synchronized List<Purchase> purchases(String productType) {
        List<Purchase> out = new ArrayList<>();
        for (Purchase p : purchases) {
            ProductDetails product = product(p.getProducts().get(0));
            if (product != null && product.getProductType().equals(productType)) out.add(p.copy());
        }
        return out;
    }

    /** Acknowledges the owned purchase; false when no purchase has the token. */
    static synchronized boolean acknowledge(String purchaseToken) {
        for (Purchase p : purchases) {
            if (p.getPurchaseToken().equals(purchaseToken)) {
                p.acknowledged = true;
                return true;
            }
        }
        return false;
    }

    /** The answer to a billing flow for the product: the new purchase when the flow is paid, else null. */
    static synchronized Purchase flow(String productId) {
        if (!payNextFlow) return null;
        payNextFlow = false;
        return addPurchase(productId, false);
    }

    // ---- test hooks ----

    /** The user owns a purchase (state PURCHASED) of the product. */
    static synchronized Purchase addPurchase(String productId, boolean acknowledged) {
        Purchase p = new Purchase(productId, UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED,
                acknowledged);
        purchases.add(p);
        return p.copy();
    }

    /** The user pays the next billing flow: its product is bought (unacknowledged) and reported OK. */
    static synchronized void payNextFlow() {
        payNextFlow = true;
    }

    /** No purchases, no paid flow (between tests). */
    static synchronized void reset() {
        purchases.clear();
        payNextFlow = false;
    }

    private static Map<String, ProductDetails> load() {
        Map<String, ProductDetails> out = new LinkedHashMap<>();
        try (InputStream in = PlayStore.class.getResourceAsStream(CATALOGUE)) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONArray products = new JSONObject(json).getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                String productId = product.getString("productId");
                List<ProductDetails.SubscriptionOfferDetails> offers = new ArrayList<>();
                JSONArray plans = product.getJSONArray("basePlans");
                for (int j = 0; j < plans.length(); j++) {
                    JSONObject plan = plans.getJSONObject(j);
                    List<ProductDetails.PricingPhase> phases = new ArrayList<>();
                    phases.add(new ProductDetails.PricingPhase(plan.getLong("priceAmountMicros"),
                            plan.getString("priceCurrencyCode"), plan.getString("billingPeriod")));
                    String basePlanId = plan.getString("basePlanId");
                    offers.add(new ProductDetails.SubscriptionOfferDetails(basePlanId, productId + ":" + basePlanId,
                            new ProductDetails.PricingPhases(phases)));
                }
                out.put(productId, new ProductDetails(productId, product.getString("productType"), offers));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("billing catalogue", e);
        }
        return out;
    }
}
