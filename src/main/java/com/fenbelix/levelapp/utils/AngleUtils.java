/*
 * Converts a touch point into an angle around a view's centre and snaps angles to 5-degree steps;
 * getAngle relies on getQuadrant to pick the arcsine branch.
 */
package com.fenbelix.levelapp.utils;

import static java.lang.Math.PI;
import static java.lang.Math.asin;
import static java.lang.Math.hypot;

public class AngleUtils {

    private static final int DIVISION_INTERVAL = 5;

    /**
     * Returns the touch direction in degrees in [0, 360), counterclockwise from the positive x
     * axis around the view centre. The centre itself has no direction and gives 0.
     */
    public static double getAngle(float xTouch, float yTouch,
            float width, float height) {
        double x = xTouch - (width / 2f);
        // Screen y grows downward, so it is flipped to point up: touch (150, 50) in a 200x200 view
        // gives x = 50, y = 50, quadrant 1, 45 degrees.
        double y = height - yTouch - (height / 2f);
        if (x == 0 && y == 0) {
            return 0;
        }

        // asin only spans -90..90, so each quadrant shifts it into its own range, e.g. x = -50, y
        // = -50 gives 180 + 45 = 225.
        switch (getQuadrant(x, y)) {
            case 1:
                y = asin(y / hypot(x, y)) * 180 / PI;
                break;
            case 2:
                y = 180 - (asin(y / hypot(x, y)) * 180 / PI);
                break;
            case 3:
                y = 180 + (-1 * asin(y / hypot(x, y)) * 180 / PI);
                break;
            case 4:
                y = 360 + asin(y / hypot(x, y)) * 180 / PI;
                break;
            default:
                y = 0;
        }
        return y;
    }


    /**
     * Truncates to an int, then rounds to the nearest multiple of 5, with remainders of 3 or 4
     * going away from zero: 48 gives 50, 47 gives 45, -48 gives -50, and 358 becomes 360, which
     * wraps to 0.
     */
    public static int roundAngle(double angle) {
        int result = (int) angle;
        if (result > 0) {
            if(result % DIVISION_INTERVAL > 2)
                result += DIVISION_INTERVAL;
            result-=result%DIVISION_INTERVAL;
        } else {
            if(result % DIVISION_INTERVAL < -2)
                result -= DIVISION_INTERVAL;
            result-=result%DIVISION_INTERVAL;
        }
        return result%360;
    }

    /**
     * Points on an axis fall in the quadrant with the larger coordinates: the origin and positive
     * axes give 1, the negative x axis 2, the negative y axis 4.
     */
    public static int getQuadrant(double x, double y) {
        if (x >= 0) {
            return y >= 0 ? 1 : 4;
        } else {
            return y >= 0 ? 2 : 3;
        }
    }
}
