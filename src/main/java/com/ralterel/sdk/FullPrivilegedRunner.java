package com.ralterel.sdk;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.Permissions;
import java.security.ProtectionDomain;

/**
 * Like BasicPrivilegedRunner, but also allows ArrayAccess.runnerPermission, thread-group changes
 * and context class loader override and set.
 */
public final class FullPrivilegedRunner implements PrivilegedExecutor {
    public static final AccessControlContext accessContext;

    static {
        Permission[] permissionArr = new Permission[5];
        // Reading this field initialises ArrayAccess first.
        permissionArr[0] = ArrayAccess.runnerPermission;
        permissionArr[1] = new RuntimePermission("enableContextClassLoaderOverride");
        permissionArr[2] = new RuntimePermission("modifyThreadGroup");
        permissionArr[3] = new RuntimePermission("getClassLoader");
        permissionArr[4] = new RuntimePermission("setContextClassLoader");

        int length = permissionArr.length;
        Permissions permissions = new Permissions();
        for (int i = 0; i < length; i++) {
            permissions.add(permissionArr[i]);
        }
        ProtectionDomain[] protectionDomainArr = {new ProtectionDomain(null, permissions)};
        accessContext = new AccessControlContext(protectionDomainArr);
    }

    public FullPrivilegedRunner() {
    }

    public FullPrivilegedRunner(int i) {
        this();
    }

    @Override
    public final ClassLoaderWrapper resolve(ArrayAccess arrayAccess) {
        // Runs CreateRunnerAction limited to these five permissions.
        return (ClassLoaderWrapper) AccessController.doPrivileged(new CreateRunnerAction(arrayAccess), accessContext);
    }
}
