// Stand-in for play-services-awareness (see Awareness): the fences to register, by key.
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;

import java.util.LinkedHashMap;
import java.util.Map;

public class FenceUpdateRequest {
    public final Map<String, PendingIntent> fences;

    FenceUpdateRequest(Map<String, PendingIntent> fences) {
        this.fences = fences;
    }

    public static class Builder {
        private final Map<String, PendingIntent> fences = new LinkedHashMap<>();

        public Builder addFence(String fenceKey, AwarenessFence fence, PendingIntent pendingIntent) {
            // This stub keeps only the key and PendingIntent and ignores the fence argument,
            // unlike the real builder, which adds the fence condition to the request.
            fences.put(fenceKey, pendingIntent);
            return this;
        }

        public FenceUpdateRequest build() {
            return new FenceUpdateRequest(new LinkedHashMap<>(fences));
        }
    }
}
