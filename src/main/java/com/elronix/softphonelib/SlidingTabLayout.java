package com.elronix.softphonelib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The tab strip above the pager: one title per page from the adapter, the shown page marked, and
 * a tap on a title shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * The only child of this scroll view; each tab is a TextView added to it.
     */
    private final LinearLayout strip;
    private boolean distributeEvenly = false;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setFillViewport lets the strip stretch to the full width when the tabs are narrower than
        // the view, which evenly spread tabs need.
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new LinearLayout(context);
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * The pager must already have its adapter. Tabs are built only here, so setDistributeEvenly
     * must be called first, and a change in page count needs another setViewPager.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        strip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // 12dp converted to pixels; for example, 36 px at density 3.0.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied into a final local so that each click listener keeps its own page index.
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // false jumps straight to the page, without the scroll animation.
                    SlidingTabLayout.this.viewPager.setCurrentItem(page, false);
                }
            });
            // When evenly spread, width 0 with weight 1 splits the strip equally, so four tabs
            // each get a quarter; otherwise each tab is as wide as its title.
            LinearLayout.LayoutParams lp = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            strip.addView(tab, lp);
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mark(position);
            }
        });
        // Marks the starting page, since onPageSelected fires only on later changes.
        mark(viewPager.getCurrentItem());
    }

    private void mark(int position) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView tab = (TextView) strip.getChildAt(i);
            // The selected tab gets bold text at full opacity; the rest get normal text dimmed to
            // 0.7.
            tab.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
            tab.setAlpha(i == position ? 1f : 0.7f);
        }
    }
}
