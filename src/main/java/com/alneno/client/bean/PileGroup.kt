/*
 * Parses a charging site from JSON: its address fields, location, pricing, weekly opening hours
 * and piles. Any missing required key, or coordinates out of range, makes the constructor throw.
 * The port totals add up each pile's own counts, so they change only if the piles list is
 * replaced.
 */
package com.alneno.client.bean

import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

class PileGroup : Serializable {

    var id: String

    var name: String

    var description: String?

    var cover: String?

    var province: String

    var city: String

    var district: String

    var address: String

    var location: Coordinates

    var startingPrice: Double

    var startingDuration: Int

    var unitPrice: Double

    var unitDuration: Int

    var openingHours: WeeklyOpeningHours

    var piles: List<Pile>

    constructor(obj: JSONObject) {
        id = obj.getString("id")
        name = obj.getString("name")
        // A missing key makes getString throw JSONException. Here that is turned into null, while
        // a missing required key fails the whole constructor.
        description = try {obj.getString("description")} catch (e: JSONException) {null}
        cover = try {obj.getString("cover")} catch (e: JSONException) {null}
        province = obj.getString("province")
        city = obj.getString("city")
        district = obj.getString("district")
        address = obj.getString("address")
        // Uses the validating constructor, so out-of-range coordinates throw
        // IllegalArgumentException instead of being stored.
        location = Coordinates(obj.getDouble("latitude"), obj.getDouble("longitude"))
        startingPrice = obj.getDouble("starting_price")
        startingDuration = obj.getInt("starting_duration")
        unitPrice = obj.getDouble("unit_price")
        unitDuration = obj.getInt("unit_duration")
        openingHours = WeeklyOpeningHours(obj.getJSONArray("opening_hours"))
        val arrayPiles = obj.getJSONArray("piles")
        val list = ArrayList<Pile>()
        for (i in 0 until arrayPiles.length()) {
            list.add(Pile(arrayPiles.getJSONObject(i)))
        }
        piles = list
    }

    override fun toString(): String {
        return "$id:$name with ${getPileNumber()} piles and ${getPortNumber()} sockets"
    }

    fun getPileNumber(): Int {
        return piles.size
    }

    fun getPortNumber(): Int {
        // Example: two piles with 3 and 1 ports give 4; an empty list gives 0.
        return piles.sumOf { it.getPortNumber() }
    }

    fun getAvailablePortNumber(): Int {
        return piles.sumOf { it.getAvailablePortNumber() }
    }

}
