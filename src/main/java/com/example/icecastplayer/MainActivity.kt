/*
 * Runs the stream player screen: it loads the stream list from StreamRepository, connects to
 * PlaybackService through an asynchronously built Media3 MediaController, and mirrors the list
 * into the controller as a playlist. Stream loading and controller connection finish in either
 * order, and both paths call bindPlaylistIfReady, so whichever completes second builds the
 * playlist. While the activity is started, a coroutine refreshes listener counts every 30 seconds
 * and replaces the shared streams list with updated copies. Monitoring and recording settings are
 * read and written through static helpers on their services. On each resume, a once-per-session
 * required-update check runs first, and it gates the battery and background-data permission
 * prompts.
 */
package com.example.icecastplayer

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.media3.ui.PlayerControlView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File

class MainActivity : AppCompatActivity() {

    private lateinit var repository: StreamRepository
    private lateinit var statusRepository: IcecastStatusRepository
    /**
     * Handle of the 30-second listener-count loop, kept so onStop and onDestroy can cancel it and
     * so startListenerRefreshLoop can skip launching a second one.
     */
    private var listenerRefreshJob: Job? = null
    /**
     * True while a status fetch is in flight, so a loop tick and the refresh that follows a stream
     * load do not overlap.
     */
    private var isRefreshingListenerCounts = false

    /**
     * Assigned in connectToPlaybackService and released in onDestroy; it must be assigned before
     * onDestroy runs.
     */
    private lateinit var controllerFuture: ListenableFuture<MediaController>
    /**
     * Stays null until the controller future completes, so every user of it has to tolerate null.
     */
    private var controller: MediaController? = null
    private var controllerListener: Player.Listener? = null
    /**
     * Current stream list, replaced on every load and on every listener-count refresh; once bound,
     * its indices line up with the controller playlist.
     */
    private var streams: List<StreamItem> = emptyList()
    private lateinit var adapter: StreamAdapter

    private lateinit var nowPlayingTitle: TextView
    private lateinit var nowPlayingGroup: TextView
    private lateinit var statusText: TextView
    private lateinit var permissionStatusText: TextView
    private lateinit var loadingIndicator: CircularProgressIndicator
    private lateinit var refreshButton: MaterialButton
    private lateinit var exitButton: MaterialButton
    private lateinit var playerControls: PlayerControlView
    private lateinit var streamList: RecyclerView
    private lateinit var audioOutputToggleGroup: MaterialButtonToggleGroup
    private lateinit var speakerButton: MaterialButton
    private lateinit var headphoneButton: MaterialButton
    private lateinit var audioOutputSummary: TextView

    private lateinit var updateChecker: UpdateChecker
    /**
     * Set before the network check starts, so repeated resumes do not launch a second check; reset
     * to false when the installer cannot be opened, so the next resume checks again.
     */
    private var checkedUpdateThisSession: Boolean = false
    /**
     * Set while any update dialog is up and cleared by that dialog's dismiss listener; while true,
     * permission prompts are held back.
     */
    private var isUpdateDialogShowing: Boolean = false
    private var isDownloadingUpdate: Boolean = false
    /**
     * Together with pendingUpdateInfo, records an update that is waiting for
     * install-from-unknown-sources permission; resumePendingUpdateFlow consumes both when the user
     * comes back from settings.
     */
    private var waitingForInstallPermission: Boolean = false
    private var pendingUpdateInfo: UpdateInfo? = null
    private var updateDownloadDialog: AlertDialog? = null

    private var isPermissionDialogShowing: Boolean = false
    /**
     * Per-instance flags, so each permission prompt appears at most once until the activity is
     * recreated.
     */
    private var promptedBatteryThisSession: Boolean = false
    private var promptedBackgroundDataThisSession: Boolean = false

    private lateinit var monitorEnabledSwitch: SwitchMaterial
    private lateinit var monitorRecipientInput: TextInputEditText
    private lateinit var monitorSenderEmailInput: TextInputEditText
    private lateinit var monitorSenderPasswordInput: TextInputEditText
    private lateinit var saveMonitorSettingsButton: MaterialButton
    private lateinit var monitorStatusText: TextView

    private lateinit var recordingStatusText: TextView
    private lateinit var recordingStorageStatusText: TextView
    private lateinit var startRecordingButton: MaterialButton
    private lateinit var stopRecordingButton: MaterialButton
    private lateinit var refreshRecordingsButton: MaterialButton
    private lateinit var requestStorageButton: MaterialButton
    private lateinit var recordingsList: RecyclerView
    private lateinit var recordingsEmptyText: TextView
    private lateinit var recordingsAdapter: RecordingAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lays the content out inside the system bars instead of drawing behind them.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        setContentView(R.layout.activity_main)
        // Hardware volume keys adjust the music stream on this screen, even when nothing is
        // playing.
        volumeControlStream = AudioManager.STREAM_MUSIC

        repository = StreamRepository(this)
        statusRepository = IcecastStatusRepository()
        updateChecker = UpdateChecker(this)
        nowPlayingTitle = findViewById(R.id.nowPlayingTitle)
        nowPlayingGroup = findViewById(R.id.nowPlayingGroup)
        statusText = findViewById(R.id.statusText)
        permissionStatusText = findViewById(R.id.permissionStatusText)
        loadingIndicator = findViewById(R.id.loadingIndicator)
        refreshButton = findViewById(R.id.refreshButton)
        exitButton = findViewById(R.id.exitButton)
        playerControls = findViewById(R.id.playerControls)
        audioOutputToggleGroup = findViewById(R.id.audioOutputToggleGroup)
        speakerButton = findViewById(R.id.speakerButton)
        headphoneButton = findViewById(R.id.headphoneButton)
        audioOutputSummary = findViewById(R.id.audioOutputSummary)

