/*
 * Holds fixed descriptive constants for the native FFmpeg Kit library, formats them into a
 * multi-line text, checks whether the native library can be loaded, and lists ABI names.
 */
package io.github.nortarel.ffmpeg_kit_full_gpl

/**
 * FFmpeg Kit Full GPL Library Information
 */
object LibraryInfo {
    const val LIBRARY_NAME = "FFmpeg Kit Full GPL"
    const val LIBRARY_VERSION = "1.0.1"
    const val FFMPEG_VERSION = "6.0-2.LTS"
    const val LICENSE = "GPL-3.0"
    const val AUTHOR = "Jordan Sample"
    const val PROJECT_URL = "https://ffmpeg-kit.example/ffmpeg-kit-full-gpl"

    /**
     * Get library information string
     */
    fun getLibraryInfo(): String {
        // Every line, including the last, ends with a newline.
        return buildString {
            append("$LIBRARY_NAME v$LIBRARY_VERSION").append('\n')
            append("FFmpeg Version: $FFMPEG_VERSION").append('\n')
            append("License: $LICENSE").append('\n')
            append("Author: $AUTHOR").append('\n')
            append("Project: $PROJECT_URL").append('\n')
        }
    }

    /**
     * Check if the library is loaded
     */
    fun isLoaded(): Boolean {
        return try {
            // A second call with the same library name is ignored, so repeated checks are cheap
            // once loading has succeeded.
            System.loadLibrary("ffmpegkit")
            true
        } catch (e: UnsatisfiedLinkError) {
            // Only a link failure maps to false; other exceptions propagate to the caller.
            false
        }
    }

    /**
     * Get supported architectures
     */
    fun getSupportedArchitectures(): List<String> {
        // This is a fixed list; nothing here queries the device or the packaged libraries.
        return listOf("arm64-v8a", "armeabi-v7a", "x86", "x86_64")
    }
}
