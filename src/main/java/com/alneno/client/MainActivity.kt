/*
 * Hosts the app's two pages in a view pager: the map container at index 0 and a BrowserFragment
 * for the profile page at index 1. The bottom navigation switches between them. onCreate resets
 * the logger, gives UserManager this activity before loading it, wires up the pager and
 * navigation, and checks for updates last.
 */
package com.alneno.client

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.app.AppCompatActivity

import com.alneno.client.common.Constants
import com.alneno.client.fragment.BrowserFragment
import com.alneno.client.fragment.MapContainerFragment
import com.alneno.client.manager.UpdateManager
import com.alneno.client.manager.UserManager
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.activity_main.*

// 主界面：地图页和个人页，由底部导航切换
class MainActivity : AppCompatActivity() {
    // Both fragments are built once with the activity, so the adapter and the navigation listener
    // act on the same instances.
    private val mapContainerFragment = MapContainerFragment()
    private val profileFragment = BrowserFragment().apply { url = Constants.Url.PAGE_PROFILE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clearing first keeps a recreated activity from adding a second adapter to the shared
        // Logger, which would print every line twice.
        Logger.clearLogAdapters()
        Logger.addLogAdapter(AndroidLogAdapter())
        setContentView(R.layout.activity_main)

        UserManager.activity = this
        UserManager.load()

        val pages = listOf<Fragment>(mapContainerFragment, profileFragment)
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int) = pages[position]
            override fun getCount() = pages.size
        }
        navigation.setOnNavigationItemSelectedListener { item ->
            if (item.itemId == R.id.navigation_map) {
                viewPager.currentItem = 0
                mapContainerFragment.resumeLocating()
            } else {
                viewPager.currentItem = 1
                mapContainerFragment.pauseLocating()
            }
            // Returning true lets the navigation view mark the tapped item as selected.
            true
        }

        UpdateManager.checkUpdate(this)
    }
}
