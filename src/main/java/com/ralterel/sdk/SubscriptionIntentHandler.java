package com.ralterel.sdk;

import android.content.Intent;

public final class SubscriptionIntentHandler implements ActionHandler {

    @Override
    public final void handle(Intent intent) {
        String token = intent.getStringExtra("ralterel_token");
        // Without a listener the token is dropped; it is null if the extra is absent.
        if (RalterelClient.configuration.getUserSubscriptionListener() != null) {
            RalterelClient.configuration.getUserSubscriptionListener().onUserSubscribed(token);
        }
    }
}
