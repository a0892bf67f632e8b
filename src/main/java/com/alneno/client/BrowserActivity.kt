/*
 * Hosts a web page fragment under a toolbar and forwards QR scan results into that page. The
 * target address comes from the launching intent's "url" extra: onCreate calls finish() when it is
 * absent, and onAttachFragment hands it to the BrowserFragment. Back presses and the up button go
 * to the fragment's back(), while the close item finishes the activity. A scan result's pile id,
 * captured by QRCODE_PATTERN, is passed to the page's setPilePortId JavaScript function.
 */
package com.alneno.client

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import android.widget.Toast

import com.google.zxing.integration.android.IntentIntegrator
import com.alneno.client.common.Constants
import com.alneno.client.fragment.BrowserFragment
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.activity_browser.*
import org.json.JSONObject

// 内嵌网页页面，并处理扫码结果
class BrowserActivity : AppCompatActivity() {
    var url : String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        setSupportActionBar(toolbar)

        this.url = intent.getStringExtra("url")
        Logger.d("$url")
        if (this.url == null) {
            finish()
        }

        supportActionBar?.setTitle(intent.getStringExtra("title"))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    // 获取URL并传给网页 Fragment
    override fun onAttachFragment(fragment: Fragment?) {
        super.onAttachFragment(fragment)
        // Reads the extra directly instead of relying on onCreate having already set url before
        // the fragment attaches.
        this.url = intent.getStringExtra("url")

        if (fragment?.javaClass == BrowserFragment::class.java) {
            (fragment as BrowserFragment).url = this.url
            Logger.d("OK")
        }
    }

    // 返回
    override fun onBackPressed() {
        goBack()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.browser, menu)

        // Add white tint to all icons.
        for (index in 0..menu!!.size() - 1) {
            // mutate() gives each icon its own drawable state, so the white tint stays off other
            // users of the same resource.
            menu.getItem(index).icon?.mutate()?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                goBack()
            }
            R.id.action_close -> {
                finish()
            }
        }
        // Returns true for every item, handled or not.
        return true
    }


    private fun goBack() {
        // The nullable cast means a missing fragment makes back handling do nothing.
        with (supportFragmentManager.findFragmentById(R.id.fragmentBrowser) as BrowserFragment?) {
            this?.back()
        }
    }

    // 扫描到二维码之后
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Yields null when the result is not from the scanner, which sends it on to super.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            // Null contents means the scan was cancelled, so nothing happens.
            if (result.contents == null) return

            // Takes the first capture group; when nothing matches, pileId is null and the toast is
            // shown.
            val pileId = Constants.Url.QRCODE_PATTERN.find(result.contents)?.groupValues?.get(1)
            if (pileId != null) {
                Logger.d(pileId)
                // 调用 setPilePortId()，参数按 JS 字符串转义
                with (supportFragmentManager.findFragmentById(R.id.fragmentBrowser)!!) {
                    // With id 12 this runs setPilePortId("12"); and ignores the callback's value.
                    view!!.findViewById<WebView>(R.id.webview)
                            .evaluateJavascript("setPilePortId(${JSONObject.quote(pileId)});", {})
                }
            } else {
                Toast.makeText(this, "不合法的二维码", Toast.LENGTH_LONG).show()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
