package com.ralterel.sdk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;

public final class AppInfoHolder {
    public static AppInfoHolder instance;
    /**
     * Stored as the broader PackageItemInfo type. It is set once by the constructor and never
     * reassigned.
     */
    public final PackageItemInfo appInfo;

    public AppInfoHolder(ApplicationInfo appInfo) {
        this.appInfo = appInfo;
    }
}
