package com.ralterel.sdk;

import android.content.Context;

/**
 * Carries the Context that HttpRequester uses to read and write the ralterel cookie file.
 */
public final class ContextHolder {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }

}
