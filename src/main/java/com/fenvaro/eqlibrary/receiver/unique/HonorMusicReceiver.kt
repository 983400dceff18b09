/*
 * Passes a package name, a player name and "isPlaying" to UniqueMusicReceiver.
 */
package com.fenvaro.eqlibrary.receiver.unique

import unnamed.UniqueMusicReceiver

class HonorMusicReceiver : UniqueMusicReceiver("com.android.mediacenter", "Music", "isPlaying")
