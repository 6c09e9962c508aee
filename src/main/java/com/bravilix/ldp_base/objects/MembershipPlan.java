/*
 * Holds one subscription offer's total price, its length in months and its offer token, and
 * derives the monthly price and display strings from them through Utilities.getFormattedPrice.
 */
package com.bravilix.ldp_base.objects;

import android.content.Context;

import com.bravilix.ldp_base.util.Utilities;

public class MembershipPlan {

    public static final int SUBSCRIPTION_SHORT = 0;
    public static final int SUBSCRIPTION_MEDIUM = 1;
    public static final int SUBSCRIPTION_LONG = 2;

    private double priceTotal;
    private int monthlyDuration;
    private String offerToken;

    public MembershipPlan(double priceTotal, int monthlyDuration, String offerToken) {
        this.priceTotal = priceTotal;
        this.monthlyDuration = monthlyDuration;
        this.offerToken = offerToken;
    }

    /**
     * Plain double division: 59.94 over 6 months gives 9.99. A duration of 0 gives Infinity, or
     * NaN when the total is also 0, instead of throwing.
     */
    public double getPriceMonthly() {
        return this.priceTotal / this.monthlyDuration;
    }

    /**
     * addNewLine puts "/mo" on a second line below the formatted monthly price.
     */
    public String getFormattedPriceMonthly(Context context, String currencyCode, boolean addNewLine) {
        double newPrice = getPriceMonthly();
        String suffix;
        if (addNewLine) {
            suffix = "\n/mo";
        } else {
            suffix = "/mo";
        }
        return Utilities.getFormattedPrice(context, newPrice, currencyCode) + suffix;
    }

    public String getOfferToken() {
        return offerToken;
    }

    public String getFormattedPriceTotal(Context context, String currencyCode) {
        return "Total " + Utilities.getFormattedPrice(context, this.priceTotal, currencyCode);
    }

}
