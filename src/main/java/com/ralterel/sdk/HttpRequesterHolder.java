/*
 * Lazily creates the single HttpRequester, locking on its class only while the shared field is
 * still null.
 */
package com.ralterel.sdk;

public abstract class HttpRequesterHolder {
    public static HttpRequester getInstance() {
        if (HttpRequester.instance == null) {
            synchronized (HttpRequester.class) {
                if (HttpRequester.instance == null) HttpRequester.instance = new HttpRequester();
            }
        }
        return HttpRequester.instance;
    }
}
