/*
 * Turns drags on an ImageView into a rotation applied to that view and to every view in a
 * companion array, reporting each angle to a listener. ACTION_DOWN records the touch direction
 * offset by the last angle, each move rotates by the difference from that start, and lifting or
 * cancelling rounds the final angle to a 5-degree step and reports it with actionUp true. Angles
 * strictly inside the 90..180 and 180..270 bands are snapped to 90 or 270, with lockedL and
 * lockedR remembering which edge was reached first. endAngle persists between gestures, so the
 * next drag continues from it.
 */
package com.fenbelix.levelapp.view;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.fenbelix.levelapp.utils.AngleUtils;

public class RotationGestureDetector implements View.OnTouchListener {

    private static final String TAG = RotationGestureDetector.class.getSimpleName();

    /**
     * When rotate runs, the touched view and each view in ivs need a drawable, since rotate reads
     * its intrinsic size.
     */
    public RotationGestureDetector(OnViewAngleChangedListener listener, ImageView[] ivs) {
        this.listener = listener;
        this.ivs = ivs;
    }

    public interface OnViewAngleChangedListener {
        /**
         * newAngle is in [0, 360); actionUp is true only for the call made on ACTION_UP or
         * ACTION_CANCEL.
         */
        public void onViewAngleChanged(double newAngle, boolean actionUp);
    }

    private ImageView iv;
    private double startAngle;
    private double endAngle;
    private OnViewAngleChangedListener listener;
    private ImageView[] ivs;
    /**
     * Set once a move rotated, so a plain tap skips the final rounding call.
     */
    private boolean rotate;
    private boolean doubleTouch = false;

    private boolean lockedL;
    private boolean lockedR;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The listener must be set on ImageViews; the touched view is cached for rotate.
        iv = (ImageView) v;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // With endAngle 30 and a touch at 45, startAngle is 75; moving to direction 60
                // rotates to 15, so a 15-degree counterclockwise drag turns the images 15 degrees
                // counterclockwise, since postRotate's positive angles turn clockwise on screen.
                startAngle = endAngle + AngleUtils.getAngle(event.getX(), event.getY(),
                        iv.getWidth(), iv.getHeight());
                // Brings the sum into [0, 360): 30 + 350 = 380 becomes 20.
                startAngle %= 360;

                if (startAngle < 0) {
                    startAngle += 360;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                int pointerCount = event.getPointerCount();
                // Once a second finger has landed, single-pointer moves are ignored until
                // ACTION_UP or ACTION_CANCEL resets doubleTouch.
                if (pointerCount == 1 && !doubleTouch) {
                    rotate = true;
                    double currentAngle = AngleUtils.getAngle(event.getX(), event.getY(),
                            iv.getWidth(), iv.getHeight());
                    rotate(startAngle - currentAngle, false);
                }

                // With two pointers only the first pointer's position drives the angle.
                if (pointerCount == 2) {
                    doubleTouch = true;
                    double currentAngle = AngleUtils.getAngle(event.getX(0), event.getY(0),
                            iv.getWidth(), iv.getHeight());
                    rotate = true;
                    rotate(startAngle - currentAngle, false);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (rotate) {
                    // roundAngle maps endAngle to a 5-degree step, 357 giving 0; rotate then
                    // applies the band snap again before notifying.
                    int angle = AngleUtils.roundAngle(endAngle);
                    rotate(angle, true);
                    rotate = false;
                    lockedL = false;
                    lockedR = false;
                }
                doubleTouch = false;
                break;
        }
        return true;
    }

    private void rotate(double angle, boolean actionUp) {
        // Example: -30 % 360 stays -30, so adding 360 gives 330.
        double newAngle = angle % 360;
        if (newAngle < 0) {
            newAngle += 360;
        }

        // Angles between 90 and 270 are not allowed; snap to the edge that was reached first
        if (newAngle < 180 && newAngle > 90) {
            if (!lockedL)  {
                newAngle=90;
                lockedR = true;
            } else {
                newAngle = 270;
            }
            
        } else if (newAngle > 180 && newAngle < 270) {
            if (!lockedR) {
                newAngle = 270;
                lockedL = true;
            } else {
                newAngle =  90;
            }
        } else {
            lockedL = false;
            lockedR = false;
        }
        
        // Fits the drawable centred in the view, then rotates about the view centre;
        // setImageMatrix only takes effect with scale type MATRIX.
        Matrix matrix = new Matrix();
        RectF src = new RectF(0, 0,  iv.getDrawable().getIntrinsicWidth(),
                iv.getDrawable().getIntrinsicHeight());
        RectF dst = new RectF(0, 0, iv.getWidth(), iv.getHeight());
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        matrix.postRotate((float) newAngle, iv.getWidth() / 2, iv.getHeight() / 2);
        iv.setScaleType(ImageView.ScaleType.MATRIX);
        iv.setImageMatrix(matrix);

        // Each companion view gets the same angle with a fit computed from its own size.
        for (int i = 0; i < ivs.length; i++) {
            matrix = new Matrix();
            src = new RectF(0, 0, ivs[i].getDrawable().getIntrinsicWidth(),
                    ivs[i].getDrawable().getIntrinsicHeight());
            dst = new RectF(0, 0, ivs[i].getWidth(), ivs[i].getHeight());
            matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
            matrix.postRotate((float) newAngle, ivs[i].getWidth() / 2, ivs[i].getHeight() / 2);
            ivs[i].setScaleType(ImageView.ScaleType.MATRIX);
            ivs[i].setImageMatrix(matrix);
        }

        // Stored after snapping, so the next ACTION_DOWN and the final rounding start from the
        // displayed angle.
        endAngle = newAngle;
        if (listener != null) {
            listener.onViewAngleChanged(endAngle, actionUp);
        }
    }

}
