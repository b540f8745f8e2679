package com.ralterel.sdk;

import java.util.HashMap;

/**
 * A POST to url. fields is always null, and params is null with the two-argument constructor.
 */
public final class ApiRequest {
    public final ContextHolder sender;
    public final String url;
    public HashMap<String, String> fields;
    public HashMap<String, String> params;

    public ApiRequest(String url, HashMap params, ContextHolder sender) {
        this.url = url;
        this.fields = null;
        this.params = params;
        this.sender = sender;
    }

    public ApiRequest(String url, ContextHolder sender) {
        this.url = url;
        this.sender = sender;
    }
}
