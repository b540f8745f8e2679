package com.ralterel.sdk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;

public final class AppInfoHolder {
    // ----------------------------- FIELDS -----------------------------
    public static AppInfoHolder instance;
    /**
     * Stored as the broader PackageItemInfo type. It is set once by the constructor and never
     * reassigned.
     */
    public final PackageItemInfo appInfo;


    // --------------------------- CONSTRUCTORS ---------------------------

    public AppInfoHolder(ApplicationInfo appInfo) {
        this.appInfo = appInfo;
    }
}
