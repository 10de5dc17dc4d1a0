/*
 * Runs one voice call over an OkHttp WebSocket. Once the socket opens it sends a hello frame with
 * the ticket and the microphone format. A "ready" frame then starts both audio threads. Binary
 * frames from the server go into playQueue, which the "call-play" thread drains into an
 * AudioTrack. The "call-rec" thread sends 20 ms microphone frames upstream and watches for the
 * user talking over playback. The volatile running flag stops both threads. finish() is the single
 * idempotent exit that closes the socket and reports to the listener, and it takes the same
 * instance lock as flushPlayback and the track release.
 */
package com.ixsator.supai.call

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.max
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * 通话客户端。
 *
 * 协议：WS 上行二进制 PCM16 单声道麦克风音频（采样率取自票据），20ms 一帧；
 * 下行 TTS PCM + JSON 控制帧（ready/state/transcript/notice/stop_playback/bye/error）。
 * 收到 stop_playback 立刻清播放缓冲。
 *
 * 本地用 VOICE_COMMUNICATION 采集，并在可用时打开 AcousticEchoCanceler 与 NoiseSuppressor。
 */
class CallClient(private val ticket: Ticket, private val listener: Listener) {
    interface Listener {
        fun onState(state: String)          // listening/hearing/thinking/speaking
        fun onTranscript(role: String, text: String, isFinal: Boolean)
        fun onEnded(reason: String, retry: Boolean) // retry=true ⇒ 可自动重连
    }

    private var ws: WebSocket? = null
    private val playQueue = LinkedBlockingQueue<ByteArray>()
    @Volatile private var running = false
    @Volatile private var ended = false      // finish() 幂等标志
    /**
     * Time the playback thread last handed a chunk to the AudioTrack. The recording thread treats
     * audio as still playing for 400 ms after it, and flushPlayback resets it to 0.
     */
    @Volatile private var lastWriteMs = 0L
    /**
     * Default rate only; the "ready" frame replaces it with tts.rate before startPlayback sizes
     * the track.
     */
    private var ttsRate = 24000
    private var track: AudioTrack? = null

