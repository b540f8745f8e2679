package com.ralterel.sdk.push;

import android.content.Context;

import com.ralterel.sdk.Logger;
import com.ralterel.sdk.NotificationData;

/**
 * Base class for all push providers
 */
public abstract class PushProvider {

    private String firebaseApiKey;
    private String firebaseApplicationId;
    private String firebaseProjectId;
    private String firebaseSenderId;
    /**
     * Scope name. PushManager treats it as a unique key and also uses it as the FirebaseApp name.
     */
    final String name;
    final boolean shouldInit;
    final Context context;

    /**
     * constructor for push provider
     * @param context application context
     */
    public PushProvider(Context context) {
        this.context = context;
        // These calls reach subclass overrides before the subclass's own fields are initialised.
        // getProviderScope, shouldInit and configFirebaseParams must therefore not read subclass
        // instance fields.
        this.name = getProviderScope();
        this.shouldInit = shouldInit();
        // Expected to call the setters below, since initFirebase and isProviderMessage read the
        // values they store.
        configFirebaseParams();
    }

    public abstract void configFirebaseParams();

    public void setFirebaseApiKey(String firebaseApiKey) {
        this.firebaseApiKey = firebaseApiKey;
    }

    public void setFirebaseApplicationId(String firebaseApplicationId) {
        this.firebaseApplicationId = firebaseApplicationId;
    }

    public void setFirebaseProjectId(String firebaseProjectId) {
        this.firebaseProjectId = firebaseProjectId;
    }

    public void setFirebaseSenderId(String firebaseSenderId) {
        this.firebaseSenderId = firebaseSenderId;
    }

    public String getFirebaseApiKey() {
        return firebaseApiKey;
    }

    public String getFirebaseApplicationId() {
        return firebaseApplicationId;
    }

    public String getFirebaseProjectId() {
        return firebaseProjectId;
    }

    public String getFirebaseSenderId() {
        return firebaseSenderId;
    }

    /**
     * should provider firebase be initialized
     */
    public boolean shouldInit() {
        return true;
    }

    /**
     * provider name. will be used to initilize firebase
     * @return provider name
     */
    public abstract String getProviderScope();


    /**
     * determines if provider is default one.
     * @return true if provider is default
     */
    public boolean isDefaultScope() {
        return false;
    }

    /**
     * checks if incoming message belongs to provider
     * @param message incoming message
     * @return true if provider owns the message
     */
    public boolean isProviderMessage(NotificationData message) {
        Logger.logDebug("PushProvider", "checking if message belongs to provider");
        Logger.logDebug("PushProvider", firebaseSenderId + " - " + message.title);
        // Needs the sender id set by configFirebaseParams, or this throws NullPointerException.
        // The comparison is against title, which holds the message's "from" field.
        return firebaseSenderId.equals(message.title);
    }

    /**
     * called whenever new notification is received
     * @param context the application context
     * @param message the incoming message
     */
    public abstract void onNewMessage(Context context, NotificationData message);

    public abstract void onNewToken(Context context, String token);
}
