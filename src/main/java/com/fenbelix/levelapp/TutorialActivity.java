/*
 * Shows the tutorial as swipeable pages in a ViewPager. The adapter takes its page count from
 * imageResIds and builds each page with TutorialItemFragment.newInstance, passing only the page
 * position.
 */
package com.fenbelix.levelapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.fenbelix.levelapp.analytics.Analytics;

public class TutorialActivity extends FragmentActivity {
    private static final String TAG = "TutorialFragment";

    /**
     * The array order is the page order, and each entry adds one page.
     */
    public static final int[] imageResIds = {
            R.drawable.tutorial_1,
            R.drawable.tutorial_2
    };

    private ViewPager vp;
    private ImagePagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        vp = (ViewPager) findViewById(R.id.view_pager);
        mAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        vp.setAdapter(mAdapter);

        Analytics.sendScreenOpened(this, "Tutorial");
    }

    /**
     * FragmentStatePagerAdapter destroys pages that go off screen and keeps only their saved
     * state.
     */
    public static class ImagePagerAdapter extends FragmentStatePagerAdapter {
        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return imageResIds.length;
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built for a position whenever the pager needs that page.
            return TutorialItemFragment.newInstance(position);
        }
    }
}
