package com.sydabex.common.components.carouselview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * An auto-sliding pager: a ViewPager whose pages come from a ViewListener, moved to the next page
 * (and from the last back to the first) every few seconds while the carousel plays. A swipe
 * restarts the wait before the next slide.
 */
public class CarouselView extends FrameLayout {

    private static final long SLIDE_INTERVAL_MS = 4000;

    /**
     * Gives the page view shown at a position.
     */
    public interface ViewListener {
        View setViewForPosition(int position);
    }

    private final ViewPager mViewPager;
    private ViewListener mViewListener;
    private int mPageCount = 0;
    private boolean mPlaying = false;

    private final Runnable mSlide = new Runnable() {
        @Override
        public void run() {
            if (mPageCount > 1) {
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mPageCount, true);
            }
            scheduleSlide();
        }
    };

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mViewPager = new ViewPager(context);
        mViewPager.setId(View.generateViewId());
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // A page the user dragged stays its full interval.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    scheduleSlide();
                }
            }
        });
    }

    public void setViewListener(ViewListener viewListener) {
        mViewListener = viewListener;
    }

    /**
     * Builds the pages (through the view listener, which must be set first) and starts sliding.
     */
    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
        mViewPager.setAdapter(new CarouselAdapter());
        playCarousel();
    }

    public int getCurrentItem() {
        return mViewPager.getCurrentItem();
    }

    public void pauseCarousel() {
        mPlaying = false;
        removeCallbacks(mSlide);
    }

    public void playCarousel() {
        mPlaying = true;
        scheduleSlide();
    }

    /**
     * Stops sliding and lets go of the pages and the view listener.
     */
    public void cleanUp() {
        pauseCarousel();
        mViewPager.setAdapter(null);
        mViewListener = null;
        mPageCount = 0;
    }

    private void scheduleSlide() {
        removeCallbacks(mSlide);
        if (mPlaying) {
            postDelayed(mSlide, SLIDE_INTERVAL_MS);
        }
    }

    /**
     * Touches given to the carousel (also from another view that forwards them) swipe its pages.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mViewPager.onTouchEvent(event);
    }

    private class CarouselAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPageCount;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page = mViewListener != null ? mViewListener.setViewForPosition(position) : null;
            if (page == null) {
                // The listener had no page: an empty one keeps the pager's positions right.
                page = new View(getContext());
            }
            if (page.getParent() instanceof ViewGroup) {
                ((ViewGroup) page.getParent()).removeView(page);
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
