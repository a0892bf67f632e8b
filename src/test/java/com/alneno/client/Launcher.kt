/*
 * Launches the app the way a home-screen tap would. SplashActivity is built from a MAIN/LAUNCHER
 * intent and is told the location permission was granted. The main looper is then advanced by 2000
 * ms, and MainActivity is built from the intent the splash started. After about three seconds of
 * idling, the test prints the visible view tree with ids and texts, plus the latest dialog if
 * there is one, and writes the window as a PNG.
 */
package com.alneno.client

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

// The README's start command: launches the app as a user's launcher would and prints what its screen shows
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        println("SplashActivity shown; the user allows the location permission")
        shadowOf(splash.application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        // The grant result 0 is PackageManager.PERMISSION_GRANTED, and the request code must match
        // the one SplashActivity checks.
        splash.onRequestPermissionsResult(101, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(0))
        // Runs every main-looper task due within the next 2000 ms, so delayed work posted by the
        // splash fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        // Sleeping between idles gives background threads real time to post their results; 30
        // rounds of 100 ms come to about 3 s.
        repeat(30) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        println("Now showing: ${main.javaClass.simpleName}")
        dump(main.window.decorView, "")
        ShadowDialog.getLatestDialog()?.let { println("Dialog:"); dump(it.window!!.decorView, "  ") }
        val root = main.window.decorView
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw. NATIVE graphics mode is what makes draw produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Relative to the working directory; the target directory must exist, or opening the
        // stream throws.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }

    private fun dump(view: View, indent: String) {
        // Views that are INVISIBLE or GONE are skipped together with their whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Views without a positive id print no id.
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        // TextView subclasses such as Button also print their text, in quotes.
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName} $id$text")
        // Depth-first, with two more spaces of indent per level.
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ")
    }
}
