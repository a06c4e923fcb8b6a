/*
 * Holds one day of step data for the step upload: the plan id, date, source and hourly nodes set
 * at construction, plus the step and calorie totals and a version set afterwards through setters.
 */
package egnc.moh.base.web.manager.health;

import java.util.List;

/**
 * One day of step data for the step upload: the day's totals plus its hourly nodes (null for a
 * day-level node).
 */
public class UploadDayNode {
    private String planId;
    private String date;
    private String source;
    /**
     * Hourly nodes of the day; the constructor stores the reference it is given, and a day-level
     * node has null here.
     */
    private List<UploadNode> nodes;
    private int steps;
    private float calories;
    private String version;

    public UploadDayNode(String planId, String date, String source, List<UploadNode> nodes) {
        this.planId = planId;
        this.date = date;
        this.source = source;
        this.nodes = nodes;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getDate() {
        return date;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public float getCalories() {
        return calories;
    }

    public void setCalories(float calories) {
        this.calories = calories;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
