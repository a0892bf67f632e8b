/*
 * Builds every server URL from one base address, which is read once from the alneno.base system
 * property, with a fixed fallback. Page URLs and fixed API URLs are computed when Url is first
 * used. The functions rebuild their URLs on each call so that they pick up the current login, and
 * they URL-encode each value they insert.
 */
package com.alneno.client.common

import com.alneno.client.bean.WeiXinToken
import com.alneno.client.manager.UserManager
import java.net.URLEncoder

object Constants {
    object Url {
        // 服务器根地址；系统属性 alneno.base 指向本机的替身服务器
        val BASE: String = System.getProperty("alneno.base") ?: "https://charging.example/"

        val PAGE_LOGIN = BASE + "index.html#/login"
        val PAGE_PROFILE = BASE + "index.html#/profile"
        val PAGE_SESSIONS = BASE + "index.html#/sessions"

        // 充电桩二维码：.../pile/<桩编号>
        val QRCODE_PATTERN = Regex("""^https?://[^\s]+/pile/(\w+)$""")

        val API_CHECKUPDATE = BASE + "api/version"
        val API_PILEGROUPS = BASE + "api/pilegroups"

        /**
         * Reads UserManager.token at call time; when logged out, the token parameter is empty
         * because encode turns null into an empty string.
         */
        fun API_UNBIND() = BASE + "api/unbind?token=" + encode(UserManager.token?.id)

        fun API_GETUSERBYTOKEN(id: String) = BASE + "api/token/" + encode(id)

        fun API_GETUSER(weiXinToken: WeiXinToken) = BASE + "api/wechat/login?openid=" + encode(weiXinToken.openid) +
                "&unionid=" + encode(weiXinToken.unionid) + "&access_token=" + encode(weiXinToken.access_token)

        /**
         * The fee is inserted unencoded in Double form, so 12.5 gives fee=12.5.
         */
        fun API_PREPAY(fee: Double) = BASE + "api/prepay?fee=$fee&token=" + encode(UserManager.token?.id)

        private fun encode(value: String?) = URLEncoder.encode(value ?: "", "UTF-8")
    }
}
