/*
 * Mutable holder for a token answer: each string starts as null and errcode as 0. Its openid,
 * unionid and access_token feed Constants.Url.API_GETUSER.
 */
package com.alneno.client.bean

class WeiXinToken {
    var access_token: String? = null
    var expires_in: String? = null
    var refresh_token: String? = null
    var openid: String? = null
    var scope: String? = null
    var unionid: String? = null
    var errcode = 0
    var errmsg: String? = null
}
