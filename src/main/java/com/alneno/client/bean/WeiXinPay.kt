/*
 * Mutable holder for the fields of a WeChat App payment request; every field is null until set,
 * except the fixed package value.
 */
package com.alneno.client.bean

class WeiXinPay {
    var noncestr: String? = null
    var partnerid: String? = null
    var prepayid: String? = null
    var timestamp: String? = null
    var sign: String? = null
    // 微信 App 支付固定的 package 值
    var package_value = "Sign=WXPay"
}
