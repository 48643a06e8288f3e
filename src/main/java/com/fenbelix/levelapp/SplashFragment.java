/*
 * Splash screen for LevelActivity. It fills the screen with the stored splash image, then preloads
 * the app's resources on a background task. When the preload is done, it asks the hosting
 * LevelActivity to show the level fragment.
 */
package com.fenbelix.levelapp;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenbelix.levelapp.resources.ResourceManager;
import com.fenbelix.levelapp.utils.AsyncUtils;

/**
 * Shows the last downloaded splash while the drawables are decoded and the daily download is
 * checked, then switches to the level screen.
 */
public class SplashFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        ImageView splashImageView = new ImageView(activity);
        splashImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The splash image is set before the preload task starts, so it is visible while the
        // preload runs.
        ResourceManager.getInstance().setSplash(activity, splashImageView);

        // The activity is captured once here and reused in both callbacks. The null passed to
        // execute fills the single parameter that perform receives.
        new AsyncUtils.Task(new AsyncUtils.ITask() {
            @Override
            public void perform(String param) {
                ResourceManager.getInstance().preloadResources(activity);
            }

            @Override
            public void onResult() {
                // If the fragment has been removed before the preload ends, no switch happens. The
                // host must be a LevelActivity, or the cast fails.
                if (isAdded()) {
                    ((LevelActivity) activity).setContentFragment(LevelActivity.FRAGMENT_LEVEL);
                }
            }
        }).execute((String) null);

        return splashImageView;
    }
}
