/*
 * Draws a level bubble whose offset follows two sensor readings, with the canvas rotated by a user
 * angle. update stores the angle and readings, then computes the bubble centre and picks a bitmap;
 * invalidate leads to onDraw, which rotates the canvas about the view centre and draws the bitmap
 * there. The offset is first clamped to a circle, then rotated by minus the user angle and clamped
 * to a box in that rotated frame. onDraw's rotation by plus the angle turns it back, so the net
 * screen direction still follows the readings.
 */
package com.fenbelix.levelapp.view;

import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toRadians;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.fenbelix.levelapp.resources.ResourceManager;

public class BubbleView extends View {

    private static final String TAG = BubbleView.class.getSimpleName();
    /**
     * Replaced by update, which keeps the caller's array reference rather than copying it.
     */
    private float[] sensorData = {0.0f, 0.0f};
    private Bitmap bubbleBitmap;
    /**
     * Bubble centre in the canvas frame before onDraw applies its rotation.
     */
    private float resX;
    private float resY;

    /**
     * Canvas rotation in degrees; the flag choices below split at 90 and 270.
     */
    private int userAngle;

    public BubbleView(Context context) {
        super(context);
        bubbleBitmap = Bubble.getBubbleResource(Bubble.BubbleState.FREE);
        enableHardwareAcceleration();
    }

    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bubbleBitmap = Bubble.getBubbleResource(Bubble.BubbleState.FREE);
        enableHardwareAcceleration();
    }

    private void enableHardwareAcceleration() {
        // Layout editors render in edit mode, and hardware layers need Honeycomb or later, so both
        // cases return early.
        if (isInEditMode() || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            return;
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public void update(int userAngle, float[] sensorData) {
        this.userAngle = userAngle;
        this.sensorData = sensorData;
        updateBubblePosition();
    }

    private void updateBubblePosition() {
        if (bubbleBitmap == null) {
            bubbleBitmap = Bubble.getBubbleResource(Bubble.BubbleState.FREE);
        }
        // R is half the scaled height; readings are scaled by a twentieth of the scaled width, so
        // a reading of 10 moves the bubble half that width.
        float R = ResourceManager.getInstance().getScaleSize().height /2;
        float x = getWidth() / 2;
        float y = getHeight() / 2;
        float scale = ResourceManager.getInstance().getScaleSize().width /20;
        float pX = sensorData[0] * scale;
        // Negated so a positive second reading moves the bubble up on screen, where y grows
        // downward.
        float pY = - sensorData[1] * scale;

        // Keep the bubble inside the circle of radius R
        if(pX * pX + pY * pY > R * R) {
            // Pulls the vector back onto the circle: with R = 100 and (120, 160), length 200 gives
            // factor 0.5 and (60, 80).
            float bubbleScale = R / (float) Math.sqrt(pX * pX + pY * pY);
            pX = pX * bubbleScale;
            pY = pY * bubbleScale;
        }

        int bubbleState = Bubble.BubbleState.FREE;

        double pXr = pX * cos(toRadians(- userAngle)) -
                pY * sin(toRadians(- userAngle));
        double pYr = pX * sin(toRadians(- userAngle)) +
                pY * cos(toRadians(- userAngle));


        // Keeps the bitmap's edge within width/6.5 of the centre along the rotated x axis.
        int pXmaxR = (int) (getWidth() / 6.5) - bubbleBitmap.getWidth() / 2;
        if (pXr > pXmaxR) {
            // Reaching an x limit sets a vertical flag, and for angles strictly between 90 and 270
            // the meaning of UP and DOWN swaps.
            if (userAngle >= 270 || userAngle <= 90) {
                bubbleState|=Bubble.BubbleState.DOWN;
            }
            if (userAngle < 270 && userAngle > 90) {
                bubbleState|=Bubble.BubbleState.UP;
            }
            pXr = pXmaxR;
        }
        if (pXr < - pXmaxR) {
            if (userAngle >= 270 || userAngle <= 90) {
                bubbleState|=Bubble.BubbleState.UP;
            }
            if (userAngle < 270 && userAngle > 90) {
                bubbleState|=Bubble.BubbleState.DOWN;
            }
            pXr = - pXmaxR;
        }

        // Keeps the bitmap inside the view height; y limits set horizontal flags with the same
        // swap, so a corner hit combines two flags.
        int pYmaxR = getHeight()/2 - bubbleBitmap.getHeight() / 2;
        if (pYr> pYmaxR) {
            if (userAngle >= 270 || userAngle <= 90) {
                bubbleState|=Bubble.BubbleState.RIGHT;
            }
            if (userAngle < 270 && userAngle > 90) {
                bubbleState|=Bubble.BubbleState.LEFT;
            }
            pYr = pYmaxR;
        }
        if (pYr < - pYmaxR) {
            if (userAngle >= 270 || userAngle <= 90) {
                bubbleState|=Bubble.BubbleState.LEFT;
            }
            if (userAngle < 270 && userAngle > 90) {
                bubbleState|=Bubble.BubbleState.RIGHT;
            }
            pYr = - pYmaxR;
        }
        // Chosen on every update, so the bitmap returns to FREE once no limit is reached.
        bubbleBitmap = Bubble.getBubbleResource(bubbleState);

        resX = (float) pXr +x;
        resY = (float) pYr +y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.rotate(userAngle, getWidth() / 2,
                getHeight() / 2);
        // Subtracting half the bitmap size centres it on (resX, resY).
        canvas.drawBitmap(bubbleBitmap, resX - bubbleBitmap.getWidth()/2,
                resY - bubbleBitmap.getHeight()/2, null);
        canvas.restore();
    }
}
