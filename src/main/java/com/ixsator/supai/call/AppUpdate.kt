package com.ixsator.supai.call

/** 服务器上最新的 App 版本（/web/app/latest）。 */
data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val size: Long,
    val notes: String,
    val filename: String,
)
