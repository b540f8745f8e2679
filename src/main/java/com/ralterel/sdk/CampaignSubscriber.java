package com.ralterel.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device token with the add endpoint, then stores the returned token and uploads
 * device details.
 */
public final class CampaignSubscriber extends Thread {
    public final Context context;
    public final HashMap tokenData;
    public final LocationWorker locationWorker;

    public CampaignSubscriber(Context context, LocationWorker locationWorker, HashMap tokenData) {
        this.context = context;
        this.locationWorker = locationWorker;
        this.tokenData = tokenData;
    }

    private String createDeviceInformation(Context context) {
        // Double-checked lazy creation of the shared HttpRequester, same as in sendAddRequest.
        if (HttpRequester.instance == null) {
            synchronized (HttpRequester.class) {
                if (HttpRequester.instance == null) {
                    HttpRequester.instance = new HttpRequester();
                }
            }
        }
        HttpRequester requester = HttpRequester.instance;
        String url = ApiUrls.buildUrl("device", "create");
        HashMap<String, String> params = new HashMap<>();

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Assertions are normally off on Android, so a null manager fails at the next call
        // instead.
        assert tm != null;
        params.put("sim_operator_name", tm.getSimOperatorName());
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // Avoids repeating the maker, e.g. "Google" + "Pixel 7" gives "Google Pixel 7"; the prefix
        // test is case-sensitive.
        params.put("device_model", model.startsWith(manufacturer) ? model : manufacturer + " " + model);
        params.put("android_version", String.valueOf(Build.VERSION.RELEASE));
        params.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        params.put("manufacturer", manufacturer);

        // Stays empty if the package lookup fails; versionName itself may be null.
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        params.put("app_version", version);

        return requester.performRequest(new ApiRequest(url, params,
                new ContextHolder(context)));
    }

    private void handleSubscribedToken(String response) {
        Logger.logInfo("CampaignControllerImpl", "Subscribed token received");
        locationWorker.checkLocation();

        String key = "cookie_token";
        String ralterelToken;
        boolean tokenFound = true;
        try {
            // On malformed JSON or a missing key, the exception message stands in for the token,
            // and tokenFound keeps it from being saved or handed on as one.
            JSONObject object = new JSONObject(response);
            ralterelToken = object.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            ralterelToken = e.getMessage();
            tokenFound = false;
        }

        Intent intent = new Intent();
        intent.putExtra("ralterel_token", ralterelToken);

        // hashes of the device token and the received token
        TokenVerifier verifier = RalterelClient.getInstance().tokenVerifier;
        String deviceToken = (String) this.tokenData.get("token_id");
        String md5 = verifier.md5Hex(deviceToken);
        String md5Other = verifier.md5Hex(ralterelToken);


        // Without a token (a missing cookie_token or a body that is not JSON, such as a failed
        // request's error text) the token file, public prefs, token and hashes are skipped.
        if (tokenFound) {
            FileUtils.writeAppFile(context, "ralterel_token.txt", ralterelToken);
            SharedPreferences pref = context.getSharedPreferences("ralterel_public_prefs", Context.MODE_PRIVATE);
            pref.edit().putString("ralterel_token", ralterelToken).apply();

            PreferenceStore.savePreference(context, "FCMToken", deviceToken);
            // Marks this device token as sent, so a later call with it returns early.
            FileUtils.writeAppFile(context, "firebase_token.txt", deviceToken);
            context.getSharedPreferences("Ralterel", Context.MODE_PRIVATE)
                    .edit()
                    .putString("RalterelToken", ralterelToken)
                    .apply();

            // Format is two 32-char hashes joined by one space; TokenVerifier.verifyToken splits
            // on that space.
            String hashedCombination = md5 + " " + md5Other;
            context.getSharedPreferences("Ralterel", Context.MODE_PRIVATE)
                    .edit()
                    .putString("TOKEN", hashedCombination)
                    .apply();
        }

        Intent broadcastIntent = new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION");
        broadcastIntent.putExtra("action", "ralterel-token");
        // Copies the ralterel_token extra into the broadcast, which only this app receives.
        broadcastIntent.putExtras(intent);
        broadcastIntent.setPackage(context.getPackageName());
        if (tokenFound) this.context.sendBroadcast(broadcastIntent);

        // Runs after every response that reached this handler, whether or not a token was found.
        uploadDeviceInfo(this.context);
        TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        assert tm != null;
        FileUtils.writeAppFile(this.context, "operatorName.txt", tm.getSimOperatorName());
    }

