/*
 * Parses one JSON array of segment objects into HourSegment values, keeping the array's order.
 */
package com.alneno.client.bean

import java.io.Serializable
import org.json.JSONArray

class OpeningHours : Serializable {

    var segments: List<HourSegment>

    constructor(arr: JSONArray) {
        val list = ArrayList<HourSegment>()
        for (i in 0 until arr.length()) {
            list.add(HourSegment(arr.getJSONObject(i)))
        }
        segments = list
    }

}
