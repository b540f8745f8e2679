/*
 * Checks how the SDK starts and stops under Robolectric. Each test begins from the singletons
 * cleared by SdkTestCase and starts the SDK either through the init provider with manifest
 * meta-data or through RalterelClient.getInstance. It then checks the client's fields, the
 * configuration, system services and the request lines the backend logged since the test began.
 * Requests run off the main thread, so checks on them use awaitBackend, which keeps idling the
 * main looper until a matching line appears or 20 seconds pass.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import com.ralterel.sdk.push.ProviderRegistrar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends SdkTestCase {

    @Test
    public void initProviderStartsTheSdkFromTheManifestMetaData() {
        // 7 is an Integer, so metaData stores it with putInt, and each true goes in with
        // putBoolean; the asserts below show each value reached the configuration.
        RalterelClient client = startSdk("NOTIFICATION_ICON", 7, "LOCATION_ENABLED", true, "FIREBASE_PRESENT", true);

        assertEquals(API_KEY, client.apiKey);
        assertEquals(WEBSITE_ID, client.websiteId);
        assertEquals(API_KEY, ApiKeyStore.getApiKey(app));
        assertEquals(7, RalterelClient.configuration.getNotificationSmallIcon());
        assertTrue(RalterelClient.configuration.isLocationEnabled());
        assertTrue(RalterelClient.configuration.isFirebasePresent());
        assertEquals(app.getFilesDir(), new File(Logger.logFilePath).getParentFile());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("Ralterel_low_priority"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("Ralterel_high_priority").getImportance());
        assertTrue(ProviderRegistrar.manager.providers.get(0) instanceof RalterelPushProvider);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == client.receiver));
        awaitBackend("POST /api/v1/location/");
        awaitBackend("POST /api/v1/add/", "api_key=" + API_KEY);
    }

    @Test
    public void startRulesMetaDataStoredConfigAndInitOrder() {
        // Before any start there is no client, and the no-argument getInstance throws rather than
        // returning null.
        assertThrows(RuntimeException.class, RalterelClient::getInstance);

        // without meta-data the provider leaves the SDK unstarted
        Robolectric.buildContentProvider(RalterelInitProvider.class).create();
        // This test has not called metaData yet, so the provider finds no api key and creates no
        // client.
        assertNull(RalterelClient.instance);
        AppInfoHolder.instance = null;

        // getInstance(context, null) reads the key from meta-data and the stored configuration
        RalterelConfiguration stored = new RalterelConfiguration();
        stored.setHighPriorityChannel("stored_high");
        ConfigStore.saveConfig(app, stored);
        metaData();
        RalterelClient client = RalterelClient.getInstance(app, null);
        assertEquals(API_KEY, client.apiKey);
        assertEquals("stored_high", RalterelClient.configuration.getHighPriorityChannel());
        // Once a client exists, getInstance returns that same client even when given another
        // configuration, key and website id.
        assertEquals(client, RalterelClient.getInstance(app, new RalterelConfiguration(), "other", 1));
    }

    @Test
    public void shutdownAndLogSwitchStopTheirParts() throws Exception {
        List<String> tokens = new ArrayList<>();
        RalterelClient client = startSdk();
        RalterelClient.configuration.setUserSubscriptionListener(tokens::add);
        awaitBackend("/api/v1/device/create/");
        // The pause and idle let listener calls still coming from the start arrive, so the cleared
        // list can only gain what the broadcast below delivers.
        Thread.sleep(500);
        idle();
        tokens.clear();

        client.setLogEnabled(false);
        // With logging off, logInfo must leave the log index file unchanged; comparing its text
        // before and after catches any write.
        String counter = FileUtils.readFile(Logger.logIndexPath);
        Logger.logInfo("StartTest", "not written");
        assertEquals(counter, FileUtils.readFile(Logger.logIndexPath));

        client.onAppTerminated();
        // This is the token action the client's receiver handles, but after onAppTerminated the
        // receiver is unregistered, so the listener gets nothing.
        app.sendBroadcast(new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION").putExtra("action", "ralterel-token"));
        idle();
        assertTrue(tokens.isEmpty());
        assertFalse(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == client.receiver));
    }
}
