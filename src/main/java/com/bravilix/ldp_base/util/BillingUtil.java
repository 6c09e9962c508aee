/*
 * Tracks whether the user holds the subscription and gates paid actions on that status. Building
 * an instance creates a Play Billing client, connects at once and queries subscription purchases.
 * The result is stored in shared preferences as the member flag and passed to a MembershipHandler.
 * The static helpers read that flag, a stored credit count and per-gender payment flags, so
 * runOnPaid can decide without a live billing connection. When none of these allows the action,
 * subscriptionPrompt offers subscribing, a rewarded ad or the rules screen.
 */
package com.bravilix.ldp_base.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.membership.RulesActivity;
import com.bravilix.ldp_base.membership.SubscriptionActivity;
import com.bravilix.ldp_base.nodejscomm.ServerAPI;
import com.bravilix.ldp_base.objects.RewardedAdObject;

import java.util.List;

public class BillingUtil {
    // This is an app specific tag. Used to log
    private static final String TAG = "BillingUtil.java";
    private Context context;

    public BillingClient getBillingClient() {
        return billingClient;
    }

    /**
     * Created once in the constructor and exposed through getBillingClient, so callers can reuse
     * this connected client.
     */
    private BillingClient billingClient;

    /**
     * The connection starts here, so the handler's onResponse and showProducts run only after the
     * constructor returns, and again after each successful reconnection.
     */
    public BillingUtil(Context context, PurchasesUpdatedListener purchasesUpdateListener, MembershipHandler membershipHandler) {
        this.context = context;

        // A purchases listener is attached only when one is supplied.
        if (purchasesUpdateListener == null) {
            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .build();
        } else {
            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(purchasesUpdateListener)
                    .build();
        }
        establishConnection(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult,
                                                 List<Purchase> list) {
                // Starts false, so a non-OK response or an empty purchase list stores and reports
                // non-membership.
                boolean is_member = false;

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "Purchases so far: " + list.toString());
                    for (Purchase p : list) {
                        Log.e(TAG, "Purchase: " + p.toString());
                        Log.e(TAG, "Products: " + p.getProducts());

                        // Only purchases that are both completed and acknowledged count; pending
                        // or unacknowledged ones leave is_member unchanged.
                        if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && p.isAcknowledged()) {
                            for (String product : p.getProducts()) {
                                // Once true, the flag stays true; until then each product resets
                                // it, so only an exact "ldpvip" product sets it. Example: products
                                // ["ldpvip", "x"] give true then true, and ["x"] gives false.
                                if (is_member || product.equals("ldpvip")) {
                                    is_member = true;
                                } else {
                                    is_member = false;
                                }
                            }
                        }
                    }
                }

                // The preference is updated before the handler runs, so a handler that reads
                // isMemberSharedPref sees the new value.
                setIsMemberSharedPref(context, is_member);
                membershipHandler.onResponse(is_member);
                membershipHandler.showProducts();
            }
        });
    }

    public static boolean isMemberSharedPref(Context context) {
        SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(context);
        // Defaults to false when the flag has never been written.
        return sharedPrefUtil.getBoolean("is_member", false);
    }

    public static void setIsMemberSharedPref(Context context, boolean is_member) {
        SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(context);
        boolean was_member = sharedPrefUtil.getBoolean("is_member", false);

        // Writes and notifies the server only on a change. Example: stored false and new false
        // does nothing, while false to true stores true and calls setPremierProfile once.
        if (was_member != is_member) {
            sharedPrefUtil.setBoolean("is_member", is_member);
            ServerAPI.setPremierProfile(context, is_member);
        }
    }

    public static boolean isGenderExempt(Context context) {
        SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(context);
        boolean isFemale = AuthenticationUtil.isFemale(context);
        boolean doWomenPay = sharedPrefUtil.getBoolean("do_women_pay", false);
        boolean doMenPay = sharedPrefUtil.getBoolean("do_men_pay", false);

        // Both pay flags default to false, so every user is exempt until they are stored. Example:
        // with do_women_pay true and do_men_pay false, a female user is not exempt and a male user
        // is.
        return (isFemale && !doWomenPay) || (!isFemale && !doMenPay);
    }

    /**
     * Receives the membership result after each purchase query, onResponse first and then
     * showProducts.
     */
    public interface MembershipHandler {
        void onResponse(boolean is_member);

        void showProducts();
    }


    /**
     * Only an OK setup triggers the query, so any other setup result leaves the listener and the
     * membership handler uncalled for that attempt.
     */
    private void establishConnection(PurchasesResponseListener purchasesResponseListener) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Log.e(TAG, "Connection established to Google Play Billing");

                    // Queries subscription purchases only, so one-time products never affect the
                    // member flag.
                    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build();

                    billingClient.queryPurchasesAsync(
                            queryPurchasesParams,
                            purchasesResponseListener
                    );
                }
            }

            // Each reconnection reuses the same listener, so a successful reconnect repeats the
            // query and the preference and handler updates.
            @Override
            public void onBillingServiceDisconnected() {
                // Reconnect right away and query the purchases again.
                establishConnection(purchasesResponseListener);
            }
        });
    }

    public static void updateCreditCountSharedPref(Context context, int credit_count) {
        SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(context);
        sharedPrefUtil.setInt("credit_count", credit_count);
    }

    public static int getCreditCountSharedPref(Context context) {
        SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(context);
        // Returns 0 when no count was stored, which runOnPaid treats as having no credits.
        return sharedPrefUtil.getInt("credit_count", 0);
    }

    /**
     * Runs a given runnable if the user has credits left, is a member or is gender exempt.
     * Otherwise, it will offer a dialog with subscription options.
     *
     * @param context          The context in which this operation is being performed.
     * @param runnable         The runnable to run if the condition is met.
     * @param rewardedAdObject The rewarded ad offered in the dialog, or null to offer the rules instead.
     * @param pbLoading        A loading view to hide when the dialog is answered.
     */
    public static void runOnPaid(Context context, Runnable runnable, RewardedAdObject rewardedAdObject, View pbLoading) {
        // Retrieve credit count and membership status from shared preferences
        int creditCount = BillingUtil.getCreditCountSharedPref(context);
        boolean isGenderExempt = BillingUtil.isGenderExempt(context); // Exclude action from paying (or being asked to pay) for this gender
        boolean isMember = BillingUtil.isMemberSharedPref(context);

        // Any one of the three conditions is enough, but a null runnable falls through to the
        // prompt even for a paying user. Example: 0 credits, not a member and gender exempt runs
        // the runnable. This method does not change the credit count.
        if ((creditCount > 0 || isMember || isGenderExempt) && runnable != null) {
            // The user has credits, is a member or is exempt: run the provided runnable
            runnable.run();
        } else {
            // Otherwise show the subscription prompt
            subscriptionPrompt(context, rewardedAdObject, pbLoading);
        }
    }


    /**
     * The dialog is not cancelable, so one of its three buttons must be pressed; every path except
     * the rewarded ad hides pbLoading itself.
     */
    public static void subscriptionPrompt(Context context, RewardedAdObject rewardedAdObject, View pbLoading) {
        String title = context.getString(R.string.no_more_credits);
        String message = context.getString(R.string.in_order_to_take_this_action_you_must_become_a_premier_member);
        String positiveButton = context.getString(R.string.subscribe);
        String negativeButton = context.getString(R.string.cancel);
        // The neutral label uses the same null test as the neutral action, so the button text
        // matches what the button does.
        String neutralButton = rewardedAdObject != null ? context.getString(R.string.watch_ad) : context.getString(R.string.rules);
        DialogUtil.showDialog3Buttons(context, title, message, positiveButton, neutralButton, negativeButton, false, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, SubscriptionActivity.class);
                context.startActivity(intent);
                if (pbLoading != null) {
                    pbLoading.setVisibility(View.GONE);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (rewardedAdObject != null) {
                    // The loading view is passed to AdsUtil rather than hidden here.
                    AdsUtil.watchRewardedAd(context, rewardedAdObject, pbLoading);
                } else {
                    Intent intent = new Intent(context, RulesActivity.class);
                    context.startActivity(intent);
                    if (pbLoading != null) {
                        pbLoading.setVisibility(View.GONE);
                    }
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (pbLoading != null) {
                    pbLoading.setVisibility(View.GONE);
                }
            }
        });
    }


}
