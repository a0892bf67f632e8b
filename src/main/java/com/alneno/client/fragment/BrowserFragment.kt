/*
 * Hosts a WebView that loads the url field and, for pages under the base URL, adds a token header.
 * It exposes a JavaScript bridge named Musion through which the page drives native behaviour: the
 * refresh spinner, the action-bar title, closing the activity with result codes, child browser
 * activities, login, logout, payment, toasts and QR scanning. The url field is the shared state:
 * bridge calls, EventBus handlers and activity results set it and then call load(). Login and
 * top-up raise a flag before handing off, then act when the matching EventBus event arrives while
 * the fragment is started. Bridge methods run on a WebView background thread, so view work inside
 * them is posted with runOnUiThread.
 */
package com.alneno.client.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.zxing.integration.android.IntentIntegrator
import com.alneno.client.BrowserActivity
import com.alneno.client.QrcodeActivity
import com.alneno.client.R
import com.alneno.client.bean.UserToken
import com.alneno.client.common.Config
import com.alneno.client.common.Constants
import com.alneno.client.common.Event
import com.alneno.client.helper.PackageHelper
import com.alneno.client.manager.UserManager
import com.alneno.client.wxapi.WXHelper
import com.orhanobut.logger.Logger

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.fragment_browser.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

import java.util.Timer
import java.util.TimerTask

class BrowserFragment : Fragment() {
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    val ACCESS_CALL_PHONE = 103
    /**
     * Request code for child BrowserActivity instances started by openUrlInNewActivity;
     * onActivityResult checks only the result code, not this value.
     */
    val REQUEST_FROM_BROWSERFRAGMENT = 1001
    /**
     * Result code a child sets through finishActivityAndReload; a parent BrowserFragment responds
     * by reloading its own url.
     */
    val RESULT_NEED_RELOAD = 2001
    /**
     * Result code set by logout, with the login page URL as the intent data; a parent
     * BrowserFragment loads that URL.
     */
    val RESULT_NEED_LOAD = 2002

    /**
     * When true, back() finishes the activity instead of stepping back through WebView history; it
     * is set only by the page through setBackToFinish and is not cleared in this class.
     */
    var backToFinish = false
    /**
     * Raised before a login is handed off (token from the page, WeChat, or reloadUser) so the
     * UserToken handler switches to the profile page; that handler clears it.
     */
    var shouldReloadWhenLoggedIn = false
    /**
     * Raised by pay(); the OnPaySuccess handler calls the page's paySuccess() only while it is
     * set, then clears it.
     */
    var shouldReloadWhenTopup = false
    /**
     * Page to load, read by load() and save(); the host sets it before the view exists, and the
     * bridge, event handlers and activity results change it afterwards.
     */
    var url: String? = null

