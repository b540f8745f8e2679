/*
 * Dispatches broadcasts to the handler registered under their "action" string extra.
 * RalterelClient registers it with three handlers, and NotificationActivity sends it click
 * reports.
 */
package com.ralterel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class ActionReceiver extends BroadcastReceiver {

    public final Map<String, ActionHandler> actionHandlers;

    public ActionReceiver(HashMap<String , ActionHandler> handlers){

        actionHandlers = handlers;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d("RalterelClientReceiver", "onReceive: ");
        String action = intent.getStringExtra("action");
        // A missing action, or one with no registered handler, is silently dropped.
        if(actionHandlers.containsKey(action))
            actionHandlers.get(action).handle(intent);
    }
}
