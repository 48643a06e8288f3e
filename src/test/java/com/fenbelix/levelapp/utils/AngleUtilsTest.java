/*
 * Tests AngleUtils by example: getAngle measures degrees counterclockwise from the right around a
 * centre, roundAngle snaps to multiples of five, and getQuadrant places points that lie on the
 * axes.
 */
package com.fenbelix.levelapp.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AngleUtilsTest {

    @Test
    public void angleRunsCounterclockwiseFromTheRightAroundTheCentre() {
        assertEquals(0, AngleUtils.getAngle(100, 50, 100, 100), 1e-9);
        assertEquals(45, AngleUtils.getAngle(100, 0, 100, 100), 1e-9);
        assertEquals(90, AngleUtils.getAngle(50, 0, 100, 100), 1e-9);
        assertEquals(135, AngleUtils.getAngle(0, 0, 100, 100), 1e-9);
        assertEquals(225, AngleUtils.getAngle(0, 100, 100, 100), 1e-9);
        assertEquals(315, AngleUtils.getAngle(100, 100, 100, 100), 1e-9);
    }

    @Test
    public void roundAngleSnapsToFiveDegreesAndWraps() {
        // The fraction is dropped before snapping, so 13.7 acts as 13 and goes to 15, while 12.9
        // acts as 12 and goes to 10. 358 reaches 360 and wraps to 0, and negatives snap the same
        // way by size.
        assertEquals(15, AngleUtils.roundAngle(13.7));
        assertEquals(10, AngleUtils.roundAngle(12.9));
        assertEquals(0, AngleUtils.roundAngle(358));
        assertEquals(-15, AngleUtils.roundAngle(-13));
        assertEquals(-10, AngleUtils.roundAngle(-12));
    }

    @Test
    public void axesBelongToQuadrantsOneTwoAndFour() {
        assertEquals(1, AngleUtils.getQuadrant(0, 0));
        assertEquals(2, AngleUtils.getQuadrant(-1, 0));
        assertEquals(3, AngleUtils.getQuadrant(-1, -1));
        assertEquals(4, AngleUtils.getQuadrant(0, -1));
    }
}
