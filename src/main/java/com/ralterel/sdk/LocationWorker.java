package com.ralterel.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public final class LocationWorker extends Thread implements Marker {
    public final Context context;

    public LocationWorker(final Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        checkLocation();
    }

    public void checkLocation() {
        Logger.logDebug("LocationControllerImpl", "setLocationRequest: location initialized");
        final SharedPreferences sharedPreferences = context
                .getSharedPreferences("Ralterel", Context.MODE_PRIVATE);
        final Long lastTime = sharedPreferences.getLong("LastLocationTime", 0);
        // This runs at most once per 720000 ms (12 minutes). abs() also lets a clock set back by
        // more than that gap trigger a request.
        if (Math.abs(System.currentTimeMillis() - lastTime) > 720000) {
            CompletableFuture.supplyAsync(() -> {
                return requestLocation(sharedPreferences);
            }).thenAccept(response -> {
                Logger.logDebug("WorkState", "Location Accept");
            }).exceptionally(exception -> {
                Logger.logDebug("WorkState", "Location Error " + ((Throwable) exception).getMessage());
                return null;
            });
        }
    }

    private Object requestLocation(final SharedPreferences sharedPreferences) {
        final HttpRequester requester = HttpRequesterHolder.getInstance();
        // The time is stored before the request is sent, so a failed request still holds off the
        // next attempt for 12 minutes.
        sharedPreferences.edit().putLong("LastLocationTime", System.currentTimeMillis()).apply();
        ApiRequest apiRequest = new ApiRequest(ApiUrls.buildUrl("location"),
                new ContextHolder(context));
        return requester.performRequest(apiRequest);
    }

}
