/*
 * Checks that MainActivity restores a saved login from shared preferences, registers itself with
 * UserManager and builds its two-page pager. It also checks that the bottom navigation switches
 * pages while stopping and restarting location on the map. The file also holds TOKEN_JSON, the
 * token fixture shared by the tests in this package.
 */
package com.alneno.client

import android.content.Context
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.FragmentPagerAdapter
import com.alneno.client.common.Constants
import com.alneno.client.fragment.BrowserFragment
import com.alneno.client.fragment.MapContainerFragment
import com.alneno.client.fragment.MapFragment
import com.alneno.client.manager.UserManager
import com.alneno.client.widget.CustomViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Id token-1, user 张三, bind_mobile true. BeansTest compares toJSON output to this exact string, so
 * its key order has to match what UserToken writes.
 */
const val TOKEN_JSON = """{"id":"token-1","expiration":7200,"user":{"id":1,"name":"张三","mobile":"13800000000","avatar":"","bind_mobile":true}}"""

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun restoresLoginAndSwitchesBetweenMapAndProfilePages() {
        // commit() writes synchronously, so the token is stored in the "default" file before the
        // activity is created and loads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE)
            .edit().putString("token", TOKEN_JSON).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertSame(main, UserManager.activity)
        assertEquals("token-1", UserManager.token?.id)

        val pager = main.findViewById<CustomViewPager>(R.id.viewPager)
        val adapter = pager.adapter as FragmentPagerAdapter
        val container = adapter.getItem(0) as MapContainerFragment
        // Page 1 is the BrowserFragment pointed at the profile page.
        assertEquals(Constants.Url.PAGE_PROFILE, (adapter.getItem(1) as BrowserFragment).url)
        // The MapFragment sits in the container's child fragment manager, not the activity's.
        val map = container.childFragmentManager.findFragmentById(R.id.fragmentMap) as MapFragment

        val navigation = main.findViewById<BottomNavigationView>(R.id.navigation)
        // Setting selectedItemId fires the navigation listener just as a tap would.
        navigation.selectedItemId = R.id.navigation_profile
        assertEquals(1, pager.currentItem)
        // Leaving the map page stops locating, and coming back restarts it.
        assertFalse(map.field<Boolean>("isLocating"))
        navigation.selectedItemId = R.id.navigation_map
        assertEquals(0, pager.currentItem)
        assertTrue(map.field<Boolean>("isLocating"))
    }
}
