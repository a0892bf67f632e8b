/*
 * Splash screen that deals with the location permission first and then opens MainActivity after a
 * delay. onCreate calls requestPermissions. That either schedules the splash at once or waits for
 * onRequestPermissionsResult, which schedules it whatever the user chose. The delay is 2000 ms on
 * the first launch and 1000 ms after that, tracked with a preference flag.
 */
package com.alneno.client

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If this activity is not the root of its task, it closes at once and shows no splash.
        if (!isTaskRoot) {
            finish()
            return
        }
        setContentView(R.layout.activity_splash)

        // 申请用户位置权限
        requestPermissions()
    }

    // 调度起始界面
    private fun scheduleSplashScreen() {
        // 显示起始界面 n 毫秒然后跳转到 MainActivity
        val splashScreenDuration = getSplashScreenDuration()
        // The Handler is created on the main thread, so the runnable runs there after the delay.
        Handler().postDelayed(
            {
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME
                startActivity(intent)
                // Finishing the splash keeps it out of the back stack.
                finish()
            },
            splashScreenDuration
        )
    }

    // 获取起始界面显示时长
    private fun getSplashScreenDuration(): Long {
        // These preferences belong to this activity alone.
        val prefs = getPreferences(Context.MODE_PRIVATE)
        val isFirstLaunch = prefs.getBoolean("pref_first_launch", true)

        return if (isFirstLaunch) {
            // The flag is written on the first launch, so the 2000 ms delay happens only once.
            prefs.edit().putBoolean("pref_first_launch", false).apply()
            // 第一次运行
            2000L
        } else {
            // 不是第一次
            1000L
        }
    }

    private val ACCESS_FINE_LOCATION = 101
    private fun requestPermissions() {
        if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                // 用户曾拒绝过，不再申请，直接继续
                scheduleSplashScreen()
            } else {

                // 申请权限，结果回调后再继续

                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        ACCESS_FINE_LOCATION)
            }
        } else {
            // Permission has already been granted
            // 已授权
            scheduleSplashScreen()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Continues for any request code and grant result, so a denial does not block startup.
        scheduleSplashScreen()
    }
}
