/*
 * Speaks text through one TextToSpeech engine shared in the companion object. The first startTTS
 * creates the engine with instance as its listener; instance must be set before that call, and
 * speaking waits for onInit. Later calls speak at once, queued after any speech already playing.
 */
package com.samsung.intrafficreply.utils

import android.speech.tts.TextToSpeech
import android.util.Log
import com.samsung.intrafficreply.App

class SpeechUtil : TextToSpeech.OnInitListener
{
    var text: String? = null

    companion object
    {
        private val TAG = SpeechUtil::class.java.simpleName
        private const val ENGINE = "com.google.android.tts"
        var tts: TextToSpeech? = null
        var instance: SpeechUtil? = null

        @JvmStatic
        fun speak(text: String?) {
        }
    }

    fun startTTS(text: String?)
    {
        this.text = text
        if (tts == null)
        {
            tts = TextToSpeech(App.app, instance, ENGINE)
            tts!!.setPitch(1.15f)
            tts!!.setSpeechRate(0.85f)
        } else
        {
            speakText()
        }
    }

    override fun onInit(status: Int) {
        speakText()
    }

    fun speakText()
    {
        Log.i(TAG, text ?: "")
        // The utterance id is this object's hash code.
        tts!!.speak(text, TextToSpeech.QUEUE_ADD, null, "" + hashCode())
    }

    protected fun dispose()
    {
        if (tts != null)
        {
            tts!!.shutdown()
        }
    }


}
