package com.ixsator.supai.call

import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.util.Collections
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.SupaiServer

/**
 * The stand-in server in-process, with supai.server pointed at it. Tests read the SMS code from its
 * console, as a person would; `override` lets a test answer one request itself (an error page, a
 * dropped connection).
 */
object Stand {
    private val console = ByteArrayOutputStream()
    val appDir: File = Files.createTempDirectory("supai-app").toFile()
    val paths: MutableList<String> = Collections.synchronizedList(ArrayList())
    @Volatile var override: ((RecordedRequest) -> MockResponse?)? = null

    val url: String by lazy {
        val out = System.out
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            override fun write(b: ByteArray, off: Int, len: Int) {
                out.write(b, off, len); synchronized(console) { console.write(b, off, len) }
            }
        }, true, "UTF-8"))
        val stand = SupaiServer(File("stubs/server/data"), appDir)
        val web = MockWebServer()
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                paths.add(request.requestUrl!!.encodedPath)
                return override?.invoke(request) ?: stand.dispatch(request)
            }
        }
        web.start()
        "http://127.0.0.1:${web.port}".also { System.setProperty("supai.server", it) }
    }

    fun smsCode(phone: String): String = synchronized(console) {
        Regex("SMS $phone: (\\d{6})").findAll(console.toString("UTF-8")).last().groupValues[1]
    }

    /** Where the server sends a browser that opens this URL (its Location header). */
    fun redirect(url: String): String? = Api.client.newBuilder().followRedirects(false).build()
        .newCall(Request.Builder().url(url).build()).execute().use { it.header("Location") }

    /** Signs the phone in through the app's own Api and stores the session, as LoginActivity does. */
    fun signIn(phone: String = "13800138000") {
        url
        override = null
        Auth.init(RuntimeEnvironment.getApplication())
        Api.phoneSend(phone)
        Auth.save(Api.phoneVerify(phone, smsCode(phone)))
    }
}

fun ShellActivity.web() = window.decorView.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** A navigation as the WebView hands it to the shell's WebViewClient. */
fun request(url: String, method: String = "GET") = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = method
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Runs the main looper until cond holds; background threads post their results there. */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000
    while (!cond()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (System.nanoTime() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(10)
    }
}
