/*
 * Bridges the device microphone to a web page. JSON commands reach onPostMessage and are sent on
 * to prepare, start or stop, and each answer goes back through the latest reply proxy, tagged with
 * the request id. prepare asks for RECORD_AUDIO and holds one pending id until onPermissionResult
 * resolves it. start records mono AAC into a cache temp file and schedules level ticks on the main
 * looper, and stop ends capture through finishRecording, then either discards the file or returns
 * it base64-encoded. recorder is set only while capturing, but file outlives it when the duration
 * cap ends recording, until stop or cancel clears it.
 */
package com.ixsator.supai.call

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import java.io.File
import org.json.JSONObject

/**
 * Native microphone for the WebView page. Start/stop and the audio round-trip run
 * over a single WebMessage channel (request/response keyed by id).
 *
 * Commands (JS → native):  { id, cmd:"prepare" | "start" | "stop", send? }
 * Replies  (native → JS):  { id, ok, reason? } or { id, ok:true, mime, b64 } on stop(send)
 * Async:                   { ev:"level", v:0-1 } ~10×/s while recording
 */
class NativeMic(private val activity: Activity) : WebViewCompat.WebMessageListener {

    private val handler = Handler(Looper.getMainLooper())
    private var proxy: JavaScriptReplyProxy? = null
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var permissionRequestId: Int? = null

    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy,
    ) {
        if (!isMainFrame || sourceOrigin.toString() != Server.origin) return
        // Null data or malformed JSON is also dropped silently, since there is no id to answer.
        val msg = try { JSONObject(message.data ?: return) } catch (_: Exception) { return }
        // Replies and level events go to whichever proxy sent the latest accepted message.
        proxy = replyProxy
        // A missing id becomes -1, and that value is still echoed in the reply.
        val id = msg.optInt("id", -1)
        when (msg.optString("cmd")) {
            "prepare" -> prepare(id)
            "start" -> start(id)
            "stop" -> stop(id, msg.optBoolean("send"))
            else -> reply(id, false, "unknown_command")
        }
    }

    private fun hasPermission() =
        activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun prepare(id: Int) {
        if (hasPermission()) { reply(id, true); return }
        // Only one prepare can wait on the dialog, so an earlier pending id is answered "denied"
        // before the new id replaces it.
        permissionRequestId?.let { reply(it, false, "denied") }
        permissionRequestId = id
        activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_CODE)
    }

    /**
     * Resolves the pending prepare() request (if any) with the result of the
     * system permission dialog.
     */
    fun onPermissionResult(granted: Boolean) {
        permissionRequestId?.let { requestId ->
            permissionRequestId = null
            // The pending id is cleared before replying, so a repeated result does nothing.
            reply(requestId, granted, if (granted) null else "denied")
        }
    }

    /** Posts the current input level every 100 ms while recording. */
    private val levelTick = object : Runnable {
        override fun run() {
            val r = recorder ?: return
            // If reading the amplitude throws, the level is reported as 0.
            val amp = try { r.maxAmplitude } catch (_: Exception) { 0 }
            // For example, an amplitude of 6000 divided by 12000 gives 0.5, and 20000 is clamped
            // to 1.
            proxy?.postMessage(
                JSONObject().put("ev", "level").put("v", (amp / LEVEL_FULL).coerceIn(0f, 1f).toDouble())
                    .toString()
            )
            // The tick reschedules itself and stops when recorder is null or when finishRecording
            // removes it.
            handler.postDelayed(this, 100)
        }
    }

    private fun start(id: Int) {
        if (!hasPermission()) { reply(id, false, "denied"); return }
        // Any earlier recording and its file are discarded first, so a second start restarts
        // capture.
        cancel()
        val out = File.createTempFile("rec", ".m4a", activity.cacheDir)
        val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(activity)
        } else {
            @Suppress("DEPRECATION") MediaRecorder()
        }
        try {
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioEncodingBitRate(32_000)
            rec.setAudioSamplingRate(16_000)
            rec.setAudioChannels(1)
            // MAX_MS is 130000 ms, so capture ends after 130 s.
            rec.setMaxDuration(MAX_MS)
            rec.setOutputFile(out.absolutePath)
            // Stop recording once the duration cap is reached; the file is kept for stop().
            rec.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    finishRecording()
                }
            }
            rec.prepare()
            rec.start()
        } catch (e: Exception) {
            // On a setup failure the recorder and file are discarded and the state fields stay as
            // cancel left them.
            rec.release()
            out.delete()
            reply(id, false, "fail")
            return
        }
        // The state is set only after start succeeded, so stop then finds a live file.
        recorder = rec
        file = out
        handler.postDelayed(levelTick, 100)
        reply(id, true)
    }

    private fun finishRecording(): Boolean {
        handler.removeCallbacks(levelTick)
        // With no recorder, the result shows whether a file is still held, so a cap-finished file
        // can still be sent.
        val r = recorder ?: return file != null // already finished by the duration cap
        // recorder is cleared before stop(), so a second call takes the early return.
        recorder = null
        return try {
            r.stop() // throws when nothing was captured
            true
        } catch (e: RuntimeException) {
            false
        } finally {
            // The recorder is released whether stop() succeeded or threw.
            r.release()
        }
    }

    private fun stop(id: Int, send: Boolean) {
        val out = file
        if (out == null) { reply(id, false, "not_recording"); return }
        val stopped = finishRecording()
        file = null
        try {
            // Discarding answers ok even if the recorder failed to stop.
            if (!send) { reply(id, true); return } // discard
            if (!stopped) { reply(id, false, "tooshort"); return }
            val b64 = Base64.encodeToString(out.readBytes(), Base64.NO_WRAP)
            proxy?.postMessage(
                JSONObject().put("id", id).put("ok", true)
                    .put("mime", "audio/mp4").put("b64", b64).toString()
            )
        } catch (e: Exception) {
            reply(id, false, "fail")
        } finally {
            // The temp file is deleted on every path once it has been taken from file.
            out.delete()
        }
    }

    /** Stops any running recording and deletes its file. */
    fun cancel() {
        finishRecording()
        file?.delete()
        file = null
    }

    private fun reply(id: Int, ok: Boolean, reason: String? = null) {
        val json = JSONObject().put("id", id).put("ok", ok)
        reason?.let { json.put("reason", it) }
        // Before any accepted message there is no proxy, and the reply is dropped.
        proxy?.postMessage(json.toString())
    }

    companion object {
        const val NAME = "SupaiNative"
        const val REQUEST_CODE = 41
        private const val MAX_MS = 130_000
        // Amplitude that maps to a level of 1.
        private const val LEVEL_FULL = 12_000f
    }
}
