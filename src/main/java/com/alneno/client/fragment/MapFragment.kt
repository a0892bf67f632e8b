/*
 * Owns an AMap map view, shows the user's location on it, places one marker per charging group
 * loaded from the server, and reports map events to a parent through MapFragmentListener. The
 * MapView is built and configured in onCreate, before any view exists, and onCreateView hands back
 * that same instance, while lifecycle calls are forwarded to it. Markers carry the group id as
 * their title, which the marker click handler uses to find the PileGroup again in the list kept
 * from the last successful load. pauseLocating and resumeLocating switch location display off and
 * on, and isLocating guards both so repeated calls change nothing.
 */
package com.alneno.client.fragment

import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.alneno.client.R
import com.alneno.client.bean.PileGroup
import com.alneno.client.common.Constants
import com.orhanobut.logger.Logger
import org.json.JSONObject

class MapFragment : Fragment() {

    // 回调
    interface MapFragmentListener {
        /**
         * onLocationUpdated and onMapClick have empty default bodies, so a listener only has to
         * implement onMarkerClick.
         */
        fun onLocationUpdated(location: LatLng?) { }
        fun onMapClick(location: LatLng?) { }
        fun onMarkerClick(marker: Marker, pileGroup: PileGroup)
    }

    // 上一次的位置
    private var lastLocation : Location? = null

    /**
     * Set by the parent as this fragment attaches; every event is dropped while it is null.
     */
    var callback : MapFragmentListener? = null
    private var mapview : MapView?= null
    private var amap : AMap?= null
    /**
     * Groups from the last successful load; this is null until then, so marker taps made before
     * the response arrives find no group.
     */
    private var pileGroups : List<PileGroup>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初始化地图容器 View
        mapview = MapView(activity)
        // Must run before initMap, which reads the map from this view with !!.
        mapview?.onCreate(savedInstanceState)

        initMap()

    }

    // 初始化地图相关配置
    private fun initMap() {
        amap = mapview!!.map

        // 设置定位样式
        val myLocationStyle: MyLocationStyle = MyLocationStyle()
        // Follows the location without recentring the camera, refreshes every 5000 ms, and draws
        // no accuracy circle outline or fill, with a custom dot as the icon.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW_NO_CENTER)
        myLocationStyle.interval(5000)
        myLocationStyle.strokeWidth(0f)
        myLocationStyle.showMyLocation(true)
        myLocationStyle.radiusFillColor(Color.TRANSPARENT) //设置圆形的填充颜色
        myLocationStyle.myLocationIcon(
            BitmapDescriptorFactory
                .fromResource(R.drawable.blue_dot))

        amap!!.uiSettings.isMyLocationButtonEnabled = true
        amap!!.uiSettings.isZoomControlsEnabled = false
        amap!!.uiSettings.isRotateGesturesEnabled = false
        amap!!.setOnMapLoadedListener(onMapLoadedListener)
        amap!!.setOnMarkerClickListener(onMarkerClickListener)
        amap!!.setOnMapClickListener(onMapClickListener)
        amap!!.setOnMyLocationChangeListener(onMyLocationChangeListener)
        amap!!.myLocationStyle = myLocationStyle
        amap!!.isMyLocationEnabled = true

        // Records the on state that pauseLocating checks.
        isLocating = true

        // The request starts right after setup, so the map can be shown and tapped before any
        // markers appear.
        loadPileGroups()
    }

    // 从服务器加载充电站，每个站点一个标记（标题为站点 id）
    private fun loadPileGroups() {
        AndroidNetworking.get(Constants.Url.API_PILEGROUPS).build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    // A null body or a status other than 200 leaves pileGroups and the markers
                    // unchanged.
                    if (response == null || response.getInt("status") != 200) {
                        return
                    }
                    val data = response.getJSONArray("data")
                    // Each element of data is parsed into a PileGroup, keeping the array order.
                    val groups = (0 until data.length()).map { PileGroup(data.getJSONObject(it)) }
                    pileGroups = groups
                    for (group in groups) {
                        // The group id goes into the marker title so that the click handler can
                        // map a marker back to its group.
                        amap?.addMarker(MarkerOptions().title(group.id).position(group.location.toAMap()))
                    }
                }

                override fun onError(anError: ANError?) {
                    Logger.d(anError?.message)
                }
            })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns the MapView built in onCreate instead of inflating a layout.
        return mapview
    }

    override fun onResume() {
        super.onResume()
        mapview?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapview?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapview?.onDestroy()
    }

    // MapView 加载完成的回调
    private val onMapLoadedListener = object : AMap.OnMapLoadedListener {
        override fun onMapLoaded() {
        }
    }

    // 点击标记点后的回调
    private val onMarkerClickListener = object : AMap.OnMarkerClickListener {
        override fun onMarkerClick(marker: Marker?): Boolean {
            if (marker == null) {
                return false
            }
            val groupId = marker.title
            val position = marker.position
            // Finds the group whose id equals the marker title; the result is null if groups are
            // not loaded or none matches.
            val pileGroup = pileGroups?.firstOrNull { it.id == groupId }
            Logger.d(pileGroup?.name)

            val target = LatLng(position.latitude, position.longitude)
            // The camera centres on the marker at zoom 17 even when no group is found, but the
            // parent is told only when one is.
            amap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 17f))
            Logger.d("Marker clicked: ${marker.position}")

            if (pileGroup != null) {
                callback?.onMarkerClick(marker, pileGroup)
            }


            // Returning true marks the click as handled by this listener.
            return true
        }
    }

    // 我的位置变化的回调
    private val onMyLocationChangeListener = object : AMap.OnMyLocationChangeListener {
        override fun onMyLocationChange(location: Location?) {
            // 定位失败时 AMap 也会回调，位置为 (0, 0)，错误码在 extras 中
            if (location == null || location.extras?.getInt(MyLocationStyle.ERROR_CODE) ?: 0 != 0) {
                return
            }
            lastLocation = location
            callback?.onLocationUpdated(LatLng(location.latitude, location.longitude))
        }
    }

    // 点击地图空白处的回调
    private val onMapClickListener = object : AMap.OnMapClickListener {
        override fun onMapClick(currentPosition: LatLng?) {
            // Forwards the tapped coordinates unchanged, including null.
            callback?.onMapClick(currentPosition)
        }
    }

    // 标记是否已通知用户没有可用桩
    var isNotifiedEmptyPile: Boolean = false

    // 是否正在定位
    private var isLocating: Boolean = true

    // 暂停定位用户当前位置
    fun pauseLocating() {
        // Does nothing if already paused; otherwise it turns off the location layer and clears the
        // flag that resumeLocating checks.
        if (isLocating) {
            Logger.d("Pause Locating")
            amap?.isMyLocationEnabled = false
            isLocating = false
        }
    }

    // 开启或重启定位用户当前位置
    fun resumeLocating() {

        if (!isLocating) {
            Logger.d("Resume locating")
            amap?.isMyLocationEnabled = true

            // Reapplies the settings from initMap to the style the map returns, skipping this step
            // if the style is null.
            amap?.myLocationStyle?.apply {
                myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW_NO_CENTER)
                interval(5000)
                strokeWidth(0f)
                showMyLocation(true)
                radiusFillColor(Color.TRANSPARENT) //设置圆形的填充颜色
            }
            isLocating = true
        }

    }

}
