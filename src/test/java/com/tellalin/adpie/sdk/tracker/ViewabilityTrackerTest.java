/*
 * Robolectric tests for ViewabilityTracker, which takes an ad view and a callback, and optionally
 * a minimum visible fraction and a duration. showAd places a 100 by 100 view in a focused
 * activity. showPart slides the view past the right edge so only part of it stays on screen, and
 * idle advances the paused main looper by simulated milliseconds. The tests expect one callback
 * after one second of continuous visibility by default, none below the default area threshold, a
 * countdown that restarts when a check fails, and none once the tracker is cancelled or the view
 * is detached.
 */
package com.tellalin.adpie.sdk.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ViewabilityTrackerTest {

    private final AtomicInteger impressions = new AtomicInteger();
    private FrameLayout root;
    private View ad;

    @Before
    public void showAd() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        controller.windowFocusChanged(true);
        ad = new View(activity);
        root.addView(ad, new FrameLayout.LayoutParams(100, 100));
    }

    /** Moves the ad so that only the given part of it is on screen. */
    private void showPart(double part) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ad.getLayoutParams();
        // Example: part 0.4 puts the left edge at root width minus 40, which leaves 40 of 100
        // pixels, or 40 percent, inside the root.
        params.leftMargin = root.getWidth() - (int) Math.round(100 * part);
        ad.setLayoutParams(params);
        idle(0);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void visibleAdCountsOneImpressionAfterDuration() {
        ViewabilityTracker tracker = new ViewabilityTracker(ad, impressions::incrementAndGet);
        // Idling with zero delay runs pending layout and focus work, so the tracker's first check
        // sees a focused, laid-out view.
        idle(0);
        assertTrue(ad.hasWindowFocus());

        // With the default duration the callback must not fire at 999 ms but must fire at 1000 ms,
        // after which the tracker reports itself inactive.
        idle(999);
        assertEquals(0, impressions.get());
        idle(1);
        assertEquals(1, impressions.get());
        assertFalse(tracker.isActive());

        // A later layout pass does not count a second impression once the first has fired.
        ad.requestLayout();
        idle(2000);
        assertEquals(1, impressions.get());
    }

    @Test
    public void areaBelowThresholdCountsNothing() {
        idle(0);
        ViewabilityTracker tracker = new ViewabilityTracker(ad, impressions::incrementAndGet);
        // At 40 percent visible the view stays below the default threshold, so two seconds pass
        // with no impression and the tracker stays active.
        showPart(0.4);
        idle(2000);
        assertEquals(0, impressions.get());
        assertTrue(tracker.isActive());

        // A second tracker on the same view, with fraction 0.3 and 200 ms, accepts that 40 percent
        // view; the relayout triggers its check.
        new ViewabilityTracker(ad, 0.3, 200L, impressions::incrementAndGet);
        ad.requestLayout();
        idle(200);
        assertEquals(1, impressions.get());
    }

    @Test
    public void failingCheckStopsCountdownAndNextPassRestartsIt() {
        new ViewabilityTracker(ad, impressions::incrementAndGet);
        idle(600);
        // Making the view transparent at 600 ms fails the check, and the following second yields
        // nothing, so the countdown stopped rather than finishing at 1000 ms.
        ad.setAlpha(0f);
        ad.requestLayout();
        idle(1000);
        assertEquals(0, impressions.get());

        ad.setAlpha(1f);
        ad.requestLayout();
        // Restoring alpha restarts the full duration: nothing fires after 999 ms, and one
        // impression fires at 1000 ms.
        idle(999);
        assertEquals(0, impressions.get());
        idle(1);
        assertEquals(1, impressions.get());
    }

    @Test
    public void detachAndCancelReleaseTracker() {
        ViewabilityTracker cancelled = new ViewabilityTracker(ad, impressions::incrementAndGet);
        idle(500);
        cancelled.cancel();
        assertFalse(cancelled.isActive());
        idle(1000);
        assertEquals(0, impressions.get());
        // The view stays alive, but must no longer hold the released tracker.
        WeakReference<ViewabilityTracker> released = new WeakReference<>(cancelled);
        cancelled = null;
        // Repeated GC runs let the weak reference clear once nothing reachable from the view still
        // points at the tracker.
        for (int i = 0; i < 20 && released.get() != null; i++) {
            System.gc();
        }
        assertNull(released.get());

        ViewabilityTracker detached = new ViewabilityTracker(ad, impressions::incrementAndGet);
        ad.requestLayout();
        idle(500);
        // Removing the view from its parent detaches it, which the test expects to deactivate the
        // tracker and drop the pending countdown.
        root.removeView(ad);
        assertFalse(detached.isActive());
        idle(1000);
        assertEquals(0, impressions.get());
    }
}
