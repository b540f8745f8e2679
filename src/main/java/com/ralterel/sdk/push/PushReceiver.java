package com.ralterel.sdk.push;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.ralterel.sdk.Logger;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class PushReceiver extends WakefulBroadcastReceiver {
    /**
     * FCM Receive Action string.
     */
    private static final String FCM_RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Id of the first scheduled push job; each later message takes the next id, so a job still
     * waiting to run is not replaced.
     */
    private static final int UNIQUE_JOB_ID = 356481;
    private static int jobCount;

    /**
     * Path for API levels below 21: starts FirebasePushService directly instead of scheduling a
     * job.
     */
    private void startWakefulService(Context context, Intent intent, Bundle extras) {
        ComponentName componentName = new ComponentName(context.getPackageName(),
                FirebasePushService.class.getName());
        Intent i = new Intent();
        intent.setComponent(componentName);
        i.putExtras(extras);
        context.startService(intent);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startJobService(Context context, Intent intent, Bundle extras) {
        ComponentName serviceComponent = new ComponentName(context, PushJobService.class);
        PersistableBundle persistableBundle = new PersistableBundle();
        Set<String> keys = extras.keySet();
        for (String key : keys) {
            // google. and gcm. keys are dropped, and each remaining value is stored as a string,
            // because PersistableBundle accepts only a few value types.
            if (key.startsWith("google.") || key.startsWith("gcm."))
                continue;
            persistableBundle.putString(key, String.valueOf(extras.get(key)));
        }
        // The job may be delayed, but the override deadline forces it to run within two minutes.
        JobInfo job = new JobInfo.Builder(UNIQUE_JOB_ID + jobCount++, serviceComponent)
                .setRequiresCharging(false)
                .setOverrideDeadline(TimeUnit.MINUTES.toMillis(2))
                .setExtras(persistableBundle).build();
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(job);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The manager is built from the application context so it can outlive this receiver. It is
        // created only once per process.
        Context application = context.getApplicationContext();
        if (ProviderRegistrar.manager == null)
            ProviderRegistrar.manager = new PushManager(application);
        Bundle extras = intent.getExtras();
        Logger.logInfo("PushReceiver", "onReceive called");
        if (extras != null) Logger.logDebug("PushReceiver", "data: " + extras);
        // Messages sent from google.com/iid are only logged and never reach providers.
        if (extras != null && !"google.com/iid".equals(extras.getString("from"))) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startJobService(context, intent, extras);
            } else {
                startWakefulService(context, intent, extras);
            }
        } else {
            Log.d("PushService", "google.com/iid");
            if (extras != null)
                Log.d("PushReceiver", extras.toString());
        }
    }

    /**
     * @param intent intent.
     * @return true if it is an FCM message.
     */
    public boolean isFCMMessage(Intent intent) {
        if (FCM_RECEIVE_ACTION.equals(intent.getAction())) {
            final String messageType = intent.getStringExtra("message_type");
            // A missing message_type counts as a regular message.
            return messageType == null || "gcm".equals(messageType);
        } else {
            return false;
        }
    }
}
