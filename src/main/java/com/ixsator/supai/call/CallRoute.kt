/*
 * Puts audio into communication mode for a call and turns the speakerphone on unless an output of
 * externalTypes is connected. Device add and remove callbacks on the main looper re-run that
 * check. A non-null audio field marks the route as active, and stop reverses each step.
 */
package com.ixsator.supai.call

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

/**
 * 通话音频路由。
 *
 * 通话期间切到 MODE_IN_COMMUNICATION；有外置音频输出设备（有线/USB/蓝牙耳机、助听器）时
 * 声音走设备，否则切扬声器。设备插拔时重新判定，结束时关扬声器并恢复 MODE_NORMAL。
 */
object CallRoute {
    private var audio: AudioManager? = null

    @Synchronized
    fun start(ctx: Context) {
        // Without an AudioManager the route silently stays untouched.
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        audio = am
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.registerAudioDeviceCallback(cb, Handler(Looper.getMainLooper()))
        apply()
    }

    @Synchronized
    fun stop() {
        // A stop without a matching start, or a second stop, does nothing.
        val am = audio ?: return
        audio = null
        am.unregisterAudioDeviceCallback(cb)
        am.isSpeakerphoneOn = false
        am.mode = AudioManager.MODE_NORMAL
    }

    private val cb = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) = apply()
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) = apply()
    }

    @Synchronized
    private fun apply() {
        // Callbacks arriving after stop return here, since audio is already null.
        val am = audio ?: return
        val hasExternal = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .any { it.type in externalTypes }
        am.isSpeakerphoneOn = !hasExternal
    }

    private val externalTypes = setOf(
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_HEARING_AID,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
    )
}
