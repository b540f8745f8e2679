/*
 * Checks how a push token becomes a subscription. The SDK posts the device token to the backend's
 * add endpoint, stores the subscriber token that the reply sets as a cookie, registers the device,
 * reports location and hands the subscriber token to the app's listener. The tests read the
 * backend's logged request lines, the cookie file and shared preferences. One test swaps the
 * JVM-wide default SSL socket factory for a single step and puts it back afterwards.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.ralterel.sdk.push_notification.RalterelPushNotificationHandler;

import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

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
        assertTrue(client.tokenVerifier.UUID_PATTERN.matcher(token).matches());
        // Only the ralterel_token pair is kept, ended by a semicolon; the Path attribute that the
        // backend adds to Set-Cookie is dropped.
        assertEquals("ralterel_token=" + token + ";", FileUtils.readAppFile(app, "ralterelCookie.txt"));
        String deviceToken = ApiKeyStore.firebaseToken;
        awaitBackend("/api/v1/add/", "token_id=" + deviceToken, "api_key=" + API_KEY, "website_id=42", "-> 200");
        awaitBackend("/api/v1/device/create/", "device_model=", "cookie=" + token, "-> 200");
        awaitBackend("/api/v1/location/", "cookie=" + token);
        assertTrue(client.tokenVerifier.verifyToken(app, deviceToken, token));
        // Every broadcast carrying the token action must be limited to this app's package.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().filter(i -> "ralterel-token".equals(i.getStringExtra("action")))
                .allMatch(i -> app.getPackageName().equals(i.getPackage())));

        // the same token again is skipped, and so is a location check within 12 minutes
        Thread.sleep(1000);
        int seen = backend().size();
        // Registering the token already subscribed, repeating the same new-token event and
        // checking location right after the last check must all send nothing.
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
        // The first line after the count must be that location post.
        assertTrue(backend().get(seen).contains("/api/v1/location/"));
    }

    @Test
    public void failedAddOfANewTokenStoresNothingAndIsSentAgain() throws Exception {
        List<String> subscribed = new ArrayList<>();
        RalterelClient client = startSdk();
        RalterelClient.configuration.setUserSubscriptionListener(subscribed::add);
        // each add at start has been answered and handed on
        await("start's subscription", () -> !subscribed.isEmpty()
                && subscribed.size() == backend().stream().filter(line -> line.contains("/api/v1/add/")).count());
        String token = client.getSubscribedToken();
        subscribed.clear();

        // the add of a new push token fails on the way (no certificate is trusted)
        KeyStore noCertificates = KeyStore.getInstance(KeyStore.getDefaultType());
        // A key store loaded from null is empty, so the trust manager built from it accepts no
        // certificate and the HTTPS add fails during the handshake.
        noCertificates.load(null, null);
        TrustManagerFactory trustNothing = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustNothing.init(noCertificates);
        SSLContext refusing = SSLContext.getInstance("TLS");
        refusing.init(null, trustNothing.getTrustManagers(), null);
        SSLSocketFactory trusting = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default factory is static for the whole JVM; it is saved in trusting and restored in
        // finally so later requests and tests can connect again.
        HttpsURLConnection.setDefaultSSLSocketFactory(refusing.getSocketFactory());
        // The log is cleared so the awaited message can only come from this token's failed add.
        ShadowLog.clear();
        try {
            RalterelPushNotificationHandler.handleNewToken(app, "new-device-token");
            await("the failed add handled", () -> ShadowLog.getLogsForTag("CampaignControllerImpl").stream()
                    .anyMatch(log -> log.msg.equals("Subscribed token received")));
            Thread.sleep(500);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
        }
        idle();
        assertEquals(token, client.getSubscribedToken());
        assertTrue(subscribed.isEmpty());

        // The failed add stored nothing, so the same device token is not taken as already
        // subscribed and is sent again, this time over a trusting connection.
        RalterelPushNotificationHandler.handleNewToken(app, "new-device-token");
        awaitBackend("/api/v1/add/", "token_id=new-device-token", "-> 200");
    }

    @Test
    public void cookieIsStoredWhereverItStandsInTheHeader() throws Exception {
        // The cases run in order and share one cookie file: the third header has no value for
        // ralterel_token, so nothing is written and the file keeps the second case's value.
        String[][] cases = {{"x=1; ralterel_token=abc; Path=/", "ralterel_token=abc;"},
                {"ralterel_token=last", "ralterel_token=last;"}, {"ralterel_token", "ralterel_token=last;"}};
        for (String[] c : cases) {
            HttpRequester.storeCookies(responseSetting(c[0]), new ContextHolder(app));
            assertEquals(c[1], FileUtils.readAppFile(app, "ralterelCookie.txt"));
        }
    }

    /** A response whose only header is the given Set-Cookie. */
    private static HttpsURLConnection responseSetting(String cookie) throws Exception {
        // connect and disconnect do nothing and getHeaderFields returns a one-entry map, so
        // storeCookies reads the header without any network call; the other overrides only fill in
        // abstract methods.
        return new HttpsURLConnection(new URL("https://app.push-service-app.example/api/v1/add/")) {
            @Override
            public Map<String, List<String>> getHeaderFields() {
                return Map.of("Set-Cookie", List.of(cookie));
            }

            @Override
            public String getCipherSuite() {
                return null;
            }

            @Override
            public Certificate[] getLocalCertificates() {
                return null;
            }

            @Override
            public Certificate[] getServerCertificates() {
                return null;
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public void connect() {
            }
        };
    }

    @Test
    public void refusedAddStoresNoSubscriberToken() {
        // The backend answers 400 to an add with an empty api_key, so no subscriber cookie is set
        // and device create then gets 403.
        RalterelClient.getInstance(app, new RalterelConfiguration(), "", WEBSITE_ID);

        awaitBackend("/api/v1/add/", "-> 400");
        awaitBackend("/api/v1/device/create/", "-> 403");
        assertFalse(SubscriptionStatus.isRegistered(app));
        // The refused add leaves the TOKEN preference unset, so the empty default comes back.
        assertEquals("", app.getSharedPreferences("Ralterel", Context.MODE_PRIVATE).getString("TOKEN", ""));
    }
}
