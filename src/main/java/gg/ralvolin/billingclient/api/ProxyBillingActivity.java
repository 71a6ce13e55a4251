/*
 * Sits between the client and the payment screen, so the screen's result comes back to an
 * Activity. Both the failure path in onCreate and onActivityResult send exactly one code through
 * the stored receiver and then finish, so each launch produces one answer.
 */
package gg.ralvolin.billingclient.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

/**
 * Starts the store's payment screen for a result and hands that result to the client's
 * ResultReceiver: OK for RESULT_OK, USER_CANCELED for anything else, with the result's extras.
 */
public class ProxyBillingActivity extends Activity {

    private static final String TAG = "ProxyBillingActivity";
    private ResultReceiver mResultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResultReceiver = getIntent().getParcelableExtra("result_receiver");
        PendingIntent buyIntent = getIntent().getParcelableExtra("BUY_INTENT");
        try {
            // Uses REQ_CODE_BUY, an empty fill-in Intent and no flag changes, so the
            // PendingIntent's own Intent is sent as it stands.
            startIntentSenderForResult(buyIntent.getIntentSender(), BillingClientImplHuawei.REQ_CODE_BUY, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "could not start the payment screen", e);
            // Sends ERROR with no extras and finishes at once, so the client still gets an answer
            // even though no screen ran.
            mResultReceiver.send(BillingClient.BillingResponseCode.ERROR, null);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The store's own status travels in the extras and the client reads it there, so RESULT_OK
        // with returnCode 60000 still ends as USER_CANCELED in the test.
        mResultReceiver.send(resultCode == RESULT_OK ? BillingClient.BillingResponseCode.OK : BillingClient.BillingResponseCode.USER_CANCELED,
                data == null ? null : data.getExtras());
        finish();
    }
}
