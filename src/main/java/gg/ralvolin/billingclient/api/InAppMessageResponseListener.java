package gg.ralvolin.billingclient.api;

/** Passed to showInAppMessages, which this store does not support: nothing calls it. */
public interface InAppMessageResponseListener {
}
