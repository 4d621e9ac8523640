/*
 * Builds, entirely in code, an error panel that centres a rounded dark card over its parent. The
 * card holds a title, a message and two buttons. Every constructor runs init, which creates the
 * child views, then onSetLayoutParams styles them and finally onAddToContainer nests them, so the
 * public setters can be used as soon as construction returns. Each setter shows or hides one part:
 * a null text, or for a button a null handler, sets that part to GONE. The buttons are stacked
 * vertically in portrait and placed side by side in landscape; this is chosen at build time and
 * again in onConfigurationChanged.
 */
package com.syvalia.glossyshell.gswebfragment.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvalia.glossyshell.R;

/**
 * Class that presents the web error view
 */
public class GSWebErrorView extends RelativeLayout {
    private TextView vTitle;
    private TextView vMessage;
    private Button vReloadButton;
    private Button vGoToRootButton;

    /**
     * vContainer is the card added directly to this view; vButtonsContainer holds both buttons and
     * is nested inside the card.
     */
    private LinearLayout vContainer;
    private LinearLayout vButtonsContainer;

    /**
     * The click listeners read these fields when a button is clicked, so the handler that runs is
     * the one most recently passed to the matching setter.
     */
    private ReloadHandler mReloadHandler;
    private GoToRootHandler mGoToRootHandler;

    public GSWebErrorView(Context context) {
        this(context, null);
    }

    public GSWebErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GSWebErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GSWebErrorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Creates every child before styling, because onSetLayoutParams and onAddToContainer both work
     * on all six views.
     */
    private void init() {
        this.vContainer = new LinearLayout(getContext());
        this.vTitle = new TextView(getContext());
        this.vMessage = new TextView(getContext());
        this.vButtonsContainer = new LinearLayout(getContext());
        this.vReloadButton = new Button(getContext());
        this.vGoToRootButton = new Button(getContext());

        onSetLayoutParams();
    }

    private void onSetLayoutParams() {
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);


        this.setLayoutParams(params);

        this.vContainer.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Centres the card both ways; because its width is MATCH_PARENT, the horizontal margins
        // set below decide how far its edges sit from the sides.
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Dimensions come back in pixels and are truncated to int; the padding spaces content
        // inside the card's rounded background, and the margins space the card from this view's
        // edges.
        int containerPaddingHorizontal = (int) getResources().getDimension(R.dimen.gs__horizontal_margin);int containerMarginHorizontal = (int) getResources().getDimension(R.dimen.gs_web_error_view_horizontal_margin);
        int containerPaddingVertical = (int) getResources().getDimension(R.dimen.gs__vertical_margin);
        int containerMarginVertical = (int) getResources().getDimension(R.dimen.gs__vertical_margin);

        containerParams.setMargins(containerMarginHorizontal, containerMarginVertical, containerMarginHorizontal, containerMarginVertical);
        this.vContainer.setLayoutParams(containerParams);
        this.vContainer.setPadding(containerPaddingHorizontal, containerPaddingVertical, containerPaddingHorizontal, containerPaddingVertical);
        // The background is drawn only within the card's bounds, so the margin area around it
        // stays transparent.
        vContainer.setBackground(getContainerBackground());


