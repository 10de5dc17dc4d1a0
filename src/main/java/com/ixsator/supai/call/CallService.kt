/*
 * A foreground service that keeps a call running behind an ongoing, low-importance notification.
 * The notification names the task and reopens CallActivity when tapped. Callers use start() with
 * the task number and stop() when the call ends. The service itself keeps no call state.
 */
package com.ixsator.supai.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * 通话期间的前台服务：常驻通知写明 task，点按回到通话界面。
 */
class CallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra shows as task 0.
        val task = intent?.getIntExtra(EXTRA_TASK, 0) ?: 0
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Runs on every start. Android keeps one channel per id, so repeated starts add no extra
        // channels.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "通话", NotificationManager.IMPORTANCE_LOW))
        // SINGLE_TOP reuses a CallActivity already on top instead of stacking another.
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle("通话中")
            .setContentText("Task #$task")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // Must follow startForegroundService() promptly, or Android stops the app.
        startForeground(NOTIFICATION_ID, n)
        // If the process is killed, the service is not recreated.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "call"
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_TASK = "task"

        fun start(ctx: Context, task: Int) {
            ctx.startForegroundService(Intent(ctx, CallService::class.java).putExtra(EXTRA_TASK, task))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, CallService::class.java))
        }
    }
}
