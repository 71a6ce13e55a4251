/*
 * Robolectric tests that drive the client as an app would, through BillingClientProxy, against the
 * test's IapClient. IapClient can be stocked with products and owned purchases and told to fail a
 * named call with a status code. Listeners write into plain lists, and the assertions read those
 * lists, the started activities and the log lines written under the BillingHelper and
 * BillingClientImplHuawei tags. A purchase is followed end to end: the test launches it, creates
 * the ProxyBillingActivity it starts, then feeds that activity a result.
 */
package gg.ralvolin.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ProductInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Each job of the library, run as an app runs it: the client from BillingClientProxy, on the HMS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingClientTest {

    /**
     * Response codes delivered to the PurchasesUpdatedListener, in arrival order.
     */
    private final List<Integer> updates = new ArrayList<>();
    /**
     * One entry per connection callback, in the order they fired.
     */
    private final List<String> setup = new ArrayList<>();
    private Activity activity;
    private BillingClient client;

    @Before
    public void setUp() {
        // IapClient's products, owned purchases and failures are set through static calls, so they
        // are reset before each test.
        IapClient.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The update listener records only the code, which is all the tests compare.
        client = BillingClientProxy.newBillingClient(activity, "app-1", (code, purchases) -> updates.add(code));
    }

    private void connect() {
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Records the code together with isReady() as seen inside the callback, so a test
                // checks readiness at the moment setup finished.
                setup.add("finished " + responseCode + " ready " + client.isReady());
            }

            @Override
            public void onBillingServiceDisconnected() {
                setup.add("disconnected");
            }
        });
    }

    private static void stockProducts() {
        // gems costs 1990000 micros in EUR, which getOrderAmount turns into orderAmount=1.99 in
        // the init event.
        IapClient.addProduct(new ProductInfo("gems", "Gems", "A bag of gems", "EUR 1.99", 1990000, "EUR", 0, null, 0));
        IapClient.addProduct(new ProductInfo("coins", "Coins", "A pile of coins", "EUR 0.99", 990000, "EUR", 0, null, 0));
    }

    private static SkuDetailsParams skus(String... ids) {
        return SkuDetailsParams.newBuilder().setSkusList(List.of(ids)).build();
    }

    private static QueryProductDetailsParams products(String... ids) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : ids) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).build());
        }
        return QueryProductDetailsParams.newBuilder().setProductList(products).build();
    }

    private static BillingFlowParams flow(String sku, String skuType) {
        return BillingFlowParams.newBuilder().setSku(sku).setSkuType(skuType).build();
    }

    /** Launches a purchase of gems and creates the ProxyBillingActivity that it starts. */
    private ProxyBillingActivity launch() {
        assertEquals(BillingClient.BillingResponseCode.OK, client.launchBillingFlow(activity, flow("gems", BillingClient.SkuType.INAPP)));
        // The client starts ProxyBillingActivity from the app's activity; building it from that
        // Intent and calling create() runs its onCreate, which starts the payment screen.
        return Robolectric.buildActivity(ProxyBillingActivity.class, shadowOf(activity).getNextStartedActivity()).create().get();
    }

    /** The payment screen answers the proxy, which hands the answer on to the client. */
    private static void pay(ProxyBillingActivity proxy, int resultCode, Intent data) {
        // The request code matches the one the proxy used; idling the main looper lets anything
        // the result posts there run before the test asserts.
        shadowOf(proxy).callOnActivityResult(BillingClientImplHuawei.REQ_CODE_BUY, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent storeResult(int returnCode, String purchaseData, String signature) {
        // The extras of a payment screen's result: returnCode holds the store status, and the
        // other two are the keys BillingHelper.extractPurchases reads.
        return new Intent().putExtra("returnCode", returnCode).putExtra("inAppPurchaseData", purchaseData)
                .putExtra("inAppDataSignature", signature);
    }

    private static String purchaseData(String token) {
        // Purchase reads orderId, productId and purchaseToken from this JSON.
        return "{\"orderId\":\"order-1\",\"productId\":\"gems\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":0}";
    }

    /** A signature by a key made for the test, which the library's pubKey refuses. */
    private static String signedByAnotherKey(String data) throws Exception {
        return CipherUtilTest.sign(CipherUtilTest.newKeyPair().getPrivate(), data);
    }

    /** The last statistics event of that name, as BillingHelper logged it. */
    private static String event(String name) {
        // reduce keeps the last matching message, and orElse gives "" so a failing contains check
        // shows an empty message rather than throwing.
        return ShadowLog.getLogsForTag("BillingHelper").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith(name + " ")).reduce((first, last) -> last).orElse("");
    }

    private static boolean clientLogged(String message) {
        return ShadowLog.getLogsForTag("BillingClientImplHuawei").stream().anyMatch(log -> log.msg.startsWith(message));
    }

    @Test
    public void startGivesAClientThatKeepsTheApplicationContext() {
        // newBillingClient stores the application Context, not the Activity, in the static proxy.
        assertSame(activity.getApplicationContext(), BillingClientProxy.mBillingClientProxy.get().mContext);
        // A fresh client is not ready and reports connection state 3 before startConnection.
        assertFalse(client.isReady());
        assertEquals(3, client.getConnectionState());
    }

    @Test
    public void connectReportsOkAndReady() {
        connect();
        // Setup answers OK once, and isReady() is already true inside the callback; the state then
        // reads 0.
        assertEquals(List.of("finished 0 ready true"), setup);
        assertTrue(client.isReady());
        assertEquals(0, client.getConnectionState());
    }

    @Test
    public void connectWhenTheEnvironmentCheckFailsReportsErrorThenDisconnect() {
        // A failing environment check yields ERROR with isReady() false, then a disconnect notice,
        // in that order, and state -1.
        IapClient.failWith("isEnvReady", 60050, null);
        connect();
        assertEquals(List.of("finished 6 ready false", "disconnected"), setup);
        assertFalse(client.isReady());
        assertEquals(-1, client.getConnectionState());
    }

    @Test
    public void endConnectionClosesTheClient() {
        connect();
        // After endConnection the state goes back to 3, and a new purchase is refused with
        // SERVICE_DISCONNECTED instead of starting.
        client.endConnection();
        assertEquals(3, client.getConnectionState());
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                client.launchBillingFlow(activity, flow("gems", BillingClient.SkuType.INAPP)));
    }

    @Test
    public void aPaymentResultAfterEndConnectionReachesNoListener() {
        connect();
        ProxyBillingActivity proxy = launch();
        // The connection ends while the payment screen is open; its later result is dropped with a
        // log line and never reaches the listener.
        client.endConnection();
        pay(proxy, Activity.RESULT_OK, storeResult(60000, null, null));
        assertTrue(updates.isEmpty());
        assertTrue(clientLogged("PurchasesUpdatedListener is null"));
    }

    @Test
    public void featureSupport() {
        // Before connecting, every feature answers SERVICE_DISCONNECTED; once connected,
        // subscriptions are not supported and an unknown name gives DEVELOPER_ERROR.
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS));
        connect();
        assertEquals(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS));
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR, client.isFeatureSupported("unknownFeature"));
    }

    @Test
    public void querySkuDetailsAnswersTheRequestedProductsInOrder() {
        stockProducts();
        connect();
        List<String> answer = new ArrayList<>();
        // missing is not stocked, so the answer skips it and keeps the request order of the
        // others: coins, then gems.
        client.querySkuDetailsAsync(skus("coins", "missing", "gems"), (code, list) -> {
            answer.add("code " + code);
            for (SkuDetails details : list) {
                answer.add(String.join(" ", details.getSku(), details.getType(), details.getPrice(),
                        String.valueOf(details.getPriceAmountMicros()), details.getPriceCurrencyCode(),
                        details.getTitle(), details.getDescription()));
            }
        });
        assertEquals(List.of("code 0", "coins inapp EUR 0.99 990000 EUR Coins A pile of coins",
                "gems inapp EUR 1.99 1990000 EUR Gems A bag of gems"), answer);
    }

    @Test
    public void queryProductDetailsFillsThePricingPhaseAndOneTimeOffer() {
        stockProducts();
        connect();
        List<ProductDetails> answer = new ArrayList<>();
        client.queryProductDetailsAsync(products("gems", "coins"), (code, list) -> {
            assertEquals(BillingClient.BillingResponseCode.OK, code);
            answer.addAll(list);
        });
        // Both products come back, gems first, as they were requested.
        assertEquals(2, answer.size());
        ProductDetails gems = answer.get(0);
        // The client fills both title and name from the product's title.
        assertEquals(List.of("gems", "Gems", "Gems", "A bag of gems", "inapp"),
                List.of(gems.getProductId(), gems.getTitle(), gems.getName(), gems.getDescription(), gems.getProductType()));
        ProductDetails.PricingPhase phase = gems.getPricingPhase();
        // A one-time product gets a single pricing phase at its price, with 0 cycles,
        // NON_RECURRING and no billing period.
        assertEquals(List.of("EUR 1.99", 1990000L, "EUR", 0, ProductDetails.PricingPhase.RecurringMode.NON_RECURRING),
                List.of(phase.getFormattedPrice(), phase.getPriceAmountMicros(), phase.getPriceCurrencyCode(),
                        phase.getBillingCycleCount(), phase.getRecurringMode()));
        assertNull(phase.getBillingPeriod());
        ProductDetails.OneTimePurchaseOfferDetails offer = gems.getOneTimePurchaseOfferDetails();
        assertEquals(List.of("EUR 1.99", 1990000L, "EUR"),
                List.of(offer.getFormattedPrice(), offer.getPriceAmountMicros(), offer.getPriceCurrencyCode()));
        assertEquals("coins", answer.get(1).getProductId());
    }

    @Test
    public void productQueriesAnswerErrorWhenTheStoreFailsAndNothingBeforeConnecting() {
        stockProducts();
        List<Integer> answers = new ArrayList<>();
        // Before startConnection the query gets no answer at all, not even an error.
        client.querySkuDetailsAsync(skus("gems"), (code, list) -> answers.add(code));
        assertTrue(answers.isEmpty());
        connect();
        // One failWith makes both kinds of query fail; -100 would mark a non-null list, so the
        // expected values show each failure arrived as ERROR with a null list.
        IapClient.failWith("obtainProductInfo", 60005, null);
        client.querySkuDetailsAsync(skus("gems"), (code, list) -> answers.add(list == null ? code : -100));
        client.queryProductDetailsAsync(products("gems"), (code, list) -> answers.add(list == null ? code : -100));
        assertEquals(List.of(BillingClient.BillingResponseCode.ERROR, BillingClient.BillingResponseCode.ERROR), answers);
    }

    @Test
    public void purchaseRecordsTheInitEventAndRunsThePaymentScreenThroughTheProxy() {
        stockProducts();
        connect();
        // Caching gems through a sku query gives the init event its currency and amount.
        client.querySkuDetailsAsync(skus("gems"), (code, list) -> { });
        ProxyBillingActivity proxy = launch();
        // The init event is logged when launchBillingFlow runs, before any payment result arrives.
        assertTrue(event("MultistorePurchaseInit"), event("MultistorePurchaseInit").contains(
                "appId=app-1, currencyCode=EUR, orderAmount=1.99, sellerGoodsId=gems, storeType=huawei"));
        // The proxy started the PendingIntent whose Intent carries IapClient.ACTION_PAY, using
        // REQ_CODE_BUY.
        ShadowActivity.IntentSenderRequest request = shadowOf(proxy).getLastIntentSenderRequest();
        assertEquals(BillingClientImplHuawei.REQ_CODE_BUY, request.requestCode);
        PendingIntent paymentScreen = ((RoboIntentSender) request.intentSender).getPendingIntent();
        assertEquals(IapClient.ACTION_PAY, shadowOf(paymentScreen).getSavedIntent().getAction());

        // A cancelled screen with no data yields USER_CANCELED, and the proxy finishes.
        pay(proxy, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(BillingClient.BillingResponseCode.USER_CANCELED), updates);
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void paymentScreenResultsReachTheListener() throws Exception {
        connect();
        // Every screen returns RESULT_OK, so the store's returnCode decides: 60000 gives
        // USER_CANCELED, 60051 ITEM_ALREADY_OWNED, 1 ERROR, and 0 with a purchase whose signature
        // fails verification gives DEVELOPER_ERROR.
        pay(launch(), Activity.RESULT_OK, storeResult(60000, null, null));
        pay(launch(), Activity.RESULT_OK, storeResult(60051, null, null));
        pay(launch(), Activity.RESULT_OK, storeResult(1, null, null));
        pay(launch(), Activity.RESULT_OK, storeResult(0, purchaseData("token-1"), signedByAnotherKey(purchaseData("token-1"))));
        assertEquals(List.of(BillingClient.BillingResponseCode.USER_CANCELED, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
                BillingClient.BillingResponseCode.ERROR, BillingClient.BillingResponseCode.DEVELOPER_ERROR), updates);
    }

    @Test
    public void failingPurchaseRequestsMapTheirStatusCodes() {
        connect();
        // Status codes from a failed createPurchaseIntent paired with the single response code
        // each must deliver; 60053 and 60099 both end as ERROR.
        int[][] statusToResponse = {
                {60000, BillingClient.BillingResponseCode.USER_CANCELED},
                {60001, BillingClient.BillingResponseCode.DEVELOPER_ERROR},
                {60005, BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE},
                {60051, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED},
                {60052, BillingClient.BillingResponseCode.ITEM_NOT_OWNED},
                {60053, BillingClient.BillingResponseCode.ERROR},
                {60054, BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED},
                {60099, BillingClient.BillingResponseCode.ERROR}};
        for (int[] pair : statusToResponse) {
            IapClient.failWith("createPurchaseIntent", pair[0], null);
            // Cleared each round so the check sees exactly the one code that round delivered.
            updates.clear();
            client.launchBillingFlow(activity, flow("gems", BillingClient.SkuType.INAPP));
            assertEquals("status " + pair[0], List.of(pair[1]), updates);
        }
    }

    @Test
    public void notSignedInStartsTheSignInScreenForAResult() {
        connect();
        Intent signIn = new Intent("sign-in");
        // Failing with 60050 and an Intent makes the client start that Intent for a result under
        // REQ_CODE_LOGIN instead of reporting a code.
        IapClient.failWith("createPurchaseIntent", 60050, signIn);
        client.launchBillingFlow(activity, flow("gems", BillingClient.SkuType.INAPP));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BillingClientImplHuawei.REQ_CODE_LOGIN, started.requestCode);
        assertEquals("sign-in", started.intent.getAction());
        assertTrue(updates.isEmpty());
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownSkuTypeThrows() {
        connect();
        // "bundle" is neither SkuType string, so launchBillingFlow throws instead of answering
        // with a code.
        client.launchBillingFlow(activity, flow("gems", "bundle"));
    }

    @Test
    public void consumeRecordsTheSuccessEventThenConsumesTheOwnedPurchase() throws Exception {
        stockProducts();
        connect();
        client.querySkuDetailsAsync(skus("gems"), (code, list) -> { });
        String data = purchaseData("token-1");
        // Gives the store an owned consumable with token-1 for consumeAsync to find.
        IapClient.addOwnedPurchase(IapClient.PriceType.IN_APP_CONSUMABLE, data, signedByAnotherKey(data));
        launch();
        // Pulls the uniquePaymentIdentifier value, up to the next comma or brace, from the init
        // event so the success event can be checked against it.
        String paymentIdentifier = event("MultistorePurchaseInit").replaceAll(".*uniquePaymentIdentifier=([^,}]*).*", "$1");
        List<String> answers = new ArrayList<>();
        client.consumeAsync("token-1", (code, token) -> answers.add(code + " " + token));
        assertEquals(List.of("0 token-1"), answers);
        // The success event repeats the init fields in the same order, then purchaseToken and
        // orderNo, which is null here.
        assertEquals("MultistorePurchaseSuccess {packageName=" + activity.getPackageName() + ", appId=app-1, currencyCode=EUR, "
                + "orderAmount=1.99, sellerGoodsId=gems, storeType=huawei, uniquePaymentIdentifier=" + paymentIdentifier
                + ", purchaseToken=token-1, orderNo=null}", event("MultistorePurchaseSuccess"));

        // A second consume of the same token answers 6, ERROR, and still echoes the token.
        client.consumeAsync("token-1", (code, token) -> answers.add(code + " " + token));
        assertEquals(List.of("0 token-1", "6 token-1"), answers);
    }

    @Test
    public void queryPurchasesDropsWhatDoesNotVerifyAndAnswersErrorWhenTheStoreFails() throws Exception {
        connect();
        String data = purchaseData("token-1");
        IapClient.addOwnedPurchase(IapClient.PriceType.IN_APP_CONSUMABLE, data, signedByAnotherKey(data));
        List<String> answers = new ArrayList<>();
        PurchasesResponseListener listener = (result, purchases) -> answers.add(result.getResponseCode() + " " + purchases.size());
        // The owned purchase fails signature verification, so it is logged and left out: the
        // answer is OK with an empty list.
        client.queryPurchasesAsync(new QueryPurchasesParams(), listener);
        assertTrue(clientLogged("obtainOwnedPurchases: verify signature failed"));
        IapClient.failWith("obtainOwnedPurchases", 60005, null);
        // When the store fails, the answer is ERROR with an empty list rather than null, since the
        // listener reads purchases.size().
        client.queryPurchasesAsync(new QueryPurchasesParams(), listener);
        assertEquals(List.of("0 0", "6 0"), answers);
    }

    @Test
    public void acknowledgeAndInAppMessagesAreNotSupported() {
        connect();
        List<Integer> answers = new ArrayList<>();
        // acknowledgePurchase answers through its listener and showInAppMessages through its
        // return value; both give FEATURE_NOT_SUPPORTED.
        client.acknowledgePurchase(new AcknowledgePurchaseParams(), answers::add);
        assertEquals(List.of(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED), answers);
        assertEquals(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
                client.showInAppMessages(activity, new InAppMessageParams(), new InAppMessageResponseListener() { }));
    }

    @Test
    public void gameEventIsRecordedWithTheServiceAndAppVersions() {
        String app = activity.getPackageName();
        // Sets the app's own versionName, which the event reports as appVersionName.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(app).versionName = "1.5";
        // Game events need no connection; with the service package not installed,
        // serviceVersionName is null.
        assertEquals(BillingClient.BillingResponseCode.OK, client.recordGameEvent("level_up", "{\"level\":3}", "user-7"));
        assertEquals("level_up {serviceVersionName=null, appVersionName=1.5, packageName=" + app
                + ", eventData={\"level\":3}, userId=user-7}", event("level_up"));

        PackageInfo service = new PackageInfo();
        service.packageName = "gg.ralvolin.billing.service2";
        service.versionName = "2.4";
        // Installing the package named here makes serviceVersionName its versionName, 2.4.
        shadowOf(activity.getPackageManager()).installPackage(service);
        client.recordGameEvent("level_up", "{}", "user-7");
        assertTrue(event("level_up"), event("level_up").startsWith("level_up {serviceVersionName=2.4, appVersionName=1.5"));
    }
}
