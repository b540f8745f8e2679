// Stand-in for the Firebase client (the push service can't be had here): hands out the device's
// registration token, made once per process as the push server would issue it. Messages arrive as
// the host delivers them, a c2dm RECEIVE broadcast to PushReceiver. Left out of the SDK's jar.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token;

    private FirebaseMessaging() {
        byte[] bytes = new byte[96];
        new SecureRandom().nextBytes(bytes);
        token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
