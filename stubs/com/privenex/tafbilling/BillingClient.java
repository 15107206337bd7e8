/*
 * Stand-in for the tafbilling library, which can't be had: BillingClient, written from its
 * callers. There is no billing service: it answers unpaid. Only a test's own call to
 * setPaidForTest(true) makes it answer paid.
 */
package com.privenex.tafbilling;

import android.content.Context;

import com.privenex.taflib.helpers.LogHelper;

/**
 * In-app purchases, without a billing service.
 */
public class BillingClient {

    public static String TAG = BillingClient.class.getSimpleName();

    // Set only by tests, through setPaidForTest.
    private static volatile boolean sPaidForTest = false;

    private Context mContext;

    public BillingClient(Context context) {
        mContext = context;
    }

    /**
     * Asks to buy sku. True only when it is paid: unpaid here unless a test said otherwise.
     */
    public boolean purchase(String sku) {
        LogHelper.log(TAG, "purchase " + sku + ": no billing service, paid " + sPaidForTest);
        return sPaidForTest;
    }

    /**
     * Lets go of the context.
     */
    public void release() {
        mContext = null;
    }

    /**
     * For tests only: makes purchase answer paid (true) or unpaid (false).
     */
    public static void setPaidForTest(boolean paid) {
        sPaidForTest = paid;
    }
}
