/*
 * Adapts the store-independent BillingClient API to the HMS In-App Purchases client, translating
 * HMS tasks and return codes into BillingResponseCode callbacks. startConnection must run first:
 * it creates mIapClient and sets the ready flag that launchBillingFlow and both detail queries
 * check before doing any work. The detail queries cache product data in mSkuMap and
 * mProductDetailsMap, and BillingHelper later reads these maps for currency and amount when it
 * records purchase statistics. A purchase runs through launchBillingFlow, ProxyBillingActivity and
 * the result receiver, which checks the signed purchase data against the embedded public key
 * before reporting it. consumeAsync then reuses the flow parameters, payment identifier and order
 * id stored during that purchase.
 */
package gg.ralvolin.billingclient.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.huawei.agconnect.AGConnectInstance;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import gg.ralvolin.billingclient.util.BillingHelper;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every HMS call completes asynchronously through Task listeners, so the public methods mostly
 * return at once and report results through the listener they were given or through the purchase
 * listener.
 */
class BillingClientImplHuawei extends BillingClient {

    private static final String TAG = "BillingClientImplHuawei";
    private final Context mContext;
    private final String mAppId;
    private final String mPackageName;
    /**
     * Supplies the PurchasesUpdatedListener used by mOnPurchaseFinishedReceiver, while the HMS
     * task callbacks in launchBillingFlow and deliverProduct call mPurchasesUpdatedListener
     * directly.
     */
    private final BillingBroadcastManager mBroadcastManager;
    /**
     * Keyed by SKU and filled only by querySkuDetailsAsync; a later query for the same SKU
     * replaces the earlier entry.
     */
    private final HashMap<String, SkuDetails> mSkuMap = new HashMap<>();
    /**
     * Keyed by product id and filled only by queryProductDetailsAsync; BillingHelper reads it
     * together with mSkuMap to derive currency and amount.
     */
    private final HashMap<String, ProductDetails> mProductDetailsMap = new HashMap<>();
    /**
     * Request code passed to startResolutionForResult when HMS reports that no account is signed
     * in; the result goes to the calling Activity, and nothing in this class handles it.
     */
    public static final int REQ_CODE_LOGIN = 2001;
    /**
     * Used as the request code of the PendingIntent that wraps the HMS purchase screen.
     */
    public static final int REQ_CODE_BUY = 4002;
    /**
     * Written from HMS task callbacks and read by isReady from caller threads, so volatile keeps
     * the latest value visible across threads.
     */
    private volatile boolean mIsEnvReady;
    /**
     * Null until startConnection and again after endConnection; getConnectionState reports 3 while
     * it is null.
     */
    private IapClient mIapClient;
    /**
     * Last parameters passed to launchBillingFlow; consumeAsync dereferences them, so a purchase
     * flow must have started before consumeAsync is called.
     */
    private BillingFlowParams mBillingFlowParams;
    /**
     * A fresh random UUID for each launchBillingFlow call, so the init and success statistics of
     * one purchase share the same identifier.
     */
    private String mUniquePaymentIdentifier;
    /**
     * Set from the first purchase of a successful result and read later by consumeAsync for its
     * statistics; it keeps its old value when a result has no purchases.
     */
    private String mOrderId;
    private PurchasesUpdatedListener mPurchasesUpdatedListener;
    /**
     * new Handler() binds to the Looper of the thread that constructs this client, so the client
     * must be created on a Looper thread, and onReceiveResult then runs on that thread.
     * ProxyBillingActivity receives this receiver as the "result_receiver" extra.
     */
    private final ResultReceiver mOnPurchaseFinishedReceiver = new ResultReceiver(new Handler()) {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            Log.d(TAG, "onReceiveResult() called with: resultCode = [" + resultCode + "], resultData = [" + resultData + "]");
            // The listener is fetched at result time from the broadcast manager; with none
            // registered, the result is dropped after a warning.
            PurchasesUpdatedListener listener = mBroadcastManager.getListener();
            if (listener == null) {
                BillingHelper.logWarn(TAG, "PurchasesUpdatedListener is null - no way to return the response.");
                return;
            }

            // Any result code other than OK is reported as USER_CANCELED, without inspecting
            // resultData.
            if (resultCode == BillingResponseCode.OK) {
                // parsePurchaseResultInfoFromIntent reads an Intent, so the received Bundle is
                // copied into an empty Intent first.
                Intent intent = new Intent();
                intent.putExtras(resultData);
                PurchaseResultInfo result = mIapClient.parsePurchaseResultInfoFromIntent(intent);
                if (result == null) {
                    Log.e(TAG, "parsePurchaseResultInfoFromIntent, resultInfo is null");
                    listener.onPurchasesUpdated(BillingResponseCode.ERROR, null);
                    return;
                }
                // Maps the HMS purchase return code to a response code; codes without a case fall
                // to default and produce no callback, so the caller hears nothing for them.
                switch (result.getReturnCode()) {
                    case 60000:
                        // user canceled payment
                        listener.onPurchasesUpdated(BillingResponseCode.USER_CANCELED, null);
                        break;
                    case 60051: {
                        // process has been owned. if not consumed, call consume
                        listener.onPurchasesUpdated(BillingResponseCode.ITEM_ALREADY_OWNED, null);
                        // The follow-up query passes a null listener, so queryPurchasesAsync drops
                        // its result; only the ITEM_ALREADY_OWNED callback reaches the caller.
                        queryPurchasesAsync(null, null);
                    }
                    break;
                    // Return codes -1 and 1 are both reported as a plain ERROR with no purchases.
                    case -1:
                    case 1:
                        listener.onPurchasesUpdated(BillingResponseCode.ERROR, null);
                        break;
                    case 0: {
                        //user pay success. then deliver product
                        if (!CipherUtil.doCheck(result.getInAppPurchaseData(), result.getInAppDataSignature(), pubKey)) {
                            Log.e(TAG, "delivery: verify signature failed");
                            listener.onPurchasesUpdated(BillingResponseCode.DEVELOPER_ERROR, null);
                            break;
                        }
                        Log.i(TAG, "delivering product");
                        // The purchases reported to the listener are rebuilt from the raw result
                        // Bundle by BillingHelper, not from the parsed PurchaseResultInfo.
                        List<Purchase> purchaseList = BillingHelper.extractPurchases(resultData);
                        if (purchaseList != null && !purchaseList.isEmpty())
                            mOrderId = purchaseList.stream().findFirst().get().getOrderId();
                        // resultCode equals BillingResponseCode.OK in this branch, so the caller
                        // receives OK together with the purchase list, which may be null or empty.
                        listener.onPurchasesUpdated(resultCode, purchaseList);
                    }
                    break;
                    default:
                        // nothing, other status
                        break;
                }
            } else {
                listener.onPurchasesUpdated(BillingResponseCode.USER_CANCELED, null);
            }
        }
    };

    /**
     * Only application-context values are stored, so the client holds no reference to an Activity
     * or other short-lived context passed in.
     */
    public BillingClientImplHuawei(Context context, String appId, PurchasesUpdatedListener listener) {
        mPackageName = context.getApplicationContext().getPackageName();
        mContext = context.getApplicationContext();
        mAppId = appId;
        mPurchasesUpdatedListener = listener;
        mBroadcastManager = new BillingBroadcastManager(context.getApplicationContext(), listener);
        // Logs the app id read from the AGConnect configuration, which is independent of the appId
        // argument stored in mAppId.
        Log.i("rhk", "current app id: " + AGConnectInstance.getInstance().getOptions().getString("client/app_id"));
    }

    @Override
    public @BillingClient.BillingResponseCode
    int isFeatureSupported(@BillingClient.FeatureType String feature) {
        Log.d(TAG, "isFeatureSupported() called with: feature = [" + feature + "]");

        // The readiness check comes first, so before a successful startConnection every feature
        // yields SERVICE_DISCONNECTED.
        if (!isReady()) {
            return BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
        }

        switch (feature) {
            case BillingClient.FeatureType.SUBSCRIPTIONS:
            case BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE:
            case BillingClient.FeatureType.IN_APP_ITEMS_ON_VR:
            case BillingClient.FeatureType.SUBSCRIPTIONS_ON_VR:
            case BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION:
                return BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED;
            default:
                BillingHelper.logWarn(TAG, "Unsupported feature: " + feature);
                return BillingClient.BillingResponseCode.DEVELOPER_ERROR;
        }
    }

    @Override
    public boolean isReady() {
        Log.d(TAG, "isReady() called");

        // True only after an isEnvReady task succeeded; endConnection does not clear it, so
        // launchBillingFlow and the query methods also test mIapClient for null.
        return mIsEnvReady;
    }

    @Override
    public void startConnection(@NonNull BillingClientStateListener listener) {
        Log.d(TAG, "startConnection() called with: listener = [" + listener + "]");

        // mContext comes from getApplicationContext() in the constructor, so this branch runs only
        // if that call returned null.
        if (mContext == null) {
            listener.onBillingSetupFinished(BillingResponseCode.ERROR);
            return;
        }
        // A new IapClient replaces any earlier one on every call, and it stays assigned even when
        // the environment check fails.
        mIapClient = Iap.getIapClient(mContext);
        //Check whether the current region supports HMS Core In-App Purchases.
        final Task<IsEnvReadyResult> task = mIapClient.isEnvReady();
        // The listener is told OK only after HMS confirms that IAP can be used in the current
        // region and account.
        task.addOnSuccessListener(result -> {
            mIsEnvReady = true;
            listener.onBillingSetupFinished(BillingResponseCode.OK);
        }).addOnFailureListener(e -> {
            mIsEnvReady = false;
            listener.onBillingSetupFinished(BillingResponseCode.ERROR);
            listener.onBillingServiceDisconnected();
            if (e instanceof IapApiException) {
                IapApiException iapApiException = (IapApiException) e;
                Status status = iapApiException.getStatus();
                // Per the log messages, 60050 means no HUAWEI ID is signed in and 60054 means the
                // account's region does not offer IAP.
                if (status.getStatusCode() == 60050) {
                    Log.i(TAG, "startConnection#addOnFailureListener: The HUAWEI ID is not signed in.");
                } else if (status.getStatusCode() == 60054) {
                    Log.i(TAG, "The service area of the signed-in HUAWEI ID is not a country or region where IAP is available.");
                }
            } else {
                Log.e(TAG, "other exception");
            }
        });
    }

    @Override
    public void endConnection() {
        Log.d(TAG, "endConnection() called");

        // Failures while destroying the broadcast manager are swallowed so that mIapClient is
        // still cleared afterwards.
        try {
            mBroadcastManager.destroy();
        } catch (Exception ignore) {
            // but ensure here nothing bad will happen
        }
        // After this, getConnectionState returns 3 and launchBillingFlow returns
        // SERVICE_DISCONNECTED until startConnection runs again.
        mIapClient = null;
    }

    @Override
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.d(TAG, "launchBillingFlow() called with: activity = [" + activity + "], params = [" + params + "]");

        if (!isReady()) {
            return BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
        }
        if (mIapClient == null) {
            return BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
        }
        // Throws IllegalArgumentException for a SKU type other than SUBS or INAPP, before any
        // purchase state is changed.
        int priceType = this.convertToProductType(params.getSkuType());
        // A new identifier is set for each flow and shared by the init event below and the success
        // event sent from consumeAsync.
        mUniquePaymentIdentifier = UUID.randomUUID().toString();
        mBillingFlowParams = params;
        // The stats object reads the fields and the SKU caches whenever BillingHelper calls its
        // getters; currency and amount come from the SKU or product details cached by earlier
        // detail queries.
        BillingHelper.recordMultiStoreEvent("MultistorePurchaseInit", BillingHelper.getMultiStorePaymentInitParams(new BillingHelper.OrderManagerStatsFields() {
            @Override
            public String getPackageName() {
                return mPackageName;
            }

            @Override
            public String getAppId() {
                return mAppId;
            }

            @Override
            public String getCurrencyCode() {
                return BillingHelper.getCurrencyCode(mSkuMap, params, mProductDetailsMap);
            }

            @Override
            public String getOrderAmount() {
                return BillingHelper.getOrderAmount(mSkuMap, params, mProductDetailsMap);
            }

            @Override
            public String getSellerGoodsId() {
                return params.getSku();
            }

            @Override
            public String getStoreType() {
                return "huawei";
            }

            @Override
            public String getUniquePaymentIdentifier() {
                return mUniquePaymentIdentifier;
            }
        }));
        // createPurchaseIntent only prepares the HMS payment screen; the payment itself happens
        // once that screen is shown through ProxyBillingActivity.
        mIapClient.createPurchaseIntent(createPurchaseIntentReq(priceType, params.getSku()))
                .addOnSuccessListener(result -> {
                    if (null == result) {
                        mPurchasesUpdatedListener.onPurchasesUpdated(BillingResponseCode.ERROR, null);
                        return;
                    }
                    Status status = result.getStatus();
                    if (null == status) {
                        Log.e(TAG, "status is null");
                        mPurchasesUpdatedListener.onPurchasesUpdated(BillingResponseCode.ERROR, null);
                        return;
                    }
                    // With a resolution, the HMS payment intent is wrapped in an immutable
                    // PendingIntent and handed to ProxyBillingActivity together with the result
                    // receiver, which later gets the payment result.
                    if (status.hasResolution()) {
                        Intent intent = new Intent(activity, ProxyBillingActivity.class);
                        intent.putExtra("result_receiver", mOnPurchaseFinishedReceiver);
                        PendingIntent paymentIntent = PendingIntent.getActivity(activity, REQ_CODE_BUY, status.getResolutionIntent(),
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        intent.putExtra("BUY_INTENT", paymentIntent);
                        activity.startActivity(intent);
                    } else {
                        Log.e(TAG, "intent is null");
                    }
                })
                .addOnFailureListener(e -> {
                    // Maps HMS status codes to response codes; exceptions of other types are
                    // reported as ERROR after logging their message.
                    if (e instanceof IapApiException) {
                        IapApiException iapApiException = (IapApiException) e;
                        int returnCode = iapApiException.getStatusCode();
                        switch (returnCode) {
                            case 60000:
                                mPurchasesUpdatedListener.onPurchasesUpdated(BillingResponseCode.USER_CANCELED, null);
                                break;
                            case 60001:
                                mPurchasesUpdatedListener.onPurchasesUpdated(BillingResponseCode.DEVELOPER_ERROR, null);
                                break;
                            case 60005:
                                mPurchasesUpdatedListener.onPurchasesUpdated(BillingResponseCode.SERVICE_UNAVAILABLE, null);
                                break;
                            case 60050:
                                // The HUAWEI ID is not signed in: let the user sign in
                                if (iapApiException.getStatus().hasResolution()) {
                                    try {
                                        iapApiException.getStatus().startResolutionForResult(activity, REQ_CODE_LOGIN);
                                    } catch (IntentSender.SendIntentException exp) {
                                        Log.e(TAG, exp.getMessage());
                                    }
                                } else {
                                    Log.e(TAG, "intent is null");
                                }
                                break;
                            case 60051:
                                mPurchasesUpdatedListener.onPurchasesUpdated(BillingResponseCode.ITEM_ALREADY_OWNED, null);
                                // As in the result receiver, the owned-purchase query after
                                // ITEM_ALREADY_OWNED has no listener, so its result is dropped.
                                queryPurchasesAsync(null, null);
                                break;
                            case 60052:
                                mPurchasesUpdatedListener.onPurchasesUpdated(BillingResponseCode.ITEM_NOT_OWNED, null);
                                break;
                            case 60053:
                                mPurchasesUpdatedListener.onPurchasesUpdated(BillingResponseCode.ERROR, null);
                                break;
                            case 60054:
                                // The service area of the signed-in HUAWEI ID is not a country or region where IAP is available.
                                mPurchasesUpdatedListener.onPurchasesUpdated(BillingResponseCode.FEATURE_NOT_SUPPORTED, null);
                                break;
                            default:
                                mPurchasesUpdatedListener.onPurchasesUpdated(BillingResponseCode.ERROR, null);
                                break;
                        }
                    } else {
                        Log.e(TAG, "createPurchaseIntent, exception: " + e.getMessage());
                        mPurchasesUpdatedListener.onPurchasesUpdated(BillingResponseCode.ERROR, null);
                    }
                });
        return BillingResponseCode.OK;
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        Log.d(TAG, "querySkuDetailsAsync() called with: params = [" + params + "], listener = [" + listener + "]");

        // When not connected, the call returns without invoking the listener, so the caller never
        // gets a response.
        if (this.mIapClient == null || !isReady()) {
            return;
        }
        List<String> productIds = params.getSkusList();
        ProductInfoReq req = new ProductInfoReq();
        // priceType: 0: consumable; 1: non-consumable; 2: auto-renewable subscription
        req.setPriceType(IapClient.PriceType.IN_APP_CONSUMABLE);
        req.setProductIds(productIds);
        Task<ProductInfoResult> task = this.mIapClient.obtainProductInfo(req);
        task.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                Log.d(TAG, "onSuccess() called with: result = [" + result + "]");

                if (result == null) {
                    Log.e(TAG, "obtainProductInfo, result is null");
                    listener.onSkuDetailsResponse(BillingResponseCode.ERROR, null);
                    return;
                }
                List<SkuDetails> skuDetailsList = new ArrayList<SkuDetails>();
                // Output follows the order of the requested ids, with results matched by id; a
                // requested id absent from the result is skipped, and a duplicated requested id
                // yields duplicate entries.
                for (String productId : productIds) {
                    if (result.getProductInfoList() == null) continue;
                    for (ProductInfo details : result.getProductInfoList()) {
                        if(details.getProductId().equals(productId)) {
                            try {
                                JSONObject detailsJson = new JSONObject();
                                detailsJson.put("productId", details.getProductId());
                                // Price types 0 and 1 (consumable, non-consumable) map to INAPP
                                // and anything else to SUBS, matching the priceType comment above.
                                detailsJson.put("type", (details.getPriceType() == 0 || details.getPriceType() == 1 ? SkuType.INAPP : SkuType.SUBS));
                                detailsJson.put("price", details.getPrice());
                                detailsJson.put("price_amount_micros", details.getMicrosPrice());
                                detailsJson.put("price_currency_code", details.getCurrency());
                                detailsJson.put("title", details.getProductName());
                                detailsJson.put("description", details.getProductDesc());
                                detailsJson.put("rewardToken", false);
                                // Each HMS product is rebuilt as the JSON form that SkuDetails
                                // parses; a JSONException skips only that product.
                                SkuDetails sd = new SkuDetails(detailsJson.toString(), "huawei");
                                mSkuMap.put(sd.getSku(), sd);
                                skuDetailsList.add(sd);
                            } catch (JSONException e) {
                                Log.e(TAG, "obtainProductInfo, JSONException: " + e.getMessage());
                            }
                        }
                    }
                }
                // OK is reported even when none of the requested ids matched, with an empty list
                // in that case.
                listener.onSkuDetailsResponse(BillingResponseCode.OK, skuDetailsList);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "obtainProductInfo, fail, "+e);
                listener.onSkuDetailsResponse(BillingResponseCode.ERROR, null);
            }
        });
    }

    @Override
    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        Log.d(TAG, "consumeAsync() called with: purchaseToken = [" + purchaseToken + "], listener = [" + listener + "]");

        // The success statistics are recorded before the consume request is sent, so they are
        // recorded whatever the consume outcome.
        BillingHelper.recordMultiStorePurchaseSuccess(new BillingHelper.PurchaseSuccessStatsFields() {
            @Override
            public String getPurchaseToken() {
                return purchaseToken;
            }

            @Override
            public String getPackageName() {
                return mPackageName;
            }

            @Override
            public String getAppId() {
                return mAppId;
            }

            @Override
            public String getCurrencyCode() {
                // Currency, amount and goods id come from the most recent launchBillingFlow
                // parameters, not from the token being consumed.
                return BillingHelper.getCurrencyCode(mSkuMap, mBillingFlowParams, mProductDetailsMap);
            }

            @Override
            public String getOrderAmount() {
                return BillingHelper.getOrderAmount(mSkuMap, mBillingFlowParams, mProductDetailsMap);
            }

            @Override
            public String getSellerGoodsId() {
                return mBillingFlowParams.getSku();
            }

            @Override
            public String getStoreType() {
                return "huawei";
            }

            @Override
            public String getUniquePaymentIdentifier() {
                return mUniquePaymentIdentifier;
            }

            @Override
            public String getOrderNo() {
                return mOrderId;
            }
        });
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        req.setPurchaseToken(purchaseToken);
        // The consume request carries a fixed developer challenge string.
        req.setDeveloperChallenge("testConsume");
        Task<ConsumeOwnedPurchaseResult> task = mIapClient.consumeOwnedPurchase(req);
        task.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
            @Override
            public void onSuccess(ConsumeOwnedPurchaseResult result) {
                Log.d(TAG, "onSuccess() called with: result = [" + result + "]");
                // Both outcomes return the same purchase token, so the caller can match responses
                // to requests.
                listener.onConsumeResponse(BillingResponseCode.OK, purchaseToken);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure() called with: e = [" + e + "]");
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    int returnCode = apiException.getStatusCode();
                    Log.e(TAG, "consumeOwnedPurchase fail, IapApiException returnCode: " + returnCode);
                } else {
                    Log.e(TAG, e.getMessage());
                }

                // Every failure, whether an IapApiException or not, is reported as ERROR after
                // logging its code or message.
                listener.onConsumeResponse(BillingResponseCode.ERROR, purchaseToken);
            }
        });
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Log.d(TAG, "acknowledgePurchase() called with: params = [" + params + "], listener = [" + listener + "]");

        // Answers synchronously; acknowledgement always reports FEATURE_NOT_SUPPORTED and never
        // contacts HMS.
        listener.onAcknowledgePurchaseResponse(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    @Override
    public int getConnectionState() {
        Log.d(TAG, "getConnectionState() called");

        // 3: closed, 0: environment ready, -1: environment not ready
        if (mIapClient == null)
            return 3;
        // With a client present, readiness depends only on the last isEnvReady outcome, for
        // example -1 after a failed startConnection.
        return mIsEnvReady ? 0 : -1;
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        Log.d(TAG, "queryProductDetailsAsync() called with: params = [" + params + "], listener = [" + listener + "]");

        // As in querySkuDetailsAsync, a disconnected client returns without calling the listener.
        if (this.mIapClient == null || !isReady()) {
            return;
        }
        // Only the product ids are taken from params; each product's type is ignored because the
        // request below always asks for consumables.
        List<String> productIds = params.getProductList().stream().map(QueryProductDetailsParams.Product::getProductId).collect(Collectors.toList());
        ProductInfoReq req = new ProductInfoReq();
        // priceType: 0: consumable; 1: non-consumable; 2: auto-renewable subscription
        req.setPriceType(IapClient.PriceType.IN_APP_CONSUMABLE);
        req.setProductIds(productIds);
        Task<ProductInfoResult> task = this.mIapClient.obtainProductInfo(req);
        task.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                if (result == null) {
                    Log.e(TAG, "obtainProductInfo, result is null");
                    listener.onProductDetailsResponse(BillingResponseCode.ERROR, null);
                    return;
                }
                List<ProductDetails> productDetailsList = new ArrayList<>();
                for(String productId : productIds){
                    if (result.getProductInfoList() == null) continue;
                    for (ProductInfo productInfo : result.getProductInfoList()) {
                        if(productInfo.getProductId().equals(productId)){
                            // The pricing phase takes its billing period and cycle count from the
                            // HMS subscription fields; its recurring mode is NON_RECURRING for
                            // price types 0 and 1 and INFINITE_RECURRING otherwise.
                            ProductDetails.PricingPhase pricingPhase = new ProductDetails.PricingPhase();
                            pricingPhase.setBillingPeriod(productInfo.getSubPeriod());
                            pricingPhase.setFormattedPrice(productInfo.getPrice());
                            pricingPhase.setPriceAmountMicros(productInfo.getMicrosPrice());
                            pricingPhase.setPriceCurrencyCode(productInfo.getCurrency());
                            pricingPhase.setBillingCycleCount(productInfo.getSubSpecialPeriodCycles());
                            pricingPhase.setRecurringMode(productInfo.getPriceType() == 0 || productInfo.getPriceType() == 1 ? ProductDetails.PricingPhase.RecurringMode.NON_RECURRING : ProductDetails.PricingPhase.RecurringMode.INFINITE_RECURRING);
                            // A one-time offer is filled for every product, including those marked
                            // SUBS, using the same price, micros and currency as the pricing
                            // phase.
                            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = new ProductDetails.OneTimePurchaseOfferDetails();
                            oneTimePurchaseOfferDetails.setFormattedPrice(productInfo.getPrice());
                            oneTimePurchaseOfferDetails.setPriceAmountMicros(productInfo.getMicrosPrice());
                            oneTimePurchaseOfferDetails.setPriceCurrencyCode(productInfo.getCurrency());
                            ProductDetails productDetails = new ProductDetails();
                            productDetails.setProductId(productInfo.getProductId());
                            productDetails.setDescription(productInfo.getProductDesc());
                            productDetails.setTitle(productInfo.getProductName());
                            // Name and title are both set from the HMS product name.
                            productDetails.setName(productInfo.getProductName());
                            productDetails.setProductType(productInfo.getPriceType() == 0 || productInfo.getPriceType() == 1 ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS);
                            productDetails.setPricingPhase(pricingPhase);
                            productDetails.setOneTimePurchaseOfferDetails(oneTimePurchaseOfferDetails);
                            mProductDetailsMap.put(productDetails.getProductId(),productDetails);
                            productDetailsList.add(productDetails);
                        }
                    }
                }
                // As with SKU details, OK is reported with a possibly empty list when no ids
                // matched.
                listener.onProductDetailsResponse(BillingResponseCode.OK,productDetailsList);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "obtainProductInfo, fail");
                listener.onProductDetailsResponse(BillingResponseCode.ERROR,null);
            }
        });
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams queryPurchasesParams, PurchasesResponseListener listener) {
        Log.d(TAG, "queryPurchasesAsync() called with: queryPurchasesParams = [" + queryPurchasesParams + "], listener = [" + listener + "]");

        OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();

        // Only consumable purchases are requested, and the continuation token stays null, so only
        // the first page HMS returns is read.
        ownedPurchasesReq.setPriceType(IapClient.PriceType.IN_APP_CONSUMABLE);
        ownedPurchasesReq.setContinuationToken(null);
        // queryPurchasesAsync reads mIapClient directly, so startConnection must have run first;
        // params are not read at all.
        Task<OwnedPurchasesResult> task = mIapClient.obtainOwnedPurchases(ownedPurchasesReq);
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                // callers may pass no listener to get the result delivered to
                if (listener == null) {
                    // Internal callers pass a null listener after ITEM_ALREADY_OWNED, and this
                    // return is where their result is dropped.
                    return;
                }
                // The user has purchased products.
                if (null != result && null != result.getInAppPurchaseDataList()) {
                    List<String> inAppPurchaseDataList = result.getInAppPurchaseDataList();
                    List<String> inAppSignature = result.getInAppSignature();
                    ArrayList<Purchase> purchases = new ArrayList<>();
                    for (int i = 0; i < inAppPurchaseDataList.size(); i++) {
                        String inAppPurchaseData = inAppPurchaseDataList.get(i);
                        // Signatures are paired with purchase data by index; a missing signature
                        // becomes null, which makes doCheck fail and skips that purchase.
                        String inAppSignatureData = inAppSignature != null && i < inAppSignature.size() ? inAppSignature.get(i) : null;
                        // Purchases whose data fails verification against pubKey are left out of
                        // the list, and the response stays OK.
                        if (!CipherUtil.doCheck(inAppPurchaseData, inAppSignatureData, pubKey)) {
                            Log.e(TAG, "obtainOwnedPurchases: verify signature failed");
                            continue;
                        }
                        try {
                            purchases.add(new HuaweiPurchase(inAppPurchaseData, inAppSignatureData));
                        } catch (JSONException e) {
                            // A purchase JSON that HuaweiPurchase cannot parse is rethrown
                            // unchecked from the success callback, so the listener is not called
                            // for that query.
                            throw new RuntimeException(e);
                        }
                    }
                    listener.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), purchases);
                } else {
                    // A null result or a null data list is reported as OK with an empty list, the
                    // same as owning nothing.
                    listener.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), new ArrayList<>());
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "obtainOwnedPurchases, fail");
                if (listener == null) {
                    return;
                }
                // Failures report ERROR with an empty list, never null, so callers can iterate the
                // list without a null check.
                listener.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build(), new ArrayList<>());
            }
        });
    }

    @Override
    public int showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
        Log.d(TAG, "showInAppMessages() called with: activity = [" + activity + "], params = [" + params + "], listener = [" + listener + "]");

        // In-app messages are not offered; the listener is never called and the code returns
        // synchronously.
        return BillingResponseCode.FEATURE_NOT_SUPPORTED;
    }

    @Override
    public int recordGameEvent(String eventName, String eventData, String userId) {
        // Uses the context held by the BillingClientProxy singleton, not this client's mContext,
        // and passes the version names of a fixed service package and of the host app, then the
        // host package name, the event data and the user id.
        Utils.recordGameEvent(BillingClientProxy.mBillingClientProxy.get().mContext, eventName,
                Utils.getVersionName(BillingClientProxy.mBillingClientProxy.get().mContext, "gg.ralvolin.billing.service2"), Utils.getVersionName(BillingClientProxy.mBillingClientProxy.get().mContext, BillingClientProxy.mBillingClientProxy.get().mContext.getPackageName()),
                BillingClientProxy.mBillingClientProxy.get().mContext.getPackageName(), eventData, userId);
        return BillingResponseCode.OK;
    }

    /**
     * Package-private mapping from a SkuType string to an HMS price type, compared ignoring case;
     * INAPP always maps to consumable, never to non-consumable.
     */
    int convertToProductType(String skuType) {
        Log.d(TAG, "convertToProductType() called with: skuType = [" + skuType + "]");

        int priceType;
        if (skuType.equalsIgnoreCase(BillingClient.SkuType.SUBS)) {
            priceType = IapClient.PriceType.IN_APP_SUBSCRIPTION;
        } else if (skuType.equalsIgnoreCase(BillingClient.SkuType.INAPP)) {
            priceType = IapClient.PriceType.IN_APP_CONSUMABLE;
        } else {
            // Any other value, including an empty string, throws; a null skuType fails earlier
            // with a NullPointerException from equalsIgnoreCase.
            throw new IllegalArgumentException("Unsupported SKU type: " + skuType);
        }
        return priceType;
    }

    private PurchaseIntentReq createPurchaseIntentReq(int priceType, String productId) {
        Log.d(TAG, "createPurchaseIntentReq() called with: type = [" + priceType + "], productId = [" + productId + "]");

        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setPriceType(priceType);
        req.setProductId(productId);
        // Every purchase request carries the same fixed developer payload string.
        req.setDeveloperPayload("testPurchase");
        return req;
    }

    /**
     * Reports a verified purchase only when its purchase state is 0; other states return silently,
     * a JSONException only logs, and only a failed signature check notifies the listener, with
     * DEVELOPER_ERROR.
     */
    private void deliverProduct(String inAppDataValue, String inAppDataSignature) {
        if (CipherUtil.doCheck(inAppDataValue, inAppDataSignature, pubKey)) {
            try {
                InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppDataValue);
                if (inAppPurchaseDataBean.getPurchaseState() == 0) {
                    ArrayList<Purchase> newPurchases = new ArrayList<>();
                    newPurchases.add(new HuaweiPurchase(inAppDataValue, inAppDataSignature));
                    mPurchasesUpdatedListener.onPurchasesUpdated(BillingResponseCode.OK, newPurchases);
                }
                return;
            } catch (JSONException e) {
                Log.e(TAG, "delivery:" + e.getMessage());
            }
        } else {
            Log.e(TAG, "delivery: verify signature failed");
            mPurchasesUpdatedListener.onPurchasesUpdated(BillingResponseCode.DEVELOPER_ERROR, null);
        }
    }

    /**
     * Verifies RSA signatures over HMS purchase data; the static doCheck needs no instance.
     */
    public static class CipherUtil {
        private static final String TAG = "CipherUtil";
        private static final String SIGN_ALGORITHMS = "SHA256WithRSA";

        public CipherUtil() {
        }

        /**
         * Returns true only when sign is a valid SHA256WithRSA signature of content's UTF-8 bytes
         * under publicKey; empty inputs and the caught checked exceptions all yield false.
         */
        public static boolean doCheck(String content, String sign, String publicKey) {
            Log.d(TAG, "doCheck() called with: content = [" + content + "], sign = [" + sign + "], publicKey = [" + publicKey + "]");

            if (TextUtils.isEmpty(publicKey)) {
                Log.e(TAG, "publicKey is null");
                return false;
            } else if (TextUtils.isEmpty(content) || TextUtils.isEmpty(sign)) {
                Log.e(TAG, "data is error");
                return false;
            } else {
                try {
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    // The key string is Base64 DER of an X.509 SubjectPublicKeyInfo; Base64.decode
                    // throws IllegalArgumentException on malformed input, and no catch below
                    // handles it, so it reaches the caller.
                    byte[] encodedKey = Base64.decode(publicKey, Base64.DEFAULT);
                    PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
                    Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
                    signature.initVerify(pubKey);
                    signature.update(content.getBytes("utf-8"));
                    // The signature string is also Base64-decoded, so a malformed signature string
                    // throws IllegalArgumentException instead of returning false.
                    boolean bverify = signature.verify(Base64.decode(sign, Base64.DEFAULT));
                    return bverify;
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, "doCheck NoSuchAlgorithmException" + e);
                } catch (InvalidKeySpecException e) {
                    Log.e(TAG, "doCheck InvalidKeySpecException" + e);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, "doCheck InvalidKeyException" + e);
                } catch (SignatureException e) {
                    Log.e(TAG, "doCheck SignatureException" + e);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "doCheck UnsupportedEncodingException" + e);
                }

                // Reached only after one of the checked exceptions above was logged.
                return false;
            }
        }
    }

    /**
     * Base64 X.509-encoded RSA public key against which every signature check in this class runs;
     * doCheck returns false for all data if it fails to parse.
     */
    private static final String pubKey = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAgThdq71qVcSGdvUlEDXBARGGqeoAIy3f7/gN2l4252V9UzRD/zEGpKejtjOMBNA1W612EFXF7EkkJXFSD6doxkz/vioNkRAXoke3m8MWt18PSxcir3QaDsJqJjydwMkFVEsgAl43UJAdPmrDM+oEG7EQJgN97rRTHVLf0IyQ4MyOKdv2+6GUWDeCLvtL09sYSnxvzGYugHij1YhqoQlqnk45SffIT7yCqx/vE931WuXOuMpm3EHIACB4+TXDIei/l+1zq/xLd147BJhMJcytMjJmTRJeWv90065yVBTS/ULC4e932hEgyxsW7jKhveEzE+2/T92YCGWszbrCHpZG4fPfYYzTo+sceNcE85CCkxfUy8ZJaW+EbYUD09uLtw73u+/JQMsy97mQpsqqX+QYQmqsUsoUqSpZQB2efnRD22eu4OS9WAvphVQpZ5AJmK++T25c4MoPvxCxfwbZb9J6OvrBqSIA6a3UTJbfdbZkRHzhHRZse/yYlZmfKMq+gTa3AgMBAAE=";
}
