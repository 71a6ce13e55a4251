/* Stand-in for the HMS SDK, not the real SDK (which no public registry serves): only what this library calls. */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
