/*
 * Keeps the session token both in memory and in the "auth" preferences, and the PKCE verifier only
 * in preferences. init() must run first. Before it, save() and clear() change only the in-memory
 * token, and verifier() returns null.
 */
package com.ixsator.supai.call

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * 登录会话：token 与飞书登录（PKCE）的 verifier，存在自己的 SharedPreferences（auth.xml，
 * res/xml/no_backup 把它排除在备份之外）。
 */
object Auth {
    private var prefs: SharedPreferences? = null

    /**
     * Volatile, so network threads that read the token in Api.call see writes made on the UI
     * thread.
     */
    @Volatile
    var token: String? = null
        private set

    fun init(ctx: Context) {
        val p = ctx.applicationContext.getSharedPreferences("auth", Context.MODE_PRIVATE)
        prefs = p
        token = p.getString("token", null)
    }

    fun save(newToken: String) {
        token = newToken
        prefs?.edit()?.putString("token", newToken)?.apply()
    }

    fun clear() {
        token = null
        // Clears the whole preferences file, so any stored verifier is removed as well.
        prefs?.edit()?.clear()?.apply()
    }

    /** 生成并保存新的 verifier，返回其 S256 challenge（base64url，无填充）。 */
    fun newChallenge(): String {
        // 32 random bytes encode to a 43-character verifier. The challenge is the SHA-256 of the
        // verifier's text, and its 32 bytes also encode to 43 characters.
        val verifier = b64(ByteArray(32).also { SecureRandom().nextBytes(it) })
        prefs?.edit()?.putString("verifier", verifier)?.apply()
        return b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
    }

    fun verifier(): String? = prefs?.getString("verifier", null)

    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
