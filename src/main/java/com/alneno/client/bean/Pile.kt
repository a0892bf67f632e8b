/*
 * Builds a charging pile from JSON, including its list of ports. It counts all ports and those
 * whose status is 1.
 */
package com.alneno.client.bean

import java.io.Serializable
import org.json.JSONObject

class Pile : Serializable {

    var id: String

    var status: Int

    var model: String?

    var ports: List<PilePort>

    constructor(obj: JSONObject) {
        id = obj.getString("id")
        status = obj.getInt("status")
        model = obj.getString("model")
        val arrayPorts = obj.getJSONArray("ports")
        val list = ArrayList<PilePort>()
        for (i in 0 until arrayPorts.length()) {
            list.add(PilePort(arrayPorts.getJSONObject(i)))
        }
        ports = list
    }

    fun getPortNumber(): Int {
        return ports.size
    }

    fun getAvailablePortNumber(): Int {
        // Example: ports with statuses 1, 0 and 1 give 2.
        return ports.count { it.status == 1 }
    }

}
