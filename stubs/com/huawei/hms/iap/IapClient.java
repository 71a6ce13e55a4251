/* Stand-in for the HMS SDK, not the real SDK (which no public registry serves): only what this library calls. */
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store kept in memory and shared by every client, as the one store is. It is empty and
 * unpaid until a test's own call adds a product, an owned purchase or a failure.
 */
public class IapClient {

    /**
     * Lacks IN_APP_NONCONSUMABLE, which is 1 in the SDK.
     */
    public interface PriceType {
        int IN_APP_CONSUMABLE = 0;
        int IN_APP_SUBSCRIPTION = 2;
    }

    /** The action of the store's payment screen, which a purchase intent resolves to. */
    public static final String ACTION_PAY = "com.huawei.hms.iap.stub.PAY";

    private static final List<ProductInfo> catalogue = new ArrayList<>();
    /** Each owned purchase as {price type, purchase token, purchase data, signature}. */
    private static final List<String[]> owned = new ArrayList<>();
    private static final Map<String, Status> failures = new HashMap<>();

    IapClient() {
    }

    /** Empties the catalogue, the owned purchases and the failures. */
    public static void reset() {
        catalogue.clear();
        owned.clear();
        failures.clear();
    }

    public static void addProduct(ProductInfo product) {
        catalogue.add(product);
    }

    /** An owned purchase: the purchase data JSON, with its purchaseToken, and its signature. */
    public static void addOwnedPurchase(int priceType, String inAppPurchaseData, String inAppSignature) throws JSONException {
        String token = new JSONObject(inAppPurchaseData).getString("purchaseToken");
        owned.add(new String[]{String.valueOf(priceType), token, inAppPurchaseData, inAppSignature});
    }

    /** Makes each later call of the method named fail with an IapApiException of this status. */
    public static void failWith(String method, int statusCode, Intent resolution) {
        failures.put(method, new Status(statusCode, resolution));
    }

    private static <T> Task<T> answer(String method, Callable<T> result) {
        Status failure = failures.get(method);
        try {
            return failure != null ? new Task<>(null, new IapApiException(failure)) : new Task<>(result.call(), null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        // Succeeds without the SDK's sign-in and region checks.
        return answer("isEnvReady", IsEnvReadyResult::new);
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        return answer("obtainProductInfo", () -> new ProductInfoResult(catalogue.stream()
                .filter(product -> product.getPriceType() == req.getPriceType() && req.getProductIds().contains(product.getProductId()))
                .collect(Collectors.toList())));
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        // Resolves to a plain Intent for ACTION_PAY here, whereas the SDK's status carries a
        // PendingIntent for its own payment screen.
        return answer("createPurchaseIntent", () -> new PurchaseIntentResult(new Status(0, new Intent(ACTION_PAY)
                .putExtra("productId", req.getProductId())
                .putExtra("priceType", req.getPriceType())
                .putExtra("developerPayload", req.getDeveloperPayload()))));
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        return answer("obtainOwnedPurchases", () -> {
            List<String> data = new ArrayList<>();
            List<String> signatures = new ArrayList<>();
            for (String[] purchase : owned) {
                if (purchase[0].equals(String.valueOf(req.getPriceType()))) {
                    data.add(purchase[2]);
                    signatures.add(purchase[3]);
                }
            }
            return new OwnedPurchasesResult(data, signatures);
        });
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        return answer("consumeOwnedPurchase", () -> {
            if (!owned.removeIf(purchase -> purchase[1].equals(req.getPurchaseToken()))) {
                throw new IapApiException(new Status(60052, null));
            }
            // Returns an empty result here, whereas the SDK's carries signed consume data.
            return new ConsumeOwnedPurchaseResult();
        });
    }

    /** Reads the payment screen's result. */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent intent) {
        return new PurchaseResultInfo(intent.getIntExtra("returnCode", -1),
                intent.getStringExtra("inAppPurchaseData"), intent.getStringExtra("inAppDataSignature"));
    }
}
