/*
 * Reads an id string and an integer status from a JSON object; a missing or non-integer field
 * throws JSONException.
 */
package com.alneno.client.bean

import java.io.Serializable
import org.json.JSONObject

class PilePort : Serializable {

    var id: String

    var status: Int

    constructor(obj: JSONObject) {
        id = obj.getString("id")
        status = obj.getInt("status")
    }

}
