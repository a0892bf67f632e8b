/*
 * Full-screen QR scanner built on a CaptureManager wrapped around barcodeView. onCreate creates
 * the manager and starts decoding. Resume, pause, destroy, state saving and permission results are
 * passed on to the manager, so the camera follows the activity's lifecycle. The torch button is
 * shown only when the device reports a camera flash, and isFlashOn tracks which way the next tap
 * switches it. Since finish() is overridden, every close path plays the same slide animation.
 */
package com.alneno.client

import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent

import com.journeyapps.barcodescanner.CaptureManager
import kotlinx.android.synthetic.main.activity_qrcode.*

class QrcodeActivity : AppCompatActivity() {
    private var cm: CaptureManager? = null
    private var isFlashOn : Boolean = false
    private val ACCESS_CAMERA = 102

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_qrcode)

        // Devices without a flash hide the button, so toggleFlash is never wired up.
        if (!hasFlash()) {
            btnLight.hide()
        } else {
            btnLight.setOnClickListener { toggleFlash() }
        }

        // The manager must exist before the lifecycle callbacks below can reach it.
        cm = CaptureManager(this, barcodeView)
        cm?.initializeFromIntent(intent, savedInstanceState)
        cm?.decode()

        btnClose.setOnClickListener{
            finish()
        }
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onResume() {
        super.onResume()

        cm?.onResume()
    }

    override fun onPause() {
        super.onPause()
        cm?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        cm?.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        cm?.onSaveInstanceState(outState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed here and closes the scanner. Other keys go to barcodeView.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        return barcodeView.onKeyDown(keyCode, event)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        cm?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun finish() {
        super.finish()
        // Called right after super.finish() so this transition replaces the default exit
        // animation.
        overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom)
    }

    // 是否有闪光灯
    private fun hasFlash(): Boolean =
            applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)

    private fun toggleFlash() {
        // The button is tinted colorPrimary while the torch is on and grey when it is off, and
        // isFlashOn is flipped to match.
        if (!isFlashOn) {
            barcodeView?.setTorchOn()
            btnLight.background.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)
                    isFlashOn = true
        } else {
            barcodeView?.setTorchOff()
            btnLight.background.setColorFilter(ContextCompat.getColor(this, R.color.colorGrey), PorterDuff.Mode.SRC_ATOP)
            isFlashOn = false
        }
    }
}
