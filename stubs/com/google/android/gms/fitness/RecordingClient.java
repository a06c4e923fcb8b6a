// Stand-in for play-services-fitness (not served): only the members this app calls.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class RecordingClient {
    RecordingClient(Context context) {
    }

    public Task<Void> subscribe(DataType dataType) {
        // Only notes the type; unlike the real client, records nothing.
        FitnessStore.SUBSCRIPTIONS.add(dataType);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribe(DataType dataType) {
        FitnessStore.SUBSCRIPTIONS.remove(dataType);
        return Tasks.forResult(null);
    }
}
