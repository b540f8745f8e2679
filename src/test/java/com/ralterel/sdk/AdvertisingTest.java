/*
 * Checks that a config fetch looks up the advertising id by binding to the id service, and that
 * calling the lookup directly outside the task throws.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdServiceStandIn;

import org.junit.Test;

public class AdvertisingTest extends SdkTestCase {

    @Test
    public void configFetchLooksUpTheAdvertisingIdThroughTheBoundService() throws Exception {
        // With the store package installed and the id service intent bound to a test service, the
        // lookup has a service to talk to.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new AdvertisingIdServiceStandIn());

        ConfigFetchTask task = new ConfigFetchTask(app);
        task.execute();
        await("advertising lookup", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertNotNull(task.get());
        // The connection is unbound once the task finishes, which leaves it in the shadow's list
        // of unbound connections.
        assertTrue(shadowOf(app).getUnboundServiceConnections().get(0) instanceof AdServiceConnection);

        // The same lookup, called straight from the test thread, fails with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> AdvertisingIdClient.getAdvertisingInfo(app));
    }
}
