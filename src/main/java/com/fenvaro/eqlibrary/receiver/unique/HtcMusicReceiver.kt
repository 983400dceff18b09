/*
 * Passes a package name, a player name and the lower-case "isplaying" to UniqueMusicReceiver.
 */
package com.fenvaro.eqlibrary.receiver.unique

import unnamed.UniqueMusicReceiver

class HtcMusicReceiver : UniqueMusicReceiver("com.htc.music", "HTC Player", "isplaying")
