/*
 * Creates the client for an app. Every newBillingClient call replaces the static proxy that holds
 * the application Context, so the last call decides which Context that reference holds, while the
 * client itself receives the caller's Context unchanged.
 */
package gg.ralvolin.billingclient.api;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The library's start: an app gets its {@link BillingClient} here. The application Context is
 * kept for the client's game events.
 */
public class BillingClientProxy {

    static final AtomicReference<BillingClientProxy> mBillingClientProxy = new AtomicReference<>();
    final Context mContext;

    private BillingClientProxy(Context context) {
        mContext = context.getApplicationContext();
    }

    public static BillingClient newBillingClient(Context context, String appId, PurchasesUpdatedListener listener) {
        mBillingClientProxy.set(new BillingClientProxy(context));
        return new BillingClientImplHuawei(context, appId, listener);
    }
}
