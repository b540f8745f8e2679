/*
 * Callback that receives a single untyped result object.
 */
package com.ralterel.sdk;

public interface ResultCallback {
    void onResult(Object result);
}
