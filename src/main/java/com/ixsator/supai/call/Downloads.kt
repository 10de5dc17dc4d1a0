/*
 * Queues downloads with the system DownloadManager and forwards the WebView's cookies for the URL.
 * Only a download started with update=true is tracked. Its id and target file are kept until the
 * DOWNLOAD_COMPLETE broadcast for that id arrives, which needs register() to have been called. A
 * successful update then goes to install(). If the app may not install packages yet, install()
 * parks the file and opens the system setting, and the owner's resumePendingInstall() on return
 * continues the install.
 */
package com.ixsator.supai.call

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

/**
 * 交给系统 DownloadManager 下载（带上 WebView 的 Cookie）。
 * 标记为 App 更新的下载完成后，经 FileProvider（res/xml/file_paths）打开安装界面；
 * 本应用还不能安装时先去设置里允许，回来后由 resumePendingInstall() 接着装。
 */
class Downloads(private val activity: Activity) {
    private val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * -1 means no update download is tracked. Starting a second update download overwrites the id,
     * so the first one's completion is ignored.
     */
    private var updateId = -1L
    private var updateFile: File? = null
    private var pendingInstall: File? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val id = i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            val f = updateFile
            if (id != updateId || f == null) return
            // Cleared before the status check, so a single completion is acted on only once.
            updateId = -1; updateFile = null
            // An empty cursor, for example when the download was removed, counts as a failure.
            val ok = dm.query(DownloadManager.Query().setFilterById(id)).use {
                it.moveToFirst() && it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) ==
                    DownloadManager.STATUS_SUCCESSFUL
            }
            if (ok) install(f) else Toast.makeText(activity, "更新下载失败", Toast.LENGTH_LONG).show()
        }
    }

    fun register() {
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // The broadcast comes from the system's download process. On API 33 and later, the
        // receiver must be registered as exported to receive it.
        if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else activity.registerReceiver(receiver, filter)
    }

    /**
     * unregisterReceiver throws if register() was not called first.
     */
    fun unregister() = activity.unregisterReceiver(receiver)

    fun start(url: String, contentDisposition: String?, mime: String?, update: Boolean = false) {
        val name = URLUtil.guessFileName(url, contentDisposition, mime)
        val req = DownloadManager.Request(Uri.parse(url))
            .setMimeType(mime)
            .setTitle(name)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        CookieManager.getInstance().getCookie(url)?.let { req.addRequestHeader("Cookie", it) }
        if (update) {
            req.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, name)
            updateFile = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name)
            updateId = dm.enqueue(req)
        } else {
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            dm.enqueue(req)
        }
        Toast.makeText(activity, "正在下载 $name", Toast.LENGTH_SHORT).show()
    }

    /** 从“允许安装未知应用”设置回来后继续安装。 */
    fun resumePendingInstall() {
        val f = pendingInstall ?: return
        // If installs are still not allowed, the file stays pending and the next resume tries
        // again.
        if (!activity.packageManager.canRequestPackageInstalls()) return
        pendingInstall = null
        install(f)
    }

    private fun install(f: File) {
        if (!activity.packageManager.canRequestPackageInstalls()) {
            pendingInstall = f
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.packageName)))
            return
        }
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".files", f)
        activity.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
