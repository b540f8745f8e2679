package com.ralterel.sdk.push;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.ralterel.sdk.Logger;
import com.ralterel.sdk.RalterelPushProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

public abstract class ProviderRegistrar {
    public static PushManager manager;
    public static void registerProvider() {
        Class<?> providerClass = RalterelPushProvider.class;
        Logger.logDebug("AndroidPush", "provider register: " + providerClass.getName());
        // A PushManager must already be set, for example by PushReceiver.onReceive, or this
        // throws.
        PushManager m = Objects.requireNonNull(manager);
        try {
            PushProvider provider = (PushProvider) providerClass
                    .getConstructor(Context.class).newInstance(m.context);
            // Removing by scope first makes re-registration replace the old instance instead of
            // being skipped by addProvider.
            m.removeProvider(provider.name);
            m.providers.add(provider);
            // An app of this scope from an earlier registration in this process stays in use.
            boolean initialized = false;
            for (FirebaseApp app : FirebaseApp.getApps(m.context)) {
                initialized |= app.getName().equals(provider.name);
            }
            if (provider.shouldInit && !initialized) {
                m.initFirebase(provider);
            }
            m.requestToken(provider);
            m.saveProviders();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
}