        monitorEnabledSwitch = findViewById(R.id.monitorEnabledSwitch)
        monitorRecipientInput = findViewById(R.id.monitorRecipientInput)
        monitorSenderEmailInput = findViewById(R.id.monitorSenderEmailInput)
        monitorSenderPasswordInput = findViewById(R.id.monitorSenderPasswordInput)
        saveMonitorSettingsButton = findViewById(R.id.saveMonitorSettingsButton)
        monitorStatusText = findViewById(R.id.monitorStatusText)

        recordingStatusText = findViewById(R.id.recordingStatusText)
        recordingStorageStatusText = findViewById(R.id.recordingStorageStatusText)
        startRecordingButton = findViewById(R.id.startRecordingButton)
        stopRecordingButton = findViewById(R.id.stopRecordingButton)
        refreshRecordingsButton = findViewById(R.id.refreshRecordingsButton)
        requestStorageButton = findViewById(R.id.requestStorageButton)
        recordingsList = findViewById(R.id.recordingsList)
        recordingsEmptyText = findViewById(R.id.recordingsEmptyText)

        streamList = findViewById(R.id.streamList)
        // Rows report only their adapter position; playStreamAt maps it onto streams and the
        // controller playlist.
        adapter = StreamAdapter { position ->
            playStreamAt(position)
        }

        streamList.layoutManager = LinearLayoutManager(this)
        streamList.adapter = adapter
        // Nested scrolling is turned off through both the property and ViewCompat, so the list
        // does not handle scroll gestures on its own.
        streamList.isNestedScrollingEnabled = false
        ViewCompat.setNestedScrollingEnabled(streamList, false)

        recordingsAdapter = RecordingAdapter { item ->
            confirmDeleteRecording(item)
        }
        recordingsList.layoutManager = LinearLayoutManager(this)
        recordingsList.adapter = recordingsAdapter
        recordingsList.isNestedScrollingEnabled = false
        ViewCompat.setNestedScrollingEnabled(recordingsList, false)

        refreshButton.setOnClickListener { loadStreams(reloadRequested = true) }
        exitButton.setOnClickListener { exitApp() }
        setupAudioOutputToggle()
        setupMonitoringControls()
        setupRecordingControls()

