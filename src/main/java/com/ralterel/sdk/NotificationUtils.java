/*
 * Turns a push payload of string keys into an Android notification. displayNotification builds the
 * tap intent for NotificationActivity, picks the channel and priority, may wake the screen and
 * adds action buttons through addButton. It then loads the icon and big image on the async pool:
 * on success onBitmapsLoaded attaches them, and on failure onBitmapsFailed posts without them, and
 * both end in showNotification. isRalterelMessage separately checks a message's api_key against
 * the key held by ApiKeyStore, and configuration comes from RalterelClient.configuration, with
 * defaults when it is null.
 */
package com.ralterel.sdk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationUtils {
    private static final String TAG = "NotificationUtils";
    public static final String[] payloadKeys = {
            "body",
            "title",
            "api_key",
            "website_id",
            "buttons",
            "icon",
            "image",
            "onclick_action",
            "complete_url",
            "url",
            "priority",
    };
    public final HttpRequester requester = HttpRequesterHolder.getInstance();

    /**
     * Fallback for a failed bitmap load: posts the notification without pictures, and id must
     * parse as an int. The null it returns is what the synchronous error path below passes to
     * handled.completeValue.
     */
    private Void onBitmapsFailed(Context context, NotificationCompat.Builder builder, String id, Throwable e) {
        showNotification(context, builder, Integer.parseInt(id));
        e.printStackTrace();
        return null;
    }

    /**
     * pair.first is the icon and pair.second the big image, as loadBitmaps builds them. Each one
     * is downscaled and set only if it is non-null, so a failed download just leaves that part out
     * of the notification.
     */
    private void onBitmapsLoaded(String title, String body, NotificationCompat.Builder builder, Context context, String id,
            Pair pair) {
        Bitmap image = (Bitmap) pair.second;
        if (image != null) {
            Bitmap bitmap = BitmapUtils.downscale(image);
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setBigContentTitle(title)
                    .setSummaryText(body));
        }
        Object icon = pair.first;
        if (icon != null) {
            builder.setLargeIcon(BitmapUtils.downscale((Bitmap) icon));
        }
        showNotification(context, builder, Integer.parseInt(id));
    }

    /**
     * Runs inside the supplier on a pool thread and fetches the two URLs one after the other. Each
     * fetch has its own try, so an IOException, including MalformedURLException, leaves only that
     * bitmap null. decodeStream also yields null for data it cannot decode.
     */
    private Pair<Bitmap, Bitmap> loadBitmaps(String iconUrl, String imageUrl) {
        Bitmap icon;
        try {
            URLConnection connection = new URL(iconUrl).openConnection();
            connection.setDoInput(true);
            connection.connect();
            icon = BitmapFactory.decodeStream(connection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            icon = null;
        }
        Bitmap image;
        try {
            URLConnection connection = new URL(imageUrl).openConnection();
            connection.setDoInput(true);
            connection.connect();
            image = BitmapFactory.decodeStream(connection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            image = null;
        }
        return new Pair<>(icon, image);
    }

    /**
     * Adds one action button. All six string fields are required: a missing one throws
     * JSONException, which is logged, and the button is skipped. The onclick_action code maps to a
     * destination name; for example, "3" gives open-call, while "1" and any unknown code give
     * open-app.
     */
    public static void addButton(Context context, NotificationCompat.Builder notificationBuilder, int notificationID, JSONObject button) {
        String destination;
        try {
            String uuid = button.getString("uuid");
            String url = button.getString("url");
            String title = button.getString("title");
            String content = button.getString("content");
            String action = button.getString("onclick_action");
            String completeUrl = button.getString("complete_url");
            switch (action) {
                case "0":
                    destination = "open-link";
                    break;
                case "1":
                default:
                    destination = "open-app";
                    break;
                case "2":
                    destination = "open-activity";
                    break;
                case "3":
                    destination = "open-call";
                    break;
                case "4":
                    destination = "open-sms";
                    break;
                case "5":
                    destination = "open-telegram-channel";
                    break;
                case "6":
                    destination = "join-telegram-channel";
                    break;
            }
            Intent notificationIntent = new Intent(context, NotificationActivity.class);
            notificationIntent.putExtra("uuid", uuid);
            notificationIntent.putExtra("onclick_action", destination);
            notificationIntent.putExtra("final_address", url);
            notificationIntent.putExtra("notification_id", notificationID);
            notificationIntent.putExtra("notification_content", content);
            notificationIntent.putExtra("complete_url", completeUrl);
            // Buttons carry a null json extra, unlike the main tap intent, which forwards the
            // payload's json.
            notificationIntent.putExtra("json", (String) null);
            // A random request code below 543254 keeps each button's PendingIntent apart from
            // others whose intents differ only in extras. Without FLAG_UPDATE_CURRENT, a repeated
            // code would return the earlier PendingIntent with its old extras.
            PendingIntent notificationDetailsIntent = PendingIntent.getActivity(context, new Random().nextInt(543254), notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.notif_btn_icon_default, title, notificationDetailsIntent));
        } catch (JSONException e) {
            Logger.logDebug(TAG, "button signature is wrong");
        }
    }

    /**
     * Finishes and posts the builder: it sets the small icon from the configuration or the bundled
     * default, default vibration, and a blue light on for 1000 ms and off for 300 ms. Posting
     * under an id that is already shown replaces that notification.
     */
    public static void showNotification(Context context, NotificationCompat.Builder builder, int notificationID) {
        RalterelConfiguration configuration = RalterelClient.configuration;
        int icon = configuration == null ? R.drawable.ralterel_notification_icon : configuration.getNotificationSmallIcon();
        Logger.logDebug(TAG, "small icon: " + icon);
        builder.setSmallIcon(icon);
        builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        builder.setLights(Color.BLUE, 1000, 300);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assert notificationManager != null;
        Logger.logDebug(TAG, "Sending notification to android.");
        notificationManager.notify(notificationID, builder.build());
    }

    /**
     * Returns true only when the message's api_key equals the key from ApiKeyStore. It checks for
     * a missing local key first, then a missing message key, then a mismatch. Each false result
     * logs an error to logcat when the DEBUG resource is true, and to the SDK log when logging is
     * enabled.
     */
    public static boolean isRalterelMessage(Context context, Map<String, String> data) {
        String messageApiKey = data.get("api_key");
        String currentApiKey = ApiKeyStore.getApiKey(context);
        if (currentApiKey == null) {
            String message = "You must call Ralterel.initialize() before using isRalterelMessage method";
            if (context.getResources().getBoolean(R.bool.DEBUG)) {
                Log.e(TAG, message);
            }
            if (Logger.logEnabled) {
                Logger.writeLogEntry(TAG, message, "E");
            }
            return false;
        }
        if (messageApiKey == null) {
            String message = "Provide api_key from message is null, contact support!";
            if (context.getResources().getBoolean(R.bool.DEBUG)) {
                Log.e(TAG, message);
            }
            if (Logger.logEnabled) {
                Logger.writeLogEntry(TAG, message, "E");
            }
            return false;
        }
        if (messageApiKey.equals(currentApiKey)) {
            return true;
        }
        String message = "Provide api_key from message is not equal to localApiKey.";
        if (context.getResources().getBoolean(R.bool.DEBUG)) {
            Log.e(TAG, message);
        }
        if (Logger.logEnabled) {
            Logger.writeLogEntry(TAG, message, "E");
        }
        return false;
    }

    /**
     * Expects notification_id as a decimal int string and non-null title, body and priority. The
     * notification is posted only from the bitmap callbacks, after the background download.
     */
    public final void displayNotification(Context context, HashMap<String, String> payload) {
        RalterelConfiguration configuration = RalterelClient.configuration;
        // Without a configuration, a default one supplies the channel ids.
        if (configuration == null) {
            configuration = new RalterelConfiguration();
        }
        String id = payload.get("notification_id");
        String address = payload.get("url");
        String action = payload.get("onclick_action");
        String notificationContent = payload.get("notification_content");
        String completeUrl = payload.get("complete_url");
        String priority = payload.get("priority");
        String uuid = payload.get("uuid");
        Logger.logDebug(TAG, payload.toString());
        // An absent content becomes an empty string, so NotificationActivity always receives a
        // non-null extra.
        if (notificationContent == null) {
            notificationContent = "";
        }
        // A missing or non-numeric id throws NumberFormatException here, before anything is shown.
        int notificationID = Integer.parseInt(id);
        String json = payload.get("json");
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra("uuid", uuid);
        intent.putExtra("onclick_action", action);
        intent.putExtra("final_address", address);
        intent.putExtra("notification_id", notificationID);
        intent.putExtra("notification_content", notificationContent);
        intent.putExtra("complete_url", completeUrl);
        intent.putExtra("json", json);
        int uniqueId = new Random().nextInt(543254);
        // Same random request-code scheme as addButton, so taps on separate notifications keep
        // their own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, uniqueId, intent, PendingIntent.FLAG_IMMUTABLE);
        String title = payload.get("title");
        String notificationBody = payload.get("body");
        // The asserts run only when assertions are enabled; otherwise a null priority or body
        // throws NullPointerException at its first use below.
        assert title != null;
        assert notificationBody != null;
        assert priority != null;
        // Only High, in any case, picks the high-priority channel. For example, "HIGH" picks the
        // high one, while "normal" or "Low" picks the low one.
        String channelId = priority.equalsIgnoreCase("High") ? configuration.getHighPriorityChannel() : configuration.getLowPriorityChannel();
        Logger.logDebug(TAG, "channel id: " + channelId);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId).setContentTitle(title).setContentText(notificationBody).setAutoCancel(true);
        // A body of 50 characters or more gets the big-text style, while a 49-character body keeps
        // the default style.
        if (notificationBody.length() >= 50) {
            Logger.logDebug(TAG, "big text");
            notificationBuilder.setContentText(notificationBody);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title));
        }
        boolean apiGreaterThan4_1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        if (apiGreaterThan4_1) {
            // Only High and Low set a priority; any other value leaves the builder's default.
            if (priority.equalsIgnoreCase("High")) {
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            } else if (priority.equalsIgnoreCase("Low")) {
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
            }
        }
        if (pendingIntent != null) {
            notificationBuilder.setContentIntent(pendingIntent);
        }
        String lightUpScreen = payload.get("light_up_screen");
        // Acts only when the screen is off. A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the
        // screen on and a partial lock keeps the CPU running. Both are acquired with a 10000 ms
        // timeout, so each releases itself after ten seconds.
        if (lightUpScreen != null && lightUpScreen.equalsIgnoreCase("true")) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isScreenOn()) {
                PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ralterel::wakelog");
                wl.acquire(10000L);
                PowerManager.WakeLock wl_cpu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ralterel::wakelog");
                wl_cpu.acquire(10000L);
            }
        }
        // Buttons are added only on API 20 and above. If one entry is malformed, the buttons
        // before it stay and the rest are dropped. Without a buttons key ("null") none are added.
        boolean apiGreaterThan4_4 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
        if (apiGreaterThan4_4) {
            try {
                JSONArray buttons = new JSONArray(String.valueOf(payload.get("buttons")));
                for (int i = 0; i < buttons.length(); i++) {
                    JSONObject button = buttons.getJSONObject(i);
                    addButton(context, notificationBuilder, Integer.parseInt(id), button);
                }
            } catch (JSONException e) {
                Logger.logDebug(TAG, "Notification has no buttons");
            }
        }
        final String iconUrl = payload.get("icon");
        final String imageUrl = payload.get("image");
        // Load the icon and image in the background, then post the notification with or without them.
        ValueSupplier supplier = () -> loadBitmaps(iconUrl, imageUrl);
        // The supplier runs on the async pool, and CompletionTask completes future with the Pair
        // or with the thrown error.
        Executor executor = CompletableFuture.ASYNC_POOL;
        CompletableFuture future = new CompletableFuture();
        executor.execute(new CompletionTask(future, supplier));
        CompletableFuture accepted = future.thenAccept(
                p -> onBitmapsLoaded(title, notificationBody, notificationBuilder, context, id, (Pair) p));
        Transformer errorHandler = e -> onBitmapsFailed(context, notificationBuilder, id, (Throwable) e);
        CompletableFuture handled = new CompletableFuture();
        Object result;
        // The rest attaches errorHandler to accepted by hand. If accepted has no result yet, a
        // TransformTask is pushed onto its stack; otherwise the result is handled right away.
        if ((result = accepted.result) == null) {
            TransformTask completion = new TransformTask(handled, accepted, errorHandler);
            // Repeats the push until it succeeds or accepted gains a result. In the latter case
            // the task's next link is cleared, and because a result now exists, the task is
            // dispatched here.
            while (!accepted.tryPushStack(completion)) {
                if (accepted.result != null) {
                    CompletableFuture.lazySetNext(completion, null);
                    break;
                }
            }
            if (accepted.result != null) {
                completion.dispatch(0);
            }
            return;
        }
        // A FailureHolder with a cause makes errorHandler post the plain notification, and its
        // null return completes handled. Any other result is relayed unchanged, and a throw from
        // either step completes handled with that error.
        if (handled.result == null) {
            try {
                if (result instanceof FailureHolder) {
                    Throwable cause = ((FailureHolder) result).cause;
                    if (cause != null) {
                        handled.completeValue(errorHandler.transform(cause));
                        return;
                    }
                }
                handled.completeRelay(result);
            } catch (Throwable e) {
                handled.completeThrowable(e);
            }
        }
    }
}
