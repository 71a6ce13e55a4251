/*
 * Static helpers the purchase flow shares. extractPurchases turns a payment result's extras into a
 * Purchase. getCurrencyCode and getOrderAmount price the product being bought from cached details.
 * The stats helpers build ordered field maps that recordMultiStoreEvent writes to the log.
 * recordMultiStorePurchaseSuccess extends the init event's map with the token and order number, so
 * the success event repeats the init fields in the same order.
 */
package gg.ralvolin.billingclient.util;

import android.os.Bundle;
import android.util.Log;

import gg.ralvolin.billingclient.api.BillingFlowParams;
import gg.ralvolin.billingclient.api.ProductDetails;
import gg.ralvolin.billingclient.api.Purchase;
import gg.ralvolin.billingclient.api.SkuDetails;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Logging, payment results and the statistics events of a purchase. No statistics server is
 * named: an event is recorded as one log line that carries its name and every field.
 */
public class BillingHelper {

    private static final String TAG = "BillingHelper";

    /**
     * Supplies a purchase event's fields; each getter's value is written as it is, null included.
     */
    public interface OrderManagerStatsFields {
        String getPackageName();

        String getAppId();

        String getCurrencyCode();

        String getOrderAmount();

        String getSellerGoodsId();

        String getStoreType();

        String getUniquePaymentIdentifier();
    }

    public interface PurchaseSuccessStatsFields extends OrderManagerStatsFields {
        String getPurchaseToken();

        String getOrderNo();
    }

    public static void logWarn(String tag, String msg) {
        Log.w(tag, msg);
    }

    /** The purchase in a payment result's inAppPurchaseData and inAppDataSignature extras. */
    public static List<Purchase> extractPurchases(Bundle bundle) {
        // A result with no purchase data gives null, not an empty list; a missing signature is
        // passed on as null.
        String purchaseData = bundle.getString("inAppPurchaseData");
        if (purchaseData == null) {
            return null;
        }
        try {
            return Collections.singletonList(new Purchase(purchaseData, bundle.getString("inAppDataSignature")));
        } catch (JSONException e) {
            logWarn(TAG, "extractPurchases: " + e.getMessage());
            return null;
        }
    }

    /** The currency of the product params.getSku(), from the cached SkuDetails, else ProductDetails. */
    public static String getCurrencyCode(Map<String, SkuDetails> skuMap, BillingFlowParams params,
                                         Map<String, ProductDetails> productDetailsMap) {
        // Both maps are looked up by the purchase's sku; when both hold an entry, SkuDetails wins.
        SkuDetails skuDetails = skuMap.get(params.getSku());
        ProductDetails productDetails = productDetailsMap.get(params.getSku());
        return skuDetails != null ? skuDetails.getPriceCurrencyCode()
                : productDetails != null ? productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() : null;
    }

    /** The amount of the product params.getSku(), as getCurrencyCode finds it: 1990000 micros as "1.99". */
    public static String getOrderAmount(Map<String, SkuDetails> skuMap, BillingFlowParams params,
                                        Map<String, ProductDetails> productDetailsMap) {
        SkuDetails skuDetails = skuMap.get(params.getSku());
        ProductDetails productDetails = productDetailsMap.get(params.getSku());
        Long micros = skuDetails != null ? Long.valueOf(skuDetails.getPriceAmountMicros())
                : productDetails != null ? Long.valueOf(productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros()) : null;
        // Scale 6 turns micros into units, stripTrailingZeros drops the trailing zeros and
        // toPlainString avoids exponent form: 1990000 gives 1.990000, then "1.99"; 10000000
        // becomes 1E+1 after stripping and prints as "10".
        return micros == null ? null : BigDecimal.valueOf(micros, 6).stripTrailingZeros().toPlainString();
    }

    public static Map<String, String> getMultiStorePaymentInitParams(OrderManagerStatsFields fields) {
        // Insertion order here fixes the order of the fields in the logged line, which callers
        // that match the text depend on.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("packageName", fields.getPackageName());
        params.put("appId", fields.getAppId());
        params.put("currencyCode", fields.getCurrencyCode());
        params.put("orderAmount", fields.getOrderAmount());
        params.put("sellerGoodsId", fields.getSellerGoodsId());
        params.put("storeType", fields.getStoreType());
        params.put("uniquePaymentIdentifier", fields.getUniquePaymentIdentifier());
        return params;
    }

    public static void recordMultiStoreEvent(String eventName, Map<String, String> params) {
        // Map.toString renders the fields as {key=value, ...}, so a line reads like
        // "MultistorePurchaseSuccess {packageName=..., ...}".
        Log.i(TAG, eventName + " " + params);
    }

    public static void recordMultiStorePurchaseSuccess(PurchaseSuccessStatsFields fields) {
        // Reuses the init map and appends after its seven fields, so purchaseToken and orderNo
        // always come last.
        Map<String, String> params = getMultiStorePaymentInitParams(fields);
        params.put("purchaseToken", fields.getPurchaseToken());
        params.put("orderNo", fields.getOrderNo());
        recordMultiStoreEvent("MultistorePurchaseSuccess", params);
    }
}
