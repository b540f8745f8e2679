package com.ralterel.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

// Hands the bound service's binder over to the waiting caller.
public final class AdServiceConnection implements ServiceConnection {

    public boolean taken = false;
    /**
     * Capacity one: a second put blocks until the waiting caller takes the queued binder.
     */
    public final LinkedBlockingQueue binderQueue = new LinkedBlockingQueue<>(1);

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        try {
            // An interrupt while waiting drops this binder without any signal.
            binderQueue.put(service);
        } catch (InterruptedException unused) {

        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {

    }
}
