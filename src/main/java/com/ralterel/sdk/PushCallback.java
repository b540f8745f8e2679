package com.ralterel.sdk;

/**
 * Callback for messages received by the push services.
 */
public interface PushCallback {

}