        // Both calls start asynchronous work; neither waits for the other.
        connectToPlaybackService()
        loadStreams(reloadRequested = false)
        updatePermissionStatus()
    }

    override fun onStart() {
        super.onStart()
        // Ticks do nothing until streams is non-empty, because refreshListenerCounts returns early
        // on an empty list.
        startListenerRefreshLoop()
    }

    override fun onStop() {
        // Cancelled before super.onStop, so no status requests run while the screen is not
        // visible.
        stopListenerRefreshLoop()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        val route = PlaybackService.getPreferredOutputRoute(this)
        // If the stored route differs from the checked button, this check fires the listener added
        // in setupAudioOutputToggle, which saves the route again, sends it to the service and
        // shows a toast.
        audioOutputToggleGroup.check(if (route == PlaybackService.OUTPUT_ROUTE_HEADPHONE) R.id.headphoneButton else R.id.speakerButton)
        updateAudioOutputSummary(route)
        syncMonitoringUi()
        ensureMonitoringServiceState()
        syncRecordingUi()
        refreshRecordingsList()
        updatePermissionStatus()
        // A true result means a pending update step took over this resume, so no new update check
        // or permission prompt is started.
        if (resumePendingUpdateFlow()) {
            return
        }

        // On the first resume, the update coroutine shows the permission prompts itself when no
        // update is required; later resumes show them directly unless an update dialog or download
        // is active.
        if (!checkedUpdateThisSession) {
            checkForRequiredUpdate()
        } else if (!isUpdateDialogShowing && !isDownloadingUpdate) {
            maybeShowPermissionDialogs()
        }
    }

    private fun setupAudioOutputToggle() {
        val route = PlaybackService.getPreferredOutputRoute(this)
        // The initial check runs before the listener is attached, so setting up the toggle never
        // triggers applyAudioOutputRoute.
        audioOutputToggleGroup.check(if (route == PlaybackService.OUTPUT_ROUTE_HEADPHONE) R.id.headphoneButton else R.id.speakerButton)
        updateAudioOutputSummary(route)
        audioOutputToggleGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            // Any checked id other than the headphone button maps to the speaker route.
            val selectedRoute = if (checkedId == R.id.headphoneButton) {
                PlaybackService.OUTPUT_ROUTE_HEADPHONE
            } else {
                PlaybackService.OUTPUT_ROUTE_SPEAKER
            }
            applyAudioOutputRoute(selectedRoute)
        }
    }

    private fun applyAudioOutputRoute(route: String) {
        // The route is persisted before the service is told, so a service that reads the stored
        // preference sees the same value as the intent extra.
        PlaybackService.savePreferredOutputRoute(this, route)
        updateAudioOutputSummary(route)
        // startService delivers this intent to the already registered PlaybackService; the route
        // travels in the extra.
        startService(
            Intent(this, PlaybackService::class.java).apply {
                action = PlaybackService.ACTION_SET_OUTPUT_ROUTE
                putExtra(PlaybackService.EXTRA_OUTPUT_ROUTE, route)
            }
        )
        val messageRes = if (route == PlaybackService.OUTPUT_ROUTE_HEADPHONE) {
            R.string.audio_output_switched_headphone
        } else {
            R.string.audio_output_switched_speaker
        }
        Toast.makeText(this, getString(messageRes), Toast.LENGTH_SHORT).show()
    }

    private fun updateAudioOutputSummary(route: String) {
        audioOutputSummary.text = if (route == PlaybackService.OUTPUT_ROUTE_HEADPHONE) {
            getString(R.string.audio_output_headphone_summary)
        } else {
            getString(R.string.audio_output_speaker_summary)
        }
    }

    private fun setupMonitoringControls() {
        syncMonitoringUi()
        monitorEnabledSwitch.setOnCheckedChangeListener { _, isChecked ->
            updateMonitoringStatusText(isChecked)
        }
        saveMonitorSettingsButton.setOnClickListener { saveMonitoringSettings() }
        // Starts or stops the service from the stored flag, not from the switch position.
        ensureMonitoringServiceState()
    }

    private fun syncMonitoringUi() {
        // Overwrites the fields with the stored values, so unsaved edits are lost on every
        // onResume; setting isChecked also fires the switch listener before the explicit status
        // update below.
        monitorEnabledSwitch.isChecked = StreamMonitorService.isMonitoringEnabled(this)
        monitorRecipientInput.setText(StreamMonitorService.getAlertRecipient(this))
        monitorSenderEmailInput.setText(StreamMonitorService.getSenderEmail(this))
        monitorSenderPasswordInput.setText(StreamMonitorService.getSenderAppPassword(this))
        updateMonitoringStatusText(monitorEnabledSwitch.isChecked)
    }

    private fun saveMonitoringSettings() {
        // A blank recipient keeps the stored one; for example, an input of three spaces trims to
        // empty, and the current stored recipient is reused.
        val recipient = monitorRecipientInput.text?.toString()?.trim().takeUnless { it.isNullOrBlank() }
            ?: StreamMonitorService.getAlertRecipient(this)
        // A blank sender address falls back to the resolved recipient.
        val senderEmail = monitorSenderEmailInput.text?.toString()?.trim().orEmpty().takeIf { it.isNotBlank() }
            ?: recipient
        // All spaces are stripped, not only the outer ones; for example, "abcd efgh ijkl" is
        // stored as "abcdefghijkl".
        val senderPassword = monitorSenderPasswordInput.text?.toString()?.trim().orEmpty()
            .replace(" ", "")
        val enabled = monitorEnabledSwitch.isChecked

        StreamMonitorService.setAlertRecipient(this, recipient)
        StreamMonitorService.setSenderEmail(this, senderEmail)
        StreamMonitorService.setSenderAppPassword(this, senderPassword)
        // The enabled flag is written last, and ensureMonitoringServiceState then reads it back
        // from storage to decide whether to start or stop the service.
        StreamMonitorService.setMonitoringEnabled(this, enabled)

        // Writes the resolved values back, so the fields show exactly what was stored, including
        // any fallbacks.
        monitorRecipientInput.setText(recipient)
        monitorSenderEmailInput.setText(senderEmail)
        ensureMonitoringServiceState()
        updateMonitoringStatusText(enabled)
        val messageRes = if (enabled) {
            R.string.monitor_settings_saved_enabled
        } else {
            R.string.monitor_settings_saved_disabled
        }
        Toast.makeText(this, getString(messageRes), Toast.LENGTH_SHORT).show()
    }

    private fun ensureMonitoringServiceState() {
        if (StreamMonitorService.isMonitoringEnabled(this)) {
            StreamMonitorService.start(this)
        } else {
            StreamMonitorService.stop(this)
        }
    }

    private fun updateMonitoringStatusText(enabled: Boolean) {
        // Three outcomes: disabled; enabled with email configured, naming the recipient; or
        // enabled without email configured.
        monitorStatusText.text = when {
            !enabled -> getString(R.string.monitor_status_disabled)
            StreamMonitorService.isEmailConfigured(this) -> getString(
                R.string.monitor_status_enabled_email_ready,
                StreamMonitorService.getAlertRecipient(this)
            )
            else -> getString(R.string.monitor_status_enabled_email_missing)
        }
    }

    private fun setupRecordingControls() {
        startRecordingButton.setOnClickListener { startCurrentStreamRecording() }
        stopRecordingButton.setOnClickListener { stopCurrentRecording() }
        refreshRecordingsButton.setOnClickListener {
            refreshRecordingsList()
            syncRecordingUi()
        }
        requestStorageButton.setOnClickListener { requestRecordingStorageAccess() }
        syncRecordingUi()
        refreshRecordingsList()
    }

    private fun startCurrentStreamRecording() {
        // Recording is refused below Android 7, API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Toast.makeText(this, getString(R.string.recording_requires_android_7), Toast.LENGTH_LONG).show()
            syncRecordingUi()
            return
        }
        // Without storage access, the access request is started and recording is not attempted;
        // the user has to press start again once access is granted.
        if (!hasRecordingStorageAccess()) {
            requestRecordingStorageAccess()
            Toast.makeText(this, getString(R.string.storage_permission_required), Toast.LENGTH_LONG).show()
            return
        }

        // Null when the controller is not connected or no current item can be resolved.
        val stream = getCurrentStreamForRecording()
        if (stream == null) {
            Toast.makeText(this, getString(R.string.recording_requires_stream), Toast.LENGTH_LONG).show()
            return
        }

        StreamRecordingService.start(this, stream.url, stream.title)
        Toast.makeText(this, getString(R.string.recording_started_message, stream.title), Toast.LENGTH_SHORT).show()
        syncRecordingUi()
        // The recording service updates its state after it starts, which the immediate sync above
        // may not see yet; a second sync after 800 ms picks it up.
        window.decorView.postDelayed({
            syncRecordingUi()
            refreshRecordingsList()
            updatePermissionStatus()
        }, 800)
    }

    private fun stopCurrentRecording() {
        StreamRecordingService.stop(this)
        Toast.makeText(this, getString(R.string.recording_stopped_message), Toast.LENGTH_SHORT).show()
        syncRecordingUi()
        refreshRecordingsList()
        // Same delayed re-sync as on start, with a longer 1200 ms wait for the service to finish
        // and release the file.
        window.decorView.postDelayed({
            syncRecordingUi()
            refreshRecordingsList()
            updatePermissionStatus()
        }, 1200)
    }

    private fun syncRecordingUi() {
        val isRecording = StreamRecordingService.isRecording(this)
        // These values come from the recording service helpers, so the status text survives
        // activity recreation.
        val streamName = StreamRecordingService.getRecordingStreamName(this)
        val outputPath = StreamRecordingService.getRecordingOutputPath(this)
        val recordingsFolder = StreamRecordingService.getRecordingsDirectory(this).absolutePath

        recordingStatusText.text = if (isRecording) {
            getString(R.string.recording_status_active, streamName.ifBlank { getString(R.string.app_name) })
        } else {
            getString(R.string.recording_status_idle, recordingsFolder)
        }

        val supportsRecording = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        recordingStorageStatusText.text = if (supportsRecording) {
            getRecordingStorageStatusText()
        } else {
            getString(R.string.recording_disabled_android_6)
        }

        // Start needs an Android 7+ device, storage access and no active recording; stop needs
        // only an active recording.
        startRecordingButton.isEnabled = supportsRecording && hasRecordingStorageAccess() && !isRecording
        stopRecordingButton.isEnabled = supportsRecording && isRecording
        requestStorageButton.isEnabled = supportsRecording && !hasRecordingStorageAccess()

        // When the output path is known, this replaces the plain active-recording text set above
        // with a version that includes the path.
        if (isRecording && !outputPath.isNullOrBlank()) {
            recordingStatusText.text = getString(
                R.string.recording_status_active_path,
                streamName.ifBlank { getString(R.string.app_name) },
                outputPath
            )
        }
    }

    private fun refreshRecordingsList() {
        val directory = StreamRecordingService.getRecordingsDirectory(this)
        // Lists only .mp3 files, matched case-insensitively, newest first; a null listFiles
        // result, which happens for example on an I/O error, becomes an empty list.
        val items = if (hasRecordingStorageAccess() && directory.exists()) {
            directory.listFiles()
                ?.filter { it.isFile && it.extension.equals("mp3", ignoreCase = true) }
                ?.sortedByDescending { it.lastModified() }
                ?.map { file ->
                    RecordingItem(
                        file,
                        file.name,
                        file.length(),
                        file.lastModified()
                    )
                }
                .orEmpty()
        } else {
            emptyList()
        }

        recordingsAdapter.submitList(items)
        // The empty-state message depends on access, because without access the list is always
        // empty even if files exist.
        recordingsEmptyText.text = if (!hasRecordingStorageAccess()) {
            getString(R.string.storage_status_missing)
        } else {
            getString(R.string.recordings_empty)
        }
        // Exactly one of the empty text and the list is visible at a time.
        recordingsEmptyText.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        recordingsList.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun confirmDeleteRecording(item: RecordingItem) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.delete_recording_title)
            .setMessage(getString(R.string.delete_recording_message, item.displayName))
            .setPositiveButton(R.string.delete_recording) { _, _ ->
                deleteRecording(item)
            }
            .setNegativeButton(R.string.not_now, null)
            .show()
    }

    private fun deleteRecording(item: RecordingItem) {
        // File.delete returns false rather than throwing when the file cannot be removed.
        val deleted = item.file.delete()
        if (deleted) {
            // Scans the now-missing path so the media store drops its entry for the deleted file.
            MediaScannerConnection.scanFile(this, arrayOf(item.file.absolutePath), null, null)
            Toast.makeText(this, getString(R.string.recording_deleted_message), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, getString(R.string.recording_delete_failed_message), Toast.LENGTH_LONG).show()
        }
        // Refreshes in both outcomes, so the list reflects whatever is actually on disk.
        refreshRecordingsList()
        syncRecordingUi()
    }

    private fun requestRecordingStorageAccess() {
        // On Android 11+, access means all-files access, which can only be granted on a settings
        // screen; no result comes back here, so onResume re-syncs the UI when the user returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                syncRecordingUi()
                refreshRecordingsList()
                updatePermissionStatus()
                return
            }
            // Tries the app-specific settings page first, then falls back to the general list of
            // apps.
            val appIntent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                data = Uri.parse("package:$packageName")
            }
            val fallbackIntent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
            if (!startActivitySafely(appIntent, R.string.storage_settings_opened)) {
                startActivitySafely(fallbackIntent, R.string.storage_settings_opened)
            }
            return
        }

        // Before Android 11, runtime permissions are requested; write permission is added only up
        // to Android 9, API 28.
        val permissions = mutableListOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissions += Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
        // Request code 4001 is matched in onRequestPermissionsResult.
        requestPermissions(permissions.toTypedArray(), 4001)
    }

    private fun hasRecordingStorageAccess(): Boolean {
        // On Android 11+ only the all-files grant counts; below that, read is always needed and
        // write is needed only up to API 28, so an API 29 device passes with read alone.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        }
    }

    private fun getRecordingStorageStatusText(): String {
        val folder = StreamRecordingService.getRecordingsDirectory(this).absolutePath
        return if (hasRecordingStorageAccess()) {
            getString(R.string.storage_status_ready, folder)
        } else {
            getString(R.string.storage_status_missing)
        }
    }

    private fun getCurrentStreamForRecording(): StreamItem? {
        // mediaId holds the stream URL, set by StreamItem.toMediaItem, so a match by URL finds the
        // list entry even after the list was reordered.
        val currentUrl = controller?.currentMediaItem?.mediaId.orEmpty()
        if (currentUrl.isNotBlank()) {
            // If the playing URL is no longer in the list, an item is built from the controller's
            // metadata, with the app name standing in for a blank title.
            return streams.firstOrNull { it.url == currentUrl } ?: run {
                val metadata = controller?.currentMediaItem?.mediaMetadata
                StreamItem(
                    group = metadata?.artist?.toString().orEmpty(),
                    title = metadata?.title?.toString().orEmpty().ifBlank { getString(R.string.app_name) },
                    url = currentUrl
                )
            }
        }
        // Without a media id, falls back to the current index, and returns null when that index is
        // outside streams.
        return controller?.currentMediaItemIndex?.takeIf { it in streams.indices }?.let { streams[it] }
    }

    private fun resumePendingUpdateFlow(): Boolean {
        // Returns false when no update is waiting on install permission, letting onResume continue
        // normally.
        if (!waitingForInstallPermission || pendingUpdateInfo == null) {
            return false
        }

        // Permission still missing: the dialog is shown again unless one is already up, and true
        // is returned so onResume does nothing more.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            if (!isUpdateDialogShowing && !isDownloadingUpdate) {
                showInstallPermissionDialog(pendingUpdateInfo!!)
            }
            return true
        }

        val updateInfo = pendingUpdateInfo ?: return false
        // Both flags are cleared before the download starts, so a later resume does not start it a
        // second time.
        waitingForInstallPermission = false
        pendingUpdateInfo = null
        downloadAndInstallUpdate(updateInfo)
        return true
    }

    private fun checkForRequiredUpdate() {
        if (checkedUpdateThisSession || isUpdateDialogShowing || isFinishing) {
            return
        }

        // Set before the coroutine starts, so a resume arriving during the network call returns
        // early.
        checkedUpdateThisSession = true
        lifecycleScope.launch {
            // A null result means no required update, and the permission prompts take over.
            val updateInfo = updateChecker.getRequiredUpdate()
            if (updateInfo != null) {
                showRequiredUpdateDialog(updateInfo)
            } else {
                maybeShowPermissionDialogs()
            }
        }
    }

    private fun showRequiredUpdateDialog(updateInfo: UpdateInfo) {
        if (isFinishing || isDestroyed) return

        isUpdateDialogShowing = true
        // A null versionName becomes an empty string, while a lookup failure shows "1.0" instead.
        val installedVersion = runCatching {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        }.getOrDefault("1.0")

        val message = buildString {
            append(updateInfo.message)
            // The version lines are added only when the required version is known.
            if (updateInfo.versionName.isNotBlank()) {
                append("\n\n")
                append("Installed version: ")
                append(installedVersion)
                append("\n")
                append("Required version: ")
                append(updateInfo.versionName)
            }
        }

        // Not cancelable, so the only ways out are updating or exiting the app.
        MaterialAlertDialogBuilder(this)
            .setTitle(updateInfo.title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.update_now) { _, _ ->
                beginRequiredInAppUpdate(updateInfo)
            }
            .setNegativeButton(R.string.exit) { _, _ ->
                exitApp()
            }
            .setOnDismissListener {
                isUpdateDialogShowing = false
            }
            .show()
    }

    private fun beginRequiredInAppUpdate(updateInfo: UpdateInfo) {
        if (isDownloadingUpdate) return

        // From Android 8, API 26, installing an APK needs a per-app grant; the update is
        // remembered and resumed from onResume after the user visits settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            pendingUpdateInfo = updateInfo
            waitingForInstallPermission = true
            showInstallPermissionDialog(updateInfo)
            return
        }

        downloadAndInstallUpdate(updateInfo)
    }

    private fun showInstallPermissionDialog(updateInfo: UpdateInfo) {
        if (isFinishing || isDestroyed) return

        isUpdateDialogShowing = true
        // A blank version name is replaced with a generic label.
        val versionLabel = updateInfo.versionName.ifBlank { getString(R.string.latest_version) }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.install_permission_title)
            .setMessage(getString(R.string.install_permission_message, versionLabel))
            .setCancelable(false)
            .setPositiveButton(R.string.allow_now) { _, _ ->
                openUnknownAppSourcesSettings()
            }
            .setNegativeButton(R.string.exit) { _, _ ->
                exitApp()
            }
            .setOnDismissListener {
                isUpdateDialogShowing = false
            }
            .show()
    }

    private fun openUnknownAppSourcesSettings() {
        // From Android 8 a per-app unknown-sources screen is used; earlier releases only have the
        // general security settings.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:$packageName")
            }
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }

        // If no settings screen can be opened, the session check is reset so the next resume asks
        // again.
        if (!startActivitySafely(intent, R.string.install_permission_opened)) {
            checkedUpdateThisSession = false
        }
    }

    private fun downloadAndInstallUpdate(updateInfo: UpdateInfo) {
        // Guards against a second download, for example from a retry tapped while one is already
        // running.
        if (isDownloadingUpdate) return
        isDownloadingUpdate = true
        showUpdateDownloadDialog(updateInfo)

        lifecycleScope.launch {
            val apkFile = updateChecker.downloadApk(updateInfo.apkUrl)
            // The dialog and the flag are cleared before the result is checked, so a retry from
            // the failure dialog can start a new download.
            hideUpdateDownloadDialog()
            isDownloadingUpdate = false

            if (apkFile == null) {
                showUpdateDownloadFailedDialog(updateInfo)
                return@launch
            }

            installDownloadedApk(apkFile)
        }
    }

    private fun showUpdateDownloadDialog(updateInfo: UpdateInfo) {
        // Any earlier download dialog is dismissed first, so updateDownloadDialog always refers to
        // the only visible one.
        hideUpdateDownloadDialog()
        // 24 dp converted to pixels; at density 2.0 this gives 48 px of horizontal padding and 24
        // px of vertical padding.
        val horizontalPadding = (24 * resources.displayMetrics.density).toInt()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(horizontalPadding, horizontalPadding / 2, horizontalPadding, horizontalPadding / 2)
            gravity = Gravity.CENTER_VERTICAL
        }

        val progress = CircularProgressIndicator(this).apply {
            isIndeterminate = true
        }
        val message = TextView(this).apply {
            val versionLabel = updateInfo.versionName.ifBlank { getString(R.string.latest_version) }
            text = getString(R.string.downloading_update_message, versionLabel)
            setPadding(horizontalPadding, 0, 0, 0)
        }
        content.addView(progress)
        content.addView(message)

        updateDownloadDialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.downloading_update_title)
            .setView(content)
            .setCancelable(false)
            .create()
            .also { it.show() }
    }

    private fun hideUpdateDownloadDialog() {
        updateDownloadDialog?.dismiss()
        updateDownloadDialog = null
    }

    private fun showUpdateDownloadFailedDialog(updateInfo: UpdateInfo) {
        if (isFinishing || isDestroyed) return

        isUpdateDialogShowing = true
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.update_download_failed_title)
            .setMessage(R.string.update_download_failed_message)
            .setCancelable(false)
            .setPositiveButton(R.string.retry) { _, _ ->
                beginRequiredInAppUpdate(updateInfo)
            }
            .setNegativeButton(R.string.exit) { _, _ ->
                exitApp()
            }
            .setOnDismissListener {
                isUpdateDialogShowing = false
            }
            .show()
    }

    private fun installDownloadedApk(apkFile: File) {
        // The authority has to match a FileProvider declared for this app; getUriForFile throws
        // for a file outside its configured paths, and that case is handled here.
        val uri = runCatching {
            FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                apkFile
            )
        }.getOrElse {
            Toast.makeText(this, getString(R.string.installer_failed_open), Toast.LENGTH_LONG).show()
            checkedUpdateThisSession = false
            return
        }

        // The read grant lets the installer open the content URI; NEW_TASK starts it in its own
        // task.
        val installIntent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            data = uri
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(Intent.EXTRA_RETURN_RESULT, true)
        }

        // Fallback for devices without an ACTION_INSTALL_PACKAGE handler: a generic view of the
        // APK by its MIME type.
        val fallbackViewIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // The fallback is tried only when the install intent finds no activity.
        if (!startActivitySafely(installIntent, R.string.installer_opened) &&
            !startActivitySafely(fallbackViewIntent, R.string.installer_opened)
        ) {
            Toast.makeText(this, getString(R.string.installer_failed_open), Toast.LENGTH_LONG).show()
            checkedUpdateThisSession = false
        }
    }

    private fun connectToPlaybackService() {
        val sessionToken = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        // buildAsync binds to the session service; the listener below runs on the main executor,
        // so it may touch views.
        controllerFuture = MediaController.Builder(this, sessionToken).buildAsync()
        controllerFuture.addListener(
            {
                // get() does not block here because the listener runs only after the future
                // completes; a connection error surfaces as an exception and reaches onFailure.
                runCatching { controllerFuture.get() }
                    .onSuccess { mediaController ->
                        controller = mediaController
                        playerControls.player = mediaController
                        attachControllerListener(mediaController)
                        // Builds the playlist only if the streams are already loaded; otherwise
                        // loadStreams does it when it finishes.
                        bindPlaylistIfReady(forceRebuild = false)
                        syncUiFromController(mediaController)
                    }
                    .onFailure { error ->
                        statusText.text = getString(R.string.failed_connect)
                        Toast.makeText(this, error.message ?: getString(R.string.failed_connect), Toast.LENGTH_LONG).show()
                    }
            },
            ContextCompat.getMainExecutor(this)
        )
    }

    private fun attachControllerListener(mediaController: MediaController) {
        // Removes any earlier listener, so repeated attaches never leave two listeners syncing the
        // UI.
        controllerListener?.let(mediaController::removeListener)
        val listener = object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                syncUiFromController(mediaController)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                syncUiFromController(mediaController)
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                syncUiFromController(mediaController)
            }
        }
        controllerListener = listener
        mediaController.addListener(listener)
    }

    private fun loadStreams(reloadRequested: Boolean) {
        lifecycleScope.launch {
            setLoading(true)
            // Any exception from the repository is routed to onFailure instead of crashing the
            // coroutine.
            runCatching { repository.loadPlayableStreams() }
                .onSuccess { loadedStreams ->
                    streams = loadedStreams
                    adapter.submitList(loadedStreams)

                    // An empty result clears the controller queue, so nothing stale keeps playing
                    // from an old list.
                    if (loadedStreams.isEmpty()) {
                        controller?.clearMediaItems()
                        nowPlayingTitle.text = getString(R.string.nothing_selected)
                        nowPlayingGroup.text = getString(R.string.no_streams)
                        statusText.text = getString(R.string.no_streams)
                    } else {
                        // A user-requested reload forces a rebuild even when the URLs match; the
                        // first load rebuilds only on a mismatch.
                        bindPlaylistIfReady(forceRebuild = reloadRequested)
                        val refreshSuffix = if (reloadRequested) {
                            getString(R.string.reloaded_suffix)
                        } else {
                            getString(R.string.ready_suffix)
                        }
                        statusText.text = getString(R.string.loaded_count, loadedStreams.size, refreshSuffix)
                        // An immediate count refresh, then the loop; the loop start is a no-op if
                        // the loop is already running from onStart.
                        refreshListenerCounts()
                        startListenerRefreshLoop()
                    }
                }
                .onFailure { error ->
                    statusText.text = getString(R.string.failed_load)
                    Toast.makeText(
                        this@MainActivity,
                        error.message ?: getString(R.string.failed_load),
                        Toast.LENGTH_LONG
                    ).show()
                }
            setLoading(false)
        }
    }

    private fun startListenerRefreshLoop() {
        // Only one loop runs at a time; onStop cancels it, and so does lifecycleScope when the
        // activity is destroyed.
        if (listenerRefreshJob?.isActive == true) return
        listenerRefreshJob = lifecycleScope.launch {
            while (isActive) {
                refreshListenerCounts()
                // Waits 30,000 ms, 30 seconds, between refreshes.
                delay(30_000)
            }
        }
    }

    private fun stopListenerRefreshLoop() {
        listenerRefreshJob?.cancel()
        listenerRefreshJob = null
    }

    private fun refreshListenerCounts() {
        // Snapshot of the list sent to the status lookup; results are applied to whatever list is
        // current when they arrive.
        val sourceStreams = streams
        // Skips when nothing is loaded or a fetch is already in flight.
        if (sourceStreams.isEmpty() || isRefreshingListenerCounts) return

        lifecycleScope.launch {
            // lifecycleScope runs on the main thread, so the flag is set before any other refresh
            // can check it.
            isRefreshingListenerCounts = true
            runCatching { statusRepository.loadStatuses(sourceStreams) }
                .onSuccess { statuses ->
                    if (statuses.isEmpty()) return@onSuccess
                    // Maps onto the current list, which a reload may have replaced meanwhile.
                    val updated = streams.map { stream ->
                        val status = statuses[stream.url]
                        stream.copy(
                            listenerCount = status?.listenerCount,
                            isOnline = status?.isOnline
                        )
                    }
                    streams = updated
                    adapter.submitList(updated)
                    // Same playback cases as syncUiFromController, except that other states show a
                    // refresh message here.
                    statusText.text = when {
                        controller?.isPlaying == true -> getString(R.string.status_playing)
                        controller?.playbackState == Player.STATE_BUFFERING -> getString(R.string.status_buffering)
                        controller?.playbackState == Player.STATE_READY && controller?.playWhenReady == true -> getString(R.string.status_ready_playing)
                        else -> getString(R.string.listener_refresh_running)
                    }
                    controller?.let { syncUiFromController(it) }
                }
            // Reset after both success and failure, because runCatching never lets the exception
            // skip this line.
            isRefreshingListenerCounts = false
        }
    }

    private fun bindPlaylistIfReady(forceRebuild: Boolean) {
        // Needs both a connected controller and loaded streams; whichever is missing, the other
        // path calls this again later.
        val mediaController = controller ?: return
        if (streams.isEmpty()) return

        val shouldReplacePlaylist = forceRebuild || !controllerPlaylistMatches(mediaController)
        // When the queue already matches, it is left untouched, so current playback is not
        // interrupted.
        if (!shouldReplacePlaylist) {
            syncUiFromController(mediaController)
            return
        }

        val currentPlayableId = mediaController.currentMediaItem?.mediaId
        // Keeps the current stream across a rebuild; for example, if the playing URL is now at
        // index 3, playback restarts at index 3, and an unknown URL starts at 0.
        val startIndex = streams.indexOfFirst { it.url == currentPlayableId }.takeIf { it >= 0 } ?: 0
        // playWhenReady counts too, so a stream that was buffering toward playback keeps playing
        // after the rebuild.
        val wasPlaying = mediaController.isPlaying || mediaController.playWhenReady
        mediaController.setMediaItems(
            streams.map(StreamItem::toMediaItem),
            startIndex,
            C.TIME_UNSET
        )
        mediaController.prepare()
        mediaController.playWhenReady = wasPlaying
        syncUiFromController(mediaController)
    }

    private fun controllerPlaylistMatches(mediaController: MediaController): Boolean {
        // Matches only when the count and every mediaId, in order, equal the stream URLs.
        if (mediaController.mediaItemCount != streams.size) return false
        for (index in streams.indices) {
            if (mediaController.getMediaItemAt(index).mediaId != streams[index].url) {
                return false
            }
        }
        return true
    }

    private fun playStreamAt(position: Int) {
        val mediaController = controller ?: return
        if (position !in streams.indices) return
        // Binds first, so the adapter position indexes the same item in the controller queue.
        bindPlaylistIfReady(forceRebuild = false)
        mediaController.seekToDefaultPosition(position)
        // prepare is needed when the player is idle, for example after a stop or an error.
        mediaController.prepare()
        mediaController.playWhenReady = true
        syncUiFromController(mediaController)
    }

    private fun syncUiFromController(mediaController: MediaController) {
        val currentIndex = mediaController.currentMediaItemIndex
        val metadata = mediaController.currentMediaItem?.mediaMetadata
        val metadataTitle = metadata?.title?.toString().orEmpty()
        val metadataGroup = metadata?.artist?.toString().orEmpty()

        // Highlights a row only when the controller index falls inside the current list.
        if (currentIndex in streams.indices) {
            adapter.setSelectedPosition(currentIndex)
        }

        when {
            // Metadata from the stream takes priority over the list entry's title and group.
            metadataTitle.isNotBlank() -> {
                nowPlayingTitle.text = metadataTitle
                nowPlayingGroup.text = metadataGroup.ifBlank { getString(R.string.group_placeholder) }
            }
            streams.isNotEmpty() -> {
                // A negative index is treated as 0, and an index past the end uses the first
                // stream; for example, index 7 with 5 streams shows streams[0].
                val fallback = streams.getOrNull(currentIndex.coerceAtLeast(0)) ?: streams.first()
                nowPlayingTitle.text = fallback.title
                nowPlayingGroup.text = fallback.group
            }
            else -> {
                nowPlayingTitle.text = getString(R.string.nothing_selected)
                nowPlayingGroup.text = getString(R.string.group_placeholder)
            }
        }

        // Other states keep the current status text.
        when {
            mediaController.isPlaying -> statusText.text = getString(R.string.status_playing)
            mediaController.playbackState == Player.STATE_BUFFERING -> statusText.text = getString(R.string.status_buffering)
            mediaController.playbackState == Player.STATE_READY && mediaController.playWhenReady -> statusText.text = getString(R.string.status_ready_playing)
        }
    }

    private fun updatePermissionStatus() {
        // One line per item: battery, background data, storage, network, then a fixed notice.
        val parts = mutableListOf<String>()
        parts += if (isBatteryUnrestricted()) {
            getString(R.string.battery_unrestricted_on)
        } else {
            getString(R.string.battery_unrestricted_off)
        }
        parts += getBackgroundDataStatusText()
        parts += getRecordingStorageStatusText()
        parts += getString(R.string.network_permission_ready)
        parts += getString(R.string.permission_popup_notice)
        permissionStatusText.text = parts.joinToString("\n")
    }

    private fun maybeShowPermissionDialogs() {
        // Shows at most one prompt per call; the battery prompt comes first, and the
        // background-data prompt waits for a later call, such as the next resume.
        if (isPermissionDialogShowing || isFinishing) return

        if (!isBatteryUnrestricted() && !promptedBatteryThisSession) {
            promptedBatteryThisSession = true
            showPermissionDialog(
                titleRes = R.string.battery_prompt_title,
                messageRes = R.string.battery_prompt_message,
                positiveRes = R.string.allow_now,
                negativeRes = R.string.not_now,
                positiveAction = ::requestBatteryOptimizationExemption
            )
            return
        }

        if (shouldPromptBackgroundData() && !promptedBackgroundDataThisSession) {
            promptedBackgroundDataThisSession = true
            showPermissionDialog(
                titleRes = R.string.background_data_prompt_title,
                messageRes = R.string.background_data_prompt_message,
                positiveRes = R.string.open_settings,
                negativeRes = R.string.not_now,
                positiveAction = ::openBackgroundDataSettings
            )
        }
    }

    private fun showPermissionDialog(
        titleRes: Int,
        messageRes: Int,
        positiveRes: Int,
        negativeRes: Int,
        positiveAction: () -> Unit
    ) {
        // The flag is cleared by the dismiss listener, which runs for either button and for
        // cancel.
        isPermissionDialogShowing = true
        MaterialAlertDialogBuilder(this)
            .setTitle(titleRes)
            .setMessage(messageRes)
            .setCancelable(true)
            .setPositiveButton(positiveRes) { _, _ -> positiveAction() }
            .setNegativeButton(negativeRes, null)
            .setOnDismissListener {
                isPermissionDialogShowing = false
            }
            .show()
    }

    private fun shouldPromptBackgroundData(): Boolean {
        // Data Saver restrictions exist only from Android 7, and the prompt appears only when this
        // app is actively restricted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
    }

    private fun isBatteryUnrestricted(): Boolean {
        val powerManager = getSystemService(PowerManager::class.java)
        // A missing PowerManager counts as restricted.
        return powerManager?.isIgnoringBatteryOptimizations(packageName) == true
    }

    private fun getBackgroundDataStatusText(): String {
        return when (getRestrictBackgroundStatus()) {
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> {
                getString(R.string.background_data_data_saver)
            }

            // Both not-restricted and allow-listed count as unrestricted.
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED,
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> {
                getString(R.string.background_data_unrestricted)
            }

            else -> getString(R.string.background_data_unknown)
        }
    }

    private fun getRestrictBackgroundStatus(): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // -1 is used when the status cannot be read, which the status text reports as unknown.
            return -1
        }
        val connectivityManager = getSystemService(ConnectivityManager::class.java) ?: return -1
        return connectivityManager.restrictBackgroundStatus
    }

    private fun requestBatteryOptimizationExemption() {
        if (isBatteryUnrestricted()) {
            Toast.makeText(this, getString(R.string.battery_already_unrestricted), Toast.LENGTH_SHORT).show()
            return
        }

        // Opens the system dialog that asks to exempt this app from battery optimizations.
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:$packageName")
        }
        startActivitySafely(intent, R.string.battery_request_opened)
    }

    private fun openBackgroundDataSettings() {
        val specificIntent = Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS).apply {
            data = Uri.parse("package:$packageName")
        }
        val fallbackIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:$packageName")
        }

        // Falls back to the app's details page when the background-data screen has no handler.
        if (!startActivitySafely(specificIntent, R.string.background_data_settings_opened)) {
            startActivitySafely(fallbackIntent, R.string.app_settings_opened)
        }
    }

    private fun startActivitySafely(intent: Intent, successMessageRes: Int): Boolean {
        // Only ActivityNotFoundException is caught; true means a screen opened, not that the user
        // granted anything.
        return try {
            startActivity(intent)
            Toast.makeText(this, getString(successMessageRes), Toast.LENGTH_SHORT).show()
            true
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.settings_not_available), Toast.LENGTH_LONG).show()
            false
        }
    }

    private fun setLoading(isLoading: Boolean) {
        loadingIndicator.visibility = if (isLoading) View.VISIBLE else View.GONE
        // Refresh and exit are disabled while a load runs, so loads cannot overlap.
        refreshButton.isEnabled = !isLoading
        exitButton.isEnabled = !isLoading
        if (isLoading) {
            statusText.text = getString(R.string.loading_streams)
        }
    }

    private fun exitApp() {
        hideUpdateDownloadDialog()
        // Stopping and clearing through the controller ends playback before the service is asked
        // to exit.
        controller?.run {
            stop()
            clearMediaItems()
        }
        startService(
            Intent(this, PlaybackService::class.java).apply {
                action = PlaybackService.ACTION_EXIT
            }
        )
        StreamMonitorService.stop(this)
        StreamRecordingService.stop(this)
        // Finishes every activity in this task, not only this one.
        finishAffinity()
    }


    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 4001 is the code used in requestRecordingStorageAccess; the UI is re-synced whether or
        // not access was granted.
        if (requestCode == 4001) {
            syncRecordingUi()
            refreshRecordingsList()
            updatePermissionStatus()
        }
    }

    override fun onDestroy() {
        stopListenerRefreshLoop()
        hideUpdateDownloadDialog()
        // Removes the listener before the controller is released, so no callback reaches views
        // that are being torn down.
        controller?.let { mediaController ->
            controllerListener?.let(mediaController::removeListener)
        }
        playerControls.player = null
        // Releases the controller if it connected, or cancels the pending connection if it has
        // not.
        MediaController.releaseFuture(controllerFuture)
        controller = null
        controllerListener = null
        super.onDestroy()
    }
}
