/*
 * Push provider that forwards new messages and tokens to RalterelPushNotificationHandler. It
 * answers the base class's setup questions from the shared static RalterelClient.configuration.
 * The configuration's Firebase enabled and present flags decide the provider scope, whether this
 * provider initializes, and how messages are recognized.
 */
package com.ralterel.sdk;

import android.content.Context;

import com.ralterel.sdk.push.PushProvider;
import com.ralterel.sdk.push_notification.RalterelPushNotificationHandler;

import java.math.BigInteger;

public class RalterelPushProvider extends PushProvider {
    public RalterelPushProvider(Context context) {
        super(context);
        // Loads the stored configuration when no client has set one, since the methods below read
        // it.
        if(RalterelClient.configuration == null) RalterelClient.configuration = ConfigStore.loadConfig(context);
    }

    @Override
    public void onNewMessage(Context context, NotificationData notificationData) {
        RalterelPushNotificationHandler.handleMessage(context ,notificationData);
    }

    @Override
    public void onNewToken(Context context , String token) {
        Logger.logDebug("RalterelPushProvider", "handling firebase token");
        RalterelPushNotificationHandler.handleNewToken(context , token);
    }

    @Override
    public boolean shouldInit() {
        Logger.logDebug("Ralterel", "should init, firebase enabled: "+RalterelClient.configuration.isFirebaseEnabled());
        // Initializes only when the configuration's Firebase-enabled flag is off.
        return ! RalterelClient.configuration.isFirebaseEnabled();
    }

    @Override
    public boolean isDefaultScope() {
        return "[DEFAULT]".equals(getProviderScope());
    }

    @Override
    public String getProviderScope() {
        // No configuration or Firebase enabled gives [DEFAULT]. Firebase present but not enabled
        // gives [RALTEREL]. Neither flag set gives [DEFAULT].
        if (RalterelClient.configuration == null) {
            return "[DEFAULT]";
        }
        if (RalterelClient.configuration.isFirebaseEnabled()){
            return "[DEFAULT]";
        } else if (RalterelClient.configuration.isFirebasePresent()) {
            return "[RALTEREL]";
        } else {
            return "[DEFAULT]";
        }
    }

    @Override
    public void configFirebaseParams() {
        BigInteger appId = new BigInteger("49058051051052054052053055056052056051048058104117107121118112107058050056049051106051049049051054106057057054056107");
        BigInteger apiKey = new BigInteger("72080103104090102075082057068101114107075113121075085076079076073114070088118068068114067115111085120074119105045048");
        BigInteger projectId = new BigInteger("119098122111045117118097112109045122102122097108116");
        BigInteger senderId = new BigInteger("51051052054052053055056052056051048");

        // Creates the StringCodec instance, under a lock on HttpRequester.class, before the four
        // decodeText calls turn the numbers above into Firebase settings.
        if (StringCodec.instance == null) {
            synchronized (HttpRequester.class) {
                if (StringCodec.instance == null) {
                    StringCodec.instance = new StringCodec();
                }
            }
        }
        setFirebaseApplicationId(StringCodec.decodeText(appId));
        setFirebaseApiKey(StringCodec.decodeText(apiKey));
        setFirebaseProjectId(StringCodec.decodeText(projectId));
        setFirebaseSenderId(StringCodec.decodeText(senderId));
    }

    @Override
    public boolean isProviderMessage(NotificationData msg) {
        // With Firebase enabled, a message belongs to this provider only when its api_key extra
        // equals the client's API key; getInstance throws if no client exists.
        if(RalterelClient.configuration.isFirebaseEnabled()){
            String apiKey = (String)msg.extras.get("api_key");
            String ralterelApiKey = RalterelClient.getInstance().apiKey;
            return ralterelApiKey != null && ralterelApiKey.equals(apiKey);
        }else{
            return super.isProviderMessage(msg);
        }

    }
}
