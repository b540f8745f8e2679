package com.ralterel.sdk;

/**
 * Produces a ClassLoaderWrapper for an ArrayAccess under some permission context.
 */
public interface PrivilegedExecutor {
    ClassLoaderWrapper resolve(ArrayAccess arrayAccess);
}
