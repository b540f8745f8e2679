/*
 * Privileged action whose run wraps the system class loader, together with the given
 * DynamicRegistrar, in a new ClassLoaderWrapper.
 */
package com.ralterel.sdk;

import java.security.PrivilegedAction;

public final class ClassLoaderAction implements PrivilegedAction<ClassLoaderWrapper> {

    public final DynamicRegistrar factory;

    public ClassLoaderAction(DynamicRegistrar factory) {
        this.factory = factory;
    }

    @Override
    public final ClassLoaderWrapper run() {
        return new ClassLoaderWrapper(factory, ClassLoader.getSystemClassLoader());
    }
}
