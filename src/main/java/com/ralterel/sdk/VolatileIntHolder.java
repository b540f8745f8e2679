/*
 * Mutable int box whose volatile field makes writes visible across threads.
 */
package com.ralterel.sdk;

public final class VolatileIntHolder {
    public volatile int value;
}
