// Stand-in for play-services-awareness (see Awareness): keeps the registered fences by key.
package com.google.android.gms.awareness;

import android.app.PendingIntent;

import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class FenceClient {
    /** The registered fences' PendingIntents by fence key; a later registration replaces one. */
    public final Map<String, PendingIntent> fences = new LinkedHashMap<>();

    public Task<Void> updateFences(FenceUpdateRequest request) {
        // Only stores the fences; the library registers them with Play services, which report
        // their state changes.
        fences.putAll(request.fences);
        return Tasks.forResult(null);
    }
}
