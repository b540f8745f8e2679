package com.ralterel.sdk;

import android.content.Intent;

public final class ReceiveNotificationHandler implements ActionHandler {

    @Override
    public final void handle(Intent intent) {
        // Passes the message_id extra, possibly null, only when a listener is configured.
        if (RalterelClient.configuration.getReceiveNotificationListener() != null)
            RalterelClient.configuration.getReceiveNotificationListener()
                    .onReceiveNotification(intent.getStringExtra("message_id"));
    }
}
