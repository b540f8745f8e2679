package com.ralterel.sdk;

import android.content.Context;

public abstract class SubscriptionStatus {
    /**
     * True once the backend's subscriber token is saved, as CampaignSubscriber does on subscribe.
     */
    public static boolean isRegistered(Context context) {
        String token = context.getSharedPreferences("Ralterel", Context.MODE_PRIVATE).getString("RalterelToken", "");
        return token != null && !token.isEmpty();
    }
}
