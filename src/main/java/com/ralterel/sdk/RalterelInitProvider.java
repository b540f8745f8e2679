/*
 * Content provider that starts the SDK at process launch. Its onCreate reads the website id and
 * API key from the app's manifest metadata, builds a RalterelConfiguration from further metadata
 * entries, and creates the client through the four-argument getInstance. When the required
 * metadata is missing, it logs and skips initialization instead of failing the app. Its data
 * methods do nothing and return null or 0.
 */
package com.ralterel.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.common.internal.Preconditions;

public class RalterelInitProvider extends ContentProvider {
    private static final String TAG = "RalterelInitProvider";
    @VisibleForTesting
    static final String EMPTY_APPLICATION_ID_PROVIDER_AUTHORITY = "com.ralterel.sdk.najvainitprovider";

    /**
     * Throws when the provider's manifest authority equals this fixed default string.
     */
    private static void checkContentProviderAuthority(@NonNull ProviderInfo info) {
        Preconditions.checkNotNull(info, "FirebaseInitProvider ProviderInfo cannot be null.");
        if ("com.ralterel.sdk.najvainitprovider".equals(info.authority)) {
            throw new IllegalStateException("Incorrect provider authority in manifest. Most likely due to a missing applicationId variable in application's build.gradle.");
        }
    }

    /**
     * Returns the app's ApplicationInfo with its metadata bundle loaded, or null when the package
     * lookup fails.
     */
    private ApplicationInfo getApplicationInfo(@NonNull Context context){
        PackageManager packageManager;
        String packageName;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getPackageManager();
            packageName = context.getPackageName();
            applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return applicationInfo;
    }

    public boolean onCreate() {

        int websiteId;
        String apiKey;

        // This first pass only validates. Any failure, including a null ApplicationInfo or
        // metadata bundle, is caught and logged, and onCreate returns false without creating the
        // client.
        try{



            ApplicationInfo appInfo = getApplicationInfo(this.getContext());
            if (AppInfoHolder.instance == null) {
                AppInfoHolder.instance = new AppInfoHolder(appInfo);
            }
            websiteId = AppInfoHolder.instance.appInfo.metaData.getInt("com.ralterel.sdk.metadata.WEBSITE_ID");
            // Bundle.getInt returns 0 for a missing key, so 0 counts as absent.
            if (websiteId == 0) {
                throw new RuntimeException("Error read MetaData : did you forget to add MetaData to manifest?");
            }

            apiKey = AppInfoHolder.instance.appInfo.metaData.getString("com.ralterel.sdk.metadata.API_KEY");
            if (apiKey == null){
                throw new RuntimeException("Error read MetaData : did you forget to add MetaData to manifest?");
            }


        }catch (Exception e){
            Logger.logDebug("RalterelInitProvider", "failed to initialize Ralterel on startup, metadata is not present");
            return false;
        }

        ApplicationInfo appInfo = getApplicationInfo(this.getContext());
        if (AppInfoHolder.instance == null) {
            AppInfoHolder.instance = new AppInfoHolder(appInfo);
        }
        appInfo = (ApplicationInfo) AppInfoHolder.instance.appInfo;
        websiteId = appInfo.metaData.getInt("com.ralterel.sdk.metadata.WEBSITE_ID");
        if (websiteId == 0) {
            throw new RuntimeException("Error read MetaData : did you forget to add MetaData to manifest?");
        }

        apiKey = appInfo.metaData.getString("com.ralterel.sdk.metadata.API_KEY");
        if (apiKey == null){
            throw new RuntimeException("Error read MetaData : did you forget to add MetaData to manifest?");
        }

        if(websiteId == 0){
            Logger.logDebug("RalterelInitProvider", "failed to initialize Ralterel on startup, metadata is not present");
            return false;
        }else{
            RalterelConfiguration config = new RalterelConfiguration();
            // This getInt with default 0 and the plain getInt below both give 0 for a missing
            // icon; only a positive resource id replaces the configuration's small icon.
            int customIcon = appInfo.metaData.getInt("com.ralterel.sdk.metadata.NOTIFICATION_ICON", 0);
            Logger.logDebug("METADATA", "notification icon: " + customIcon);

            int smallIcon = appInfo.metaData.getInt("com.ralterel.sdk.metadata.NOTIFICATION_ICON");
            if(smallIcon > 0) config.setNotificationSmallIcon(smallIcon);

            // Missing boolean entries read as false, so location stays off and both Firebase flags
            // are false unless the manifest sets them.
            boolean locationEnabled = appInfo.metaData.getBoolean("com.ralterel.sdk.metadata.LOCATION_ENABLED");
            if (locationEnabled) config.enableLocation();

            config.setFirebasePresent(appInfo.metaData.getBoolean("com.ralterel.sdk.metadata.FIREBASE_PRESENT", false));
            config.setFirebaseEnabled(appInfo.metaData.getBoolean("com.ralterel.sdk.metadata.FIREBASE_ENABLED"));

            // Passes the application context so the client does not keep the provider's own
            // context; if a client already exists, this call changes nothing.
            RalterelClient.getInstance(getContext().getApplicationContext(), config, apiKey, websiteId);
            return false;
        }
    }

    @Nullable
    public Cursor query(@NonNull Uri uri,
                        @Nullable String[] projection,
                        @Nullable String selection,
                        @Nullable String[] selectionArgs,
                        @Nullable String sortOrder) {

        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) { return null;
    }

    @Nullable
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    public int update(
            @NonNull Uri uri,
            @Nullable ContentValues values,
            @Nullable String selection,
            @Nullable String[] selectionArgs) {
        return 0;
    }
}
