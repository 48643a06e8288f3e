/*
 * Maps a bubble state, built by OR-ing direction flags, to a bitmap from the shared
 * ResourceManager. Single directions and each up/down plus left/right pair have their own
 * drawable; FREE and any other value give the plain bubble.
 */
package com.fenbelix.levelapp.view;

import android.graphics.Bitmap;

import com.fenbelix.levelapp.R;
import com.fenbelix.levelapp.resources.ResourceManager;

public class Bubble {

    /**
     * UP and DOWN use bits 1 and 2, LEFT and RIGHT bits 4 and 8, so one vertical and one
     * horizontal flag combine without collision.
     */
    public class BubbleState{
        static final int UP = 1;
        static final int DOWN = 2;
        static final int RIGHT = 8;
        static final int LEFT = 4;
        static final int FREE = 0;
    }

    /**
     * UP | RIGHT is 9 and picks bubble_up_right; UP | DOWN is 3, has no case and keeps the plain
     * bubble.
     */
    public static Bitmap getBubbleResource(int bubbleState) {
        int resourceId = R.drawable.bubble;
        switch (bubbleState) {
            case BubbleState.UP:
                resourceId = R.drawable.bubble_up;
                break;
            case BubbleState.DOWN:
                resourceId = R.drawable.bubble_down;
                break;
            case BubbleState.LEFT:
                resourceId = R.drawable.bubble_left;
                break;
            case BubbleState.UP | BubbleState.LEFT:
                resourceId = R.drawable.bubble_up_left;
                break;
            case BubbleState.DOWN | BubbleState.LEFT:
                resourceId = R.drawable.bubble_down_left;
                break;
            case BubbleState.RIGHT:
                resourceId = R.drawable.bubble_right;
                break;
            case BubbleState.UP | BubbleState.RIGHT:
                resourceId = R.drawable.bubble_up_right;
                break;
            case BubbleState.DOWN | BubbleState.RIGHT:
                resourceId = R.drawable.bubble_down_right;
                break;
        }
        return ResourceManager.getInstance().getBitmap(resourceId);
    }
}
