package com.ralterel.sdk;

import java.util.HashMap;

/**
 * action holds the full request URL; fields is always null, and params is null with the
 * two-argument constructor.
 */
public final class ApiRequest {
    public final ContextHolder sender;
    public final String action;
    public HashMap<String, String> fields;
    public HashMap<String, String> params;

    public ApiRequest(String action, HashMap params, ContextHolder sender) {
        this.action = action;
        this.fields = null;
        this.params = params;
        this.sender = sender;
    }

    public ApiRequest(String action, ContextHolder sender) {
        this.action = action;
        this.sender = sender;
    }
}
