// Stand-in for play-services-awareness (see Awareness): fences that hold during an activity.
package com.google.android.gms.awareness.fence;

public final class DetectedActivityFence {
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;

    private DetectedActivityFence() {
    }

    public static AwarenessFence during(int activityType) {
        return new AwarenessFence(activityType);
    }
}
