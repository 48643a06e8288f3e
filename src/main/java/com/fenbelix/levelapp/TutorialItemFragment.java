/*
 * One tutorial page, showing the drawable that TutorialActivity.imageResIds holds at this
 * fragment's page position.
 */
package com.fenbelix.levelapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One tutorial page: the image TutorialActivity.imageResIds holds at its position.
 */
public class TutorialItemFragment extends Fragment {

    private static final String ARG_POSITION = "position";

    /**
     * The position is kept in the arguments Bundle rather than a field, so it is still there when
     * the framework recreates the fragment.
     */
    public static TutorialItemFragment newInstance(int position) {
        TutorialItemFragment fragment = new TutorialItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = (ImageView) inflater.inflate(R.layout.fragment_tutorial_item, container, false);
        // The stored position must be a valid index into imageResIds, or this line throws.
        imageView.setImageResource(TutorialActivity.imageResIds[getArguments().getInt(ARG_POSITION)]);
        return imageView;
    }
}
