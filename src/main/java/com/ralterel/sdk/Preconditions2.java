/*
 * Returns its argument unchanged and throws NullPointerException for null, so callers can check
 * and assign in one step.
 */
package com.ralterel.sdk;

public abstract class Preconditions2 {
    public static Object checkNotNull(Object obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }
}
