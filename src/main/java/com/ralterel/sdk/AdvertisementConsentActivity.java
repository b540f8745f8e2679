/*
 * Shows a yes/no advertisement consent dialog, saves the answer in the "ralterel_public_prefs"
 * preferences under "advertisement_consent_status", passes the same answer to an
 * AdvertisementConsentSender, and then closes. On Android 13 and later it first asks for
 * notification permission if that has not been granted. The dialog theme comes from manifest
 * metadata held by the shared AppInfoHolder.instance, which this activity creates if nothing else
 * has.
 */
package com.ralterel.sdk;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class AdvertisementConsentActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip the check. The dialog is shown without waiting for the permission result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 100);
            }
        }


        setContentView(R.layout.activity_advertisement_consent);

        final SharedPreferences.Editor editor = getSharedPreferences("ralterel_public_prefs", MODE_PRIVATE).edit();

        ApplicationInfo applicationInfo = this.getApplicationInfo();
        // Shared metadata holder, created on first use
        if (AppInfoHolder.instance == null) {
            AppInfoHolder.instance = new AppInfoHolder(applicationInfo);
        }
        AppInfoHolder appInfoHolder = AppInfoHolder.instance;

        // The style resource ID is read from this metadata key, and AdConsentDialogTheme is used
        // when the key is absent.
        new AlertDialog.Builder(this, appInfoHolder.appInfo.metaData.getInt(
                        "com.ralterel.sdk.metadata.ADVERTISEMENT_CONSENT_DIALOG_STYLE", R.style.AdConsentDialogTheme))
                .setMessage(getString(R.string.advertisement_consent_text))
                .setPositiveButton(getString(R.string.advertisement_consent_yes), (dialog, which) -> {
                    // apply() writes to disk asynchronously, so finish() below does not wait for
                    // the write.
                    editor.putString("advertisement_consent_status", "yes").apply();
                    new AdvertisementConsentSender(this, new ContextHolder(this), HttpRequesterHolder.getInstance()).sendConsent(true, this);
                    finish();
                })
                .setNegativeButton(R.string.advertisement_consent_no, (dialog, which) -> {
                    editor.putString("advertisement_consent_status", "no").apply();
                    new AdvertisementConsentSender(this, new ContextHolder(this), HttpRequesterHolder.getInstance()).sendConsent(false, this);
                    finish();
                })
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
