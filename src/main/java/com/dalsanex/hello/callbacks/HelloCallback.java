/*
 * Callers get success, the subscriber id and a request code in one call.
 */
package com.dalsanex.hello.callbacks;

/**
 * Result of a request that changes the device's subscriptions.
 */
public interface HelloCallback {
    void onRequestFinished(boolean success, String subId, Integer requestCode);
}
