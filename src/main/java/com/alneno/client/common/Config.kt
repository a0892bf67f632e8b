/*
 * Build-wide constants: an integer app version and the WeChat app credentials.
 */
package com.alneno.client.common

object Config {
    const val VERSION = 1

    // 微信开放平台登记的应用的值填在这里
    const val WX_APPID = "wx0000000000000000"
    const val WX_APPSECRET = "00000000000000000000000000000000"
}
