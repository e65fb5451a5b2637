/*
 * Shows a six-page swipeable tutorial in a ViewPager with a circle indicator, an animated
 * background and a close button that finishes the activity. The adapter inflates one layout per
 * pager position on demand. For right-to-left layouts, the is_rtl boolean resource mirrors both
 * the starting page and the position-to-step mapping, so the first step sits at the last position.
 * The count 6, the start index 5 and the mirror 5 - step must change together if pages are added.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.radar.germany.R;
import com.bridemex.radarbot.ui.ReliabilityBarView;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Activity responsible for showing the application tutorial to the user.
 * This class uses View Swiping, with the ViewPager.
 */
public class TutorialActivity extends BaseActivity {
    LinearLayout backLayout;
    ViewPager viewPager;
    PagerAdapter pagerAdapter;
    CirclePageIndicator indicator;
    /**
     * Set in onCreate before setupPager, which hands it to the adapter for its inflater.
     */
    Context context;


    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.tutorial);
        // Called after setContentView because it looks up the pager and indicator views.
        setupPager();
        backLayout = (LinearLayout)findViewById(R.id.backlayout);
        Animation myAnimation = AnimationUtils.loadAnimation(this, R.anim.tween);
        backLayout.startAnimation(myAnimation);

        //Close Button
        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void setupPager() {
        indicator = (CirclePageIndicator)findViewById(R.id.c_indicator);
        viewPager = (ViewPager) findViewById(R.id.c_content);
        pagerAdapter = new TutorialPagerAdapter(context);
        viewPager.setAdapter(pagerAdapter);
        // In RTL the pager opens on its last position, which inflateStep maps to step 0, the first
        // tutorial page.
        if (isRtl())
            viewPager.setCurrentItem(5);

        indicator.setViewPager(viewPager);
        indicator.setFillColor(0xFFA0A0A0);
        indicator.setPageColor(0xFF000000);
    }

    private boolean isRtl() {
	    return getResources().getBoolean(R.bool.is_rtl);
    }

    private class TutorialPagerAdapter extends PagerAdapter {
        private final Context context;

        public TutorialPagerAdapter(Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            return 6;
        }

        // Nothing to do here
        @Override
        public void finishUpdate(View container) {}

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the inflated layout itself, so the view and the object are
            // the same instance.
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // position is a pager index; inflateStep turns it into a step, mirrored in RTL.
            LinearLayout layout = inflateStep(position);
            ((ViewPager) container).addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((LinearLayout) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page whenever the adapter reports a data
            // change.
            return POSITION_NONE;
        }

        public LinearLayout inflateStep(int step) {
            LinearLayout layout = null;
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
	            // For example, in RTL position 5 becomes step 0 (tutorial_step1) and position 0
	            // becomes step 5 (tutorial_step6).
	            if (isRtl())
		            step = 5 - step;
	            switch (step) {
                    case 0:
                        layout = (LinearLayout)inflater.inflate(R.layout.tutorial_step1, null);
                        break;
                    case 1:
                        layout = (LinearLayout)inflater.inflate(R.layout.tutorial_step2, null);
                        break;
                    case 2:
                        layout = (LinearLayout)inflater.inflate(R.layout.tutorial_step3, null);
                        break;
                    case 3:
                    	layout = (LinearLayout)inflater.inflate(R.layout.tutorial_step4, null);

                    	ReliabilityBarView reliabilityBar = (ReliabilityBarView)layout.findViewById(R.id.reliabilityBarViewTutorial);
						// Only this step needs setup after inflation: its reliability bar is set
						// to level 4, with the second argument true.
						reliabilityBar.applyLevel(4, true);
                    	break;
                    case 4:
                    	layout = (LinearLayout)inflater.inflate(R.layout.tutorial_step5, null);
                        break;
                    case 5:
                    	layout = (LinearLayout)inflater.inflate(R.layout.tutorial_step6, null);
                        break;
                }
            }
            // null when no inflater service is returned or when step falls outside 0 to 5.
            return layout;
        }
    }
}
