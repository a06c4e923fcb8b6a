package egnc.moh.base.web.manager.health;

/**
 * One hour (or bucket) of step data for the step upload. Times are "yyyy-MM-dd HH:mm:ss" strings;
 * steps and calories count every source, realSteps and realCalories leave out user input.
 */
public class UploadNode {
    private String uuid;
    private String hour;
    private String startTime;
    private String endTime;
    private int steps;
    private float calories;
    private int realSteps;
    private float realCalories;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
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

    public void setRealSteps(int realSteps) {
        this.realSteps = realSteps;
    }

    public void setRealCalories(float realCalories) {
        this.realCalories = realCalories;
    }
}
