/*
 * Passes a fixed package name and player name to BaseMusicReceiver and adds nothing else.
 */
package com.fenvaro.eqlibrary.receiver

import unnamed.BaseMusicReceiver

class SpotifyMusicReceiver : BaseMusicReceiver("com.spotify.music", "Spotify")
