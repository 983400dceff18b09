/*
 * Passes only a package name and player name to UniqueMusicReceiver, with no third string.
 */
package com.fenvaro.eqlibrary.receiver.unique

import unnamed.UniqueMusicReceiver

class JrtstudioMusicReceiver :
    UniqueMusicReceiver("com.jrtstudio.AnotherMusicPlayer", "Rocket Music Player")
