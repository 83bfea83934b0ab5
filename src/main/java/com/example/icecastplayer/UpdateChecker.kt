package com.example.icecastplayer

import android.content.Context
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UpdateChecker(private val context: Context) {

    /**
     * Reads the update config, one JSON object with versionCode, versionName, apkUrl, title and
     * message. An update is required when its versionCode is greater than this build's. No answer,
     * a non-2xx answer, bad JSON or no apkUrl gives null.
     */
    suspend fun getRequiredUpdate(): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val body = fetch(configUrl()) { it.bufferedReader().readText() } ?: return@withContext null
            val config = JSONObject(body)
            val apkUrl = config.optString("apkUrl").trim()
            if (config.optInt("versionCode", 0) <= BuildConfig.VERSION_CODE || apkUrl.isBlank()) {
                null
            } else {
                UpdateInfo(
                    title = config.optString("title"),
                    message = config.optString("message"),
                    versionName = config.optString("versionName"),
                    apkUrl = apkUrl
                )
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Saves the APK under cache/updates, which res/xml/file_paths shares through the FileProvider.
     * Any failure gives null and leaves no partial file.
     */
    suspend fun downloadApk(apkUrl: String): File? = withContext(Dispatchers.IO) {
        val directory = File(context.cacheDir, "updates").apply { mkdirs() }
        val partialFile = File(directory, "update.apk.part")
        val apkFile = File(directory, "update.apk")
        try {
            fetch(apkUrl) { input -> partialFile.outputStream().use { input.copyTo(it) } } ?: return@withContext null
            apkFile.delete()
            if (partialFile.renameTo(apkFile)) apkFile else null
        } catch (_: Exception) {
            null
        } finally {
            partialFile.delete()
        }
    }

    // The system property update.config.url, when set, points the check at another server.
    private fun configUrl(): String =
        System.getProperty("update.config.url") ?: BuildConfig.UPDATE_CONFIG_URL

    // Reads a 2xx answer's body with [read]; any other answer gives null.
    private fun <T> fetch(urlString: String, read: (InputStream) -> T): T? {
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 30_000
            setRequestProperty("User-Agent", "IcecastPlayerApp")
            instanceFollowRedirects = true
        }
        return try {
            if (connection.responseCode in 200..299) connection.inputStream.use(read) else null
        } finally {
            connection.disconnect()
        }
    }
}
