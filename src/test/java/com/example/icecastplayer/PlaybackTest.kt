package com.example.icecastplayer

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowToast

class PlaybackTest : AppTest() {
    init {
        server(8000).apply {
            text("/joyfm.m3u", File("stubs/icecast/joyfm.m3u").readText())
            val tone = tone(5)
            bytes("/joyfm.mp3", tone)
            bytes("/joyfm-talk.mp3", tone)
        }
    }

    private fun App.player() = service.get().sessions.single().player

    @Test
    fun tappingARowPlaysThatStationThroughTheSession() {
        val app = startApp()
        waitFor { app.rows(R.id.streamList).size == 2 }
        app.rows(R.id.streamList)[1].performClick()
        waitFor { app.player().currentMediaItemIndex == 1 && app.player().playWhenReady }
        assertEquals(2, app.player().mediaItemCount)
        waitFor { app.text(R.id.nowPlayingTitle) == "JoyFM Talk" }
        assertEquals("JoyFM Playlist", app.text(R.id.nowPlayingGroup))
        assertEquals(
            listOf("Tap to play", "Playing: use the controls to pause, or tap another station"),
            app.rows(R.id.streamList).map { it.findViewById<TextView>(R.id.helperText).text.toString() }
        )
        waitFor { app.text(R.id.statusText) == "Playing" }

        // Removing the task keeps the service while it plays, and stops it once paused.
        app.service.get().onTaskRemoved(null)
        assertFalse(shadowOf(app.service.get()).isStoppedBySelf)
        app.player().pause()
        app.service.get().onTaskRemoved(null)
        assertTrue(shadowOf(app.service.get()).isStoppedBySelf)
    }

    @Test
    fun outputToggleIsSavedShownAndAppliedByTheService() {
        val audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        shadowOf(audio).setAvailableCommunicationDevices(listOf(speaker, headset))
        val app = startApp()
        assertEquals(speaker, audio.communicationDevice)

        app.view<View>(R.id.headphoneButton).performClick()
        assertEquals("headphone", PlaybackService.getPreferredOutputRoute(app.application))
        assertEquals("Sound plays through headphones or an external device", app.text(R.id.audioOutputSummary))
        assertEquals("Switched to headphones", ShadowToast.getTextOfLatestToast())
        app.service.withIntent(app.started(PlaybackService::class.java)).startCommand(0, 1)
        assertEquals(headset, audio.communicationDevice)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)

        // A new start restores the route; without an external device it falls back to the system's own.
        app.service.destroy()
        shadowOf(audio).setAvailableCommunicationDevices(listOf(speaker))
        app.service = Robolectric.buildService(PlaybackService::class.java).create()
        assertEquals(null, audio.communicationDevice)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }

    @Test
    fun exitStopsThePlayerAndEveryServiceAndFinishes() {
        val audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        shadowOf(audio).setAvailableCommunicationDevices(listOf(speaker))
        val app = startApp()
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        waitFor { app.rows(R.id.streamList).size == 2 }
        app.rows(R.id.streamList)[0].performClick()
        waitFor { app.player().playWhenReady }

        app.view<View>(R.id.exitButton).performClick()
        waitFor { app.player().mediaItemCount == 0 }
        assertTrue(app.activity.get().isFinishing)
        val host = shadowOf(app.application)
        assertEquals(StreamMonitorService::class.java.name, host.nextStoppedService.component?.className)
        assertEquals(StreamRecordingService.ACTION_STOP_RECORDING, app.started(StreamRecordingService::class.java).action)
        val exit = app.started(PlaybackService::class.java)
        assertEquals(PlaybackService.ACTION_EXIT, exit.action)
        app.service.withIntent(exit).startCommand(0, 2)
        assertTrue(shadowOf(app.service.get()).isStoppedBySelf)
        assertEquals(null, audio.communicationDevice)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }
}
