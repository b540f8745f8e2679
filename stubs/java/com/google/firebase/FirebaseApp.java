// Stand-in for the Firebase client (the push service can't be had here): keeps each initialised
// app under its name, with only the member the SDK calls. Compiled with the SDK, left out of its jar.
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static final Map<String, FirebaseApp> apps = new HashMap<>();

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        FirebaseApp app = new FirebaseApp(options);
        apps.put(name, app);
        return app;
    }
}
