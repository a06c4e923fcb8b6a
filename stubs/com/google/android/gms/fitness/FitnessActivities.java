// Stand-in for play-services-fitness (not served): only the members this app calls.
package com.google.android.gms.fitness;

public final class FitnessActivities {
    public static final String UNKNOWN = "unknown";

    private FitnessActivities() {
    }
}
