/*
 * Central client singleton of the SDK, built by the first getInstance call that has a context. The
 * constructor settles the shared static configuration, either saving a passed one or loading the
 * stored one or a default. Then initialize reads the API key and website id and sets up logging,
 * optional location, the push provider and token fetch, the action receiver and the notification
 * channels. Finally a background ConfigFetchTask runs. Other classes read the static configuration
 * and the instance's apiKey, while the parameterless getInstance only returns a client that
 * already exists.
 */
package com.ralterel.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ralterel.sdk.push.ProviderRegistrar;
import com.ralterel.sdk.push.PushManager;

import java.util.HashMap;

public class RalterelClient implements Application.ActivityLifecycleCallbacks {

    public final Context context;
    public String apiKey;
    public int websiteId;
    public TokenVerifier tokenVerifier;
    public ActionReceiver receiver;
    /**
     * This is set only by the getInstance factories that take a context; the parameterless
     * getInstance throws until one of them has run.
     */
    public static RalterelClient instance;
    /**
     * This is static and shared: RalterelPushProvider and RalterelSilentNotificationReceiver read
     * it, and RalterelPushProvider loads it itself when no client has set it.
     */
    public static RalterelConfiguration configuration;

    /**
    * Constructor used when app developer calls getInstance for the first time.
     *
    * */
    public RalterelClient(Context context, RalterelConfiguration configuration){
        // A null apiKey and a zero websiteId make initialize read both values from manifest
        // metadata.
        this(context, configuration, null , 0);
    }

    /**
     * Constructor used when app developer calls getInstance for the first time.
     *
     * */
    public RalterelClient(Context context, RalterelConfiguration configuration, String apiKey, int websiteId){
        this.context = context;
        // A passed configuration wins and is persisted. Without one, the last saved configuration
        // is reused, or a fresh default if none was saved.
        if(configuration == null){
            RalterelClient.configuration = ConfigStore.loadConfig(context);
            if(RalterelClient.configuration == null){
                RalterelClient.configuration = new RalterelConfiguration();
            }
        }else{
            RalterelClient.configuration = configuration;
            ConfigStore.saveConfig(context , configuration);
        }
        initialize(apiKey, websiteId);
        // Started after initialize, so the static configuration it reads is already set.
        new ConfigFetchTask(context).execute();
    }

    public void onAppTerminated() {
        // This pairs with the registerReceiver call in initialize. The platform throws for a
        // receiver that is not registered, so call it once, after initialization.
        this.context.unregisterReceiver(this.receiver);
    }

    /**
     * Initializing RalterelClient
     */

    public final void initialize(String apiKey, int websiteId){

        // Logger writes to these two files under the app's private files directory, and the paths
        // are set before the first log call below.
        Logger.logFilePath = Uri.fromFile(context.getFilesDir()).buildUpon().appendPath("ralterel-logs.txt").build().getPath();
        Logger.logIndexPath = Uri.fromFile(context.getFilesDir()).buildUpon().appendPath("ralterel-logs.index").build().getPath();
        Logger.debugEnabled = context.getResources().getBoolean(R.bool.DEBUG);
        Logger.logInfo("RalterelClient", "Logger initialized");


        tokenVerifier = new TokenVerifier();

        // A null apiKey is read from the API_KEY manifest metadata entry, and a missing entry
        // stops initialization with a RuntimeException.
        if(apiKey == null) {
            ApplicationInfo appInfo;
            try {
                appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                appInfo = null;
            }
            // AppInfoHolder keeps whichever ApplicationInfo was stored first. A holder created
            // earlier, for example by RalterelInitProvider or by the block above, is reused, and
            // the info fetched here is ignored.
            if (AppInfoHolder.instance == null) {
                AppInfoHolder.instance = new AppInfoHolder(appInfo);
            }
            Bundle metaData = AppInfoHolder.instance.appInfo.metaData;
            String appKey = metaData == null ? null : metaData.getString("com.ralterel.sdk.metadata.API_KEY");
            if (appKey == null) {
                throw new RuntimeException("Error read MetaData : did you forget to add MetaData to manifest?");
            } else {
                this.apiKey = appKey;
            }
        }else{
            this.apiKey = apiKey;
        }

        // Zero marks an unset websiteId. Bundle.getInt also returns 0 for a missing key, so a
        // missing WEBSITE_ID entry throws as well.
        if(websiteId == 0){
            ApplicationInfo appInfo;
            try {
                appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                appInfo = null;
            }
            if (AppInfoHolder.instance == null) {
                AppInfoHolder.instance = new AppInfoHolder(appInfo);
            }
            Bundle metaData = AppInfoHolder.instance.appInfo.metaData;
            int id = metaData == null ? 0 : metaData.getInt("com.ralterel.sdk.metadata.WEBSITE_ID");
            if (id == 0) {
                throw new RuntimeException("Error read MetaData : did you forget to add MetaData to manifest?");
            } else {
                this.websiteId = id;
            }
        }else{
            this.websiteId = websiteId;
        }



        // registerToken builds its subscription parameters from ApiKeyStore fields, so these are
        // stored before fetchPushToken below can deliver a token.
        ApiKeyStore.cachedWebsiteId = this.websiteId;
        ApiKeyStore.saveApiKey(context, this.apiKey);


        Logger.logInfo("RalterelClient", "Manifest metadata has been read");
        Logger.logInfo("RalterelClient", "ApiKey: " + this.apiKey);
        Logger.logInfo("RalterelClient", "WebsiteId: " + this.websiteId);


        if(configuration.isLocationEnabled()){
            new LocationWorker(context).start();
            Logger.logInfo("RalterelClient", "Location initialized");

        }

        // The push manager must exist before registerProvider runs; it lives in a static field and
        // is created only if still unset.
        if (ProviderRegistrar.manager == null) {
            ProviderRegistrar.manager = new PushManager(context);
        }
        ProviderRegistrar.registerProvider();
        fetchPushToken();

        HashMap<String , ActionHandler> actionHandlers = new HashMap<>();
        actionHandlers.put("ralterel-token", new SubscriptionIntentHandler());
        actionHandlers.put("notification-receiver", new ReceiveNotificationHandler());
        actionHandlers.put("notification-click", new NotificationClickHandler());

        // The receiver is kept in a field so onAppTerminated can unregister it, and its filter
        // action matches the broadcast NotificationActivity sends.
        this.receiver = new ActionReceiver(actionHandlers);
        IntentFilter actionFilter = new IntentFilter("com.ralterel.sdk.RalterelCientReceiver.ACTION");
        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(receiver, actionFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, actionFilter);
        }

