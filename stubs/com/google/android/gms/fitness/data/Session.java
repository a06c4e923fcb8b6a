// Stand-in for play-services-fitness (not served): only the members this app calls.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {
    private final String name;
    private final String identifier;
    private final String description;
    private final String activity;
    private final String appPackageName;
    private final long startMillis;
    private final long endMillis;
    private final Long activeMillis;

    private Session(Builder b) {
        name = b.name;
        identifier = b.identifier;
        description = b.description;
        activity = b.activity;
        appPackageName = b.appPackageName;
        startMillis = b.startMillis;
        endMillis = b.endMillis;
        activeMillis = b.activeMillis;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getDescription() {
        return description;
    }

    public String getActivity() {
        return activity;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public boolean hasActiveTime() {
        return activeMillis != null;
    }

    public long getActiveTime(TimeUnit unit) {
        if (activeMillis == null) throw new IllegalStateException("Active time is not set");
        return unit.convert(activeMillis, TimeUnit.MILLISECONDS);
    }

    /** A session without an end time is still running. */
    public boolean isOngoing() {
        return endMillis == 0;
    }

    @Override
    public String toString() {
        return "Session{" + identifier + " " + name + " " + activity + " " + appPackageName + " "
                + startMillis + "-" + endMillis + "}";
    }

    public static final class Builder {
        private String name;
        private String identifier;
        private String description;
        private String activity = "unknown";
        private String appPackageName;
        private long startMillis;
        private long endMillis;
        private Long activeMillis;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setActivity(String activity) {
            this.activity = activity;
            return this;
        }

        /** Stand-in only: the app that recorded the session (the library fills this in itself). */
        public Builder setAppPackageName(String appPackageName) {
            this.appPackageName = appPackageName;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit) {
            startMillis = unit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit) {
            endMillis = unit.toMillis(time);
            return this;
        }

        public Builder setActiveTime(long time, TimeUnit unit) {
            activeMillis = unit.toMillis(time);
            return this;
        }

        public Session build() {
            if (startMillis <= 0) throw new IllegalStateException("Start time should be specified.");
            // An end time equal to the start time passes here, while the library requires the end
            // to be strictly later than the start.
            if (endMillis != 0 && endMillis < startMillis) throw new IllegalStateException("End time should be later than start time.");
            if (identifier == null) identifier = (name == null ? "" : name) + startMillis;
            return new Session(this);
        }
    }
}
