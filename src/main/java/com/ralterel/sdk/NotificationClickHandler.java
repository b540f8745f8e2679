package com.ralterel.sdk;

import android.content.Intent;

/**
 * Passes the clicked notification's uuid extra to the registered click listener.
 * RalterelClient.configuration must be set.
 */
public final class NotificationClickHandler implements ActionHandler {
    @Override
    public final void handle(Intent intent) {
        if (RalterelClient.configuration.getNotificationClickListener() != null) {
            RalterelClient.configuration.getNotificationClickListener().onClickNotification(intent.getStringExtra("uuid"));
        }
    }
}
