/*
 * Lets the user pick one of three subscription lengths for one product, buy it through the billing
 * client held by BillingUtil, and acknowledge the purchase. onCreate wires the views and card
 * clicks, then builds BillingUtil with a purchase listener and a membership handler. That handler
 * either offers to extend an existing membership or asks for products, which calls
 * showSubscriptionProducts. The product query stores the product details and fills mpShort,
 * mpMedium and mpLong by base plan, along with prices and savings labels. The subscribe button
 * turns the selected plan into an offer token for launchPurchaseFlow, and updated purchases go
 * through handlePurchase, which acknowledges them and records membership.
 */
package com.bravilix.ldp_base.membership;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.common.collect.ImmutableList;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.exceptionhandler.ExceptionHandler;
import com.bravilix.ldp_base.objects.MembershipPlan;
import com.bravilix.ldp_base.util.BillingUtil;
import com.bravilix.ldp_base.util.DialogUtil;
import com.bravilix.ldp_base.util.Utilities;

import java.util.List;

public class SubscriptionActivity extends AppCompatActivity {
    public static final String TAG = "SubscriptionActivity";
    private MaterialCardView mcvSubscriptionShort, mcvSubscriptionMedium, mcvSubscriptionLong;
    private Chip chipSubscriptionShort, chipSubscriptionMedium, chipSubscriptionLong;
    private TextView tvSubscriptionShortPrice, tvSubscriptionMediumPrice, tvSubscriptionLongPrice;
    private TextView tvSubscriptionMediumPriceOriginal, tvSubscriptionLongPriceOriginal, tvSubscriptionMediumPriceSaving, tvSubscriptionLongPriceSaving;
    private TextView tvSubscriptionMediumPriceTotal, tvSubscriptionLongPriceTotal;
    private Button btnSubscribe;

    // 0 for short, 1 for medium, and 2 for long durations
    private int userSelection = 1;
    private View pbLoading;
    /**
     * These stay null until showSubscriptionProducts fills them from the offers. The subscribe
     * button relies on that to tell a loaded plan from one not yet loaded.
     */
    private MembershipPlan mpShort, mpMedium, mpLong;
    /**
     * Monthly price of the one-month plan, used as the 100% reference in getSavingsText.
     */
    private double baselinePriceMonthly;

    /**
     * Set in the same posted runnable that fills the plans, so it is non-null whenever
     * getSelectOfferToken returns a non-empty token.
     */
    private ProductDetails productDetails;
    /**
     * Created on the main thread in onCreate, so runnables posted to it run there; the product
     * details callback uses it to update views.
     */
    private Handler handler;

    private BillingUtil billingUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set this as default exception handler
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        setContentView(R.layout.activity_subscription);

        mcvSubscriptionShort = findViewById(R.id.mcvSubscriptionShort);
        mcvSubscriptionMedium = findViewById(R.id.mcvSubscriptionMedium);
        mcvSubscriptionLong = findViewById(R.id.mcvSubscriptionLong);
        chipSubscriptionShort = findViewById(R.id.chipSubscriptionShort);
        chipSubscriptionMedium = findViewById(R.id.chipSubscriptionMedium);
        chipSubscriptionLong = findViewById(R.id.chipSubscriptionLong);
        tvSubscriptionShortPrice = findViewById(R.id.tvSubscriptionShortPrice);
        tvSubscriptionMediumPrice = findViewById(R.id.tvSubscriptionMediumPrice);
        tvSubscriptionLongPrice = findViewById(R.id.tvSubscriptionLongPrice);
        tvSubscriptionMediumPriceOriginal = findViewById(R.id.tvSubscriptionMediumPriceOriginal);
        tvSubscriptionLongPriceOriginal = findViewById(R.id.tvSubscriptionLongPriceOriginal);
        tvSubscriptionMediumPriceSaving = findViewById(R.id.tvSubscriptionMediumPriceSaving);
        tvSubscriptionLongPriceSaving = findViewById(R.id.tvSubscriptionLongPriceSaving);
        tvSubscriptionMediumPriceTotal = findViewById(R.id.tvSubscriptionMediumPriceTotal);
        tvSubscriptionLongPriceTotal = findViewById(R.id.tvSubscriptionLongPriceTotal);

