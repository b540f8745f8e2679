/*
 * Runs pushes end to end through broadcast, scheduled job and notification manager. It covers
 * shown notifications with channels, buttons, images and click targets, silent data pushes, and
 * click handling with its backend report. It also covers the api key check that decides which
 * messages belong to the SDK. The helpers act as the host: push sends the broadcast, runPushJobs
 * runs the jobs the SDK scheduled, and notifications reads what was posted.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralterel.sdk.push.FirebasePushService;
import com.ralterel.sdk.push.ProviderRegistrar;
import com.ralterel.sdk.push.PushJobService;
import com.ralterel.sdk.push_notification.RalterelPushNotificationHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends SdkTestCase {
    static final String IMAGES = "https://app.push-service-app.example/images/";

    /** The host's part of a push: the c2dm broadcast from the provider's sender. */
    void push(String... keyValues) {
        // The from field is taken from the first provider's sender id, so the broadcast reads as
        // coming from that provider.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", ProviderRegistrar.manager.providers.get(0).getFirebaseSenderId())
                .putExtra("google.message_id", "0:1");
        // keyValues alternate key and value; an odd count throws at keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
        app.sendBroadcast(intent);
        idle();
    }

    /** The host runs the scheduled push jobs, oldest first; returns how many there were. */
    int runPushJobs() {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // The pending jobs are copied before sorting and cancelling, so the loop works on a fixed
        // list.
        List<JobInfo> jobs = new ArrayList<>(scheduler.getAllPendingJobs());
        jobs.sort((a, b) -> a.getId() - b.getId());
        for (JobInfo job : jobs) {
            // Each job is cancelled before it runs, so it no longer counts as pending.
            scheduler.cancel(job.getId());
            // Fresh JobParameters carry the job's id and extras; the other arguments are left
            // null, zero or false.
            Robolectric.setupService(PushJobService.class).onStartJob(new JobParameters(null, null, job.getId(),
                    job.getExtras(), null, null, 0, false, false, false, null, null, null));
        }
        return jobs.size();
    }

    ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void pushPostsTheNotificationAndTellsTheApp() {
        List<String> received = new ArrayList<>();
        startSdk();
        RalterelClient.configuration.setReceiveNotificationListener(received::add);
        String buttons = "[{\"uuid\":\"b1\",\"url\":\"u\",\"title\":\"Open site\",\"content\":\"c\",\"onclick_action\":\"0\","
                + "\"complete_url\":\"https://example.org\"},{\"uuid\":\"b2\",\"url\":\"u\",\"title\":\"Call us\","
                + "\"content\":\"c\",\"onclick_action\":\"3\",\"complete_url\":\"+4912345\"}]";
        // The first push has every part: High priority, two buttons, an icon, an image and the
        // open-app click action.
        push("api_key", API_KEY, "notification_id", "101", "title", "Sale", "priority", "High", "uuid", "n101",
                "body", "Everything in the shop is half price until the end of the week.", "buttons", buttons,
                "icon", IMAGES + "icon.png", "image", IMAGES + "image.png", "onclick_action", "open-app");
        push("api_key", API_KEY, "notification_id", "102", "title", "News", "body", "Short", "priority", "Normal");
        // This push carries another app's api key, so it must be dropped.
        push("api_key", "another-app", "notification_id", "103", "title", "Not ours", "body", "x", "priority", "High");
        // All three pushes were scheduled as jobs, including the one that is dropped later.
        assertEquals(3, runPushJobs());
        // a sticky restart of the push service brings no intent
        Robolectric.setupService(FirebasePushService.class).onStartCommand(null, 0, 1);

        // Waits until both notifications are posted and the listener has had both calls.
        await("two notifications", () -> notifications().size() == 2 && received.size() == 2);
        // The notification_id doubles as the Android notification id.
        Notification first = notifications().getNotification(101);
        assertEquals("Ralterel_high_priority", first.getChannelId());
        assertEquals("Sale", first.extras.getString(Notification.EXTRA_TITLE));
        // Each button in the buttons JSON becomes one action, in order.
        assertEquals(2, first.actions.length);
        assertEquals("Call us", first.actions[1].title);
        // The icon URL becomes the large icon, and the image URL becomes the big picture.
        assertNotNull(first.getLargeIcon());
        assertNotNull(first.extras.get(Notification.EXTRA_PICTURE));
        // Tapping the body opens NotificationActivity with the notification's uuid.
        Intent content = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), content.getComponent().getClassName());
        assertEquals("n101", content.getStringExtra("uuid"));
        assertEquals("Ralterel_low_priority", notifications().getNotification(102).getChannelId());
        assertNull(notifications().getNotification(103));
        // Only the two shown notifications reach the listener, in the order they were pushed.
        assertEquals(List.of("101", "102"), received);
    }

    @Test
    public void silentPushReachesTheAppsReceiver() {
        List<Intent> silent = new ArrayList<>();
        startSdk();
        RalterelClient.configuration.setSilentNotificationReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                silent.add(intent);
            }
        });
        // This push has no title or body, so it is handed to the app's receiver as data.
        push("api_key", API_KEY, "notification_id", "201", "priority", "High", "coupon", "SAVE10");
        runPushJobs();

        await("silent data", () -> !silent.isEmpty());
        assertEquals("SAVE10", silent.get(0).getStringExtra("coupon"));
        // The SDK's own keys are removed before the intent reaches the receiver, while custom keys
        // such as coupon stay.
        assertFalse(silent.get(0).hasExtra("api_key"));
        assertFalse(silent.get(0).hasExtra("priority"));
        assertEquals(0, notifications().size());
    }

    @Test
    public void clickTellsTheAppOpensTheTargetAndReportsTheClick() {
        List<String> clicks = new ArrayList<>();
        RalterelClient client = startSdk();
        RalterelClient.configuration.setNotificationClickListener(clicks::add);
        awaitBackend("/api/v1/device/create/", "-> 200");
        // The open-call action with a number in complete_url makes the click dial that number.
        push("api_key", API_KEY, "notification_id", "301", "title", "Call", "body", "Ring us", "priority", "High",
                "uuid", "n301", "onclick_action", "open-call", "complete_url", "+4912345");
        runPushJobs();
        await("notification", () -> notifications().size() == 1);

        Intent click = shadowOf(notifications().getNotification(301).contentIntent).getSavedIntent();
        // Clears the log, so the check at the end covers only what the click logged.
        ShadowLog.clear();
        Robolectric.buildActivity(NotificationActivity.class, click).create();
        idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:+4912345", started.getDataString());
        assertEquals(0, notifications().size());
        assertEquals(List.of("n301"), clicks);
        // The click is reported with the notification id, the subscriber token and the api key.
        awaitBackend("/api/v1/click/", "notification_id=301", "ralterel_token=" + client.getSubscribedToken(),
                "api_key=" + API_KEY, "-> 200");
        // the click report's token and api key stay out of the log
        assertTrue(ShadowLog.getLogs().stream().map(log -> String.valueOf(log.msg)).noneMatch(msg ->
                msg.contains(client.getSubscribedToken()) || msg.contains(API_KEY)));
    }

    @Test
    public void onlyMessagesOfTheStoredApiKeyAreOurs() {
        Map<String, String> ours = new HashMap<>();
        ours.put("api_key", API_KEY);
        Map<String, String> other = new HashMap<>();
        other.put("api_key", "another-app");
        NotificationData data = new NotificationData();
        data.extras.putAll(ours);

        // Before startSdk the handler throws, while NotificationUtils answers false for the same
        // map.
        assertThrows(RuntimeException.class, () -> RalterelPushNotificationHandler.isRalterelMessage(app, ours));
        assertFalse(NotificationUtils.isRalterelMessage(app, ours));

        startSdk();
        assertTrue(RalterelPushNotificationHandler.isRalterelMessage(app, ours));
        // A NotificationData is checked through its extras, which hold the same api key.
        assertTrue(RalterelPushNotificationHandler.isRalterelMessage(app, data));
        assertFalse(NotificationUtils.isRalterelMessage(app, other));
        assertFalse(NotificationUtils.isRalterelMessage(app, new HashMap<>()));
        // A mismatch, as with the other key above, is logged as an error under the
        // NotificationUtils tag.
        assertTrue(ShadowLog.getLogsForTag("NotificationUtils").stream().anyMatch(log -> log.type == Log.ERROR
                && log.msg.equals("Provide api_key from message is not equal to localApiKey.")));
    }
}
