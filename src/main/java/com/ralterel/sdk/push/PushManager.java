package com.ralterel.sdk.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralterel.sdk.Logger;
import com.ralterel.sdk.NotificationData;
import com.ralterel.sdk.PushCallback;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class PushManager implements PushCallback {

    public final ArrayList<PushProvider> providers = new ArrayList<>();
    public final Context context;

    public PushManager(Context context) {
        this.context = context;
        // Registers this instance as the static push callback, so the most recently built manager
        // receives all messages.
        FirebasePushService.setPushServiceCallback(this);
        loadProviders();
    }


    private void updateToken(PushProvider provider, String newToken) {
        SharedPreferences pushData = context.getSharedPreferences("push_data", Context.MODE_PRIVATE);
        String oldToken = pushData.getString("fcm_token", "");
        Logger.logDebug("AndroidPush", "oldToken: " + oldToken);
        Logger.logDebug("AndroidPush", "newToken: " + newToken);
        // One fcm_token entry is shared by every provider, and each new token overwrites it.
        pushData.edit().putString("fcm_token", newToken).apply();
        Logger.logDebug("AndroidPush", "calling onNewToken on provider: " + provider.name);
        provider.onNewToken(context, newToken);
    }

    /**
     *
     * @param message NotificationData
     */
    public void dispatchMessage(NotificationData message) {
        Log.d("AndroidPush", "Provider count: " + providers.size());
        // Every provider whose sender id matches gets the message, not just the first one.
        for (PushProvider provider : providers) {
            Log.d("AndroidPush", provider.name);
            if (provider.isProviderMessage(message)) {
                Logger.logDebug("AndroidPush", "provider for push found, calling onNewMessage");
                provider.onNewMessage(context, message);
            }
        }
    }

    public void loadProviders() {
        // Rebuilds the list from the class names written by saveProviders. Each class needs a
        // public constructor taking Context, and entries that fail to load are skipped.
        providers.clear();
        SharedPreferences pushData = context.getSharedPreferences("push_data", Context.MODE_PRIVATE);
        Set<String> providersStr = pushData.getStringSet("providers", new HashSet<>());
        for (String providerStr : providersStr) {
            try {
                Class<?> pushProvider = Class.forName(providerStr);
                PushProvider provider = (PushProvider) pushProvider
                        .getConstructor(Context.class).newInstance(context);
                addProvider(provider);
                Log.d("AndroidPush", "provider " + providerStr + " created");
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                Log.d("AndroidPush", "cannot instantiate " + providerStr);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    public void addProvider(PushProvider provider) {
        for (PushProvider p : providers) {
            // The first provider with a given name wins, and later duplicates are ignored.
            if (p.name.equals(provider.name)) return;
        }
        providers.add(provider);
    }

    public void removeProvider(String scope) {
        PushProvider provider = null;
        for (PushProvider p : providers) {
            if (p.name.equals(scope)) {
                provider = p;
                break;
            }
        }
        if (provider != null) {
            providers.remove(provider);
        }
    }

    public void saveProviders() {
        SharedPreferences pushData = context.getSharedPreferences("push_data", Context.MODE_PRIVATE);
        Set<String> providerClasses = new HashSet<>();
        for (PushProvider p : providers) {
            // Class names are saved, not scopes, so providers of the same class collapse to one
            // entry on reload. apply() writes asynchronously.
            providerClasses.add(p.getClass().getName());
        }
        pushData.edit().putStringSet("providers", providerClasses).apply();
        Log.d("AndroidPush", "providers saved to cache");
    }

    public void initFirebase(PushProvider provider) {
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApiKey(provider.getFirebaseApiKey())
                .setApplicationId(provider.getFirebaseApplicationId())
                .setProjectId(provider.getFirebaseProjectId())
                .build();
        String scope = provider.getProviderScope();
        Logger.logDebug("AndroidPush", "initializing firebase for provider: " + provider.name);
        // The scope names the FirebaseApp, and FirebaseApp.initializeApp throws if an app with
        // that name already exists in the process. The sender id is not part of these options.
        FirebaseApp.initializeApp(context, options, scope);
    }

    public void requestToken(PushProvider provider) {
        // The token comes from the default FirebaseMessaging instance, not the scoped app. Only
        // success is handled, so updateToken runs only when a token arrives.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> updateToken(provider, token));

    }
}
