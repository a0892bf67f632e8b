package com.alneno.client

import android.os.Looper
import com.orhanobut.logger.LogAdapter
import com.orhanobut.logger.Logger
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

// Idles the main looper until the condition holds (answers from the stand-in server arrive on it)
fun await(condition: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    assertTrue("condition not met in time", condition())
}

// Records what the app logs through Logger
fun recordLogs(): MutableList<String> {
    val lines = mutableListOf<String>()
    Logger.clearLogAdapters()
    Logger.addLogAdapter(object : LogAdapter {
        override fun isLoggable(priority: Int, tag: String?) = true
        override fun log(priority: Int, tag: String?, message: String) { lines.add(message) }
    })
    return lines
}

fun <T> Any.field(name: String): T {
    val field = javaClass.getDeclaredField(name)
    field.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    return field.get(this) as T
}
