// Stand-in for the Play services advertising-id service (ad services are not rebuilt here): a plain
// Binder answering the two transactions AdvertisingIdClient makes, 1 (the id) and 2 (an int flag).
// Compiled with the SDK, left out of its jar; a test binds it through Robolectric.
package com.google.android.gms.ads.identifier;

import android.os.Binder;
import android.os.Parcel;

import java.util.UUID;

public final class AdvertisingIdServiceStandIn extends Binder {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private final String id = UUID.randomUUID().toString();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        if (code == 1) {
            reply.writeNoException();
            reply.writeString(id);
            return true;
        }
        if (code == 2) {
            data.readInt();
            reply.writeNoException();
            reply.writeInt(0);
            return true;
        }
        return false;
    }
}
