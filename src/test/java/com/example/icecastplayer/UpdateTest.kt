/*
 * Tests the app's update check against a local HTTP server whose JSON is found through the
 * update.config.url system property, set before the app starts. Each step waits for a dialog by
 * its exact message text. A newer versionCode leads through a non-cancelable dialog, the
 * install-permission settings, a failed download with Retry, and finally the package installer
 * opened on a content URI. One that is not newer lets startup go on to the battery prompt.
 */
package com.example.icecastplayer

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class UpdateTest : AppTest() {
    private val updates = server()

    @After
    fun clearConfig() {
        // System properties are process-wide, so clearing this keeps one test's URL from reaching
        // later tests in the same JVM.
        System.clearProperty("update.config.url")
    }

    private fun dialogSaying(message: String): AlertDialog {
        fun latest() = ShadowDialog.getLatestDialog() as? AlertDialog
        // The text comes back as the string "null" when there is no dialog or message, so a
        // missing dialog keeps the loop waiting until the 15 s timeout.
        waitFor { latest()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text.toString() == message }
        return latest()!!
    }

    @Test
    fun requiredUpdateDownloadsTheApkAndOpensTheInstaller() {
        updates.text(
            "/update.json",
            """{"versionCode":4,"versionName":"1.5","apkUrl":"${updates.url}/app.apk","title":"Update required","message":"Please update."}"""
        )
        System.setProperty("update.config.url", "${updates.url}/update.json")
        val app = startApp()
        // The served message is followed by the installed and required versionName values.
        val required = dialogSaying("Please update.\n\nInstalled version: 1.4\nRequired version: 1.5")
        assertFalse(shadowOf(required).isCancelable)

        // Installs from this app are not allowed yet: the user is sent to allow them, then comes back.
        required.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val permission = dialogSaying("To install 1.5, allow this app to install apps.")
        permission.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app.application).nextStartedActivity.action)
        shadowOf(app.application.packageManager).setCanRequestPackageInstalls(true)
        app.activity.pause().resume()

        // The APK is not there yet: the download fails and offers Retry.
        val failed = dialogSaying("The update could not be downloaded.")
        // The APK is served only now, so the Retry click is what succeeds, not the first attempt.
        updates.bytes("/app.apk", "apk".toByteArray())
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The download runs off the main thread, so the test waits for an activity start to be
        // queued instead of checking at once.
        waitFor { shadowOf(app.application).peekNextStartedActivity() != null }

        val installer = shadowOf(app.application).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.action)
        assertEquals("content://com.example.icecastplayer.fileprovider/updates/update.apk", installer.data.toString())
        assertEquals("apk", app.application.contentResolver.openInputStream(installer.data!!)!!.reader().readText())
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun anUpdateThatIsNotNewerLetsTheAppGoOn() {
        updates.text("/update.json", """{"versionCode":3,"versionName":"1.4","apkUrl":"${updates.url}/app.apk"}""")
        System.setProperty("update.config.url", "${updates.url}/update.json")
        startApp()
        dialogSaying("Battery optimisation may stop playback while the screen is off. Let the app run unrestricted?")
    }
}
