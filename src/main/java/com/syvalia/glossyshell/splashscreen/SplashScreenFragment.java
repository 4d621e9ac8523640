/*
 * Fragment whose whole content is a SplashScreenView built in code, with no layout file.
 */
package com.syvalia.glossyshell.splashscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.syvalia.glossyshell.splashscreen.view.SplashScreenView;

/**
 * Shown while the config is loaded.
 */
public class SplashScreenFragment extends Fragment {

    public static SplashScreenFragment createInstance() {
        return new SplashScreenFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity is the view's context; each call builds a new view.
        return new SplashScreenView(getActivity());
    }
}
