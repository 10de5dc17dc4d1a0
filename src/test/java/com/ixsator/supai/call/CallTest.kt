/*
 * Robolectric tests for the call screen, the process-wide CallEngine and CallClient. They run
 * against Stand, whose override answers chosen paths with a MockResponse and whose paths list
 * records each request path. Every test signs in, grants the microphone and swaps AudioRecord for
 * a paced synthetic source. tearDown hangs up any call still active, because CallEngine outlives
 * activities. Tests wait on status strings with waitFor, and they advance the main looper's clock
 * to fire delayed reconnects instead of sleeping through them.
 */
package com.ixsator.supai.call

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import java.time.Duration
import kotlin.math.sin
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class CallTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Frames of tone still to play. Volatile because the recording thread decrements it while the
     * test thread sets it.
     */
    @Volatile private var toneFrames = 0

    @Before
    fun setUp() {
        Stand.signIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // the microphone, paced like a real one: a 440 Hz tone for toneFrames frames of 20 ms, then quiet
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                // One read every 20 ms, like real capture, so a frame count maps directly to a
                // duration.
                Thread.sleep(20)
                // Decremented on every read, tone or not, so the value goes negative once the tone
                // has played.
                val loud = toneFrames-- > 0
                for (i in 0 until size / 2) {
                    // Fills size/2 samples of 16-bit PCM at 16 kHz with amplitude 8000. With
                    // toneFrames = 25 this gives 25 × 20 ms = 0.5 s of sound.
                    val v = if (loud) (8000 * sin(2 * Math.PI * 440 * i / 16000)).toInt() else 0
                    // Little-endian: the low byte comes first, then the high byte.
                    b[off + i * 2] = v.toByte(); b[off + i * 2 + 1] = (v shr 8).toByte()
                }
                return size
            }
        })
    }

    @After
    fun tearDown() {
        // Without this, a call still running would carry over into the next test.
        if (CallEngine.active) { CallEngine.hangup(); waitFor("call end") { !CallEngine.active } }
        // Runs any main-looper posts that the hang-up left behind.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun call(intent: Intent? = null) = Robolectric.buildActivity(CallActivity::class.java, intent).setup()
    /**
     * Reads a private field of CallActivity by reflection. The cast is unchecked, so a wrong T
     * fails only where the value is used.
     */
    private fun <T> CallActivity.view(name: String): T =
        @Suppress("UNCHECKED_CAST") (CallActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T)
    private fun CallActivity.status() = view<TextView>("status").text.toString()
    private fun CallActivity.log() = view<TextView>("log").text.toString()

    @Test
    fun deepLinkOpensTheCallScreen() {
        val shell = Robolectric.buildActivity(ShellActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("supaicall://call?task=2"))).setup().get()
        val open = shadowOf(shell).nextStartedActivity
        assertEquals(CallActivity::class.java.name, open.component!!.className)
        // The task travels as a String extra, not an Int.
        assertEquals("2", open.getStringExtra(CallActivity.EXTRA_TASK))
        // and from the page
        assertTrue(shadowOf(shell.web()).webViewClient.shouldOverrideUrlLoading(shell.web(), request("supaicall://call?task=3")))
        assertEquals("3", shadowOf(shell).nextStartedActivity.getStringExtra(CallActivity.EXTRA_TASK))
        // the call screen starts the requested task's call
        call(open)
        waitFor("call on task 2") { CallEngine.taskNo == 2 && CallEngine.status == "🎧 在听" }
    }

    @Test
    fun listsOwnTasksAndSelectsTheLastOne() {
        // A saved last_task of 3 should select the third list entry, at index 2.
        app.getSharedPreferences("call", 0).edit().putInt("last_task", 3).commit()
        val a = call().get()
        waitFor("tasks") { a.status() == "未通话" }
        val spinner = a.view<Spinner>("spinner")
        assertEquals(listOf("#1  主控  [running]", "#2  整理本周周报  [running]", "#3  客户回访  [idle]"),
            (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() })
        assertEquals(2, spinner.selectedItemPosition)
        // Opening the screen without a requested task lists the tasks but starts no call.
        assertFalse(CallEngine.active)
    }

    @Test
    fun requestedTaskNotInTheListIsNamed() {
        val a = call(Intent().putExtra(CallActivity.EXTRA_TASK, "7")).get()
        waitFor("message") { a.status().startsWith("Task #7 不在可通话的列表里") }
        assertFalse(CallEngine.active)
    }

    @Test
    fun deadSessionGoesToLogin() {
        Auth.save("dead")
        val a = call().get()
        waitFor("login") { a.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // A rejected token is cleared before the login screen opens.
        assertNull(Auth.token)
    }

    @Test
    fun voiceCallUnderItsForegroundService() {
        // 25 frames × 20 ms = 0.5 s, which the log reports as the user's utterance.
        toneFrames = 25
        val c = call(Intent().putExtra(CallActivity.EXTRA_TASK, "2"))
        val a = c.get()
        waitFor("answer") { a.log().contains("Agent：我听到了") }
        assertTrue(a.log().contains("我：（0.5 秒语音）"))
        // the service the call runs under
        val started = shadowOf(app).nextStartedService
        assertEquals(CallService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1).get()
        val n = shadowOf(service).lastForegroundNotification
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Task #2", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(CallActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        // a recreated screen shows the same call
        c.pause().stop().destroy()
        val b = call().get()
        waitFor("tasks") { b.view<Spinner>("spinner").adapter != null }
        assertEquals(CallEngine.status, b.status())
        assertTrue(b.log().contains("Agent：我听到了"))
        assertEquals("挂断", b.view<Button>("button").text)
        // hang up
        b.view<Button>("button").performClick()
        // ended by the local hang-up or by the server's bye to it, whichever comes first
        val ends = setOf("已挂断", "通话结束：hangup")
        waitFor("hung up") { b.status() in ends }
        assertFalse(CallEngine.active)
        assertEquals("开始通话", b.view<Button>("button").text)
        // However the call ended, the log's last line is "· " plus the final status, followed by a
        // newline.
        assertTrue(ends.any { b.log().endsWith("· $it\n") })
        // Hanging up also stops the foreground service.
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    private fun ticketsFindNoNetwork() {
        // Drops the connection after every ticket request, so each attempt fails as a network
        // error.
        Stand.override = { if (it.path == "/web/api/app/call-ticket") MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) else null }
    }

    @Test
    fun reconnectsOneTwoFourEightEightEightThenEnds() {
        ticketsFindNoNetwork()
        CallEngine.begin(app, 2)
        // The backoff doubles from 1 s and then stays at 8 s. Each round waits for the countdown
        // status, then advances the main looper by that many seconds so the delayed retry runs.
        for ((k, d) in listOf(1, 2, 4, 8, 8, 8).withIndex()) {
            waitFor("retry ${k + 1}") { CallEngine.status == "🔄 网络不通，$d 秒后重连（${k + 1}/${CallEngine.MAX_RETRIES}）" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(d.toLong()))
        }
        // After the sixth failed retry, the call ends with the reconnect-failed status.
        waitFor("end") { CallEngine.status == "网络不通，重连失败" }
        assertFalse(CallEngine.active)
    }

    @Test
    fun hangUpDuringTheReconnectWaitCancelsIt() {
        ticketsFindNoNetwork()
        CallEngine.begin(app, 2)
        waitFor("retry") { CallEngine.status.endsWith("（1/${CallEngine.MAX_RETRIES}）") }
        // Hangs up during the first 1 s wait.
        CallEngine.hangup()
        // a new call before the old wait is over: only its own retry connects again
        CallEngine.begin(app, 2)
        waitFor("new call's retry") { CallEngine.status.endsWith("（1/${CallEngine.MAX_RETRIES}）") }
        // This 1 s step would also fire the old call's wait if the hang-up had left it queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor("second retry") { CallEngine.status.endsWith("（2/${CallEngine.MAX_RETRIES}）") }
        // the old wait, had it stayed, would have failed once more and counted on to 3
        Thread.sleep(300)
        assertTrue(CallEngine.status.endsWith("（2/${CallEngine.MAX_RETRIES}）"))
    }

    @Test
    fun hangUpWhileConnectingOpensNoSocket() {
        // Delays the ticket by 300 ms so that hangup() lands while the call is still connecting.
        // Returning null keeps the normal answer.
        Stand.override = { if (it.path == "/web/api/app/call-ticket") Thread.sleep(300); null }
        // Baseline count of call sockets opened by earlier tests.
        val sockets = Stand.paths.count { it == "/web/call/ws" }
        CallEngine.begin(app, 2)
        CallEngine.hangup()
        assertFalse(CallEngine.active)
        // The hang-up takes effect at once, not after the ticket arrives.
        assertEquals("已挂断", CallEngine.status)
        // Long enough for the delayed ticket reply, and any posts it triggers, to have happened.
        Thread.sleep(600); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(sockets, Stand.paths.count { it == "/web/call/ws" })
    }

    @Test
    fun ticketRefusals() {
        // The server refuses a ticket for task 4, and the engine shows the not-callable message.
        CallEngine.begin(app, 4)
        waitFor("404") { CallEngine.status == "通话未开启，或该 Task 不是你的 / 已清空" }
        // A dead token gets a 401, which clears the token and ends the call.
        Auth.save("dead")
        CallEngine.begin(app, 2)
        waitFor("401") { CallEngine.status == "登录已失效，请重新登录" }
        assertFalse(CallEngine.active)
        assertNull(Auth.token)
    }

    @Test
    fun clientEndsOnBadTicketAndRetriesWhenBusy() {
        val ended = ArrayList<Pair<String, Boolean>>()
        val listener = object : CallClient.Listener {
            override fun onState(state: String) {}
            override fun onTranscript(role: String, text: String, isFinal: Boolean) {}
            // Synchronized because onEnded runs on the client's thread while the test thread reads
            // the list.
            override fun onEnded(reason: String, retry: Boolean) { synchronized(ended) { ended.add(reason to retry) } }
        }
        // A ticket the server rejects ends the call with retry=false.
        CallClient(Ticket("nope", "/web/call/ws", 16000), listener).start()
        waitFor("bad ticket") { synchronized(ended) { ended.isNotEmpty() } }
        assertEquals("错误：bad_ticket" to false, ended[0])
        CallEngine.begin(app, 2)
        waitFor("listening") { CallEngine.status == "🎧 在听" }
        // A second client on the task CallEngine is already calling is refused as busy, with
        // retry=true.
        CallClient(Api.ticket(2), listener).start()
        waitFor("busy") { synchronized(ended) { ended.size == 2 } }
        assertEquals("错误：busy" to true, ended[1])
    }
}
