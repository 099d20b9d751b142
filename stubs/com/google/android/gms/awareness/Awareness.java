// Stand-in for com.google.android.gms:play-services-awareness (not served by the registry).
// The phone's activity recognition is a device and is not rebuilt: the fence client keeps the
// fences it is given, and a broadcast to a fence's PendingIntent drives the app as the phone would.
package com.google.android.gms.awareness;

import android.content.Context;

public final class Awareness {
    private static final FenceClient FENCE_CLIENT = new FenceClient();

    private Awareness() {
    }

    public static FenceClient getFenceClient(Context context) {
        // The context is ignored and one shared client is returned; the library builds a new
        // client per call.
        return FENCE_CLIENT;
    }
}
