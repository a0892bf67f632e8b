package com.alneno.client.common

import org.json.JSONObject

/**
 * Contract for objects that can write themselves out as a JSONObject.
 */
interface Jsonable {
    fun toJSON(): JSONObject
}