    fun start() {
        running = true
        val req = Request.Builder().url(Server.wsUrl(ticket.wsPath)).build()
        // A read timeout of 0 disables OkHttp's read timeout, so a long silent stretch does not
        // drop the call. Pings every 15 s keep the link checked instead.
        ws = Api.client.newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(15, TimeUnit.SECONDS)
            .build()
            .newWebSocket(req, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send(JSONObject()
                        .put("type", "hello").put("ticket", ticket.ticket)
                        .put("audio", JSONObject().put("format", "pcm_s16le").put("rate", ticket.micRate))
                        .toString())
                }
                override fun onMessage(webSocket: WebSocket, text: String) = handle(JSONObject(text))
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    // The queue is unbounded, so put never blocks the socket reader.
                    playQueue.put(bytes.toByteArray())
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // Both socket failure and normal close report retry=true. CallEngine decides
                    // whether to reconnect.
                    finish("连接失败：${t.javaClass.simpleName}", retry = true)
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    finish("已断开", retry = true)
                }
            })
    }

    fun hangup() {
        // The hangup message is queued before finish() queues the 1000 close, so it goes out
        // first.
        ws?.send(JSONObject().put("type", "hangup").toString())
        finish("已挂断", retry = false)
    }

    // ---- 下行控制帧 ----
    private fun handle(f: JSONObject) {
        // A missing or unknown "type" matches no branch and the frame is ignored. In "ready",
        // getJSONObject/getInt throw if tts.rate is absent.
        when (f.optString("type")) {
            "ready" -> { ttsRate = f.getJSONObject("tts").getInt("rate"); startPlayback(); startRecording() }
            "state" -> listener.onState(f.getString("state"))
            "transcript" -> listener.onTranscript(f.getString("role"), f.getString("text"), f.optBoolean("final"))
            // 服务端提示：以"系统"行显示，无文本时显示代码
            "notice" -> listener.onTranscript("system", f.optString("text").ifEmpty { "（${f.optString("code")}）" }, true)
            "stop_playback" -> flushPlayback()
            "bye" -> finish("通话结束：${f.optString("reason")}", retry = false)
            "error" -> finish("错误：${f.optString("code")}", retry = f.optString("code") == "busy") // busy 时可重试
        }
    }

    @Synchronized
    private fun finish(reason: String, retry: Boolean) {
        if (ended) return   // 幂等：onFailure/onClosed/hangup 只第一个生效
        ended = true; running = false
        ws?.close(1000, null)
        // Clearing running here makes both threads leave their loops within one poll or read.
        // Dropping queued chunks stops further speech.
        playQueue.clear()
        listener.onEnded(reason, retry)
    }

    // ---- 播放：打断时"清缓冲"这一下立刻闭嘴 ----
    @Synchronized   // 与 release 互斥：释放后的 track 不再碰
    private fun flushPlayback() {
        playQueue.clear()
        // AudioTrack.flush only discards data while the track is paused or stopped. Pausing first,
        // then calling play again, drops what is already buffered and lets the playback thread
        // keep writing.
        track?.let { it.pause(); it.flush(); it.play() }
        lastWriteMs = 0L
    }

    private fun startPlayback() {
        val min = AudioTrack.getMinBufferSize(ttsRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val t = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(ttsRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(max(min, ttsRate / 5 * 2))
            .setTransferMode(AudioTrack.MODE_STREAM).build()
        t.play(); track = t
        Thread {
            while (running) {
                // The 100 ms poll timeout lets the loop recheck running even when no audio
                // arrives.
                val chunk = playQueue.poll(100, TimeUnit.MILLISECONDS) ?: continue
                lastWriteMs = System.currentTimeMillis()
                t.write(chunk, 0, chunk.size)
            }
            // Release happens under the instance lock, so a concurrent flushPlayback either runs
            // before it or sees track as null.
            synchronized(this@CallClient) { track = null; t.release() }
        }.apply { name = "call-play"; start() }
    }

    // ---- 录音：AEC 采集 → 上送；播放中也照常上送；人声插话自救打断 ----
    private fun startRecording() {
        val rate = ticket.micRate
        // At 16000 Hz, 16000 / 50 = 320 samples × 2 bytes = 640 bytes per 20 ms read.
        val frame = rate / 50 * 2 // 20ms 帧，字节
        val rec = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            max(frame * 4, AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)),
        )
        // Both effects are bound to this recorder's session and are released with it when the
        // thread ends.
        val aec = if (AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(rec.audioSessionId)?.apply { enabled = true } else null
        val ns = if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(rec.audioSessionId)?.apply { enabled = true } else null
        rec.startRecording()
        Thread {
            val buf = ByteArray(frame)
            var talk = 0
            while (running) {
                val n = rec.read(buf, 0, frame)
                // Reads that return 0 or a negative error code are skipped and retried.
                if (n <= 0) continue
                ws?.send(buf.toByteString(0, n))
                // 人声插话自救：播放中音量持续高于阈值约 200ms 视作用户插话
                val playing = playQueue.isNotEmpty() || System.currentTimeMillis() - lastWriteMs < 400
                // Each loud 20 ms frame adds 20, and any quiet frame or non-playing moment resets
                // the count. So ten consecutive frames with RMS above 1500 reach 200.
                talk = if (playing && rms(buf, n) > 1500) talk + 20 else 0
                // Playback is cut locally first, then the server is told with an "interrupt"
                // frame.
                if (talk >= 200) { flushPlayback(); talk = 0; ws?.send(JSONObject().put("type", "interrupt").toString()) }
            }
            rec.stop(); rec.release(); aec?.release(); ns?.release()
        }.apply { name = "call-rec"; start() }
    }

    private fun rms(b: ByteArray, n: Int): Double {
        var s = 0.0; var i = 0
        // Decodes little-endian 16-bit samples. The low byte is masked and the high byte carries
        // the sign, so bytes 0x18, 0xFC give -1000. A trailing odd byte is skipped.
        while (i + 1 < n) { val v = ((b[i].toInt() and 0xff) or (b[i + 1].toInt() shl 8)).toShort().toDouble(); s += v * v; i += 2 }
        // Mean of squares over the n / 2 whole samples, then square root.
        return kotlin.math.sqrt(s / (n / 2))
    }
}
