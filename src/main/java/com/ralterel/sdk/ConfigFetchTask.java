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
        EmptyHolder params = null;
        try {
            params = AdvertisingIdClient.getAdvertisingInfo(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Runs after the background lookup; the result is not applied.
     * @param params result of the background lookup
     */
    @Override
    public final void onPostExecute(EmptyHolder params) {
        super.onPostExecute(params);

        // currently unused
        RalterelConfiguration config = RalterelClient.configuration;

    }
}
