/*
 * Tracks a speed test's progress and speed, and maps the speed onto a gauge angle. The progress is
 * the transferred total against the fixed allData, except that state 3 or 4 counts as complete.
 * setSpeed stores eight times its argument, and getDegrees scales that stored value through banded
 * ranges into an angle added to a caller-supplied base arc.
 */
package com.cyriren.passwifi.dao;

import java.text.DecimalFormat;

public class DAOStateSpeedTest {
    private final long allData = 40408241L;
    private final float smallAngle = 20;
    private final float largeAngle = 50;
    private int state = 0;
    private DecimalFormat decimalFormat = new DecimalFormat("0.00");

    public DAOStateSpeedTest() {
    }

    public DAOStateSpeedTest(int state) {
        this.state = state;
    }

    private long total = 0;
    private double speed = 0;

    public int getprogress() {
        if (state == 3 || state == 4) return 100;
        // Integer percent, truncated. For example, a total of 20204120 gives 2020412000 / 40408241
        // = 49.
        return (int) ((total * 100) / allData);
    }

    /**
     * Divides the stored speed by 1024 up to twice to choose a band. Values under 1024 return the
     * base unchanged, and values past the last band return the negated base.
     */
    public float getDegrees(float fakeStateOfArc) {
        double temp = speed;

        if (temp < 1024) return fakeStateOfArc;

        temp /= 1024;
        // In this range temp / 1024 lies between 0 and 1, so the angle grows linearly up to one
        // smallAngle.
        if (temp < 1024)
            return fakeStateOfArc + (float) (temp / 1024) * smallAngle;


        temp /= 1024;
        if (temp < 1024) {
            // temp is at least 1 here because it was at least 1024 before dividing. For example,
            // temp 10 falls in the second band: base + 40 + (5 / 5) * 20 = base + 60.
            if (temp <= 5) return fakeStateOfArc + smallAngle + (float) ((temp - 1) / 4 * smallAngle);

            else if (temp <= 10) return fakeStateOfArc + 2 * smallAngle + (float) ((temp - 5) / 5 * smallAngle);

            else if (temp <= 20) return fakeStateOfArc + 3 * smallAngle + (float) ((temp - 10) / 10 * smallAngle);

            else if (temp <= 30) return fakeStateOfArc + 4 * smallAngle + (float) ((temp - 20) / 10 * smallAngle);

            else if (temp <= 40) return fakeStateOfArc + 5 * smallAngle + (float) ((temp - 30) / 10 * smallAngle);

            else if (temp <= 50) return fakeStateOfArc + 6 * smallAngle + (float) ((temp - 40) / 10 * smallAngle);

            else if (temp <= 75) return fakeStateOfArc + 7 * smallAngle + (float) ((temp - 50) / 25 * largeAngle);

            else if (temp <= 100) return fakeStateOfArc + 7 * smallAngle + largeAngle + (float) ((temp - 75) / 25 * largeAngle);

            else return 0 - fakeStateOfArc;

        } else
            return 0 - fakeStateOfArc;

    }

    public long getAllData() {
        return allData;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        // Stores eight times the given value, so getSpeed returns the scaled figure, not the
        // argument.
        this.speed = speed * 8;
    }


}
