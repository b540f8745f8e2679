package com.ralterel.sdk;

import android.content.Context;

public abstract class PreferenceStore {
    /**
     * Writes to the "Ralterel" preferences file, not the "name" file.
     */
    public static void savePreference(Context context, String key, String value) {
        context.getSharedPreferences("Ralterel", Context.MODE_PRIVATE).edit()
                .putString(key, value).apply();
    }
}
