/*
 * Checks recording into a folder under shared Music storage. The first test ties the record button
 * to all-files access and records a short station until its stream ends. It then records a live
 * station until stopped, and shows that a recording flag left set by a killed process does not
 * block the next start; the recordings list grows by one each time. The second test checks the
 * list's order, size format and filtering, and that a delete waits for confirmation.
 */
package com.example.icecastplayer

import android.Manifest
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class RecordingTest : AppTest() {

    @Test
    fun recordsThePlayingStationAndKeepsTheFileOnStop() {
        val icecast = server(8000)
        icecast.text("/joyfm.m3u", File("stubs/icecast/joyfm.m3u").readText())
        // A finite stream: its end also ends the recording.
        icecast.bytes("/joyfm.mp3", tone(2))
        // A live station: it streams until the listener leaves.
        val second = tone(1)
        icecast.routes["/joyfm-talk.mp3"] = {
            it.sendResponseHeaders(200, 0)
            repeat(150) { _ -> it.responseBody.write(second); it.responseBody.flush(); Thread.sleep(200) }
        }
        val app = startApp()
        val host = shadowOf(app.application)
        waitFor { app.rows(R.id.streamList).size == 2 }
        // Without all-files access recording cannot start, so the button is off.
        assertFalse(app.view<View>(R.id.startRecordingButton).isEnabled)
        app.view<View>(R.id.requestStorageButton).performClick()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, host.nextStartedActivity.action)
        // The user gives all-files access in the settings and comes back.
        host.grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // Resuming rechecks the permission and enables the button.
        app.activity.pause().resume()
        assertTrue(app.view<View>(R.id.startRecordingButton).isEnabled)

        app.rows(R.id.streamList)[0].performClick()
        app.view<View>(R.id.startRecordingButton).performClick()
        assertEquals("Recording JoyFM", ShadowToast.getTextOfLatestToast())
        // Robolectric only records the start intent; the service is built from it and started by
        // hand.
        Robolectric.buildService(StreamRecordingService::class.java, app.started(StreamRecordingService::class.java)).create().startCommand(0, 1)
        val recorded = File(StreamRecordingService.getRecordingOutputPath(app.application))
        assertTrue(recorded.parent!!.endsWith("Music/JoyFM Recordings"))
        // The recorder clears its recording flag by itself once the finite stream ends.
        waitFor(30) { !StreamRecordingService.isRecording(app.application) }
        // More than 10 000 bytes shows audio was written, not just a file created.
        assertTrue(recorded.length() > 10_000)
        app.view<View>(R.id.refreshRecordingsButton).performClick()
        assertEquals(1, app.rows(R.id.recordingsList).size)

        app.rows(R.id.streamList)[1].performClick()
        app.view<View>(R.id.startRecordingButton).performClick()
        val live = Robolectric.buildService(StreamRecordingService::class.java, app.started(StreamRecordingService::class.java)).create().startCommand(0, 1)
        val liveFile = File(StreamRecordingService.getRecordingOutputPath(app.application))
        // Pause and resume refresh the status text and buttons from the running recording.
        app.activity.pause().resume()
        assertTrue(app.text(R.id.recordingStatusText).startsWith("Recording JoyFM Talk to "))
        assertTrue(app.view<View>(R.id.stopRecordingButton).isEnabled)
        // Waits until the live stream has written bytes before stopping.
        waitFor(30) { liveFile.length() > 0 }
        app.view<View>(R.id.stopRecordingButton).performClick()
        // The stop button's intent goes to the same service instance that is recording.
        live.withIntent(app.started(StreamRecordingService::class.java)).startCommand(0, 2)
        assertFalse(StreamRecordingService.isRecording(app.application))
        // Stopping keeps what was written instead of removing the file.
        assertTrue(liveFile.length() > 0)
        app.view<View>(R.id.refreshRecordingsButton).performClick()
        assertEquals(2, app.rows(R.id.recordingsList).size)

        // A process killed while recording leaves the flag set; the next service start still records.
        app.application.getSharedPreferences("joyfm_recording", 0).edit().putBoolean("is_recording", true).commit()
        // Started through the helper with the stale flag set, this must still record a full file,
        // the third in the list.
        StreamRecordingService.start(app.application, "${icecast.url}/joyfm.mp3", "JoyFM")
        Robolectric.buildService(StreamRecordingService::class.java, app.started(StreamRecordingService::class.java)).create().startCommand(0, 3)
        waitFor(30) { !StreamRecordingService.isRecording(app.application) }
        app.view<View>(R.id.refreshRecordingsButton).performClick()
        assertEquals(3, app.rows(R.id.recordingsList).size)
    }

    @Test
    fun listsRecordingsNewestFirstAndDeletesAfterAsking() {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        val folder = StreamRecordingService.getRecordingsDirectory(application).apply { mkdirs() }
        // 1 572 864 bytes is 1.5 × 1 048 576 and shows as 1.50 MB; the 1024-byte file is under
        // 0.005 MB and shows as 0.00 MB.
        File(folder, "Old.mp3").apply { writeBytes(ByteArray(1_572_864)); setLastModified(1_700_000_000_000) }
        // Its modification time is later than Old.mp3's, so New.mp3 is listed first.
        File(folder, "New.mp3").apply { writeBytes(ByteArray(1024)); setLastModified(1_800_000_000_000) }
        // The text file is not listed, so the list holds two rows.
        File(folder, "notes.txt").writeText("not a recording")
        val app = startApp()
        fun rows() = app.rows(R.id.recordingsList).map {
            it.findViewById<TextView>(R.id.recordingTitle).text.toString() + " " + it.findViewById<TextView>(R.id.recordingMeta).text
        }
        assertEquals(2, rows().size)
        assertTrue(rows()[0], rows()[0].matches(Regex("New.mp3 0.00 MB • \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d (AM|PM)")))
        assertTrue(rows()[1], rows()[1].startsWith("Old.mp3 1.50 MB • "))

        // Row 1 is Old.mp3, the older file.
        app.rows(R.id.recordingsList)[1].findViewById<View>(R.id.deleteRecordingButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Old.mp3 will be deleted.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Nothing is deleted until the dialog's positive button is clicked.
        assertTrue(File(folder, "Old.mp3").exists())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(File(folder, "Old.mp3").exists())
        assertEquals("Recording deleted", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("New.mp3"), rows().map { it.substringBefore(' ') })

        // Deleted outside the app; a refresh empties the list and shows the empty text.
        File(folder, "New.mp3").delete()
        app.view<View>(R.id.refreshRecordingsButton).performClick()
        assertEquals(View.VISIBLE, app.view<View>(R.id.recordingsEmptyText).visibility)
        assertEquals("No recordings yet", app.text(R.id.recordingsEmptyText))
    }
}
