/*
 * Drives WeChat login and payment through the WeChat open SDK, with EventBus carrying results
 * between steps. Construction registers the app with the SDK and subscribes the instance to
 * EventBus, so WeiXin events posted elsewhere reach onEventMainThread. For login, login sends an
 * auth request, a type 1 event brings back a code, getAccessToken trades it for a token, and
 * getUser posts a UserToken. For payment, pay(fee) fetches prepay fields from the backend,
 * pay(WeiXinPay) hands a PayReq to the SDK, and a successful type 3 event posts
 * Event.OnPaySuccess.
 */
package com.alneno.client.wxapi

import android.app.Activity
import android.content.Context
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.alneno.client.bean.WeiXin
import com.alneno.client.bean.WeiXinPay
import com.alneno.client.bean.WeiXinToken
import com.alneno.client.bean.UserToken
import com.alneno.client.common.Config
import com.alneno.client.common.Constants
import com.alneno.client.common.Event
import com.alneno.client.common.SingletonHolder
import com.orhanobut.logger.Logger
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

/**
 * The constructor is private, so instances come from the companion, which hands the constructor
 * reference to SingletonHolder.
 */
class WXHelper private constructor(activity: Activity?) {

    companion object : SingletonHolder<WXHelper, Activity>(::WXHelper) {
    }

    /**
     * Init blocks and property initializers run in declaration order, so this null check runs
     * before api is built from the activity.
     */
    init {
        if (activity == null) {
            throw Exception("activity is a must when initialising")
        } else {
            Logger.d("Initialised")
        }
    }

    val api: IWXAPI = WXAPIFactory.createWXAPI(activity, Config.WX_APPID, true)

    /**
     * This block runs after api is assigned. The EventBus registration is what lets
     * onEventMainThread receive WeiXin events.
     */
    init {
        api.registerApp(Config.WX_APPID)
        EventBus.getDefault().register(this)
    }

