package com.ralterel.sdk;

import android.content.Context;

import java.util.HashMap;

/**
 * Passes the user's advertisement consent ("yes" or "no") on to the backend, off the main thread,
 * with the stored api key and website id. The subscriber cookie goes along through the sender.
 */
public final class AdvertisementConsentSender {
    public final ContextHolder sender;
    public final HttpRequester requester;

    /**
     * context is the asking activity; the cookie is read through sender's context.
     */
    public AdvertisementConsentSender(Context context, ContextHolder sender, HttpRequester requester) {
        this.sender = sender;
        this.requester = requester;
    }

    public void sendConsent(boolean consent, Context context) {
        HashMap<String, String> params = new HashMap<>();
        params.put("consent", consent ? "yes" : "no");
        params.put("api_key", ApiKeyStore.getApiKey(context));
        params.put("website_id", String.valueOf(ApiKeyStore.cachedWebsiteId));
        CompletableFuture.supplyAsync(() -> requester.performRequest(
                new ApiRequest(ApiUrls.buildUrl("advertisement", "consent"), params, sender)))
                .thenAccept(response -> Logger.logDebug("AdvertisementConsent", "response: " + response))
                .exceptionally(exception -> {
                    Logger.logDebug("AdvertisementConsent", "error " + ((Throwable) exception).getMessage());
                    return null;
                });
    }
}
