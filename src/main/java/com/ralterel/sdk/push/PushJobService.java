package com.ralterel.sdk.push;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.ralterel.sdk.Logger;
import com.ralterel.sdk.NotificationData;

import java.util.Set;

@SuppressLint("SpecifyJobSchedulerIdRange")
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class PushJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("JobService", "new Job");
        // Extras come from PushReceiver.startJobService, which has already dropped google. and
        // gcm. keys and stored every value as a string.
        PersistableBundle jsonExtra = params.getExtras();
        Set<String> keys = jsonExtra.keySet();
        NotificationData message = new NotificationData();
        String priority = jsonExtra.getString("google.delivered_priority");
        String sendPriority = jsonExtra.getString("google.original_priority");
        Long sentTime = jsonExtra.getLong("google.sent_time");
        // Same field mapping as FirebasePushService: title carries the sender, which is used to
        // pick the provider.
        message.body = jsonExtra.getString("notification_id");
        int ttl = jsonExtra.getInt("google.ttl");
        message.title = jsonExtra.getString("from");
        for (String key : keys) {
            if (key.startsWith("google"))
                continue;
            message.extras.put(key, String.valueOf(jsonExtra.get(key)));
        }
        if (FirebasePushService.callback != null) {
            Logger.logDebug("JobService", "calling on message received");
            ((PushManager) FirebasePushService.callback).dispatchMessage(message);
        }
        // All work finishes inside this call, so false tells the scheduler nothing is pending. The
        // false from onStopJob asks for no retry.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
