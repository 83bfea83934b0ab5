/*
 * Plays station tones from a local HTTP server through the app's playback service and checks the
 * session, the output route and exit. A shadow of AudioTrack records the preferred device the
 * player sets, which Robolectric's AudioTrack does not keep. The route test adds a pass-through
 * MP3 decoder and a live stream so that an AudioTrack stays open while the route changes. Each
 * route change reaches the player only when the start intent the button sends is delivered to the
 * service by hand.
 */
package com.example.icecastplayer

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaFormat
import android.view.View
import android.widget.TextView
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToast

/** Keeps the output device that ExoPlayer last asked an AudioTrack for, which Robolectric's AudioTrack drops. */
@Implements(AudioTrack::class)
class PreferredDeviceAudioTrack : ShadowAudioTrack() {
    companion object {
        /**
         * Static so the test can read it without the shadow instance; volatile since the player's
         * thread writes it while waitFor reads it.
         */
        @Volatile var device: AudioDeviceInfo? = null
    }

    @Implementation
    protected fun setPreferredDevice(deviceInfo: AudioDeviceInfo?): Boolean {
        device = deviceInfo
        return true
    }
}

class PlaybackTest : AppTest() {
    /**
     * Both mounts share the same tone bytes, built once.
     */
    private val icecast = server(8000).apply {
        text("/joyfm.m3u", File("stubs/icecast/joyfm.m3u").readText())
        val tone = tone(5)
        bytes("/joyfm.mp3", tone)
        bytes("/joyfm-talk.mp3", tone)
    }

    /**
     * single() fails the test if the service holds no session or more than one.
     */
    private fun App.player() = service.get().sessions.single().player

    @Test
    fun tappingARowPlaysThatStationThroughTheSession() {
        val app = startApp()
        waitFor { app.rows(R.id.streamList).size == 2 }
        app.rows(R.id.streamList)[1].performClick()
        // Tapping row 1 must select the second item of a two-item queue, so the whole list is
        // loaded and the tapped index is picked.
        waitFor { app.player().currentMediaItemIndex == 1 && app.player().playWhenReady }
        assertEquals(2, app.player().mediaItemCount)
        waitFor { app.text(R.id.nowPlayingTitle) == "JoyFM Talk" }
        assertEquals("JoyFM Playlist", app.text(R.id.nowPlayingGroup))
        // Only the playing row's helper line changes.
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
    @Config(shadows = [PreferredDeviceAudioTrack::class])
    fun outputToggleIsSavedShownAndAppliedToThePlayer() {
        val audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        shadowOf(audio).setOutputDevices(listOf(speaker, headset))
        // An MP3 decoder that passes the frames on, so that the player plays through an AudioTrack.
        ShadowMediaCodec.addDecoder("audio/mpeg", ShadowMediaCodec.CodecConfig(65536, 65536) { input, output -> output.put(input) })
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.mp3.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 44100, 1)).build()
        ).build())
        // ExoPlayer caches decoder lookups, so the cache is cleared for it to find the codec just
        // added.
        MediaCodecUtil.clearDecoderInfoCache()
        // A live station, so that the player keeps its AudioTrack.
        val second = tone(1)
        // 150 writes 200 ms apart keep the response open for about 30 s of real time.
        icecast.routes["/joyfm.mp3"] = {
            it.sendResponseHeaders(200, 0)
            repeat(150) { _ -> it.responseBody.write(second); it.responseBody.flush(); Thread.sleep(200) }
        }
        // The service start restores the saved route.
        PlaybackService.savePreferredOutputRoute(RuntimeEnvironment.getApplication(), "headphone")
        val app = startApp()
        waitFor { app.rows(R.id.streamList).size == 2 }
        app.rows(R.id.streamList)[0].performClick()
        // The headset route saved before start is applied as the first track's preferred device.
        waitFor { PreferredDeviceAudioTrack.device == headset }

        app.view<View>(R.id.speakerButton).performClick()
        assertEquals("speaker", PlaybackService.getPreferredOutputRoute(app.application))
        assertEquals("Sound plays through the built-in speaker", app.text(R.id.audioOutputSummary))
        assertEquals("Switched to the speaker", ShadowToast.getTextOfLatestToast())
        // The button only records a start intent; delivering it to the running service applies the
        // speaker route.
        app.service.withIntent(app.started(PlaybackService::class.java)).startCommand(0, 1)
        waitFor { PreferredDeviceAudioTrack.device == speaker }
        // Media output needs no communication mode.
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertEquals(null, audio.communicationDevice)

        // Without an external device the system's own routing decides.
        shadowOf(audio).setOutputDevices(listOf(speaker))
        // With no external device listed, choosing headphones clears the preferred device to null.
        app.view<View>(R.id.headphoneButton).performClick()
        assertEquals("Sound plays through headphones or an external device", app.text(R.id.audioOutputSummary))
        app.service.withIntent(app.started(PlaybackService::class.java)).startCommand(0, 2)
        waitFor { PreferredDeviceAudioTrack.device == null }
    }

    @Test
    fun exitStopsThePlayerAndEveryServiceAndFinishes() {
        val audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
        val app = startApp()
        waitFor { app.rows(R.id.streamList).size == 2 }
        app.rows(R.id.streamList)[0].performClick()
        waitFor { app.player().playWhenReady }

        // Exit empties the playlist, stops the monitor, and sends stop-recording to the recorder
        // and exit to the playback service.
        app.view<View>(R.id.exitButton).performClick()
        waitFor { app.player().mediaItemCount == 0 }
        assertTrue(app.activity.get().isFinishing)
        val host = shadowOf(app.application)
        assertEquals(StreamMonitorService::class.java.name, host.nextStoppedService.component?.className)
        assertEquals(StreamRecordingService.ACTION_STOP_RECORDING, app.started(StreamRecordingService::class.java).action)
        val exit = app.started(PlaybackService::class.java)
        assertEquals(PlaybackService.ACTION_EXIT, exit.action)
        // Delivering the exit intent makes the service stop itself and leaves audio in normal mode
        // with no communication device.
        app.service.withIntent(exit).startCommand(0, 2)
        assertTrue(shadowOf(app.service.get()).isStoppedBySelf)
        assertEquals(null, audio.communicationDevice)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }
}
