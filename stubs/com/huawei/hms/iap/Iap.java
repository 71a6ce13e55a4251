/* Stand-in for the HMS SDK, not the real SDK (which no public registry serves): only what this library calls. */
package com.huawei.hms.iap;

import android.content.Context;

public class Iap {

    public static IapClient getIapClient(Context context) {
        // The context is ignored here, unlike in the SDK.
        return new IapClient();
    }
}
