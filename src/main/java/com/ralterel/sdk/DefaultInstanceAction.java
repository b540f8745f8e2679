/*
 * Privileged action whose run creates and returns a new DynamicRegistrar on each call.
 */
package com.ralterel.sdk;

import java.security.PrivilegedAction;

public final class DefaultInstanceAction implements PrivilegedAction<DynamicRegistrar> {

    @Override
    public final DynamicRegistrar run() {
        return new DynamicRegistrar();
    }
}
