/*
 * Tests two small parts. CustomViewPager refuses touch and key input, so its pages change only
 * from code. TestFragment forwards button presses to a host that implements its listener and fails
 * to attach to a host that does not.
 */
package com.alneno.client

import android.net.Uri
import android.os.SystemClock
import android.support.v4.app.FragmentActivity
import android.view.KeyEvent
import android.view.MotionEvent
import com.alneno.client.fragment.TestFragment
import com.alneno.client.widget.CustomViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Host that records every URI the fragment reports, in order.
 */
class ListeningHost : FragmentActivity(), TestFragment.OnFragmentInteractionListener {
    val uris = mutableListOf<Uri>()
    override fun onFragmentInteraction(uri: Uri) {
        uris.add(uri)
    }
}

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    @Test
    fun customViewPagerIgnoresTouchAndKeys() {
        val pager = CustomViewPager(RuntimeEnvironment.getApplication())
        val now = SystemClock.uptimeMillis()
        // One ACTION_DOWN at (10, 10) is enough: both handlers returning false means the pager
        // neither consumes nor intercepts the gesture.
        val down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        assertFalse(pager.onTouchEvent(down))
        assertFalse(pager.onInterceptTouchEvent(down))
        // A DPAD_RIGHT key press would normally turn the page through executeKeyEvent.
        assertFalse(pager.executeKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)))
    }

    @Test
    fun testFragmentForwardsPressesToItsHostAndRefusesAHostWithoutTheListener() {
        val host = Robolectric.buildActivity(ListeningHost::class.java).setup().get()
        val fragment = TestFragment.newInstance("a", "b")
        // commitNow attaches the fragment synchronously, so the host listener is in place before
        // onButtonPressed.
        host.supportFragmentManager.beginTransaction().add(fragment, "test").commitNow()
        fragment.onButtonPressed(Uri.parse("app://pressed"))
        assertEquals(listOf(Uri.parse("app://pressed")), host.uris)

        val other = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // A plain FragmentActivity lacks the listener, so attaching the fragment throws.
        assertThrows(RuntimeException::class.java) {
            other.supportFragmentManager.beginTransaction().add(TestFragment(), "test").commitNow()
        }
    }
}
