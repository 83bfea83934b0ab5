/*
 * Serves a three-entry playlist and a status JSON from a local server and checks each row's
 * listener line: one count, one Offline and two still loading. By counting status requests, it
 * checks that a refresh follows 30 seconds of looper time and that none follow after the activity
 * stops.
 */
package com.example.icecastplayer

import android.os.Looper
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ListenerCountTest : AppTest() {

    @Test
    fun showsCountsOfflineAndLoadingEveryHalfMinuteWhileStarted() {
        val icecast = server(8000)
        icecast.text("/joyfm.m3u", "#EXTINF:-1,JoyFM Talk\njoyfm-talk.mp3\n#EXTINF:-1,Away\nhttp://127.0.0.1:9/away.mp3\n" +
            "#EXTINF:-1,Typo\nhtp://127.0.0.1:8000/typo.mp3\n")
        // One request a refresh for both mounts of this server; a single source comes as an object.
        val requests = AtomicInteger()
        icecast.routes["/status-json.xsl"] = {
            requests.incrementAndGet()
            it.sendResponseHeaders(200, 0)
            it.responseBody.write("""{"icestats":{"source":{"listenurl":"http://127.0.0.1:8000/joyfm.mp3","listeners":7}}}""".toByteArray())
        }
        val app = startApp()
        fun counts() = app.rows(R.id.streamList).map { it.findViewById<TextView>(R.id.listenerCountText).text.toString() }
        waitFor { counts() == listOf("Listeners: 7", "Offline", "Listeners: loading…", "Listeners: loading…") }
        assertEquals(1, requests.get())

        // Advancing the main looper by 30 s is enough to trigger the next periodic refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitFor { requests.get() == 2 }
        app.activity.pause().stop()
        // Three refresh periods after the stop. The short real-time sleep lets any request they
        // started reach the server before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))
        Thread.sleep(300)
        assertEquals(2, requests.get())
    }
}
