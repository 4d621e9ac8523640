/*
 * Draws one row of the more list: an optional tinted icon in a fixed-width box on the left, a
 * title to its right, and a gray line along the bottom. init builds the child views once. setModel
 * stores a TabItem and a tint, then redraws through updateViewAccordingToModel, so it can be
 * called again to reuse the row. A click on the row reports the item's id to the OnSelectListener
 * given to setSelectionListener.
 */
package com.syvalia.glossyshell.tabactivity.more.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvalia.glossyshell.R;
import com.syvalia.glossyshell.tabactivity.view.tabitem.TabItem;
import com.syvalia.glossyshell.tabactivity.view.tabitem.TabItemView;

public class TabMoreItemView extends RelativeLayout
{
    private int mTintColor;

    private TabItem mTabItem;

    private TabItemView.OnSelectListener mSelectionListener;

    private RelativeLayout vIconContainer;

    private ImageView vIcon;

    private TextView vTitle;

    public TabMoreItemView(Context context)
    {
        this(context, null);
    }

    public TabMoreItemView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TabMoreItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public TabMoreItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private void init()
    {
        // Row height comes from a dimension resource; the separator pixel is added further down.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.gs_tab_more_list_item_height));


        this.setLayoutParams(layoutParams);

        vIconContainer = new RelativeLayout(getContext());
        // The id lets the title's RIGHT_OF rule point at this box, so it has to be set before that
        // rule is built.
        vIconContainer.setId(R.id.gs__more_tab_list_item_icon);
        RelativeLayout.LayoutParams iconContainerLPs = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.gs_tab_more_list_item_icon_container_size),
                                                                                       ViewGroup.LayoutParams.MATCH_PARENT);
        iconContainerLPs.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        vIconContainer.setLayoutParams(iconContainerLPs);

        vIcon = new ImageView(getContext());
        RelativeLayout.LayoutParams imageViewLPs = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                                   RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageViewLPs.addRule(RelativeLayout.CENTER_IN_PARENT);
        vIcon.setLayoutParams(imageViewLPs);
        vIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        vIconContainer.addView(vIcon);

        this.addView(vIconContainer);


        vTitle = new TextView(getContext());
        RelativeLayout.LayoutParams titleLPs = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                               RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleLPs.addRule(RelativeLayout.CENTER_VERTICAL);
        titleLPs.addRule(RelativeLayout.RIGHT_OF, vIconContainer.getId());
        titleLPs.leftMargin = (int)getResources().getDimension(R.dimen.gs__widget_horizontal_margin);
        titleLPs.rightMargin = (int)getResources().getDimension(R.dimen.gs__horizontal_margin);
        vTitle.setLayoutParams(titleLPs);
        // Black is only the starting color; updateViewAccordingToModel later reads it back as the
        // unpressed color.
        int textColor = getResources().getColor(R.color.gs_text_color_black);
        vTitle.setTextColor(textColor);
        vTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.gs__text_size_large));
        this.addView(vTitle);

        ImageView vSeparator = new ImageView(getContext());
        // Height 1 is in raw pixels, not dp.
        RelativeLayout.LayoutParams separatorLPs = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        separatorLPs.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        vSeparator.setLayoutParams(separatorLPs);
        vSeparator.setBackgroundColor(getResources().getColor(R.color.gs_color_gray));
        // Add 1 pixel for the separator line
        if (getLayoutParams() != null)
        {
            // getLayoutParams() returns the object set at the top of init, so this branch runs and
            // the row ends up as the resource height plus 1 pixel.
            getLayoutParams().height += 1;
        }
        this.addView(vSeparator);

        // mOnClickListener is a field initializer, which Java runs after super() returns and
        // before init, so it is already set when registered here.
        this.setOnClickListener(mOnClickListener);
    }

    public void setSelectionListener(TabItemView.OnSelectListener listener)
    {
        mSelectionListener = listener;
    }

    public void setModel(TabItem tabItem, int tintColor)
    {
        mTabItem = tabItem;
        mTintColor = tintColor;

        updateViewAccordingToModel();
    }

    private void updateViewAccordingToModel()
    {
        // Nothing is drawn until setModel supplies an item; until then the views keep their init
        // state.
        if (mTabItem == null)
        {
            return;
        }

        if (vIcon == null || vTitle == null)
        {
            return;
        }

        if (mTabItem.getIcon() != null)
        {
            if (vIconContainer != null)
            {
                vIconContainer.setVisibility(VISIBLE);
            }
            vIcon.setVisibility(VISIBLE);

            vIcon.setImageBitmap(mTabItem.getIcon());
            // The tint is laid over the bitmap as a color filter, so the icon shows in the tint
            // color.
            vIcon.setColorFilter(mTintColor);

            RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams)vTitle.getLayoutParams();
            // With an icon the title sits after the box with the widget margin; without one the
            // box is hidden and the title takes the page margin instead.
            lps.leftMargin = (int)getResources().getDimension(R.dimen.gs__widget_horizontal_margin);
            vTitle.setLayoutParams(lps);
        }
        else
        {
            if (vIconContainer != null)
            {
                vIconContainer.setVisibility(GONE);
            }
            vIcon.setVisibility(GONE);

            RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams)vTitle.getLayoutParams();
            lps.leftMargin = (int)getResources().getDimension(R.dimen.gs__horizontal_margin);
            vTitle.setLayoutParams(lps);
        }

        if (mTabItem.getTitle() == null)
        {
            vTitle.setVisibility(View.GONE);
        }
        else
        {
            vTitle.setVisibility(View.VISIBLE);
            vTitle.setText(mTabItem.getTitle());
        }

        // getCurrentTextColor is read before the new list is set, so the unpressed color is
        // whatever the title showed before (the black from init on the first call), while the
        // pressed state shows the tint.
        vTitle.setTextColor(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        mTintColor,
                        vTitle.getCurrentTextColor()
                }
        ));
    }

    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // The id is read from the current item at click time, so a row reused through setModel
            // reports its newest item.
            if (mSelectionListener != null && mTabItem != null)
            {
                mSelectionListener.onSelect(mTabItem.getId());
            }
        }
    };
}
