/*
 * Runs audio playback as a media session service. onCreate builds an ExoPlayer for media audio,
 * applies the saved output route to it, then wraps it in the MediaSession that onGetSession hands
 * out. Intents to onStartCommand either switch the route, which is saved to shared preferences,
 * kept in currentOutputRoute and applied, or exit by stopping the player, resetting audio routing
 * and stopping the service. Routes are applied through the player's preferred audio device from
 * API 23, and through AudioManager's mode and speakerphone flag before that. onDestroy resets
 * routing, then releases the session before the player it wraps.
 */
package com.example.icecastplayer

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class PlaybackService : MediaSessionService() {
    companion object {
        const val ACTION_EXIT = "com.example.icecastplayer.action.EXIT"
        const val ACTION_SET_OUTPUT_ROUTE = "com.example.icecastplayer.action.SET_OUTPUT_ROUTE"
        const val EXTRA_OUTPUT_ROUTE = "com.example.icecastplayer.extra.OUTPUT_ROUTE"
        const val OUTPUT_ROUTE_SPEAKER = "speaker"
        const val OUTPUT_ROUTE_HEADPHONE = "headphone"

        private const val PREFS_NAME = "joyfm_playback"
        private const val KEY_OUTPUT_ROUTE = "output_route"

        /**
         * Falls back to the speaker route when nothing is stored, and the elvis also covers a null
         * from getString, so callers never get null.
         */
        fun getPreferredOutputRoute(context: Context): String =
            prefs(context).getString(KEY_OUTPUT_ROUTE, OUTPUT_ROUTE_SPEAKER) ?: OUTPUT_ROUTE_SPEAKER

        /**
         * apply() updates the in-memory preferences at once and writes to disk in the background.
         */
        fun savePreferredOutputRoute(context: Context, route: String) {
            prefs(context).edit().putString(KEY_OUTPUT_ROUTE, route).apply()
        }

        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
    }

    private var player: ExoPlayer? = null
    private var mediaSession: MediaSession? = null
    private var audioManager: AudioManager? = null
    /**
     * Holds the last route applied; onCreate loads it from preferences and ACTION_SET_OUTPUT_ROUTE
     * overwrites it.
     */
    private var currentOutputRoute = OUTPUT_ROUTE_SPEAKER

    override fun onCreate() {
        super.onCreate()
        audioManager = getSystemService(AudioManager::class.java)
        currentOutputRoute = getPreferredOutputRoute(this)

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()
        // Passing true lets the player handle audio focus, noisy handling pauses when output
        // becomes noisy (such as headphones unplugged), and the network wake mode keeps the CPU
        // and Wi-Fi awake while streaming.
        val exoPlayer = ExoPlayer.Builder(this).build().apply {
            setAudioAttributes(audioAttributes, true)
            setHandleAudioBecomingNoisy(true)
            setWakeMode(C.WAKE_MODE_NETWORK)
        }
        player = exoPlayer
        // Restores the saved route once the player is built.
        applyOutputRoute(currentOutputRoute)
        // Built last, so onGetSession returns null until onCreate reaches this line.
        mediaSession = MediaSession.Builder(this, exoPlayer).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_SET_OUTPUT_ROUTE -> {
                // Missing or unknown values become the speaker route, e.g. "bluetooth" or no extra
                // at all both save and apply "speaker".
                val route = intent.getStringExtra(EXTRA_OUTPUT_ROUTE)
                    ?.takeIf { it == OUTPUT_ROUTE_SPEAKER || it == OUTPUT_ROUTE_HEADPHONE }
                    ?: OUTPUT_ROUTE_SPEAKER
                savePreferredOutputRoute(this, route)
                currentOutputRoute = route
                applyOutputRoute(route)
                // START_STICKY asks the system to recreate the service if it is killed after this
                // command.
                return START_STICKY
            }
            ACTION_EXIT -> {
                // Clearing the items leaves mediaItemCount at zero as well as stopping playback.
                player?.apply {
                    stop()
                    clearMediaItems()
                }
                releaseOutputRoute()
                // Takes the service out of the foreground and removes its media notification with it.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                // START_NOT_STICKY keeps the system from recreating the service after an exit.
                return START_NOT_STICKY
            }
        }
        // Other actions, and a null intent, go to MediaSessionService's own handling.
        return super.onStartCommand(intent, flags, startId)
    }

    private fun applyOutputRoute(route: String) {
        // Does nothing when the audio system service is unavailable.
        val manager = audioManager ?: return
        if (route == OUTPUT_ROUTE_HEADPHONE) {
            preferHeadphoneOutput(manager)
        } else {
            preferSpeakerOutput(manager)
        }
    }

    private fun preferSpeakerOutput(manager: AudioManager) {
        // API 23+ hands the player an output device, since a communication device does not route
        // media. Older releases only have the deprecated speakerphone flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Takes the first built-in speaker among the current outputs.
            val speaker = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull {
                it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            }
            // With no built-in speaker listed, the player's device is cleared and the mode returns
            // to normal.
            if (speaker != null) {
                player?.setPreferredAudioDevice(speaker)
            } else {
                // A null device removes the player's preference, so default routing applies.
                player?.setPreferredAudioDevice(null)
                manager.mode = AudioManager.MODE_NORMAL
            }
        } else {
            manager.mode = AudioManager.MODE_IN_COMMUNICATION
            @Suppress("DEPRECATION")
            manager.isSpeakerphoneOn = true
        }
    }

    private fun preferHeadphoneOutput(manager: AudioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Takes the first match in the order the system lists the devices, not the order of
            // the types below, e.g. if Bluetooth A2DP is listed before wired headphones, A2DP is
            // chosen.
            val preferredExternalDevice = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull {
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_USB_DEVICE
            }
            if (preferredExternalDevice != null) {
                player?.setPreferredAudioDevice(preferredExternalDevice)
            } else {
                player?.setPreferredAudioDevice(null)
                manager.mode = AudioManager.MODE_NORMAL
            }
        } else {
            // Before API 23 no device can be chosen, so the system's default routing decides.
            @Suppress("DEPRECATION")
            manager.isSpeakerphoneOn = false
            manager.mode = AudioManager.MODE_NORMAL
        }
    }

    /**
     * Called on exit and again from onDestroy; a second call only repeats the same resets and ends
     * in normal mode.
     */
    private fun releaseOutputRoute() {
        val manager = audioManager ?: return
        // clearCommunicationDevice exists only from API 31, so older releases clear the
        // speakerphone flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager.clearCommunicationDevice()
        } else {
            @Suppress("DEPRECATION")
            manager.isSpeakerphoneOn = false
        }
        manager.mode = AudioManager.MODE_NORMAL
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val currentPlayer = player ?: return
        // The service outlives its swiped-away task only while playback is wanted and something is
        // queued; a paused or empty player stops it.
        if (!currentPlayer.playWhenReady || currentPlayer.mediaItemCount == 0) {
            stopSelf()
        }
        super.onTaskRemoved(rootIntent)
    }

    /**
     * The session is released before the player it wraps, and both fields are nulled so later
     * lookups see null.
     */
    override fun onDestroy() {
        releaseOutputRoute()
        mediaSession?.release()
        mediaSession = null
        player?.release()
        player = null
        super.onDestroy()
    }
}
