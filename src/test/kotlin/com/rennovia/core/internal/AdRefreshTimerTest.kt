/*
 * Tests AdRefreshTimer over a view inside a real Activity. The timer fires its callback on the
 * main thread, but only while the process is in the foreground and the view is visible and at
 * least half shown. pause and stop halt it. Lifecycle events are pushed through
 * ProcessLifecycleOwner's registry, and the main looper is idled afterwards.
 */
package com.rennovia.core.internal

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.rennovia.core.testing.awaitMain
import com.rennovia.core.testing.onMainThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdRefreshTimerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val container = FrameLayout(activity)
    private val adView = View(activity)
    private var triggers = 0
    /**
     * The flag starts true and stays false once any trigger runs off the main thread.
     */
    private var triggeredOnMain = true
    /**
     * The timer watches adView for slot "top". Its callback counts the triggers and records the
     * thread each one ran on.
     */
    private val timer = AdRefreshTimer(1, { adView }, activity, "top") {
        triggeredOnMain = triggeredOnMain && onMainThread()
        triggers++
    }

    @Before
    fun showTheAdInTheForeground() {
        // adView is 100 px tall inside the container, so the container's height decides how much
        // of it shows.
        container.addView(adView, FrameLayout.LayoutParams(320, 100))
        activity.setContentView(container, FrameLayout.LayoutParams(320, 100))
        moveProcessTo(Lifecycle.Event.ON_START)
    }

    /**
     * The process lifecycle is cast to its registry so the test can drive it. idle runs the posted
     * main tasks so observers see the event before the test goes on.
     */
    private fun moveProcessTo(event: Lifecycle.Event) {
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(event)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Waits until the first new trigger or the deadline, whichever comes first, and returns the
     * count gained. It stops on the first new trigger, so the result is 0 when none came.
     */
    private fun triggersWithin(ms: Long): Int {
        val before = triggers
        val end = System.currentTimeMillis() + ms
        awaitMain { System.currentTimeMillis() >= end || triggers > before }
        return triggers - before
    }

    @Test
    fun triggersOnTheMainThreadEveryIntervalUnlessPausedOrStopped() {
        timer.start()
        assertEquals(1, triggersWithin(3_000))
        assertTrue(triggeredOnMain)

        timer.pause()
        triggersWithin(300) // a check already posted may still land
        assertEquals(0, triggersWithin(1_500))
        timer.resume()
        assertEquals(1, triggersWithin(3_000))

        timer.stop()
        triggersWithin(300)
        assertEquals(0, triggersWithin(1_500))
    }

    @Test
    fun noTriggerInTheBackgroundOrWhileTheViewIsHiddenOrLessThanHalfVisible() {
        timer.start()
        moveProcessTo(Lifecycle.Event.ON_STOP)
        assertEquals(0, triggersWithin(1_500))
        moveProcessTo(Lifecycle.Event.ON_START)

        adView.visibility = View.INVISIBLE
        assertEquals(0, triggersWithin(1_500))
        adView.visibility = View.VISIBLE

        // A 40 px container shows 40 of the view's 100 px, which is under half, so the timer does
        // not trigger.
        container.layoutParams = container.layoutParams.apply { height = 40 }
        assertEquals(0, triggersWithin(1_500))
        // At 50 px, exactly half the view shows, which is enough to trigger.
        container.layoutParams = container.layoutParams.apply { height = 50 }
        assertEquals(1, triggersWithin(3_000))
        timer.stop()
    }
}
