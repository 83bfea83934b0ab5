/*
 * Checks the station list and the status line across loads. The playlist reply is held back by a
 * latch until the text listener is attached, so the first status is caught. A good playlist gives
 * two stations, a 404 page leaves one, and a dropped connection shows the load error.
 */
package com.example.icecastplayer

import android.view.View
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test

class StationListTest : AppTest() {

    @Test
    fun listsDirectStreamsAndPlaylistEntriesThenReloads() {
        val icecast = server(8000)
        val playlist = File("stubs/icecast/joyfm.m3u").readText()
        // The playlist waits until the test watches the status line.
        val watching = CountDownLatch(1)
        icecast.routes["/joyfm.m3u"] = {
            watching.await(10, TimeUnit.SECONDS)
            it.sendResponseHeaders(200, 0)
            it.responseBody.write(playlist.toByteArray())
        }
        val app = startApp()
        val statuses = mutableListOf<String>()
        // Records every status text, since waitFor could miss one that is quickly replaced.
        app.view<TextView>(R.id.statusText).doAfterTextChanged { statuses += it.toString() }
        watching.countDown()
        waitFor { "Loaded 2 stations, ready" in statuses }
        val rows = app.rows(R.id.streamList).map {
            it.findViewById<TextView>(R.id.groupText).text.toString() + "/" + it.findViewById<TextView>(R.id.titleText).text
        }
        // Group names are shown upper-cased; the second row comes from the playlist.
        assertEquals(listOf("JOYFM/JoyFM", "JOYFM PLAYLIST/JoyFM Talk"), rows)

        app.view<View>(R.id.refreshButton).performClick()
        waitFor { "Loaded 2 stations, reloaded" in statuses }

        // A missing playlist's error page lists no stations.
        icecast.routes["/joyfm.m3u"] = {
            it.sendResponseHeaders(404, 0)
            it.responseBody.write("<html>\n<body>Not Found</body>\n</html>\n".toByteArray())
        }
        app.view<View>(R.id.refreshButton).performClick()
        // The error page's lines give no entries, leaving only the other station.
        waitFor { "Loaded 1 stations, reloaded" in statuses }

        // The connection drops before any answer.
        icecast.routes["/joyfm.m3u"] = { error("unreachable") }
        app.view<View>(R.id.refreshButton).performClick()
        waitFor { app.text(R.id.statusText) == "Could not load the stations" }
    }
}
