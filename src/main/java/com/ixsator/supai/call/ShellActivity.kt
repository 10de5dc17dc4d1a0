/*
 * Hosts the server's mobile web pages in a full-screen WebView and routes anything outside them to
 * native screens or other apps. The WebViewClient decides each navigation: supaicall links become
 * native actions, other origins go to external apps, and server auth or login paths lead to a
 * silent sign-in or a return to LoginActivity. signIn trades the stored token for a ticket on a
 * worker thread, loads the ticket URL, and sets a flag so back history is cleared once a normal
 * /web/ page finishes. The WebChromeClient passes file chooser and microphone requests to the
 * system, keeping the pending callback or request in fields until onActivityResult or
 * onRequestPermissionsResult answers it. On resume, an update check runs at most once per six
 * hours unless the last attempt failed.
 */
package com.ixsator.supai.call

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.IOException

import kotlin.concurrent.thread

/**
 * 套壳主界面：全屏 WebView 载入服务器的手机版页面（/web/）。
 *
 * 安全基线：
 *  - WebView 仅放行服务器同源页面，跨源链接交给外部应用打开；
 *  - SupaiNative 消息桥只对服务器源开放。
 */
class ShellActivity : Activity() {

    companion object {
        /**
         * Request codes that route replies in onActivityResult and onRequestPermissionsResult back
         * to the chooser or web microphone request that started them.
         */
        private const val FILE_REQUEST = 42
        private const val WEB_MIC_REQUEST = 43
        /**
         * 6 * 3600 * 1000 = 21,600,000 ms; the L suffix keeps the product a Long.
         */
        private const val UPDATE_CHECK_INTERVAL_MS = 6 * 3600 * 1000L
    }

    private lateinit var web: WebView
    private lateinit var mic: NativeMic
    /**
     * Chooser callback the WebView is waiting on; it is held until onActivityResult or onDestroy
     * answers it.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Written from shouldInterceptRequest, which the WebView calls off the main thread, and read
     * in shouldOverrideUrlLoading; once true, later auth redirects end the session instead of
     * silently signing in again.
     */
    @Volatile private var loggedOut = false
    private var pendingWebPermission: PermissionRequest? = null
    private lateinit var downloads: Downloads
    /**
     * Volatile because the worker thread in checkForUpdate resets it to 0 when the query fails.
     */
    @Volatile private var lastUpdateCheckMs = 0L
    /**
     * Time of the last silent sign-in; an auth redirect arriving within 15 s of it is treated as
     * that sign-in having failed.
     */
    private var lastSignInMs = 0L
    /**
     * Set by signIn so the ticket URL and auth pages are dropped from back history after the first
     * regular page loads.
     */
    private var clearHistory = false
    /**
     * versionCode already shown in the update dialog, 0 until one is shown; written on the UI
     * thread and read on the update thread.
     */
    private var promptedVersion = 0

