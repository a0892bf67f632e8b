package com.alneno.client.bean

/**
 * Holds a type, an error code and an optional code. The no-argument constructor leaves 0, 0 and
 * null.
 */
class WeiXin {
    var type = 0
    var errCode = 0
    var code: String? = null

    constructor() {}
    constructor(type: Int, errCode: Int, code: String) {
        this.type = type
        this.errCode = errCode
        this.code = code
    }
}
