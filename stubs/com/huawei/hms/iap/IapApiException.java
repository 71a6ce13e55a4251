/* Stand-in for the HMS SDK, not the real SDK (which no public registry serves): only what this library calls. */
package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

/** A failed store call, with its status. */
public class IapApiException extends Exception {

    private final Status status;

    /**
     * Extends Exception here, whereas the SDK's extends ApiException.
     */
    public IapApiException(Status status) {
        super(String.valueOf(status.getStatusCode()));
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public int getStatusCode() {
        return status.getStatusCode();
    }
}
