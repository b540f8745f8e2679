package com.ralterel.sdk;

import android.net.Uri;
import android.os.Build;

public abstract class ApiUrls {

    /**
     * Appends each path as an encoded segment plus a trailing slash, e.g. ("device", "create")
     * gives ".../api/v1/device/create/".
     */
    public static String buildUrl(String... paths) {
        Uri.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            builder = Uri.parse("https://push-api.push-service.example/api/v1").buildUpon();
        else
            builder = Uri.parse("https://app.push-service-app.example/api/v1").buildUpon();

        for (String path : paths) {
            builder.appendPath(path);
        }

        return builder.build()
                .toString() + "/";
    }
}
