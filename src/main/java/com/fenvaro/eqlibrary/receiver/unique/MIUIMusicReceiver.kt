/*
 * Passes a fixed package name and player name to UniqueMusicReceiver and adds nothing else.
 */
package com.fenvaro.eqlibrary.receiver.unique

import unnamed.UniqueMusicReceiver

class MIUIMusicReceiver : UniqueMusicReceiver("com.miui.player", "MIUI Player")
