/*
 * Declares an empty internal class that holds no state or behavior.
 */
package com.example.icecastplayer

internal class RecordingItemExternalSyntheticBackport0
