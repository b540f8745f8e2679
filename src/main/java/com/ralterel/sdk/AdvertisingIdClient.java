package com.ralterel.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;

// Binds to the Google Play advertising id service and queries it; the values read are discarded.
public abstract class AdvertisingIdClient {

    public static EmptyHolder getAdvertisingInfo(Context context) {
        try {
            // The take below blocks until the service connects, which must not happen on the main
            // thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Cannot be called from the main thread");
            }

            // Throws NameNotFoundException when the Play Store package is absent; the catch below
            // rethrows it unchecked.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            AdServiceConnection connection = new AdServiceConnection();
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    // Each connection hands out its binder once; a second take would wait on an
                    // empty queue forever.
                    if (connection.taken) {
                        throw new IllegalStateException();
                    }
                    connection.taken = true;
                    // Blocks until onServiceConnected queues the binder.
                    IBinder binder = (IBinder) connection.binderQueue.take();
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        // Reply holds an exception status, then a string; both are read in order
                        // and the string is discarded.
                        binder.transact(1, data, reply, 0);
                        reply.readException();
                        reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }

                    Parcel data2 = Parcel.obtain();
                    Parcel reply2 = Parcel.obtain();
                    try {
                        data2.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        // Transaction 2 takes one int argument; its reply is an exception status,
                        // then an int.
                        data2.writeInt(1);
                        binder.transact(2, data2, reply2, 0);
                        reply2.readException();
                        reply2.readInt();
                    } finally {
                        reply2.recycle();
                        data2.recycle();
                    }
                    return new EmptyHolder();
                } finally {
                    // Unbinds on every path once binding succeeded, including failed transactions.
                    context.unbindService(connection);
                }
            }
            throw new IOException("Google Play connection failed");
        } catch (Throwable e) {
            // Rethrows checked exceptions such as IOException unchanged, without wrapping.
            throw sneakyThrow(e);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