        // The original price rows show the one-month rate crossed out next to the medium and long
        // plans.
        tvSubscriptionMediumPriceOriginal.setPaintFlags(tvSubscriptionMediumPriceOriginal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        tvSubscriptionLongPriceOriginal.setPaintFlags(tvSubscriptionLongPriceOriginal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        mcvSubscriptionShort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A card click only changes the index and redraws the highlights; the offer token
                // is read later, when subscribe is tapped.
                userSelection = 0;
                resetUI();
            }
        });
        mcvSubscriptionMedium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userSelection = 1;
                resetUI();
            }
        });
        mcvSubscriptionLong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userSelection = 2;
                resetUI();
            }
        });
        btnSubscribe = findViewById(R.id.btnSubscribe);

        pbLoading = findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.VISIBLE);

        handler = new Handler();

        // Runs with the default index 1, so the medium card starts highlighted before any prices
        // arrive.
        resetUI();

        btnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String offerToken = getSelectOfferToken();
                // An empty token means the selected plan has not been loaded, for example after a
                // tap before the product details return.
                if(!Utilities.isEmptyNS(offerToken)){
                    launchPurchaseFlow(offerToken);
                } else {
                    Toast.makeText(SubscriptionActivity.this, "Invalid selection - please try later or contact the developer", Toast.LENGTH_LONG).show();
                }
            }
        });

        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
                // Non-OK results, and an OK with a null list, are dropped without feedback; each
                // purchase in an OK list goes to handlePurchase.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    if(list != null){
                        for(Purchase purchase: list){
                            handlePurchase(purchase);
                        }
                    }
                }
            }
        };

        BillingUtil.MembershipHandler membershipHandler = new BillingUtil.MembershipHandler() {
            @Override
            public void onResponse(boolean isMember) {
                if(isMember){
                    String title = getString(R.string.already_premier_member);
                    String msg = getString(R.string.you_are_already_a_datepal_premier_member_would_you_like_to_extend_your_membership);
                    String positive = getString(R.string.yes);
                    String negative = getString(R.string.go_back);
                    Runnable runOnPositive = new Runnable() {
                        @Override
                        public void run() {
                            btnSubscribe.setText("Extend");
                        }
                    };
                    Runnable runOnNegative = new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    };
                    SubscriptionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.showDialogPositiveNegative(SubscriptionActivity.this, title, msg, positive, negative, false, runOnPositive, runOnNegative);

                        }
                    });
                }
            }

            @Override
            public void showProducts() {
                showSubscriptionProducts();
            }
        };

        // Built last because its callbacks read btnSubscribe, handler and pbLoading, which must
        // already be assigned.
        billingUtil = new BillingUtil(this, purchasesUpdatedListener, membershipHandler);

    }

    private String getSelectOfferToken(){
        String offerToken = "";
        // plans are null until the product details have been loaded
        switch(userSelection){
            case 0:
                offerToken = mpShort != null ? mpShort.getOfferToken() : "";
                break;
            case 1:
                offerToken = mpMedium != null ? mpMedium.getOfferToken() : "";
                break;
            case 2:
                offerToken = mpLong != null ? mpLong.getOfferToken() : "";
                break;
        }
        return offerToken;
    }

    /**
     * Redraws the highlight from userSelection: the chosen card gets a stroke width of 6 pixels
     * and the others 0. The savings label appears only beside a chosen medium or long card. The
     * short chip stays gray even when selected; only the medium and long chips turn yellow when
     * chosen.
     */
    private void resetUI() {
        switch(userSelection){
            case 0:
                mcvSubscriptionShort.setStrokeWidth(6);
                mcvSubscriptionMedium.setStrokeWidth(0);
                mcvSubscriptionLong.setStrokeWidth(0);
                chipSubscriptionShort.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.gray_5)));
                chipSubscriptionMedium.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.gray_5)));
                chipSubscriptionLong.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.gray_5)));
                tvSubscriptionMediumPriceSaving.setVisibility(View.INVISIBLE);
                tvSubscriptionLongPriceSaving.setVisibility(View.INVISIBLE);
                break;
            case 1:
                mcvSubscriptionShort.setStrokeWidth(0);
                mcvSubscriptionMedium.setStrokeWidth(6);
                mcvSubscriptionLong.setStrokeWidth(0);
                chipSubscriptionShort.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.gray_5)));
                chipSubscriptionMedium.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.crown_yellow)));
                chipSubscriptionLong.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.gray_5)));
                tvSubscriptionMediumPriceSaving.setVisibility(View.VISIBLE);
                tvSubscriptionLongPriceSaving.setVisibility(View.INVISIBLE);
                break;
            case 2:
                mcvSubscriptionShort.setStrokeWidth(0);
                mcvSubscriptionMedium.setStrokeWidth(0);
                mcvSubscriptionLong.setStrokeWidth(6);
                chipSubscriptionShort.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.gray_5)));
                chipSubscriptionMedium.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.gray_5)));
                chipSubscriptionLong.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.crown_yellow)));
                tvSubscriptionMediumPriceSaving.setVisibility(View.INVISIBLE);
                tvSubscriptionLongPriceSaving.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void showSubscriptionProducts(){
        // Asks for the single subscription product "ldpvip"; its base plans come back as
        // subscription offer details.
        ImmutableList<QueryProductDetailsParams.Product> subsProducts =
                ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("ldpvip")
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(subsProducts)
                        .build();

        billingUtil.getBillingClient()
                .queryProductDetailsAsync(
                        queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            public void onProductDetailsResponse(BillingResult billingResult,
                                                                 List<ProductDetails> productDetailsList) {
                                // On a non-OK response nothing is posted, so the spinner stays
                                // visible and no plan is loaded, which leaves subscribe showing
                                // the invalid-selection toast.
                                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                    Log.e(TAG, "billing response code: " + billingResult.getResponseCode());

                                    // All view updates go through the main-thread handler,
                                    // whatever thread delivers this callback.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            pbLoading.setVisibility(View.GONE);
                                            for(ProductDetails pd : productDetailsList){
                                                if(pd.getProductId().equals("ldpvip")){
                                                    SubscriptionActivity.this.setProductDetails(pd);

                                                    List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = pd.getSubscriptionOfferDetails();
                                                    if(subscriptionOfferDetails != null){
                                                        // Every offer is placed before the savings labels
                                                        // are computed, so baselinePriceMonthly is already
                                                        // set from the one-month plan whatever order the
                                                        // offers arrive in.
                                                        for(ProductDetails.SubscriptionOfferDetails sod : subscriptionOfferDetails){
                                                            populateOfferDetail(sod);
                                                        }
                                                        tvSubscriptionMediumPriceSaving.setText(getSavingsText(mpMedium));
                                                        tvSubscriptionLongPriceSaving.setText(getSavingsText(mpLong));
                                                    } else {
                                                        DialogUtil.errorPopup(SubscriptionActivity.this, "Connection error", "Failed to load subscription offer details from Google Play. Please try again later.", true);
                                                    }
                                                }
                                            }

                                        }
                                    });
                                }
                            }
                        }
                );
    }

    /**
     * Builds a plan from the first pricing phase only. The micro amount divided by a million gives
     * the price; for example, 14990000 becomes 14.99. The period is an ISO 8601 string, and the
     * single character after its leading P is read as the month count, so "P3M" gives 3. A null
     * period, or one of two or fewer characters, leaves 0.
     */
    MembershipPlan getMembershipPlan(ProductDetails.SubscriptionOfferDetails sod){
        ProductDetails.PricingPhase pricingPhase = sod.getPricingPhases().getPricingPhaseList().get(0);

        long priceAmountMicros = pricingPhase.getPriceAmountMicros();
        double priceTotal = priceAmountMicros / 1000000.0;

        String billingPeriod = pricingPhase.getBillingPeriod();
        int billingPeriodTotalMonths = 0;
        if(billingPeriod != null && billingPeriod.length() > 2){
            billingPeriodTotalMonths = Integer.valueOf(billingPeriod.substring(1, 2));
        }

        String offerToken = sod.getOfferToken();

        MembershipPlan mp = new MembershipPlan(priceTotal, billingPeriodTotalMonths, offerToken);

        return mp;
    }

    void populateOfferDetail(ProductDetails.SubscriptionOfferDetails sod){
        // Maps offers by base plan id: "gold-1mo" fills the short plan and sets the baseline,
        // "gold-3mo" fills the medium plan, and any other id, including an empty one, fills the
        // long plan. If several offers share a branch, the one processed last overwrites the
        // earlier ones.
        String basePlanId = sod.getBasePlanId() != null ? sod.getBasePlanId() : "";
        String priceCurrencyCode = "";
        // The currency code comes from the last pricing phase while getMembershipPlan takes the
        // price from the first; with a single phase both come from the same phase.
        for(ProductDetails.PricingPhase pp : sod.getPricingPhases().getPricingPhaseList()){
            priceCurrencyCode = pp.getPriceCurrencyCode();
        }

        if(basePlanId.equals("gold-1mo")){
            mpShort = getMembershipPlan(sod);
            tvSubscriptionShortPrice.setText(mpShort.getFormattedPriceMonthly(this, priceCurrencyCode, true));
            // The one-month monthly rate also serves as the struck-through original price on the
            // medium and long cards.
            tvSubscriptionMediumPriceOriginal.setText(mpShort.getFormattedPriceMonthly(this, priceCurrencyCode, false));
            tvSubscriptionLongPriceOriginal.setText(mpShort.getFormattedPriceMonthly(this, priceCurrencyCode, false));
            baselinePriceMonthly = mpShort.getPriceMonthly();
        } else if(basePlanId.equals("gold-3mo")){
            mpMedium = getMembershipPlan(sod);
            tvSubscriptionMediumPrice.setText(mpMedium.getFormattedPriceMonthly(this, priceCurrencyCode, true));
            tvSubscriptionMediumPriceTotal.setText(mpMedium.getFormattedPriceTotal(this, priceCurrencyCode));
        } else {
            mpLong = getMembershipPlan(sod);
            tvSubscriptionLongPrice.setText(mpLong.getFormattedPriceMonthly(this, priceCurrencyCode, true));
            tvSubscriptionLongPriceTotal.setText(mpLong.getFormattedPriceTotal(this, priceCurrencyCode));
        }
    }

    private String getSavingsText(MembershipPlan mp){
        // Gives the percent below the one-month rate, truncated toward zero. For example, a
        // monthly price of 8.50 against a baseline of 10.00 gives 100 - 85 = 15, shown as 15 in
        // the save label.
        int savings = (int)(100.0 - (mp.getPriceMonthly() / baselinePriceMonthly * 100.0));
        String savingsText = "\uD83D\uDD25Save " + savings + "%\uD83D\uDD25";
        return savingsText;
    }

    private void launchPurchaseFlow(String offerToken){
        // Pairs the stored product details with the chosen offer token, since the billing flow
        // needs both to identify which base plan or offer is being bought.
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetails)
                                // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                // for a list of offers that are available to the user
                                .setOfferToken(offerToken)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Launch the billing flow
        billingUtil.getBillingClient().launchBillingFlow(this, billingFlowParams);
    }

    /**
     * Acknowledges only a purchase that is in the PURCHASED state and not yet acknowledged; other
     * states and already acknowledged purchases are just logged. A successful acknowledgment sets
     * the member flag in shared preferences, sends the local broadcast "broadcast_membership_ui",
     * and shows a success dialog whose OK closes this screen.
     */
    void handlePurchase(Purchase purchase) {
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.e(TAG, "onAcknowledgePurchaseResponse() called and billing response code is " + billingResult.getResponseCode());
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    //if purchase is acknowledged
                    // Grant entitlement to the user.
                    Log.e(TAG, "You are a premium user now");
                    BillingUtil.setIsMemberSharedPref(SubscriptionActivity.this, true);
                    Intent i = new Intent("broadcast_membership_ui");
                    LocalBroadcastManager.getInstance(SubscriptionActivity.this).sendBroadcast(i);
                    String title = getString(R.string.payment_success);
                    String msg = getString(R.string.you_are_now_a_premier_member_enjoy);
                    // The dialog is shown via runOnUiThread so it appears on the UI thread
                    // whatever thread delivers the acknowledgment result.
                    SubscriptionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Runnable callOnOK = new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            };

                            DialogUtil.showDialogOK(SubscriptionActivity.this, title, msg, callOnOK);
                        }
                    });
                } else
                    Log.e(TAG, "Failed to process acknowledgement - billing response is NOT OK");
            }
        };
        purchase.getPurchaseState();
        Log.e(TAG, "purchase state is " + purchase.getPurchaseState());
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingUtil.getBillingClient().acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                Log.e(TAG, "acknowledging purchase...");
            } else
                Log.e(TAG, "purchase already acknowledged");
        }
    }

    /**
     * Each resume queries the current subscription purchases and, on OK, only logs them; nothing
     * here changes membership state or the UI.
     */
    @Override
    protected void onResume() {
        //query purchases
        billingUtil.getBillingClient().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List list) {
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, "Purchases so far: " + list.toString());
                        }
                    }
                }
        );
        super.onResume();
    }

    /**
     * Called from the product details runnable; launchPurchaseFlow reads the stored value when
     * building the billing flow.
     */
    public void setProductDetails(ProductDetails productDetails) {
        this.productDetails = productDetails;
    }
}
