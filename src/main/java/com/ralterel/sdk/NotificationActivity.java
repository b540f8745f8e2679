/*
 * Handles a tap on an SDK notification and then finishes. It reads the click's extras, broadcasts
 * a notification-click report within the app, and builds an intent for the requested action and
 * starts it. Every action except open-link also posts a click report to the "click" API endpoint
 * on a background executor. That report carries the notification id, a cookie-derived token and
 * the client's credentials. The broadcast reaches the ActionReceiver that RalterelClient
 * registered for the same action string.
 */
package com.ralterel.sdk;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.concurrent.Executor;

public class NotificationActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Logger.logDebug("NotficationActivity", "handling notification click");

        // A tap without extras has nothing to route, so onCreate returns here without calling
        // finish.
        if (intent.getExtras() == null){
            return;
        }

        String action = null;
        String completeUrl = "";
        String finalAddress = "";
        int notificationId = 0;
        String uuid = "";

        // Each extra is read in its own try, so one failed read keeps the default set above and
        // the other extras still load.
        try{
            action = intent.getStringExtra("onclick_action");
            Logger.logDebug("RalterelIntentService", action);
        }catch (NullPointerException ignore){

        }

        try{
            completeUrl = intent.getExtras().getString("complete_url");
        }catch (NullPointerException ignore){

        }

        try{
            finalAddress = intent.getExtras().getString("final_address");
        }catch (NullPointerException ignore){

        }

        try{
            notificationId = intent.getExtras().getInt("notification_id");
        }catch (NullPointerException ignore){

        }

        try{
            uuid = intent.getExtras().getString("uuid");
            // When the uuid extra is absent, it is taken from the uuid query parameter of
            // complete_url; for example, a URL ending in ?uuid=abc gives abc.
            if(uuid == null){
                uuid = Uri.parse(completeUrl).getQueryParameter("uuid");
            }
        }catch (NullPointerException ignore){

        }


        Intent newIntent = null;

        // A click without an action has no target and nothing to report.
        if (action == null) {
            finish();
            return;
        }

        Intent clickIntent = new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION");
        clickIntent.putExtra("action" , "notification-click");
        clickIntent.putExtra("uuid" , uuid);
        // Limiting the broadcast to this package keeps the report inside the app, matching the
        // receiver's unexported registration on API 33 and later.
        clickIntent.setPackage(getPackageName());
        // The report goes out for any non-null action before the switch, so unknown actions are
        // reported too.
        sendBroadcast(clickIntent);

        Logger.logDebug("NotificationActivity", "action: " + action);

        switch (action){
            case "open-app":


                String packageName = getApplicationContext().getPackageName();
                // This is null when the app has no launch activity, and then nothing is started
                // below.
                newIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);

                break;
            case "open-call":
                newIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+completeUrl));

                break;
            case "open-activity":
                Class cls= null;
                try {
                    // Here complete_url must be a fully qualified class name. An unknown name
                    // finishes the activity without starting anything or sending the API click
                    // report.
                    cls = Class.forName(completeUrl);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    finish();
                    return;
                }
                newIntent = new Intent(getApplicationContext(), cls);
                newIntent.putExtra("json", intent.getStringExtra("json"));
                break;
            case "join-telegram-channel":
                newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(completeUrl));
                break;
            case "open-sms":
                String text = "";
                try{
                    text = intent.getExtras().getString("notification_content");
                }catch (NullPointerException ignore){
                }
                newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+completeUrl));
                newIntent.putExtra("sms_body", text);
                break;
            case "open-telegram-channel":
                // Here complete_url is the channel name, placed in the domain parameter of the tg
                // resolve link.
                newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain="+completeUrl));
                break;
            case "open-link":
                try{
                    finalAddress = URLDecoder.decode(finalAddress, "UTF-8");
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }
                Log.d("Intent" , "url: "+completeUrl);
                newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(completeUrl));
                    newIntent.putExtra("json", intent.getStringExtra("json"));
                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);

                break;
            default:

        }

        // The notification is cancelled only when there is something to open, so an unknown action
        // leaves it on screen.
        if(newIntent != null){
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            assert notificationManager != null;
            notificationManager.cancel(notificationId);
        }


        // An unknown action, or an app without a launch intent, opens nothing.
        if (newIntent != null) {
            Log.d("Click" , "starting activity "+newIntent.getPackage());
            // setFlags replaces any flags set in the switch, so every started intent ends up with
            // these same three flags.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newIntent);
        }

        // Link clicks stop here, after the in-app broadcast, without an API click report.
        if(action.equals("open-link")){
            Logger.logInfo("RalterelNotification", "Web links don't require submitting click, skipping");
            finish();
            return;
        }

        // The value is copied into an effectively final local because the lambda cannot capture
        // notificationId, which is reassigned above.
        int finalNotificationId = notificationId;
        ValueSupplier clickSupplier = () -> sendClickEvent(finalNotificationId);
        // The activity finishes right after handing off the task, so sendClickEvent can run after
        // finish while still using this activity as its context.
        Executor executor = CompletableFuture.ASYNC_POOL;
        CompletableFuture clickFuture = new CompletableFuture();
        // submit the click report in the background
        executor.execute(new CompletionTask(clickFuture, clickSupplier));
        Logger.logInfo("RalterelNotification", "Notification click handled");
        finish();

    }
    /**
     * Builds and performs the click request on the executor's thread and returns the requester's
     * result to the CompletionTask.
     */
    private Object sendClickEvent(int notificationId) {
        // Lazily creates the shared HttpRequester, rechecking inside a lock on its class.
        if (HttpRequester.instance == null) {
            synchronized (HttpRequester.class) {
                if (HttpRequester.instance == null) {
                    HttpRequester.instance = new HttpRequester();
                }
            }
        }
        HttpRequester requester = HttpRequester.instance;
        String url = ApiUrls.buildUrl("click");
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("notification_id", notificationId+"");

        String cookie = FileUtils.readAppFile(NotificationActivity.this, "ralterelCookie.txt");
        Logger.logDebug("CookieManager", "cookies: " + (cookie != null ? "present" : "none"));

        if(cookie != null) {
            try{
                // The token is the cookie minus its first 15 characters and its last one; for
                // example, a 20-character cookie yields characters 15 to 18. A cookie that is too
                // short throws, the exception is swallowed, and none of the three parameters are
                // added. If getInstance throws, only the token is added.
                parameters.put("ralterel_token",cookie.substring(15, cookie.length()-1));
                parameters.put("website_id", RalterelClient.getInstance().websiteId+"");
                parameters.put("api_key", RalterelClient.getInstance().apiKey);
            }catch (Exception ignore){

            }
        }

        Logger.logDebug("IntentService", parameters.keySet().toString());

        ContextHolder holder = new ContextHolder(NotificationActivity.this);
        return requester.performRequest(new ApiRequest(url, parameters, holder));
    }
}
