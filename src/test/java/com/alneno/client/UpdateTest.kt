/*
 * Robolectric tests of the update check against the local charging server, whose api/version
 * answer drives it. In the first test, MainActivity's setup leads to an update dialog; confirming
 * it downloads the server's package and starts an ACTION_VIEW installer intent, while a download
 * from an unknown path ends in a toast starting with 更新失败. In the second, the server's version is
 * set to the app's own, so the check only logs both numbers and shows no dialog.
 */
package com.alneno.client

import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import com.alneno.client.common.Config
import com.alneno.client.common.Constants
import com.alneno.client.manager.UpdateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @Test
    fun newerVersionOffersTheUpdateAndItsDownloadGoesToTheInstaller() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var installer: Intent? = null
        await { shadowOf(main).nextStartedActivity?.also { installer = it } != null }
        assertEquals(Intent.ACTION_VIEW, installer!!.action)
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        // 4096 bytes is the size of the package the charging server builds for
        // download/alneno.apk.
        assertEquals(4096L, File(installer!!.data!!.path!!).length())

        // The server answers an unknown api path with HTTP 404, which the download stub turns into
        // an error.
        UpdateManager.downloadUpdate(main, Constants.Url.BASE + "api/missing.apk")
        await { ShadowToast.getTextOfLatestToast()?.startsWith("更新失败") == true }
    }

    @Test
    fun sameVersionOffersNothing() {
        // the stand-in runs outside Robolectric's sandbox, in the class loader that started it
        val version = ClassLoader.getSystemClassLoader().loadClass("chargingserver.ChargingServer").getField("version")
        version.setInt(null, Config.VERSION)
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val logs = recordLogs()
            UpdateManager.checkUpdate(main)
            await { logs.contains("Remote: ${Config.VERSION} Local: ${Config.VERSION}") }
            assertNull(ShadowDialog.getLatestDialog())
        } finally {
            version.setInt(null, 2)
        }
    }
}
