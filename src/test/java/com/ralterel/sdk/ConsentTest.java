/*
 * Checks the advertisement consent flow. This covers the notification permission request, the
 * consent dialog scheduled after a grant, and the answer that is saved and posted to the backend.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ConsentTest extends SdkTestCase {
    static final String[] PERMISSION = {Manifest.permission.POST_NOTIFICATIONS};

    @Test
    public void grantedPermissionSchedulesTheConsentDialog() {
        // Metadata switches ads and the consent dialog on, with a 1000 ms delay that the looper
        // idle below matches exactly.
        metaData("ADVERTISEMENT_ENABLED", true, "ADVERTISEMENT_CONSENT_DIALOG_ENABLED", true,
                "ADVERTISEMENT_CONSENT_DIALOG_DELAY_MS", 1000);
        NotificationPermissionActivity activity = Robolectric.buildActivity(NotificationPermissionActivity.class).create().get();
        // Creating the activity asks for the permission with request code 101, the code that the
        // results below answer with.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A grant finishes the activity at once; the consent activity is started after the 1000 ms
        // delay has run on the main looper.
        activity.onRequestPermissionsResult(101, PERMISSION, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(AdvertisementConsentActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void grantWithoutDialogPassesConsentOnAndDenialDoesNothing() throws Exception {
        startSdk("ADVERTISEMENT_ENABLED", true);
        awaitBackend("/api/v1/device/create/", "-> 200");

        Robolectric.buildActivity(NotificationPermissionActivity.class).create().get()
                .onRequestPermissionsResult(101, PERMISSION, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial should post nothing, and an absence can't be awaited, so the test waits half a
        // second before it searches the backend log.
        Thread.sleep(500);
        assertTrue(backend().stream().noneMatch(line -> line.contains("consent")));

        Robolectric.buildActivity(NotificationPermissionActivity.class).create().get()
                .onRequestPermissionsResult(101, PERMISSION, new int[]{PackageManager.PERMISSION_GRANTED});
        // Without the dialog enabled, a grant posts consent=yes directly, along with the stored
        // api key and website id.
        awaitBackend("/api/v1/advertisement/consent/", "consent=yes", "api_key=" + API_KEY, "website_id=42", "-> 200");
    }

    @Test
    public void consentDialogStoresAndPassesTheAnswer() {
        startSdk();
        awaitBackend("/api/v1/device/create/", "-> 200");

        for (String answer : new String[]{"yes", "no"}) {
            // Each round opens a fresh consent activity, and its dialog is the latest one shown.
            Robolectric.buildActivity(AdvertisementConsentActivity.class).create();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton("yes".equals(answer) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            // Lets the click's work run, so that the answer is in the public prefs before it is
            // read.
            idle();
            assertEquals(answer, app.getSharedPreferences("ralterel_public_prefs", Context.MODE_PRIVATE)
                    .getString("advertisement_consent_status", null));
            awaitBackend("/api/v1/advertisement/consent/", "consent=" + answer, "-> 200");
        }
    }
}
