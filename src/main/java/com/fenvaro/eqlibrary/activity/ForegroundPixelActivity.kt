package com.fenvaro.eqlibrary.activity

/**
 * Started by the effect service when it must enter the foreground from the background: the same
 * one-pixel window, finishing itself once shown.
 */
class ForegroundPixelActivity : EqOnePixelActivity()
