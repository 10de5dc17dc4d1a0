// Stand-in for the Supai server (not the real one): the app's JSON API, the /web/ pages, the app
// update and the call WebSocket, on okhttp3's mockwebserver. Inside it, stand-ins for SMS (the code
// is printed on the console), Feishu sign-in (one fixed account) and the voice agent (it answers
// with the audio it heard). State lives in memory; tasks come from data/tasks.csv.
package stub

import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

class SupaiServer(data: File, private val appDir: File = File(data, "app")) : Dispatcher() {
    class Task(val no: Int, val title: String, val state: String, val owner: String, val master: Boolean)

    private val tasks = File(data, "tasks.csv").readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split(",").let { c -> Task(c[0].toInt(), c[1], c[2], c[3], c[4] == "master") } }
    private val random = SecureRandom()
    private val smsCodes = HashMap<String, Pair<String, Long>>()   // phone → code, sent at
    private val tokens = HashMap<String, String>()                 // token → phone
    private val feishuCodes = HashMap<String, String>()            // one-time code → challenge
    private val webviewTickets = HashMap<String, String>()         // ticket → phone
    private val cookies = HashMap<String, String>()                // session cookie → phone
    private val callTickets = HashMap<String, Int>()               // ticket → task no
    private val liveCalls = HashSet<Int>()
    private val web = MockWebServer().also { it.dispatcher = this }

    fun start(port: Int = 0): String {
        web.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${web.port}"
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val body = request.body.readUtf8().let { if (it.startsWith("{")) JSONObject(it) else JSONObject() }
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val user = bearer?.let { tokens[it] }
        val sid = request.getHeader("Cookie")?.let { Regex("sid=(\\w+)").find(it) }?.groupValues?.get(1)
        val cookieUser = sid?.let { cookies[it] }
        return when (url.encodedPath) {
            "/web/api/app/phone/send" -> {
                val phone = phone(body.optString("phone"))
                val left = smsCodes[phone]?.let { 60 - (System.currentTimeMillis() - it.second) / 1000 } ?: 0
                if (left > 0) return error(429, "请 $left 秒后再试")
                val code = String.format("%06d", random.nextInt(1_000_000))
                smsCodes[phone] = code to System.currentTimeMillis()
                println("SMS $phone: $code")
                json(JSONObject().put("cooldown", 60))
            }
            "/web/api/app/phone/verify" -> {
                val phone = phone(body.optString("phone"))
                val sent = smsCodes[phone]
                if (sent == null || sent.first != body.optString("code") ||
                    System.currentTimeMillis() - sent.second > 5 * 60_000) return error(400, "验证码错误")
                smsCodes.remove(phone)
                json(JSONObject().put("token", newToken(phone)))
            }
            "/web/auth/app/login" -> {
                val code = randomId()
                feishuCodes[code] = url.queryParameter("challenge") ?: ""
                MockResponse().setResponseCode(302).setHeader("Location", "supaicall://login?code=$code")
            }
            "/web/api/app/exchange" -> {
                val challenge = feishuCodes.remove(body.optString("code"))
                if (challenge == null || challenge != s256(body.optString("verifier"))) return error(400, "登录码无效")
                json(JSONObject().put("token", newToken(FEISHU_PHONE)))
            }
            "/web/api/app/me" -> if (user == null) error(401, "请先登录") else json(JSONObject().put("phone", user))
            "/web/api/app/refresh" -> {
                if (user == null) return error(401, "请先登录")
                tokens.remove(bearer)
                json(JSONObject().put("token", newToken(user)))
            }
            "/web/api/app/logout" -> {
                bearer?.let { tokens.remove(it) }
                json(JSONObject())
            }
            "/web/api/app/webview-ticket" -> {
                if (user == null) return error(401, "请先登录")
                val t = randomId()
                webviewTickets[t] = user
                json(JSONObject().put("ticket", t))
            }
            "/web/api/app/tasks" -> {
                if (user == null) return error(401, "请先登录")
                json(JSONObject().put("tasks", JSONArray(callable(user).map {
                    JSONObject().put("no", it.no).put("title", it.title).put("state", it.state).put("master", it.master)
                })))
            }
            "/web/api/app/call-ticket" -> {
                if (user == null) return error(401, "请先登录")
                val no = body.optInt("task")
                if (callable(user).none { it.no == no }) return error(404, "该 Task 不可通话")
                val t = randomId()
                callTickets[t] = no
                json(JSONObject().put("ticket", t).put("ws_path", "/web/call/ws").put("mic_rate", MIC_RATE))
            }
            "/web/call/ws" -> MockResponse().withWebSocketUpgrade(Call())
            "/web/auth/app/webview" -> {
                val phone = webviewTickets.remove(url.queryParameter("ticket") ?: "")
                    ?: return redirect("/web/login")
                val session = randomId()
                cookies[session] = phone
                redirect("/web/").setHeader("Set-Cookie", "sid=$session; Path=/web; HttpOnly")
            }
            "/web/auth/logout" -> {
                sid?.let { cookies.remove(it) }
                redirect("/web/login")
            }
            "/web/" -> {
                if (cookieUser == null) return redirect("/web/login")
                html("<h3>$cookieUser 的 Task</h3><ul>" +
                    callable(cookieUser).joinToString("") { "<li><a href='supaicall://call?task=${it.no}'>#${it.no} ${it.title}</a></li>" } +
                    "</ul><p><a href='/web/tasks.csv'>下载 Task 列表</a></p>" +
                    "<form method='post' action='/web/auth/logout'><button>退出登录</button></form>")
            }
            "/web/tasks.csv" -> {
                if (cookieUser == null) return redirect("/web/login")
                MockResponse().setHeader("Content-Type", "text/csv; charset=utf-8")
                    .setHeader("Content-Disposition", "attachment; filename=\"tasks.csv\"")
                    .setBody(callable(cookieUser).joinToString("") { "${it.no},${it.title},${it.state}\n" })
            }
            "/web/login" -> html("<p>请在 App 中登录。</p>")
            "/web/app/latest" -> {
                val latest = latest() ?: return json(JSONObject())
                json(latest.put("size", File(appDir, latest.getString("filename")).length()))
            }
            "/web/app/download" -> {
                val name = latest()?.getString("filename") ?: return error(404, "没有可下载的版本")
                MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setHeader("Content-Disposition", "attachment; filename=\"$name\"")
                    .setBody(Buffer().write(File(appDir, name).readBytes()))
            }
            else -> error(404, "没有这个页面")
        }
    }

    /** The published app's latest.json, or null when none is there. */
    private fun latest() = File(appDir, "latest.json").takeIf { it.exists() }?.let { JSONObject(it.readText()) }

    private fun callable(phone: String) =
        tasks.filter { it.owner == phone && it.state != "done" && it.state != "cleared" }

    private fun phone(raw: String) =
        raw.replace(Regex("[\\s-]"), "").replace(Regex("^(\\+?86|0086)(?=1\\d{10}$)"), "")

    private fun newToken(phone: String) = randomId().also { tokens[it] = phone }
    private fun randomId() = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun s256(v: String) = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(v.toByteArray()))

    private fun json(o: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())
    private fun error(status: Int, text: String) = json(JSONObject().put("error", text)).setResponseCode(status)
    private fun redirect(path: String) = MockResponse().setResponseCode(302).setHeader("Location", path)
    private fun html(body: String) = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody("<meta charset='utf-8'><body>$body</body>")

    /** One call: CallClient's protocol, and the voice agent's stand-in, which says back what it heard. */
    private inner class Call : WebSocketListener() {
        private var task = 0
        private val heard = Buffer()
        private var quietBytes = 0

        override fun onMessage(webSocket: WebSocket, text: String) {
            val f = JSONObject(text)
            synchronized(this@SupaiServer) {
                when (f.optString("type")) {
                    "hello" -> {
                        val no = callTickets.remove(f.optString("ticket"))
                        when {
                            no == null -> send(webSocket, JSONObject().put("type", "error").put("code", "bad_ticket"))
                            !liveCalls.add(no) -> send(webSocket, JSONObject().put("type", "error").put("code", "busy"))
                            else -> {
                                task = no
                                send(webSocket, JSONObject().put("type", "ready").put("tts", JSONObject().put("rate", TTS_RATE)))
                                state(webSocket, "listening")
                            }
                        }
                    }
                    "interrupt" -> send(webSocket, JSONObject().put("type", "stop_playback"))
                    "hangup" -> {
                        send(webSocket, JSONObject().put("type", "bye").put("reason", "hangup"))
                        end()
                        webSocket.close(1000, null)
                    }
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (task == 0) return
            val pcm = bytes.toByteArray()
            val loud = rms(pcm) > LOUD
            if (loud) {
                if (heard.size == 0L) state(webSocket, "hearing")
                heard.write(pcm); quietBytes = 0
            } else if (heard.size > 0) {
                quietBytes += pcm.size
                if (quietBytes >= MIC_RATE) answer(webSocket)  // half a second of quiet (16-bit) ends a turn
            }
        }

        private fun answer(webSocket: WebSocket) {
            val audio = heard.readByteArray()
            quietBytes = 0
            val seconds = audio.size / 2.0 / MIC_RATE
            send(webSocket, JSONObject().put("type", "transcript").put("role", "user")
                .put("text", String.format("（%.1f 秒语音）", seconds)).put("final", true))
            state(webSocket, "speaking")
            // 16 kHz → 24 kHz PCM16, sent in 20 ms frames
            val inSamples = audio.size / 2
            val out = ByteArray(inSamples * 3 / 2 * 2)
            for (i in 0 until out.size / 2) {
                val j = i * 2 / 3 * 2
                out[i * 2] = audio[j]; out[i * 2 + 1] = audio[j + 1]
            }
            val frame = TTS_RATE / 50 * 2
            for (k in out.indices step frame) webSocket.send(out.toByteString(k, minOf(frame, out.size - k)))
            send(webSocket, JSONObject().put("type", "transcript").put("role", "assistant")
                .put("text", String.format("我听到了 %.1f 秒。", seconds)).put("final", true))
            state(webSocket, "listening")
        }

        private fun state(ws: WebSocket, s: String) = send(ws, JSONObject().put("type", "state").put("state", s))
        private fun send(ws: WebSocket, f: JSONObject) = ws.send(f.toString())
        private fun end() = synchronized(this@SupaiServer) { if (task != 0) liveCalls.remove(task); task = 0 }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { end(); webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end()
    }

    companion object {
        const val FEISHU_PHONE = "13900139000"   // the one Feishu account, bound to this phone
        const val MIC_RATE = 16000
        const val TTS_RATE = 24000
        const val LOUD = 1000.0

        fun rms(b: ByteArray): Double {
            var s = 0.0
            for (i in 0 until b.size / 2) {
                val v = ((b[i * 2].toInt() and 0xff) or (b[i * 2 + 1].toInt() shl 8)).toShort().toDouble()
                s += v * v
            }
            return if (b.size < 2) 0.0 else sqrt(s / (b.size / 2))
        }
    }
}

fun main(args: Array<String>) {
    val server = SupaiServer(File(args.getOrElse(1) { "stubs/server/data" }))
    println("Supai stand-in server: " + server.start(args.getOrNull(0)?.toInt() ?: 8080))
    Thread.currentThread().join()
}
