/*
 * Runs a paged intro. onCreate builds the pager, indicator and buttons; a subclass then adds
 * slides with addSlide and implements onDonePressed to leave. The activity owns the slide views in
 * a list that the adapter serves, so adding a slide rebuilds the dots and rechecks which buttons
 * show. Turning a page keeps the dots and buttons in step through the page-change listener.
 */
package com.norrilia.android.appintro;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrilia.android.activities.BaseActivity;
import com.norrilia.android.base.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An intro screen: slides of a title and a text in a pager that cross-fades
 * (FadePageTransformer), a dot indicator, and skip, next and done buttons. Skip, done and Back
 * all end the intro through onDonePressed.
 */
public abstract class AppIntro extends BaseActivity {

    /**
     * Inflated slide views in page order; the adapter hands these same instances to the pager
     * instead of creating new ones.
     */
    private final List<View> slides = new ArrayList<View>();
    private ViewPager pager;
    private IndicatorController indicator;
    private View skipButton;
    private View nextButton;
    private View doneButton;

    /**
     * Called when the user leaves the intro.
     */
    protected abstract void onDonePressed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour);

        pager = (ViewPager) findViewById(R.id.tourPager);
        pager.setAdapter(new SlidesAdapter());
        pager.setPageTransformer(true, new FadePageTransformer());

        // The indicator's view is created here, so initialize and selectPosition can only be used
        // once onCreate has run.
        indicator = new DotIndicatorController();
        ((ViewGroup) findViewById(R.id.tourIndicator)).addView(indicator.newInstance(this));

        skipButton = findViewById(R.id.tourSkip);
        nextButton = findViewById(R.id.tourNext);
        doneButton = findViewById(R.id.tourDone);
        View.OnClickListener leave = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDonePressed();
            }
        };
        skipButton.setOnClickListener(leave);
        doneButton.setOnClickListener(leave);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.selectPosition(position);
                updateButtons(position);
            }
        });
    }

    /**
     * Needs onCreate to have run first, since it uses the pager and the indicator. Title and text
     * are string resource ids.
     */
    protected void addSlide(int title, int text) {
        View slide = getLayoutInflater().inflate(R.layout.tour_slide, pager, false);
        ((TextView) slide.findViewById(R.id.tourSlideTitle)).setText(title);
        ((TextView) slide.findViewById(R.id.tourSlideText)).setText(text);
        slides.add(slide);
        pager.getAdapter().notifyDataSetChanged();

        // initialize rebuilds every dot and selects the first one, so the current page has to be
        // selected again right after.
        indicator.initialize(slides.size());
        indicator.selectPosition(pager.getCurrentItem());
        updateButtons(pager.getCurrentItem());
    }

    @Override
    public void onBackPressed() {
        onDonePressed();
    }

    private void updateButtons(int position) {
        // With no slides this tests position >= -1, so the last-page buttons show; with 3 slides,
        // position 2 counts as the last page.
        boolean last = position >= slides.size() - 1;
        skipButton.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
    }

    class SlidesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Adds the stored slide view itself, so a slide is never inflated twice; destroyItem only
         * detaches the view, and it stays in the list.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View slide = slides.get(position);
            container.addView(slide);
            return slide;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
