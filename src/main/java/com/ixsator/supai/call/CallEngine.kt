/*
 * Process-wide singleton that owns one call at a time: its status text, transcript lines and retry
 * counter. begin() starts the audio route and CallService, then connect() fetches a ticket on a
 * background thread and starts a CallClient with this object as listener. Client endings and
 * ticket errors go to retryOrEnd, which schedules a reconnect on the main handler from DELAYS.
 * Otherwise they go to endCall, the idempotent teardown. The hungUp flag is rechecked at every
 * step, and all UI callbacks are posted to the main looper.
 */
package com.ixsator.supai.call

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.IOException
import kotlin.concurrent.thread

/**
 * 通话引擎（进程级单例）。
 *
 * 持有当前通话的状态与转写，负责取票、连接与断线重连，并切到主线程把变化通知给 UI。
 *
 * 一次只允许一通：已在通话中时 begin() 直接返回。
 */
object CallEngine : CallClient.Listener {
    interface Ui {
        fun onStatus(text: String)
        fun onActive(active: Boolean)
        fun onLine(text: String)
    }

    @Volatile
    var ui: Ui? = null              // 当前的 UI 监听者
    /**
     * Every write here locks the list itself, and begin clears it for each new call.
     */
    val lines = ArrayList<String>() // 本通的转写与状态行
    @Volatile
    var status = "未通话"
        private set
    @Volatile
    var taskNo = 0
        private set
    @Volatile
    var active = false              // 是否在通话中
        private set

    /**
     * attempt indexes DELAYS and is checked against this value first, so DELAYS needs at least
     * this many entries.
     */
    const val MAX_RETRIES = 6
    private val handler = Handler(Looper.getMainLooper())
    @Volatile
    private var client: CallClient? = null
    private var app: Context? = null
    private var attempt = 0
    @Volatile
    private var hungUp = false
    /** 自动重连的固定序列（毫秒）；首通不等待 */
    private val DELAYS = longArrayOf(1000, 2000, 4000, 8000, 8000, 8000)

    @Synchronized
    fun begin(ctx: Context, task: Int) {
        // A second begin while a call is active is ignored.
        if (active) return
        app = ctx.applicationContext
        taskNo = task
        hungUp = false
        attempt = 0
        synchronized(lines) { lines.clear() }
        active = true
        CallRoute.start(ctx.applicationContext)
        CallService.start(ctx.applicationContext, task)
        setStatus("连接中…")
        notifyActive()
        connect()
    }

    fun hangup() {
        hungUp = true
        val c = client
        // With a client, its hangup leads to onEnded(retry=false) and then endCall.
        if (c != null) c.hangup() else endCall("已挂断")   // 连接阶段没 client，直接收尾
    }

    // ---- 连接与重连 ----
    private fun connect() {
        thread {
            try {
                val ticket = Api.ticket(taskNo)
                if (hungUp) return@thread   // 取票返回时用户已挂：别再开口
                client = CallClient(ticket, this@CallEngine).also { it.start() }
                if (hungUp) client?.hangup()   // 挂断恰在开口前：hangup() 没看到 client，这里补挂
            } catch (e: ApiException) {
                // 404 and 401 end the call with no retry, and 401 also clears Auth. Any other
                // status goes through the retry sequence.
                when (e.status) {
                    404 -> endCall("通话未开启，或该 Task 不是你的 / 已清空")
                    401 -> { Auth.clear(); endCall("登录已失效，请重新登录") }
                    else -> retryOrEnd(e.message ?: "失败")
                }
            } catch (e: IOException) {
                retryOrEnd("网络不通")
            } catch (e: Exception) {
                // Any other exception ends the call without retrying.
                endCall("连接失败：${e.javaClass.simpleName}")
            }
        }
    }

    /** 断线/连不上：按固定序列重连，用尽才停 */
    private fun retryOrEnd(why: String) {
        // With six retries, a first failure waits 1000 ms and shows "…，1 秒后重连（1/6）". After six
        // waits totalling 31 s, the next failure ends the call with "…，重连失败".
        if (hungUp || attempt >= MAX_RETRIES) { endCall(if (hungUp) "已挂断" else "$why，重连失败"); return }
        val wait = DELAYS[attempt]
        attempt++
        val reason = "$why，${wait / 1000} 秒后重连（$attempt/$MAX_RETRIES）"
        setStatus("🔄 $reason")
        // Posted with this engine as its token, so endCall can take it back.
        handler.postAtTime({
            // endCall may still run on another thread just as this starts. In that case nothing
            // more happens.
            if (!active) return@postAtTime
            // 倒计时里用户可能已挂断：不再重连
            if (hungUp) endCall("已挂断") else connect()
        }, this, SystemClock.uptimeMillis() + wait)
    }

    /** 真正收尾——幂等；停路由与 CallService，并广播 onActive(false) */
    private fun endCall(reason: String) {
        if (!active) return
        active = false
        client = null
        handler.removeCallbacksAndMessages(this)   // 撤掉等待中的重连，免得它接上下一通
        CallRoute.stop()
        app?.let { CallService.stop(it) }
        addLine("· $reason")
        setStatus(reason)
        notifyActive()
    }

    // ---- 广播：全部切主线程再通知 UI ----
    private fun setStatus(s: String) { status = s; handler.post { ui?.onStatus(s) } }
    private fun addLine(s: String) { synchronized(lines) { lines.add(s) }; handler.post { ui?.onLine(s) } }
    /**
     * Captures active now, so the posted callback reports this value even if it changes before it
     * runs.
     */
    private fun notifyActive() { val a = active; handler.post { ui?.onActive(a) } }

    private val STATE_TEXT = mapOf(
        "listening" to "🎧 在听",
        "hearing" to "🗣 听到你在说",
        "thinking" to "💭 思考中",
        "speaking" to "🔊 在说",
    )

    override fun onState(state: String) { attempt = 0; setStatus(STATE_TEXT[state] ?: state) } // 收到状态说明已连上，清重试计数

    override fun onTranscript(role: String, text: String, isFinal: Boolean) {
        // Interim transcripts are dropped. Roles other than user and assistant are shown with "·".
        if (!isFinal) return
        addLine("${if (role == "user") "我" else if (role == "assistant") "Agent" else "·"}：$text")
    }

    override fun onEnded(reason: String, retry: Boolean) {
        // Cleared first so a hangup during the retry countdown takes the endCall path directly.
        client = null
        if (retry && !hungUp) retryOrEnd(reason) else endCall(reason)
    }
}
