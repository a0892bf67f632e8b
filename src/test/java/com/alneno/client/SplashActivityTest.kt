/*
 * Robolectric test of the splash screen's permission request and its delayed start of the main
 * screen. On the first launch, it checks that only fine location is asked for, feeds back a denial
 * by hand, and expects MainActivity after exactly 2000 ms. A second launch, with the rationale
 * flag set, must ask nothing and move on after 1000 ms.
 */
package com.alneno.client

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private fun launch() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /**
     * Idles the main looper to 100 ms short of millis and checks nothing was started, then 100 ms
     * more and expects MainActivity; for millis 2000 that is no start at 1900 ms and a start at
     * 2000 ms.
     */
    private fun opensMainAfter(splash: SplashActivity, millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis - 100))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun asksOnceForLocationAndOpensMainAfter2000msFirstAnd1000msLaterEvenWhenDenied() {
        val first = launch()
        val asked = shadowOf(first).lastRequestedPermission
        assertEquals(ACCESS_FINE_LOCATION, asked.requestedPermissions.single())
        shadowOf(first).nextStartedActivity // the system's permission screen
        first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        opensMainAfter(first, 2000)

        // denied before: the system asks for a rationale, and the splash goes on without asking again
        shadowOf(first.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        val later = launch()
        assertNull(shadowOf(later).lastRequestedPermission)
        opensMainAfter(later, 1000)
    }
}
