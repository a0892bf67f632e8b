/*
 * Robolectric tests of the map page. showMap builds MainActivity, finds the MapContainerFragment
 * and its nested MapFragment, and waits until the pile groups arrive from the server. The helpers
 * read the drawn markers out of AMap and call the listeners MapFragment registered to simulate
 * location updates, marker taps and map taps. The tests then read the info panel's views.
 */
package com.alneno.client

import android.content.pm.PackageInfo
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.alneno.client.bean.PileGroup
import com.alneno.client.fragment.MapContainerFragment
import com.alneno.client.fragment.MapFragment
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MyLocationStyle
import com.autonavi.amap.mapcore.interfaces.IMarker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MapTest {
    private lateinit var container: MapContainerFragment
    private lateinit var map: MapFragment

    @Before
    fun showMap() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The pager adapter has added the container to the activity's fragment manager, so it is
        // found there by type.
        container = main.supportFragmentManager.fragments.first { it is MapContainerFragment } as MapContainerFragment
        map = container.childFragmentManager.findFragmentById(R.id.fragmentMap) as MapFragment
        // pileGroups stays null until the server's answer is parsed, so each test starts with
        // markers present.
        await { map.field<List<PileGroup>?>("pileGroups") != null }
    }

    // AMap lists only the markers on screen, and with no GL its screen has no size: read the markers
    // that its overlay view (field b of the map's delegate) holds
    private fun markers() = map.field<AMap>("amap").field<Any>("a").field<Any>("b").field<List<*>>("f")
        .filterIsInstance<IMarker>().map { Marker(it) }.filter { it.title != null } // not the my-location marker

    // AMap's callbacks, called through the listeners that MapFragment registers
    private fun locateMetresSouthOf(marker: Marker, metres: Int) {
        val location = Location("gps")
        // metres / 6,371,000 is the arc in radians, which toDegrees turns into a latitude offset:
        // 500 m gives about 0.0045°, subtracted to move south.
        location.latitude = marker.position.latitude - Math.toDegrees(metres / 6371000.0)
        location.longitude = marker.position.longitude
        // Calls the registered listener directly, bypassing AMap's own locating.
        map.field<AMap.OnMyLocationChangeListener>("onMyLocationChangeListener").onMyLocationChange(location)
    }

    private fun tap(marker: Marker) = map.field<AMap.OnMarkerClickListener>("onMarkerClickListener").onMarkerClick(marker)

    private fun text(id: Int) = container.view!!.findViewById<TextView>(id).text.toString()

    private fun visibility(id: Int) = container.view!!.findViewById<View>(id).visibility

    @Test
    fun putsOneMarkerPerPileGroupFromTheServerAndReportsLocation() {
        val groups = map.field<List<PileGroup>>("pileGroups")
        // Groups keep the server's order, with ids 1 then 2.
        assertEquals(listOf("1", "2"), groups.map { it.id })
        // Each marker's title is its group's id, and its position is that group's location
        // converted with toAMap.
        assertEquals(groups.map { it.id to it.location.toAMap() }, markers().map { it.title to it.position })

        // a failed locate comes as (0, 0) with an error code: no location is known from it
        val failed = Location("gps")
        failed.extras = Bundle().apply { putInt(MyLocationStyle.ERROR_CODE, 4) }
        map.field<AMap.OnMyLocationChangeListener>("onMyLocationChangeListener").onMyLocationChange(failed)
        // The failed locate leaves lastKnownLocation null.
        assertNull(container.lastKnownLocation)
        locateMetresSouthOf(markers()[0], 500)
        // Moving due south keeps the longitude, and it is compared within 1e-9 degrees.
        assertEquals(markers()[0].position.longitude, container.lastKnownLocation!!.longitude, 1e-9)
    }

    @Test
    fun tappingAMarkerFillsTheInfoPanelAndTappingTheMapHidesIt() {
        val marker = markers().first { it.title == "1" }
        locateMetresSouthOf(marker, 1000)
        tap(marker)
        assertEquals("南池子充电站", text(R.id.tvName))
        assertEquals("北京市东城区南池子大街12号", text(R.id.tvAddress))
        assertEquals("收费方式：首充1.0元/60分钟，续充0.5元/30分钟", text(R.id.tvFee))
        // The available and total socket counts of group 1 are 2 and 3, as in BeansTest.
        assertEquals("可用插座：2 / 3", text(R.id.tvAvailableSocket))
        // Exactly 1000 m is still shown in metres.
        assertEquals("距离 1000 米", text(R.id.tvDistance))
        assertEquals(View.VISIBLE, visibility(R.id.layoutCommunityInfo))
        assertEquals(View.VISIBLE, visibility(R.id.floatingNavigationButton))

        // no AMap app on this device
        container.view!!.findViewById<View>(R.id.floatingNavigationButton).performClick()
        // With no AMap app installed, the navigation button shows a hint instead of starting a
        // route.
        assertEquals("请安装高德地图", ShadowToast.getTextOfLatestToast())

        map.field<AMap.OnMapClickListener>("onMapClickListener").onMapClick(LatLng(39.0, 116.0))
        // Tapping anywhere on the map hides the info panel and the navigation button together.
        assertEquals(View.GONE, visibility(R.id.layoutCommunityInfo))
        assertEquals(View.GONE, visibility(R.id.floatingNavigationButton))
    }

    @Test
    fun distanceIsBlankWithoutALocationAndInKilometresPast1000Metres() {
        val marker = markers().first { it.title == "2" }
        tap(marker)
        // With no location known, the distance line is blank.
        assertEquals("", text(R.id.tvDistance))
        assertEquals("可用插座：1 / 2", text(R.id.tvAvailableSocket))
        // with no location known the tapped marker is still the destination of the AMap route
        shadowOf(container.activity!!.packageManager).installPackage(PackageInfo().apply { packageName = "com.autonavi.minimap" })
        container.view!!.findViewById<View>(R.id.floatingNavigationButton).performClick()
        val route = shadowOf(container.activity).nextStartedActivity.data!!
        assertEquals(marker.position.latitude, route.getQueryParameter("dlat")!!.toDouble(), 1e-9)

        locateMetresSouthOf(marker, 2345)
        tap(marker)
        // 2345 m is past 1000, so it is shown as kilometres with one decimal: 2.345 becomes 2.3.
        assertEquals("距离 2.3 公里", text(R.id.tvDistance))
    }
}
