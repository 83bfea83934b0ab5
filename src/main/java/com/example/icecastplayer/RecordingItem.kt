/*
 * Holds one recording file with the name, size and timestamp shown.
 */
package com.example.icecastplayer

import java.io.File

data class RecordingItem(
    val file: File,
    val displayName: String,
    val sizeBytes: Long,
    val lastModified: Long
)
