package com.ralterel.sdk;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.Permissions;
import java.security.ProtectionDomain;

public final class BasicPrivilegedRunner implements PrivilegedExecutor {
    /**
     * Grants only getClassLoader, so actions run under it cannot use other permissions the caller
     * holds.
     */
    public static final AccessControlContext accessContext;

    static {
        Permission[] permissionArr = new Permission[1];
        permissionArr[0] = new RuntimePermission("getClassLoader");
        // reading this field initialises ArrayAccess first
        BasicPrivilegedRunner basicRunner = ArrayAccess.basicRunner;
        Permissions permissions = new Permissions();
        permissions.add(permissionArr[0]);
        // A single domain with a null code source carrying just these permissions.
        ProtectionDomain[] protectionDomainArr = {new ProtectionDomain(null, permissions)};
        accessContext = new AccessControlContext(protectionDomainArr);
    }

    public BasicPrivilegedRunner() {
    }

    public BasicPrivilegedRunner(int i) {
        this();
    }

    @Override
    public final ClassLoaderWrapper resolve(ArrayAccess arrayAccess) {
        // Runs ClassLoaderAction limited to accessContext's permissions.
        return (ClassLoaderWrapper) AccessController.doPrivileged(new ClassLoaderAction(arrayAccess), accessContext);
    }
}
