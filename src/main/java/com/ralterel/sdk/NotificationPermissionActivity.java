/*
 * Requests notification permission and, once it is granted, uses manifest metadata to decide how
 * advertisement consent is handled. If ads and the consent dialog are both enabled, it opens
 * AdvertisementConsentActivity after a configurable delay, but only when no consent status has
 * been stored yet. If ads are enabled but the dialog is disabled, consent is sent as given
 * straight away. The activity finishes at once when permission is already held, and otherwise
 * finishes after the permission result arrives.
 */
package com.ralterel.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class NotificationPermissionActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Request code 101 is the code checked in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
        } else {
            finish();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // An empty grantResults array means the request was cancelled, and it is handled like
            // a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted at runtime
                ApplicationInfo applicationInfo = null;
                try {
                    // GET_META_DATA makes the returned ApplicationInfo include the manifest
                    // metaData bundle read below.
                    applicationInfo = this.getPackageManager().getApplicationInfo(
                            this.getPackageName(), PackageManager.GET_META_DATA
                    );
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // If another activity created the holder first, that instance is reused and the
                // ApplicationInfo fetched here is not used.
                if (AppInfoHolder.instance == null) {
                    AppInfoHolder.instance = new AppInfoHolder(applicationInfo);
                }
                AppInfoHolder appInfoHolder = AppInfoHolder.instance;
                if (appInfoHolder.appInfo.metaData.getBoolean("com.ralterel.sdk.metadata.ADVERTISEMENT_ENABLED", false)) {
                    if (appInfoHolder.appInfo.metaData.getBoolean("com.ralterel.sdk.metadata.ADVERTISEMENT_CONSENT_DIALOG_ENABLED", false)) {
                        SharedPreferences prefs = getSharedPreferences("ralterel_public_prefs", MODE_PRIVATE);
                        String advertisementConsentStatus = prefs.getString("advertisement_consent_status", null);
                        if (advertisementConsentStatus == null) {
                            // The posted runnable keeps a reference to this activity and starts
                            // the consent screen after finish() has already run. The delay is 5000
                            // ms when the metadata key is missing.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                Intent intent = new Intent(this, AdvertisementConsentActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }, appInfoHolder.appInfo.metaData.getInt("com.ralterel.sdk.metadata.ADVERTISEMENT_CONSENT_DIALOG_DELAY_MS", 5000));
                        }
                    } else {
                        // With the dialog disabled, consent is sent as true without asking the
                        // user, and no status is written to preferences.
                        new AdvertisementConsentSender(this, new ContextHolder(this), HttpRequesterHolder.getInstance()).sendConsent(true, this);
                    }
                }
            }
        }
        // This runs for every request code and result, so the activity never stays open after the
        // permission prompt.
        finish();
    }
}