    public static String sendAddRequest(HashMap tokenData, Context context) {
        if (HttpRequester.instance == null) {
            synchronized (HttpRequester.class) {
                if (HttpRequester.instance == null) {
                    HttpRequester.instance = new HttpRequester();
                }
            }
        }
        return HttpRequester.instance.performRequest(new ApiRequest(ApiUrls.buildUrl("add"), tokenData,
                new ContextHolder(context)));
    }

    @Override
    public final void run() {
        addSubscriberToCampaign(this.tokenData, this.context);
    }

    public final void addSubscriberToCampaign(final HashMap tokenData, final Context context) {
        Logger.logInfo("CampaignControllerImpl", "addSubscriberToCampaign: starting initialization");

        // Registered devices skip the request when the saved token matches, ignoring surrounding
        // whitespace; token_id must be non-null.
        if (SubscriptionStatus.isRegistered(context)) {
            String deviceToken = (String) tokenData.get("token_id");
            String firebaseToken = FileUtils.readAppFile(context, "firebase_token.txt");
            boolean check = firebaseToken != null && firebaseToken.trim().equals(deviceToken.trim());
            if (check) {
                Logger.logInfo("CampaignControllerImpl", "addSubscriberToCampaign: already subscribed!");
                return;
            }
        }

        ValueSupplier supplier = () -> sendAddRequest(tokenData, context);
        CompletableFuture future = new CompletableFuture();
        CompletableFuture.ASYNC_POOL.execute(new CompletionTask(future, supplier));
        // A failed request's error text also reaches the handler, which then saves no token.
        future.thenAccept(response -> handleSubscribedToken((String) response));
    }

    /**
     * Posts device info asynchronously; success and failure are only logged.
     */
    public final void uploadDeviceInfo(Context context) {
        ValueSupplier supplier = () -> createDeviceInformation(context);
        CompletableFuture future = new CompletableFuture();
        CompletableFuture.ASYNC_POOL.execute(new CompletionTask(future, supplier));
        CompletableFuture accepted = future.thenAccept(o -> Logger.logDebug("WorkState", "Create Device Information Accept"));

        Transformer onError = error -> {
            Logger.logDebug("WorkState", "Create Device Information Error " + ((Throwable) error).getMessage());
            return null;
        };

        // attach the error handler, running it right away if the request has already finished
        CompletableFuture handled = new CompletableFuture();
        Object result;
        // Not finished yet: push the completion onto accepted's stack, retrying until it sticks or
        // a result appears.
        if ((result = accepted.result) == null) {
            TransformTask completion = new TransformTask(handled, accepted, onError);
            while (!accepted.tryPushStack(completion)) {
                if (accepted.result != null) {
                    // A result arrived before the push succeeded, so unlink the completion and
                    // fire it below.
                    CompletableFuture.lazySetNext(completion, null);
                    break;
                }
            }
            // The result may have landed just after the push, so fire here rather than risk never
            // running it.
            if (accepted.result != null) {
                completion.dispatch(0);
            }
            return;
        }
        if (handled.result == null) {
            try {
                // A FailureHolder carrying an exception goes to onError; any other result passes
                // through unchanged.
                if (result instanceof FailureHolder) {
                    Throwable exception = ((FailureHolder) result).cause;
                    if (exception != null) {
                        handled.completeValue(onError.transform(exception));
                        return;
                    }
                }
                handled.completeRelay(result);
            } catch (Throwable t) {
                // An exception thrown by onError completes handled exceptionally.
                handled.completeThrowable(t);
            }
        }
    }
}
