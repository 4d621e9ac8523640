/*
 * A LinearLayout whose content comes from the splashscreen layout resource. Every constructor ends
 * in init, which inflates that layout into this view with attachToRoot set to true, so the
 * inflated views become children of this view.
 */
package com.syvalia.glossyshell.splashscreen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.syvalia.glossyshell.R;

public class SplashScreenView extends LinearLayout {

    public SplashScreenView(Context context) {
        // This call chain lets the one-, two- and three-argument constructors all reach init
        // exactly once.
        this(context, null);
    }

    public SplashScreenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplashScreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SplashScreenView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    // ===========================================================
    // Private
    // ===========================================================

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.splashscreen, this, true);
    }
}
