/*
 * Records an audio stream to an MP3 file in a foreground service by running FFmpegKit, which it
 * reaches only through reflection. Callers use the companion's start and stop helpers to send
 * intents, and onStartCommand sends them to startRecording or stopRecordingInternal.
 * startRecording builds the output file, shows the notification, saves state to shared preferences
 * and then starts an asynchronous encode. Both a user stop and the encode's completion callback
 * lead to finalizeRecording, which runs once per recording. It keeps or deletes the file, clears
 * the saved state and stops the service. The companion getters read that saved state, so other
 * components can show recording status.
 */
package com.example.icecastplayer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.lang.reflect.Proxy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StreamRecordingService : Service() {

    /**
     * Non-null exactly while a recording is in progress; startRecording sets it and
     * finalizeRecording sets it back to null.
     */
    private var currentOutputFile: File? = null
    private var stoppingByUser = false
    @Volatile
    private var completionHandled = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Below API N the service stops at once without acting on the intent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            stopSelf()
            return START_NOT_STICKY
        }

        // An intent with any other action, or a null intent after a sticky restart, matches
        // neither branch.
        when (intent?.action) {
            ACTION_START_RECORDING -> {
                // A missing URL becomes an empty string, and the blank check below then stops the
                // service.
                val streamUrl = intent.getStringExtra(EXTRA_STREAM_URL).orEmpty()
                val streamName = intent.getStringExtra(EXTRA_STREAM_NAME)
                    ?.takeIf { it.isNotBlank() }
                    ?: "Joy FM Stream"
                if (streamUrl.isNotBlank()) {
                    startRecording(streamUrl, streamName)
                } else {
                    stopSelf()
                }
            }

            ACTION_STOP_RECORDING -> {
                stoppingByUser = true
                stopRecordingInternal()
            }
        }
        return START_STICKY
    }

    private fun startRecording(streamUrl: String, streamName: String) {
        // The in-memory output file, not the persisted flag that a killed process leaves set,
        // decides whether this service is already recording.
        if (currentOutputFile != null) return

        val directory = getRecordingsDirectory(this)
        if (!directory.exists()) {
            directory.mkdirs()
        }

        // Keeps only letters, digits, spaces, underscores and hyphens. For example, "Jazz/Blues
        // #1" becomes "JazzBlues 1". A name with nothing left falls back to a fixed name.
        val safeStreamName = streamName
            .replace(Regex("[^A-Za-z0-9 _-]"), "")
            .trim()
            .ifBlank { "JoyFM" }
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val outputFile = File(directory, "${safeStreamName}_${timestamp}.mp3")
        // These are reset before the encode starts, so the next finalizeRecording call is not
        // skipped because of an earlier recording.
        currentOutputFile = outputFile
        stoppingByUser = false
        completionHandled = false

        createNotificationChannel()
        // The service is launched with startForegroundService, so it must promote itself with a
        // notification here.
        startForeground(
            NOTIFICATION_ID,
            NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_headset)
                .setContentTitle("Joy FM Recording")
                .setContentText("Recording $streamName to MP3 128 kbps")
                .setOngoing(true)
                .build()
        )

        // Written before FFmpeg starts so isRecording is true for the whole encode, which keeps the
        // screen's Start button disabled.
        prefs(this).edit()
            .putBoolean(KEY_IS_RECORDING, true)
            .putString(KEY_STREAM_NAME, streamName)
            .putString(KEY_OUTPUT_PATH, outputFile.absolutePath)
            .apply()

        // The URL and path are wrapped in double quotes in the command string, so any embedded
        // quotes are escaped. The quotes keep the space in the recordings folder name from
        // splitting the path into two arguments.
        val escapedUrl = streamUrl.replace("\"", "\\\"")
        val escapedOutput = outputFile.absolutePath.replace("\"", "\\\"")
        val command = buildString {
            append("-y ")
            // FFmpeg's HTTP input options: reconnect after a dropped connection, also for streamed
            // input, waiting at most 2 seconds between attempts.
            append("-reconnect 1 -reconnect_streamed 1 -reconnect_delay_max 2 ")
            append("-i ")
            append('"')
            append(escapedUrl)
            append('"')
            append(' ')
            // Drops any video and encodes with LAME at 128 kbps, 44.1 kHz, in stereo.
            append("-vn -c:a libmp3lame -b:a 128k -ar 44100 -ac 2 ")
            append('"')
            append(escapedOutput)
            append('"')
        }

        val started = executeFfmpegCommand(command)
        if (!started) {
            // No encode ran, so no output file exists yet; finalize only clears the saved state
            // and stops the service.
            finalizeRecording(success = false, cancelled = true)
        }
    }

    private fun stopRecordingInternal() {
        // When the saved flag is already false, no encode is cancelled, but state is still cleared
        // and the service stops.
        if (!isRecording(this)) {
            finalizeRecording(success = false, cancelled = true)
            return
        }
        cancelFfmpeg()
        // Finalizes right after the cancel request; the completion callback that follows returns
        // early at the completionHandled guard.
        finalizeRecording(success = false, cancelled = true)
    }

    // FFmpegKit is looked up by reflection so either supported package can be present at runtime.
    private fun executeFfmpegCommand(command: String): Boolean {
        val basePackage = resolveFfmpegBasePackage() ?: return false
        return try {
            val ffmpegKitClass = Class.forName("$basePackage.FFmpegKit")
            val callbackClass = Class.forName("$basePackage.FFmpegSessionCompleteCallback")
            // Picks the first public executeAsync that takes the command String plus one other
            // parameter, which is expected to be the callback.
            val executeAsyncMethod = ffmpegKitClass.methods.firstOrNull {
                it.name == "executeAsync" &&
                    it.parameterTypes.size == 2 &&
                    it.parameterTypes[0] == String::class.java
            } ?: return false

            // The dynamic proxy implements the callback interface without compiling against it.
            // Only calls named apply or onComplete are handled, and every call returns null.
            val callback = Proxy.newProxyInstance(
                callbackClass.classLoader,
                arrayOf(callbackClass)
            ) { _, method, args ->
                if (method.name == "apply" || method.name == "onComplete") {
                    // The first callback argument is the session; its return code is read with
                    // reflection and is null when the session is missing.
                    val session = args?.firstOrNull()
                    val returnCode = session
                        ?.javaClass
                        ?.methods
                        ?.firstOrNull { it.name == "getReturnCode" }
                        ?.invoke(session)
                    val success = invokeReturnCodeCheck(basePackage, "isSuccess", returnCode)
                    val cancelled = invokeReturnCodeCheck(basePackage, "isCancel", returnCode)
                    finalizeRecording(success, cancelled)
                }
                null
            }

            // The null receiver makes this a static call; it returns as soon as the encode is
            // queued.
            executeAsyncMethod.invoke(null, command, callback)
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun cancelFfmpeg() {
        // Does nothing when no FFmpegKit package is found or no zero-argument cancel exists;
        // exceptions are swallowed.
        val basePackage = resolveFfmpegBasePackage() ?: return
        try {
            val ffmpegKitClass = Class.forName("$basePackage.FFmpegKit")
            val cancelMethod = ffmpegKitClass.methods.firstOrNull {
                it.name == "cancel" && it.parameterTypes.isEmpty()
            } ?: return
            cancelMethod.invoke(null)
        } catch (_: Throwable) {
        }
    }

    private fun resolveFfmpegBasePackage(): String? {
        val candidates = listOf(
            "io.github.nortarel.ffmpegkit",
            "com.arthenica.ffmpegkit"
        )
        // Candidates are tried in list order, and the first one whose FFmpegKit class loads wins.
        for (candidate in candidates) {
            try {
                Class.forName("$candidate.FFmpegKit")
                return candidate
            } catch (_: Throwable) {
            }
        }
        return null
    }

    /**
     * Calls a static one-argument ReturnCode method such as isSuccess or isCancel by name. It
     * returns false for a null code, a missing method, a failed call or any result that is not
     * true.
     */
    private fun invokeReturnCodeCheck(basePackage: String, methodName: String, returnCode: Any?): Boolean {
        if (returnCode == null) return false
        return try {
            val returnCodeClass = Class.forName("$basePackage.ReturnCode")
            val method = returnCodeClass.methods.firstOrNull {
                it.name == methodName && it.parameterTypes.size == 1
            } ?: return false
            method.invoke(null, returnCode) == true
        } catch (_: Throwable) {
            false
        }
    }

    private fun finalizeRecording(success: Boolean, cancelled: Boolean) {
        // Any second call for the same recording returns here without touching the file or the
        // saved state.
        if (completionHandled) return
        completionHandled = true

        val outputFile = currentOutputFile
        // A file is kept on success or cancel (a user stop passes cancelled = true), and only if it
        // is non-empty.
        val shouldKeep = (success || cancelled) && outputFile != null && outputFile.exists() && outputFile.length() > 0L
        // For example, an FFmpeg error gives success = false and cancelled = false, so the file is
        // deleted. A successful, non-empty file is handed to the media scanner as audio/mpeg so
        // other apps can see it.
        if (shouldKeep && outputFile != null) {
            MediaScannerConnection.scanFile(
                this,
                arrayOf(outputFile.absolutePath),
                arrayOf("audio/mpeg"),
                null
            )
        } else if (outputFile != null && outputFile.exists()) {
            outputFile.delete()
        }

        // The saved state is cleared on every path, so isRecording reports false afterwards.
        prefs(this).edit()
            .putBoolean(KEY_IS_RECORDING, false)
            .putString(KEY_STREAM_NAME, "")
            .putString(KEY_OUTPUT_PATH, "")
            .apply()

        currentOutputFile = null
        // The flag-based stopForeground overload exists from API N; older releases use the boolean
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
        stopSelf()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API O; creating a channel that already exists
        // again is allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Joy FM Recording",
            NotificationManager.IMPORTANCE_LOW
        )
        manager.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        const val ACTION_START_RECORDING = "com.example.icecastplayer.action.START_RECORDING"
        const val ACTION_STOP_RECORDING = "com.example.icecastplayer.action.STOP_RECORDING"
        const val EXTRA_STREAM_URL = "com.example.icecastplayer.extra.STREAM_URL"
        const val EXTRA_STREAM_NAME = "com.example.icecastplayer.extra.STREAM_NAME"

        private const val PREFS_NAME = "joyfm_recording"
        private const val KEY_IS_RECORDING = "is_recording"
        private const val KEY_STREAM_NAME = "stream_name"
        private const val KEY_OUTPUT_PATH = "output_path"
        private const val NOTIFICATION_CHANNEL_ID = "joyfm_recording"
        private const val NOTIFICATION_ID = 2301

        fun start(context: Context, streamUrl: String, streamName: String) {
            val intent = Intent(context, StreamRecordingService::class.java).apply {
                action = ACTION_START_RECORDING
                putExtra(EXTRA_STREAM_URL, streamUrl)
                putExtra(EXTRA_STREAM_NAME, streamName)
            }
            // startForegroundService is used because the service calls startForeground once it
            // begins recording.
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, StreamRecordingService::class.java).apply {
                action = ACTION_STOP_RECORDING
            }
            context.startService(intent)
        }

        /**
         * Reads the persisted flag, so the result can be read from outside the service and
         * outlives the service instance.
         */
        fun isRecording(context: Context): Boolean = prefs(context).getBoolean(KEY_IS_RECORDING, false)

        fun getRecordingStreamName(context: Context): String =
            prefs(context).getString(KEY_STREAM_NAME, "").orEmpty()

        fun getRecordingOutputPath(context: Context): String =
            prefs(context).getString(KEY_OUTPUT_PATH, "").orEmpty()

        /**
         * Falls back from the public Music folder to the app's external Music folder, then to
         * internal storage, and puts a fixed subfolder under the first directory that is not null.
         */
        fun getRecordingsDirectory(context: Context): File {
            val musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                ?: context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                ?: context.filesDir
            return File(musicDir, "JoyFM Recordings")
        }

        /**
         * The service and the companion getters share this one private preferences file.
         */
        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
