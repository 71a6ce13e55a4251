package gg.ralvolin.billingclient.api;

/** Passed on by an app; nothing of it is read by this store. */
public class QueryPurchasesParams {
}
