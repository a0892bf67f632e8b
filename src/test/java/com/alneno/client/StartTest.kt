package com.alneno.client

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashOpensMainActivityAfterItsDelay() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(splash).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        splash.onRequestPermissionsResult(101, arrayOf(), intArrayOf())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println(main.window.decorView)
    }
}
