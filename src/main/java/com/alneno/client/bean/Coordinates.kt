/*
 * Holds a latitude and longitude pair. It is built from an AMap LatLng, an Android Location, a
 * JSON object with latitude and longitude keys, or raw values, and converts back to LatLng. Only
 * the raw-value and JSON constructors run the range check, throwing IllegalArgumentException
 * outside ±90 and ±180. distanceTo gives the great-circle distance in whole metres.
 */
package com.alneno.client.bean

import android.location.Location
import com.amap.api.maps.model.LatLng
import java.io.Serializable
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

class Coordinates : Serializable, Cloneable {
    var latitude: Double = 0.0
    var longitude: Double = 0.0

    constructor(lat: Double, lon: Double) {
        if (!isValid(lat, lon))
            throw IllegalArgumentException("Invalid latitude or longitude values: $lat, $lon")
        latitude = lat
        longitude = lon
    }

    constructor(latLng: LatLng) {
        latitude = latLng.latitude
        longitude = latLng.longitude
    }

    constructor(location: Location) {
        latitude = location.latitude
        longitude = location.longitude
    }

    constructor(obj: JSONObject) {
        val lat = obj.getDouble("latitude")
        val lon = obj.getDouble("longitude")
        if (!isValid(lat, lon))
            throw IllegalArgumentException("Invalid latitude or longitude values: $lat, $lon")
        latitude = lat
        longitude = lon
    }

    fun toAMap(): LatLng {
        return LatLng(latitude, longitude)
    }

    override fun toString(): String {
        return "($latitude, $longitude)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Coordinates) return false
        // Compares the text forms of the doubles, so 0.0 and -0.0 count as different.
        return (latitude.toString() == other.latitude.toString()
                && longitude.toString() == other.longitude.toString())
    }

    // Haversine distance in metres
    fun distanceTo(target: Coordinates): Int {
        val EARTH_RADIUS = 6371000 // 地球半径
        val latDiffRad = Math.toRadians(target.latitude - latitude)
        val lonDiffRad = Math.toRadians(target.longitude - longitude)
        val a = sin(latDiffRad / 2) * sin(latDiffRad / 2) + cos(Math.toRadians(latitude)) *
                cos(Math.toRadians(target.latitude)) * sin(lonDiffRad / 2) * sin(lonDiffRad / 2)
        // Example: two points one degree of latitude apart on one meridian give a ≈ 7.615e-5 and c
        // ≈ 0.017453 rad, so the result is about 111195 m.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return Math.round(EARTH_RADIUS * c).toInt()
    }

    private fun isValid(lat: Double, lon: Double): Boolean {
        // Bounds are inclusive, so (90, 180) and (-90, -180) are accepted.
        return (-90f <= lat) && (lat <= 90f) && (-180f <= lon) && (lon <= 180)
    }

    /**
     * Made public so callers can copy the object; both fields are primitives, so the copy shares
     * no state.
     */
    public override fun clone(): Any {
        return super.clone()
    }
}
