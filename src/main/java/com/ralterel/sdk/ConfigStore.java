/*
 * Saves the SDK configuration as a JSON object in the app file config.txt and reads it back into a
 * new RalterelConfiguration. loadConfig requires the same five keys that saveConfig writes, so
 * renaming one on either side makes every later load fail. Both methods report problems through
 * logs rather than exceptions, and loadConfig signals any failure by returning null.
 */
package com.ralterel.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConfigStore {

    /**
     * A JSONException while building the object skips the write, leaving any existing file as it
     * was, because the file is written only after all five puts succeed.
     */
    public static void saveConfig(Context context, RalterelConfiguration configuration) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("firebase_enabled", configuration.isFirebaseEnabled());
            jsonObject.put("high_priority_channel", configuration.getHighPriorityChannel());
            jsonObject.put("low_priority_channel", configuration.getLowPriorityChannel());
            jsonObject.put("location_enabled", configuration.isLocationEnabled());
            jsonObject.put("small_icon", configuration.getNotificationSmallIcon());
            FileUtils.writeAppFile(context, "config.txt", jsonObject.toString());
        } catch (JSONException e) {
            Logger.logInfo("Ralterel", "Failed to save config to file");
        }
    }

    /**
     * Returns null, after logging, when config.txt is absent or cannot be turned into a
     * configuration.
     */
    public static RalterelConfiguration loadConfig(Context context) {
        String configData = FileUtils.readAppFile(context, "config.txt");
        if (configData == null) {
            Logger.logInfo("Ralterel", "Config file not present");
            return null;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(configData);
                RalterelConfiguration configuration = new RalterelConfiguration();
                // getString, getBoolean and getInt throw JSONException on a missing key or a wrong
                // type, so a file lacking any of the five keys yields null rather than a partial
                // configuration.
                configuration.setLowPriorityChannel(jsonObject.getString("low_priority_channel"));
                configuration.setHighPriorityChannel(jsonObject.getString("high_priority_channel"));
                configuration.setFirebaseEnabled(jsonObject.getBoolean("firebase_enabled"));
                if (jsonObject.getBoolean("location_enabled")) {
                    configuration.enableLocation();
                } else {
                    configuration.disableLocation();
                }
                configuration.setNotificationSmallIcon(jsonObject.getInt("small_icon"));
                return configuration;
            } catch (JSONException e) {
                // A broken file goes to logcat only when DEBUG is set, and to the log file only
                // when logEnabled is on.
                if (context.getResources().getBoolean(R.bool.DEBUG)) {
                    Log.e("Ralterel", "Config file is broken");
                }
                if (Logger.logEnabled) {
                    Logger.writeLogEntry("Ralterel", "Config file is broken", "E");
                }
                return null;
            }
        }
    }
}
