/*
 * Receives callbacks from the WeChat SDK. Each launch or new intent goes to the SDK's
 * handleIntent, which calls back onReq or onResp here. Every response is posted on the default
 * EventBus as a WeiXin event: type 1 with the auth code for SendAuth responses, type 2 for the
 * rest. The activity finishes in every case, and the class is open so the pay callback reuses this
 * intent handling.
 */
package com.alneno.client.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.alneno.client.bean.WeiXin
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import org.greenrobot.eventbus.EventBus

// 微信登录、分享的回调：转成 WeiXin 事件交给 WXHelper
open class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXHelper.getInstance(this).api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent rather than the one that first
        // started the activity.
        setIntent(intent)
        WXHelper.getInstance(this).api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            // A null auth code becomes an empty string.
            EventBus.getDefault().post(WeiXin(1, resp.errCode, resp.code ?: ""))
        } else {
            EventBus.getDefault().post(WeiXin(2, resp.errCode, ""))
        }
        finish()
    }
}
