package gg.ralvolin.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.huawei.hms.iap.IapClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Each job of the library, run as an app runs it: the client from BillingClientProxy, on the HMS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingClientTest {

    private final List<Integer> updates = new ArrayList<>();
    private final List<String> setup = new ArrayList<>();
    private Activity activity;
    private BillingClient client;

    @Before
    public void setUp() {
        IapClient.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        client = BillingClientProxy.newBillingClient(activity, "app-1", (code, purchases) -> updates.add(code));
    }

    private void connect() {
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                setup.add("finished " + responseCode + " ready " + client.isReady());
            }

            @Override
            public void onBillingServiceDisconnected() {
                setup.add("disconnected");
            }
        });
    }

    private static BillingFlowParams flow(String sku, String skuType) {
        return BillingFlowParams.newBuilder().setSku(sku).setSkuType(skuType).build();
    }

    @Test
    public void startGivesAClientThatKeepsTheApplicationContext() {
        assertSame(activity.getApplicationContext(), BillingClientProxy.mBillingClientProxy.get().mContext);
        assertFalse(client.isReady());
        assertEquals(3, client.getConnectionState());
    }

    @Test
    public void connectReportsOkAndReady() {
        connect();
        assertEquals(List.of("finished 0 ready true"), setup);
        assertTrue(client.isReady());
        assertEquals(0, client.getConnectionState());
    }

    @Test
    public void connectWhenTheEnvironmentCheckFailsReportsErrorThenDisconnect() {
        IapClient.failWith("isEnvReady", 60050, null);
        connect();
        assertEquals(List.of("finished 6 ready false", "disconnected"), setup);
        assertFalse(client.isReady());
        assertEquals(-1, client.getConnectionState());
    }

    @Test
    public void endConnectionClosesTheClient() {
        connect();
        client.endConnection();
        assertEquals(3, client.getConnectionState());
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                client.launchBillingFlow(activity, flow("gems", BillingClient.SkuType.INAPP)));
    }

    @Test
    public void featureSupport() {
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS));
        connect();
        assertEquals(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS));
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR, client.isFeatureSupported("unknownFeature"));
    }
}
