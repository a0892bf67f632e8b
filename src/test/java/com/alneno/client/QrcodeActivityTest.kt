/*
 * Robolectric test of the QR code screen's light and close buttons. Without a camera flash
 * declared on the package manager, the light button is not visible. Once the flash feature is
 * declared, each click on the button of a fresh activity flips its private isFlashOn flag, which
 * is read by reflection through the field helper. The close button then finishes the activity.
 */
package com.alneno.client

import android.content.pm.PackageManager
import android.support.design.widget.FloatingActionButton
import android.view.View
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrcodeActivityTest {
    private fun light(activity: QrcodeActivity) = activity.findViewById<FloatingActionButton>(R.id.btnLight)

    @Test
    fun torchTogglesOnlyWithAFlashAndCloseFinishes() {
        val noFlash = Robolectric.buildActivity(QrcodeActivity::class.java).setup().get()
        assertNotEquals(View.VISIBLE, light(noFlash).visibility)

        // Set before the second build so that this activity starts with a flash present; the first
        // activity was built without it.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val activity = Robolectric.buildActivity(QrcodeActivity::class.java).setup().get()
        light(activity).performClick()
        assertTrue(activity.field<Boolean>("isFlashOn"))
        light(activity).performClick()
        assertFalse(activity.field<Boolean>("isFlashOn"))

        activity.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(activity.isFinishing)
    }
}
