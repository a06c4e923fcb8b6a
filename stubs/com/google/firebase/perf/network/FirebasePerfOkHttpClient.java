// Stand-in for firebase-perf's FirebasePerfOkHttpClient (not served): enqueues the call as is,
// without performance tracing.
package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;

public class FirebasePerfOkHttpClient {

    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }
}
