package com.ralterel.sdk;

import android.content.Context;

public abstract class ApiKeyStore {

    public static String websiteId;

    public static String apiKey;

    public static String firebaseToken;

    /**
     * Saves the ralterel apiKey and keeps it cached.
     *
     * @param context application context
     */
    public static void saveApiKey(Context context, String apiKey) {
        context.getSharedPreferences("name", Context.MODE_PRIVATE).edit()
                .putString("api_key", apiKey).apply();
        // apply() writes to disk asynchronously. Updating the cache at once lets getApiKey see the
        // new key immediately.
        ApiKeyStore.apiKey = apiKey;
    }

    public static int cachedWebsiteId;

    /**
     * @param context application context
     * @return ralterel apiKey
     */
    public static String getApiKey(Context context) {
        // A null or empty cache is reloaded from preferences. The result is still null if no key
        // was ever saved.
        if (apiKey == null || apiKey.isEmpty()) {
            apiKey = context.getSharedPreferences("name", Context.MODE_PRIVATE).getString("api_key", null);
        }
        return apiKey;
    }


}
