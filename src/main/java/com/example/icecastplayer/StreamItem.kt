/*
 * Holds one stream entry: its group, title, URL and optional listener count and online status. It
 * turns itself into a media item that uses the URL as both ID and URI and shows the group as the
 * artist.
 */
package com.example.icecastplayer

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

data class StreamItem(
    val group: String,
    val title: String,
    val url: String,
    val listenerCount: Int? = null,
    val isOnline: Boolean? = null
) {
    fun toMediaItem(): MediaItem {
        return MediaItem.Builder()
            .setMediaId(url)
            .setUri(url)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtist(group)
                    .build()
            )
            .build()
    }
}
