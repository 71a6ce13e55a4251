/*
 * Keeps the purchases listener for later lookup; once destroy() has run, getListener() returns
 * null, so results that arrive afterwards have no listener to reach.
 */
package gg.ralvolin.billingclient.api;

import android.content.Context;

/**
 * Holds the PurchasesUpdatedListener that payment results are delivered to, until destroy().
 */
class BillingBroadcastManager {

    private PurchasesUpdatedListener mListener;

    BillingBroadcastManager(Context context, PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    PurchasesUpdatedListener getListener() {
        return mListener;
    }

    void destroy() {
        mListener = null;
    }
}
