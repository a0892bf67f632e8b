/*
 * Reuses WXEntryActivity's intent handling but posts every response as a type 3 WeiXin event
 * carrying its error code, then finishes; BrowserTest shows this reaching the page as
 * paySuccess().
 */
package com.alneno.client.wxapi

import com.alneno.client.bean.WeiXin
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.greenrobot.eventbus.EventBus

// 微信支付的回调：转成 WeiXin 事件交给 WXHelper
class WXPayEntryActivity : WXEntryActivity() {
    override fun onResp(resp: BaseResp) {
        EventBus.getDefault().post(WeiXin(3, resp.errCode, ""))
        finish()
    }
}
