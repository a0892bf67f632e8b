package com.alneno.client.bean

/**
 * Plain holder; all fields except nickname are nullable and start as null.
 */
class WeiXinInfo {
    var openid: String? = null
    var unionid: String? = null
    var nickname : String = ""
    var headimgurl: String? = null
    var province: String? = null
    var city: String? = null

}
