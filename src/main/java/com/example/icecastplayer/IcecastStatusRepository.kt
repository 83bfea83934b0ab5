/*
 * Looks up live state for streams by reading each server's Icecast status-json.xsl page.
 * loadStatuses groups streams by that derived endpoint, fetches each endpoint once on the IO
 * dispatcher, indexes the returned sources by mount path, then matches every stream's URL path
 * against that index. A stream whose server cannot be reached or parsed gets an all-null status. A
 * server that answers but lists no matching mount marks the stream offline.
 */
package com.example.icecastplayer

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class IcecastStatusRepository {

    /**
     * Null fields mean the state is unknown, as opposed to offline with zero listeners.
     */
    data class StreamLiveStatus(
        val listenerCount: Int? = null,
        val isOnline: Boolean? = null
    )

    suspend fun loadStatuses(streams: List<StreamItem>): Map<String, StreamLiveStatus> =
        withContext(Dispatchers.IO) {
            if (streams.isEmpty()) return@withContext emptyMap()

            val statuses = linkedMapOf<String, StreamLiveStatus>()
            // One status request per server, shared by all of its mounts
            val grouped = streams.groupBy { buildStatusEndpoint(it.url) }

            grouped.forEach { (endpoint, groupedStreams) ->
                if (endpoint.isBlank()) {
                    // A blank endpoint means the URL was unparseable, not http or https, or had no
                    // host, so no request is made and each stream here stays unknown.
                    groupedStreams.forEach { stream ->
                        statuses[stream.url] = StreamLiveStatus()
                    }
                    return@forEach
                }

                val json = fetchJson(endpoint)
                // A failed request or unreadable body leaves every stream on that server unknown
                // rather than offline.
                if (json == null) {
                    groupedStreams.forEach { stream ->
                        statuses[stream.url] = StreamLiveStatus()
                    }
                    return@forEach
                }

                val sourcesByMount = parseSourcesByMount(json)
                groupedStreams.forEach { stream ->
                    val mountPath = extractMountPath(stream.url)
                    val source = sourcesByMount[mountPath]
                    // A mount the server lists is online. optInt falls back to -1, so a missing or
                    // negative listeners field becomes a null count. Streams with the same URL
                    // share one entry, the later one winning.
                    statuses[stream.url] = if (source != null) {
                        StreamLiveStatus(
                            listenerCount = source.optInt("listeners", -1).takeIf { it >= 0 },
                            isOnline = true
                        )
                    } else {
                        // The server answered but does not list this mount, which is read as
                        // offline.
                        StreamLiveStatus(
                            listenerCount = 0,
                            isOnline = false
                        )
                    }
                }
            }

            statuses
        }

    private fun buildStatusEndpoint(streamUrl: String): String {
        return try {
            val uri = URI(streamUrl)
            // Only http and https servers have a status page that fetchJson can read.
            if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.host.isNullOrBlank()) {
                ""
            } else {
                buildString {
                    append(uri.scheme)
                    append("://")
                    append(uri.host)
                    if (uri.port >= 0) {
                        append(':')
                        append(uri.port)
                    }
                    append("/status-json.xsl")
                }
            }
        } catch (_: Exception) {
            ""
        }
    }

    private fun extractMountPath(streamUrl: String): String {
        return try {
            val uri = URI(streamUrl)
            val path = uri.path.orEmpty()
            if (path.isBlank()) "/" else path
        } catch (_: Exception) {
            streamUrl.substringAfter('/', "").substringAfter('/', "")
                .let { "/$it" }
        }
    }

    private fun fetchJson(urlString: String): JSONObject? {
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 12_000
            requestMethod = "GET"
            setRequestProperty("User-Agent", "RadioStatusMonitor")
            setRequestProperty("Accept", "application/json, text/plain, */*")
            instanceFollowRedirects = true
        }

        // A non-2xx response, a blank body or any exception, including malformed JSON thrown by
        // JSONObject, yields null; finally disconnects the connection whatever the outcome.
        return try {
            connection.connect()
            val code = connection.responseCode
            if (code !in 200..299) {
                null
            } else {
                val body = BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                    reader.readText()
                }.trim()
                if (body.isBlank()) null else JSONObject(body)
            }
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    private fun parseSourcesByMount(root: JSONObject): Map<String, JSONObject> {
        val icestats = root.optJSONObject("icestats") ?: return emptyMap()
        // "source" is an array for several mounts and a single object for one
        val sourceNode = icestats.opt("source") ?: return emptyMap()
        val result = linkedMapOf<String, JSONObject>()

        when (sourceNode) {
            is JSONArray -> {
                for (index in 0 until sourceNode.length()) {
                    // Entries that are not objects or have no usable mount key are skipped; a
                    // repeated mount key keeps the last source.
                    val item = sourceNode.optJSONObject(index) ?: continue
                    val mountKey = extractMountKey(item) ?: continue
                    result[mountKey] = item
                }
            }

            is JSONObject -> {
                val mountKey = extractMountKey(sourceNode)
                if (mountKey != null) {
                    result[mountKey] = sourceNode
                }
            }
        }

        return result
    }

    private fun extractMountKey(source: JSONObject): String? {
        val listenUrl = source.optString("listenurl", "").trim()
        if (listenUrl.isNotBlank()) {
            return try {
                URI(listenUrl).path?.takeIf { it.isNotBlank() }
            } catch (_: Exception) {
                null
            }
        }

        // Only a server_name that itself looks like a mount path, starting with /, is accepted.
        val serverName = source.optString("server_name", "").trim()
        return serverName.takeIf { it.startsWith("/") }
    }
}
