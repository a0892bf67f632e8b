/*
 * Pairs a token id and expiration with its nested user. toJSON writes the same keys the
 * constructor reads, including the user object.
 */
package com.alneno.client.bean

import com.alneno.client.common.Jsonable
import java.io.Serializable
import org.json.JSONObject

class UserToken : Serializable, Jsonable {

    var id: String

    var expiration: Int

    var user: User

    constructor(obj: JSONObject) {
        id = obj.getString("id")
        expiration = obj.getInt("expiration")
        user = User(obj.getJSONObject("user"))
    }

    override fun toJSON(): JSONObject {
        val obj = JSONObject()
        obj.put("id", id)
        obj.put("expiration", expiration)
        obj.put("user", user.toJSON())
        return obj
    }

}
