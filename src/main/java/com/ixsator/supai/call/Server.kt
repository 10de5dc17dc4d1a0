package com.ixsator.supai.call

import android.net.Uri
import java.net.URI

/** The server the app points at. */
object Server {
    /** System property supai.server points the app at another server (the stand-in in stubs/). */
    val baseUrl: String = System.getProperty("supai.server") ?: BuildConfig.SERVER_URL

    private val uri = URI(baseUrl)
    val host: String = uri.host
    val origin: String = uri.scheme + "://" + uri.authority

    fun isOwn(u: Uri): Boolean {
        if (u.scheme != uri.scheme || u.host != uri.host) return false
        return port(u.scheme, u.port) == port(uri.scheme, uri.port)
    }

    /** WebSocket URL (ws:// or wss://) for a path on the server. */
    fun wsUrl(path: String): String =
        (if (uri.scheme == "https") "wss://" else "ws://") + uri.authority + path

    private fun port(scheme: String?, p: Int): Int = if (p != -1) p else {
        if (scheme == "https") 443 else 80
    }
}
