/*
 * Robolectric test of how UserManager keeps a login. The test registers itself on the default
 * EventBus and counts each login-status event. Posting a UserToken must fire one event and save
 * the token as JSON under "token" in the "default" preferences, and load() must rebuild token and
 * user from there. logout() must fire a second event and clear the token, the saved entry and the
 * saved User.
 */
package com.alneno.client

import android.content.Context
import com.alneno.client.bean.User
import com.alneno.client.bean.UserToken
import com.alneno.client.common.Event
import com.alneno.client.manager.UserManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserManagerTest {
    var changes = 0

    @Subscribe
    fun onEvent(event: Event.OnLoginStatusChanged) {
        changes++
    }

    @Test
    fun postedLoginIsKeptSavedAndRestoredAndLogoutClearsIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val prefs = main.getSharedPreferences("default", Context.MODE_PRIVATE)
        EventBus.getDefault().register(this)
        EventBus.getDefault().post(UserToken(JSONObject(TOKEN_JSON)))
        assertEquals(1, changes)
        assertEquals("token-1", JSONObject(prefs.getString("token", null)).getString("id"))

        // Cleared first so that the name read after load() can only come from the saved
        // preferences.
        UserManager.token = null
        UserManager.load()
        assertEquals("张三", UserManager.token!!.user.name)
        assertEquals("张三", UserManager.user!!.name)

        UserManager.logout()
        assertEquals(2, changes)
        assertNull(UserManager.token)
        assertNull(prefs.getString("token", null))
        assertNull(User.loadFromSharePreference(main))
        EventBus.getDefault().unregister(this)
    }
}
