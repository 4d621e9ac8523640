/*
 * Builds a white navigation bar in code: back and forward buttons on the left, a refresh button on
 * the right and a one-pixel gray line along the bottom. A click on each button is passed to the
 * SimpleWebNavigationDelegate set through setWebNavigationDelegate, and does nothing while no
 * delegate is set. The owner keeps the bar in step with its web view by calling the enable and
 * disable methods and by starting and stopping the spinning refresh icon. Every constructor runs
 * init, so each instance starts with both history buttons disabled.
 */
package com.syvalia.glossyshell.gsnavigationbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvalia.glossyshell.R;

/**
 * Simple web navigation bar to navigate back and forward through history, as well
 * as soft reload a web view.
 */
public class WebNavigationView extends RelativeLayout {

    /**
     * Endless spin of the refresh icon about its own center, started by showLoadingIndicator and
     * stopped by hideLoadingIndicator.
     */
    private Animation mRefreshAnimation;
    /**
     * Tint of enabled buttons; setButtonsTintColor replaces it, and later enable calls apply the
     * new value.
     */
    private int mDefaultTintColor;
    private int mDisabledTintColor;

    private ImageButton mRefreshButton;
    private ImageButton mForwardButton;
    private ImageButton mBackButton;

    private SimpleWebNavigationDelegate mNavigationDelegate;

    public WebNavigationView(Context context) {
        super(context);
        init();
    }

    public WebNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WebNavigationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setWebNavigationDelegate(SimpleWebNavigationDelegate delegate) {
        mNavigationDelegate = delegate;
    }

