/*
 * Carries one recorded activity session as a serializable value object: a time span, step counts,
 * calories, distance, speed, heart-rate figures, exercise duration, active time and activity type.
 * The nested speed and heart-rate beans are serializable too, so the whole object graph can be
 * serialized together. Every field except the exercise duration starts at zero, false or empty, so
 * a fresh instance returns no null from the other getters until a setter stores one.
 */
package egnc.moh.base.web.bean;

import java.io.Serializable;
import java.time.Duration;

public class HealthConnectDataBean implements Serializable {
    private String id = "";
    private Long startTime = 0L;
    private Long endTime = 0L;
    private String name = "";

    /**
     * step
     */
    private Long stepAmount = 0L;

    /**
     * 用户自定义的步数
     */
    private Long userInputStepAmount = 0L;

    /**
     * 卡路里
     */
    private Double CaloriesAmount = 0.0;

    /**
     * 速度
     */
    private SpeedDataBean speedData = new SpeedDataBean();

    /**
     * 距离
     */
    private Double distanceData = 0.0;

    /**
     * 心率
     */
    private HeartDataBean heartDataBean = new HeartDataBean();

    /**
     * 运动时间
     */
    private Duration exerciseData;

    /**
     * 实际运动时间
     */
    private Long activeTime = 0L;


    /**
     * 运动状态
     */
    private int activityType;


    /**
     * 是否是用户输入
     */
    private boolean isUserInput = false;

    /**
     * Returns seconds, not the milliseconds given to the setter, so passing this value back into
     * setActiveTime divides it by 1000 a second time.
     */
    public Long getActiveTime() {
        return activeTime;
    }

    /**
     * Integer division keeps whole seconds and drops the rest: 1999 becomes 1 and 999 becomes 0. A
     * null argument throws NullPointerException when it is unboxed for the division.
     */
    public void setActiveTime(Long activeTime) {
        // 毫秒 转 秒
        // 3810000 3810
        this.activeTime = activeTime / 1000;
    }

    public int getActivityType() {
        return activityType;
    }

    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    public boolean isUserInput() {
        return isUserInput;
    }

    /**
     * Pairs with isUserInput(), so under bean naming rules the property is called userInput.
     */
    public void setUserInput(boolean userInput) {
        isUserInput = userInput;
    }

    public Long getUserInputStepAmount() {
        return userInputStepAmount;
    }

    /**
     * Kept apart from stepAmount; neither setter touches the other, so one record can hold both a
     * measured count and a user-entered count.
     */
    public void setUserInputStepAmount(Long userInputStepAmount) {
        this.userInputStepAmount = userInputStepAmount;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SpeedDataBean getSpeedData() {
        return speedData;
    }

    /**
     * Replaces the default instance; passing null makes getSpeedData return null, which callers
     * must then check.
     */
    public void setSpeedData(SpeedDataBean speedData) {
        this.speedData = speedData;
    }

    public Double getDistanceData() {
        return distanceData;
    }

    public void setDistanceData(Double distanceData) {
        this.distanceData = distanceData;
    }

    public HeartDataBean getHeartDataBean() {
        return heartDataBean;
    }

    public void setHeartDataBean(HeartDataBean heartDataBean) {
        this.heartDataBean = heartDataBean;
    }

    /**
     * Returns null until setExerciseData is called, unlike the other getters, which start from
     * non-null defaults.
     */
    public Duration getExerciseData() {
        return exerciseData;
    }

    public void setExerciseData(Duration exerciseData) {
        this.exerciseData = exerciseData;
    }

    public Long getStepAmount() {
        return stepAmount;
    }

    public void setStepAmount(Long stepAmount) {
        this.stepAmount = stepAmount;
    }

    public Double getCaloriesAmount() {
        return CaloriesAmount;
    }

    public void setCaloriesAmount(Double caloriesAmount) {
        CaloriesAmount = caloriesAmount;
    }

    /**
     * Holds speed in three units as independent values; setting one does no conversion, so the
     * caller must fill all three to keep them consistent.
     */
    public static class SpeedDataBean implements Serializable {
        private Double inMilesPerHour = 0.0;
        private Double inMetersPerSecond = 0.0;
        private Double inKilometersPerHour = 0.0;

        public Double getInMilesPerHour() {
            return inMilesPerHour;
        }

        public void setInMilesPerHour(Double inMilesPerHour) {
            this.inMilesPerHour = inMilesPerHour;
        }

        public Double getInMetersPerSecond() {
            return inMetersPerSecond;
        }

        public void setInMetersPerSecond(Double inMetersPerSecond) {
            this.inMetersPerSecond = inMetersPerSecond;
        }

        public Double getInKilometersPerHour() {
            return inKilometersPerHour;
        }

        public void setInKilometersPerHour(Double inKilometersPerHour) {
            this.inKilometersPerHour = inKilometersPerHour;
        }
    }

    /**
     * Summarises heart rate as a sample count plus average, minimum and maximum, each a Long
     * starting at 0, so a fractional average must be rounded before it is stored.
     */
    public static class HeartDataBean implements Serializable {
        private Long measureCount = 0L;
        private Long avg = 0L;
        private Long min = 0L;
        private Long max = 0L;

        public Long getMeasureCount() {
            return measureCount;
        }

        public void setMeasureCount(Long measureCount) {
            this.measureCount = measureCount;
        }

        public Long getAvg() {
            return avg;
        }

        public void setAvg(Long avg) {
            this.avg = avg;
        }

        public Long getMin() {
            return min;
        }

        public void setMin(Long min) {
            this.min = min;
        }

        public Long getMax() {
            return max;
        }

        public void setMax(Long max) {
            this.max = max;
        }
    }
}
