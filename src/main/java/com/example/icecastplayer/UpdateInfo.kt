package com.example.icecastplayer

/**
 * A required update read from the update config: the dialog shows title, message and versionName,
 * and apkUrl is downloaded.
 */
data class UpdateInfo(
    val title: String,
    val message: String,
    val versionName: String,
    val apkUrl: String
)
