/*
 * Checks the monitor against a local SMTP server and a local HTTP server. The status list drops
 * the second station's mount once the playlist has been read twice, and a single alert is expected
 * over four checks. A second test covers how the settings form saves blank fields and spaced app
 * passwords, and which status line it shows.
 */
package com.example.icecastplayer

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MonitorTest : AppTest() {

    /**
     * Builds the status JSON with an array of sources, one per mount, each with one listener.
     */
    private fun status(vararg mounts: String) = """{"icestats":{"source":[${
        mounts.joinToString(",") { """{"listenurl":"http://127.0.0.1:8000/$it","listeners":1}""" }
    }]}}"""

    @Test
    fun mailsTheRecipientOnceWhenAStationGoesOffline() {
        // EmailSender's smtp.gmail.com is this machine in the tests' hosts file.
        val smtp = GreenMail(ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)).apply { start() }
        // The account's password has no space, while the form below is given it with a space, so
        // the login only succeeds once saving has removed the space.
        smtp.setUser("sender@example.com", "abcdefgh")
        // The monitor reads the playlist once a check: from its second check on, JoyFM Talk's mount is gone.
        val icecast = server(8000)
        val playlist = File("stubs/icecast/joyfm.m3u").readText()
        val checks = AtomicInteger()
        icecast.routes["/joyfm.m3u"] = {
            checks.incrementAndGet()
            it.sendResponseHeaders(200, 0)
            it.responseBody.write(playlist.toByteArray())
        }
        icecast.routes["/status-json.xsl"] = {
            val mounts = if (checks.get() >= 2) status("joyfm.mp3") else status("joyfm.mp3", "joyfm-talk.mp3")
            it.sendResponseHeaders(200, 0)
            it.responseBody.write(mounts.toByteArray())
        }
        try {
            val app = startApp()
            waitFor { app.rows(R.id.streamList).size == 2 }
            // From here the count is the monitor's own playlist reads: its first check still sees
            // both mounts, and its second sees one gone.
            checks.set(0)
            app.view<SwitchMaterial>(R.id.monitorEnabledSwitch).isChecked = true
            app.view<TextView>(R.id.monitorRecipientInput).text = "alerts@example.com"
            app.view<TextView>(R.id.monitorSenderEmailInput).text = "sender@example.com"
            app.view<TextView>(R.id.monitorSenderPasswordInput).text = "abcd efgh"
            app.view<View>(R.id.saveMonitorSettingsButton).performClick()
            assertEquals("Monitoring is on: alerts go to alerts@example.com", app.text(R.id.monitorStatusText))

            // Robolectric only records the start intent, so the service is built from it and its
            // onStartCommand is called by hand.
            val start = app.started(StreamMonitorService::class.java)
            val service = Robolectric.buildService(StreamMonitorService::class.java, start).create().startCommand(0, 1)
            // Four checks, a minute apart: the fourth starts once the third has ended.
            waitFor(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); checks.get() >= 4 }
            val mails = smtp.receivedMessages
            // The second check sends the one mail; the third and fourth find the station already
            // reported and send none.
            assertEquals(1, mails.size)
            assertEquals("alerts@example.com", mails[0].allRecipients.single().toString())
            assertEquals("Station offline: JoyFM Talk", mails[0].subject)
            // Destroying the service cancels the loop before the SMTP server is stopped.
            service.destroy()
        } finally {
            // In finally, so port 587 is released even when an assertion fails.
            smtp.stop()
        }
    }

    @Test
    fun blankFieldsKeepTheStoredRecipientAndTakeItAsSender() {
        val app = startApp()
        // Stored directly, so the form's empty recipient field must keep this saved value when
        // saved.
        StreamMonitorService.setAlertRecipient(app.application, "alerts@example.com")
        app.view<TextView>(R.id.monitorSenderPasswordInput).text = "ab cd"
        app.view<View>(R.id.saveMonitorSettingsButton).performClick()
        assertEquals("alerts@example.com", app.text(R.id.monitorRecipientInput))
        // A blank sender field takes the recipient address, and the spaces in the app password are
        // removed.
        assertEquals("alerts@example.com", StreamMonitorService.getSenderEmail(app.application))
        assertEquals("abcd", StreamMonitorService.getSenderAppPassword(app.application))
        assertEquals("Monitoring is off", app.text(R.id.monitorStatusText))
        assertEquals("Monitoring settings saved, monitoring off", ShadowToast.getTextOfLatestToast())
        // With the switch off, saving stops the monitor service.
        assertEquals(StreamMonitorService::class.java.name, shadowOf(app.application).nextStoppedService.component?.className)

        StreamMonitorService.setSenderAppPassword(app.application, "")
        // With the password cleared, switching on updates the status at once, without a save, and
        // reports that e-mail is missing.
        app.view<SwitchMaterial>(R.id.monitorEnabledSwitch).isChecked = true
        assertEquals("Monitoring is on, but e-mail is not set up", app.text(R.id.monitorStatusText))
    }
}
