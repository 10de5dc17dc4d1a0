/*
 * Robolectric tests for LoginActivity's three ways in: an SMS code, the Feishu browser round trip
 * with PKCE, and a stored token. Each test checks which activity opens next and whether
 * Api.loggedIn() then succeeds against Stand. Views are looked up by tag. setUp resets the
 * activity's static cooldown deadline and any Stand override, so the tests don't affect one
 * another.
 */
package com.ixsator.supai.call

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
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

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun setUp() {
        // Read only for its side effect: touching the Stand object initialises it before anything
        // else uses it.
        Stand.url
        Stand.override = null
        // the cooldown deadline is process-wide; each test starts without one
        LoginActivity::class.java.getDeclaredField("cooldownUntil").apply { isAccessible = true }.setLong(null, 0L)
    }

    private fun login(intent: Intent? = null) =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    private fun <T> Activity.tagged(tag: String): T = @Suppress("UNCHECKED_CAST") (window.decorView.findViewWithTag<android.view.View>(tag) as T)
    private fun Activity.status() = tagged<TextView>("status").text.toString()
    /**
     * nextStartedActivity is null when nothing was started, so this returns null.
     */
    private fun Activity.opened() = shadowOf(this).nextStartedActivity?.component?.className

    @Test
    fun phoneSignInOpensShell() {
        val a = login()
        // Spaces, dashes and +86 are accepted. The code is then looked up under the bare 11-digit
        // number.
        a.tagged<EditText>("phone").setText("+86 138-0013-8000")
        a.tagged<Button>("send").performClick()
        waitFor("code sent") { a.status() == "验证码已发送（5 分钟内有效）" }
        // The send button stays disabled during the cooldown.
        assertFalse(a.tagged<Button>("send").isEnabled)
        a.tagged<EditText>("code").setText(Stand.smsCode("13800138000"))
        a.tagged<Button>("login").performClick()
        waitFor("shell") { a.isFinishing }
        assertEquals(ShellActivity::class.java.name, a.opened())
        assertTrue(Api.loggedIn())
    }

    @Test
    fun phoneAndCodeChecks() {
        val a = login()
        a.tagged<EditText>("phone").setText("12345")
        a.tagged<Button>("send").performClick()
        // Asserted without waiting, so the bad number is rejected locally before any request.
        assertEquals("请输入正确的手机号", a.status())
        a.tagged<EditText>("phone").setText("13800138001")
        a.tagged<EditText>("code").setText("12")
        a.tagged<Button>("login").performClick()
        // A two-digit entry counts as no code.
        assertEquals("请输入短信验证码", a.status())
        a.tagged<EditText>("code").setText("000000")
        a.tagged<Button>("login").performClick()
        waitFor("wrong code") { a.status() == "验证码错误" }
        // After the server rejects the code, the login button works again and no token is stored.
        assertTrue(a.tagged<Button>("login").isEnabled)
        assertNull(Auth.token)
    }

    @Test
    fun resendTooSoonCoolsDownFromTheServersSeconds() {
        // Starts the server's cooldown for this number outside the UI, so the screen's own request
        // is refused.
        Api.phoneSend("13700137000")
        val a = login()
        a.tagged<EditText>("phone").setText("13700137000")
        a.tagged<Button>("send").performClick()
        waitFor("429") { a.status().startsWith("请 ") }
        // The wait of 60 s comes from the server's reply, not from a local value.
        assertEquals("请 60 秒后再试", a.status())
        val send = a.tagged<Button>("send")
        assertFalse(send.isEnabled)
        // Advancing 61 s, one second past the cooldown, resets the button.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61))
        assertEquals("重新获取", send.text)
        assertTrue(send.isEnabled)
    }

    @Test
    fun feishuReturnSignsIn() {
        val a = login()
        a.tagged<Button>("feishu").performClick()
        val browser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The challenge from Auth.newChallenge() goes in the query, while its verifier stays in
        // preferences.
        assertTrue(browser.dataString!!.startsWith(Stand.url + "/web/auth/app/login?challenge="))
        // the browser's sign-in ends in a redirect back to the app
        val back = Stand.redirect(browser.dataString!!)!!
        assertTrue(back.startsWith("supaicall://login?code="))
        // A fresh activity completes the return, so the verifier must come from preferences, not
        // from activity state.
        Robolectric.buildActivity(LoginActivity::class.java).also { c ->
            c.setup(); c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
            waitFor("shell") { c.get().isFinishing }
            assertEquals(ShellActivity::class.java.name, c.get().opened())
        }
        assertTrue(Api.loggedIn())
    }

    @Test
    fun returnWithoutLoginInProgressSaysSo() {
        val a = login(Intent(Intent.ACTION_VIEW, Uri.parse("supaicall://login?code=abc")))
        // With no login in progress, a code alone cannot be exchanged, so nothing is started.
        assertEquals("登录返回无效（没有进行中的登录），请重新点“用飞书登录”。", a.status())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun storedSessionOpensShellAndIsRenewed() {
        Stand.signIn()
        val old = Auth.token
        val a = login()
        waitFor("shell") { a.isFinishing }
        assertEquals(ShellActivity::class.java.name, a.opened())
        // The stored token has been replaced by a renewed one.
        assertNotEquals(old, Auth.token)
        assertTrue(Api.loggedIn())
    }

    @Test
    fun deadSessionStaysOnLogin() {
        // Preferences must be ready so that the dead token is actually stored.
        Auth.init(RuntimeEnvironment.getApplication())
        Auth.save("dead")
        val a = login()
        waitFor("check") { a.status() == "请先登录" }
        assertFalse(a.isFinishing)
    }
}
