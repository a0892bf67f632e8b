package com.alneno.client.helper

import java.io.File

class PackageHelper {
    companion object {
        val PN_GAODE_MAP = "com.autonavi.minimap"
        val PN_BAIDU_MAP = "com.baidu.BaiduMap"
        val PN_WECHAT = "com.tencent.mm"

        fun isGaoDeMapInstalled() = isPackageInstalled(PN_GAODE_MAP)
        fun isBaiduMapInstalled() = isPackageInstalled(PN_BAIDU_MAP)
        fun isAnyMapInstalled() = isGaoDeMapInstalled() || isBaiduMapInstalled()
        fun isWechatInstalled() = isPackageInstalled(PN_WECHAT)

        fun isPackageInstalled(packageName: String): Boolean {
            return File("/data/data/" + packageName).exists()
        }
    }
}
