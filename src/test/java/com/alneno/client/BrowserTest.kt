/*
 * Robolectric tests of BrowserActivity and its BrowserFragment. Each test opens the activity with
 * a url and title extra, then drives the WebView shadow, its WebViewClient and the JavaScript
 * bridge. The tests check loaded URLs, headers, started intents, toasts and result codes. Several
 * tests talk over real HTTP to the local charging server at Constants.Url.BASE. The logOut hook
 * resets the process-wide UserManager.token after each test so a login never carries over.
 */
package com.alneno.client

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v4.widget.SwipeRefreshLayout
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import com.alneno.client.bean.UserToken
import com.alneno.client.common.Constants
import com.alneno.client.common.Event
import com.alneno.client.fragment.BrowserFragment
import com.alneno.client.manager.UserManager
import com.alneno.client.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import org.robolectric.shadows.ShadowLog
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    /**
     * Expected URLs are built from the same base the app uses, so they follow the alneno.base
     * property.
     */
    private val base = Constants.Url.BASE
    private lateinit var activity: BrowserActivity

    /**
     * setup() takes the activity through create, start and resume. Each call replaces the stored
     * activity, so the getters below then read the newest one.
     */
    private fun open(url: String?): BrowserActivity {
        activity = Robolectric.buildActivity(BrowserActivity::class.java,
            Intent().putExtra("url", url).putExtra("title", "标题")).setup().get()
        return activity
    }

    /**
     * These are getters, not stored values: they look the views up again on each use and so follow
     * whichever activity open built last.
     */
    private val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.fragmentBrowser) as BrowserFragment
    private val webView get() = activity.findViewById<WebView>(R.id.webview)
    private val swipe get() = activity.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
    /**
     * The last URL passed to loadUrl, including any query the fragment appended.
     */
    private val lastUrl get() = shadowOf(webView).lastLoadedUrl

    // The page calls the bridge "Musion"
    private fun js(method: String, vararg args: Any) {
        // Fetches the object the fragment registered under that name, then reflectively invokes
        // the first declared method with a matching name. Bridge method names must therefore be
        // unique, and the arguments must fit its parameter types, such as a Double for pay.
        val bridge = shadowOf(webView).getJavascriptInterface("Musion")
        bridge.javaClass.declaredMethods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
    }

    private fun overridden(url: String): Boolean {
        // The proxy answers only getUrl and returns null for every other method, so
        // shouldOverrideUrlLoading may only read the URL: calling a method with a primitive return
        // type on it throws NullPointerException.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
            if (m.name == "getUrl") Uri.parse(url) else null
        } as WebResourceRequest
        // True means the client handled the URL itself and the WebView does not load it.
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request)
    }

    @After
    fun logOut() {
        UserManager.token = null
    }

    @Test
    fun opensTheUrlWithItsTitleGoesBackOrFinishesAndFinishesWithoutAUrl() {
        open("https://example.org/page")
        assertEquals("https://example.org/page", lastUrl)
        assertEquals("标题", activity.supportActionBar!!.title)
        // Pages may never mix HTTP content into an HTTPS page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        // With history, back goes back one page; without history, the home button finishes the
        // activity.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)

        // clickMenuItem returns true when the close item is handled, and the activity then
        // finishes.
        assertTrue(shadowOf(open("https://example.org/")).clickMenuItem(R.id.action_close))
        assertTrue(activity.isFinishing)
        // A missing url extra finishes the activity at once.
        assertTrue(open(null).isFinishing)
    }

    @Test
    fun loadAddsDeviceAndVersionToOwnPagesAndSendsTheTokenWhenLoggedIn() {
        open(base + "index.html#/charge")
        assertEquals(base + "index.html#/charge", lastUrl)
        // Logged out: the URL loads unchanged and no token header is sent.
        assertNull(shadowOf(webView).lastAdditionalHttpHeaders["token"])

        UserManager.token = UserToken(JSONObject(TOKEN_JSON))
        fragment.load()
        // Logged in, on a page of the base host: a URL with no query gets
        // ?mt_device=android&mt_version=1 appended after the hash route, and the token id goes out
        // as the token header.
        assertEquals(base + "index.html#/charge?mt_device=android&mt_version=1", lastUrl)
        assertEquals("token-1", shadowOf(webView).lastAdditionalHttpHeaders["token"])
        fragment.url = base + "index.html#/charge?id=7"
        fragment.load()
        // When a query is already present, the parameters are joined with & instead: ?id=7 becomes
        // ?id=7&mt_device=android&mt_version=1.
        assertEquals(base + "index.html#/charge?id=7&mt_device=android&mt_version=1", lastUrl)
        fragment.url = "https://example.org/"
        fragment.load()
        // Another host gets its URL untouched.
        assertEquals("https://example.org/", lastUrl)
        assertNull(shadowOf(webView).lastAdditionalHttpHeaders["token"]) // not sent to other hosts
    }

    @Test
    fun pageEventsRefreshDialLockAndMoveOnFromLogin() {
        open(base + "index.html#/charge")
        // Calls the SwipeRefreshLayout's private listener field directly, as a pull gesture would,
        // and expects one reload.
        swipe.field<SwipeRefreshLayout.OnRefreshListener>("mListener").onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // A tel: link is handled by opening the dialer, and true stops the WebView from loading
        // it.
        assertTrue(overridden("tel:10086"))
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
        // A weixin: link is started as an intent carrying that URI as its data.
        assertTrue(overridden("weixin://wap/pay?x=1"))
        assertEquals(Uri.parse("weixin://wap/pay?x=1"), shadowOf(activity).nextStartedActivity.data)
        // checkActivities(true) makes startActivity throw when nothing resolves the intent; the
        // client still returns true and shows the install hint instead.
        shadowOf(activity.application).checkActivities(true) // no WeChat app takes the link
        assertTrue(overridden("weixin://wap/pay?x=1"))
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast())
        // Pages on the base host are left to the WebView.
        assertFalse(overridden(base + "index.html"))

        val client = shadowOf(webView).webViewClient
        client.onPageFinished(webView, base + "index.html#/chargeRecord")
        // Finishing a #/chargeRecord page turns pull-to-refresh off.
        assertFalse(swipe.isEnabled)
        client.onPageFinished(webView, Constants.Url.PAGE_LOGIN)
        // The login page moves on only when a token exists.
        assertEquals(base + "index.html#/charge", lastUrl) // not logged in: stays
        UserManager.token = UserToken(JSONObject(TOKEN_JSON))
        client.onPageFinished(webView, Constants.Url.PAGE_LOGIN)
        assertTrue(lastUrl.startsWith(Constants.Url.PAGE_PROFILE))
        // Leaving the #/chargeRecord page turns pull-to-refresh back on.
        assertTrue(swipe.isEnabled)
    }

    @Test
    fun bridgeControlsThePage() {
        open(base + "index.html#/charge")
        // These bridge effects are awaited, not asserted right after the call.
        js("startLoading")
        await { swipe.isRefreshing }
        js("stopLoading")
        await { !swipe.isRefreshing }
        js("lockReload")
        await { !swipe.isEnabled }
        js("unlockReload")
        await { swipe.isEnabled }
        js("setActionBarTitle", "新标题")
        await { activity.supportActionBar!!.title == "新标题" }
        // relocateUrl only replaces the fragment's url; the page changes at the next reload.
        js("relocateUrl", base + "index.html#/other")
        fragment.reload()
        assertEquals(base + "index.html#/other", lastUrl)
        // After setBackToFinish, back finishes the activity even though the WebView has history.
        js("setBackToFinish")
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        open(base + "index.html")
        js("finishActivityAndReload")
        // finishActivityAndReload finishes with result code 2001.
        assertEquals(2001, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        open(base + "index.html")
        js("finishActivity")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bridgeOpensPagesAndIntents() {
        open(base + "index.html")
        // A relative path is resolved against the base URL, while an absolute URL passes through
        // unchanged.
        js("openUrlInNewActivity", "index.html#/pile")
        assertEquals(base + "index.html#/pile", shadowOf(activity).nextStartedActivity.getStringExtra("url"))
        js("openUrlInNewActivity", "https://example.org/")
        assertEquals("https://example.org/", shadowOf(activity).nextStartedActivity.getStringExtra("url"))
        // parseIntent picks the action from the scheme: tel: dials, and https: views.
        js("parseIntent", "tel:10086")
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
        js("parseIntent", "https://example.org/")
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        js("share")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        js("scanQRCode")
        assertEquals(QrcodeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Every toast type shows its message text.
        for (type in listOf("success", "normal", "info", "error", "warning")) {
            js("toast", type, "消息$type")
            assertEquals("消息$type", ShadowToast.getTextOfLatestToast())
        }
        js("loginByWechat")
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast())
        js("isWechatInstalled")
        // The answer is returned by evaluating JavaScript that calls
        // wechatInstalledCallback(false) only if the page defines it.
        await { shadowOf(webView).lastEvaluatedJavascript == "if (wechatInstalledCallback) { wechatInstalledCallback(false) }" }
    }

    @Test
    fun bridgeLogsInReloadsTheUserAndLogsOut() {
        open(Constants.Url.PAGE_LOGIN)
        // login takes the token JSON as a string and stores it in UserManager.
        js("login", TOKEN_JSON)
        assertEquals("token-1", UserManager.token!!.id)
        // the login it asked for brings the profile page
        await { lastUrl.startsWith(Constants.Url.PAGE_PROFILE) }

        UserManager.token!!.user.name = "旧名字"
        // reloadUser fetches the user from the server by token, replacing the local name with the
        // server's 张三.
        js("reloadUser")
        await { UserManager.token!!.user.name == "张三" }

        // a fresh login on the server, then logout unbinds it there
        val login = JSONObject(java.net.URL(base + "api/wechat/login?openid=openid-9").readText())
        UserManager.token = UserToken(login)
        js("logout")
        await { activity.isFinishing }
        assertNull(UserManager.token)
        // Logout finishes with result code 2002 and PAGE_LOGIN as the result data.
        assertEquals(2002, shadowOf(activity).resultCode)
        assertEquals(Constants.Url.PAGE_LOGIN, shadowOf(activity).resultIntent.dataString)
        await {
            // Once unbound, looking the token up fails: readText throws when the server answers
            // with an error status.
            runCatching { java.net.URL(base + "api/token/" + login.getString("id")).readText() }.isFailure
        }
    }

    @Test
    fun payPrepaysOnTheServerAndAPaidAnswerReachesThePage() {
        UserManager.token = UserToken(JSONObject(TOKEN_JSON))
        open(base + "index.html#/topup")
        val logs = recordLogs()
        // pay posts the fee to the prepay API with the current token, so a login is set before
        // opening the page.
        js("pay", 12.5)
        await { logs.any { it.contains("prepay_id") } }
        // the PayReq goes to the WeChat SDK, which declines with no WeChat app here
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg.startsWith("sendReq failed") })
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        // An ERR_OK response, delivered through WXPayEntryActivity's event, makes the page run
        // paySuccess() and closes the callback activity.
        entry.onResp(PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK })
        assertEquals("paySuccess()", shadowOf(webView).lastEvaluatedJavascript)
        assertTrue(entry.isFinishing)
    }

    @Test
    fun scannedPileCodeGoesToThePageAndOtherCodesAreRefused() {
        open(base + "index.html")
        // Starts the scanner through the bridge, then feeds the chosen result and a SCAN_RESULT
        // extra back to the activity as that scan's answer.
        val scan = { resultCode: Int, code: String? ->
            js("scanQRCode")
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, resultCode, Intent().putExtra("SCAN_RESULT", code))
        }
        scan(Activity.RESULT_CANCELED, null)
        // A cancelled scan neither calls the page nor shows a toast.
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
        assertNull(ShadowToast.getLatestToast())

        scan(Activity.RESULT_OK, "https://charging.example/pile/100001")
        // The number captured by QRCODE_PATTERN is passed to setPilePortId as a quoted string.
        assertEquals("setPilePortId(\"100001\");", shadowOf(webView).lastEvaluatedJavascript)
        // Text that fails the pattern is refused with a toast.
        scan(Activity.RESULT_OK, "hello")
        assertEquals("不合法的二维码", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sessionRefreshClosesOnlySessionPages() {
        open(base + "index.html#/profile")
        // The event closes the activity only when it shows PAGE_SESSIONS; the profile page stays
        // open.
        EventBus.getDefault().post(Event.OnSessionNeedsRefreshing())
        assertFalse(activity.isFinishing)
        open(Constants.Url.PAGE_SESSIONS)
        EventBus.getDefault().post(Event.OnSessionNeedsRefreshing())
        assertTrue(activity.isFinishing)
    }
}