        // Notification channels exist only from API 26. A low-priority and a high-priority channel
        // are created with the same badge, light, vibration and sound settings, differing only in
        // ID, name and importance.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            assert notificationManager != null;
            NotificationChannel notificationChannel = new NotificationChannel("Ralterel_low_priority",
                    "Low Priority", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setShowBadge(true);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);

            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
            notificationChannel.setLightColor(Color.CYAN);
            notificationManager.createNotificationChannel(notificationChannel);



            notificationChannel = new NotificationChannel("Ralterel_high_priority",
                    "High Priority", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(true);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);

            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
            notificationChannel.setLightColor(Color.CYAN);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        Logger.logInfo("RalterelClient", "Ralterel Initialization complete with config: " + configuration.toString());

    }


    // fetch push provider token

    public final void fetchPushToken(){
        // This is asynchronous: registerToken runs later, on success only, and a failed fetch is
        // not handled here.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this::registerToken);
    }

    // register fetched token

    public final void registerToken(String token){
        // An empty string here means no subscription token was saved.
        String subscribedToken = getSubscribedToken();
        // A false result from verifyToken is treated as a changed token. Only then is the token
        // stored and a subscription started with the token, API key and website id.
        boolean tokenChanged = !tokenVerifier.verifyToken(context, token, subscribedToken);
        if(tokenChanged){
            ApiKeyStore.firebaseToken = token;
            LocationWorker locationWorker = new LocationWorker(context);
            HashMap<String , String> params = new HashMap<>();
            params.put("token_id" , ApiKeyStore.firebaseToken);
            params.put("api_key" , ApiKeyStore.apiKey);
            params.put("website_id" , String.valueOf(ApiKeyStore.cachedWebsiteId));
            Logger.logDebug("MetaData", params.toString());

            new CampaignSubscriber(context,locationWorker, params).start();
        }
    }


    public void saveConfig(){
        ConfigStore.saveConfig(context ,RalterelClient.configuration);
    }

    @Nullable
    public String getSubscribedToken(){
        // Reads RalterelToken from the private Ralterel preferences, and gives an empty string
        // when it was never stored.
        return context.getSharedPreferences("Ralterel", Context.MODE_PRIVATE).getString("RalterelToken", "");
    }

    public void setLogEnabled(boolean enabled){
        // This sets a static Logger switch, so it affects logging across the whole process.
        Logger.logEnabled = enabled;
    }

    /**
    * Activity life cycle callbacks
    * currently unused
    * */

    /**
     * Activity life cycle callback
     * unused
    **/
    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    /**
     * Activity life cycle callback
     * unused
     **/
    @Override
    public final void onActivityStarted(Activity activity) {

    }

    /**
     * Activity life cycle callback
     * unused
     **/
    @Override
    public final void onActivityResumed(Activity activity) {

    }

    /**
     * Activity life cycle callback
     * unused
     **/
    @Override
    public final void onActivityPaused(Activity activity) {

    }

    /**
     * Activity life cycle callback
     * unused
     **/
    @Override
    public final void onActivityStopped(Activity activity) {

    }

    /**
     * Activity life cycle callback
     * unused
     **/
    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * Activity life cycle callback
     * unused
     **/
    @Override
    public final void onActivityDestroyed(Activity activity) {

    }


    /* @return RalterelClient instance
    * singleton pattern
    *
    */
    public static RalterelClient getInstance(){
        // Throws rather than creating a client, because building one needs a context.
        if(instance == null)
            throw new RuntimeException("You must call RalterelClient.getInstance(Context appContext, RalterelConfiguration configuration); first.");
        return instance;
    }

    @NonNull
    public static RalterelClient getInstance(@NonNull Context context, @Nullable RalterelConfiguration configuration){
        // Only the first call builds the client; later calls return it and ignore their context
        // and configuration. Both branches pass the configuration through unchanged.
        if(instance == null){
            if(configuration == null){
                instance = new RalterelClient(context, null);
            }else{
                instance = new RalterelClient(context, configuration);
            }

        }

        return instance;
    }

    public static RalterelClient getInstance(@NonNull Context context, @Nullable RalterelConfiguration configuration, @NonNull String apiKey, int websiteId) {

        // The same first-call rule applies. An explicit key and id skip the manifest lookups in
        // initialize, unless the key is null or the id is 0.
        if(instance == null){
            if(configuration == null){
                instance = new RalterelClient(context, null, apiKey, websiteId);
            }else{
                instance = new RalterelClient(context, configuration, apiKey, websiteId);
            }

        }

        return instance;

    }


}
