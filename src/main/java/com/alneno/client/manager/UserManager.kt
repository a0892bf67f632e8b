/*
 * Holds the login session in process-wide state: the token, its user, and the activity whose
 * SharedPreferences store the token as JSON. On first use it registers with EventBus and receives
 * UserToken events, which it stores, saves and follows with a login-status event. load restores
 * the session and logout clears it. activity must be set before save, load or logout can touch
 * storage, or those steps do nothing.
 */
package com.alneno.client.manager

import android.content.Context
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.alneno.client.MainActivity
import com.alneno.client.bean.User
import com.alneno.client.bean.UserToken
import com.alneno.client.common.Constants
import com.alneno.client.common.Event
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONException
import org.json.JSONObject

object UserManager {
    var activity: MainActivity? = null
    var token: UserToken? = null
    var user: User? = null
    var xgToken: String? = null

    /**
     * Login state depends only on the token.
     */
    val isLoggedIn: Boolean
        get() = token != null

    init {
        EventBus.getDefault().register(this)
    }

    @Subscribe
    @Throws(JSONException::class)
    fun onEventMainThread(userToken: UserToken) {
        // user is always taken from the new token, so the two stay in step.
        this.token = userToken
        this.user = this.token?.user
        save()
        EventBus.getDefault().post(Event.OnLoginStatusChanged())
    }

    @Throws(JSONException::class)
    fun save() {
        activity?.getSharedPreferences("default", Context.MODE_PRIVATE)?.let {
            if (token != null) {
                // commit writes synchronously; a null token leaves any stored value in place.
                it.edit().putString("token", token!!.toJSON().toString()).commit()
            }
        }
    }

    fun load() {
        activity?.getSharedPreferences("default", Context.MODE_PRIVATE)?.let { it ->
            it.getString("token", null)?.let {
                // JSONObject throws JSONException when the stored text is not valid JSON.
                val json = JSONObject(it)
                token = UserToken(json)
                user = token?.user
            }
        }
    }

    fun logout() {
        AndroidNetworking.get(Constants.Url.API_UNBIND()).build().getAsString(object : StringRequestListener {
            override fun onError(anError: ANError?) {
            }

            override fun onResponse(response: String?) {
            }
        })
        // Local state is cleared right away without waiting for the request, whose callbacks are
        // empty.
        token = null
        user = null
        activity?.getSharedPreferences("default", Context.MODE_PRIVATE)?.let { it.edit().remove("token").commit() }
        EventBus.getDefault().post(Event.OnLoginStatusChanged())
    }
}
