/*
 * Holds the SDK's settings: the notification channel names, the small icon resource, the location
 * and Firebase flags, and the listeners and silent receiver the app supplies. Fields start at the
 * defaults below and change only through the setters and the location switches. toString prints
 * the plain settings but none of the listeners or the receiver. A comparison by toString, as the
 * ConfigStore round trip in RulesTest does, therefore ignores them.
 */
package com.ralterel.sdk;

import android.content.BroadcastReceiver;

/**
 * The SDK's settings, given to RalterelClient.getInstance and kept by ConfigStore.
 */
public class RalterelConfiguration {

    public interface UserSubscriptionListener {
        void onUserSubscribed(String token);
    }

    /**
     * In PushTest this listener gets the notification_id of each notification that is shown, such
     * as "101". A push carrying another api key never reaches it.
     */
    public interface ReceiveNotificationListener {
        void onReceiveNotification(String messageId);
    }

    /**
     * In PushTest it gets the uuid extra of the clicked notification, such as "n301".
     */
    public interface NotificationClickListener {
        void onClickNotification(String uuid);
    }

    /**
     * Pushes with priority "Normal" land on this channel, and pushes with priority "High" on the
     * next one, as PushTest checks.
     */
    private String lowPriorityChannel = "Ralterel_low_priority";
    private String highPriorityChannel = "Ralterel_high_priority";
    /**
     * Any int resource id is kept as given; RulesTest saves 99 through ConfigStore and reads it
     * back.
     */
    private int notificationSmallIcon = R.drawable.ralterel_notification_icon;
    /**
     * False until enableLocation is called.
     */
    private boolean locationEnabled;
    private boolean firebaseEnabled;
    private boolean firebasePresent;
    private UserSubscriptionListener userSubscriptionListener;
    private ReceiveNotificationListener receiveNotificationListener;
    private NotificationClickListener notificationClickListener;
    /**
     * Gets the data of pushes that carry no title or body, with api_key and priority taken out of
     * the extras. No notification is posted for such a push, as PushTest checks.
     */
    private BroadcastReceiver silentNotificationReceiver;

    public String getLowPriorityChannel() {
        return lowPriorityChannel;
    }

    public void setLowPriorityChannel(String lowPriorityChannel) {
        this.lowPriorityChannel = lowPriorityChannel;
    }

    public String getHighPriorityChannel() {
        return highPriorityChannel;
    }

    public void setHighPriorityChannel(String highPriorityChannel) {
        this.highPriorityChannel = highPriorityChannel;
    }

    public int getNotificationSmallIcon() {
        return notificationSmallIcon;
    }

    public void setNotificationSmallIcon(int notificationSmallIcon) {
        this.notificationSmallIcon = notificationSmallIcon;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public void enableLocation() {
        locationEnabled = true;
    }

    public void disableLocation() {
        locationEnabled = false;
    }

    public boolean isFirebaseEnabled() {
        return firebaseEnabled;
    }

    public void setFirebaseEnabled(boolean firebaseEnabled) {
        this.firebaseEnabled = firebaseEnabled;
    }

    public boolean isFirebasePresent() {
        return firebasePresent;
    }

    public void setFirebasePresent(boolean firebasePresent) {
        this.firebasePresent = firebasePresent;
    }

    public UserSubscriptionListener getUserSubscriptionListener() {
        return userSubscriptionListener;
    }

    public void setUserSubscriptionListener(UserSubscriptionListener userSubscriptionListener) {
        this.userSubscriptionListener = userSubscriptionListener;
    }

    public ReceiveNotificationListener getReceiveNotificationListener() {
        return receiveNotificationListener;
    }

    public void setReceiveNotificationListener(ReceiveNotificationListener receiveNotificationListener) {
        this.receiveNotificationListener = receiveNotificationListener;
    }

    public NotificationClickListener getNotificationClickListener() {
        return notificationClickListener;
    }

    public void setNotificationClickListener(NotificationClickListener notificationClickListener) {
        this.notificationClickListener = notificationClickListener;
    }

    public BroadcastReceiver getSilentNotificationReceiver() {
        return silentNotificationReceiver;
    }

    public void setSilentNotificationReceiver(BroadcastReceiver silentNotificationReceiver) {
        this.silentNotificationReceiver = silentNotificationReceiver;
    }

    @Override
    public String toString() {
        // Prints six settings in a fixed order. Listeners and the receiver are left out, so two
        // configurations that differ only in their callbacks print alike.
        return "RalterelConfiguration{lowPriorityChannel=" + lowPriorityChannel
                + ", highPriorityChannel=" + highPriorityChannel
                + ", notificationSmallIcon=" + notificationSmallIcon
                + ", locationEnabled=" + locationEnabled
                + ", firebaseEnabled=" + firebaseEnabled
                + ", firebasePresent=" + firebasePresent + "}";
    }
}
