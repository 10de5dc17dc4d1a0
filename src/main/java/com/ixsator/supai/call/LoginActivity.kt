package com.ixsator.supai.call

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.concurrent.thread

class LoginActivity : Activity() {

    private lateinit var phoneInput: EditText
    private lateinit var codeInput: EditText
    private lateinit var sendButton: Button
    private lateinit var loginButton: Button
    private lateinit var feishuButton: Button
    private lateinit var status: TextView

    /**
     * True while a send, verify or exchange request runs; setBusy keeps it in step with the
     * buttons, and the cooldown timer reads it before re-enabling the send button.
     */
    private var busy = false
    /**
     * Only one timer is kept: startCooldown cancels the previous one first, and onDestroy cancels
     * it so no tick touches a destroyed view.
     */
    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before checkExisting or handleReturn read Auth.token or Auth.verifier later in this
        // method.
        Auth.init(this)

        val pad = dp(24)

        phoneInput = EditText(this).apply {
            tag = "phone"
            hint = "手机号（如 13800138000）"
            inputType = InputType.TYPE_CLASS_PHONE
            filters = arrayOf(InputFilter.LengthFilter(20))
            setSingleLine()
            setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES)
            setAutofillHints(View.AUTOFILL_HINT_PHONE)
        }
        codeInput = EditText(this).apply {
            tag = "code"
            hint = "短信验证码"
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(8))
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_DONE
            setAutofillHints("smsOTPCode")
            // The keyboard's Done action submits like the login button; returning true consumes
            // it, and other actions fall through.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) { submit(); true } else false
            }
        }
        sendButton = Button(this).apply { tag = "send"; text = "获取验证码"; setOnClickListener { sendCode() } }
        loginButton = Button(this).apply { tag = "login"; text = "登录 / 注册"; setOnClickListener { submit() } }
        feishuButton = Button(this).apply {
            tag = "feishu"
            text = "用飞书登录（浏览器）"
            setOnClickListener { startBrowserLogin() }
        }
        status = TextView(this).apply {
            tag = "status"
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, dp(12), 0, dp(12))
        }

        // 验证码行：输入框 + 获取按钮
        val codeRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(codeInput, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(sendButton)
        }

        val root = ScrollView(this)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad * 2, pad, pad)
            addView(TextView(this@LoginActivity).apply {
                text = "登录 Supai"
                textSize = 22f
                gravity = Gravity.CENTER
            })
            addView(TextView(this@LoginActivity).apply {
                text = "手机号验证码登录，首次登录自动创建账号，无需密码"
                textSize = 13f
                gravity = Gravity.CENTER
            })
            addView(phoneInput, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(20) })
            addView(codeRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(loginButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(status)
            addView(feishuButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
            // 版本徽章
            addView(TextView(this@LoginActivity).apply {
                textSize = 11f
                gravity = Gravity.CENTER
                setPadding(0, dp(20), 0, 0)
                text = "版本 ${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）· 正式签名，可直接覆盖升级"
            })
        }
        root.addView(col)
        setContentView(root)

        // Restarts the countdown display when a cooldown set before this activity was recreated is
        // still running.
        resumeCountdown()
        // A launch that carries the login deep link is handled instead of the stored-token check.
        if (!handleReturn(intent)) checkExisting()
    }

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    // 飞书登录从浏览器返回：supaicall:// 深链
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later reads of intent see the deep link, which handleReturn
        // then clears.
        setIntent(intent)
        handleReturn(intent)
    }

    private fun say(msg: String) { status.text = msg }

    private fun setBusy(b: Boolean) {
        busy = b
        loginButton.isEnabled = !b
        feishuButton.isEnabled = !b
        // 倒计时中不放开获取按钮
        sendButton.isEnabled = !b && cooldownLeft() <= 0
    }

    // ── 手机号验证码登录流程 ──
    private fun sendCode() {
        val phone = phoneInput.text.toString().trim()
        if (!validPhone(phone)) { say("请输入正确的手机号"); return }
        // Validation runs before the busy check, so an invalid number gets a message even while a
        // request is running.
        if (busy || cooldownLeft() > 0) return
        say("发送中…")
        setBusy(true)
        thread {
            // Holds the server's cooldown seconds on success, or the seconds parsed from a 429
            // message; it stays 0 otherwise.
            var wait = 0
            var err: String? = null
            try { wait = Api.phoneSend(phone) }
            catch (e: ApiException) {
                // 限流（429）时从错误文案里取出剩余秒数，同步进冷却 UI
                if (e.status == 429) wait = Regex("""(\d+)\s*秒""").find(e.message ?: "")
                    ?.groupValues?.get(1)?.toIntOrNull() ?: 0
                // Set for every ApiException. A 429 whose message contains "60 秒" therefore shows
                // that message and also starts a 60-second cooldown below.
                err = e.message ?: "发送失败"
            }
            catch (_: Exception) { err = "无法访问服务器，请检查网络" }
            runOnUiThread {
                setBusy(false)
                if (err == null) {
                    say("验证码已发送（5 分钟内有效）")
                    // coerceAtLeast(1) means a successful send always starts a cooldown, even if
                    // the server returned 0.
                    startCooldown(wait.coerceAtLeast(1))
                    codeInput.requestFocus()
                } else {
                    say(err!!)
                    // Other failures leave wait at 0, so the send button is usable again at once.
                    if (wait > 0) startCooldown(wait)
                }
            }
        }
    }

    private fun submit() {
        if (busy) return
        val phone = phoneInput.text.toString().trim()
        val code = codeInput.text.toString().trim()
        if (!validPhone(phone)) { say("请输入正确的手机号"); return }
        // Requires 4 to 8 digits, matching the input's length filter of 8.
        if (!code.matches(Regex("^\\d{4,8}$"))) { say("请输入短信验证码"); return }
        say("登录中…")
        setBusy(true)
        thread {
            var err: String? = null
            // Auth.save runs only if phoneVerify returns without throwing.
            try { Auth.save(Api.phoneVerify(phone, code)) }
            catch (e: ApiException) { err = e.message ?: "登录失败" }
            catch (_: Exception) { err = "无法访问服务器，请检查网络" }
            runOnUiThread {
                // busy is not cleared on success because openSite finishes this activity; the code
                // field is cleared either way, so a retry needs a fresh code.
                if (err == null) { codeInput.setText(""); openSite() }
                else { setBusy(false); codeInput.setText(""); say(err!!) }
            }
        }
    }

    // 国内手机号（可带 +86 / 86 / 0086 / 空格 / 横杠）或国际区号手机号
    private fun validPhone(raw: String): Boolean {
        // Spaces and hyphens are stripped first: "+86 138-0013-8000" becomes "+8613800138000" and
        // matches the first pattern. The second pattern accepts any "+" followed by 8 to 15
        // digits, such as "+4915123456789".
        val p = raw.replace(Regex("""[\s-]"""), "")
        return p.matches(Regex("""^(\+?86|0086)?1[3-9]\d{9}$""")) ||
            p.matches(Regex("""^\+\d{8,15}$"""))
    }

    // ── 发码限流冷却 ──
    private fun cooldownLeft(): Int =
        ((cooldownUntil - System.currentTimeMillis() + 999) / 1000).toInt()

    /**
     * cooldownLeft rounds the remaining milliseconds up to whole seconds. With 1500 ms left it
     * gives (1500+999)/1000 = 2; a passed deadline gives 0 or less, so nothing restarts.
     */
    private fun resumeCountdown() { if (cooldownLeft() > 0) startCooldown(cooldownLeft()) }

    private fun startCooldown(seconds: Int) {
        // The deadline goes into the companion field, so it outlives this activity instance, and
        // setBusy checks it too.
        cooldownUntil = System.currentTimeMillis() + seconds * 1000L
        timer?.cancel()
        sendButton.isEnabled = false
        timer = object : CountDownTimer(seconds * 1000L, 1000L) {
            override fun onTick(ms: Long) {
                // Rounds up like cooldownLeft, so 4300 ms remaining shows 5.
                sendButton.text = "${(ms + 999) / 1000} 秒后重发"
            }
            override fun onFinish() {
                sendButton.text = "重新获取"
                // If a request is running when the countdown ends, the button stays disabled until
                // setBusy(false) re-enables it.
                sendButton.isEnabled = !busy
            }
        }.start()
    }

    // ── 飞书登录（交换流程）：浏览器登录 → 回调带回一次性码 → 换成会话 ──
    private fun startBrowserLogin() {
        // The challenge travels to the server in the URL; handleReturn later pairs the returned
        // code with Auth.verifier().
        val url = Uri.parse("${Server.baseUrl}/web/auth/app/login").buildUpon()
            .appendQueryParameter("challenge", Auth.newChallenge())
            .build()
        try {
            startActivity(Intent(Intent.ACTION_VIEW, url))
            say("已在浏览器中打开登录页。完成飞书登录后点“返回 App”。")
        } catch (e: ActivityNotFoundException) {
            say("没有找到浏览器，无法用飞书登录")
        }
    }

    private fun checkExisting() {
        if (Auth.token == null) return // 没登录过，停在登录页
        say("检查登录状态…")
        thread {
            // The check and refresh run off the UI thread; the result of refreshToken is ignored,
            // and only ok decides whether to open the shell.
            val ok = Api.loggedIn()
            if (ok) Api.refreshToken() // 后台续期
            runOnUiThread { if (ok) openSite() else say("请先登录") }
        }
    }

    // supaicall://login?code=…：用本地保存的 verifier 换会话
    private fun handleReturn(i: Intent?): Boolean {
        val uri = i?.data ?: return false
        if (uri.scheme != "supaicall" || uri.host != "login") return false
        i.data = null // 防止同一返回重复换码
        val exchangeCode = uri.getQueryParameter("code")
        val verifier = Auth.verifier()
        // With no code or no stored verifier the exchange cannot be made, so no request is sent.
        if (exchangeCode.isNullOrBlank() || verifier == null) {
            say("登录返回无效（没有进行中的登录），请重新点“用飞书登录”。")
            return true
        }
        say("正在完成登录…")
        setBusy(true)
        thread {
            var err: String? = null
            try { Auth.save(Api.exchange(exchangeCode, verifier)) }
            catch (e: ApiException) { err = "登录码无效或已过期（${e.message}），请重新登录。" }
            catch (e: Exception) { err = "无法访问服务器：${e.javaClass.simpleName}" }
            runOnUiThread {
                // As in submit, busy stays set on success because openSite ends the activity.
                if (err == null) openSite() else { say(err!!); setBusy(false) }
            }
        }
        return true
    }

    private fun openSite() {
        startActivity(Intent(this, ShellActivity::class.java))
        finish() // 从返回栈移除，返回键直接退出
    }

    /**
     * Converts dp to pixels, truncating; at density 2.75, dp(24) gives 66.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * cooldownUntil is in epoch milliseconds and is shared by every instance in the process. At 0
     * it means no cooldown, since cooldownLeft then comes out negative.
     */
    companion object {
        // 进程级保存冷却截止时间，登录页重建后继续倒计时
        @Volatile private var cooldownUntil = 0L
    }
}
