/*
 * Robolectric tests of two view rules: which bubble drawable BubbleView draws for a given tilt,
 * and which angles a RotationGestureDetector reports while a finger circles a 200 by 200
 * ImageView. Before each test, setUp builds a fresh activity and initialises ResourceManager with
 * it, ahead of any view made from that activity.
 */
package com.fenbelix.levelapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.fenbelix.levelapp.R;
import com.fenbelix.levelapp.resources.ResourceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResourceManager.initResourceManager(activity);
    }

    /**
     * Feeds the bubble a user angle and an (x, y) pair, then draws it onto a 181 by 181 bitmap
     * that matches its layout. It returns Robolectric's text record of the canvas, which names
     * each drawable drawn. The asserts include a trailing space so that "drawable/bubble " cannot
     * match "drawable/bubble_up".
     */
    private static String drawnBubble(BubbleView bubble, int userAngle, float x, float y) {
        bubble.update(userAngle, new float[]{x, y});
        Canvas canvas = new Canvas(Bitmap.createBitmap(181, 181, Bitmap.Config.ARGB_8888));
        bubble.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    @Test
    public void bubbleDeformsTowardTheEdgeItReaches() {
        BubbleView bubble = new BubbleView(activity);
        bubble.layout(0, 0, 181, 181);

        assertTrue(drawnBubble(bubble, 0, 0.1f, 0f).contains("drawable/bubble "));
        assertTrue(drawnBubble(bubble, 0, -9.81f, 0f).contains("drawable/bubble_up "));
        assertTrue(drawnBubble(bubble, 0, 9.81f, -9.81f).contains("drawable/bubble_down_right "));
        // Upside down the offset is turned by 180 degrees and the direction swapped back, so the
        // same tilt shows the same deformation.
        assertTrue(drawnBubble(bubble, 180, 9.81f, -9.81f).contains("drawable/bubble_down_right "));
    }

    /**
     * Places a touch on the circle of radius 100 around (100, 100), the centre of the 200 by 200
     * view, at the given angle counterclockwise from the right. Sine is subtracted because screen
     * y grows downward, so 90 degrees lands at (100, 0).
     */
    private static void touch(ImageView view, int action, double degrees) {
        float x = 100 + 100 * (float) Math.cos(Math.toRadians(degrees));
        float y = 100 - 100 * (float) Math.sin(Math.toRadians(degrees));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void rotationKeepsOutOfTheBandAtTheEdgeReachedFirst() {
        final List<Double> angles = new ArrayList<Double>();
        ImageView scale = new ImageView(activity);
        scale.setImageResource(R.drawable.scale);
        scale.layout(0, 0, 200, 200);
        // The listener only records each reported angle, ignoring actionUp. The second argument is
        // an empty ImageView array.
        scale.setOnTouchListener(new RotationGestureDetector(new RotationGestureDetector.OnViewAngleChangedListener() {
            @Override
            public void onViewAngleChanged(double newAngle, boolean actionUp) {
                angles.add(newAngle);
            }
        }, new ImageView[0]));

        touch(scale, MotionEvent.ACTION_DOWN, 0);
        touch(scale, MotionEvent.ACTION_MOVE, 120);
        touch(scale, MotionEvent.ACTION_MOVE, 200);
        touch(scale, MotionEvent.ACTION_MOVE, 300);
        touch(scale, MotionEvent.ACTION_MOVE, 250);
        touch(scale, MotionEvent.ACTION_UP, 250);

        // Six events yield five recorded angles. Each is rounded to whole degrees before the
        // comparison, so small floating-point error in the detector's trigonometry cannot fail the
        // test.
        assertEquals(Arrays.asList(270.0, 270.0, 60.0, 90.0, 90.0), round(angles));
    }

    private static List<Double> round(List<Double> angles) {
        List<Double> rounded = new ArrayList<Double>();
        for (double angle : angles) {
            rounded.add((double) Math.round(angle));
        }
        return rounded;
    }
}
