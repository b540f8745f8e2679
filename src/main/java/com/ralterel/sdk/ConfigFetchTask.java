package com.ralterel.sdk;

import android.content.Context;
import android.os.AsyncTask;

public final class ConfigFetchTask extends AsyncTask<Void, Void, EmptyHolder> {

    public final Context context;

    public ConfigFetchTask(Context context){
        this.context = context;
    }


    @Override
    public final EmptyHolder doInBackground(Void... voids) {
        EmptyHolder info = null;
        try {
            info = AdvertisingIdClient.getAdvertisingInfo(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Runs after the background lookup; the result is not applied.
     * @param info result of the background lookup
     */
    @Override
    public final void onPostExecute(EmptyHolder info) {
        super.onPostExecute(info);

        // currently unused
        RalterelConfiguration config = RalterelClient.configuration;

    }
}