    private void init() {

        // Both colors are read once here, so every later enable or disable call reuses these
        // values.
        mDefaultTintColor = getResources().getColor(R.color.gs_color_black);
        mDisabledTintColor = getResources().getColor(R.color.gs_color_disabled);

        // Turns 0 to 360 degrees around the point at half the icon's width and height, one turn
        // per 500 ms at constant speed, repeating until the animation is cleared.
        mRefreshAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        mRefreshAnimation.setInterpolator(new LinearInterpolator());
        mRefreshAnimation.setRepeatCount(Animation.INFINITE);
        mRefreshAnimation.setFillAfter(true);
        mRefreshAnimation.setDuration(500);

        // Prepare layouts and subviews
        this.setId(R.id.gs__view_web_navigation);
        // Width fills the parent and height comes from the dimension resource, truncated to whole
        // pixels.
        this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.gs_web_navigation_view_height)));
        this.setBackgroundColor(getResources().getColor(R.color.gs_color_white));

        mBackButton = new ImageButton(getContext());
        mBackButton.setId(R.id.gs__web_navigation_back_button);
        mBackButton.setImageResource(R.drawable.gs__icon_back);
        mBackButton.setBackgroundColor(Color.TRANSPARENT);
        mBackButton.setColorFilter(mDefaultTintColor);
        mBackButton.setScaleType(ImageView.ScaleType.CENTER);
        // Every button gets the same resource width and fills the bar's full height.
        RelativeLayout.LayoutParams layoutParamsBackButton = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.gs_web_navigation_button_width), RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParamsBackButton.addRule(ALIGN_PARENT_LEFT);
        mBackButton.setLayoutParams(layoutParamsBackButton);
        addView(mBackButton);

        mForwardButton = new ImageButton(getContext());
        mForwardButton.setId(R.id.gs__web_navigation_forward_button);
        mForwardButton.setImageResource(R.drawable.gs__icon_forward);
        mForwardButton.setBackgroundColor(Color.TRANSPARENT);
        mForwardButton.setColorFilter(mDefaultTintColor);
        mForwardButton.setScaleType(ImageView.ScaleType.CENTER);
        RelativeLayout.LayoutParams layoutParamsForwardButton = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.gs_web_navigation_button_width), RelativeLayout.LayoutParams.MATCH_PARENT);
        // Forward is placed right of back, which needs back's id to have been set above.
        layoutParamsForwardButton.addRule(RIGHT_OF, mBackButton.getId());
        mForwardButton.setLayoutParams(layoutParamsForwardButton);
        addView(mForwardButton);

        mRefreshButton = new ImageButton(getContext());
        mRefreshButton.setId(R.id.gs__web_navigation_refresh_button);
        mRefreshButton.setImageResource(R.drawable.gs__icon_refresh);
        mRefreshButton.setBackgroundColor(Color.TRANSPARENT);
        mRefreshButton.setColorFilter(mDefaultTintColor);
        mRefreshButton.setScaleType(ImageView.ScaleType.CENTER);
        RelativeLayout.LayoutParams layoutParamsRefreshButton = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.gs_web_navigation_button_width), RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParamsRefreshButton.addRule(ALIGN_PARENT_RIGHT);
        mRefreshButton.setLayoutParams(layoutParamsRefreshButton);
        addView(mRefreshButton);

        ImageView separator = new ImageView(getContext());
        // A height of 1 is one pixel, not one dp, so the line stays this thin at any screen
        // density.
        RelativeLayout.LayoutParams layoutParamsViewSeparator = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        layoutParamsViewSeparator.addRule(ALIGN_PARENT_BOTTOM);
        separator.setLayoutParams(layoutParamsViewSeparator);
        separator.setBackgroundColor(getResources().getColor(R.color.gs_color_gray));
        addView(separator);

        // The listener fields are initialized before the constructor body calls init, so they are
        // already set here.
        mBackButton.setOnClickListener(mOnBackButtonClick);
        mForwardButton.setOnClickListener(mOnForwardButtonClick);
        mRefreshButton.setOnClickListener(mOnRefreshButtonClick);

        // Both history buttons start disabled and stay so until the owner calls the enable
        // methods.
        disableForwardButton();
        disableBackButton();

    }

    /**
     * Each listener routes its click to a private method below, which forwards it to the delegate.
     */
    private View.OnClickListener mOnBackButtonClick = view -> goBackward();

    private View.OnClickListener mOnForwardButtonClick = view -> goForward();

    private View.OnClickListener mOnRefreshButtonClick = view -> refreshWebView();

    /**
     * Returns without effect if the button has not been built yet.
     */
    public void enableBackButton() {
        if (mBackButton == null)
            return;

        mBackButton.setEnabled(true);
        mBackButton.setColorFilter(mDefaultTintColor);
        mBackButton.setAlpha(1f);
    }

    /**
     * A disabled button ignores clicks and is drawn with the disabled tint at half opacity; the
     * enable method restores the current default tint and full opacity.
     */
    public void disableBackButton() {
        if (mBackButton == null)
            return;

        mBackButton.setEnabled(false);
        mBackButton.setColorFilter(mDisabledTintColor);
        mBackButton.setAlpha(.5f);
    }

    public void enableForwardButton() {
        if (mForwardButton == null)
            return;

        mForwardButton.setEnabled(true);
        mForwardButton.setColorFilter(mDefaultTintColor);
        mForwardButton.setAlpha(1f);
    }

    public void disableForwardButton() {
        if (mForwardButton == null)
            return;

        mForwardButton.setEnabled(false);
        mForwardButton.setColorFilter(mDisabledTintColor);
        mForwardButton.setAlpha(.5f);
    }

    /**
     * Starting again while the icon already spins restarts the same animation object.
     */
    public void showLoadingIndicator() {
        if ((mRefreshButton != null) && (mRefreshAnimation != null)) {
            mRefreshButton.startAnimation(mRefreshAnimation);
        }
    }

    /**
     * clearAnimation stops the spin and detaches the animation, so the icon leaves the rotating
     * state.
     */
    public void hideLoadingIndicator() {
        if ((mRefreshButton != null) && (mRefreshAnimation != null)) {
            mRefreshButton.clearAnimation();
        }
    }

    /**
     * Applies the new tint to all three buttons at once, including a disabled one, which then
     * keeps its half opacity but loses the disabled tint until it is disabled again.
     */
    public void setButtonsTintColor(int tintColor) {
        mDefaultTintColor = tintColor;
        mForwardButton.setColorFilter(mDefaultTintColor);
        mBackButton.setColorFilter(mDefaultTintColor);
        mRefreshButton.setColorFilter(mDefaultTintColor);
    }

    public void setBackgroundTintColor(int tintColor) {
        setBackgroundColor(tintColor);
    }

    /**
     * GONE frees the refresh button's space; updateViewLayout then moves forward into it.
     */
    public void hideRefreshButton() {
        mRefreshButton.setVisibility(GONE);

        updateViewLayout();
    }

    /**
     * Rebuilds the button params: back stays at the left edge while forward moves from beside back
     * to the right edge, the slot the refresh button held. Nothing here moves forward back beside
     * the back button.
     */
    void updateViewLayout() {

        // Backward
        RelativeLayout.LayoutParams layoutParamsBackButton = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.gs_web_navigation_button_width), RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParamsBackButton.addRule(ALIGN_PARENT_LEFT);
        mBackButton.setLayoutParams(layoutParamsBackButton);

        // Forward
        RelativeLayout.LayoutParams layoutParamsForwardButton = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.gs_web_navigation_button_width), RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParamsForwardButton.addRule(ALIGN_PARENT_RIGHT);
        mForwardButton.setLayoutParams(layoutParamsForwardButton);
    }

    // Refreshes the web view, if a delegate is set
    private void refreshWebView() {
        // Without a delegate a refresh click is dropped.
        if (mNavigationDelegate != null) {
            mNavigationDelegate.refreshWebView();
        }
    }

    // Navigates backward, if a delegate is set
    private void goBackward() {
        // Without a delegate a back click is dropped, even when the button is enabled.
        if (mNavigationDelegate != null) {
            mNavigationDelegate.goBackward();
        }
    }

    // Navigates forward, if a delegate is set
    private void goForward() {
        // Without a delegate a forward click is dropped, even when the button is enabled.
        if (mNavigationDelegate != null) {
            mNavigationDelegate.goForward();
        }
    }
}
