/*
 * Builds one tab cell in code: a title pinned to the bottom and an icon centered in the space
 * above it, both colored by selection state. setModel stores the item and colors, then
 * updateAccordingToModel shows or hides each part and sets text and bitmap, ending in
 * updateViewAccordingToSelection, which setSelected also calls. A tap does not select the tab
 * itself; it only passes the item id to the OnSelectListener, and the owner decides whether to
 * call setSelected.
 */
package com.syvalia.glossyshell.tabactivity.view.tabitem;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvalia.glossyshell.R;

public class TabItemView extends RelativeLayout {

    private TabItem mTabItem;
    private boolean mIsSelected;
    /**
     * Selected color for title and icon; it stays 0 until setModel runs.
     */
    private int mTintColor;
    /**
     * Unselected color; it starts as the gray resource and setModel can replace it.
     */
    private int mDefaultColor;

    private TextView vTitle;
    private ImageView vIcon;


    private OnSelectListener mSelectionListener;

    /**
     * Called with the tapped item's id, only when both a listener and a model are set.
     */
    public interface OnSelectListener {
        void onSelect(String id);
    }

    public TabItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public TabItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TabItemView(Context context) {
        super(context);
        init();
    }

    public TabItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Every constructor runs this once. The weighted LinearLayout params let a horizontal
     * LinearLayout parent split its width among tabs, and the padding is 5 raw pixels per side.
     */
    private void init () {
        mDefaultColor = getResources().getColor(R.color.gs_color_gray);
        LinearLayout.LayoutParams paramsView = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        paramsView.weight = 1;
        setLayoutParams(paramsView);
        setPadding(5,5,5,5);

        RelativeLayout vTextIconContainer = new RelativeLayout(getContext());
        vTextIconContainer.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));

        vTitle = new TextView(getContext());
        vTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.gs__text_size_medium));
        // The icon container's ABOVE rule finds the title through this id, so the id must be set
        // before that rule is built.
        vTitle.setId(R.id.gs__view_tab_item_title);
        RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        paramsTitle.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        paramsTitle.addRule(RelativeLayout.CENTER_HORIZONTAL);
        vTitle.setLayoutParams(paramsTitle);

        vTextIconContainer.addView(vTitle);

        RelativeLayout vIconContainer = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams paramsContainer = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        paramsContainer.addRule(RelativeLayout.ABOVE, vTitle.getId());
        vIconContainer.setLayoutParams(paramsContainer);

        RelativeLayout.LayoutParams paramsIcon = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        paramsIcon.addRule(RelativeLayout.CENTER_VERTICAL);
        paramsIcon.addRule(RelativeLayout.CENTER_HORIZONTAL);
        vIcon = new ImageView(getContext());
        vIcon.setLayoutParams(paramsIcon);
        vIconContainer.addView(vIcon);

        vTextIconContainer.addView(vIconContainer);

        addView(vTextIconContainer);

        setOnClickListener(mOnClickListener);
    }

    public void setOnSelectionListener(OnSelectListener listener) {
        mSelectionListener = listener;
    }

    /**
     * A null item is ignored, and the previous model and colors stay in place. A defaultColor of 0
     * keeps the current unselected color. weightSum becomes this view's own weight; for example, 4
     * tabs each given 4 share the row equally.
     */
    public void setModel(TabItem tabItem, float weightSum, int tintColor, int defaultColor) {
        if (tabItem == null) {
            return;
        }
        mTintColor = tintColor;
        if (defaultColor != 0) {
            mDefaultColor = defaultColor;
        }

        mTabItem = tabItem;
        if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
            params.weight = weightSum;
        }
        updateAccordingToModel();
    }
    /**
     * With no model the whole tab is hidden. Otherwise a null title or icon hides only that child,
     * and setText(null) leaves the TextView empty.
     */
    public void updateAccordingToModel() {
        if (mTabItem == null) {
            this.setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);

        if (mTabItem.getTitle() == null) {
            vTitle.setVisibility(GONE);
        } else {
            vTitle.setVisibility(VISIBLE);
        }
        if (mTabItem.getIcon() == null) {
            vIcon.setVisibility(GONE);
        } else {
            vIcon.setVisibility(VISIBLE);
        }

        vTitle.setText(mTabItem.getTitle());
        vIcon.setImageBitmap(mTabItem.getIcon());

        updateViewAccordingToSelection();
    }

    /**
     * Selection is kept only in mIsSelected; super.setSelected is not called, so this leaves the
     * View's own selected state unchanged.
     */
    @Override
    public void setSelected(boolean selected) {
        mIsSelected = selected;
        updateViewAccordingToSelection();
    }

    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mSelectionListener != null && mTabItem != null) {
                mSelectionListener.onSelect(mTabItem.getId());
            }
        }
    };

    /**
     * vIcon is null if this runs before init has built the children, and then nothing is
     * recolored. setColorFilter(int) tints the icon with the chosen color.
     */
    private void updateViewAccordingToSelection() {
        if (vIcon == null) {
            return;
        }
        if (mIsSelected) {
            vTitle.setTextColor(mTintColor);
            vIcon.setColorFilter(mTintColor);
        } else {
            vTitle.setTextColor(mDefaultColor);
            vIcon.setColorFilter(mDefaultColor);
        }
    }
}
