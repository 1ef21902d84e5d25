@file:JvmName("ClueActivityKt")

package com.alletia.stoppodroid.game

import android.location.Location
import android.media.MediaPlayer

private var currentStep = 1
/**
 * File-level state is shared by every ClueActivity and lasts as long as the process.
 */
internal var player: MediaPlayer? = null
internal var rangeLevel: Int = 0
internal var clueLocation = Location("")
internal var lastLocation = Location("")
