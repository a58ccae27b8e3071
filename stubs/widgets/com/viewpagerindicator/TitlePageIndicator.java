/*
 * Stand-in for the ViewPagerIndicator library's TitlePageIndicator, which cannot be
 * had in the form this app calls: a plain horizontal strip holding one TextView per
 * page of a ViewPager whose adapter implements TitleProvider. Tapping a title selects
 * its page; the current page's title is shown bold and in the selected state.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvarix.vsetv.android.TitleProvider;

public class TitlePageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
    private ViewPager pager;

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Attaches to the pager, shows its titles and follows its page changes. */
    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        pager.setOnPageChangeListener(this);
        showTitles();
    }

    /** Selects the given page. */
    public void setCurrentItem(int item) {
        pager.setCurrentItem(item);
        markCurrent(pager.getCurrentItem());
    }

    /** Shows one title per page of the pager's adapter. */
    private void showTitles() {
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A pager with no adapter gives an empty strip in this stub, unlike ViewPagerIndicator,
        // whose setViewPager throws IllegalStateException.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView title = new TextView(getContext());
            title.setText(((TitleProvider) adapter).getTitle(i));
            title.setGravity(Gravity.CENTER);
            title.setPadding(12, 8, 12, 8);
            title.setClickable(true);
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(position);
                }
            });
            addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        if (count > 0) {
            markCurrent(pager.getCurrentItem());
        }
    }

    private void markCurrent(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView title = (TextView) getChildAt(i);
            boolean selected = i == position;
            title.setSelected(selected);
            title.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        markCurrent(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