        if (this.vTitle != null) {
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.vTitle.setLayoutParams(titleParams);
            this.vTitle.setGravity(Gravity.CENTER);
            // A title longer than two lines, or a message longer than four, is cut off at that
            // line count.
            this.vTitle.setMaxLines(2);
            this.vTitle.setTextColor(getResources().getColor(R.color.gs_text_color_white));
            // Text sizes come from integer resources and are applied as scaled pixels, so they
            // follow the user's font scale.
            this.vTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.gs__text_size_extra_large));
        }

        if (this.vMessage != null) {
            RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            messageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            // These margins are raw pixel values, not resource dimensions, so the gap around the
            // message changes with screen density.
            messageParams.topMargin = 25;
            messageParams.bottomMargin = 25;
            this.vMessage.setLayoutParams(messageParams);
            this.vMessage.setGravity(Gravity.CENTER);
            this.vMessage.setMaxLines(4);
            this.vMessage.setTextColor(getResources().getColor(R.color.gs_text_color_white));
            this.vMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.gs__text_size_medium));
        }

        if (this.vButtonsContainer != null) {
            RelativeLayout.LayoutParams buttonsContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            this.vButtonsContainer.setLayoutParams(buttonsContainerParams);
            // The weight sum of 2 pairs with weight 1 on each button wrapper in onAddToContainer,
            // so a horizontal row gives each button half the width.
            this.vButtonsContainer.setWeightSum(2);

            // Orientations other than portrait and landscape leave LinearLayout's default, which
            // is horizontal.
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.vButtonsContainer.setOrientation(LinearLayout.VERTICAL);
            } else if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.vButtonsContainer.setOrientation(LinearLayout.HORIZONTAL);
            }
        }

        if (this.vReloadButton != null) {
            RelativeLayout.LayoutParams reloadParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            reloadParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.vReloadButton.setLayoutParams(reloadParams);
            // Keeps button labels in the case they were passed in, rather than forcing capitals.
            this.vReloadButton.setAllCaps(false);
            this.vReloadButton.setTextColor(getResources().getColor(R.color.gs_text_color_white));
            this.vReloadButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.gs__text_size_large));

        }

        if (this.vGoToRootButton != null) {
            RelativeLayout.LayoutParams goToRootParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            goToRootParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.vGoToRootButton.setLayoutParams(goToRootParams);
            this.vGoToRootButton.setAllCaps(false);
            this.vGoToRootButton.setTextColor(getResources().getColor(R.color.gs_text_color_white));
            this.vGoToRootButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.gs__text_size_large));
        }

        onAddToContainer();
    }

    private void onAddToContainer() {
        // One params object is shared by the title, message and buttons wrappers and is not
        // changed afterwards, so all three get the same full-width, wrap-content size.
        LinearLayout.LayoutParams componentsParams = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        componentsParams.gravity = Gravity.CENTER;

        // Each child goes into its own RelativeLayout wrapper, so the CENTER_IN_PARENT rules from
        // onSetLayoutParams have a RelativeLayout parent to act on; the card stacks the wrappers
        // as title, message, buttons.
        RelativeLayout titleContainer = new RelativeLayout(getContext());
        titleContainer.setLayoutParams(componentsParams);
        titleContainer.addView(vTitle);
        vContainer.addView(titleContainer);

        RelativeLayout messageContainer = new RelativeLayout(getContext());
        messageContainer.setLayoutParams(componentsParams);
        messageContainer.addView(vMessage);
        vContainer.addView(messageContainer);


        RelativeLayout buttonsContainer = new RelativeLayout(getContext());
        buttonsContainer.setLayoutParams(componentsParams);

        RelativeLayout reloadButtonContainer = new RelativeLayout(getContext());
        // Both button wrappers share these params; each has weight 1 out of the sum of 2, which
        // splits the row evenly.
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        buttonsParams.weight = 1;
        reloadButtonContainer.setLayoutParams(buttonsParams);
        reloadButtonContainer.addView(vReloadButton);
        vButtonsContainer.addView(reloadButtonContainer);

        RelativeLayout goToRootButtonContainer = new RelativeLayout(getContext());
        goToRootButtonContainer.setLayoutParams(buttonsParams);
        goToRootButtonContainer.addView(vGoToRootButton);
        vButtonsContainer.addView(goToRootButtonContainer);

        buttonsContainer.addView(vButtonsContainer);
        vContainer.addView(buttonsContainer);

        this.addView(this.vContainer);
    }

    /**
     * A null title sets the view to GONE, so it takes no space in the card; a non-null title makes
     * it visible again.
     */
    public void setTitle(String title) {
        if (this.vTitle == null) return;

        if (title == null) {
            this.vTitle.setVisibility(GONE);
            return;
        }

        this.vTitle.setVisibility(VISIBLE);
        this.vTitle.setText(title);
    }

    public void setMessage(String message) {
        if (this.vMessage == null) return;

        if (message == null) {
            this.vMessage.setVisibility(GONE);
            return;
        }

        this.vMessage.setVisibility(VISIBLE);
        this.vMessage.setText(message);
    }

    /**
     * Hides the button when either the label or the handler is null; otherwise sets both and
     * installs a new click listener. When the button is hidden, the previous handler stays in
     * mReloadHandler but cannot be reached, because the button is GONE.
     */
    public void setReloadButton(String text, ReloadHandler reloadHandler) {
        if (this.vReloadButton == null) return;

        if (text == null || reloadHandler == null) {
            this.vReloadButton.setVisibility(GONE);
            return;
        }

        this.vReloadButton.setVisibility(VISIBLE);
        this.vReloadButton.setText(text);
        this.mReloadHandler = reloadHandler;
        this.vReloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mReloadHandler != null) {
                    mReloadHandler.onReload();
                }
            }
        });
    }

    /**
     * Same rules as setReloadButton: a null text or handler hides the button, otherwise the label
     * and handler are replaced.
     */
    public void setGoToRootButton(String text, GoToRootHandler goToRootHandler) {
        if (this.vGoToRootButton == null) return;

        if (text == null || goToRootHandler == null) {
            this.vGoToRootButton.setVisibility(GONE);
            return;
        }

        this.vGoToRootButton.setVisibility(VISIBLE);
        this.vGoToRootButton.setText(text);
        this.mGoToRootHandler = goToRootHandler;
        this.vGoToRootButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGoToRootHandler != null) {
                    mGoToRootHandler.onGoToRoot();
                }
            }
        });
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig != null) {

            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (this.vButtonsContainer != null) {
                    this.vButtonsContainer.setOrientation(LinearLayout.VERTICAL);
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (this.vButtonsContainer != null) {
                    this.vButtonsContainer.setOrientation(LinearLayout.HORIZONTAL);
                }
            }

        }
    }

    private ShapeDrawable getContainerBackground() {
        // RoundRectShape takes eight outer radii, an x and y pair for each corner, so every corner
        // is rounded by 30 pixels; the null arguments mean no inner cut-out.
        float[] radius =  new float[] { 30, 30, 30, 30, 30, 30, 30, 30 };
        RoundRectShape rrect = new RoundRectShape(radius, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(rrect);
        shapeDrawable.getPaint().setColor(getResources().getColor(R.color.gs_color_dark_gray));
        return shapeDrawable;
    }

    /**
     * Callbacks for the two buttons, run from the click listeners that the setters install.
     */
    public interface ReloadHandler {
        void onReload();
    }

    public interface GoToRootHandler {
        void onGoToRoot();
    }
}
