/*
 * Checks single SDK rules apart from the full push flow. These are where each button action code
 * leads, how the token verifier matches stored hashes, and the config file round trip. They also
 * cover the logger's fixed-size slots and wrapping counter, bitmap target sizes, and how the SDK's
 * future passes failures and null values along a chain.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RulesTest extends SdkTestCase {

    @Test
    public void buttonCodesLeadNotificationActivityToTheirTargets() throws Exception {
        // A launcher activity is registered, so actions that open the app have a main activity to
        // resolve to.
        ComponentName launcher = new ComponentName(app.getPackageName(), "com.example.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, "Ralterel_low_priority");
        // Each pair is an onclick_action code and its complete_url; the expected list below gives
        // each one's target in the same order.
        String[][] buttons = {{"0", "https://example.org/sale"}, {"1", ""}, {"2", ConsentTest.class.getName()},
                {"3", "+4912345"}, {"4", "+4967890"}, {"5", "shopnews"}, {"6", "https://t.me/+join"}, {"9", ""}};
        for (String[] b : buttons) {
            NotificationUtils.addButton(app, builder, 5, new JSONObject().put("uuid", "b" + b[0]).put("url", "u")
                    .put("title", "T" + b[0]).put("content", "hello").put("onclick_action", b[0]).put("complete_url", b[1]));
        }
        // A button with only a uuid adds no action, so the action count stays at the eight buttons
        // above.
        NotificationUtils.addButton(app, builder, 5, new JSONObject().put("uuid", "no-fields"));
        Notification notification = builder.build();
        assertEquals(buttons.length, notification.actions.length);

        List<String> targets = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            // Each action's saved intent is replayed into NotificationActivity, and the next
            // started activity is its target.
            Robolectric.buildActivity(NotificationActivity.class, shadowOf(action.actionIntent).getSavedIntent()).create();
            Intent started = shadowOf(app).getNextStartedActivity();
            targets.add(started.getAction() + " " + (started.getData() != null ? started.getDataString()
                    : started.getComponent().getClassName()) + " " + started.getStringExtra("sms_body"));
            // Each click starts exactly one activity.
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        // Traced per code: 0 and 6 view their URL, and 1 and the unknown 9 open the launcher. Code
        // 2 starts the class named in complete_url, and 3 dials. Code 4 opens an sms URI with the
        // button content as body, and 5 turns the name into a tg resolve link.
        assertEquals(List.of(
                "android.intent.action.VIEW https://example.org/sale null",
                "android.intent.action.MAIN com.example.MainActivity null",
                "null " + ConsentTest.class.getName() + " null",
                "android.intent.action.DIAL tel:+4912345 null",
                "android.intent.action.VIEW sms:+4967890 hello",
                "android.intent.action.VIEW tg://resolve?domain=shopnews null",
                "android.intent.action.VIEW https://t.me/+join null",
                "android.intent.action.MAIN com.example.MainActivity null"), targets);

        // an unknown action, or none, opens nothing and closes the activity
        for (String action : new String[]{"open-nowhere", null}) {
            Intent click = new Intent(app, NotificationActivity.class).putExtra("onclick_action", action);
            assertTrue(Robolectric.buildActivity(NotificationActivity.class, click).create().get().isFinishing());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    /**
     * saveHashes stores TOKEN as the MD5 hex digests of device and token joined by a space. The
     * verifier accepts only when both match and the token has UUID form.
     */
    @Test
    public void tokenVerifierChecksBothHashesAndUuidForm() {
        // The expected digest starts with zeros, so md5Hex keeps leading zeros in its 32 hex
        // digits.
        assertEquals("0000000018e6137ac2caab16074784a6", TokenVerifier.md5Hex("jk8ssl"));
        TokenVerifier verifier = new TokenVerifier();
        String uuid = "0f8fad5b-d9cb-469f-a165-70867728950e";
        // No hashes are stored yet, so even a well-formed UUID is rejected.
        assertFalse(verifier.verifyToken(app, "device", uuid));

        saveHashes("device", uuid);
        assertTrue(verifier.verifyToken(app, "device", uuid));
        assertFalse(verifier.verifyToken(app, "other-device", uuid));
        // A token that differs only in its last digit fails the hash match.
        assertFalse(verifier.verifyToken(app, "device", "0f8fad5b-d9cb-469f-a165-70867728950f"));

        saveHashes("device", "not-a-uuid");
        // Matching hashes are not enough when the token is not a UUID.
        assertFalse(verifier.verifyToken(app, "device", "not-a-uuid"));
    }

    private void saveHashes(String device, String token) {
        app.getSharedPreferences("Ralterel", Context.MODE_PRIVATE).edit()
                .putString("TOKEN", TokenVerifier.md5Hex(device) + " " + TokenVerifier.md5Hex(token)).commit();
    }

    @Test
    public void configStoreRoundTripAndBrokenFile() {
        RalterelConfiguration config = new RalterelConfiguration();
        config.setLowPriorityChannel("low");
        config.setHighPriorityChannel("high");
        config.setFirebaseEnabled(true);
        config.enableLocation();
        config.setNotificationSmallIcon(99);
        ConfigStore.saveConfig(app, config);
        RalterelConfiguration loaded = ConfigStore.loadConfig(app);
        // Compared by toString, which covers the channels, icon and flags but no listeners.
        assertEquals(config.toString(), loaded.toString());

        FileUtils.writeAppFile(app, "config.txt", "{\"low_priority_channel\":\"low\"}");
        // A config file with only some of the fields loads as null, and so does a missing file.
        assertNull(ConfigStore.loadConfig(app));
        assertTrue(new File(app.getFilesDir(), "config.txt").delete());
        assertNull(ConfigStore.loadConfig(app));
    }

    @Test
    public void loggerWritesFixedSlotsAndWrapsItsCounter() throws Exception {
        File log = new File(app.getFilesDir(), "rules-log.txt");
        Logger.logFilePath = log.getPath();
        Logger.logIndexPath = new File(app.getFilesDir(), "rules-log.index").getPath();
        // The index starts at 998, so the two entries below take the last two slots.
        FileUtils.writeFile(Logger.logIndexPath, "998");

        Logger.logInfo("Rules", "short entry");
        Logger.logDebug(repeat('t', 80), repeat('m', 450));
        // After two entries from 998 the stored index reads 0, so the counter wraps after 999.
        assertEquals("0", FileUtils.readFile(Logger.logIndexPath));
        // each entry is written by a thread of its own, so wait until both slots are written
        await("both slots", () -> log.length() >= 1000 * 500
                && slot(log, 998).matches("(?s)\n.{23} - I/Rules: short entry {453}")
                && slot(log, 999).matches("(?s)\n.{23} - D/" + repeat('t', 70) + ": " + repeat('m', 399)));
    }

    /**
     * Returns the 500 bytes at offset slot * 500. A slot holds a newline, a 23-character
     * timestamp, " - ", the level letter, "/", the tag, ": ", the message and space padding.
     * Traced: 1 + 23 + 3 + 2 + 5 + 2 + 11 + 453 = 500 for the short entry, and 1 + 23 + 3 + 2 + 70
     * + 2 + 399 = 500 once the 80-character tag and 450-character message are cut.
     */
    private static String slot(File log, int slot) {
        byte[] bytes = new byte[500];
        try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
            file.seek(slot * 500L);
            file.readFully(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new String(bytes);
    }

    private static String repeat(char c, int n) {
        // Builds n NUL characters and replaces each with c.
        return new String(new char[n]).replace('\0', c);
    }

    /**
     * Each scale type has its own rule: for a 2000x3000 image, CENTER_CROP and FIT_XY agree on
     * 1200 while FIT_CENTER gives 800.
     */
    @Test
    public void bitmapTargetSizePerScaleType() {
        assertEquals(1800, BitmapUtils.computeTargetSize(3000, 2000, ImageView.ScaleType.CENTER_CROP));
        assertEquals(1200, BitmapUtils.computeTargetSize(2000, 3000, ImageView.ScaleType.CENTER_CROP));
        assertEquals(1200, BitmapUtils.computeTargetSize(2000, 3000, ImageView.ScaleType.FIT_XY));
        assertEquals(800, BitmapUtils.computeTargetSize(2000, 3000, ImageView.ScaleType.FIT_CENTER));
        assertEquals(1200, BitmapUtils.computeTargetSize(3000, 2000, ImageView.ScaleType.FIT_CENTER));

        // Downscaling 3000x2000 gives 1800x1200, which keeps the 3:2 shape.
        Bitmap scaled = BitmapUtils.downscale(Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888));
        assertEquals(1800, scaled.getWidth());
        assertEquals(1200, scaled.getHeight());
    }

    @Test
    public void futureSkipsThenAcceptOnFailureAndReachesExceptionally() {
        AtomicBoolean accepted = new AtomicBoolean();
        List<Object> errors = new ArrayList<>();
        // The supplier throws, so failed holds a FailureHolder with that exception.
        CompletableFuture failed = CompletableFuture.supplyAsync(() -> {
            throw new IllegalStateException("boom");
        });
        // AcceptTask passes a FailureHolder that has a cause on to its dependent without calling
        // the callback. The failure therefore passes thenAccept untouched and exceptionally gets
        // the exception, and its return value becomes handled's result.
        CompletableFuture handled = failed.thenAccept(r -> accepted.set(true)).exceptionally(e -> {
            errors.add(e);
            return "recovered";
        });
        await("failure handled", () -> handled.result != null);
        assertFalse(accepted.get());
        assertEquals("boom", ((Throwable) errors.get(0)).getMessage());
        assertEquals("recovered", handled.result);

        List<Object> values = new ArrayList<>();
        // A null value is stored as NIL, which AcceptTask hands to the callback as null; its own
        // completion with null is stored as NIL again.
        CompletableFuture passed = CompletableFuture.supplyAsync(() -> null).thenAccept(values::add)
                .exceptionally(e -> "not reached");
        await("value passed", () -> passed.result != null);
        assertEquals(1, values.size());
        assertNull(values.get(0));
        // Had the transform run, passed would hold "not reached". It holds NIL instead, the
        // FailureHolder for a null value.
        assertTrue(errors.size() == 1 && passed.result instanceof FailureHolder);
    }
}
