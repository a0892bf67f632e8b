/*
 * Checks whether Android packages are installed by asking the PackageManager for their package
 * info, with shortcuts for three fixed package names.
 */
package com.alneno.client.helper

import android.content.Context
import android.content.pm.PackageManager

class PackageHelper {
    companion object {
        val PN_GAODE_MAP = "com.autonavi.minimap"
        val PN_BAIDU_MAP = "com.baidu.BaiduMap"
        val PN_WECHAT = "com.tencent.mm"

        fun isGaoDeMapInstalled(context: Context) = isPackageInstalled(context, PN_GAODE_MAP)
        fun isBaiduMapInstalled(context: Context) = isPackageInstalled(context, PN_BAIDU_MAP)
        /**
         * Short-circuits, so the second package is queried only when the first one is not found.
         */
        fun isAnyMapInstalled(context: Context) = isGaoDeMapInstalled(context) || isBaiduMapInstalled(context)
        fun isWechatInstalled(context: Context) = isPackageInstalled(context, PN_WECHAT)

        fun isPackageInstalled(context: Context, packageName: String): Boolean {
            return try {
                // getPackageInfo throws NameNotFoundException for an unknown package, which
                // becomes false; flags 0 requests no extra details.
                context.packageManager.getPackageInfo(packageName, 0) != null
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }
}
