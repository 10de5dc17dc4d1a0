/*
 * Robolectric tests for ShellActivity, the WebView screen. They cover signing the page in with a
 * one-time ticket and the response to each failure, and which URLs the WebView keeps or hands off.
 * They also cover microphone and file-chooser handling, the native recording bridge, downloads,
 * and the update offer and install. Each test starts signed in through Stand. Private timestamps
 * are moved back by reflection to simulate elapsed time, and chosen Stand paths get replaced
 * answers.
 */
package com.ixsator.supai.call

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.text.Html
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Stand.signIn()
    }

    private fun shell(intent: Intent? = null) = Robolectric.buildActivity(ShellActivity::class.java, intent).setup().get()
    /**
     * The last URL passed to loadUrl. Error pages go through loadDataWithBaseURL instead and are
     * read by message().
     */
    private fun ShellActivity.loaded() = shadowOf(web()).lastLoadedUrl
    private fun ShellActivity.message() = shadowOf(web()).lastLoadDataWithBaseURL?.data ?: ""
    /**
     * The page is signed in by loading the webview URL that carries the ticket.
     */
    private fun ShellActivity.ticketLoaded() = loaded()?.startsWith(Stand.url + "/web/auth/app/webview?ticket=") == true
    private fun ShellActivity.go(url: String): Boolean = shadowOf(web()).webViewClient.shouldOverrideUrlLoading(web(), request(url))
    /**
     * Returning null from shouldInterceptRequest lets the WebView make the request itself.
     */
    private fun ShellActivity.post(url: String) = shadowOf(web()).webViewClient.shouldInterceptRequest(web(), request(url, "POST"))

    /**
     * Sets a private Long field by reflection, used to age lastSignInMs and lastUpdateCheckMs.
     */
    private fun ShellActivity.set(field: String, v: Long) =
        ShellActivity::class.java.getDeclaredField(field).apply { isAccessible = true }.setLong(this, v)

    @Test
    fun signsTheWebViewInWithATicket() {
        val a = shell()
        waitFor("ticket url") { a.ticketLoaded() }
        // The extra header marks the load as coming from the app's WebView.
        assertEquals("1", shadowOf(a.web()).lastAdditionalHttpHeaders["X-Supai-Webview"])
        // Following the ticket URL lands on /web/.
        assertEquals("/web/", Stand.redirect(a.loaded()!!))
    }

    @Test
    fun signInFailures() {
        val token = Auth.token
        // Each call gives the ticket endpoint one fixed answer and opens a fresh screen.
        fun ticketAnswers(r: MockResponse): ShellActivity {
            Stand.override = { if (it.path == "/web/api/app/webview-ticket") r else null }
            return shell()
        }
        ticketAnswers(MockResponse().setResponseCode(404)).let { a ->
            waitFor("404") { a.message().contains(Html.escapeHtml("服务器版本过旧，不支持 App 登录")) }
        }
        ticketAnswers(MockResponse().setResponseCode(500).setBody("{\"error\":\"坏了\"}")).let { a ->
            waitFor("500") { a.message().contains(Html.escapeHtml("登录失败：坏了")) && a.message().contains("supaicall://retry") }
        }
        ticketAnswers(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)).let { a ->
            waitFor("no network") { a.loaded() == Stand.url + "/web/" }
        }
        assertEquals(token, Auth.token)
        ticketAnswers(MockResponse().setResponseCode(401)).let { a ->
            waitFor("401") { a.isFinishing }
            assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
        assertNull(Auth.token)
    }

    @Test
    fun pageRules() {
        val a = shell()
        waitFor("ticket url") { a.ticketLoaded() }
        // Off-site https links go to an outside browser. true means the WebView does not load
        // them.
        assertTrue(a.go("https://example.org/x"))
        assertEquals(Uri.parse("https://example.org/x"), shadowOf(a).nextStartedActivity.data)
        assertTrue(a.go("ftp://example.org/x"))
        // Other schemes are swallowed and nothing is opened.
        assertNull(shadowOf(a).nextStartedActivity)
        // The server's own pages, the ticket URL included, stay in the WebView.
        assertFalse(a.go(Stand.url + "/web/tasks"))
        assertFalse(a.go(Stand.url + "/web/auth/app/webview?ticket=x"))
        // an auth page long after the sign-in: signed in again, silently
        val first = a.loaded()
        // Moving the last sign-in 16 s back takes it past the window in which an auth page means
        // failure. This login page therefore triggers a silent new ticket.
        a.set("lastSignInMs", System.currentTimeMillis() - 16000)
        assertTrue(a.go(Stand.url + "/web/login"))
        waitFor("new ticket") { a.loaded() != first && a.ticketLoaded() }
        // supaicall://retry signs in again too
        val second = a.loaded()
        assertTrue(a.go("supaicall://retry"))
        waitFor("retry") { a.loaded() != second && a.ticketLoaded() }
        // straight after a sign-in, an auth page again means the session can't be had: log out
        val token = Auth.token
        assertTrue(a.go(Stand.url + "/web/auth/app/login"))
        waitFor("login screen") { a.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertNull(Auth.token)
        // Restoring the token locally shows that the logout also revoked it on the server.
        Auth.save(token!!)
        assertFalse(Api.loggedIn())
    }

    @Test
    fun logoutFormEndsTheSession() {
        val a = shell()
        waitFor("ticket url") { a.ticketLoaded() }
        a.set("lastSignInMs", System.currentTimeMillis() - 16000)
        // The logout POST is let through, yet it marks the session as ended. The next login page
        // logs out even though the last sign-in is 16 s old.
        assertNull(a.post(Stand.url + "/web/auth/logout"))
        assertTrue(a.go(Stand.url + "/web/login"))
        waitFor("login screen") { a.isFinishing }
        assertNull(Auth.token)
    }

    /**
     * A fake permission request that records whether it was granted or denied.
     */
    private class Perm(private val origin: String, private val res: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = res
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun microphoneOnlyForTheServersAudio() {
        val a = shell()
        val chrome = shadowOf(a.web()).webChromeClient
        val audio = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // Pages from other origins never get the microphone.
        Perm("https://example.org", audio).also { chrome.onPermissionRequest(it); assertTrue(it.denied) }
        // Asking for video together with audio is denied, even from the server's origin.
        Perm(Server.origin, audio + PermissionRequest.RESOURCE_VIDEO_CAPTURE).also { chrome.onPermissionRequest(it); assertTrue(it.denied) }
        // not yet allowed: the system asks, then the page gets its answer
        val asked = Perm(Server.origin, audio).also { chrome.onPermissionRequest(it) }
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        // Result 0 is PERMISSION_GRANTED. The pending page request is then answered with only the
        // audio resource.
        a.onRequestPermissionsResult(shadowOf(a).lastRequestedPermission.requestCode, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(0))
        assertEquals(audio.toList(), asked.granted!!.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Once the app holds the permission, requests are granted without asking.
        Perm(Server.origin, audio).also { chrome.onPermissionRequest(it); assertEquals(audio.toList(), it.granted!!.toList()) }
    }

    @Test
    fun oneFileChooserAtATime() {
        val c = Robolectric.buildActivity(ShellActivity::class.java).setup()
        val a = c.get()
        val chrome = shadowOf(a.web()).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val answers = ArrayList<Any?>()
        // Each callback records its answer. null means the chooser was cancelled.
        val cb = { ValueCallback<Array<Uri>> { answers.add(it?.toList()) } }
        assertTrue(chrome.onShowFileChooser(a.web(), cb(), params))
        // Opening a second chooser cancels the first one, answering it with null.
        assertTrue(chrome.onShowFileChooser(a.web(), cb(), params))
        assertEquals(listOf<Any?>(null), answers)
        // the one still open is answered when the screen goes
        c.destroy()
        // Destroying the activity cancels the chooser still open, so no callback is left
        // unanswered.
        assertEquals(listOf<Any?>(null, null), answers)
    }

    @Test
    fun nativeMicRecordsForThePage() {
        val a = shell()
        // The private NativeMic instance, driven directly through its WebMessage listener.
        val mic = ShellActivity::class.java.getDeclaredField("mic").apply { isAccessible = true }.get(a) as NativeMic
        val replies = ArrayList<JSONObject>()
        val proxy = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) { replies.add(JSONObject(message)) }
            override fun postMessage(message: ByteArray) {}
        }
        fun send(msg: String, origin: String = Server.origin) =
            mic.onPostMessage(a.web(), WebMessageCompat(msg), Uri.parse(origin), true, proxy)
        // Returns the reply's reason when present, otherwise its ok flag as "true" or "false".
        fun last() = replies.last().let { it.optString("reason").ifEmpty { it.optBoolean("ok").toString() } }

        send("""{"id":1,"cmd":"start"}""", "https://example.org")
        // Messages from other origins get no reply at all.
        assertTrue(replies.isEmpty())
        send("""{"id":1,"cmd":"prepare"}""")
        // -1 is PERMISSION_DENIED.
        a.onRequestPermissionsResult(NativeMic.REQUEST_CODE, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(-1))
        assertEquals("denied", last())
        // The denial holds for later commands until the permission is granted.
        send("""{"id":2,"cmd":"start"}"""); assertEquals("denied", last())
        send("""{"id":3,"cmd":"jump"}"""); assertEquals("unknown_command", last())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        send("""{"id":4,"cmd":"prepare"}"""); assertEquals("true", last())
        // Stop before start is refused.
        send("""{"id":5,"cmd":"stop","send":true}"""); assertEquals("not_recording", last())
        send("""{"id":6,"cmd":"start"}"""); assertEquals("true", last())
        send("""{"id":7,"cmd":"stop","send":true}""")
        // The reply carries the request id, an audio/mp4 MIME type and the recording as base64.
        assertEquals(7, replies.last().getInt("id"))
        assertEquals("audio/mp4", replies.last().getString("mime"))
        assertTrue(replies.last().has("b64"))
    }

    @Test
    fun pageDownloadGoesToDownloadManagerWithCookies() {
        val a = shell()
        // A cookie for the server's path, which the download request must carry.
        CookieManager.getInstance().setCookie(Stand.url + "/web/", "sid=abc")
        shadowOf(a.web()).downloadListener.onDownloadStart(Stand.url + "/web/tasks.csv", "UA",
            "attachment; filename=\"tasks.csv\"", "text/csv", 10)
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        val req = shadowOf(dm.getRequest(0))
        assertEquals(Uri.parse(Stand.url + "/web/tasks.csv"), req.uri)
        assertTrue(req.requestHeaders.any { it.first == "Cookie" && it.second.contains("sid=abc") })
        // The file name comes from the Content-Disposition filename.
        assertTrue(req.destination.toString().endsWith("/tasks.csv"))
    }

    private fun publish(code: Int) {
        // A 2048-byte apk plus its latest.json describe the published build.
        File(Stand.appDir, "supai-call.apk").writeBytes(ByteArray(2048))
        File(Stand.appDir, "latest.json").writeText(
            """{"versionCode":$code,"versionName":"0.6.0","notes":"修了一些问题","filename":"supai-call.apk"}""")
    }

    @Test
    fun newerAppIsOfferedAndInstalled() {
        // versionCode 10 is offered here, while 9 in updateCheckRules is not.
        publish(10)
        try {
            val c = Robolectric.buildActivity(ShellActivity::class.java).setup()
            val a = c.get()
            waitFor("update dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            // 2048 bytes is about 0.002 MB, shown as 0.0 MB.
            assertTrue(shadowOf(dialog).message.toString().contains("最新 0.6.0（0.0 MB）"))
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
            val req = shadowOf(dm.getRequest(0))
            assertEquals(Uri.parse(Stand.url + "/web/app/download"), req.uri)
            // Marks the queued update as finished, then broadcasts its completion with id 0, the
            // id of the first enqueued request.
            req.status = DownloadManager.STATUS_SUCCESSFUL
            a.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
            shadowOf(Looper.getMainLooper()).idle()
            // not yet allowed to install: the setting first, then the installer on return
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
            // Allowing installs and resuming the activity lets the parked apk go on to the
            // installer.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            c.pause().resume()
            val install = shadowOf(a).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            // The FileProvider URI for the app's external Downloads directory.
            assertEquals("content://com.ixsator.supai.call.files/downloads/supai-call.apk", install.dataString)
            // shown once: a later check (6 h on) doesn't show it again
            ShadowAlertDialog.reset()
            // Moving the check 7 h back makes the next resume check again, yet the same version is
            // not offered a second time.
            a.set("lastUpdateCheckMs", System.currentTimeMillis() - 7 * 3600_000L)
            c.pause().resume()
            waitFor("second check") { Stand.paths.count { it == "/web/app/latest" } >= 2 }
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
        } finally {
            // Removed so that other tests see nothing published.
            File(Stand.appDir, "latest.json").delete()
        }
    }

    @Test
    fun updateCheckRules() {
        publish(9)
        try {
            val before = Stand.paths.count { it == "/web/app/latest" }
            val c = Robolectric.buildActivity(ShellActivity::class.java).setup()
            waitFor("check") { Stand.paths.count { it == "/web/app/latest" } == before + 1 }
            // 5 h back is too recent, so the resume does not check again.
            c.get().set("lastUpdateCheckMs", System.currentTimeMillis() - 5 * 3600_000L)
            c.pause().resume()
            // Gives a check that should not happen time to show up in Stand.paths.
            Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle()
            assertEquals(before + 1, Stand.paths.count { it == "/web/app/latest" })
            // versionCode 9 produces no dialog.
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
        } finally {
            File(Stand.appDir, "latest.json").delete()
        }
    }
}
