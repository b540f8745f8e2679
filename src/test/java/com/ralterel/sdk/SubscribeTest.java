package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralterel.sdk.push_notification.RalterelPushNotificationHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SubscribeTest extends SdkTestCase {

    @Test
    public void pushTokenSubscribesTheDeviceAndTellsTheApp() throws Exception {
        List<String> subscribed = new ArrayList<>();
        RalterelConfiguration config = new RalterelConfiguration();
        config.setUserSubscriptionListener(subscribed::add);
        metaData();
        RalterelClient client = RalterelClient.getInstance(app, config, API_KEY, WEBSITE_ID);

        await("subscription", () -> subscribed.contains(client.getSubscribedToken()));
        String token = client.getSubscribedToken();
        assertTrue(client.tokenStore.UUID_PATTERN.matcher(token).matches());
        assertEquals("ralterel_token=" + token + ";", FileUtils.readAppFile(app, "ralterelCookie.txt"));
        String deviceToken = ApiKeyStore.firebaseToken;
        awaitBackend("/api/v1/add/", "token_id=" + deviceToken, "api_key=" + API_KEY, "website_id=42", "-> 200");
        awaitBackend("/api/v1/device/create/", "device_model=", "cookie=" + token, "-> 200");
        awaitBackend("/api/v1/location/", "cookie=" + token);
        assertTrue(client.tokenStore.verifyToken(app, deviceToken, token));

        // the same token again is skipped, and so is a location check within 12 minutes
        Thread.sleep(1000);
        int seen = backend().size();
        client.registerToken(deviceToken);
        RalterelPushNotificationHandler.handleNewToken(app, deviceToken);
        new LocationWorker(app).checkLocation();
        Thread.sleep(1000);
        idle();
        assertEquals(seen, backend().size());

        app.getSharedPreferences("Ralterel", Context.MODE_PRIVATE).edit()
                .putLong("LastLocationTime", System.currentTimeMillis() - 721000).commit();
        new LocationWorker(app).checkLocation();
        await("a second location check", () -> backend().size() > seen);
        assertTrue(backend().get(seen).contains("/api/v1/location/"));
    }

    @Test
    public void refusedAddStoresNoSubscriberToken() {
        RalterelClient.getInstance(app, new RalterelConfiguration(), "", WEBSITE_ID);

        awaitBackend("/api/v1/add/", "-> 400");
        awaitBackend("/api/v1/device/create/", "-> 403");
        assertFalse(SubscriptionStatus.isRegistered(app));
        assertEquals("", app.getSharedPreferences("Ralterel", Context.MODE_PRIVATE).getString("TOKEN", ""));
    }
}
