package com.ralterel.sdk;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Contain notification data. It contains title and body, but extra values can be added in a Map object
 */
public final class NotificationData implements Serializable {

    /**
     * The title of notification
     */
    public String title;

    /**
     * The body of notification
     */
    public String body;

    /**
     * The extra values of notification.
     */
    public final HashMap extras = new HashMap<String, String>();

}
