/*
 * Robolectric tests of the WeChat login path. In the first, an auth answer with error code 0 and a
 * code makes WXEntryActivity finish, and the exchange request to api.weixin.qq.com carrying that
 * code appears in a log line. In the second, WXHelper logs a WeChat token in through the charging
 * server, which must yield a token for the user 张三.
 */
package com.alneno.client

import com.alneno.client.bean.WeiXinToken
import com.alneno.client.manager.UserManager
import com.alneno.client.wxapi.WXEntryActivity
import com.alneno.client.wxapi.WXHelper
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeChatTest {
    @Test
    fun loginAnswerIsExchangedAtWeChatAndItsFailureIsLogged() {
        val logs = recordLogs()
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        entry.onResp(SendAuth.Resp().apply { errCode = 0; code = "CODE42" })
        assertTrue(entry.isFinishing)
        // WeChat's server cannot be reached from here: the error is logged, nothing crashes
        await { logs.any { it.contains("api.weixin.qq.com") && it.contains("code=CODE42") } }
    }

    @Test
    fun weChatUserIsLoggedInThroughTheServer() {
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        val weiXinToken = WeiXinToken().apply { openid = "openid-1"; unionid = "u1"; access_token = "at" }
        WXHelper.getInstance(entry).getUser(weiXinToken)
        await { UserManager.token?.user?.name == "张三" }
        // Reset so that this logged-in user does not carry over to other tests.
        UserManager.token = null
    }
}
