/*
 * Displays the fragment_loading layout as a dialog without a frame that Back and outside touches
 * cannot dismiss, so it stays up until code dismisses it.
 */
package com.torritix.myrealvideo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.torritix.myrealvideo.R;

public class LoadingFragment extends DialogFragment {

    public LoadingFragment() {
        // Set in the constructor, which the framework also uses on recreation, so every instance
        // starts non-cancelable.
        setCancelable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }
}
