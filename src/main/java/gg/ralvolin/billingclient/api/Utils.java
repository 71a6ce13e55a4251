/*
 * Package lookups and game-event forwarding. getVersionName reads an installed package's
 * versionName, and recordGameEvent packs the event's fields into an ordered map that BillingHelper
 * writes as one log line.
 */
package gg.ralvolin.billingclient.api;

import android.content.Context;
import android.content.pm.PackageManager;

import gg.ralvolin.billingclient.util.BillingHelper;

import java.util.LinkedHashMap;
import java.util.Map;

class Utils {

    /** The versionName of an installed package, or null when it is not installed. */
    static String getVersionName(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra package data; only versionName is read.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    static void recordGameEvent(Context context, String eventName, String serviceVersionName, String appVersionName,
                                String packageName, String eventData, String userId) {
        // LinkedHashMap keeps these keys in insertion order, which is their order in the logged
        // line; a null value is printed as the text null.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("serviceVersionName", serviceVersionName);
        params.put("appVersionName", appVersionName);
        params.put("packageName", packageName);
        params.put("eventData", eventData);
        params.put("userId", userId);
        BillingHelper.recordMultiStoreEvent(eventName, params);
    }
}
