package com.ralterel.sdk.push_notification;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ralterel.sdk.ApiKeyStore;
import com.ralterel.sdk.CampaignSubscriber;
import com.ralterel.sdk.ConfigStore;
import com.ralterel.sdk.FileUtils;
import com.ralterel.sdk.LocationWorker;
import com.ralterel.sdk.Logger;
import com.ralterel.sdk.RalterelClient;
import com.ralterel.sdk.RalterelConfiguration;
import com.ralterel.sdk.NotificationData;
import com.ralterel.sdk.NotificationUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles push notifications intended for Ralterel SDK.
 */
public class RalterelPushNotificationHandler {

    /**
     * Processes incoming notification messages.
     *
     * <p>Determines if the message is a Ralterel notification</p>
     *
     * @param context The application context.
     * @param notificationData The notification data to handle.
     */
    public static void handleMessage(@NonNull Context context,
                                     @NonNull NotificationData notificationData) {
        NotificationUtils notificationUtils = new NotificationUtils();
        // The configuration comes from storage when none is set in this process, and a default is
        // used when nothing is stored, so the code below never sees a null configuration.
        if (RalterelClient.configuration == null) {
            RalterelClient.configuration = ConfigStore.loadConfig(context);
        }
        if (RalterelClient.configuration == null)
            RalterelClient.configuration = new RalterelConfiguration();
        String messageId = notificationData.body;
        HashMap<String, String> notification = notificationData.extras;
        Logger.logInfo("RalterelPushNotifHandler", "handling new notification");
        // Messages that are not Ralterel's are ignored entirely, with no notification and no
        // broadcast.
        if (NotificationUtils.isRalterelMessage(context, notificationData.extras)) {
            assert messageId != null;
            Logger.logDebug("RalterelPushNotifHandler", "sendNotification>>>simpleNotification: " + notification.toString());
            String title = notification.get("title");
            String message = notification.get("body");
            // A visible notification needs both title and body; anything else is treated as silent
            // data and handed to the app by broadcast.
            if (title != null && message != null) {
                notificationUtils.displayNotification(context.getApplicationContext(), notification);
            } else {
                // Get the application context
                Context appContext = context.getApplicationContext();
                String[] keysToRemove = NotificationUtils.payloadKeys;
                // Remove the SDK's own keys from the notification map
                for (int index = 0; index < keysToRemove.length; index++)
                    notification.remove(keysToRemove[index]);
                // Create an Intent for the silent notification receiver
                Intent silentNotificationIntent = new Intent();
                // Add remaining notification data to the Intent
                for (String key : notification.keySet()) {
                    String value = notification.get(key);
                    silentNotificationIntent.putExtra(key, value);
                }
                // Set the action and send the broadcast
                silentNotificationIntent.setAction("com.ralterel.sdk.RalterelSilentNotificationReceiver");
                // Limiting the broadcast to this app's package keeps the payload from reaching
                // receivers in other apps.
                silentNotificationIntent.setPackage(appContext.getPackageName());
                appContext.sendBroadcast(silentNotificationIntent);
            }
            // This broadcast is sent on both the visible and silent paths. ralterel_tag may be null
            // when the extras lack it.
            Intent tempIntent = new Intent();
            tempIntent.putExtra("message_id", notificationData.body);
            tempIntent.putExtra("ralterel_tag",
                    (String) notificationData.extras.get("ralterel_tag"));
            Intent intent = new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION");
            intent.putExtra("action", "notification-receiver");
            intent.putExtras(tempIntent);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            Log.d("NotificationUtils", "broadcastRalterelNotification: " + tempIntent);
        }
    }

    /**
     * Handles the receipt of a new push notification token.
     *
     * @param newToken The new token received.
     */
    public static void handleNewToken(@NonNull Context context, String newToken) {
        Logger.logDebug("PushNotificationHandler", "new token: " + newToken);
        String oldToken = FileUtils.readAppFile(context, "firebase_token.txt");
        // Registration only happens when the token changed; a missing stored token (null) counts
        // as changed.
        if (oldToken == null || !oldToken.equals(newToken)) {
            // This is set before the metadata is built because token_id is read back from this
            // field.
            ApiKeyStore.firebaseToken = newToken;
            LocationWorker locationWorker = new LocationWorker(context);
            HashMap<String, String> metadata = new HashMap<>();
            metadata.put("token_id", ApiKeyStore.firebaseToken);
            metadata.put("api_key", ApiKeyStore.apiKey);
            metadata.put("website_id", String.valueOf(ApiKeyStore.cachedWebsiteId));
            Logger.logDebug("MetaData", metadata.toString());
            CampaignSubscriber subscriber = new CampaignSubscriber(context, locationWorker, metadata);
            subscriber.addSubscriberToCampaign(subscriber.tokenData, subscriber.context);
        }
    }

    public static boolean isRalterelMessage(@NonNull Context context, NotificationData notificationData) {
        RalterelClient.getInstance();
        return NotificationUtils.isRalterelMessage(context, notificationData.extras);
    }

    /**
     * This overload takes the raw data map instead of a NotificationData wrapper.
     */
    public static boolean isRalterelMessage(Context context, Map<String, String> data) {
        RalterelClient.getInstance();
        return NotificationUtils.isRalterelMessage(context, data);
    }
}
