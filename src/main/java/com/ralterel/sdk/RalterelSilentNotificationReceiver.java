/*
 * Forwards broadcasts whose action is this class's canonical name to the silent-notification
 * receiver set in the shared configuration. Null intents and other actions are ignored.
 */
package com.ralterel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RalterelSilentNotificationReceiver extends BroadcastReceiver {
    public static int count;
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) return;


        String action = intent.getAction();

        if(RalterelSilentNotificationReceiver.class.getCanonicalName().equals(action)){
            // getInstance throws when no client exists, so this path needs an initialized client.
            if(RalterelClient.getInstance() != null){
                BroadcastReceiver silentReceiver = RalterelClient.configuration.getSilentNotificationReceiver();
                if (silentReceiver != null) silentReceiver.onReceive(context, intent);
            }

        }


    }
}
