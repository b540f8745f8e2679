package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import com.ralterel.sdk.push.ProviderRegistrar;

import java.io.File;

import org.junit.Test;

public class StartTest extends SdkTestCase {

    @Test
    public void initProviderStartsTheSdkFromTheManifestMetaData() {
        RalterelClient client = startSdk("NOTIFICATION_ICON", 7, "LOCATION_ENABLED", true, "FIREBASE_PRESENT", true);

        assertEquals(API_KEY, client.apiKey);
        assertEquals(WEBSITE_ID, client.websiteId);
        assertEquals(API_KEY, ApiKeyStore.getApiKey(app));
        assertEquals(7, RalterelClient.configuration.getNotificationSmallIcon());
        assertTrue(RalterelClient.configuration.isFirebasePresent());
        assertTrue(new File(Logger.logFolder).getParentFile().equals(app.getFilesDir()));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("Ralterel_low_priority"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("Ralterel_high_priority").getImportance());
        assertTrue(ProviderRegistrar.manager.providers.get(0) instanceof RalterelPushProvider);
        awaitBackend("POST /api/v1/location/");
        awaitBackend("POST /api/v1/add/", "api_key=" + API_KEY);
    }
}
