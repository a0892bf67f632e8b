/*
 * Robolectric tests of the JSON-backed beans: pile groups read from the shared data file, the
 * range checks and distances of Coordinates, and UserToken's JSON round trip. The tests pick
 * groups by their position in that file, so reordering it breaks them.
 */
package com.alneno.client

import android.location.Location
import com.alneno.client.bean.Coordinates
import com.alneno.client.bean.PileGroup
import com.alneno.client.bean.UserToken
import com.amap.api.maps.model.LatLng
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BeansTest {
    // the stand-in server's pile groups
    private val groups = JSONObject(File("stubs/chargingserver/data.json").readText()).getJSONArray("pilegroups")

    @Test
    fun pileGroupsReadPilesPortsAndOpeningHoursWithOptionalDescriptionAndCover() {
        val first = PileGroup(groups.getJSONObject(0))
        // toString gives id, name, pile count and socket count; the first group has 2 piles with 3
        // sockets in total, 2 of them available.
        assertEquals("1:南池子充电站 with 2 piles and 3 sockets", first.toString())
        assertEquals(2, first.getAvailablePortNumber())
        assertEquals(Coordinates(39.9087, 116.3975), first.location)
        assertEquals(7, first.openingHours.data.size)
        // The first day's first segment ends at 22:00, while the second group's first day has two
        // segments.
        assertEquals("22:00", first.openingHours.data[0].segments[0].end)

        val second = PileGroup(groups.getJSONObject(1))
        assertNull(second.description)
        assertNull(second.cover)
        assertEquals(2, second.openingHours.data[0].segments.size)
        assertEquals(1, second.piles[0].getAvailablePortNumber())

        // The edits go into objects from the shared array, which is fine because JUnit builds a
        // new test instance, and so reads the file again, for each test. A missing piles key makes
        // the constructor throw JSONException.
        assertThrows(JSONException::class.java) { PileGroup(groups.getJSONObject(0).apply { remove("piles") }) }
        // A latitude of 91 is outside ±90, so the Coordinates range check throws
        // IllegalArgumentException from inside PileGroup.
        assertThrows(IllegalArgumentException::class.java) { PileGroup(groups.getJSONObject(1).put("latitude", 91)) }
    }

    @Test
    fun coordinatesCheckTheirRangeAndMeasureDistance() {
        assertThrows(IllegalArgumentException::class.java) { Coordinates(0.0, 180.5) }
        assertThrows(IllegalArgumentException::class.java) { Coordinates(JSONObject("""{"latitude":-90.1,"longitude":0}""")) }
        assertEquals(100.0, Coordinates(LatLng(100.0, 0.0, false)).latitude, 0.0) // copied unchecked
        // One degree of latitude on a sphere of radius 6,371,000 m is 6371000·π/180 ≈ 111,194.9 m,
        // which matches the expected whole-metre 111195.
        assertEquals(111195, Coordinates(10.0, 20.0).distanceTo(Coordinates(11.0, 20.0)))
        val location = Location("gps").apply { latitude = 1.5; longitude = 2.5 }
        assertEquals(Coordinates(1.5, 2.5), Coordinates(location))
        // Equality must tell -0.0 from 0.0.
        assertNotEquals(Coordinates(0.0, 0.0), Coordinates(-0.0, 0.0))
        val original = Coordinates(1.0, 2.0)
        // clone must give a distinct object that is still equal to the original.
        val copy = original.clone() as Coordinates
        assertNotSame(original, copy)
        assertEquals(original, copy)
    }

    @Test
    fun userTokensRoundTripThroughJson() {
        val token = UserToken(JSONObject(TOKEN_JSON))
        // Comparing strings makes the round trip keep every field, the value types and the key
        // order of the input.
        assertEquals(JSONObject(TOKEN_JSON).toString(), token.toJSON().toString())
        // The JSON key bind_mobile is read into bindMobile.
        assertEquals(true, token.user.bindMobile)
        // A user without mobile is rejected, so that key is required.
        assertThrows(JSONException::class.java) { UserToken(JSONObject(TOKEN_JSON).apply { getJSONObject("user").remove("mobile") }) }
    }
}
