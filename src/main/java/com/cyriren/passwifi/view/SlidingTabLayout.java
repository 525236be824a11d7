package com.cyriren.passwifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs for a ViewPager, one per page with the page's title, and a bar under the selected
 * one that follows the pager's scrolling. A tab tapped selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final TabStrip tabStrip;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // The strip is stretched to the scroll view's width when the tabs are narrower, which the
        // equal weights of distributeEvenly need.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Tabs are inflated from layoutResId and their title set on its TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    /**
     * Call this before setViewPager; it only affects tabs built afterwards.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * The listener hears the pager's page changes through this layout.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView tabTitleView;
            // A layout id of 0 means no custom layout was set, so a plain centred TextView is the
            // tab.
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                tabTitleView = (TextView) tabView.findViewById(tabViewTextViewId);
            } else {
                tabTitleView = new TextView(getContext());
                tabTitleView.setGravity(Gravity.CENTER);
                tabTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                // 16 dp in pixels. For example, density 2 gives 32 px on every side.
                int padding = (int) (16 * getResources().getDisplayMetrics().density);
                tabTitleView.setPadding(padding, padding, padding, padding);
                tabView = tabTitleView;
            }
            if (distributeEvenly) {
                // A tab inflated with tabStrip as its root gets LinearLayout params; a new
                // TextView has none, so new ones are made. Width 0 with weight 1 shares the
                // strip's width equally.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                if (lp == null) {
                    lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                }
                lp.width = 0;
                lp.weight = 1;
                tabView.setLayoutParams(lp);
            }
            tabTitleView.setText(adapter.getPageTitle(i));
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Only the pager's current page starts selected, so selector drawables mark it.
            tabView.setSelected(i == viewPager.getCurrentItem());
            tabStrip.addView(tabView);
        }
        // The bar is drawn under the current page before any scroll event arrives.
        tabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
    }

    private void scrollToTab(int tabIndex, float positionOffset) {
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // The target moves across the tab as the page is dragged. Example: a tab left of 300,
            // a width of 100 and an offset of 0.5 give 350. A view width of 600 then scrolls to
            // 150, keeping the tab a third in from the left. The max stops it scrolling before the
            // start.
            int targetScrollX = selectedChild.getLeft() + (int) (positionOffset * selectedChild.getWidth());
            scrollTo(Math.max(0, targetScrollX - getWidth() / 3), 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Called every frame of a drag, so the bar and the scroll position track the finger.
            tabStrip.onViewPagerPageChanged(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only the newly selected tab keeps its selected state; all others are cleared.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
            tabStrip.onViewPagerPageChanged(position, 0f);
            scrollToTab(position, 0f);
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * The tabs in a row, drawing the selection bar under them.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int indicatorThickness;
        private int[] indicatorColors = {0xFF33B5E5};
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this line the bar is never drawn.
            setWillNotDraw(false);
            // A 3 dp bar, e.g. 6 px at density 2.
            indicatorThickness = (int) (3 * getResources().getDisplayMetrics().density);
        }

        /**
         * position is the leftmost visible page, and positionOffset runs from 0 to 1 toward the
         * next page.
         */
        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View selectedTab = getChildAt(selectedPosition);
            if (selectedTab == null) {
                return;
            }
            float left = selectedTab.getLeft();
            float right = selectedTab.getRight();
            View nextTab = getChildAt(selectedPosition + 1);
            // The bar is interpolated between this tab and the next one. Example: lefts of 0 and
            // 100 at an offset of 0.25 give 25. On the last tab there is no next tab, so the bar
            // stays put.
            if (selectionOffset > 0f && nextTab != null) {
                left += selectionOffset * (nextTab.getLeft() - left);
                right += selectionOffset * (nextTab.getRight() - right);
            }
            // Colours cycle by page. With two colours, page 3 uses the second.
            paint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
            canvas.drawRect(left, getHeight() - indicatorThickness, right, getHeight(), paint);
        }
    }
}
