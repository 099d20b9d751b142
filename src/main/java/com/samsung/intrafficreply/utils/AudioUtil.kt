/*
 * Plays app sounds and silences the ringer, gated by the playSounds and muteAudio settings on
 * App.app. Playback keeps a single MediaPlayer. Muting saves the current ringer mode as text in
 * the "global" preferences before forcing silent mode. Unmuting restores that mode only if the
 * phone is still silent, then always deletes the saved value, so muteAudio must come before
 * unmuteAudio for a restore to happen.
 */
package com.samsung.intrafficreply.utils

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.util.Log
import com.samsung.intrafficreply.App

object AudioUtil {
    private val TAG: String = AudioUtil::class.java.simpleName

    private var mediaPlayer: MediaPlayer? = null
    private var audioManager: AudioManager? = null

    fun playAudio(soundID: Int) {
        if (!App.app.playSounds) {
            Log.i(TAG, "not playing sound based on user preference")
            return
        }

        if (audioManager == null)
            audioManager = App.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        try {
            // get afd for sound
            val afd = App.app.resources.openRawResourceFd(soundID)
            if (afd == null) return

            // Releasing first means a new sound cuts off any sound still playing and frees its
            // player.
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.isLooping = false
            // The descriptor is closed once the player has started, or has failed to.
            afd.use {
                mediaPlayer!!.setDataSource(
                    afd.fileDescriptor,
                    afd.startOffset,
                    afd.length
                )
                mediaPlayer!!.prepare()
                mediaPlayer!!.start()
            }
        } catch (ex: Exception) {
        }
    }

    fun muteAudio() {
        if (!App.app.muteAudio) {
            Log.i(TAG, "not muted based on user preference")
            return
        }

        if (audioManager == null)
            audioManager = App.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // mute audio
        val prefs = App.app.getSharedPreferences("global", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // The ringer-mode integer is stored as text, e.g. RINGER_MODE_NORMAL becomes "2", which
        // unmuteAudio matches. A second mute while silent overwrites it with "0".
        editor.putString("mute_audio_device_ringer_mode", audioManager!!.ringerMode.toString())
        editor.commit()
        audioManager!!.ringerMode = AudioManager.RINGER_MODE_SILENT
    }

    fun unmuteAudio(forced: Boolean = false) {
        val audioManager = App.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (!forced && !App.app.muteAudio) {
            Log.i(TAG, "not unmuted based on user preference")
            return
        }

        // unmute if we are still muted and we previously muted
        val prefs = App.app.getSharedPreferences("global", Context.MODE_PRIVATE)
        val mode = prefs.getString("mute_audio_device_ringer_mode", "")
        // If the user left silent mode in the meantime, their choice is kept. A saved "0" or a
        // missing value (default "") leaves the phone silent.
        if (audioManager.ringerMode == AudioManager.RINGER_MODE_SILENT && mode != null) {
            when (mode) {
                "0" -> {}
                "1" -> audioManager.ringerMode = AudioManager.RINGER_MODE_VIBRATE
                "2" -> audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
                else -> {}
            }
        }
        val editor = prefs.edit()
        editor.remove("mute_audio_device_ringer_mode")
        editor.commit()
    }

    fun delayedMuteAudio(handler: Handler) {
        // Runs after 2000 ms on the handler's thread and checks trip_state only then, so it mutes
        // only if the trip is still waiting or started at that moment.
        handler.postDelayed(Runnable {
            if (!App.app.muteAudio) {
                Log.i(TAG, "not muted based on user preference")
                return@Runnable
            }

            val prefs = App.app.getSharedPreferences("global", Context.MODE_PRIVATE)
            val tripState = prefs.getString("trip_state", "")
            when (tripState) {
                "state_waiting", "state_started" -> {
                    muteAudio()
                }
            }
        }, 2000)
    }
}
