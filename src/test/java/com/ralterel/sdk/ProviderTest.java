/*
 * Checks push provider registration. The registered provider's token is saved and sent. A second
 * provider with another scope can be added only once. Providers survive a new PushManager, and
 * messages and removal are handled per provider.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ralterel.sdk.push.ProviderRegistrar;
import com.ralterel.sdk.push.PushManager;
import com.ralterel.sdk.push.PushProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProviderTest extends SdkTestCase {
    /**
     * Static because a restarted PushManager builds its own OtherProvider instances by class, so
     * an instance field would not be seen here.
     */
    static final List<NotificationData> otherMessages = new ArrayList<>();

    /** A second provider an app may add, with its own scope and sender. */
    public static class OtherProvider extends PushProvider {
        public OtherProvider(Context context) {
            super(context);
        }

        @Override
        public void configFirebaseParams() {
            setFirebaseSenderId("other-sender");
        }

        @Override
        public String getProviderScope() {
            // The scope that removeProvider gets below to drop this provider.
            return "[OTHER]";
        }

        @Override
        public boolean shouldInit() {
            return false;
        }

        @Override
        public void onNewMessage(Context context, NotificationData message) {
            otherMessages.add(message);
        }

        @Override
        public void onNewToken(Context context, String token) {
        }
    }

    @Test
    public void registeredProviderGetsThePushTokenAndIsKeptAcrossRestarts() {
        startSdk();
        ProviderRegistrar.registerProvider();
        idle();

        // The token handed out by FirebaseMessaging is stored under fcm_token and posted to the
        // add endpoint with the api key.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, app.getSharedPreferences("push_data", Context.MODE_PRIVATE).getString("fcm_token", ""));
        awaitBackend("/api/v1/add/", "token_id=" + token, "api_key=" + API_KEY);
        assertEquals(1, ProviderRegistrar.manager.providers.size());

        // a second provider: the first of a name is kept, both are restored by class, each gets its own messages
        otherMessages.clear();
        ProviderRegistrar.manager.addProvider(new OtherProvider(app));
        OtherProvider duplicate = new OtherProvider(app);
        // A second instance of the same provider is not added; the list keeps the first one and
        // stays at two.
        ProviderRegistrar.manager.addProvider(duplicate);
        assertEquals(2, ProviderRegistrar.manager.providers.size());
        assertTrue(!ProviderRegistrar.manager.providers.contains(duplicate));
        ProviderRegistrar.manager.saveProviders();

        // A new PushManager reads the saved list back, so both providers are present without being
        // added again.
        PushManager restarted = new PushManager(app);
        assertEquals(2, restarted.providers.size());
        NotificationData message = new NotificationData();
        // With the title set to OtherProvider's sender id, the message reaches OtherProvider's
        // onNewMessage.
        message.title = "other-sender";
        restarted.dispatchMessage(message);
        assertEquals(1, otherMessages.size());

        restarted.removeProvider("[OTHER]");
        assertEquals(1, restarted.providers.size());
        assertTrue(restarted.providers.get(0) instanceof RalterelPushProvider);
    }
}
