/*
 * Pins the description text LibraryInfo reports for the bundled FFmpeg kit. It also checks that in
 * this unit-test runtime the native library reports as not loaded while its four ABIs are still
 * listed.
 */
package com.example.icecastplayer

import io.github.nortarel.ffmpeg_kit_full_gpl.LibraryInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class LibraryInfoTest {

    @Test
    fun describesTheLibraryWhichDoesNotLoadHere() {
        assertEquals(
            "FFmpeg Kit Full GPL v1.0.1\nFFmpeg Version: 6.0-2.LTS\nLicense: GPL-3.0\nAuthor: Jordan Sample\n" +
                "Project: https://ffmpeg-kit.example/ffmpeg-kit-full-gpl\n",
            LibraryInfo.getLibraryInfo()
        )
        assertFalse(LibraryInfo.isLoaded())
        assertEquals(listOf("arm64-v8a", "armeabi-v7a", "x86", "x86_64"), LibraryInfo.getSupportedArchitectures())
    }
}