    private val client = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            // Custom-scheme links, such as the retry link in showMessage, always return true so
            // the WebView never tries to load them; unknown hosts do nothing.
            if (uri.scheme == "supaicall") {
                when (uri.host) {
                    "retry" -> signIn()
                    "call" -> startActivity(
                        Intent(this@ShellActivity, CallActivity::class.java)
                            .putExtra(CallActivity.EXTRA_TASK, uri.getQueryParameter("task")))
                }
                return true
            }
            // Pages that Server.isOwn rejects never load here; only http, https, mailto and tel
            // are handed to other apps, and other schemes are dropped without notice.
            if (!Server.isOwn(uri)) {
                // 跨源一律交给外部应用打开，不在 WebView 内导航。
                if (uri.scheme == "http" || uri.scheme == "https" ||
                    uri.scheme == "mailto" || uri.scheme == "tel") {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(this@ShellActivity, "没有可以打开这个链接的应用",
                            Toast.LENGTH_SHORT).show()
                    }
                }
                return true
            }
            val p = uri.path ?: ""
            // For example, /web/login or /web/auth/expired are caught, while
            // /web/auth/app/webview, the ticket URL signIn loads, passes through so signing in
            // cannot loop on itself.
            return if ((p.startsWith("/web/auth/") && p != "/web/auth/app/webview") ||
                p == "/web/login"
            ) {
                // 服务器登录/会话失效：优先静默续登，不露出服务器登录页。
                if (loggedOut || System.currentTimeMillis() - lastSignInMs < 15000) {
                    // This branch runs after the page's own logout POST, or when the server sends
                    // the app back to auth within 15 s of a sign-in (for example at 12 s, meaning
                    // the fresh ticket was refused). In either case the session is ended on a
                    // worker thread and the login screen opens.
                    thread { Api.logout(); Auth.clear(); runOnUiThread { toLogin() } }
                } else {
                    signIn()
                }
                true
            } else {
                false
            }
        }

        // Observes requests only; returning null lets the WebView load every request normally.
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            if (request.method == "POST" && Server.isOwn(request.url) &&
                request.url.path == "/web/auth/logout") {
                loggedOut = true
            }
            return null
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // Cancels any native mic session started by the previous page when a new page begins
            // loading.
            mic.cancel()
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // The ticket URL and auth pages lie under /web/auth/, so history is cleared only on
            // the first regular page after them, and Back cannot return to a spent ticket.
            if (clearHistory && url != null && url.startsWith(Server.baseUrl + "/web/") &&
                !url.contains("/web/auth/")
            ) {
                clearHistory = false
                view.clearHistory()
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame failures replace the page with an error; failed images or scripts
            // are ignored.
            if (request.isForMainFrame) {
                showMessage("无法打开页面（${error.description}）。请检查网络。")
            }
        }
    }

    private val chrome = object : WebChromeClient() {
        override fun onShowFileChooser(
            view: WebView, callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams,
        ): Boolean {
            // A chooser that is still open is answered with null first, so its page is not left
            // waiting.
            fileCallback?.onReceiveValue(null)
            fileCallback = callback
            return try {
                startActivityForResult(params.createIntent(), FILE_REQUEST)
                true
            } catch (e: ActivityNotFoundException) {
                // Returning false tells the WebView no chooser was shown, so the callback is not
                // kept.
                fileCallback = null
                false
            }
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            val own = Server.isOwn(request.origin)
            // A request that includes any resource besides audio capture, such as the camera, is
            // denied as a whole.
            val onlyAudio = request.resources.all {
                it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
            }
            if (!own || !onlyAudio) {
                request.deny()
                return
            }
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                request.grant(request.resources)
            } else {
                // The request is parked until onRequestPermissionsResult answers it with
                // WEB_MIC_REQUEST.
                pendingWebPermission = request
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), WEB_MIC_REQUEST)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Auth must be initialised before signIn reads Auth.token below.
        Auth.init(this)
        mic = NativeMic(this)

        web = WebView(this)
        setContentView(web, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            setSupportMultipleWindows(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Appends an app marker and version to the WebView's default user agent so the server
            // can tell the shell apart from a browser.
            userAgentString = "$userAgentString SupaiApp/${BuildConfig.VERSION_NAME}"
        }
        CookieManager.getInstance().setAcceptCookie(true)
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The bridge is visible to JavaScript only in frames whose origin matches
            // Server.origin; WebViews without the feature get no bridge.
            WebViewCompat.addWebMessageListener(
                web, NativeMic.NAME, setOf(Server.origin), mic)
        }
        web.webViewClient = client
        web.webChromeClient = chrome
        downloads = Downloads(this)
        // Registered here and unregistered in onDestroy.
        downloads.register()
        web.setDownloadListener { url, _, cd, mime, _ ->
            downloads.start(url, cd, mime)
        }

        // A call deep link opens CallActivity on top while the shell still loads underneath.
        handleIntent(intent)
        if (savedInstanceState != null) {
            // After recreation the saved WebView history is restored instead of requesting a new
            // ticket.
            web.restoreState(savedInstanceState)
        } else {
            signIn()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest intent for later reads.
        setIntent(intent)
        handleIntent(intent)
    }

    // supaicall://call 深链：直接打开原生拨号页。
    private fun handleIntent(i: Intent?): Boolean {
        val uri = i?.data ?: return false
        if (uri.scheme == "supaicall" && uri.host == "call") {
            // Clearing the data stops the same intent from opening the call screen again if it is
            // handled a second time.
            i.data = null // 消费深链
            startActivity(
                Intent(this, CallActivity::class.java)
                    .putExtra(CallActivity.EXTRA_TASK, uri.getQueryParameter("task")))
            return true
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        downloads.resumePendingInstall()
        checkForUpdate()
    }

    /**
     * 静默检查服务器上是否有更新版本；有则弹窗提示，同一版本只提示一次。
     * 查询失败静默忽略，下次回到前台时重试。
     */
    private fun checkForUpdate() {
        val now = System.currentTimeMillis()
        // A value of 0 (initial or after a failure) always passes this check, since now minus 0
        // exceeds six hours.
        if (now - lastUpdateCheckMs < UPDATE_CHECK_INTERVAL_MS) return
        lastUpdateCheckMs = now
        thread {
            val u = try {
                Api.latestApp()
            } catch (e: Exception) {
                // Resetting to 0 makes the next onResume retry instead of waiting six hours.
                lastUpdateCheckMs = 0
                null
            }
            if (u != null && u.versionCode > BuildConfig.VERSION_CODE &&
                u.versionCode != promptedVersion) {
                runOnUiThread {
                    // The activity may have finished while the query ran, and a dialog cannot be
                    // shown on a finished activity.
                    if (!isFinishing && !isDestroyed) showUpdateDialog(u)
                }
            }
        }
    }

    private fun showUpdateDialog(u: AppUpdate) {
        // Recorded before showing, so later checks skip this version even if the user picks Later.
        promptedVersion = u.versionCode
        // For example, 15,728,640 bytes / 1,048,576 = 15.0, shown as "（15.0 MB）"; a size of 0 or
        // less omits the part.
        val size = if (u.size > 0) String.format("（%.1f MB）", u.size / 1048576.0) else ""
        val name = u.versionName.ifBlank { "#${u.versionCode}" }
        val notes = if (u.notes.isBlank()) "" else "\n\n${u.notes}"
        AlertDialog.Builder(this)
            .setTitle("发现新版本")
            .setMessage(
                "当前 ${BuildConfig.VERSION_NAME}，最新 $name$size$notes" +
                "\n\n下载完成后会自动弹出安装界面，覆盖安装即可。")
            .setPositiveButton("下载") { _, _ ->
                val stableName = u.filename.ifBlank { null }
                // A Content-Disposition header is built only when the server gave a filename;
                // otherwise null is passed.
                downloads.start(
                    Server.baseUrl + "/web/app/download",
                    stableName?.let { "attachment; filename=\"$it\"" },
                    "application/vnd.android.package-archive",
                    true,
                )
            }
            .setNegativeButton("稍后", null)
            .show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    /** 用 token 换取 webview ticket，再带着 ticket 打开服务器的 App 登录地址。 */
    private fun signIn() {
        // With no stored token there is nothing to exchange, so the login screen opens directly.
        if (Auth.token == null) {
            toLogin()
            return
        }
        // Both are set before the ticket request so the redirect check and history cleanup apply
        // to the load that follows.
        lastSignInMs = System.currentTimeMillis()
        clearHistory = true
        thread {
            try {
                val ticket = Api.webviewTicket()
                // Uri.encode keeps characters in the ticket from breaking the query string.
                val url = Server.baseUrl + "/web/auth/app/webview?ticket=" + Uri.encode(ticket)
                // The header is sent with this first request only, not with later navigations.
                runOnUiThread { web.loadUrl(url, mapOf("X-Supai-Webview" to "1")) }
            } catch (e: ApiException) {
                runOnUiThread {
                    when (e.status) {
                        // 401 means the token was rejected, so it is cleared and the user must log
                        // in again.
                        401 -> { Auth.clear(); toLogin() }
                        404 -> showMessage("服务器版本过旧，不支持 App 登录，请先更新服务器。")
                        else -> showMessage("登录失败：${e.message}")
                    }
                }
            } catch (e: IOException) {
                // On network failure the plain /web/ page opens with whatever cookies exist; if
                // the session is gone, the resulting auth redirect is caught by the client.
                runOnUiThread {
                    // 网络异常：直接打开页面。
                    web.loadUrl(Server.baseUrl + "/web/")
                }
            }
        }
    }

    internal fun toLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        // Finishing the shell means Back from the login screen does not return to it.
        finish()
    }

    private fun showMessage(text: String) {
        web.loadDataWithBaseURL(null,
            "<meta name='viewport' content='width=device-width'><body style='font-family:sans-serif;padding:24px'>" +
                "<p>${Html.escapeHtml(text)}</p>" +
                "<p><a href='supaicall://retry'>重试</a></p>",
            "text/html", "utf-8", null)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILE_REQUEST) {
            // parseResult gives null when the user cancels, which still releases the page's file
            // input.
            fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            fileCallback = null
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, results: IntArray) {
        // Only the first result counts; an empty result array, as when the prompt is dismissed,
        // counts as denied.
        val granted = results.firstOrNull() == PackageManager.PERMISSION_GRANTED
        when (requestCode) {
            NativeMic.REQUEST_CODE -> mic.onPermissionResult(granted)
            WEB_MIC_REQUEST -> {
                pendingWebPermission?.let {
                    if (granted) it.grant(it.resources) else it.deny()
                }
                pendingWebPermission = null
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back walks the web history first and closes the activity only when none is left.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    override fun onStop() {
        // Stops native recording whenever the activity leaves the foreground.
        mic.cancel()
        super.onStop()
    }

    override fun onDestroy() {
        mic.cancel()
        // A pending chooser is answered before the WebView is destroyed.
        fileCallback?.onReceiveValue(null)
        downloads.unregister()
        web.destroy()
        super.onDestroy()
    }
}
