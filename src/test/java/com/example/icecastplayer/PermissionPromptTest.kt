/*
 * Turns Data Saver on, leaves battery optimisation on, and checks the permission summary and the
 * prompts. The battery prompt shows first and opens the battery optimisation request for this
 * package. The Data Saver prompt follows after the return from settings and opens its settings
 * screen. A later resume shows neither again.
 */
package com.example.icecastplayer

import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PermissionPromptTest : AppTest() {

    @Test
    fun batteryThenDataSaverPromptOnceEachAndOpenTheirSettings() {
        val application = RuntimeEnvironment.getApplication()
        // Robolectric reports Data Saver as enabled for this app from here on.
        shadowOf(application.getSystemService(ConnectivityManager::class.java))
            .setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
        val app = startApp()
        assertEquals(
            "Battery: optimised\nBackground data: restricted by Data Saver\nStorage: access not given\n" +
                "Network: ready\nEach prompt is shown once a session.",
            app.text(R.id.permissionStatusText)
        )
        // Waits until the latest dialog is showing; after a click has dismissed the previous
        // prompt, this means the next one has appeared.
        fun prompt(): AlertDialog {
            // The update check finds no answer here, then the prompts follow.
            waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        fun title(dialog: AlertDialog) = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

        val battery = prompt()
        assertEquals("Keep playing in the background", title(battery))
        battery.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the click posted, so the settings activity start is recorded.
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(application).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.action)
        assertEquals("package:com.example.icecastplayer", opened.dataString)

        // Back from the settings, still optimised: the other prompt comes, and the battery one not again.
        app.activity.pause().resume()
        val dataSaver = prompt()
        assertEquals("Data Saver is on", title(dataSaver))
        dataSaver.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, shadowOf(application).nextStartedActivity.action)

        // Another return from settings. Idling shows no new dialog, because the latest one is
        // still the Data Saver prompt.
        app.activity.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(dataSaver, ShadowDialog.getLatestDialog())
    }
}