    /**
     * Bridge object registered in setupWebView; its methods are callable from page scripts as
     * Musion.methodName(...).
     */
    private inner class JSWrapper {
        @JavascriptInterface
        fun startLoading() {
            // view and swipeContainer are null-checked because the fragment's view may be gone by
            // the time a page call arrives.
            activity?.runOnUiThread { view?.swipeContainer?.isRefreshing = true }
        }

        @JavascriptInterface
        fun stopLoading() {
            activity?.runOnUiThread { view?.swipeContainer?.isRefreshing = false }
        }

        @JavascriptInterface
        fun finishActivity() {
            activity?.finish()
        }

        @JavascriptInterface
        fun finishActivityAndReload() {
            activity?.let {
                // The result goes to whatever started this activity for result; a BrowserFragment
                // parent reloads on RESULT_NEED_RELOAD.
                it.setResult(RESULT_NEED_RELOAD, null)
                it.finish()
            }
        }

        @JavascriptInterface
        fun setActionBarTitle(actionBarTitle: String) {
            (activity as AppCompatActivity?)?.let {
                it.runOnUiThread {
                    // The title changes only if the host activity has a support action bar.
                    it.supportActionBar?.setTitle(actionBarTitle)
                }
            }
        }

        @JavascriptInterface
        fun relocateUrl(newUrl: String) {
            // Only records the new URL; nothing loads until reload(), load() or save() runs, for
            // example from the refresh menu item.
            url = newUrl
        }

        @JavascriptInterface
        fun setBackToFinish() {
            backToFinish = true
        }

        @JavascriptInterface
        fun openUrlInNewActivity(raw: String) {
            var targetUrl = raw
            // Relative paths are prefixed with the base URL, so "/orders" becomes BASE +
            // "/orders". Any value starting with "http", including "https", is used unchanged.
            if (!targetUrl.startsWith("http")) targetUrl = Constants.Url.BASE + targetUrl
            val intent = Intent(getActivity(), BrowserActivity::class.java)
            intent.putExtra("url", targetUrl)
            // Started from the fragment so the child's result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(intent, REQUEST_FROM_BROWSERFRAGMENT)
        }

        @JavascriptInterface
        fun parseIntent(url: String) {
            // tel: URIs open the dialer pre-filled rather than placing a call; every other URI
            // goes to ACTION_VIEW.
            when {
                url.startsWith("tel:") -> {
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                    startActivity(intent)
                }
                else -> {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                }
            }
        }

        @JavascriptInterface
        fun login(strToken: String) {
            try {
                // Parses the page's JSON into a UserToken and posts it on EventBus. The flag is
                // raised before posting so this fragment's handler sees it. Malformed JSON is only
                // logged, and nothing is posted.
                val jsonToken = JSONObject(strToken)
                val userToken = UserToken(jsonToken)
                shouldReloadWhenLoggedIn = true
                EventBus.getDefault().post(userToken)
            }
            catch(e: Exception) {
                Logger.d(e.stackTrace)
            }
        }

        @JavascriptInterface
        fun loginByWechat() {
            Logger.d("Log")
            // When WeChat is present, WXHelper starts its login and the flag waits for a UserToken
            // event; otherwise a warning toast is shown.
            if (PackageHelper.isWechatInstalled(getActivity()!!)) {
                WXHelper.getInstance(getActivity()).login()
                shouldReloadWhenLoggedIn = true
            }
            else Toasty.warning(getActivity()!!, "请先安装微信", Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun reloadUser() {
            // Fetches the current user by token id and, on a non-null response, posts it as a
            // UserToken, just as login() does. Errors are only logged. Nothing happens when logged
            // out or when no token is stored.
            if (UserManager.isLoggedIn) {
                val token = UserManager.token ?: return
                AndroidNetworking
                    .get(Constants.Url.API_GETUSERBYTOKEN(token.id))
                    .build()
                    .getAsJSONObject(object : JSONObjectRequestListener {
                        override fun onError(anError: ANError?) {
                            Logger.d(anError?.message)
                        }

                        override fun onResponse(response: JSONObject?) {
                            if (response != null) {
                                val userToken = UserToken(response)
                                shouldReloadWhenLoggedIn = true
                                EventBus.getDefault().post(userToken)
                            }
                        }

                    })
            }
        }

        @JavascriptInterface
        fun logout() {
            // Clears the session first, then finishes with RESULT_NEED_LOAD carrying the login
            // page URL, so a parent BrowserFragment navigates there.
            UserManager.logout()
            activity?.let {
                it.runOnUiThread {
                    val intent = Intent()
                    intent.data = Uri.parse(Constants.Url.PAGE_LOGIN)
                    it.setResult(RESULT_NEED_LOAD, intent)
                    it.finish()
                }
            }
        }

        @JavascriptInterface
        fun share() {
            // Offers a fixed subject and text through the system chooser to any app that accepts
            // plain text.
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, "绿方块")
            intent.putExtra(Intent.EXTRA_TEXT, "【绿方块】更便捷、更安全、更智能的充电方式：扫码即可充电，还可远程查看和管理。 https://charging.example/nexus")
            val chooser = Intent.createChooser(intent, "分享")
            startActivity(chooser)
        }

        @JavascriptInterface
        fun toast(type: String, message: String) {
            context?.let {
                // Type strings other than the five listed show nothing.
                when (type) {
                    "success" -> {
                        Toasty.success(it, message, Toast.LENGTH_SHORT).show()
                    }
                    "normal" -> {
                        Toasty.normal(it, message, Toast.LENGTH_SHORT).show()
                    }
                    "info" -> {
                        Toasty.info(it, message, Toast.LENGTH_SHORT).show()
                    }
                    "error" -> {
                        Toasty.error(it, message, Toast.LENGTH_SHORT).show()
                    }
                    "warning" -> {
                        Toasty.warning(it, message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        @JavascriptInterface
        fun scanQRCode() {
            activity?.let {
                // Scanning starts only when the host is a BrowserActivity; IntentIntegrator starts
                // the capture screen from that activity, so the scan result returns to the
                // activity.
                if (getActivity() is BrowserActivity) {
                    val integrator = IntentIntegrator(it)
                    integrator.setCaptureActivity(QrcodeActivity::class.java)
                    integrator.initiateScan()
                    it.overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top)
                }
            }
        }

        @JavascriptInterface
        fun pay(fee: Double) {
            // The flag is raised after the WeChat payment is requested, so the OnPaySuccess
            // handler will notify the page.
            WXHelper.getInstance(getActivity()).pay(fee)
            shouldReloadWhenTopup = true
        }

        @JavascriptInterface
        fun isWechatInstalled() {
            // The answer is returned asynchronously by evaluating a call to the page's
            // wechatInstalledCallback with true or false.
            val wechatInstalled = WXHelper.getInstance(getActivity()).isWechatInstalled(getActivity()!!)
            activity?.let {
                it.runOnUiThread {
                    view.webview.evaluateJavascript("if (wechatInstalledCallback) { wechatInstalledCallback($wechatInstalled) }", {})
                }
            }
        }

        @JavascriptInterface
        fun lockReload() {
            activity?.let {
                it.runOnUiThread {
                    val layout = view.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
                    // Disabling the layout stops pull-to-refresh; unlockReload(), load() and
                    // save() turn it back on.
                    layout.isEnabled = false
                }
            }
        }

        @JavascriptInterface
        fun unlockReload() {
            activity?.let {
                it.runOnUiThread {
                    val layout = view.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
                    layout.isEnabled = true
                }
            }
        }
    }

    /**
     * Single bridge instance, registered with the WebView under the name Musion.
     */
    private val jsWrapper = JSWrapper()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for this fragment to receive onOptionsItemSelected for the home and refresh
        // items.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_browser, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pull-to-refresh reloads whatever page the WebView currently shows. The refresh menu item
        // differs: it reloads the url field with fresh headers.
        this.view.swipeContainer.setColorSchemeColors(ContextCompat.getColor(context!!,R.color.colorPrimary))
        this.view.swipeContainer.setOnRefreshListener { this@BrowserFragment.view.webview.reload() }
        setupWebView()
        // Loads only if the host set url before the view was created.
        if (url != null) load()
    }

    fun setupWebView() {
        // JavaScript is required for the Musion bridge and the page's callbacks such as paySuccess
        // and wechatInstalledCallback.
        val settings = view.webview.settings
        //set javascript true
        settings.javaScriptEnabled = true

        // Enable the use of localStorage in web pages
        settings.domStorageEnabled = true

        // Block http content inside https pages
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        // 打开网络图片
        settings.blockNetworkImage = false


        view.webview.apply {
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(webView: WebView?, url: String?) {
                    super.onPageFinished(webView, url)
                    // The spinner is stopped on every page finish, pairing with onPageStarted,
                    // which starts it.
                    view.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false
                    Logger.d("Load complete: ${url}")
                    val isChargePage : Boolean? = url?.contains("index.html#/chargeRecord")
                    val isTradingPage : Boolean? = url?.contains("index.html#/tradingRecord")
                    // The charge-record and trading-record pages also disable pull-to-refresh,
                    // until the next load(), save() or unlockReload().
                    if (isChargePage == true){
                        Logger.d("isRefreshing complete: ${url}")
                        view.swipeContainer.isRefreshing = false
                        view.swipeContainer.isEnabled = false
                    }
                    if (isTradingPage == true){
                        Logger.d("isRefreshing complete: ${url}")
                        view.swipeContainer.isRefreshing = false
                        view.swipeContainer.isEnabled = false
                    }
                    if (url != null) {
                        // If the login page finishes loading while a session exists, the fragment
                        // switches to the profile page through load(), which also attaches the
                        // token header.
                        if (url.startsWith(Constants.Url.PAGE_LOGIN) && UserManager.isLoggedIn) {
                            this@BrowserFragment.url = Constants.Url.PAGE_PROFILE
                            load()
                        }
                    }
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    this@BrowserFragment.view.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true
                    Logger.d("Start loading: ${url}")
                }

                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    // Any TLS certificate error cancels the load, so that page is not shown.
                    handler?.cancel()
                }

                override fun shouldOverrideUrlLoading(webview: WebView?, request: WebResourceRequest?): Boolean {
                    // For a null request, request?.url.toString() yields the string "null", which
                    // matches no prefix and falls through to return false.
                    val url = request?.url.toString()
                    // Returning true stops the WebView from navigating; tel: and weixin: links are
                    // handed to other apps, and everything else loads in place.
                    if (url.startsWith("tel:")) {
                        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                        return true
                    }
                    if (url.startsWith("weixin:")) {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (e: ActivityNotFoundException) {
                            // No installed app handles the weixin: link, so a warning toast is
                            // shown instead.
                            Toasty.warning(context!!, "请先安装微信", Toast.LENGTH_SHORT).show()
                        }
                        return true
                    }
                    return false
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(webView: WebView?, progress: Int) {
                    super.onProgressChanged(webView, progress)
                }

                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    // Page console output goes to Logger with its source and line; returning true
                    // marks it as handled.
                    if (consoleMessage == null) return false
                    Logger.i("${consoleMessage.message()} (${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})")
                    return true
                }
            }
            // Added after the clients are set; the object becomes visible to pages from their next
            // load.
            addJavascriptInterface(jsWrapper,"Musion")
        }

    }

    fun reload() {
        // Rebuilds the URL and headers from the url field rather than calling the WebView's own
        // reload().
        load()
    }

    fun back() {
        // Order matters: the page-set flag wins, then WebView history, and the activity finishes
        // only when there is no history left.
        if (backToFinish) {
            activity?.finish()
        } else if (view.webview != null && view.webview.canGoBack()) {
            view.webview.goBack()
        } else {
            activity?.finish()
        }
    }

    fun save() {
        // Builds the same URL and headers as load(), but posts the loadUrl to the WebView's
        // message queue so it runs after the current UI work.
        view.swipeContainer.isEnabled = true
        var newUrl = url
        url?.let {
            if (it.startsWith(Constants.Url.BASE) && UserManager.isLoggedIn) {
                // For logged-in users, URLs under BASE get device and version parameters. For
                // example, BASE + "/a" becomes BASE + "/a?mt_device=android&mt_version=" +
                // version, while BASE + "/a?x=1" gets "&mt_device=..." appended instead.
                val insertionChar = if (it.contains('?')) '&' else '?'
                newUrl += "${insertionChar}mt_device=android&mt_version=${Config.VERSION}"
            }
        }
        val token = UserManager.token?.id
        // The token header is sent to any URL under BASE; its value is null when no token is
        // stored. Other hosts get an empty header map.
        val extraHeaders = if (url?.startsWith(Constants.Url.BASE) == true) hashMapOf("token" to token) else hashMapOf<String, String?>()
        view.webview.post {
            view.webview.loadUrl(newUrl, extraHeaders)
        }
    }

    fun load() {
        // Re-enables pull-to-refresh that a record page or lockReload may have turned off.
        view.swipeContainer.isEnabled = true
        var newUrl = url
        url?.let {
            if (it.startsWith(Constants.Url.BASE) && UserManager.isLoggedIn) {
                val insertionChar = if (it.contains('?')) '&' else '?'
                newUrl += "${insertionChar}mt_device=android&mt_version=${Config.VERSION}"
            }
        }
        Logger.d("load $newUrl")
        val token = UserManager.token?.id
        // The map is typed String to String? so it can still be built when there is no token.
        val extraHeaders = if (url?.startsWith(Constants.Url.BASE) == true) hashMapOf("token" to token) else hashMapOf<String, String?>()
        view.webview.loadUrl(newUrl, extraHeaders)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Both known and unknown items fall through to return true, so every menu event is
        // consumed here.
        when (item?.itemId) {
            android.R.id.home -> {
                back()
            }
            R.id.action_refresh -> {
                reload()
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            ACCESS_CALL_PHONE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration is tied to start and stop, so events posted while the fragment is stopped
        // never reach it.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Receives every UserToken post but acts only when this fragment raised the login flag.
     */
    @Subscribe
    fun onEventMainThread(userToken: UserToken) {
        if (shouldReloadWhenLoggedIn) {
            this.url = Constants.Url.PAGE_PROFILE
            // Loading is delayed by 200 ms on a Timer thread and then posted to the UI thread. If
            // the activity is gone by then, nothing loads and the flag stays set.
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    val activity = activity
                    if (activity != null) {
                        activity.runOnUiThread {
                            load()
                            shouldReloadWhenLoggedIn = false
                            // The welcome toast appears only for users whose account has a bound
                            // mobile number.
                            if (userToken.user.bindMobile) {
                                Toasty.success(context!!, "欢迎使用绿方块", Toast.LENGTH_SHORT, true).show()
                            }
                        }
                    }
                }
            }, 200)
        }
    }

    @Subscribe
    fun onEventMainThread(event: Event.OnPaySuccess) {
        if (shouldReloadWhenTopup) {
            Logger.d("OK")
            // Lets the page react to a payment it started through pay().
            this.view.webview.evaluateJavascript("paySuccess()", null)
            shouldReloadWhenTopup = false
        }
    }

    @Subscribe
    fun onEventMainThread(event: Event.OnSessionNeedsRefreshing) {
        this.url?.let {
            Logger.d(it)
            // Closes the activity only when its current url is a sessions page.
            if (it.startsWith(Constants.Url.PAGE_SESSIONS)) {
                activity?.finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the result code is checked. For example, a child finishing with RESULT_NEED_LOAD
        // and the login URL as data makes this fragment load the login page.
        if (resultCode == RESULT_NEED_RELOAD) {
            reload()
        } else if (resultCode == RESULT_NEED_LOAD) {
            val loadUrl = data?.data
            loadUrl?.let {
                // A result with no data URI leaves url unchanged and loads nothing.
                url = it.toString()
                load()
            }
        }
    }
}
