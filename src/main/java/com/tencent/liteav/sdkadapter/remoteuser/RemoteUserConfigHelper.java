/*
 * Maps each remote user id to the set of stream types started for that user, keeping both in
 * first-seen order. TRTCRemoteUserManager adds and removes entries as remote views start and stop.
 * Every method locks on the single instance. removeUser hands back a set already taken out of the
 * map, and userIds hands back a copy, so callers can loop over either without holding the lock.
 */
package com.tencent.liteav.sdkadapter.remoteuser;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide record of which streams of which remote users are being shown.
 */
public class RemoteUserConfigHelper {
    private static final RemoteUserConfigHelper INSTANCE = new RemoteUserConfigHelper();

    private final Map<String, Set<Integer>> mUserStreams = new LinkedHashMap<>();

    public static RemoteUserConfigHelper getInstance() {
        return INSTANCE;
    }

    synchronized void addStream(String userId, int streamType) {
        Set<Integer> streams = mUserStreams.get(userId);
        if (streams == null) {
            streams = new LinkedHashSet<>();
            mUserStreams.put(userId, streams);
        }
        // The set ignores duplicates, so starting the same stream twice records it once.
        streams.add(streamType);
    }

    synchronized void removeStream(String userId, int streamType) {
        Set<Integer> streams = mUserStreams.get(userId);
        if (streams != null) {
            // Removing a user's last stream leaves an empty set under that id. The user stays in
            // userIds until removeUser or clear is called.
            streams.remove(streamType);
        }
    }

    synchronized Set<Integer> removeUser(String userId) {
        Set<Integer> streams = mUserStreams.remove(userId);
        // An unknown id gives an empty set, so callers can loop over the result without a null
        // check.
        return streams == null ? new LinkedHashSet<>() : streams;
    }

    synchronized Set<String> userIds() {
        return new LinkedHashSet<>(mUserStreams.keySet());
    }

    public synchronized void clear() {
        mUserStreams.clear();
    }
}
