/*
 * Hosts a child MapFragment and turns its events into a details panel and a navigation button.
 * When the child attaches, this fragment installs a listener on it. Location updates are cached in
 * lastKnownLocation. A marker tap fills the panel with the group's name, address, fees, free
 * sockets and distance, then shows the panel and the button. A tap on empty map hides both. The
 * navigation button reads the cached marker and the shown name to launch an external
 * route-planning app, and pauseLocating and resumeLocating forward to the child found under
 * R.id.fragmentMap.
 */
package com.alneno.client.fragment

import android.animation.Animator
import android.animation.LayoutTransition
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.alneno.client.R
import com.alneno.client.bean.Coordinates
import com.alneno.client.bean.PileGroup
import com.alneno.client.helper.PackageHelper

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.fragment_map_container.*
import kotlinx.android.synthetic.main.fragment_map_container.view.*

import kotlin.math.roundToInt

class MapContainerFragment : Fragment() {

    /**
     * Latest position reported by the child map; it stays null until a successful fix, and while
     * it is null the panel shows no distance.
     */
    var lastKnownLocation : LatLng? = null
    /**
     * Set by a marker tap and read by the navigation button, which does nothing while this is
     * null.
     */
    var lastSelectedMarker : Marker? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_map_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 设置布局动画
        val container: ConstraintLayout = view.findViewById(R.id.containerMapContainer)
        // Uses the LayoutTransition the container layout already carries and shortens only the
        // animator for views leaving the layout, to 100 ms, so the info panel disappears quickly
        // while appearing keeps its default timing.
        val changingTransition: LayoutTransition = container.layoutTransition
        val bottomUp: Animator = changingTransition.getAnimator(LayoutTransition.DISAPPEARING)
        bottomUp.duration = 100

        val fabNavigation: FloatingActionButton = view.findViewById(R.id.floatingNavigationButton)
        fabNavigation.setOnClickListener {
            if (lastSelectedMarker == null) {
                return@setOnClickListener
            }
            // The destination name comes from tvName, which onMarkerClick filled for the same
            // marker, and the coordinates come from the marker itself; the intent is limited to
            // one package, and when the check reports that package missing, only a warning toast
            // is shown.
            if (PackageHelper.isGaoDeMapInstalled(it.context)) {
                val uri = Uri.parse("amapuri://route/plan/?dname=" + Uri.encode(tvName.text.toString()) + "&dlat=" + lastSelectedMarker!!.position.latitude + "&dlon=" + lastSelectedMarker!!.position.longitude + "&dev=0&t=2")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.setPackage("com.autonavi.minimap")
                intent.addCategory("android.intent.category.DEFAULT")
                activity?.startActivity(intent)
            } else {
                activity?.let { Toasty.warning(it, "请安装高德地图", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * Tracks whether layoutCommunityInfo is shown; toggleInfoPanel flips it together with the
     * visibility, and the map callbacks set it when they show or hide the panel.
     */
    var isInfoPanelExpanded : Boolean = false
    fun toggleInfoPanel() {
        if (isInfoPanelExpanded) {
            layoutCommunityInfo.visibility = View.GONE
            isInfoPanelExpanded = false
        } else {
            layoutCommunityInfo.visibility = View.VISIBLE
            isInfoPanelExpanded = true
        }
    }

    /**
     * Only a child whose class is exactly MapFragment, not a subclass, gets the listener; it is
     * assigned as the child attaches, so the location, map and marker events the child raises
     * later reach this fragment.
     */
    override fun onAttachFragment(childFragment: Fragment?) {
        super.onAttachFragment(childFragment)
        if (childFragment == null) {
            return
        }

        if (childFragment.javaClass == MapFragment::class.java) {
            val mapfragment : MapFragment = childFragment as MapFragment
            mapfragment.callback = object : MapFragment.MapFragmentListener {
                override fun onLocationUpdated(location: LatLng?) {
                    lastKnownLocation = location
                }

                // Tapping empty map hides the panel and the navigation button and resets the
                // expanded flag, so a following toggleInfoPanel shows the panel again.
                override fun onMapClick(location: LatLng?) {
                    val fragmentTransaction : FragmentTransaction?
                    fragmentTransaction = fragmentManager?.beginTransaction()

                    layoutCommunityInfo.visibility = View.GONE
                    floatingNavigationButton.visibility = View.GONE
                    fragmentTransaction?.commit()

                    isInfoPanelExpanded = false
                }

                override fun onMarkerClick(marker: Marker, pileGroup: PileGroup) {
                    val fragmentTransaction : FragmentTransaction?
                    fragmentTransaction = fragmentManager?.beginTransaction()

                    // The tapped marker is the navigation target; the distance is shown only when
                    // a location fix exists.
                    lastSelectedMarker = marker
                    if (lastKnownLocation != null) {
                        val currentCoordinates: Coordinates = Coordinates(lastKnownLocation!!)
                        val distance = currentCoordinates.distanceTo(Coordinates(marker.position))
                        var distanceText = "$distance 米"
                        // Distances over 1000 switch to kilometres with one decimal: 1234 becomes
                        // 12.34, rounds to 12 and shows as 1.2 公里, while exactly 1000 still shows
                        // in 米.
                        if (distance > 1000) {
                            val kmFloat: Float = distance / 100.0F
                            distanceText = "${kmFloat.roundToInt() / 10.0F} 公里"
                        }

                        layoutCommunityInfo.tvDistance.text = "距离 $distanceText"
                    } else {
                        layoutCommunityInfo.tvDistance.text = ""
                    }

                    tvName.text = pileGroup.name
                    // City, district and street address are joined with no separator.
                    tvAddress.text = pileGroup.city + pileGroup.district + pileGroup.address
                    tvFee.text = "收费方式：首充${pileGroup.startingPrice}元/${pileGroup.startingDuration}分钟，续充${pileGroup.unitPrice}元/${pileGroup.unitDuration}分钟"
                    // Shows available ports over total ports as reported by the pile group.
                    tvAvailableSocket.text = "可用插座：${pileGroup.getAvailablePortNumber()} / ${pileGroup.getPortNumber()}"

                    layoutCommunityInfo.visibility = View.VISIBLE
                    floatingNavigationButton.visibility = View.VISIBLE
                    isInfoPanelExpanded = true
                    fragmentTransaction?.commit()
                }
            }
        }
    }

    /**
     * Both forwarders look up the child by its layout id and do nothing if no fragment is found
     * there.
     */
    fun pauseLocating() {
        (childFragmentManager.findFragmentById(R.id.fragmentMap) as MapFragment?)?.pauseLocating()
    }

    fun resumeLocating() {
        (childFragmentManager.findFragmentById(R.id.fragmentMap) as MapFragment?)?.resumeLocating()
    }
}
