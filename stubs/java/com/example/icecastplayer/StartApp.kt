package com.example.icecastplayer

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, not a test: runs MainActivity under Robolectric, the Android host here, against the
 * stations of stubs/icecast/run.sh, and prints what the screen shows. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = App()
        val loading = app.application.getString(R.string.listener_count_loading)
        runCatching {
            waitFor(30) {
                val rows = app.rows(R.id.streamList)
                rows.isNotEmpty() && rows.none { it.findViewById<TextView>(R.id.listenerCountText).text == loading }
            }
        }
        println("== ${app.application.getString(R.string.app_name)}")
        println("Status: ${app.text(R.id.statusText)}")
        println("Now playing: ${app.text(R.id.nowPlayingTitle)} (${app.text(R.id.nowPlayingGroup)})")
        for (row in app.rows(R.id.streamList)) {
            fun text(id: Int) = row.findViewById<TextView>(id).text
            println("  ${text(R.id.groupText)} | ${text(R.id.titleText)} | ${text(R.id.listenerCountText)}")
        }
        app.close()
    }
}
