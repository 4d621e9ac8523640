/*
 * Horizontal progress bar for page loading, filled with a caller-given tint over a gray
 * background. It hides itself whenever the progress is not strictly between 0 and 100.
 */
package com.syvalia.glossyshell.common;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.syvalia.glossyshell.R;

public class GSProgressBar extends ProgressBar {

    /**
     * Callback for forwarding a web view's load progress to whatever drives this bar.
     */
    public interface ProgressChangeDelegate {
        public void progressChanged(WebView view, int newProgress);
    }

    /**
     * Must be assigned before init runs, because createProgressDrawable reads it.
     */
    private int mTintColor;

    public GSProgressBar(Context context, int tintColor) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        mTintColor = tintColor;
        init();
    }

    public GSProgressBar(Context context, AttributeSet attrs, int defStyle, int tintColor) {
        super(context, attrs, defStyle);
        mTintColor = tintColor;
        init();
    }

    private void init() {
        // The resource ID is fixed, so every instance gets the same ID.
        setId(R.id.gs__view_web_progress_bar);
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        setProgressDrawable(createProgressDrawable());
        setBackgroundColor(getResources().getColor(R.color.gs_color_gray));

        setProgress(0);
    }

    private Drawable createProgressDrawable() {
        ShapeDrawable drawableProgressBarLeft = new ShapeDrawable();
        drawableProgressBarLeft.getPaint().setStyle(Paint.Style.FILL);
        drawableProgressBarLeft.getPaint().setColor(mTintColor);

        // The progress bar sets the clip level from the progress, so only the left part, in
        // proportion to the progress, is drawn.
        ClipDrawable clipDrawableProgress = new ClipDrawable(drawableProgressBarLeft, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        return new LayerDrawable(new Drawable[]{clipDrawableProgress});
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // With the default maximum of 100, both 0 and a finished load of 100 hide the bar, while a
        // value such as 45 shows it.
        if (progress > 0 && progress < 100) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

}
