/*
 * Maps a user between JSON and fields. toJSON writes the same keys that the constructor reads, so
 * its output can be parsed back into a User.
 */
package com.alneno.client.bean

import android.app.Activity
import android.content.Context.MODE_PRIVATE
import com.alneno.client.common.Jsonable
import java.io.Serializable
import org.json.JSONObject

class User : Serializable, Jsonable {

    var id: Int?

    var name: String?

    var mobile: String?

    var avatar: String?

    var bindMobile: Boolean

    companion object {

        /**
         * Reads the string stored under "token" in the private "default" preferences. Returns null
         * if that string is absent; otherwise it parses the string as a user JSON object, so
         * malformed content throws.
         */
        fun loadFromSharePreference(activity: Activity): User? {
            val sharedPreferences = activity.getSharedPreferences("default", MODE_PRIVATE)
            val token = sharedPreferences.getString("token", null) ?: return null
            return User(JSONObject(token))
        }

    }

    constructor(obj: JSONObject) {
        id = obj.getInt("id")
        name = obj.getString("name")
        mobile = obj.getString("mobile")
        avatar = obj.getString("avatar")
        bindMobile = obj.getBoolean("bind_mobile")
    }

    override fun toJSON(): JSONObject {
        val obj = JSONObject()
        obj.put("id", id)
        obj.put("name", name)
        obj.put("mobile", mobile)
        obj.put("avatar", avatar)
        obj.put("bind_mobile", bindMobile)
        return obj
    }
}
