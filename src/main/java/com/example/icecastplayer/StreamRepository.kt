/*
 * Reads a JSON array of sources from the app's assets on the IO dispatcher and flattens it into a
 * list of StreamItem entries. Sources of type "m3u" are downloaded over HTTP and parsed line by
 * line, with relative entries resolved against the playlist URL. Any other source becomes a single
 * item that uses its label as both group and title. Sources with a blank url are skipped, and the
 * final list keeps one item per URL.
 */
package com.example.icecastplayer

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

class StreamRepository(private val context: Context) {

    suspend fun loadPlayableStreams(): List<StreamItem> = withContext(Dispatchers.IO) {
        val sourcesJson = context.assets.open("sources.json").bufferedReader().use { it.readText() }
        val sources = JSONArray(sourcesJson)

        val result = mutableListOf<StreamItem>()

        for (i in 0 until sources.length()) {
            val source = sources.getJSONObject(i)
            val label = source.optString("label", "Source").ifBlank { "Source" }
            // The type is lowercased, so "M3U" or "m3u" both select playlist handling.
            val type = source.optString("type", "stream").lowercase()
            val url = source.optString("url", "").trim()

            if (url.isBlank()) continue

            if (type == "m3u") {
                val playlist = fetchRemoteText(url)
                if (playlist.isNotBlank()) {
                    // A failed or non-2xx fetch yields an empty string, so that source adds no
                    // items and the loop goes on.
                    result += parseM3u(playlist, url, label)
                }
            } else {
                result += StreamItem(group = label, title = label, url = url)
            }
        }

        // distinctBy keeps the first occurrence, so a URL from an earlier source wins over later
        // duplicates.
        result.distinctBy { it.url }
    }

    private fun fetchRemoteText(urlString: String): String {
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12000
            readTimeout = 12000
            requestMethod = "GET"
            setRequestProperty("User-Agent", "IcecastPlayerApp")
            instanceFollowRedirects = true
        }

        return try {
            connection.connect()
            // Non-2xx responses give "", so an error page is never read as a playlist
            val stream = if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                // Returning from inside try still runs the finally block, so the connection is
                // disconnected on this path too.
                return ""
            }
            // InputStreamReader without a charset decodes with the platform default charset.
            BufferedReader(InputStreamReader(stream)).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun parseM3u(content: String, playlistUrl: String, groupLabel: String): List<StreamItem> {
        val items = mutableListOf<StreamItem>()
        // "\r\n" is listed first so a CRLF pair is matched as one separator rather than as "\r"
        // followed by "\n".
        val lines = content.split("\r\n", "\n", "\r")
        var pendingTitle: String? = null

        for (line in lines) {
            val trimmed = line.trim()
            if (trimmed.isBlank()) continue

            if (trimmed.startsWith("#EXTINF:", ignoreCase = true)) {
                // For "#EXTINF:-1,My Radio" the title is "My Radio"; a line with no comma or
                // nothing after it gives "Untitled Stream".
                pendingTitle = trimmed.substringAfter(",", "Untitled Stream").trim().ifBlank { "Untitled Stream" }
                continue
            }

            if (trimmed.startsWith("#")) continue

            val absoluteUrl = makeAbsoluteUrl(playlistUrl, trimmed)
            val title = pendingTitle ?: absoluteUrl.substringAfterLast("/").substringBefore("?").ifBlank { "Stream" }

            items += StreamItem(
                group = groupLabel,
                title = title,
                url = absoluteUrl
            )

            // Clearing the title makes each EXTINF apply only to the next URL line.
            pendingTitle = null
        }

        return items
    }

    private fun makeAbsoluteUrl(baseUrl: String, maybeRelative: String): String {
        return try {
            val uri = URI(maybeRelative)
            if (uri.isAbsolute) maybeRelative else URI(baseUrl).resolve(uri).toString()
        } catch (_: Exception) {
            // A string that does not parse as a URI is kept unchanged.
            maybeRelative
        }
    }
}
