package egnc.moh.base.web.manager.health;

import java.util.Objects;

/**
 * Step and calorie totals for one date. Two beans are equal when date, steps and calories all
 * match, which is how an unchanged day is recognised and not uploaded again.
 */
public class StepsStaticsBean {
    private String date;
    private int steps;
    private float calories;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StepsStaticsBean)) return false;
        StepsStaticsBean that = (StepsStaticsBean) o;
        return steps == that.steps && Float.compare(calories, that.calories) == 0 && Objects.equals(date, that.date);
    }

    @Override
    public int hashCode() {
        return Objects.hash(date, steps, calories);
    }
}
