package com.ralterel.sdk.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.ralterel.sdk.NotificationData;
import com.ralterel.sdk.PushCallback;

import java.util.Set;

public class FirebasePushService extends Service {
    static PushCallback callback;

    public static void setPushServiceCallback(PushCallback m) {
        callback = m;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("AndroidPush", "service started");
        // A sticky restart after the process was killed brings no intent and so no message.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        Bundle jsonExtra = intent.getExtras();
        Set<String> keys = jsonExtra.keySet();
        NotificationData message = new NotificationData();
        String priority = jsonExtra.getString("google.delivered_priority");
        String sendPriority = jsonExtra.getString("google.original_priority");
        Long sentTime = jsonExtra.getLong("google.sent_time");
        int ttl = jsonExtra.getInt("google.ttl");
        // notification_id goes into body and the sender "from" goes into title.
        // PushProvider.isProviderMessage matches title against the sender id.
        message.body = jsonExtra.getString("notification_id");
        message.title = jsonExtra.getString("from");
        for (String key : keys) {
            // Keys starting with google are left out of extras.
            if (key.startsWith("google"))
                continue;
            message.extras.put(key, String.valueOf(jsonExtra.get(key)));
        }
        // Only a PushManager can be registered as the callback, because any other PushCallback
        // fails the cast below.
        if (callback != null) {
            ((PushManager) callback).dispatchMessage(message);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
