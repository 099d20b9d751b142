// Stand-in for play-services-awareness (see Awareness): a fence's key and state, read back from
// the broadcast that the phone sends to the fence's PendingIntent.
package com.google.android.gms.awareness.fence;

import android.content.Intent;

public class FenceState {
    public static final int UNKNOWN = 0;
    public static final int FALSE = 1;
    public static final int TRUE = 2;

    public static final String EXTRA_FENCE_KEY = "com.google.android.gms.awareness.fence.KEY";
    public static final String EXTRA_FENCE_STATE = "com.google.android.gms.awareness.fence.STATE";
    public static final String EXTRA_FENCE_TIME = "com.google.android.gms.awareness.fence.TIME";

    private final String fenceKey;
    private final int currentState;
    private final long lastFenceUpdateTimeMillis;

    private FenceState(String fenceKey, int currentState, long lastFenceUpdateTimeMillis) {
        this.fenceKey = fenceKey;
        this.currentState = currentState;
        this.lastFenceUpdateTimeMillis = lastFenceUpdateTimeMillis;
    }

    /** Returns null for an intent that carries no fence. */
    public static FenceState extract(Intent intent) {
        String key = intent.getStringExtra(EXTRA_FENCE_KEY);
        if (key == null) return null;
        return new FenceState(key, intent.getIntExtra(EXTRA_FENCE_STATE, UNKNOWN), intent.getLongExtra(EXTRA_FENCE_TIME, 0));
    }

    public String getFenceKey() {
        return fenceKey;
    }

    public int getCurrentState() {
        return currentState;
    }

    public long getLastFenceUpdateTimeMillis() {
        return lastFenceUpdateTimeMillis;
    }
}
