/*
 * Runs a foreground service whose loop loads the playable streams and their statuses once a minute
 * and e-mails an alert for each stream newly seen offline. The in-memory reportedOffline set links
 * the checks, so a stream that stays down is mailed only once. A new service instance starts with
 * that set empty. The companion object starts and stops the service and keeps the on/off flag and
 * the e-mail settings in one private preferences file, which each alert reads again.
 */
package com.example.icecastplayer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Checks the stations at once and then every 60 seconds while it runs, and e-mails the alert
 * recipient when one goes offline.
 */
class StreamMonitorService : Service() {

    /**
     * Cancelled in onDestroy, which ends the loop at its next suspension point, such as the delay.
     */
    private val scope = MainScope()
    private var monitorJob: Job? = null
    // Stations already reported offline; one leaves this set once it is seen online again.
    private val reportedOffline = mutableSetOf<String>()

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * startForeground comes first on every start, since a service begun with
     * startForegroundService must post its notification promptly; the loop is started afterwards.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()
        startForeground(
            NOTIFICATION_ID,
            NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Joy FM Monitoring")
                .setContentText("Checking the stations every minute")
                .setOngoing(true)
                .build()
        )
        // A null job on the first start and a finished job both fail this test and launch a loop.
        // A live job is kept, so the repeated onStartCommand calls that come with each
        // startForegroundService never double the checks or the alerts.
        if (monitorJob?.isActive != true) {
            monitorJob = scope.launch {
                val streamRepository = StreamRepository(this@StreamMonitorService)
                val statusRepository = IcecastStatusRepository()
                while (isActive) {
                    // runCatching keeps a failed check, such as a network error, from ending the
                    // loop; the next try comes one interval later.
                    runCatching { checkStations(streamRepository, statusRepository) }
                    // The first check runs at once. The 60 000 ms pause counts from the end of a
                    // check, so checks are one minute plus the check's own time apart.
                    delay(CHECK_INTERVAL_MS)
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read, so a null one changes nothing.
        return START_STICKY
    }

    /**
     * Example: check 1 sees a stream offline, mails and adds it; check 2 still sees it offline and
     * skips it; check 3 sees it online and removes it; check 4 sees it offline and mails again.
     */
    private suspend fun checkStations(
        streamRepository: StreamRepository,
        statusRepository: IcecastStatusRepository
    ) {
        val streams = streamRepository.loadPlayableStreams()
        val statuses = statusRepository.loadStatuses(streams)
        for (stream in streams) {
            // An unknown status (null) neither alerts nor clears an earlier report.
            when (statuses[stream.url]?.isOnline) {
                true -> reportedOffline.remove(stream.url)
                // Only a successful send marks the stream, so an unset or failed send is tried
                // again on the next check.
                false -> if (stream.url !in reportedOffline && sendOfflineAlert(stream)) {
                    reportedOffline += stream.url
                }
                null -> Unit
            }
        }
    }

    /**
     * Returns false without sending when any e-mail setting is blank; otherwise it sends on
     * Dispatchers.IO with settings read for this alert.
     */
    private suspend fun sendOfflineAlert(stream: StreamItem): Boolean {
        if (!isEmailConfigured(this)) return false
        val result = withContext(Dispatchers.IO) {
            EmailSender.sendGmail(
                getSenderEmail(this@StreamMonitorService),
                getSenderAppPassword(this@StreamMonitorService),
                getAlertRecipient(this@StreamMonitorService),
                "Station offline: ${stream.title}",
                "${stream.title} (${stream.group}) is offline.\nAddress: ${stream.url}"
            )
        }
        return result.isSuccess
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26. Re-creating an existing channel id adds no second
        // channel, so this can run on every start.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Joy FM Monitoring",
            NotificationManager.IMPORTANCE_LOW
        )
        manager.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val PREFS_NAME = "joyfm_monitor"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_RECIPIENT = "alert_recipient"
        private const val KEY_SENDER_EMAIL = "sender_email"
        private const val KEY_SENDER_APP_PASSWORD = "sender_app_password"
        private const val NOTIFICATION_CHANNEL_ID = "joyfm_monitor"
        private const val NOTIFICATION_ID = 2302
        private const val CHECK_INTERVAL_MS = 60_000L

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, StreamMonitorService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, StreamMonitorService::class.java))
        }

        fun isMonitoringEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

        fun setMonitoringEnabled(context: Context, enabled: Boolean) {
            prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
        }

        fun getAlertRecipient(context: Context): String = prefs(context).getString(KEY_RECIPIENT, "").orEmpty()

        fun setAlertRecipient(context: Context, recipient: String) {
            prefs(context).edit().putString(KEY_RECIPIENT, recipient).apply()
        }

        fun getSenderEmail(context: Context): String = prefs(context).getString(KEY_SENDER_EMAIL, "").orEmpty()

        fun setSenderEmail(context: Context, senderEmail: String) {
            prefs(context).edit().putString(KEY_SENDER_EMAIL, senderEmail).apply()
        }

        fun getSenderAppPassword(context: Context): String =
            prefs(context).getString(KEY_SENDER_APP_PASSWORD, "").orEmpty()

        fun setSenderAppPassword(context: Context, appPassword: String) {
            prefs(context).edit().putString(KEY_SENDER_APP_PASSWORD, appPassword).apply()
        }

        /**
         * Each of the three must hold a non-whitespace character; a value of only spaces counts as
         * unset.
         */
        fun isEmailConfigured(context: Context): Boolean =
            getAlertRecipient(context).isNotBlank() &&
                getSenderEmail(context).isNotBlank() &&
                getSenderAppPassword(context).isNotBlank()

        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
