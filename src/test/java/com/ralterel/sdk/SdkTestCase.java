package com.ralterel.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.ralterel.sdk.push.FirebasePushService;
import com.ralterel.sdk.push.ProviderRegistrar;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Resets the SDK's singletons (Robolectric keeps static fields between tests), gives the host app
 * the SDK's meta-data, and reads what reached the backend stand-in since the test began.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    static final String API_KEY = "app-api-key-1";
    static final int WEBSITE_ID = 42;
    static final String META = "com.ralterel.sdk.metadata.";

    Application app;
    private int backendMark;

    @Before
    public void resetSdk() {
        app = RuntimeEnvironment.getApplication();
        RalterelClient.instance = null;
        RalterelClient.configuration = null;
        AppInfoHolder.instance = null;
        ProviderRegistrar.manager = null;
        FirebasePushService.setPushServiceCallback(null);
        ApiKeyStore.apiKey = null;
        ApiKeyStore.firebaseToken = null;
        ApiKeyStore.cachedWebsiteId = 0;
        Logger.logEnabled = true;
        backendMark = readBackendLog().size();
    }

    /** The app's manifest meta-data: the api key and website id, plus the given extras. */
    void metaData(Object... extras) {
        Bundle metaData = new Bundle();
        metaData.putString(META + "API_KEY", API_KEY);
        metaData.putInt(META + "WEBSITE_ID", WEBSITE_ID);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) metaData.putBoolean(META + extras[i], (Boolean) extras[i + 1]);
            else metaData.putInt(META + extras[i], (Integer) extras[i + 1]);
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        app.getApplicationInfo().metaData = metaData;
    }

    /** Starts the SDK as the host does at app start: it creates the SDK's init provider. */
    RalterelClient startSdk(Object... extras) {
        metaData(extras);
        Robolectric.buildContentProvider(RalterelInitProvider.class).create();
        idle();
        return RalterelClient.getInstance();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, running the main looper, until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The backend stand-in's request lines since this test began. */
    List<String> backend() {
        List<String> lines = readBackendLog();
        return new ArrayList<>(lines.subList(Math.min(backendMark, lines.size()), lines.size()));
    }

    /** Waits for a request line containing every fragment, and returns it. */
    String awaitBackend(String... fragments) {
        String[] found = new String[1];
        await("backend request " + String.join(" ", fragments), () -> {
            for (String line : backend()) {
                boolean all = true;
                for (String fragment : fragments) all &= line.contains(fragment);
                if (all) {
                    found[0] = line;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static List<String> readBackendLog() {
        try {
            return Files.readAllLines(Paths.get(System.getProperty("backend.log")));
        } catch (IOException e) {
            throw new AssertionError("backend stand-in not running (stubs/backend/start.sh)", e);
        }
    }
}