    /**
     * This only sends the auth request. The code comes back later as a WeiXin event of type 1,
     * which onEventMainThread passes to getAccessToken.
     */
    fun login() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "wechat_sdk_微信登录"
        api.sendReq(req)
    }

    /**
     * The auth code is exchanged over HTTP. Only a response whose errcode reads as 0 continues to
     * getUser.
     */
    fun getAccessToken(code: String) {
        val url = ("https://api.weixin.qq.com/sns/oauth2/access_token"
                + "?appid=" + Config.WX_APPID
                + "&secret=" + Config.WX_APPSECRET
                + "&code=" + code
                + "&grant_type=authorization_code")

        AndroidNetworking.get(url)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    Logger.d(response)
                    val weiXinToken = WeiXinToken()
                    weiXinToken.access_token = response?.optString("access_token")
                    weiXinToken.expires_in = response?.optString("expires_in")
                    weiXinToken.refresh_token = response?.optString("refresh_token")
                    weiXinToken.openid = response?.optString("openid")
                    weiXinToken.scope = response?.optString("scope")
                    weiXinToken.unionid = response?.optString("unionid")
                    // A missing errcode key, or a null response, makes this throw, and the catch
                    // turns that into 0. For example, a body with only access_token and openid
                    // gives errcode 0 and goes on to getUser.
                    weiXinToken.errcode = try {
                        response!!.getInt("errcode")
                    } catch (e: Exception) {
                        0
                    }
                    weiXinToken.errmsg = try {
                        response!!.getString("errmsg")
                    } catch (e: Exception) {
                        null
                    }
                    // A nonzero errcode goes to this listener's own onError, which only logs the
                    // message.
                    if (weiXinToken.errcode == 0) {
                        getUser(weiXinToken)
                    } else {
                        onError(ANError(weiXinToken.errmsg))
                    }
                }

                override fun onError(anError: ANError?) {
                    Logger.d(anError?.message)
                }

            })
    }

    /**
     * A non-null response is wrapped in a UserToken and posted on EventBus for any subscriber.
     * Failures are only logged.
     */
    fun getUser(weiXinToken: WeiXinToken) {
        val url = Constants.Url.API_GETUSER(weiXinToken)
        Logger.d(url)
        AndroidNetworking.get(url)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    if (response != null) {
                        val userToken = UserToken(response)
                        EventBus.getDefault().post(userToken)
                    }
                }

                override fun onError(anError: ANError?) {
                    Logger.d(anError?.message)
                }
            })
    }

    /**
     * The SDK check comes first. If it fails, installed packages are scanned for com.tencent.mm,
     * ignoring case. The method returns false only when both checks fail.
     */
    fun isWechatInstalled(context: Context): Boolean {
        if (api.isWXAppInstalled) {
            return true
        } else {
            val packageInfos = context.packageManager.getInstalledPackages(0)
            if (packageInfos != null) {
                for (i in packageInfos.indices) {
                    val packageName = packageInfos[i].packageName
                    if (packageName.equals("com.tencent.mm", true)) {
                        return true
                    }

                }
            }
        }
        return false
    }

    /**
     * Prepay fields are fetched for the given fee. Only a body with status 200 goes on to build a
     * WeiXinPay. The get calls throw if their keys are missing.
     */
    fun pay(fee: Double) {
        val url = Constants.Url.API_PREPAY(fee)
        Logger.d(url)
        AndroidNetworking.get(url)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        Logger.d(response)
                        if (response != null) {
                            val status = response.getInt("status")
                            if (status == 200) {
                                val data = response.getJSONObject("data")
                                val pay = WeiXinPay()
                                pay.noncestr = data.getString("nonceStr")
                                pay.partnerid = data.getString("partnerId")
                                pay.prepayid = data.getString("prepay_id")
                                pay.timestamp = data.getString("timestamp")
                                pay.sign = data.getString("paySign")
                                // This calls the overload that takes a WeiXinPay, not itself
                                // recursively, because the argument type differs. package_value is
                                // not filled here.
                                pay(pay)
                            }
                        }

                    }

                    override fun onError(anError: ANError?) {
                        Logger.d(anError?.message)
                    }
                })
    }

    /**
     * WeiXinPay fields are copied into a PayReq, with appId taken from Config, and the app is
     * registered again just before sending.
     */
    fun pay(weiXinPay: WeiXinPay) {
        val request = PayReq()
        request.appId = Config.WX_APPID
        request.nonceStr = weiXinPay.noncestr
        request.packageValue = weiXinPay.package_value
        request.sign = weiXinPay.sign
        request.partnerId = weiXinPay.partnerid
        request.prepayId = weiXinPay.prepayid
        request.timeStamp = weiXinPay.timestamp
        api.registerApp(Config.WX_APPID)
        api.sendReq(request)
    }

    /**
     * Events are dispatched by type: 1 carries a login code, 2 a share result that is only logged,
     * and 3 a payment result. Any other type is ignored. A type 1 event with a null code throws at
     * the !!.
     */
    @Subscribe
    fun onEventMainThread(weiXin: WeiXin) {
        Logger.i("收到eventbus请求 type:${weiXin.type}")
        if (weiXin.type == 1) {
            getAccessToken(weiXin.code!!)
        } else if(weiXin.type == 2) {
            when (weiXin.errCode) {
                BaseResp.ErrCode.ERR_OK -> Logger.i("微信分享成功.....")
                BaseResp.ErrCode.ERR_USER_CANCEL -> Logger.i("微信分享取消.....")
                BaseResp.ErrCode.ERR_AUTH_DENIED -> Logger.i("微信分享被拒绝.....")
                else -> {
                }
            }
        } else if(weiXin.type == 3) {
            // Only ERR_OK triggers the success event. A cancelled or failed payment posts nothing.
            when(weiXin.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    Logger.i("微信支付成功.....")
                    EventBus.getDefault().post(Event.OnPaySuccess())
                }
            }

        }

    }

    interface LoginCallback {
        /**
         * 登录成功回调
         */
        fun onLoginSuccess()

        /**
         * 登录失败回调
         */
        fun onLoginFailure()

    }

    fun poke() {

    }
}
