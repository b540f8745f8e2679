package com.ralterel.sdk;

import java.security.PrivilegedAction;

/**
 * Privileged action that wraps the given source in an IsolatedClassLoaderWrapper.
 */
public final class CreateRunnerAction implements PrivilegedAction {
    public final ArrayAccess source;

    public CreateRunnerAction(ArrayAccess arrayAccess) {
        this.source = arrayAccess;
    }

    @Override
    public final Object run() {
        return new IsolatedClassLoaderWrapper(this.source);
    }
}
