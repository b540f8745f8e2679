/*
 * Produces a value on demand; CompletionTask calls get once and completes its future with the
 * outcome.
 */
package com.ralterel.sdk;

public interface ValueSupplier {
    Object get();
}
