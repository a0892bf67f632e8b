/*
 * Holds a list of OpeningHours. It is parsed from an array of arrays, one entry per inner array in
 * order, or built from a ready list.
 */
package com.alneno.client.bean

import java.io.Serializable
import org.json.JSONArray

class WeeklyOpeningHours : Serializable {

    var data: List<OpeningHours>

    constructor(arr: JSONArray) {
        val list = ArrayList<OpeningHours>()
        for (i in 0 until arr.length()) {
            list.add(OpeningHours(arr.getJSONArray(i)))
        }
        data = list
    }

    constructor(arr: List<OpeningHours>) {
        data = arr
    }

}
