// Stand-in for play-services-awareness (see Awareness): a fence on a detected activity.
package com.google.android.gms.awareness.fence;

public class AwarenessFence {
    public final int activityType;

    AwarenessFence(int activityType) {
        this.activityType = activityType;
    }
}
