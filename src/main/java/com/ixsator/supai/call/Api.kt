/*
 * Wraps the server's JSON endpoints under Server.baseUrl. Every public method goes through call().
 * It sends a GET when no body is given and a POST otherwise, attaches the current Auth.token as a
 * Bearer header, and turns any non-2xx reply into ApiException. Callers then read fields from the
 * returned JSONObject. Required fields use get*, which throws JSONException when the field is
 * absent; optional fields use opt* defaults.
 */
package com.ixsator.supai.call

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 服务器 JSON 接口（Server.baseUrl 下的 /web/…），token 以 Bearer 头带上。
 * 非 2xx 抛 ApiException（服务器的错误文案原样给用户看）；网络故障仍是 IOException。
 */
object Api {
    /**
     * Shared client. A connect longer than 10 s, or a read that waits over 20 s for data, fails
     * with an IOException (a socket timeout). Callers see that as a network fault, not as
     * ApiException.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val JSON = "application/json; charset=utf-8".toMediaType()

    private fun call(path: String, body: JSONObject? = null): JSONObject {
        val req = Request.Builder().url(Server.baseUrl + path)
        Auth.token?.let { req.header("Authorization", "Bearer $it") }
        if (body != null) req.post(body.toString().toRequestBody(JSON))
        client.newCall(req.build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            // A body that is empty or not JSON becomes an empty object. Example: a 404 with no
            // body throws ApiException(404, "HTTP 404"). A 2xx reply without JSON makes the
            // caller's later get* lookup throw instead.
            val json = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
            if (!r.isSuccessful) throw ApiException(r.code, json.optString("error").ifEmpty { "HTTP ${r.code}" })
            return json
        }
    }

    /** 发短信验证码，返回冷却秒数。 */
    fun phoneSend(phone: String): Int =
        call("/web/api/app/phone/send", JSONObject().put("phone", phone)).optInt("cooldown")

    /** 验证码登录（首次登录自动建号），返回会话 token。 */
    fun phoneVerify(phone: String, code: String): String =
        call("/web/api/app/phone/verify", JSONObject().put("phone", phone).put("code", code)).getString("token")

    /** 飞书登录的一次性码 + 本地 verifier 换会话 token。 */
    fun exchange(code: String, verifier: String): String =
        call("/web/api/app/exchange", JSONObject().put("code", code).put("verifier", verifier)).getString("token")

    /**
     * Any exception counts as signed out, network failures included.
     */
    fun loggedIn(): Boolean = try { call("/web/api/app/me"); true } catch (_: Exception) { false }

    /** 续期：换到新 token 就存下；失败静默。 */
    fun refreshToken() {
        // The empty JSONObject only turns the request into a POST. If the reply has no token,
        // getString throws and the previously saved token stays.
        try { Auth.save(call("/web/api/app/refresh", JSONObject()).getString("token")) } catch (_: Exception) {}
    }

    /** 吊销服务器端的 token；失败静默。 */
    fun logout() {
        try { call("/web/api/app/logout", JSONObject()) } catch (_: Exception) {}
    }

    /** 一次性的 WebView 登录票据。 */
    fun webviewTicket(): String = call("/web/api/app/webview-ticket", JSONObject()).getString("ticket")

    fun tasks(): List<TaskItem> {
        val a = call("/web/api/app/tasks").getJSONArray("tasks")
        return (0 until a.length()).map {
            val t = a.getJSONObject(it)
            // "no" is required. A missing title or state becomes an empty string, and master
            // defaults to false.
            TaskItem(t.getInt("no"), t.optString("title"), t.optString("state"), t.optBoolean("master"))
        }
    }

    /** 通话票据：404 = 该 task 不可通话，401 = token 失效。 */
    fun ticket(taskNo: Int): Ticket {
        val t = call("/web/api/app/call-ticket", JSONObject().put("task", taskNo))
        return Ticket(t.getString("ticket"), t.getString("ws_path"), t.getInt("mic_rate"))
    }

    /** 服务器上最新的 App；没有则为 null。 */
    fun latestApp(): AppUpdate? {
        val u = call("/web/app/latest")
        // A reply without versionCode means nothing is published. A missing size reads as 0.
        if (!u.has("versionCode")) return null
        return AppUpdate(u.getInt("versionCode"), u.optString("versionName"), u.optLong("size"),
            u.optString("notes"), u.optString("filename"))
    }
}
