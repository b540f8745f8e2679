/*
 * Wraps a Throwable as a future's result, marking failure rather than a value.
 */
package com.ralterel.sdk;

public final class FailureHolder {
    public final Throwable cause;

    public FailureHolder(Throwable cause) {
        this.cause = cause;
    }
}
