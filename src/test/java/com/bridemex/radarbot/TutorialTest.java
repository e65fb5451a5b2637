/*
 * Builds TutorialActivity and steps through its ViewPager by tapping the right edge of the
 * CirclePageIndicator, checking after each tap which page is current and the text laid out on it,
 * and then closes the activity with its close button.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.radar.germany.R;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The tutorial pager: six steps, the indicator that moves through them, and close.
 */
public class TutorialTest extends AppTest {

    @Test
    public void pagesThroughTheSixStepsByTheIndicatorAndCloses() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.c_content);
        CirclePageIndicator indicator = tutorial.findViewById(R.id.c_indicator);
        // Six pages, one for each tutorial step string.
        assertEquals(6, pager.getAdapter().getCount());
        // An opaque grey fill for the current page's dot.
        assertEquals(0xFFA0A0A0, indicator.getFillColor());

        int[] steps = {R.string.tutorial_step1, R.string.tutorial_step2, R.string.tutorial_step3,
                R.string.tutorial_step4, R.string.tutorial_step5, R.string.tutorial_step6};
        for (int page = 0; page < 6; page++) {
            // The page must match the loop index before each tap, so a tap that moves two pages or
            // none fails here.
            assertEquals(page, pager.getCurrentItem());
            assertEquals(tutorial.getString(steps[page]), shownText(pager));
            // A tap on the indicator's right side moves to the next page.
            tap(indicator, indicator.getWidth() - 1);
            // Let the page scroll settle, as the frames drawn over the next second would.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // computeScroll applies the pager's scroller position; it is called after the idle so
            // the pager rests on its new page before the next check.
            pager.computeScroll();
            pager.computeScroll();
        }
        // The sixth tap, made on the last page, leaves it there.
        assertEquals(5, pager.getCurrentItem());

        tutorial.findViewById(R.id.closeButton).performClick();
        assertTrue(tutorial.isFinishing());
    }

    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same instant and at y = 1, a tap the indicator reads by its x
        // position.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        // Idles so that any work posted by the tap runs before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the pager's current page, the one laid out at its offset. */
    private static String shownText(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(i);
            // Pages are laid out side by side at index × pager width, so the child whose left edge
            // equals current × width is the one on screen; its first TextView holds the step text.
            if (page.getLeft() == pager.getCurrentItem() * pager.getWidth())
                for (int j = 0; j < page.getChildCount(); j++)
                    if (page.getChildAt(j) instanceof TextView)
                        return ((TextView) page.getChildAt(j)).getText().toString();
        }
        // Null when no child sits at the current offset.
        return null;
    }
}
