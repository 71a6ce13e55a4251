/*
 * Declares the store-neutral billing API: an app connects with startConnection, then queries
 * products, launches purchases, consumes and queries what it owns, and each call answers through a
 * listener or a returned response code. The nested annotation types give the int and String
 * constants these calls take and return. They are kept in source only, so their values are checked
 * at compile time and nowhere else.
 */
package gg.ralvolin.billingclient.api;

import android.app.Activity;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The billing client an app uses, whatever store serves it. An app gets one from
 * {@link BillingClientProxy}.
 */
public abstract class BillingClient {

    /**
     * SERVICE_DISCONNECTED and FEATURE_NOT_SUPPORTED are negative, so a caller that tests for
     * failure must compare with OK rather than check for a positive value.
     */
    @IntDef({BillingResponseCode.OK, BillingResponseCode.USER_CANCELED, BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingResponseCode.DEVELOPER_ERROR, BillingResponseCode.ERROR, BillingResponseCode.ITEM_ALREADY_OWNED,
            BillingResponseCode.ITEM_NOT_OWNED, BillingResponseCode.SERVICE_DISCONNECTED,
            BillingResponseCode.FEATURE_NOT_SUPPORTED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
    }

    @StringDef({FeatureType.SUBSCRIPTIONS, FeatureType.SUBSCRIPTIONS_UPDATE, FeatureType.IN_APP_ITEMS_ON_VR,
            FeatureType.SUBSCRIPTIONS_ON_VR, FeatureType.PRICE_CHANGE_CONFIRMATION})
    @Retention(RetentionPolicy.SOURCE)
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
        String IN_APP_ITEMS_ON_VR = "inAppItemsOnVr";
        String SUBSCRIPTIONS_ON_VR = "subscriptionsOnVr";
        String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";
    }

    @StringDef({SkuType.INAPP, SkuType.SUBS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /**
     * ProductType carries the same two strings as SkuType, so a value built from either constant
     * compares equal to the other.
     */
    @StringDef({ProductType.INAPP, ProductType.SUBS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /**
     * Returns a response code rather than a boolean, so an unsupported feature, an unknown feature
     * name and a missing connection can be told apart.
     */
    public abstract @BillingResponseCode int isFeatureSupported(@FeatureType String feature);

    public abstract boolean isReady();

    public abstract void startConnection(@NonNull BillingClientStateListener listener);

    public abstract void endConnection();

    /**
     * The returned code covers only the start of the flow; the payment's own result arrives later
     * through the PurchasesUpdatedListener given when the client was created.
     */
    public abstract @BillingResponseCode int launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract void consumeAsync(String purchaseToken, ConsumeResponseListener listener);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    /**
     * Unlike the other calls, typed as a plain int with no annotation, so nothing checks its
     * values at compile time.
     */
    public abstract int getConnectionState();

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public abstract void queryPurchasesAsync(QueryPurchasesParams queryPurchasesParams, PurchasesResponseListener listener);

    public abstract @BillingResponseCode int showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener);

    public abstract @BillingResponseCode int recordGameEvent(String eventName, String eventData, String userId);
}
