/*
 * Reads a start and an end string from a JSON object into a Serializable value; if either key is
 * missing, getString throws JSONException.
 */
package com.alneno.client.bean

import java.io.Serializable
import org.json.JSONObject

class HourSegment : Serializable {

    var start: String

    var end: String

    constructor(obj: JSONObject) {
        start = obj.getString("start")
        end = obj.getString("end")
    }

}
